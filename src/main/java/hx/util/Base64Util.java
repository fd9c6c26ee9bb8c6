package hx.util;

/**
 * 
 * @ClassName: Base64Util
 * @注释:BASE64解码，用于请求参数SMALL_TYPE<br>
 */
public class Base64Util {
	/**
	 * BASE64解码
	 * @param key BASE64文本，可以含换行
	 * @return 解码后的字节
	 */
	public static byte[] decryptBASE64(String key) {
		return java.util.Base64.getMimeDecoder().decode(key);
	}
}
