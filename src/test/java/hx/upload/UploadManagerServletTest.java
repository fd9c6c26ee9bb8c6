/*
 * Tests the manager servlet's thumbnail and zip download against files sent through the upload
 * servlet. One image is uploaded once for the whole class, and every test shares it.
 */
package hx.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class UploadManagerServletTest {
	/**
	 * method= is left empty for WebApp.upload to fill in, and PATH_ARGS 2026,12 puts the files
	 * under Doc/2026/12/.
	 */
	static final String SERVLET = "/UploadManagerServlet?method=&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=01"
			+ "&PACKAGE_ID=M1&IS_NAILS=1&PATH_ARGS=2026,12";
	static byte[] data;
	static String id;

	@BeforeClass
	public static void uploadsInBlocks() throws Exception {
		data = WebApp.image();
		id = WebApp.upload(SERVLET, "m.png", data);
	}

	/** The download of the files of these IDs: its entries by the first letter of their names. */
	static Map<String, byte[]> download(String ids) throws Exception {
		// DELETEID carries the IDs, joined by %23, which is the URL-encoded #.
		byte[] zip = WebApp.post("/UploadManagerServlet", "method=download&ENTITY_NAME=ATT_FILE&DELETEID=" + ids).body;
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			// Keys each entry by its first letter, so m.png, n.png and c.png give m, n and c.
			entries.put(entry.getName().substring(0, 1), out.toByteArray());
		}
		return entries;
	}

	@Test
	public void showsTheThumbnail() throws Exception {
		byte[] jpeg = WebApp.get("/UploadManagerServlet?method=img&ENTITY_NAME=ATT_FILE&FILE_ID=" + id).body;
		// A JPEG starts with the bytes FF D8, and & 0xFF undoes Java's signed byte.
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void downloadsAZipOfTheChosenFiles() throws Exception {
		byte[] other = WebApp.image();
		// Flipping one bit of the last byte makes the second file's bytes differ, so a mixed-up
		// entry fails the comparisons.
		other[other.length - 1] ^= 1;
		String otherId = WebApp.upload(SERVLET, "n.png", other);
		Map<String, byte[]> entries = download(id + "%23" + otherId);
		assertEquals(2, entries.size());
		assertArrayEquals(data, entries.get("m"));
		assertArrayEquals(other, entries.get("n"));
	}

	@Test
	public void downloadsAtTheSameTimeGetTheirOwnZip() throws Exception {
		String[] ids = { id, WebApp.upload(SERVLET, "c.png", WebApp.image()) }, names = { "[m]", "[c]" };
		List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			int mine = t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 10; i++) {
					try {
						// Each thread downloads only its own file, ten times over. A zip holding
						// the other file, or both files, shows a key set other than [m] or [c] and
						// is recorded, as is any exception.
						String got = download(ids[mine]).keySet().toString();
						if (!got.equals(names[mine])) {
							wrong.add(got);
						}
					} catch (Exception e) {
						wrong.add(e.toString());
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals("[]", wrong.toString());
	}
}
