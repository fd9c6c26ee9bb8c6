/*
 * Drives the upload and manager servlets through WebApp and checks the HTML they render: the
 * upload form, the list and view pages, delete, the download of an unfinished file, and errors.
 * Each test makes its own PACKAGE_ID from System.nanoTime, so files from other tests in the shared
 * database stay out of its pages.
 */
package hx.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FilePagesTest {
	/**
	 * The two kinds as the list pages take them in SMALL_TYPE: UTF-8 XML in Base64. Kind 01 has
	 * ATT_FORMAT jpg,png, ATT_SIZE 10, ATT_MORE 1 and IS_NAILS 1.
	 */
	static final String SMALL_TYPE = java.util.Base64.getEncoder().encodeToString(("<SMALL_TYPES>"
			+ "<SMALL_TYPE CODE=\"01\" NAME=\"Photos\" ATT_FORMAT=\"jpg,png\" ATT_SIZE=\"10\" ATT_MORE=\"1\" IS_NAILS=\"1\"/>"
			+ "<SMALL_TYPE CODE=\"02\" NAME=\"Papers\" ATT_FORMAT=\"pdf\" ATT_SIZE=\"5\" ATT_MORE=\"0\" IS_NAILS=\"0\"/>"
			+ "</SMALL_TYPES>").getBytes(java.nio.charset.StandardCharsets.UTF_8));

	/** A new package with one finished image in it: its ID, and the list form's settings. */
	private static String[] packageWithImage() throws Exception {
		String settings = "ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=01&PACKAGE_ID=P" + System.nanoTime();
		String id = WebApp.upload("/UploadServlet?method=&IS_NAILS=1&" + settings, "page.png", WebApp.image());
		// Base64 text can hold +, / and =, so it is URL-encoded before it goes into the form.
		return new String[] { id, settings + "&SMALL_TYPE=" + java.net.URLEncoder.encode(SMALL_TYPE, "UTF-8") };
	}

	@Test
	public void uploadPageShowsItsSettings() throws Exception {
		String page = WebApp.get("/UploadServlet?method=fileupload&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=01"
				+ "&PACKAGE_ID=P9&ATT_FORMAT=jpg%2Cpng&ATT_SIZE=10&ATT_MORE=1").text();
		assertTrue(page, page.contains("<td id=\"PACKAGE_ID\">P9</td>"));
		assertTrue(page.contains("<td id=\"ATT_FORMAT\">jpg,png</td>"));
		assertTrue(page.contains("<td id=\"CREATE_USER\"></td>"));
		assertTrue(page.contains("multiple"));
		assertTrue(page.contains("var SERVLET = \"/UploadServlet\""));
	}

	@Test
	public void listPageNamesTheFinishedFile() throws Exception {
		String[] upload = packageWithImage();
		String page = WebApp.post("/UploadManagerServlet", "method=filelist&" + upload[1]).text();
		assertTrue(page, page.contains("value=\"" + upload[0] + "\""));
		assertTrue(page.contains("<td>page.png</td>"));
		assertTrue(page.contains("<td>100%</td>"));
		// The comma of jpg,png is encoded twice (%2C, then its % as %25), and & is escaped as
		// &amp; in the HTML. All four values come from kind 01.
		assertTrue(page.contains("ATT_FORMAT=jpg%252Cpng&amp;ATT_SIZE=10&amp;ATT_MORE=1&amp;IS_NAILS=1"));
		// The list page, unlike the view page, is expected to carry no thumbnail links.
		assertFalse(page.contains("method=img"));
	}

	@Test
	public void storedSettingsOverrideTheFormat() throws Exception {
		// The stored ATT_TYPE row is expected to win over kind 01's jpg,png, 10 and 1. The finally
		// block removes the row so that other tests using ATT_FILE see the kind's values again.
		WebApp.update("INSERT INTO ATT_TYPE (ENTITY_NAME, ATT_SIZE, ATT_FORMAT, ATT_MORE) VALUES (?, '2', 'txt', '0')",
				"ATT_FILE");
		try {
			String page = WebApp.post("/UploadManagerServlet", "method=filelist&ENTITY_NAME=ATT_FILE&SMALL_TYPE_CODE=01"
					+ "&SMALL_TYPE=" + java.net.URLEncoder.encode(SMALL_TYPE, "UTF-8")).text();
			assertTrue(page, page.contains("ATT_FORMAT=txt&amp;ATT_SIZE=2&amp;ATT_MORE=0"));
		} finally {
			WebApp.update("DELETE FROM ATT_TYPE WHERE ENTITY_NAME=?", "ATT_FILE");
		}
	}

	@Test
	public void viewPageHoldsTheThumbnail() throws Exception {
		String[] upload = packageWithImage();
		// VIEWTYPE=view with no method gives the read-only page: a thumbnail link for each file
		// and no delete action.
		String page = WebApp.post("/UploadManagerServlet", "VIEWTYPE=view&" + upload[1]).text();
		assertTrue(page, page.contains("method=img&amp;ENTITY_NAME=ATT_FILE&amp;FILE_ID=" + upload[0]));
		assertFalse(page.contains("'delete'"));
	}

	@Test
	public void deleteRemovesTheFileFromPageAndDisk() throws Exception {
		String[] upload = packageWithImage();
		// The SQL || joins the folder and the stored name into the file's path on disk.
		File file = new File(WebApp.query("SELECT FILESYSTEM_PATH || FILENAME FROM ATT_FILE WHERE ID=?", upload[0]));
		assertTrue(file.exists());
		String page = WebApp.post("/UploadManagerServlet", "method=delete&DELETEID=" + upload[0] + "&" + upload[1]).text();
		assertTrue(page, page.contains("<table"));
		assertFalse(page.contains(upload[0]));
		// The page after a delete keeps the settings, such as IS_NAILS, in its links.
		assertTrue(page.contains("&amp;IS_NAILS=1"));
		assertFalse(file.exists());

	}

	@Test
	public void listAndDeleteWithoutTheKinds() throws Exception {
		String[] upload = packageWithImage();
		// SMALL_TYPE is the last parameter, so cutting at its name leaves all the other settings
		// in place.
		String settings = upload[1].substring(0, upload[1].indexOf("&SMALL_TYPE="));
		String page = WebApp.post("/UploadManagerServlet", "method=filelist&" + settings).text();
		assertTrue(page, page.contains("value=\"" + upload[0] + "\""));
		WebApp.Answer answer = WebApp.post("/UploadManagerServlet", "method=delete&DELETEID=" + upload[0] + "&" + settings);
		assertEquals(200, answer.status);
		assertFalse(answer.text().contains(upload[0]));
	}

	@Test
	public void unfinishedUploadShowsItsProgressIsNotDownloadedAndDeletesItsParts() throws Exception {
		String settings = "ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=02&PACKAGE_ID=U" + System.nanoTime();
		String md5 = "U" + System.nanoTime();
		// The file is two blocks of zeros, and only block 0 is saved, so the list shows 50.00%.
		byte[] data = new byte[WebApp.BLOCK * 2];
		WebApp.post("/UploadServlet?method=filestatus&" + settings, "NTKOLF_FileMd5ID=" + md5
				+ "&NTKOLF_FileOriginalName=half.pdf&NTKOLF_FileSize=" + data.length);
		WebApp.saveBlock("/UploadServlet?method=&" + settings, md5, "half.pdf", 0, data);
		String id = WebApp.query("SELECT ID FROM ATT_FILE WHERE FILEMD5ID=?", md5);
		String list = "/UploadManagerServlet?" + settings + "&SMALL_TYPE=" + java.net.URLEncoder.encode(SMALL_TYPE, "UTF-8");
		assertTrue(WebApp.post(list, "method=filelist").text().contains("<td>50.00%</td>"));

		// The download of a file that is not yet finished is expected to be a zip with no entries.
		byte[] zip = WebApp.post(list, "method=download&DELETEID=" + id).body;
		assertNull(new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip)).getNextEntry());

		File part = new File(WebApp.query("SELECT FILESYSTEM_PATH || FILENAME FROM ATT_FILE WHERE ID=?", id));
		File info = new File(WebApp.query("SELECT FILESYSTEM_PATH || UPLOADINFOFILENAME FROM ATT_FILE WHERE ID=?", id));
		// An unfinished upload has both a part file and an upload info file on disk, and delete is
		// expected to remove both.
		assertTrue(part.exists() && info.exists());
		WebApp.post(list, "method=delete&DELETEID=" + id);
		assertFalse(part.exists() || info.exists());
	}

	@Test
	public void aListThatFailsIsAnError() throws Exception {
		// NO_TABLE names no table, so the list query fails and the servlet is expected to answer
		// 500.
		assertEquals(500, WebApp.post("/UploadManagerServlet", "method=filelist&ENTITY_NAME=NO_TABLE&SMALL_TYPE_CODE=01"
				+ "&SMALL_TYPE=" + java.net.URLEncoder.encode(SMALL_TYPE, "UTF-8")).status);
	}

	@Test
	public void listShowsTheSizeOfAFileOverTwoGigabytes() throws Exception {
		String settings = "ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=02&PACKAGE_ID=G" + System.nanoTime();
		// 3000000000 bytes is past Integer.MAX_VALUE (2147483647). Divided by 1048576 it is
		// 2861.0229, shown as 2861.02 MB. Only filestatus is called, so no data is written.
		WebApp.post("/UploadServlet?method=filestatus&" + settings, "NTKOLF_FileMd5ID=G" + System.nanoTime()
				+ "&NTKOLF_FileOriginalName=big.iso&NTKOLF_FileSize=3000000000");
		String page = WebApp.post("/UploadManagerServlet?" + settings, "method=filelist").text();
		assertTrue(page, page.contains("<td>2861.02 MB</td>"));
	}
}
