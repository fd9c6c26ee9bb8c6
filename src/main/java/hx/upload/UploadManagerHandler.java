/*
 * Forwards each upload operation to a DataExecute implementation that DataFactory.getDataBase()
 * picks from the configured dbtype. A new lookup runs on every call, and the caller's connection,
 * request and response pass through unchanged; the handler neither opens nor closes the
 * connection, so the caller owns it.
 */
package hx.upload;

import hx.database.DataExecute;
import hx.database.DataFactory;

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

public class UploadManagerHandler {

	public List<Map<String, Object>> getFileList(HttpServletRequest request,Connection conn,List<Map<String, String>> type_list) throws SQLException, UnsupportedEncodingException {
		   // getDataBase() with no argument uses UploadConfig.getDbType() and loads the class
		   // named under the key dbType + "impl"; for example, dbtype "oracle" reads the
		   // "oracleimpl" entry.
		   DataExecute de=DataFactory.getDataBase();
		   return de.findFile(request,conn, type_list);
	}
	
	public String fileStatus(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException{
		  DataExecute de=DataFactory.getDataBase();
		  return de.fileStatus(conn,request,response);
	}
	
	public String finishedUpload(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException{
		   DataExecute  de =DataFactory.getDataBase();
		   return de.finishedUpload(conn, request, response);
	}
	
	public String saveFileBlocks(Connection conn,HttpServletRequest request,HttpServletResponse response) throws SQLException, IOException, FileUploadException{
		  DataExecute  de =DataFactory.getDataBase();
		  return de.saveFileBlocks(conn, request, response);
	}
	
	/**
	 * Parameter order differs from DataExecute.getAttTypeList, which takes the connection first,
	 * so the arguments are swapped in the call.
	 */
	public List<Map<String, Object>> getAttTypeList(String eNTITY_NAME,Connection conn) throws SQLException{
		   DataExecute  de =DataFactory.getDataBase();
		   return de.getAttTypeList( conn,eNTITY_NAME);
	}
	public List<Map<String, Object>> getAllFileList(HttpServletRequest request,Connection conn,List<Map<String, String>> type_list) throws UnsupportedEncodingException, SQLException {
		DataExecute de=DataFactory.getDataBase();
		return de.findAllFile(request,conn, type_list);
	}
   
	
	/**
	 * Declares no checked exceptions because DataExecute.deleteFile declares none.
	 */
	public  void deleteFile(String deleteid,String eNTITY_NAME,Connection conn) {
		 DataExecute de=DataFactory.getDataBase();
		 de.deleteFile(deleteid, eNTITY_NAME, conn);
    }
	
	public InputStream getImg(Connection conn,String ENTITY_NAME,String id) throws SQLException{
		 DataExecute de=DataFactory.getDataBase();
		 return de.getImg(conn, ENTITY_NAME, id);
	}
	
	/**
	 * deleteid is passed through as the identifier of the file to download.
	 */
	public List<String> downloadFile(String deleteid,String eNTITY_NAME,Connection conn) throws SQLException {
		 DataExecute de=DataFactory.getDataBase();
		 return de.downloadFile(deleteid, eNTITY_NAME, conn);
    }
}
