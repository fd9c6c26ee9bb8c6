/*
 * Runs an Oracle-backed chunked file upload, plus listing, deletion and download lookups, over an
 * attachment table whose name comes from the ENTITY_NAME request value and is checked by
 * tableName. fileDbStatus finds or inserts the file's row and creates an empty temp data file and
 * a block-info file. saveDbFileBlocks writes each block at seqNo * 131072 in the data file and
 * records its size as a 4-byte int at seqNo * 4 in the info file. finishedDbUpload renames the
 * temp file to its final name, can store a thumbnail BLOB, and sets ISFINISHED. All three upload
 * calls find the row with the same optional filters (FILEMD5ID, BIG_TYPE, SMALL_TYPE, PACKAGE_ID,
 * CREATE_USER), so a client must send the same values to each call.
 */
package hx.database;

import hx.common.UploadConfig;
import hx.util.FilePath;
import hx.util.ImageUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.BLOB;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * ORACLE数据库服务器数据访问实现
 * 
 */
public class OracleDataImpl extends DataExecute {

	/**
	 * Used only for debug-level logging of close, reflection and save exceptions; most of these
	 * paths also print a stack trace.
	 */
	private static Logger logger = Logger.getLogger(OracleDataImpl.class);

	/**
	 * Accepts an identifier that starts with a letter and goes on with letters, digits, '_', '$'
	 * or '#', with an optional second such part after one dot. Because matches() is used, the
	 * whole string must fit: "SCHEMA.ATT_FILE" passes, while "A B", "A;B" or an empty string fail.
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern
			.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?");

	/**
	 * 获取数据库链接
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 * 
	 */
	@Override
	protected Connection getDbConnection() throws ClassNotFoundException, SQLException {
		// A new DBConn is created on every call, so each call gets its own connection from it.
		DBConn dbConn = new DBConn();

		Connection conn = dbConn.getConn();
		
		// A missing connection is only printed to standard out; null is still returned, so the
		// caller must check for it.
		if (null == conn) {
			System.out.println("未获取到数据库连接，请检查数据库设置!");
		}

		return conn;
	}

	/**
	 * 将字节数据进行格式化输出（KB或MB）
	 * 
	 * @param size
	 *            字节大小
	 * @return 字符串
	 */
	public String FormatSize(long size, boolean isShowKbOnly) {
		// The result uses bytes below 1024, and KB or MB with two decimals from 1024 up. For
		// example, 500 gives "500 字节", 1536 gives 1536/1024 = 1.5, printed as "1.50 KB", and
		// 3145728 gives 3 MB, printed as "3.00 MB". With isShowKbOnly set, 3145728 stays in KB as
		// 3072.
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingSize(3);
		formatter.setGroupingUsed(true);
		String resultStr = "";

		if (size < 1024) {
			formatter.applyPattern("#");
			resultStr = formatter.format(size) + " 字节";
		} else {
			formatter.applyPattern("#.00");

			// isShowKbOnly skips the MB step for any size of 1024 bytes or more.
			if (isShowKbOnly) {
				double dValue = size / 1024d;
				resultStr = formatter.format(dValue) + " KB";
			} else if (size < (1024 * 1024)) {
				double dValue = size / 1024d;
				resultStr = formatter.format(dValue) + " KB";
			} else {

				double dValue = size / (1024d * 1024d);
				resultStr = formatter.format(dValue) + " MB";
			}
		}

		return resultStr;
	}

