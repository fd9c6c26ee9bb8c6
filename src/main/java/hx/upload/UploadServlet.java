/*
 * Serves a chunked file-upload feature. A GET with method=fileupload reads the upload settings
 * from the query string, fills in defaults for missing ones and forwards them as request
 * attributes to the upload JSP. A POST sends method=filestatus, finishedupload or savefileblocks
 * to the matching UploadManagerHandler method, each with its own database connection. The
 * handler's string result is written back as the response body, and the connection is closed in
 * finally. Any other or missing method value yields an empty response.
 */
package hx.upload;

import hx.database.DataExecute;
import hx.database.DataFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.log4j.Logger;

public class UploadServlet extends HttpServlet {

	
	private static Logger logger = Logger.getLogger(UploadManagerServlet.class);

	private static final long serialVersionUID = 2927349384906250872L;

	protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        
        // Together these three headers stop browsers and proxies from caching the page; an Expires
        // date of 0 is already in the past.
        response.setHeader("Pragma", "No-cache");
        response.setDateHeader("Expires", 0);
        response.setHeader("Cache-Control", "no-cache");
        
        String method = request.getParameter("method");
        
        // Putting the constant first means a missing method parameter (null) just falls through
        // with no exception.
        if ("fileupload".equals(method)) {
            fileUpload(request,response);
        }
    }

    private void fileUpload(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

    	String SMALL_TYPE_CODE = request.getParameter("SMALL_TYPE_CODE");
        String PACKAGE_ID = request.getParameter("PACKAGE_ID");
        String ENTITY_NAME = request.getParameter("ENTITY_NAME");
        String BIG_TYPE = request.getParameter("BIG_TYPE");
		String CREATE_USER = request.getParameter("CREATE_USER");
		String ATT_SIZE = request.getParameter("ATT_SIZE");
		String ATT_MORE = request.getParameter("ATT_MORE");
		String ATT_FORMAT = request.getParameter("ATT_FORMAT");
		String PATH_ARGS = request.getParameter("PATH_ARGS");
		String IS_NAILS = request.getParameter("IS_NAILS");
		String IS_EN = request.getParameter("IS_EN");
		
		
		// Every missing parameter becomes an empty string so the JSP always finds a String
		// attribute; only IS_EN gets a different default, "false".
		if (IS_NAILS==null) {
			IS_NAILS="";
		}
		if (PATH_ARGS==null) {
			PATH_ARGS="";
		}else{
			// The container has already decoded this value once, so decoding again turns a literal
			// "+" into a space and "%41" into "A". A stray "%" such as "100%" makes URLDecoder
			// throw IllegalArgumentException, which leaves doGet unhandled.
			PATH_ARGS = URLDecoder.decode(PATH_ARGS, "UTF-8");
		}
		if (ATT_FORMAT==null) {
			ATT_FORMAT="";
		}else{
			ATT_FORMAT = URLDecoder.decode(ATT_FORMAT, "UTF-8");
		}
		if (CREATE_USER==null) {
			CREATE_USER="";
		}else{
			CREATE_USER = URLDecoder.decode(CREATE_USER, "UTF-8");
		}
		if (SMALL_TYPE_CODE==null) {
			SMALL_TYPE_CODE="";
		}
		if (PACKAGE_ID==null) {
			PACKAGE_ID="";
		}
		if (ENTITY_NAME==null) {
			ENTITY_NAME="";
		}
		if (BIG_TYPE==null) {
			BIG_TYPE="";
		}
		if (ATT_SIZE==null) {
			ATT_SIZE="";
		}
		if (ATT_MORE==null) {
			ATT_MORE="";
		}
		if (IS_EN==null) {
			IS_EN="false";
		}
		
		// Each attribute name equals its parameter name, so the JSP reads the normalized values
		// under the same keys the caller sent.
		request.setAttribute("PATH_ARGS", PATH_ARGS);
		request.setAttribute("ATT_FORMAT", ATT_FORMAT);
		request.setAttribute("ATT_MORE", ATT_MORE);
		request.setAttribute("ATT_SIZE", ATT_SIZE);
		request.setAttribute("PACKAGE_ID", PACKAGE_ID);
		request.setAttribute("ENTITY_NAME", ENTITY_NAME);
		request.setAttribute("SMALL_TYPE_CODE", SMALL_TYPE_CODE);
		request.setAttribute("BIG_TYPE", BIG_TYPE);
		request.setAttribute("CREATE_USER", CREATE_USER);
		request.setAttribute("IS_NAILS", IS_NAILS);
		request.setAttribute("IS_EN", IS_EN);

        // The forward only works while the response is uncommitted; the no-cache headers set in
        // doGet carry over to the JSP output.
        getServletContext().getRequestDispatcher("/upload/jsp/fileUpload.jsp").forward(request, response);
    } 
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        response.setHeader("Pragma", "No-cache");
        response.setDateHeader("Expires", 0);
        response.setHeader("Cache-Control", "no-cache");
        // This must run before the first getWriter call, or handler messages with non-ASCII text
        // would be encoded with the container default.
        response.setCharacterEncoding("UTF-8");
        
        String method = request.getParameter("method");
        
        if ("filestatus".equals(method)) {
            fileStatus(request,response);
        }
        else if("finishedupload".equals(method)){
        	 finishedUpload(request,response);
        }else if("savefileblocks".equals(method)){
        	 saveFileBlocks(request,response);
        }
       
    }
    
    /**
     * 保存上传的文件分块
     */
    private void saveFileBlocks(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
    	// Each request gets its own connection, which is handed to the handler and closed in
    	// finally, so no connection is shared between requests.
    	DataExecute de = DataFactory.getDataBase();
    	Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			// The handler also receives the response, but only the returned string is written
			// here. println adds a line separator after it.
			String reSultMessage = handler.saveFileBlocks(conn,request,response);
			 PrintWriter out = response.getWriter();
			 out.println(reSultMessage);
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("数据库异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("数据库异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (IOException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("操作异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (FileUploadException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("文件上传异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		}finally{
			// A failure while closing is logged and swallowed. It therefore neither replaces an
			// exception already thrown nor turns a written result into an error.
			try {
				if (conn != null && !conn.isClosed()) { // 数据库连接存在且未关闭
					conn.close(); // 断开 数据库连接
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) { // 调试日志
					logger.debug("saveFileBlocks中关闭数据库连接异常", e);
				}
				e.printStackTrace(); // 输出异常到控制台
			}
		}
		
	}

	/**
     * 保存文件合并信息
     */
    private void finishedUpload(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
    	DataExecute de = DataFactory.getDataBase();
    	Connection conn = null;
		try {
			conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			// This follows the same connection, write and close pattern as saveFileBlocks, except
			// that FileUploadException is not caught here.
			String reSultMessage = handler.finishedUpload(conn,request,response);
				 PrintWriter out = response.getWriter();
				 out.println(reSultMessage);
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("数据库异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("数据库异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (IOException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("操作异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		}finally{
			try {
				
				if (conn != null && !conn.isClosed()) { // 数据库连接存在且未关闭
					conn.close(); // 断开 数据库连接
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) { // 调试日志
					logger.debug("finishedUpload中关闭数据库连接异常", e);
				}
				e.printStackTrace(); // 输出异常到控制台
			}
		}
	}

	/**
     * 获取当前上传文件的状态
     */
    private void fileStatus(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
    	DataExecute de = DataFactory.getDataBase();
    	Connection conn = null;
		try {
			 conn = de.getConnection();
			UploadManagerHandler handler = new UploadManagerHandler();
			// This is the status query. Its result string is written to the body exactly as
			// finishedUpload's is.
			String reSultMessage = handler.fileStatus(conn,request,response);
				 PrintWriter out = response.getWriter();
				 out.println(reSultMessage);
		} catch (ClassNotFoundException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("数据库异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (SQLException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("数据库异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		} catch (IOException e) {
			if (logger.isDebugEnabled()) { // 调试日志
				logger.debug("操作异常", e);
			}
			e.printStackTrace(); // 输出异常到控制台
			throw new ServletException(e); // 告诉客户端处理失败
		}finally{
			try {
				
				if (conn != null && !conn.isClosed()) { // 数据库连接存在且未关闭
					conn.close(); // 断开 数据库连接
				}
			} catch (SQLException e) {
				if (logger.isDebugEnabled()) { // 调试日志
					logger.debug("fileStatus中关闭数据库连接异常", e);
				}
				e.printStackTrace(); // 输出异常到控制台
			}
		}
	}
}
