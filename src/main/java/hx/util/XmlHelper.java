/*
 * Parses a flat XML list of small types into one map of attributes for each child element. It can
 * then overwrite three of those attributes in each map with the values from an entity's stored
 * attachment settings.
 */
package hx.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 
 * @ClassName: XmlHelper
 * @注释:附件小类XML解析<br>
 * 如&lt;SMALL_TYPES&gt;&lt;SMALL_TYPE CODE="01" NAME="Photos" ATT_FORMAT="jpg,png" ATT_SIZE="10" ATT_MORE="1" IS_NAILS="1"/&gt;&lt;/SMALL_TYPES&gt;<br>
 */
public class XmlHelper {
	/** 附件配置中覆盖小类设置的属性 */
	private static final String[] ATT_KEYS = { "ATT_SIZE", "ATT_FORMAT", "ATT_MORE" };

	/**
	 * 根元素的每个子元素对应一个map，元素的属性为map的内容
	 * @param xml 小类XML
	 * @return list 小类列表
	 * @throws Exception XML解析异常
	 */
	public static List<Map<String, String>> xmlToList(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Skips the whitespace text and other non-element nodes between elements, so only
			// element children become maps, and their own children are ignored.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Map<String, String> map = new HashMap<String, String>();
			NamedNodeMap attributes = child.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				map.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * 同xmlToList，每个小类的ATT_SIZE、ATT_FORMAT、ATT_MORE取实体的附件配置（attTypes的第一行）
	 * @param xml 小类XML
	 * @param attTypes 实体的附件配置(ATT_TYPE)
	 * @return list 小类列表
	 * @throws Exception XML解析异常
	 */
	public static List<Map<String, String>> xmlToListC(String xml, List<Map<String, Object>> attTypes) throws Exception {
		List<Map<String, String>> list = xmlToList(xml);
		// Only the first row is used, and an empty attTypes list makes get(0) throw
		// IndexOutOfBoundsException.
		Map<String, Object> attType = attTypes.get(0);
		for (Map<String, String> map : list) {
			for (String key : ATT_KEYS) {
				// Replaces the XML values. For a row with ATT_SIZE 2, ATT_FORMAT txt and ATT_MORE
				// 0, every kind gets those three values whatever its own attributes said. A key
				// missing from the row becomes a null value.
				map.put(key, (String) attType.get(key));
			}
		}
		return list;
	}
}