	/**
	 * 查询当前文件列表
	 */
	@Override
	protected List<Map<String, Object>> findFileList(
			HttpServletRequest request, Connection conn,List<Map<String,String>> type_list) throws SQLException,
			UnsupportedEncodingException {
		// Each returned row map carries display strings: a formatted time, a formatted size, a
		// thumbnail flag and a completion percentage. Statement and result set are closed in the
		// finally block, and close errors are only logged.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// 获取请求参数
			String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
			String PACKAGE_ID = request.getParameter("PACKAGE_ID");
			String ENTITY_NAME = request.getParameter("ENTITY_NAME");
			String BIG_TYPE = request.getParameter("BIG_TYPE");
			String CREATE_USER = request.getParameter("CREATE_USER");
			// Missing request values become "" so the later "".equals checks can decide which
			// filters to add.
			if (CREATE_USER == null) {
				CREATE_USER = "";
			}
			if (SMALL_TYPE_CODE == null) {
				SMALL_TYPE_CODE = "";
			}
			if (PACKAGE_ID == null) {
				PACKAGE_ID = "";
			}
			if (ENTITY_NAME == null) {
				ENTITY_NAME = "";
			}
			if (BIG_TYPE == null) {
				BIG_TYPE = "";
			}
			
			// With no explicit small type and no allowed types, the query is never run and an
			// empty list is returned.
			if ("".equals(SMALL_TYPE_CODE) && type_list.isEmpty()) {// 没有附件类型，也就没有文件
				return list;
			}
			// Builds a quoted list of the CODE values, for example codes A and B give "('A','B')".
			// The list is only filled when SMALL_TYPE_CODE is empty. Otherwise it stays "()" and
			// is not appended to the query.
			StringBuffer bf = new StringBuffer();
			bf.append("(");
			if("".equals(SMALL_TYPE_CODE)){
				for (int i = 0; i < type_list.size(); i++) {
					Map<String, String> map = type_list.get(i);
					if (i == type_list.size() - 1) {
						bf.append("'").append(map.get("CODE")).append("'");
					} else {
						bf.append("'").append(map.get("CODE")).append("',");
					}
					
				}
			}
			bf.append(")");
			// 查询文件列表sql
			List<String> params = new ArrayList<String>();
			StringBuffer buffer2 = new StringBuffer();
			// tableName throws SQLException when ENTITY_NAME is empty or does not match the
			// identifier pattern, so the query never runs with such a name.
			buffer2.append("SELECT * FROM ").append(tableName(ENTITY_NAME)).append(" WHERE 1=1 ");
			// Each optional filter appends its placeholder and its value in the same order, so
			// parameter index i+1 lines up with params.get(i).
			if (!"".equals(BIG_TYPE)) {
				buffer2.append("AND BIG_TYPE =? ");
				params.add(BIG_TYPE);
			} 
			if (!"".equals(SMALL_TYPE_CODE)) {
				buffer2.append("AND SMALL_TYPE =? ");
				params.add(SMALL_TYPE_CODE);
			} else {
				// When no single small type is given, the rows are limited to the codes in
				// type_list.
				buffer2.append("AND SMALL_TYPE IN ").append(bf.toString());
			}
			if(!"".equals(PACKAGE_ID)){
				buffer2.append("AND PACKAGE_ID =? ");
				params.add(PACKAGE_ID);
			}
			// Newest rows come first.
			buffer2.append(" ORDER BY CREATE_TIME DESC");
			// 执行查询
			pstmt = conn.prepareStatement(buffer2.toString());
			for (int i = 0; i < params.size(); i++) {
				pstmt.setString(i + 1, params.get(i));
			}

			rs = pstmt.executeQuery();

			// These holders are declared once outside the loop and overwritten for every row.
			String NTKOLF_FileMd5ID = "";
			String NTKOLF_FileOriginalName = "";
			String filename = "";
			long NTKOLF_FileSize = 0;
			boolean NTKOLF_IsFinished = false;
			String NTKOLF_UploadInfoFileName = "";
			String NTKOLF_FileSavedFullPath = "";
			
			// 封装数据
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				Timestamp NTKO_LT_CreatedTime = rs.getTimestamp("CREATE_TIME");
				NTKOLF_FileMd5ID = rs.getString("FILEMD5ID");
				NTKOLF_FileOriginalName = rs.getString("ATT_NAME");
				filename = rs.getString("FILENAME");
				NTKOLF_FileSize = rs.getLong("ATT_SIZE");
				NTKOLF_UploadInfoFileName = rs.getString("UPLOADINFOFILENAME");
				// The full path is the stored directory joined directly to FILENAME. fileDbStatus
				// and finishedDbUpload store the directory ending in "/" when it comes from an
				// existing row.
				NTKOLF_FileSavedFullPath = rs.getString("FILESYSTEM_PATH") + filename;
				// The size shown is the declared ATT_SIZE, not the size of the file on disk.
				String NTKOLF_FileSizeStr = this.FormatSize(NTKOLF_FileSize,
						false);
				NTKOLF_IsFinished = rs.getBoolean("ISFINISHED");
				// 格式化时间
				Calendar ctCalendar = Calendar.getInstance();
				// The creation time becomes a year, month and day string followed by HH:mm:ss.
				// Month, day and time fields are zero-padded to two digits by the "00" pattern,
				// and the month is shifted by one because Calendar months start at zero.
				ctCalendar.setTime(NTKO_LT_CreatedTime);
				DecimalFormat formatter = new DecimalFormat();
				formatter.applyPattern("00");
				String NTKO_LT_CreatedTimeStr = ctCalendar.get(Calendar.YEAR)
						+ "年"
						+ formatter.format(ctCalendar.get(Calendar.MONTH) + 1)
						+ "月"
						+ formatter.format(ctCalendar.get(Calendar.DAY_OF_MONTH))
						+ "日"
						+ formatter.format(ctCalendar
								.get(Calendar.HOUR_OF_DAY))
						+ ":"
						+ formatter.format(ctCalendar.get(Calendar.MINUTE))
						+ ":"
						+ formatter.format(ctCalendar.get(Calendar.SECOND));
				map.put("ID", rs.getString("ID"));
				map.put("PACKAGE_ID", rs.getString("PACKAGE_ID"));
				map.put("CREATE_TIME", NTKO_LT_CreatedTimeStr);
				map.put("FILEMD5ID", NTKOLF_FileMd5ID);
				map.put("ATT_NAME", NTKOLF_FileOriginalName);
				map.put("ATT_SIZE", NTKOLF_FileSizeStr);
				map.put("ATT_TYPE", rs.getString("ATT_TYPE"));
				map.put("UPLOADINFOFILENAME", NTKOLF_UploadInfoFileName);
				map.put("FILENAME", filename);
				map.put("PATH", NTKOLF_FileSavedFullPath);
				// IS_NAILS is "1" only when THUMBNAIL is non-null and has at least one byte.
				// fileDbStatus inserts an empty LOB, so a file that never got a thumbnail reads as
				// length 0 and gets "0".
				if (rs.getBlob("THUMBNAIL") == null) {
					map.put("IS_NAILS", "0");
				} else if (rs.getBlob("THUMBNAIL").length() > 0){
					map.put("IS_NAILS", "1");
				} else {
					map.put("IS_NAILS", "0");
				}
				// 组装完成百分比
				String persentStr = "100%";
				// For an unfinished upload, the percentage is the current length of the temp file
				// divided by the declared size. For example, 262144 bytes on disk of a declared
				// 1048576 gives 25.00%. If the file cannot be read, "0%" is kept and the error is
				// printed.
				if (!NTKOLF_IsFinished) {
					persentStr = "0%";
					// 读取已保存的文件，组装完成百分比
					try {
						RandomAccessFile tSavedFileRandom = new RandomAccessFile(
								NTKOLF_FileSavedFullPath, "r");

						// The length is cast to int, so the ratio uses the low 32 bits of the file
						// length.
						int iSizeToRead = (int) tSavedFileRandom.length();

						DecimalFormat df2 = new DecimalFormat("#.00");
						String jg = df2.format(((double) iSizeToRead / (double) NTKOLF_FileSize) * 100d);

						persentStr = jg + "%";

						tSavedFileRandom.close();
						tSavedFileRandom = null;
					} catch (Exception ex) {
						System.err.println("读取文件完成百分比信息错误."
								+ ex.getMessage());
					}
				}
					map.put("XZZT", persentStr);

				list.add(map);
			}
		} finally {
			// The statement is closed before the result set. Both closes are attempted even if one
			// fails.
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}					
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 在服务器上创建文件和必要的目录
	 * 
	 */
	@Override
	protected String fileDbStatus(Connection conn, HttpServletRequest request,
			HttpServletResponse response) throws SQLException, IOException {

		// Builds the reply string the upload client reads: "NTKOLF_FileExist=false" for a new
		// record, or "NTKOLF_FileExist=true&NTKOLF_FileFinished=..." with the list of received
		// block indexes when the upload is unfinished. Errors are sent through response.sendError,
		// and whatever reply string exists at that point is still returned.
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PreparedStatement ps = null;
		String strSql = "";
		// 文件分块数据上传控件参数
		String NTKOLF_FileMd5ID = "";
		String NTKOLF_FileOriginalName = "";
		// Suffix of the data file while it is being uploaded; finishedDbUpload removes it by
		// renaming.
		String NTKOLF_TempExt = ".~tmp!";
		String NTKOLF_FileSavedName = "";

		long NTKOLF_FileSize = 0;
		// Suffix of the side file that holds one 4-byte block size per block index.
		String NTKOLF_UploadInfoFileExt = ".uif!";
		String NTKOLF_UploadInfoFileName = "";
		String NTKOLF_UploadInfoFileNameFullPath = "";
		String NTKOLF_FileSavedFullPath = "";

		String reSultMessage = "";
		String errorMessage = "";
		// 获取请求参数
		String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
		String PACKAGE_ID = request.getParameter("PACKAGE_ID");
		String ENTITY_NAME = request.getParameter("ENTITY_NAME");
		String BIG_TYPE = request.getParameter("BIG_TYPE");
		String CREATE_USER = request.getParameter("CREATE_USER");
		// PATH_ARGS and CREATE_USER are URL-decoded as UTF-8; the other parameters are used as
		// received.
		String PATH_ARGS = request.getParameter("PATH_ARGS");
		if (PATH_ARGS == null) {
			PATH_ARGS = "";
		} else {
			PATH_ARGS = URLDecoder.decode(PATH_ARGS, "UTF-8");
		}
		if (CREATE_USER == null) {
			CREATE_USER = "";
		} else {
			CREATE_USER = URLDecoder.decode(CREATE_USER, "UTF-8");
		}
		if (SMALL_TYPE_CODE == null) {
			SMALL_TYPE_CODE = "";
		}
		if (PACKAGE_ID == null) {
			PACKAGE_ID = "";
		}
		if (ENTITY_NAME == null) {
			ENTITY_NAME = "";
		}
		if (BIG_TYPE == null) {
			BIG_TYPE = "";
		}

		// Resolves the storage directory through the reflective rule class for BIG_TYPE. It throws
		// IllegalArgumentException when no rule path can be obtained, before any database work.
		String filefullpath = getFileSavePathFromBigType(
				UploadConfig.getFilePathRootDir(), BIG_TYPE, PATH_ARGS);
		// 检查上传文件目录是否存在
		FilePath.pathCheck(filefullpath);
		FilePath.pathCheck(UploadConfig.getTempUpload());
		// 从请求信息中取得文件分块数据上传控件参数
		NTKOLF_FileMd5ID = request.getParameter("NTKOLF_FileMd5ID");
		NTKOLF_FileOriginalName = request.getParameter("NTKOLF_FileOriginalName");
		String NTKOLF_FileSizeString = request.getParameter("NTKOLF_FileSize");

		// All three upload parameters must be present; otherwise the reply is a 500 with an empty
		// result string.
		if (NTKOLF_FileMd5ID == null || NTKOLF_FileOriginalName == null
				|| NTKOLF_FileSizeString == null) {// 上传文件参数不存在
			errorMessage = "错误的参数。";

			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					errorMessage);

			return reSultMessage;
		} else {
			// 从原始文件名称中取得文件扩展名
			int fileExtNameIndex = NTKOLF_FileOriginalName.lastIndexOf(".");
			String fileExtName = "";
			String fileNameWithoutExt = "";

			if (-1 != fileExtNameIndex) {// 文件扩展名存在
				fileExtName = NTKOLF_FileOriginalName.substring(fileExtNameIndex);
				fileNameWithoutExt = NTKOLF_FileOriginalName.substring(0,
						fileExtNameIndex);
			} else {
				fileNameWithoutExt = NTKOLF_FileOriginalName;
			}

			// The timestamp has one-second resolution and makes names unique per MD5 within the
			// same second only.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

			String sjc = df.format(new Date());

			// 生成文件相关信息
			NTKOLF_FileSavedName = fileNameWithoutExt + NTKOLF_FileMd5ID + sjc
					+ fileExtName + NTKOLF_TempExt;// 保存的是临时文件后缀名
			NTKOLF_UploadInfoFileName = fileNameWithoutExt
					+ NTKOLF_FileMd5ID + sjc + fileExtName + NTKOLF_UploadInfoFileExt;
			// A non-numeric NTKOLF_FileSize throws NumberFormatException here, outside the retry
			// loop, so it propagates to the caller.
			NTKOLF_FileSize = Long.parseLong(NTKOLF_FileSizeString);
			// The saved name contains the original name, so any path separator in it makes
			// File.getName differ from the full string, and the request is rejected with 400.
			if (!isFileName(NTKOLF_FileSavedName)) {// 文件名含有路径，文件不能保存到上传目录之外
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "错误的参数。");
				return reSultMessage;
			}

			// At most two passes run. Only the two SQL states checked in the catch add to
			// retryCount. Any other SQLException, including the one tableName throws for a bad
			// entity name, ends the loop at once.
			int retryCount = 0;

			boolean isCompleted = false;
			// 是否无需重试的错误
			boolean isNoRetryError = false;
			// 如果未成功，而且不是无需重试的错误
			while ((!isCompleted) && (!isNoRetryError) && retryCount < 2) {
				try {
					// 查询数据库是否存在相应的文件记录
					List<String> params = new ArrayList<String>();
					StringBuffer buffer = new StringBuffer();
					buffer.append("SELECT * FROM ").append(tableName(ENTITY_NAME))
							.append(" WHERE 1=1");
					// Filters are added only for non-empty values. When filters are left out, more
					// rows can match, and only the first row is used.
					if (!"".equals(NTKOLF_FileMd5ID)) {
						buffer.append(" AND FILEMD5ID=?");
						params.add(NTKOLF_FileMd5ID);
					}
					if (!"".equals(BIG_TYPE)) {
						buffer.append(" AND BIG_TYPE=?");
						params.add(BIG_TYPE);
					}
					if (!"".equals(SMALL_TYPE_CODE)) {
						buffer.append(" AND SMALL_TYPE=?");
						params.add(SMALL_TYPE_CODE);
					}
					if (!"".equals(PACKAGE_ID)) {
						buffer.append(" AND PACKAGE_ID=?");
						params.add(PACKAGE_ID);
					}
					if (!"".equals(CREATE_USER)) {
						buffer.append(" AND CREATE_USER=?");
						params.add(CREATE_USER);
					}
					String query = buffer.toString();
					stmt = conn.prepareStatement(query);
					for (int i = 0; i < params.size(); i++) {
						stmt.setString(i + 1, params.get(i));
					}
					rs = stmt.executeQuery();

					boolean isNewRecord = true;

					// An existing row means a resumed or repeated upload. A missing row starts a
					// new record.
					if (!rs.next()) {
						isNewRecord = true;
					} else {
						String FILESYSTEM_PATH = rs
								.getString("FILESYSTEM_PATH");
						// The directory is taken from the stored path up to and including its last
						// "/", replacing the freshly computed path. This keeps a resumed upload in
						// the directory it started in.
						filefullpath = FILESYSTEM_PATH.substring(0,
								FILESYSTEM_PATH.lastIndexOf("/"))
								+ "/";
						isNewRecord = false;
					}
					if (isNewRecord) {
						// 记录不存在
						rs.close();
						rs = null;

						stmt.close();
						stmt = null;

						// For a new record, the reply says the file does not exist yet, so the
						// client starts from block 0.
						reSultMessage = "NTKOLF_FileExist=false";

						// The insert lists 18 columns in the same order as the setter indexes 1 to
						// 18 below; adding a column means renumbering every later index.
						strSql = "insert into "
								+ tableName(ENTITY_NAME)
								+ " (ID,PACKAGE_ID,ATT_NAME,ATT_SIZE,ATT_TYPE,FILESYSTEM_PATH,CREATE_TIME,MODIFY_DATE,CREATE_USER,RANDOM_NAME,SMALL_TYPE,BIG_TYPE,ISFINISHED,FILEMD5ID,FILENAME,UPLOADINFOFILENAME,THUMBNAIL,STATUS) "
								+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						
						ps = conn.prepareStatement(strSql);
						// The primary key is a random UUID string, independent of the MD5 id.
						ps.setString(1, UUID.randomUUID().toString());
						ps.setString(2, PACKAGE_ID);
						ps.setString(3, NTKOLF_FileOriginalName);
						ps.setLong(4, NTKOLF_FileSize);
						// The type is the text after the last dot. With no dot, lastIndexOf gives
						// -1, and +1 makes it 0, so the whole name is stored.
						String file_type = NTKOLF_FileOriginalName
								.substring(NTKOLF_FileOriginalName
										.lastIndexOf(".") + 1);
						ps.setString(5, file_type);
						ps.setString(6, filefullpath);
						long TimeInMillis = Calendar.getInstance()
								.getTimeInMillis();
						Timestamp now = new java.sql.Timestamp(TimeInMillis);
						ps.setTimestamp(7, now);
						ps.setTimestamp(8, now);
						ps.setString(9, CREATE_USER);
						// RANDOM_NAME and FILENAME both start as the temp name. finishedDbUpload
						// later sets both to the final name.
						ps.setString(10, NTKOLF_FileSavedName);
						ps.setString(11, SMALL_TYPE_CODE);
						ps.setString(12, BIG_TYPE);
						// ISFINISHED starts false, which findFileList turns into a percentage and
						// findAllFileList filters out.
						ps.setBoolean(13, false);
						ps.setString(14, NTKOLF_FileMd5ID);
						ps.setString(15, NTKOLF_FileSavedName);
						ps.setString(16, NTKOLF_UploadInfoFileName);
						// The empty LOB locator makes THUMBNAIL non-null with length 0, which
						// findFileList reads as "no thumbnail".
						ps.setBlob(17, BLOB.empty_lob());
						ps.setString(18, "1");

						// The row is inserted before the files are created, so a file-creation
						// failure below leaves the row in place.
						ps.executeUpdate();

						ps.close();
						ps = null;

						// 上传目录检查
						FilePath.pathCheck(filefullpath);

						NTKOLF_FileSavedFullPath = filefullpath
								+ NTKOLF_FileSavedName;

					NTKOLF_UploadInfoFileNameFullPath = filefullpath
							+ NTKOLF_UploadInfoFileName;

						File tSavedFile = new File(NTKOLF_FileSavedFullPath);
						File tUploadInfoFile = new File(
								 NTKOLF_UploadInfoFileNameFullPath);
						boolean isFileCreateOk = false;

						// createNewFile returns false when the file already exists, and that case
						// still counts as success through exists(). The info file is only created
						// after the data file succeeds.
						try {
							isFileCreateOk = tSavedFile.createNewFile();
							if (isFileCreateOk == false) {
								isFileCreateOk = tSavedFile.exists();
							}
							if (isFileCreateOk == true) {
								isFileCreateOk = tUploadInfoFile.createNewFile();

								if (isFileCreateOk == false) {
									isFileCreateOk = tUploadInfoFile.exists();
								}
							}
						} catch (Exception e) {
							isFileCreateOk = false;
							errorMessage = e.toString();
						}
						// On failure, the reply is a 500 naming both paths, and the method returns
						// without closing conn.
						if (isFileCreateOk == false) {
							errorMessage = "未能成功创建保存文件:"
									+ NTKOLF_FileSavedFullPath + ",或者未能成功创建信息文件"
									+ NTKOLF_UploadInfoFileNameFullPath + ",错误:"
									+ errorMessage;

							System.out.println(errorMessage);

							response.sendError(
									HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
									errorMessage);

							return reSultMessage;
						}
					} else {
						// 记录已存在
						reSultMessage = "NTKOLF_FileExist=true";

						// These two values must be read before rs is closed just below.
						boolean isFinished = rs.getBoolean("ISFINISHED");

						NTKOLF_UploadInfoFileName = rs
								.getString("UPLOADINFOFILENAME");

						rs.close();
						rs = null;

						stmt.close();
						stmt = null;

						// Example reply for an unfinished file:
						// "NTKOLF_FileExist=true&NTKOLF_FileFinished=false&NTKOLF_ExistFileParts=0,2".
						reSultMessage = reSultMessage + "&NTKOLF_FileFinished="
								+ isFinished;

						// 如果文件没有传完
						if (isFinished == false) {
							reSultMessage = reSultMessage
									+ "&NTKOLF_ExistFileParts=";

							// 从现有文件信息中 (记录上传完成分块信息)
							try {
								NTKOLF_UploadInfoFileNameFullPath = filefullpath
										+ NTKOLF_UploadInfoFileName;

								RandomAccessFile tUploadInfoFilRandom = new RandomAccessFile(
										 NTKOLF_UploadInfoFileNameFullPath, "r");
								// 读取完成信息文件
								int iSizeToRead = (int) tUploadInfoFilRandom.length();

								byte tempBuf[] = new byte[iSizeToRead];

								ByteBuffer bf = ByteBuffer.wrap(tempBuf);

								FileChannel fc = tUploadInfoFilRandom
										.getChannel();

								// 按字节读取
								int bytesRead = fc.read(bf);
								int curSize = 0;
								boolean isFirst = true;

								// Entry i sits at byte offset i*4 and is read big-endian, the
								// default order of ByteBuffer, matching how saveDbFileBlocks
								// writes it. For example, the 12 bytes holding 131072, 0 and 5000
								// give "0,2", because only non-zero sizes count as received
								// blocks.
								for (int i = 0; i < (bytesRead / 4); i++) {
									// 读取完成信息文件，组合上传完成分块信息
									curSize = bf.getInt(i * 4);

									if (curSize != 0) {
										// 不为0 也就是说服务器上已经有相应分块文件了。
										if (isFirst) {
											reSultMessage = reSultMessage
													+ i;
											isFirst = false;
										} else {
											reSultMessage = reSultMessage
													+ "," + i;
										}
									}
								}

								tUploadInfoFilRandom.close();
								tUploadInfoFilRandom = null;

							} catch (Exception ex) {
								errorMessage = "读取文件完成信息错误."
										+ ex.getMessage();
								System.out.println(errorMessage);

								response.sendError(
										HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
										errorMessage);

								return reSultMessage;
							}
						}
					}
					// On success the passed-in connection is closed here, so the caller cannot use
					// conn after this method has completed.
					conn.close();
					conn = null;
					// 设置成功标志
					isCompleted = true;

				} catch (SQLException sqlEx) {
					errorMessage = sqlEx.getMessage();
					String sqlState = sqlEx.getSQLState();
					if (("08S01".equals(sqlState))
							|| ("40001".equals(sqlState))) {
						// 服务器链接或者死锁错误,重试
						retryCount++;
					} else {
						isNoRetryError = true;
					}
					sqlEx.printStackTrace();
				}finally {
					// The finally block closes any statements still open and sets them to null, so
					// the next pass opens fresh ones.
					if (rs != null) {
						try {
							rs.close();
							rs = null;
						} catch (SQLException sqlEx) {
						}
					}
					if (stmt != null) {
						try {
							stmt.close();
							stmt = null;
						} catch (SQLException sqlEx) {
						}
					}
					if (ps != null) {
						try {
							ps.close();
							ps = null;
						} catch (SQLException sqlEx) {
						}
					}
				}
			}
			// Reached after both passes failed with the two retryable states, or after one
			// non-retryable SQL error.
			if (isCompleted == false) {
				// 查询或保存记录失败，输出错误信息
				response.sendError(
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error:"
								+ errorMessage);
			}

			return reSultMessage;
		}
	}

	/**
	 * 文件上传完成
	 * 
	 */
	@Override
	protected String finishedDbUpload(Connection conn,
			HttpServletRequest request, HttpServletResponse response)
			throws SQLException, IOException {

		// Turns the temp file into the final file and marks the row finished, optionally storing a
		// thumbnail. The reply string is "处理成功结束!" on success and "处理失败" after a 500 error.
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PreparedStatement ps = null;
		String strSql = "";
		// 文件分块数据上传控件参数
		String NTKOLF_FileMd5ID = "";
		String NTKOLF_FileOriginalName = "";
		String NTKOLF_TempExt = ".~tmp!";

		String NTKOLF_FileSavedNameFinished = "";
		String NTKOLF_FileSavedName = "";
		String NTKOLF_UploadInfoFileName = "";
		String errorMessage = "";
		String reSultMessage = "";
		// 获取请求参数
		String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
		String PACKAGE_ID = request.getParameter("PACKAGE_ID");
		String ENTITY_NAME = request.getParameter("ENTITY_NAME");
		String BIG_TYPE = request.getParameter("BIG_TYPE");
		String CREATE_USER = request.getParameter("CREATE_USER");
		String PATH_ARGS = request.getParameter("PATH_ARGS");
		// IS_NAILS "1" asks for a thumbnail; any other value, or none, skips it.
		String IS_NAILS = request.getParameter("IS_NAILS");
		if (IS_NAILS == null) {
			IS_NAILS = "";
		}
		String file_type = "";
		if (PATH_ARGS == null) {
			PATH_ARGS = "";
		} else {
			PATH_ARGS = URLDecoder.decode(PATH_ARGS, "UTF-8");
		}
		if (CREATE_USER == null) {
			CREATE_USER = "";
		} else {
			CREATE_USER = URLDecoder.decode(CREATE_USER, "UTF-8");
		}
		if (SMALL_TYPE_CODE == null) {
			SMALL_TYPE_CODE = "";
		}
		if (PACKAGE_ID == null) {
			PACKAGE_ID = "";
		}
		if (ENTITY_NAME == null) {
			ENTITY_NAME = "";
		}
		if (BIG_TYPE == null) {
			BIG_TYPE = "";
		}

		String filefullpath = getFileSavePathFromBigType(
				UploadConfig.getFilePathRootDir(), BIG_TYPE, PATH_ARGS);

		// 检查上传文件目录是否存在
		FilePath.pathCheck(filefullpath);
		FilePath.pathCheck(UploadConfig.getTempUpload());

		// 从请求信息中取得文件分块数据上传控件参数
		NTKOLF_FileMd5ID = request.getParameter("NTKOLF_FileMd5ID");
		NTKOLF_FileOriginalName = request
				.getParameter("NTKOLF_FileOriginalName");
		String NTKOLF_FileSizeString = request.getParameter("NTKOLF_FileSize");

		// Uses the same parameter check as fileDbStatus, also answered with a 500.
		if (NTKOLF_FileMd5ID == null || NTKOLF_FileOriginalName == null
				|| NTKOLF_FileSizeString == null) {
			// 上传文件参数不存在
			errorMessage = "错误的参数。";
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					errorMessage);
			return reSultMessage;
		} else {
			// 从原始文件名称中取得文件扩展名
			int fileExtNameIndex = NTKOLF_FileOriginalName.lastIndexOf(".");
			String fileExtName = "";
			String fileNameWithoutExt = "";

			if (-1 != fileExtNameIndex) {
				// 文件扩展名存在
				fileExtName = NTKOLF_FileOriginalName.substring(fileExtNameIndex);
				fileNameWithoutExt = NTKOLF_FileOriginalName.substring(0,
						fileExtNameIndex);
			} else {
				fileNameWithoutExt = NTKOLF_FileOriginalName;
			}

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

			String sjc = df.format(new Date());

			// 生成文件相关信息
			NTKOLF_FileSavedNameFinished = fileNameWithoutExt
					+ NTKOLF_FileMd5ID + sjc + fileExtName;
			// A name with any path part is rejected with 400 before the rename.
			if (!isFileName(NTKOLF_FileSavedNameFinished)) {// 文件名含有路径，文件不能移到上传目录之外
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "错误的参数。");
				return reSultMessage;
			}

			// Same two-pass retry rule as in fileDbStatus. Non-SQL exceptions below also end the
			// loop without retry.
			int retryCount = 0;
			boolean isCompleted = false;
			// 是否无需重试的错误
			boolean isNoRetryError = false;
			// 如果未成功，而且不是无需重试的错误
			while ((!isCompleted) && (!isNoRetryError) && retryCount < 2) {
				try {
					// 查询数据库是否存在相应的文件记录
					List<String> params = new ArrayList<String>();
					StringBuffer buffer = new StringBuffer();
					buffer.append("SELECT * FROM ").append(tableName(ENTITY_NAME))
							.append(" WHERE 1=1");
					if (!"".equals(NTKOLF_FileMd5ID)) {
						buffer.append(" AND FILEMD5ID=?");
						params.add(NTKOLF_FileMd5ID);
					}
					if (!"".equals(BIG_TYPE)) {
						buffer.append(" AND BIG_TYPE=?");
						params.add(BIG_TYPE);
					}
					if (!"".equals(SMALL_TYPE_CODE)) {
						buffer.append(" AND SMALL_TYPE=?");
						params.add(SMALL_TYPE_CODE);
					}
					if (!"".equals(PACKAGE_ID)) {
						buffer.append(" AND PACKAGE_ID=?");
						params.add(PACKAGE_ID);
					}
					if (!"".equals(CREATE_USER)) {
						buffer.append(" AND CREATE_USER=?");
						params.add(CREATE_USER);
					}
					String query = buffer.toString();
					stmt = conn.prepareStatement(query);
					for (int i = 0; i < params.size(); i++) {
						stmt.setString(i + 1, params.get(i));
					}
					rs = stmt.executeQuery();
					// When a row matches, it supplies the temp name, the info file name, the
					// directory and the type. With no match these keep their initial empty values
					// and the computed directory.
					if (rs.next()) {
						NTKOLF_FileSavedName = rs.getString("FILENAME");
						NTKOLF_UploadInfoFileName = rs
								.getString("UPLOADINFOFILENAME");
						String FILESYSTEM_PATH = rs
								.getString("FILESYSTEM_PATH");
						filefullpath = FILESYSTEM_PATH.substring(0,
								FILESYSTEM_PATH.lastIndexOf("/"))
								+ "/";
						file_type = rs.getString("ATT_TYPE");
					}
					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
					boolean isFileRenamedOk = false;

					File tSavedFileTmp = new File(filefullpath
							+ NTKOLF_FileSavedName);
					File tSavedFileFinished = new File(filefullpath
							+ NTKOLF_FileSavedNameFinished);
					try {
						// If the temp file is gone but a file with the new final name already
						// exists, the rename counts as already done.
						if (tSavedFileTmp.exists() == true) {
							isFileRenamedOk = tSavedFileTmp
									.renameTo(tSavedFileFinished);
							if (isFileRenamedOk == false) {
								// Both error messages show the final name with ".~tmp!" added, not
								// the temp name actually looked up.
								errorMessage = "服务器数据不一致,重命名文件错误:"
										+ filefullpath + NTKOLF_FileSavedNameFinished
										+ NTKOLF_TempExt;
								isFileRenamedOk = false;
							}
						} else {
							if (tSavedFileFinished.exists() == true) {
								isFileRenamedOk = true;
							} else {
								errorMessage = "服务器数据不一致,文件不存在:"
										+ filefullpath + (NTKOLF_FileSavedNameFinished
										+ NTKOLF_TempExt);
								isFileRenamedOk = false;
							}
						}
					} catch (Exception e) {
						isFileRenamedOk = false;
						errorMessage = e.toString();
					}
					// A failed rename is not retried; the loop ends and the method answers with a
					// 500.
					if (isFileRenamedOk == false) {
						isCompleted = false;
						isNoRetryError = true;
					} else {
						// The thumbnail is first written to a random ".JPG" file in the same
						// directory and deleted after the update.
						String sltpath = filefullpath
								+ (UUID.randomUUID().toString()+".JPG");
						// A thumbnail is made only when IS_NAILS is "1" and the stored type,
						// compared in upper case, is JPG, GIF, PNG, JPEG, BMP or JPE. For example,
						// type "png" passes, while "pdf", or an empty type when no row matched,
						// takes the plain update.
						if ("1".equals(IS_NAILS) && ("JPG".equals(file_type.toUpperCase()) || "GIF".equals(file_type.toUpperCase()) || "PNG".equals(file_type.toUpperCase()) || "JPEG".equals(file_type.toUpperCase()) || "BMP".equals(file_type.toUpperCase()) || "JPE".equals(file_type.toUpperCase()))) {
							File tpfile = new File(filefullpath
									+ (NTKOLF_FileSavedNameFinished));
							
							// The file at sltpath is then read back as the THUMBNAIL value, so it
							// must exist before the update below.
							ImageUtil.makeSmallImage(tpfile,sltpath);

							List<String> updateParams = new ArrayList<String>();
							StringBuffer buffer11 = new StringBuffer();
							// The WHERE clause repeats the same optional filters as the lookup, so
							// the update hits the same rows the select matched.
							buffer11.append("update ").append(tableName(ENTITY_NAME)).append(
									" SET ATT_NAME=?,ISFINISHED=?,FILENAME=?,FILESYSTEM_PATH=?,THUMBNAIL=?,RANDOM_NAME=? WHERE 1=1");
							if (!"".equals(NTKOLF_FileMd5ID)) {
								buffer11.append(" AND FILEMD5ID=?");
								updateParams.add(NTKOLF_FileMd5ID);
							}
							if (!"".equals(BIG_TYPE)) {
								buffer11.append(" AND BIG_TYPE=?");
								updateParams.add(BIG_TYPE);
							}
							if (!"".equals(SMALL_TYPE_CODE)) {
								buffer11.append(" AND SMALL_TYPE=?");
								updateParams.add(SMALL_TYPE_CODE);
							}
							if (!"".equals(PACKAGE_ID)) {
								buffer11.append(" AND PACKAGE_ID=?");
								updateParams.add(PACKAGE_ID);
							}
							if (!"".equals(CREATE_USER)) {
								buffer11.append(" AND CREATE_USER=?");
								updateParams.add(CREATE_USER);
							}
							strSql = buffer11.toString();
							
							ps = conn.prepareStatement(strSql);
							// Indexes 1 to 6 are fixed and the filter values start at 7. For
							// example, with only MD5 and BIG_TYPE set, they go to indexes 7 and 8.
							ps.setString(1, NTKOLF_FileOriginalName);
							ps.setBoolean(2, true);
							ps.setString(3, NTKOLF_FileSavedNameFinished);
							ps.setString(4, filefullpath);
							
							InputStream in = new FileInputStream(new File(sltpath));
							// The BLOB length passed is in.available() from a stream opened on the
							// thumbnail file.
							ps.setBinaryStream(5, in, in.available());
							// RANDOM_NAME is set to the final name as well.
							ps.setString(6, NTKOLF_FileSavedNameFinished);
							for (int i = 0; i < updateParams.size(); i++) {
								ps.setString(7 + i, updateParams.get(i));
							}
							
							ps.executeUpdate();
							in.close();

							ps.close();
							ps = null;

							// The caller's connection is closed on success here too, before the
							// side files are removed.
							conn.close();
							conn = null;
							// Removal of the info file and the temp thumbnail is best effort;
							// failures are ignored, and the upload still counts as completed.
							try {
								File tFileToDelete = new File(filefullpath
										+ NTKOLF_UploadInfoFileName);
								if (tFileToDelete.exists()) {
									tFileToDelete.delete();
								}
								File slt = new File(sltpath);
								if (slt.exists()) {
									slt.delete();
								}
							} catch (Exception e) {
							}
							isCompleted = true;
						} else {
							// This branch is the same update without THUMBNAIL, so the fixed
							// indexes end at 5 and the filter values start at 6.
							List<String> updateParams = new ArrayList<String>();
							StringBuffer buffer11 = new StringBuffer();
							buffer11.append("update ").append(tableName(ENTITY_NAME)).append(
									" SET ATT_NAME=?,ISFINISHED=?,FILENAME=?,FILESYSTEM_PATH=?,RANDOM_NAME=? WHERE 1=1");
							if (!"".equals(NTKOLF_FileMd5ID)) {
								buffer11.append(" AND FILEMD5ID=?");
								updateParams.add(NTKOLF_FileMd5ID);
							}
							if (!"".equals(BIG_TYPE)) {
								buffer11.append(" AND BIG_TYPE=?");
								updateParams.add(BIG_TYPE);
							}
							if (!"".equals(SMALL_TYPE_CODE)) {
								buffer11.append(" AND SMALL_TYPE=?");
								updateParams.add(SMALL_TYPE_CODE);
							}
							if (!"".equals(PACKAGE_ID)) {
								buffer11.append(" AND PACKAGE_ID=?");
								updateParams.add(PACKAGE_ID);
							}
							if (!"".equals(CREATE_USER)) {
								buffer11.append(" AND CREATE_USER=?");
								updateParams.add(CREATE_USER);
							}
							strSql = buffer11.toString();
							ps = conn.prepareStatement(strSql);
							ps.setString(1, NTKOLF_FileOriginalName);
							ps.setBoolean(2, true);
							ps.setString(3, NTKOLF_FileSavedNameFinished);
							ps.setString(4, filefullpath);
							ps.setString(5, NTKOLF_FileSavedNameFinished);
							for (int i = 0; i < updateParams.size(); i++) {
								ps.setString(6 + i, updateParams.get(i));
							}
							ps.executeUpdate();

							ps.close();
							ps = null;

							conn.close();
							conn = null;
							try {
								File tFileToDelete = new File(filefullpath
										+ NTKOLF_UploadInfoFileName);
								if (tFileToDelete.exists()) {
									tFileToDelete.delete();
								}
							} catch (Exception e) {
							}
							isCompleted = true;
						}
						
					}
				} catch (SQLException sqlEx) {
					errorMessage = sqlEx.getMessage();
					String sqlState = sqlEx.getSQLState();
					if (("08S01".equals(sqlState))
							|| ("40001".equals(sqlState))) {
						// 服务器链接或者死锁错误,重试
						retryCount++;
					} else {
						isNoRetryError = true;
					}
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("文件结束保存异常", e);
					}
					e.printStackTrace();
					// 非数据库错误，重试无意义
					isNoRetryError = true;
				} finally {
					if (rs != null) {
						try {
							rs.close();
							rs = null;
						} catch (SQLException sqlEx) {
						}
					}
					if (stmt != null) {
						try {
							stmt.close();
							stmt = null;
						} catch (SQLException sqlEx) {
						}
					}
					if (ps != null) {
						try {
							ps.close();
							ps = null;
						} catch (SQLException sqlEx) {
						}
					}
				}
			}

			// A failure is printed, sent as a 500, and also returned as "处理失败".
			if (isCompleted == false) {
				// 输出错误信息
				System.out.println("Error:" + errorMessage);
				response.sendError(
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error:"
								+ errorMessage);
				reSultMessage = "处理失败";
			} else {
				reSultMessage = "处理成功结束!";
			}
		}

		return reSultMessage;
	}

	/**
	 * 保存数据库相应的文件数据分块到服务器
	 * 
	 */
	@Override
	protected String saveDbFileBlocks(Connection conn,
			HttpServletRequest request, HttpServletResponse response)
			throws SQLException, IOException, FileUploadException {

		// Stores one uploaded block and records its size in the info file. Both files must already
		// exist from fileDbStatus, and the record must be found; otherwise the result is "处理失败"
		// with an error response.
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PreparedStatement ps = null;
		// 被上传的文件分块数据参数。
		String NTKOLF_FileMd5ID = "";
		String NTKOLF_FileOriginalName = "";

		// Both values default to 0 when the form leaves them out, so a block without a sequence
		// number is written at offset 0.
		long NTKOLF_FileBlockSeqNo = 0;
		long NTKOLF_FileBlockSize = 0;
		// The fixed block size sets the write offset. For example, block 3 starts at 3 * 131072 =
		// 393216, so the client must cut blocks of exactly this size except the last.
		long NTKOLF_BLOCKSIZE = 131072;

		String NTKOLF_FileSavedName = "";
		String NTKOLF_FileSavedFullPath = "";
		String NTKOLF_UploadInfoFileName = "";
		String NTKOLF_UploadInfoFileNameFullPath = "";

		String errorMessage = "";
		// 获取请求参数
		String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
		String PACKAGE_ID = request.getParameter("PACKAGE_ID");
		String ENTITY_NAME = request.getParameter("ENTITY_NAME");
		String BIG_TYPE = request.getParameter("BIG_TYPE");
		String CREATE_USER = request.getParameter("CREATE_USER");
		String PATH_ARGS = request.getParameter("PATH_ARGS");
		if (PATH_ARGS == null) {
			PATH_ARGS = "";
		} else {
			PATH_ARGS = URLDecoder.decode(PATH_ARGS, "UTF-8");
		}
		if (CREATE_USER == null) {
			CREATE_USER = "";
		} else {
			CREATE_USER = URLDecoder.decode(CREATE_USER, "UTF-8");
		}
		if (SMALL_TYPE_CODE == null) {
			SMALL_TYPE_CODE = "";
		}
		if (PACKAGE_ID == null) {
			PACKAGE_ID = "";
		}
		if (ENTITY_NAME == null) {
			ENTITY_NAME = "";
		}
		if (BIG_TYPE == null) {
			BIG_TYPE = "";
		}

		String filefullpath = getFileSavePathFromBigType(
				UploadConfig.getFilePathRootDir(), BIG_TYPE, PATH_ARGS);

		// Records whether the data write worked; the info-file entry is only written after it is
		// true.
		boolean isWriteFileOk = false;

		// 检查上传文件目录是否存在
		FilePath.pathCheck(filefullpath);
		FilePath.pathCheck(UploadConfig.getTempUpload());

		String Qita = "";
		// 文件上传的相关操作
		// 创建一个基于硬盘的FileItem工厂类
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 设置在内存中保存的最大值
		factory.setSizeThreshold(4096);

		// 设置用来保存超过允许的最大值的文件临时目录.
		factory.setRepository(new File(UploadConfig.getTempUpload()));

		// 利用工厂类创建一个新的文件上传处理器
		ServletFileUpload upload = new ServletFileUpload(factory);

		// 检查是否为文件上传请求
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);

		// A non-multipart request is rejected with 400 before any parsing.
		if (isMultipart == false) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"Bad Request!");
			return "处理失败";
		}

		// 设置最大上传允许值
		upload.setSizeMax(200000);
		// The parsed list is walked twice: first for the form fields, then for the file parts
		// after the record checks.
		List fileItems = upload.parseRequest(request);

		// 列出所有的[文件上传]字段，并把这些文件分别处理
		Iterator iter = fileItems.iterator();

		while (iter.hasNext()) {
			FileItem item = (FileItem) iter.next();
			if (item.isFormField()) {
				String fieldname = item.getFieldName();
				// Field values are decoded as UTF-8, except the MD5 id, which uses getString()
				// without a charset.
				String fieldvalue = item.getString("UTF-8");
				// 取得表单字段元素的值.
				if (fieldname.equalsIgnoreCase("NTKOLF_FileMd5ID")) {
					// 上传的文件MD5数字用来在网页上识别分块
					NTKOLF_FileMd5ID = item.getString();
				} else if (fieldname.equalsIgnoreCase("NTKOLF_FileOriginalName")) {
					// 上传文件的原始文件名
					NTKOLF_FileOriginalName = fieldvalue;
				} else if (fieldname.equalsIgnoreCase("NTKOLF_FileBlockSeqNo")) {
					// 被传送文件块的顺序号，比如第一块就是0，第二块就是1，...
					NTKOLF_FileBlockSeqNo = Long.parseLong(fieldvalue);
				} else if (fieldname.equalsIgnoreCase("NTKOLF_FileBlockSize")) {
					// 被传送文件块的大小
					NTKOLF_FileBlockSize = Long.parseLong(fieldvalue);
				} else if (fieldname.equalsIgnoreCase("Qita")) {
					Qita = fieldvalue;
				}
			}
		}

		// Only the MD5 id and the original name are required; the block fields are not checked
		// here.
		if (NTKOLF_FileMd5ID == null || NTKOLF_FileMd5ID.length() == 0
				|| NTKOLF_FileOriginalName == null
				|| NTKOLF_FileOriginalName.length() == 0) {// 上传文件参数不存在
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					"Bad Request!");
			return "处理失败";
		} else {
			// 从数据库检查是否已经存在相应的文件记录
			int retryCount = 0;
			boolean isCompleted = false;
			// 是否无需重试的错误
			boolean isNoRetryError = false;
			// 如果未成功，而且不是无需重试的错误
			while ((!isCompleted) && (!isNoRetryError) && retryCount < 2) {

				try {
					// 查询数据库是否存在相应的文件记录
					List<String> params = new ArrayList<String>();
					StringBuffer buffer = new StringBuffer();
					buffer.append("SELECT * FROM ").append(tableName(ENTITY_NAME))
							.append(" WHERE 1=1");
					if (!"".equals(NTKOLF_FileMd5ID)) {
						buffer.append(" AND FILEMD5ID=?");
						params.add(NTKOLF_FileMd5ID);
					}
					if (!"".equals(BIG_TYPE)) {
						buffer.append(" AND BIG_TYPE=?");
						params.add(BIG_TYPE);
					}
					if (!"".equals(SMALL_TYPE_CODE)) {
						buffer.append(" AND SMALL_TYPE=?");
						params.add(SMALL_TYPE_CODE);
					}
					if (!"".equals(PACKAGE_ID)) {
						buffer.append(" AND PACKAGE_ID=?");
						params.add(PACKAGE_ID);
					}
					if (!"".equals(CREATE_USER)) {
						buffer.append(" AND CREATE_USER=?");
						params.add(CREATE_USER);
					}
					String query = buffer.toString();
					stmt = conn.prepareStatement(query);
					for (int i = 0; i < params.size(); i++) {
						stmt.setString(i + 1, params.get(i));
					}
					rs = stmt.executeQuery();
					if (rs.next()) {
						NTKOLF_FileSavedName = rs.getString("FILENAME");
						NTKOLF_UploadInfoFileName = rs
								.getString("UPLOADINFOFILENAME");
						String FILESYSTEM_PATH = rs
								.getString("FILESYSTEM_PATH");
						// The directory comes from the stored FILESYSTEM_PATH, so blocks land next
						// to the files fileDbStatus created.
						filefullpath = FILESYSTEM_PATH.substring(0,
								FILESYSTEM_PATH.lastIndexOf("/"))
								+ "/";
						isCompleted = true;
					} else {
						// 文件记录不存在，重试无意义
						isNoRetryError = true;
					}

					rs.close();
					rs = null;
					stmt.close();
					stmt = null;
				} catch (SQLException sqlEx) {
					errorMessage = sqlEx.getMessage();
					String sqlState = sqlEx.getSQLState();
					if (("08S01".equals(sqlState))
							|| ("40001".equals(sqlState))) {
						// 服务器链接或者死锁错误,重试
						retryCount++;
					} else {
						isNoRetryError = true;
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
							rs = null;
						} catch (SQLException sqlEx) {
						}
					}
					if (stmt != null) {
						try {
							stmt.close();
							stmt = null;
						} catch (SQLException sqlEx) {
						}
					}
					if (ps != null) {
						try {
							ps.close();
							ps = null;
						} catch (SQLException sqlEx) {
						}
					}
				}
			}

			// When no row was found, errorMessage may still be empty, so the reply can read just
			// "Error:".
			if (isCompleted == false) {
				// 文件没有找到
				response.sendError(
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error:"
								+ errorMessage);
				return "处理失败";
			} else {
				NTKOLF_FileSavedFullPath = filefullpath + NTKOLF_FileSavedName;
				// 取得所有上传文件文件保存路径
				File tSavedFile = new File(NTKOLF_FileSavedFullPath);

				// Both the data file and the info file must exist before any block is written.
				// Each missing one gives a 500 naming its path.
				if (tSavedFile.exists() == false) {
					// 保存的文件不存在
					errorMessage = "服务器数据不一致,文件不存在:"
							+ NTKOLF_FileSavedFullPath + ",错误:" + errorMessage;
					response.sendError(
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							errorMessage);
					return "处理失败";
				}

				// 取得传送文件信息文件的保存路径
				NTKOLF_UploadInfoFileNameFullPath = filefullpath
						+ NTKOLF_UploadInfoFileName;

				tSavedFile = new File(NTKOLF_UploadInfoFileNameFullPath);

				if (tSavedFile.exists() == false) {
					// 保存的文件信息文件不存在
					errorMessage = "服务器数据不一致,文件不存在:"
							+ NTKOLF_UploadInfoFileNameFullPath + ",错误:"
							+ errorMessage;
					response.sendError(
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							errorMessage);
					return "处理失败";
				}

			}
			// 列出所有的文件上传字段，并把这些文件保存到磁盘
			iter = fileItems.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();

				// 检查当前项目是普通的表单项目还是一个上传文件
				if (!item.isFormField()) {
					String fileName = item.getName();
					String fieldName = item.getFieldName();

					// A file part with no bytes or no name is skipped; the method can still return
					// success without writing anything.
					if ((0 == item.getSize()) || (fileName.length() == 0)) {
						// 文件没有上传
						errorMessage = "没有上传文件";
					} else {
						// Only the file part named NTKO_LF_BLOCK, in any letter case, is written;
						// other file parts are ignored.
						boolean isBlockFile = fieldName
								.equalsIgnoreCase("NTKO_LF_BLOCK");

						if (isBlockFile) {
							// 如果是文件内容分块
							RandomAccessFile tSavedFileRandom = new RandomAccessFile(
									NTKOLF_FileSavedFullPath, "rw");
							try {
								InputStream inStream = item.getInputStream();
								int ifilebytesNum = (int) item.getSize();
								// The whole block is read into memory. Its size fits easily in an
								// int because of the 200000-byte request limit.
								byte filebytes[] = new byte[ifilebytesNum];

								new DataInputStream(inStream).readFully(filebytes);

								inStream.close();

								FileChannel fc = tSavedFileRandom.getChannel();

								ByteBuffer bf = ByteBuffer.wrap(filebytes);

								long writePosition = NTKOLF_FileBlockSeqNo
										* NTKOLF_BLOCKSIZE;

								// The positional write does not depend on the channel position, so
								// blocks can arrive in any order.
								fc.write(bf, writePosition);

								// The data is forced to storage before the info entry is written,
								// so an entry is only recorded after its block has been written
								// and forced.
								fc.force(false);

								isWriteFileOk = true;

								tSavedFileRandom.close();
								tSavedFileRandom = null;

								// item.delete frees the in-memory or spooled copy of the part.
								item.delete();

							} catch (Exception e) {
								isWriteFileOk = false;
								errorMessage = e.toString();
								response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
								return "处理失败";
							} finally {
								if (tSavedFileRandom != null) {
									tSavedFileRandom.close();
									tSavedFileRandom = null;
								}
							}

							if (isWriteFileOk == true) {
								// 保存文件信息信息
								tSavedFileRandom = new RandomAccessFile(
										NTKOLF_UploadInfoFileNameFullPath, "rw");
								try {
									byte filebytes[] = new byte[4];

									FileChannel fc = tSavedFileRandom
											.getChannel();

									ByteBuffer bf = ByteBuffer.wrap(filebytes);

									// The block size is stored as one 4-byte int at seqNo * 4. For
									// example, block 2 of size 131072 fills bytes 8 to 11, and
									// fileDbStatus then lists index 2 as received because the
									// value is non-zero.
									bf.putInt(0, (int) NTKOLF_FileBlockSize);

									long writePosition = NTKOLF_FileBlockSeqNo * 4;

									fc.write(bf, writePosition);

									fc.force(false);
									isWriteFileOk = true;

									tSavedFileRandom.close();
									tSavedFileRandom = null;
								} catch (Exception e) {
									isWriteFileOk = false;
									errorMessage = e.toString();
									response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
									return "处理失败";
								} finally {
									if (tSavedFileRandom != null) {
										tSavedFileRandom.close();
										tSavedFileRandom = null;
									}
								}
							}
						}
					}
				}
			}
			// Success is returned after all parts have been handled, including when no
			// NTKO_LF_BLOCK part was present.
			return "处理成功";
		}

	}

	/**
	 * 根据业务路径和路径字符串获取文件保存路径
	 * 
	 * @param filePathRootDir
	 *            根路径
	 * @param bIG_TYPE
	 *            业务路径
	 * @param pATH_ARGS
	 *            路径字符串
	 * @return
	 */
	private String getFileSavePathFromBigType(String filePathRootDir,
			String bIG_TYPE, String pATH_ARGS) {
		// The rule class is chosen by BIG_TYPE and gets the comma-split PATH_ARGS. Its result is
		// appended directly to the root with no separator added.
		String rv = "";
		// split always returns at least one element. An empty PATH_ARGS gives one empty argument,
		// so a rule class is still called.
		String[] args = pATH_ARGS.split(",");
		if (args != null && args.length > 0) {
			// The class name is the configured prefix joined directly to BIG_TYPE. For example,
			// prefix "p." and BIG_TYPE "A" load class "p.A".
			String className = UploadConfig.getPathImp() + bIG_TYPE;
			Class<?> clazz = null;
			try {
				clazz = Class.forName(className);

				// The rule class must have a public generateStoreRulePath(String[]) and a public
				// no-argument constructor; a new instance is made for each call.
				Method paraMethod = clazz.getMethod("generateStoreRulePath",
						String[].class);

				// The array is held in an Object variable, so invoke passes it as the one String[]
				// argument instead of spreading it into several arguments.
				Object arrayObj = Array.newInstance(String.class, args.length);
				for (int i = 0; i < args.length; i++) {
					Array.set(arrayObj, i, args[i]);
				}

				rv = filePathRootDir
						+ (String) paraMethod.invoke(clazz.newInstance(),
								arrayObj);
			} catch (ClassNotFoundException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			} catch (SecurityException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			} catch (InstantiationException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("反射方法异常", e);
				}
				e.printStackTrace();
			}
			// An empty result, whether from a failure or from the rule itself, stops the upload
			// instead of falling back to the root directory.
			if ("".equals(rv)) {// 没有业务路径规则，不能把文件保存到工作目录
				throw new IllegalArgumentException("未能取得文件保存路径:" + className);
			}

			return rv;
		} else {
			return filePathRootDir;
		}
	}

	/**
	 * 是否只是文件名，不含目录，这样文件只能保存在上传目录中
	 */
	private static boolean isFileName(String name) {
		// True only when the name has no directory part. "a.pdf" passes, while "dir/a.pdf" and
		// "../a.pdf" fail, because getName keeps only the last part.
		return new File(name).getName().equals(name);
	}

	/**
	 * 校验表名是否符合数据库标识符规则
	 */
	private static String tableName(String name) throws SQLException {
		// The name is spliced into SQL text, so only pattern matches get through. A failure is
		// reported as SQLException with no SQL state, which the upload retry loops treat as not
		// retryable.
		if (name == null || !TABLE_NAME_PATTERN.matcher(name).matches()) {
			throw new SQLException("无效的表名");
		}
		return name;
	}

	/**
	 * 获取 附件配置信息
	 */
	@Override
	protected List<Map<String, Object>> getDbAttTypeList(Connection conn,
			String eNTITY_NAME) throws SQLException {
		// Reads the attachment settings for one entity from the fixed ATT_TYPE table. Each row
		// becomes a map with ATT_SIZE, ATT_FORMAT and ATT_MORE as strings; no match gives an empty
		// list.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// 查询附件配置sql
			String executeSql = "SELECT ATT_SIZE,ATT_FORMAT,ATT_MORE FROM ATT_TYPE WHERE ENTITY_NAME = ?";
			// 执行查询
			pstmt = conn.prepareStatement(executeSql);
			pstmt.setString(1, eNTITY_NAME);
			rs = pstmt.executeQuery();
			// 封装数据
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ATT_SIZE", rs.getString("ATT_SIZE"));
				map.put("ATT_FORMAT", rs.getString("ATT_FORMAT"));
				map.put("ATT_MORE", rs.getString("ATT_MORE"));
				list.add(map);
			}
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}					
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}
		}
		return list;
	}

	/**
	 * 查询所有文件列表
	 */
	@Override
	protected List<Map<String, Object>> findAllFileList(
			HttpServletRequest request, Connection conn,List<Map<String,String>> type_list)
			throws SQLException, UnsupportedEncodingException {
		// Lists only finished files, limited to the small-type codes in type_list and the optional
		// BIG_TYPE and PACKAGE_ID, newest first. Each map holds ids, type codes, name and file
		// type, but no path or size.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// 获取请求参数
			String ENTITY_NAME = request.getParameter("ENTITY_NAME");
			String PACKAGE_ID = request.getParameter("PACKAGE_ID");
			String BIG_TYPE = request.getParameter("BIG_TYPE");
			String CREATE_USER = request.getParameter("CREATE_USER");
			if (CREATE_USER == null) {
				CREATE_USER = "";
			}
			if (PACKAGE_ID == null) {
				PACKAGE_ID = "";
			}
			if (ENTITY_NAME == null) {
				ENTITY_NAME = "";
			}
			if (BIG_TYPE == null) {
				BIG_TYPE = "";
			}
			// An empty type list returns an empty result without querying, because the IN list
			// below needs at least one code.
			if (type_list.isEmpty()) {// 没有附件类型，也就没有文件
				return list;
			}
			// Same quoted code list as in findFileList. For example, codes A and B give
			// "('A','B')", which here is always appended.
			StringBuffer bf = new StringBuffer();
			bf.append("(");
			for (int i = 0; i < type_list.size(); i++) {
				Map<String, String> map = type_list.get(i);
				if (i == type_list.size() - 1) {
					bf.append("'").append(map.get("CODE")).append("'");
				} else {
					bf.append("'").append(map.get("CODE")).append("',");
				}
			}
			bf.append(")");
			// 查询文件列表sql
			List<String> params = new ArrayList<String>();
			StringBuffer buffer2 = new StringBuffer();
			buffer2.append("SELECT * FROM ").append(tableName(ENTITY_NAME))
			.append(" WHERE ISFINISHED = '1' ");
			if (!"".equals(BIG_TYPE)) {
				buffer2.append("AND BIG_TYPE =? ");
				params.add(BIG_TYPE);
			}
			buffer2.append("AND SMALL_TYPE IN ").append(bf.toString());
			if (!"".equals(PACKAGE_ID)) {
				buffer2.append("AND PACKAGE_ID =? ");
				params.add(PACKAGE_ID);
			}
			buffer2.append(" ORDER BY CREATE_TIME DESC");
			// 执行查询
			pstmt = conn.prepareStatement(buffer2.toString());
			for (int i = 0; i < params.size(); i++) {
				pstmt.setString(i + 1, params.get(i));
			}

			rs = pstmt.executeQuery();
			// 封装数据
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ID", rs.getString("ID"));
				map.put("PACKAGE_ID", rs.getString("PACKAGE_ID"));
				map.put("SMALL_TYPE", rs.getString("SMALL_TYPE"));
				map.put("BIG_TYPE", rs.getString("BIG_TYPE"));
				map.put("ATT_NAME", rs.getString("ATT_NAME"));
				map.put("ATT_TYPE", rs.getString("ATT_TYPE"));
				list.add(map);
			}
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * 删除文件
	 */
	@Override
	protected void deleteDbFile(Connection conn, String eNTITY_NAME,
			String deleteid) {
		// Ids come as one string separated by "#". For example, "a#b" deletes rows a and b. A null
		// or empty string does nothing.
		if (deleteid != null && (!"".equals(deleteid))) {
			String[] ids = deleteid.split("#");
			PreparedStatement pstmt = null;
			String sql = null;
			try {
				// Auto-commit is turned off so that all row deletes commit or roll back together.
				conn.setAutoCommit(false);
				sql = "delete from "+tableName(eNTITY_NAME)+" where ID=?";
				// Files on disk are removed before the rows. A later rollback restores the rows,
				// but not the deleted files.
				deleteFiles(conn, ids, eNTITY_NAME);
				pstmt = conn.prepareStatement(sql);
				for(int i = 0;i<ids.length;i++){
					// Ids are trimmed for the row delete, while deleteFiles uses them as given.
					pstmt.setString(1, ids[i].trim());
					pstmt.addBatch();
				}
				pstmt.executeBatch();
				conn.commit();
			} catch (SQLException e) {
				try {
					conn.rollback();
					if (logger.isDebugEnabled()) {
						logger.debug("删除异常", e);
					}
					e.printStackTrace();
				} catch (SQLException e1) {
				}
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.debug("删除异常", e);
						}
					}
				}
			}
		}
	}

	/**
	 * 删除附件（物理文件）
	 * 
	 * @param conn
	 * @param ids
	 * @return
	 * @throws SQLException
	 */
	private boolean deleteFiles(Connection conn, String[] ids,String eNTITY_NAME)
			throws SQLException {
		// Finds the rows for the given ids and deletes their files on disk. It always returns
		// true, because the results of File.delete are not checked.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 查询文件列表sql
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT * FROM ").append(tableName(eNTITY_NAME))
					.append(" WHERE ID IN (");
			// One placeholder per id. For example, three ids give "IN (?,?,?)".
			for (int i = 0; i < ids.length; i++) {
				if (i == ids.length - 1) {
					buffer.append("?");
				} else {
					buffer.append("?,");
				}
			}
			buffer.append(") ORDER BY CREATE_TIME DESC");
			// 执行查询
			pstmt = conn.prepareStatement(buffer.toString());
			for (int i = 0; i < ids.length; i++) {
				pstmt.setString(i + 1, ids[i]);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String isf = rs.getString("ISFINISHED");
				// isf为"0"代表没有完成的文件
				if ("1".equals(isf)) {// 如果是已完成的文件
					File file = new File(rs.getString("FILESYSTEM_PATH")
							+ rs.getString("FILENAME"));
					file.delete();
				} else {
					File filetemp = new File(rs.getString("FILESYSTEM_PATH")
							+ rs.getString("FILENAME"));
					filetemp.delete();
					String savename = rs.getString("FILESYSTEM_PATH")+ rs.getString("UPLOADINFOFILENAME");
					File fileuif = new File(savename);
					fileuif.delete();
				}
			}
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}
		}
		return true;
	}

	@Override
	protected InputStream getDbImg(Connection conn, String ENTITY_NAME, String id)
			 throws SQLException {
		// Returns the THUMBNAIL stream of the row with the given id, or null when no row matches.
		// If several rows match, the last one wins.
		InputStream inputStream = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append("SELECT * FROM ").append(tableName(ENTITY_NAME))
					.append(" WHERE ID=? ");
			// The upload methods close the connection they are given, so a closed connection is
			// replaced with a new one from getDbConnection.
			if(conn.isClosed()){
				conn = getDbConnection();
			}
			// 执行查询
			pstmt = conn.prepareStatement(buffer.toString());
			pstmt.setString(1, id);
			rs = pstmt.executeQuery();
			// 读取缩略图
			while (rs.next()) {
				inputStream = rs.getBlob("THUMBNAIL").getBinaryStream();
			}
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("获取链接异常", e);
			}
			e.printStackTrace();
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("关闭异常", e);
					}
				}
			}
		}
		return inputStream;
	}

	@Override
	protected List<String> downloadDbFile(Connection conn, String eNTITY_NAME,
			String deleteid) throws SQLException {
		// Returns the full paths of the finished files among the "#"-separated ids, newest first.
		// Unfinished rows are left out, and a null or empty id string gives an empty list.
		List<String> list = new ArrayList<String>();
		if (deleteid != null && (!"".equals(deleteid))) {
			String[] ids = deleteid.split("#");
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				// 查询文件列表sql
				StringBuffer buffer = new StringBuffer();
				buffer.append("SELECT * FROM ").append(tableName(eNTITY_NAME))
						.append(" WHERE ID IN (");
				// The placeholders are built the same way as in deleteFiles, one per id.
				for (int i = 0; i < ids.length; i++) {
					if (i == ids.length - 1) {
						buffer.append("?");
					} else {
						buffer.append("?,");
					}
				}
				buffer.append(") ORDER BY CREATE_TIME DESC");
				// 执行查询
				pstmt = conn.prepareStatement(buffer.toString());
				for (int i = 0; i < ids.length; i++) {
					pstmt.setString(i + 1, ids[i]);
				}
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String isf = rs.getString("ISFINISHED");
					// isf为"0"代表没有完成的文件
					if ("1".equals(isf)) {// 如果是已完成的文件
						list.add(rs.getString("FILESYSTEM_PATH")
								+ rs.getString("FILENAME"));
					} 
				}
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.debug("关闭异常", e);
						}
					}
				}

				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
						if (logger.isDebugEnabled()) {
							logger.debug("关闭异常", e);
						}
					}
				}
			}
		}
		return list;
	}
}
