package hx.util;

import java.io.File;

/**
 * 
 * @ClassName: FilePath
 * @注释:上传目录检查<br>
 */
public class FilePath {
	/**
	 * 目录不存在时创建它和它的上级目录
	 * @param dir 目录
	 */
	public static void pathCheck(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
}
