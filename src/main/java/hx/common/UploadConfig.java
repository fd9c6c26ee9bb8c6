/*
 * Reads the upload settings from the upload-config resource bundle on first use and then serves
 * them from static fields. Every getter checks notLoad and, while it is set, runs initConfig,
 * which reads five keys in a fixed order and throws a RuntimeException naming the first key that
 * is missing. Because notLoad is cleared only at the end, a load that fails leaves it set, and the
 * next getter call reads the bundle again from the start.
 */
package hx.common;

import java.util.ResourceBundle;

/**
 * 
 * @ClassName: UploadConfig
 * @注释:上传组件配置<br>
 <br>
 * 加载upload-config文件配置，配置文件放置在src目录(不存在default类，错误显示)<br>
 <br>
 */
public class UploadConfig {
	/** 公共属性**/
	private final static String COMMON_CONFIG_NAME="upload-config";
	/** 所使用的数据库类型**/
	private static String dbType;
	/** oracle实现方法**/
	private static String oracleimpl;
	/** 硬盘根路径**/
	private static String filePathRootDir;
	/** 临时上传文件路径**/
	private static String tempUpload;
	/** 获取文件的path路径**/
	private static String pathImp;
	//获取文件的path路径配置
	public static String getPathImp() {
		if(notLoad){
			initConfig();
		}
		return pathImp;
	}
	//获取临时上传的文件路径
	public static String getTempUpload() {
		if(notLoad){
		     initConfig();
		}
		return tempUpload;
	}
	//获取硬盘根路径
	public static String getFilePathRootDir() {
		if(notLoad){
			initConfig();
		}
		return filePathRootDir;
	}
	//所使用的数据库类型
	public static String getDbType() {
		if(notLoad){
			initConfig();
		}
		return dbType;
	}
	//获取数据库方式实现类
	public static String getOracleimpl() {
		if(notLoad){
			initConfig();
		}
		return oracleimpl;
	}
	//是否加载了配置类
	private static boolean notLoad=true;
	//加载配置类
	private static void initConfig(){
		ResourceBundle bundle = ResourceBundle.getBundle(COMMON_CONFIG_NAME);
		//所使用的数据库类型
		try{
			// The key is lowercase "dbtype"; bundle keys are case-sensitive, so an entry written
			// as "dbType" would not be found.
			dbType=bundle.getString("dbtype");
		}catch (Exception e) {
			throw new RuntimeException("upload-config.properties中必须指定数据dbtype", e);
		}
		//数据库方式实现类
		try{
			oracleimpl=bundle.getString("oracleimpl");
		}catch (Exception e) {
			throw new RuntimeException("upload-config.properties中必须指定数据oracleimpl", e);
		}
		//获取硬盘根路径
		try{
			filePathRootDir=bundle.getString("filePathRootDir");
		}catch (Exception e) {
			throw new RuntimeException("upload-config.properties中必须指定数据filePathRootDir", e);
		}
		try{
			tempUpload=bundle.getString("tempUpload");
		}catch (Exception e) {
			throw new RuntimeException("upload-config.properties中必须指定数据tempUpload", e);
		}
		try{
		    pathImp=bundle.getString("pathImp");
		}catch (Exception e) {
			throw new RuntimeException("upload-config.properties中必须指定数据pathImp", e);
		}
		notLoad=false;
	}
}
