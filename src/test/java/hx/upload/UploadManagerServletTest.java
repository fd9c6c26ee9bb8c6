package hx.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class UploadManagerServletTest {
	static final String SERVLET = "/UploadManagerServlet?method=&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=01"
			+ "&PACKAGE_ID=M1&IS_NAILS=1&PATH_ARGS=2026,12";
	static byte[] data;
	static String id;

	@BeforeClass
	public static void uploadsInBlocks() throws Exception {
		data = WebApp.image();
		id = WebApp.upload(SERVLET, "m.png", data);
	}

	@Test
	public void showsTheThumbnail() throws Exception {
		byte[] jpeg = WebApp.get("/UploadManagerServlet?method=img&ENTITY_NAME=ATT_FILE&FILE_ID=" + id).body;
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void downloadsAZipOfTheChosenFiles() throws Exception {
		byte[] other = WebApp.image();
		other[other.length - 1] ^= 1;
		String otherId = WebApp.upload(SERVLET, "n.png", other);
		byte[] zip = WebApp.post("/UploadManagerServlet", "method=download&ENTITY_NAME=ATT_FILE&DELETEID=" + id + "%23"
				+ otherId).body;
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			entries.put(entry.getName().substring(0, 1), out.toByteArray());
		}
		assertEquals(2, entries.size());
		assertArrayEquals(data, entries.get("m"));
		assertArrayEquals(other, entries.get("n"));
	}
}
