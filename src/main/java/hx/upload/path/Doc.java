package hx.upload.path;

/**
 * 
 * @ClassName: Doc
 * @注释:业务类型Doc的文件保存路径规则<br>
 * 由OracleDataImpl按upload-config的pathImp加BIG_TYPE加载，PATH_ARGS为"2026,12"时路径为"Doc/2026/12/"<br>
 */
public class Doc {
	/**
	 * 生成相对根路径的保存路径
	 * @param args PATH_ARGS按逗号拆分的参数，空参数跳过
	 * @return 以"/"结尾的路径
	 */
	public String generateStoreRulePath(String[] args) {
		StringBuffer path = new StringBuffer("Doc/");
		for (String arg : args) {
			if (!"".equals(arg)) {
				path.append(arg).append("/");
			}
		}
		return path.toString();
	}
}
