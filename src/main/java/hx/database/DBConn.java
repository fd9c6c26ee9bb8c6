/*
 * Hands out JDBC connections from one Commons DBCP pool that every DBConn instance shares. The
 * first getConn call builds the pool from the db-config resource bundle and DbConfig, and later
 * calls reuse it.
 */
package hx.database;

import hx.common.DbConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ResourceBundle;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * 
 * @ClassName: DBConn
 * @注释:数据库连接池<br>
 <br>
 * 整个应用共用一个连接池，第一次使用时创建。驱动、URL、用户和密码读取db-config文件，<br>
 * 连接池的大小和超时由DbConfig设置<br>
 */
public class DBConn {
	/** 公共属性**/
	private final static String COMMON_CONFIG_NAME="db-config";
	/** 连接池**/
	private static BasicDataSource dataSource;

	/**
	 * 从连接池取得连接，用完后close归还
	 * @return conn 数据库连接
	 * @throws SQLException 数据库异常
	 */
	public Connection getConn() throws SQLException {
		// Borrows a connection from the pool, and the caller must close it to give it back.
		return getDataSource().getConnection();
	}

	/**
	 * Synchronized so that two first calls cannot build two pools. If a db-config key is missing,
	 * getString throws before the field is set, so the field stays null and the next call tries
	 * again.
	 */
	private static synchronized BasicDataSource getDataSource() {
		if (dataSource == null) {
			ResourceBundle bundle = ResourceBundle.getBundle(COMMON_CONFIG_NAME);
			BasicDataSource ds = new BasicDataSource();
			ds.setDriverClassName(bundle.getString("driver"));
			ds.setUrl(bundle.getString("url"));
			ds.setUsername(bundle.getString("user"));
			ds.setPassword(bundle.getString("password"));
			ds.setInitialSize(DbConfig.getInitConnections());
			ds.setMinIdle(DbConfig.getMinConnections());
			ds.setMaxIdle(DbConfig.getMaxConnections());
			ds.setMaxTotal(DbConfig.getMaxActiveConnections());
			ds.setMaxWait(Duration.ofMillis(DbConfig.getConnectionTimeOut()));
			//连接池守护：每隔periodCheck毫秒检查空闲连接
			if (DbConfig.isCheakPool()) {
				ds.setTestWhileIdle(true);
				ds.setDurationBetweenEvictionRuns(Duration.ofMillis(DbConfig.getPeriodCheck()));
			}
			dataSource = ds;
		}
		return dataSource;
	}
}
