package hx.util;

/**
 * 
 * @ClassName: UploadClassLoader
 * @注释:按类名加载实现类<br>
 * DataFactory用它加载upload-config中配置的数据库实现类<br>
 */
public class UploadClassLoader {
	/**
	 * 加载类并创建它的实例
	 * @param className 类的全名
	 * @return 新的实例
	 */
	public static Object getClass(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("无法加载类" + className, e);
		}
	}
}
