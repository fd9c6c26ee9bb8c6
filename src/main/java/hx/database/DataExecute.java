package hx.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;

/**
 * 
 * @ClassName: DataExecute
 * @注释:抽象数据库连接方法<br>
 <br>
 */
public  abstract class DataExecute {
    /**
     * 得到上传的列表
     * @param request request
     * @param conn 数据连接
     * @param type_list 附件小类列表
     * @return list 上传列表信息
     * @throws SQLException 数据连接异常
     * @throws UnsupportedEncodingException 数据类型
     */
	public List<Map<String, Object>> findFile(HttpServletRequest request,Connection conn,List<Map<String, String>> type_list) throws SQLException, UnsupportedEncodingException {
		// Each public method here only forwards to its protected abstract counterpart. Callers use
		// the public side and subclasses supply the protected side, so any behaviour shared by all
		// implementations belongs in these public methods.
		return this.findFileList(request, conn, type_list);
	}
	
	/**
	 * 发送uuid给重定向的页面
	 * @param conn 数据库连接
	 * @param request request
	 * @param response response
	 * @return uuid 唯一标示
	 * @throws SQLException 数据异常
	 * @throws IOException 流IO异常
	 */
	public String fileStatus(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException{
		// This returns whatever fileDbStatus returns and passes its SQLException and IOException
		// through unchanged.
		return this.fileDbStatus(conn, request, response);
	}
	
	/**
	 * 保存上传的文件块
	 * @param conn 数据库链接
	 * @param request 页面请求
	 * @param response 重定向响应
	 * @return uui 唯一标示
	 * @throws SQLException 数据异常
	 * @throws IOException 流IO异常
	 * @throws FileUploadException 上传异常
	 */
	public String saveFileBlocks(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException, FileUploadException{
		// Besides SQL and IO errors, this passes through FileUploadException, the Apache Commons
		// FileUpload exception raised by saveDbFileBlocks.
		return this.saveDbFileBlocks(conn, request, response);
	}
	
	/**
	 * 获取数据库连接
	 * @return conn 获取数据库连接
	 * @throws ClassNotFoundException 类不存在异常
	 * @throws SQLException 数据库操作异常
	 */
	public Connection getConnection() throws ClassNotFoundException, SQLException{
		// This passes ClassNotFoundException and SQLException from getDbConnection through
		// unchanged.
		return this.getDbConnection();
	}
	
	/**
	 * 进行数据库连接，放入到子类
	 * @param conn 数据库连接
	 * @param request 请求响应
	 * @param response 重定向响应
	 * @return uui 唯一标示号
	 * @throws SQLException 数据库异常
	 * @throws IOException 缓冲流异常
	 * @throws FileUploadException 上传异常
	 */
	protected abstract String saveDbFileBlocks(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException, FileUploadException;
	
	/**
	 * 得到上传文件状态的具体实现方法
	 * @param conn 数据库连接
	 * @param request 页面请求
	 * @param response 重定向响应
	 * @return uui 唯一标示号
	 * @throws SQLException 数据库异常
	 * @throws IOException 缓冲流异常
	 */
	protected abstract String fileDbStatus(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException;
	
	/**
	 * 查询上传文件列表的具体实现方法
	 * @param request request
	 * @param conn conn
	 * @param type_list 附件小类列表
	 * @return list 
	 * @throws SQLException 数据连接异常
	 * @throws UnsupportedEncodingException 数据类型
	 */
	protected abstract List<Map<String, Object>> findFileList(HttpServletRequest request,Connection conn,List<Map<String, String>> type_list) throws SQLException, UnsupportedEncodingException;
	
	/**
	 * 初始化链接方式，由子类实现
	 * @return con 数据库连接
	 * @throws SQLException 数据库异常
	 * @throws ClassNotFoundException 类不存在异常
	  */
	protected  abstract Connection getDbConnection() throws ClassNotFoundException, SQLException;

	/**
	 * 完成上传
	 * @param conn 数据库连接
	 * @param request request
	 * @param response response
	 * @return uuid 返回uuid
	 * @throws SQLException sql异常
	 * @throws IOException io异常
	 */
	public String finishedUpload(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException {
		// This returns the value that finishedDbUpload returns.
		return this.finishedDbUpload(conn, request, response);
	}
	
	/**
	 * 上传具体实现方式
	 * @param conn 数据库连接
	 * @param request request
	 * @param response response
	 * @return uuid 返回uuid
	 * @throws SQLException sql异常
	 * @throws IOException io异常
     */
	protected abstract String finishedDbUpload(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException;
	
	/**
	 * 获取获取实体管理的类列表
	 * @param conn 数据库连接
	 * @param eNTITY_NAME 实体名称
	 * @return list 返回list 文件列表
	 * @throws SQLException 事物异常
	 */
	public List<Map<String, Object>> getAttTypeList(Connection conn,String eNTITY_NAME) throws SQLException {
		// The arguments go in the same order here. UploadManagerHandler.getAttTypeList takes them
		// as (eNTITY_NAME, conn) and swaps them before calling.
		return this.getDbAttTypeList(conn, eNTITY_NAME);
	}
	
	/**
	 * 具体链接查询
	 * @param conn 数据库连接
	 * @param eNTITY_NAME 实体名称
	 * @return list 列表
	 * @throws SQLException 事物异常
	 */
	protected abstract List<Map<String, Object>> getDbAttTypeList(Connection conn,String eNTITY_NAME) throws SQLException;
	
	/**
	 * 获取所有的页面列表
	 * @param request
	 * @param conn
	 * @param type_list
	 * @throws UnsupportedEncodingException
	 * @throws SQLException
	 */
	public List<Map<String, Object>> findAllFile(HttpServletRequest request,Connection conn,List<Map<String, String>> type_list) throws UnsupportedEncodingException, SQLException {
		return this.findAllFileList(request, conn, type_list);
	}
	
	/**
	 * 所有的文件列表
	 * @param request
	 * @param conn
	 * @param type_list
	 * @throws SQLException
	 * @throws UnsupportedEncodingException
	 */
	protected abstract  List<Map<String, Object>> findAllFileList(HttpServletRequest request,Connection conn,List<Map<String, String>> type_list) throws SQLException, UnsupportedEncodingException;
	
	/**
	 * 删除文件列表
	 * @param deleteid
	 * @param eNTITY_NAME
	 * @param conn
	 */
	public  void deleteFile(String deleteid,String eNTITY_NAME,Connection conn) {
		// The argument order changes here: deleteFile takes (deleteid, eNTITY_NAME, conn), but
		// deleteDbFile takes (conn, eNTITY_NAME, deleteid). Keep this reorder if either signature
		// changes. deleteFile declares no checked exceptions, so deleteDbFile cannot throw
		// SQLException through it.
		this.deleteDbFile(conn, eNTITY_NAME, deleteid);
    }

	/**
	 * 具体的删除方法
	 * @param conn
	 * @param eNTITY_NAME
	 * @param deleteid
	 */
	protected abstract void deleteDbFile(Connection conn,String eNTITY_NAME,String deleteid) ;
	
	/**
	 * 获取文件的信息
	 * @param conn
	 * @param ENTITY_NAME
	 * @param id
	 * @throws SQLException
	 */
	public InputStream getImg(Connection conn,String ENTITY_NAME,String id) throws SQLException{
		// This returns the stream from getDbImg as it is.
		return this.getDbImg(conn, ENTITY_NAME, id);
	}
	protected abstract InputStream getDbImg(Connection conn,String ENTITY_NAME,String id) throws SQLException;
	
	/**
	 * 具体的下载方法
	 * @param deleteid
	 * @param eNTITY_NAME
	 * @param conn
	 * @throws SQLException
	 */
	public List<String> downloadFile(String deleteid,String eNTITY_NAME,Connection conn) throws SQLException {
	   // Like deleteFile, this takes deleteid first and passes it last to downloadDbFile.
	   return this.downloadDbFile(conn, eNTITY_NAME, deleteid);
	}
	
	/**
	 * 具体子类下载实现类
	 * @param conn
	 * @param eNTITY_NAME
	 * @param deleteid
	 * @throws SQLException
	 */
	protected abstract List<String> downloadDbFile(Connection conn,String eNTITY_NAME,String deleteid) throws SQLException;
	
}
