package hx.util;

import java.io.UnsupportedEncodingException;

/**
 * 
 * @ClassName: Base64
 * @注释:BASE64编码<br>
 */
public class Base64 {
	/**
	 * 按指定字符集取得文本的字节，再进行BASE64编码
	 * @param text 文本
	 * @param charset 字符集，如"Unicode"
	 * @return BASE64文本
	 * @throws UnsupportedEncodingException 字符集不存在
	 */
	public static String encode(String text, String charset) throws UnsupportedEncodingException {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(charset));
	}
}
