/*
 * Serves attachment management requests, choosing the action from the "method" request parameter.
 * GET either forwards to the upload page or streams one stored image. POST handles chunked-upload
 * status, block saving and completion, listing, deletion and zip download; a missing or unknown
 * method falls back to listing. Every database-backed action opens its own connection from
 * DataFactory, builds a new UploadManagerHandler for that request, and closes the connection in a
 * finally block. Listing and deletion build the same view: they decode the SMALL_TYPE type XML,
 * set request attributes and forward to a JSP chosen by VIEWTYPE.
 */
package hx.upload;

import hx.common.UploadConfig;
import hx.database.DataExecute;
import hx.database.DataFactory;
import hx.util.Base64;
import hx.util.Base64Util;
import hx.util.XmlHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Title: UploadManagerServlet.java
 * </p>
 * <p>
 * Description: 附件管理控制Servlet
 * </p>
 * 
 */

@SuppressWarnings({ "unchecked" })
public class UploadManagerServlet extends HttpServlet {
	// Exceptions are logged here only at debug level; every catch block also prints the stack
	// trace.
	private static Logger logger = Logger.getLogger(UploadManagerServlet.class);
	private static final long serialVersionUID = -884503997388839931L;

	// Only "fileupload" and "img" are handled on GET; any other or missing method returns an empty
	// response, and exceptions from getImg are printed and swallowed rather than rethrown.
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// These three headers ask browsers and proxies not to cache the response; an Expires date
		// of 0 is already in the past.
		response.setHeader("Pragma", "No-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Cache-Control", "no-cache");
		// The request encoding is set before the first getParameter call, because the servlet API
		// ignores an encoding set after the parameters have been parsed.
		request.setCharacterEncoding("UTF-8");

