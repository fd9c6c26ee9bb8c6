package hx.database;

import hx.common.UploadConfig;
import hx.util.UploadClassLoader;

import java.util.ResourceBundle;

/**
 * 
 * @ClassName: DataFactory
 * @注释:工厂加载 调用factory进行加载<br>
 * DataExecute execute= DataFactory.getDataBase();<br>
 */
public class DataFactory {
	/** 公共属性**/
	private final static String COMMON_CONFIG_NAME="upload-config";
	/** 上传组件配置文件**/
	public static ResourceBundle p=ResourceBundle.getBundle(COMMON_CONFIG_NAME);
	/**
	 * 按配置文件中的数据库类型加载实现类
	 */
	public  static DataExecute getDataBase(){
		// A null type means the dbtype value from upload-config is used.
		return getDataBase(null);
	}
	/**
	 * 根据配置的类型获取相应的对象
	 * @param dbType 数据库类型，不为空进行分支判断，当为空的时候使用配置文件
	 * @return de DataExecute 调用接口
	 */
	public  static DataExecute getDataBase(String dbType){
		if(dbType ==null){
			dbType=UploadConfig.getDbType();
		}
		// For example, a dbtype of "oracle" gives the key "oracleimpl", whose property names the
		// class to load.
		String key=dbType+"impl";//组成加载对象
		// p.getString throws MissingResourceException if the key is absent. p is loaded when the
		// class initialises, so a missing upload-config makes DataFactory fail to load.
		return (DataExecute) UploadClassLoader.getClass(p.getString(key));
	}
}
