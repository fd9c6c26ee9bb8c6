package hx.common;

import java.util.ResourceBundle;

/**
 * 
 * @ClassName: DbConfig
 * @注释:数据库连接配置<br>
 <br>
 * 加载db-config文件配置，配置文件放置在src目录(不存在default类，错误显示)<br>
 <br>
 */
public class DbConfig {
	//公共属性
	private final static String COMMON_CONFIG_NAME="db-config";
	/**注释：最小连接数*/
	private static int minConnections;
	/**注释：最大连接数*/
	private static int maxConnections;
	/**注释：初始化连接数*/
	private static int initConnections;
	/**注释：超时时间*/
	private static long connTimeOut;
	/**注释：最大激活连接数*/
	private static int maxActiveConnections;
	/**注释：连接的获取超时时间*/
	private static long connectionTimeOut;
	/** 池是否使用当前连接*/
	private static boolean isCurrentConnection = true;
	/** 是否启用连接池守护*/
	private static boolean isCheakPool = true;
	/**延时多长时间开始检查连接池*/
	private static long  lazyCheck;
	/**每隔访问的时间*/
	private static long  periodCheck;
	//公共方法
	public static int getMinConnections() {
		// Every getter loads the bundle on its first use. The first call to any getter therefore
		// fills all ten fields at once, and later calls return the stored values.
		if(notLoad){
			initConfig();
		}
		return minConnections;
	}
	public static int getMaxConnections() {
		if(notLoad){
			initConfig();
		}
		return maxConnections;
	}
	public static int getInitConnections() {
		if(notLoad){
			initConfig();
		}
		return initConnections;
	}
	public static long getConnTimeOut() {
		if(notLoad){
			initConfig();
		}
		return connTimeOut;
	}
	public static int getMaxActiveConnections() {
		if(notLoad){
			initConfig();
		}
		return maxActiveConnections;
	}
	public static long getConnectionTimeOut() {
		if(notLoad){
			initConfig();
		}
		return connectionTimeOut;
	}

	public static boolean isCurrentConnection() {
		if(notLoad){
			initConfig();
		}
		return isCurrentConnection;
	}
	public static boolean isCheakPool() {
		if(notLoad){
			initConfig();
		}
		return isCheakPool;
	}
	public static long getLazyCheck() {
		if(notLoad){
			initConfig();
		}
		return lazyCheck;
	}
	public static long getPeriodCheck() {
		if(notLoad){
			initConfig();
		}
		return periodCheck;
	}

	private static boolean notLoad=true;
	/**
	 * Each key is read in its own try block, and a bad or missing key throws a RuntimeException
	 * that names it. Numbers are parsed with Integer.valueOf or Long.valueOf.
	 */
	private static void initConfig(){
		// getBundle finds db-config.properties on the classpath and throws
		// MissingResourceException if it is absent. That throw comes before notLoad is cleared, so
		// the next getter call tries the load again.
		ResourceBundle bundle = ResourceBundle.getBundle(COMMON_CONFIG_NAME);
		try{
			minConnections=Integer.valueOf(bundle.getString("minConnections"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据minConnections", e);
		}
		//最大连接池数量
		try{
			maxConnections=Integer.valueOf(bundle.getString("maxConnections"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据maxConnections", e);
		}
		//初始化连接数量
		try{
			initConnections=Integer.valueOf(bundle.getString("initConnections"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据initConnections", e);
		}
		//连接超时时间
		try{
			connTimeOut=Long.valueOf(bundle.getString("connTimeOut"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据connTimeOut",e);
		}
		//激活 的数量
		try{
			maxActiveConnections=Integer.valueOf(bundle.getString("maxActiveConnections"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据maxActiveConnections",e);
		}
		//激活超时时间
		try{
			connectionTimeOut=Long.valueOf(bundle.getString("connectionTimeOut"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据connectionTimeOut",e);
		}
		//池是否使用当前连接
		try{
			// Boolean.valueOf gives true only for "true", in any case, and false for any other
			// text.
			isCurrentConnection=Boolean.valueOf(bundle.getString("isCurrentConnection"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据isCurrentConnection",e);
		}
		//是否启用连接池守护
		try{
			isCheakPool=Boolean.valueOf(bundle.getString("isCheakPool"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据isCheakPool",e);
		}
		//延时多长时间开始检查连接池
		try{
		    lazyCheck=Long.valueOf(bundle.getString("lazyCheck"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据lazyCheck",e);
		}
		//每隔访问的时间
		try{
		   periodCheck=Long.valueOf(bundle.getString("periodCheck"));
		}catch (Exception e) {
			throw new RuntimeException("db-config.properties中必须指定数据periodCheck",e);
		}
		// This is cleared only after every key has been read.
		notLoad=false;
	}

}