		String method = request.getParameter("method");
		if ("fileupload".equals(method)) {
			fileUpload(request, response);
		} else if ("img".equals(method)) {
			try {
				getImg(request, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Pragma", "No-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Cache-Control", "no-cache");
		// The response is set to UTF-8 so that the text the status, finish and block handlers
		// write through getWriter is encoded as UTF-8.
		response.setCharacterEncoding("UTF-8");

		// Every branch except the three chunked-upload ones wraps a checked exception in
		// ServletException, so a failure reaches the container instead of being silently dropped.
		String method = request.getParameter("method");
		if ("filestatus".equals(method)) {
			fileStatus(request, response);
		} else if ("finishedupload".equals(method)) {
			finishedUpload(request, response);
		} else if ("savefileblocks".equals(method)) {
			request.setCharacterEncoding("UTF-8");
			saveFileBlocks(request, response);
		} else if ("filelist".equals(method)) {
			try {
				getFileList(request, response);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		} else if ("delete".equals(method)) {
			try {
				deleteFile(request, response);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		} else if ("download".equals(method)) {
			try {
				downloadFile(request, response);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		} else {

			try {
				getFileList(request, response);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		}
	}

	// Asks the handler for the stored file paths matching DELETEID and ENTITY_NAME, zips them into
	// a private temporary folder, streams the archive to the client, and then removes the folder.
	private HttpServletResponse downloadFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			String deleteid = request.getParameter("DELETEID");
			// 实体名称
			String ENTITY_NAME = request.getParameter("ENTITY_NAME");
			if (ENTITY_NAME == null) {
				ENTITY_NAME = "";
			}
			List<String> list = handler.downloadFile(deleteid, ENTITY_NAME,
					conn);
			// Each path string becomes a File; paths that do not exist are skipped later by
			// zipFile rather than failing the download.
			List<File> files = new ArrayList<File>();
			for (int i = 0; i < list.size(); i++) {
				files.add(new File(list.get(i)));
			}

			// 每次下载在自己的临时目录中打包，同时下载互不影响
			File file = new File(Files.createTempDirectory(
					Paths.get(UploadConfig.getTempUpload()), "filedown").toFile(), "filedown.rar");
			// createTempDirectory always returns a new, uniquely named folder under the configured
			// temp upload path, so the archive file normally does not exist yet and is created
			// empty here.
			if (!file.exists()) {
				file.createNewFile();
			}

			// reset discards the no-cache headers and any buffered output set in doPost before the
			// binary archive is written.
			response.reset();

			FileOutputStream fous = new FileOutputStream(file);

			ZipOutputStream zipOut = new ZipOutputStream(
					new BufferedOutputStream(fous));
			// Entry file names are written in GBK, so non-ASCII attachment names are encoded that
			// way inside the archive.
			zipOut.setEncoding("GBK");
			zipFile(files, zipOut);
			// The zip stream must be closed before downloadZip reads the file, because closing
			// writes the archive's central directory; closing it also closes the wrapped stream,
			// so the next close has no further effect.
			zipOut.close();
			fous.close();
			// downloadZip deletes the archive in its finally block, which leaves the temp folder
			// empty; File.delete removes only empty folders, so this order lets the folder removal
			// succeed.
			response = downloadZip(file, response);
			file.getParentFile().delete();

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("IO操作异常", e);
			}
			e.printStackTrace();
			throw e;
		} finally {

			try {
				// The connection is closed only if it was obtained and is still open; a failure
				// while closing is logged and swallowed so it cannot hide an earlier exception.
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("getFileList中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * 压缩文件
	 * 
	 * @param files
	 * @param outputStream
	 */
	public static void zipFile(List<File> files, ZipOutputStream outputStream) {
		// Passes each file to the single-file overload, which skips missing paths and recurses
		// into folders.
		int size = files.size();
		for (int i = 0; i < size; i++) {
			File file = files.get(i);
			zipFile(file, outputStream);
		}
	}

	/**
	 * 下载压缩包
	 * 
	 * @param file
	 * @param response
	 * @return
	 */
	public static HttpServletResponse downloadZip(File file,
			HttpServletResponse response) {
		// Loads the whole archive into memory and then writes it in one call. The buffer is sized
		// from available(), which for a file stream reports the bytes remaining, and a single read
		// loads it.
		try {
			// 以流的形式下载文件。
			BufferedInputStream fis = new BufferedInputStream(
					new FileInputStream(file.getPath()));
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			// 清空response
			response.reset();
			// The content type and the attachment header are set before any bytes are written; the
			// download name is the archive's own name, "filedown.rar" when called from
			// downloadFile.
			OutputStream toClient = new BufferedOutputStream(
					response.getOutputStream());
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment;filename="
					+ file.getName());
			toClient.write(buffer);
			toClient.flush();
			toClient.close();
		} catch (IOException ex) {
			// A write failure is only printed, so the caller still gets the response back, and the
			// finally block deletes the archive in every case.
			ex.printStackTrace();
		} finally {
			// 删除临时文件
			try {
				// A new File built from the same path is deleted, so the caller's File object is
				// left unchanged.
				File f = new File(file.getPath());
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * 压缩文件
	 * 
	 * @param inputFile
	 * @param ouputStream
	 */
	public static void zipFile(File inputFile, ZipOutputStream ouputStream) {
		// A missing path is ignored. A regular file becomes one entry named only by its base name,
		// and a folder is walked recursively, so entries from nested folders carry no folder path
		// and all sit at the archive root.
		try {
			if (inputFile.exists()) {
				if (inputFile.isFile()) {
					FileInputStream IN = new FileInputStream(inputFile);
					BufferedInputStream bins = new BufferedInputStream(IN, 512);
					// inputFile.getName()去掉文件路径，只保留文件名
					ZipEntry entry = new ZipEntry(inputFile.getName());
					ouputStream.putNextEntry(entry);
					// 向压缩文件中输出数据
					int nNumber;
					// Copies the file in 512-byte chunks until read returns -1 at end of file,
					// writing only the nNumber bytes actually read each time.
					byte[] buffer = new byte[512];
					while ((nNumber = bins.read(buffer)) != -1) {
						ouputStream.write(buffer, 0, nNumber);
					}
					// 关闭创建的流对象
					bins.close();
					IN.close();

				} else {
					try {
						// Each child of the folder is passed back to this method, so files at any
						// depth are added and empty sub-folders add nothing.
						File[] files = inputFile.listFiles();
						for (int i = 0; i < files.length; i++) {
							zipFile(files[i], ouputStream);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Fetches the stream for FILE_ID within ENTITY_NAME from the handler and copies it to the
	// client as an image/jpg attachment named after the id. Every exception is logged and
	// swallowed, so on failure the client receives an empty or partial response.
	private void getImg(HttpServletRequest request,
			HttpServletResponse response) {
		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			String id = request.getParameter("FILE_ID");// 附件ID
			String ENTITY_NAME = request.getParameter("ENTITY_NAME");
			InputStream inputStream = handler.getImg(conn, ENTITY_NAME, id);
			BufferedInputStream br = new BufferedInputStream(inputStream);
			// 清空response
			response.reset();

			response.setContentType("image/jpg");

			response.setHeader("Content-disposition", "attachment;filename="
					+ "\"" + id + "\";");

			byte[] b = new byte[1024];
			int len = 0;

			OutputStream os = response.getOutputStream();
			// The copy moves 1024-byte chunks and stops once read returns 0 or -1.
			while ((len = br.read(b)) > 0) {
				os.write(b, 0, len);
			}

			br.close();
			os.close();

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getImg中未找到类", e);
			}
			e.printStackTrace();
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getImg中数据库操作异常", e);
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("getImg中流异常", e);
			}
			e.printStackTrace();
		} finally {

			try {
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("getFileList中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}

	}

	/**
	 * 删除文件
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void deleteFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Deletes the attachments named by DELETEID for ENTITY_NAME, then rebuilds the same list
		// view that getFileList produces for the files that remain. It differs from getFileList in
		// three ways: JSONSTR is Base64 encoded with the "Unicode" charset instead of URL encoded,
		// BIG_TYPE is left out of each JSON entry, and IFRAME_NAME and type are not set.
		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			String deleteid = request.getParameter("DELETEID");
			// 小类CODE
			String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
			if (SMALL_TYPE_CODE == null) {
				SMALL_TYPE_CODE = "";
			}
			// 上传用户
			String CREATE_USER = request.getParameter("CREATE_USER");
			if (CREATE_USER == null) {
				CREATE_USER = "";
			}
			// 压缩包ID
			String PACKAGE_ID = request.getParameter("PACKAGE_ID");
			if (PACKAGE_ID == null) {
				PACKAGE_ID = "";
			}
			// 实体名称
			String ENTITY_NAME = request.getParameter("ENTITY_NAME");
			if (ENTITY_NAME == null) {
				ENTITY_NAME = "";
			}
			// The deletion runs on the same connection before the file lists are queried below, so
			// the forwarded view reflects the state after the delete.
			handler.deleteFile(deleteid, ENTITY_NAME, conn);
			String BIG_TYPE = request.getParameter("BIG_TYPE");
			if (BIG_TYPE == null) {
				BIG_TYPE = "";
			}
			String SMALL_TYPE = request.getParameter("SMALL_TYPE");
			// The JSP receives SMALL_TYPE still Base64 encoded; the local copy is then decoded,
			// and new String converts the decoded bytes using the platform default charset.
			request.setAttribute("SMALL_TYPE", SMALL_TYPE);
			if (SMALL_TYPE == null) {
				SMALL_TYPE = "";
			} else {
				// BASE64解码
				SMALL_TYPE = new String(Base64Util.decryptBASE64(SMALL_TYPE));
			}

			// 是否是英文版
			String IS_EN = request.getParameter("IS_EN");
			if (IS_EN == null) {
				IS_EN = "";
			}

			// 文件保存路径参数
			String PATH_ARGS = request.getParameter("PATH_ARGS");
			if (PATH_ARGS == null) {
				PATH_ARGS = "";
			}
			String VIEWTYPE = request.getParameter("VIEWTYPE");
			if (VIEWTYPE == null) {
				VIEWTYPE = "list";
			}

			List<Map<String, String>> type_list = new ArrayList<Map<String, String>>();
			// 获取对应附件类型
			List<Map<String, Object>> att_types = handler.getAttTypeList(
					ENTITY_NAME, conn);

			// type_list stays empty when SMALL_TYPE is absent or empty. When the entity has
			// configured attachment types, xmlToListC is used with them; otherwise xmlToList
			// parses the XML alone.
			if (SMALL_TYPE != null && !"".equals(SMALL_TYPE)) {
				if (att_types != null && att_types.size() > 0) {
					type_list = XmlHelper.xmlToListC(SMALL_TYPE, att_types);
				} else {
					type_list = XmlHelper.xmlToList(SMALL_TYPE);
				}
			}
			for (Map<String, String> map : type_list) {

				// The entry whose CODE equals SMALL_TYPE_CODE supplies the format, size,
				// multiplicity and nails attributes for the view; if several entries match, the
				// last one's values remain.
				if (map.get("CODE").equals(SMALL_TYPE_CODE)) {
					request.setAttribute("ATT_FORMAT", map.get("ATT_FORMAT"));
					request.setAttribute("ATT_SIZE", map.get("ATT_SIZE"));
					request.setAttribute("ATT_MORE", map.get("ATT_MORE"));
					request.setAttribute("IS_NAILS", map.get("IS_NAILS"));
				}
			}
			// Both lists come from the handler with the same request, connection and type list;
			// only list is passed to the JSP, and alllist is used only to build JSONSTR.
			List<Map<String, Object>> list = handler.getFileList(request, conn,
					type_list);

			List<Map<String, Object>> alllist = handler.getAllFileList(request,
					conn, type_list);

			// JSONSTR is set only when alllist has at least one row; otherwise the attribute is
			// absent and the JSP must handle that case.
			if (alllist != null && alllist.size() > 0) {
				JSONObject jsonObj = new JSONObject();
				JSONArray jsonArr = new JSONArray();

				for (Map<String, Object> map : alllist) {
					JSONObject jsonObjArr = new JSONObject();
					jsonObjArr.put("ID", map.get("ID"));
					jsonObjArr.put("PACKAGE_ID", map.get("PACKAGE_ID"));
					jsonObjArr.put("SMALL_TYPE", map.get("SMALL_TYPE"));
					jsonObjArr.put("ATT_NAME", map.get("ATT_NAME"));
					jsonObjArr.put("ATT_TYPE", map.get("ATT_TYPE"));
					jsonArr.put(jsonObjArr);
				}
				jsonObj.put("FILE", jsonArr);
				request.setAttribute("JSONSTR",
						Base64.encode(jsonObj.toString(), "Unicode"));
			}

			request.setAttribute("PACKAGE_ID", PACKAGE_ID);
			request.setAttribute("ENTITY_NAME", ENTITY_NAME);
			request.setAttribute("SMALL_TYPE_CODE", SMALL_TYPE_CODE);
			request.setAttribute("BIG_TYPE", BIG_TYPE);
			request.setAttribute("CREATE_USER", CREATE_USER);
			request.setAttribute("PATH_ARGS", PATH_ARGS);
			request.setAttribute("IS_EN", IS_EN);
			request.setAttribute("type_list", type_list);
			request.setAttribute("list", list);
			request.setAttribute("VIEWTYPE", VIEWTYPE);
			// A VIEWTYPE of "view" forwards to fileManager_view.jsp; "list", the default, and any
			// other value forward to fileManager.jsp.
			if ("list".equals(VIEWTYPE)) {
				getServletContext()
						.getRequestDispatcher("/upload/jsp/fileManager.jsp")
						.forward(request, response);

			} else if ("view".equals(VIEWTYPE)) {
				getServletContext()
						.getRequestDispatcher(
								"/upload/jsp/fileManager_view.jsp").forward(
								request, response);
			} else {
				getServletContext()
						.getRequestDispatcher("/upload/jsp/fileManager.jsp")
						.forward(request, response);
			}

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw e;
		} finally {

			try {
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("getFileList中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}

	}

	/**
	 * 文件分块保存
	 * 
	 * @param request
	 * @param response
	 */
	private void saveFileBlocks(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		// Passes the connection, request and response to the handler, which processes the uploaded
		// block, and writes the handler's result string back followed by a line break.
		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			String reSultMessage = handler.saveFileBlocks(conn, request, response);
			// The writer is obtained only after the handler returns, so the handler can still
			// change the response before any text is committed.
			PrintWriter out = response.getWriter();
			out.println(reSultMessage);

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("操作异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (FileUploadException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("文件上传异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} finally {

			try {
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("saveFileBlocks中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}
	}

	// Uses the same delegation pattern as saveFileBlocks: the handler's completion result is
	// written back as one line of text, and checked failures become ServletException.
	private void finishedUpload(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			String reSultMessage = handler.finishedUpload(conn, request, response);
			PrintWriter out = response.getWriter();
			out.println(reSultMessage);

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("操作异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} finally {

			try {
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("finishedUpload中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}
	}

	// Uses the same delegation pattern as the other chunked-upload actions; the handler's status
	// string is returned as the response body.
	private void fileStatus(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			String reSultMessage = handler.fileStatus(conn, request, response);
			PrintWriter out = response.getWriter();
			out.println(reSultMessage);

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("操作异常", e);
			}
			e.printStackTrace();
			throw new ServletException(e);
		} finally {

			try {
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("fileStatus中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * 文件上传
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void fileUpload(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// 小类CODE
		String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
		// 压缩包ID
		String PACKAGE_ID = request.getParameter("PACKAGE_ID");
		// 实体名称
		String ENTITY_NAME = request.getParameter("ENTITY_NAME");
		// 大类CODE
		String BIG_TYPE = request.getParameter("BIG_TYPE");
		// 上传用户
		String CREATE_USER = request.getParameter("CREATE_USER");

		// Needs no database: each parameter is copied to a request attribute, with null replaced
		// by "", before forwarding to fileUpload.jsp. Only ATT_FORMAT and CREATE_USER are
		// URL-decoded.
		String ATT_SIZE = request.getParameter("ATT_SIZE");
		String ATT_MORE = request.getParameter("ATT_MORE");
		String ATT_FORMAT = request.getParameter("ATT_FORMAT");
		if (ATT_FORMAT == null) {
			ATT_FORMAT = "";
		} else {
			// URLDecoder turns %XX sequences into UTF-8 bytes and '+' into a space; for example
			// "jpg%2Cpng" becomes "jpg,png".
			ATT_FORMAT = URLDecoder.decode(ATT_FORMAT, "UTF-8");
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
		if (ATT_SIZE == null) {
			ATT_SIZE = "";
		}
		if (ATT_MORE == null) {
			ATT_MORE = "";
		}
		request.setAttribute("ATT_FORMAT", ATT_FORMAT);
		request.setAttribute("ATT_MORE", ATT_MORE);
		request.setAttribute("ATT_SIZE", ATT_SIZE);
		request.setAttribute("PACKAGE_ID", PACKAGE_ID);
		request.setAttribute("ENTITY_NAME", ENTITY_NAME);
		request.setAttribute("SMALL_TYPE_CODE", SMALL_TYPE_CODE);
		request.setAttribute("BIG_TYPE", BIG_TYPE);
		request.setAttribute("CREATE_USER", CREATE_USER);
		getServletContext()
				.getRequestDispatcher("/upload/jsp/fileUpload.jsp").forward(
						request, response);

	}

	/**
	 * 获取上传附件列表
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void getFileList(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Builds the attachment list view. It reads and defaults the parameters, decodes the type
		// XML, picks the limits for the selected small type, loads the file lists through the
		// handler, and forwards to the JSP chosen by VIEWTYPE.
		DataExecute de = DataFactory.getDataBase();
		Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			// 小类CODE
			String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
			if (SMALL_TYPE_CODE == null) {
				SMALL_TYPE_CODE = "";
			}
			// 上传用户
			String CREATE_USER = request.getParameter("CREATE_USER");
			if (CREATE_USER == null) {
				CREATE_USER = "";
			}
			// 压缩包ID
			String PACKAGE_ID = request.getParameter("PACKAGE_ID");
			if (PACKAGE_ID == null) {
				PACKAGE_ID = "";
			}
			// 实体名称
			String ENTITY_NAME = request.getParameter("ENTITY_NAME");
			if (ENTITY_NAME == null) {
				ENTITY_NAME = "";
			}
			// 大类CODE
			String BIG_TYPE = request.getParameter("BIG_TYPE");
			if (BIG_TYPE == null) {
				BIG_TYPE = "";
			}
			String SMALL_TYPE = request.getParameter("SMALL_TYPE");

			// The raw Base64 SMALL_TYPE is stored as an attribute before decoding, so the JSP can
			// pass it on unchanged.
			request.setAttribute("SMALL_TYPE", SMALL_TYPE);
			if (SMALL_TYPE == null) {
				SMALL_TYPE = "";
			} else {
				// BASE64解码
				SMALL_TYPE = new String(Base64Util.decryptBASE64(SMALL_TYPE));
			}

			// 是否是英文版
			String IS_EN = request.getParameter("IS_EN");
			if (IS_EN == null) {
				IS_EN = "";
			}

			// 文件保存路径参数
			String PATH_ARGS = request.getParameter("PATH_ARGS");
			if (PATH_ARGS == null) {
				PATH_ARGS = "";
			}

			String VIEWTYPE = request.getParameter("VIEWTYPE");
			if (VIEWTYPE == null) {
				VIEWTYPE = "list";
			}

			// iframe名称
			String IFRAME_NAME = request.getParameter("IFRAME_NAME");
			// Without an IFRAME_NAME parameter the view is told its frame is "frmUpload".
			if (IFRAME_NAME == null) {
				IFRAME_NAME = "frmUpload";
			}

			String type = request.getParameter("type");
			if (type == null) {
				type = "";
			}

			List<Map<String, String>> type_list = new ArrayList<Map<String, String>>();
			// 获取对应附件类型
			List<Map<String, Object>> att_types = handler.getAttTypeList(
					ENTITY_NAME, conn);

			if (SMALL_TYPE != null && !"".equals(SMALL_TYPE)) {
				if (att_types != null && att_types.size() > 0) {
					type_list = XmlHelper.xmlToListC(SMALL_TYPE, att_types);
				} else {
					type_list = XmlHelper.xmlToList(SMALL_TYPE);
				}
			}
			for (Map<String, String> map : type_list) {
				// Comparing from SMALL_TYPE_CODE, which is never null here, means type entries
				// without a CODE simply do not match.
				if (SMALL_TYPE_CODE.equals(map.get("CODE"))) {
					request.setAttribute("ATT_FORMAT", map.get("ATT_FORMAT"));
					request.setAttribute("ATT_SIZE", map.get("ATT_SIZE"));
					request.setAttribute("ATT_MORE", map.get("ATT_MORE"));
					request.setAttribute("IS_NAILS", map.get("IS_NAILS"));
				}
			}

			List<Map<String, Object>> list = handler.getFileList(request, conn,
					type_list);

			List<Map<String, Object>> alllist = handler.getAllFileList(request,
					conn, type_list);

			// Each JSON entry here also includes BIG_TYPE, which the JSON built in deleteFile
			// omits.
			if (alllist != null && alllist.size() > 0) {
				JSONObject jsonObj = new JSONObject();
				JSONArray jsonArr = new JSONArray();
				for (Map<String, Object> map : alllist) {
					JSONObject jsonObjArr = new JSONObject();
					jsonObjArr.put("ID", map.get("ID"));
					jsonObjArr.put("PACKAGE_ID", map.get("PACKAGE_ID"));
					jsonObjArr.put("SMALL_TYPE", map.get("SMALL_TYPE"));
					jsonObjArr.put("BIG_TYPE", map.get("BIG_TYPE"));
					jsonObjArr.put("ATT_NAME", map.get("ATT_NAME"));
					jsonObjArr.put("ATT_TYPE", map.get("ATT_TYPE"));
					jsonArr.put(jsonObjArr);
				}
				jsonObj.put("FILE", jsonArr);
				// The JSON text is URL-encoded with GBK bytes; for example "{" becomes "%7B" and a
				// space becomes "+", so the JSP must decode it the same way.
				request.setAttribute("JSONSTR",
						URLEncoder.encode(jsonObj.toString(), "GBK"));
			}

			request.setAttribute("PACKAGE_ID", PACKAGE_ID);
			request.setAttribute("ENTITY_NAME", ENTITY_NAME);
			request.setAttribute("SMALL_TYPE_CODE", SMALL_TYPE_CODE);
			request.setAttribute("BIG_TYPE", BIG_TYPE);
			request.setAttribute("CREATE_USER", CREATE_USER);
			request.setAttribute("PATH_ARGS", PATH_ARGS);
			request.setAttribute("IS_EN", IS_EN);
			request.setAttribute("type_list", type_list);
			request.setAttribute("list", list);
			request.setAttribute("type", type);
			request.setAttribute("VIEWTYPE", VIEWTYPE);
			request.setAttribute("IFRAME_NAME", IFRAME_NAME);

			// As in deleteFile, only "view" selects fileManager_view.jsp; every other VIEWTYPE
			// uses fileManager.jsp.
			if ("list".equals(VIEWTYPE)) {
				getServletContext()
						.getRequestDispatcher("/upload/jsp/fileManager.jsp")
						.forward(request, response);

			} else if ("view".equals(VIEWTYPE)) {
				getServletContext()
						.getRequestDispatcher(
								"/upload/jsp/fileManager_view.jsp").forward(
								request, response);
			} else {
				getServletContext()
						.getRequestDispatcher("/upload/jsp/fileManager.jsp")
						.forward(request, response);
			}

		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("数据库异常", e);
			}
			e.printStackTrace();
			throw e;
		} finally {

			// The finally block releases the connection whether the forward succeeded or a
			// database error was rethrown.
			try {
				if (conn != null && (conn.isClosed() == false)) {
					conn.close();
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("getFileList中关闭数据库连接异常", e);
				}
				e.printStackTrace();
			}
		}
	}
}
