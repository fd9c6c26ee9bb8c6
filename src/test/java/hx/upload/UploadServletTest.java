/*
 * Tests the upload servlet through WebApp: block upload and resume, where finished files are
 * stored, rejected requests, and separate state for each package with the same MD5.
 */
package hx.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class UploadServletTest {

	@Test
	public void uploadsInBlocksAndResumes() throws Exception {
		// A fresh folder name keeps this test's stored path apart from files of earlier runs.
		String folder = "f" + System.nanoTime();
		byte[] data = WebApp.image();
		String id = WebApp.upload("/UploadServlet?method=&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&SMALL_TYPE_CODE=01"
				+ "&PACKAGE_ID=P1&CREATE_USER=u1&IS_NAILS=1&PATH_ARGS=2026," + folder, "photo.png", data);
		String path = WebApp.query("SELECT FILESYSTEM_PATH || FILENAME FROM ATT_FILE WHERE ID=?", id);
		// The name is only checked to start with photo, since the stored name can have more after
		// it.
		assertTrue(path, path.startsWith("target/upload/files/Doc/2026/" + folder + "/photo"));
		assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
		assertEquals("1", WebApp.query("SELECT ISFINISHED FROM ATT_FILE WHERE ID=?", id));
	}

	@Test
	public void refusesBadRequests() throws Exception {
		// A request with no file fields gives 500, a form that is not multipart sent to
		// savefileblocks gives 400, and a missing table gives 500.
		assertEquals(500, WebApp.post("/UploadServlet?method=filestatus&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc", "").status);
		assertEquals(400, WebApp.post("/UploadServlet?method=savefileblocks&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc", "a=1").status);
		assertEquals(500, WebApp.post("/UploadServlet?method=filestatus&ENTITY_NAME=NO_TABLE&BIG_TYPE=Doc",
				"NTKOLF_FileMd5ID=x&NTKOLF_FileOriginalName=x.pdf&NTKOLF_FileSize=3").status);
	}

	@Test
	public void keepsFilesInTheUploadFolder() throws Exception {
		String servlet = "/UploadServlet?method=&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&PACKAGE_ID=D" + System.nanoTime();
		// fields ends with the name's key, so each request appends its own name.
		String md5 = "D" + System.nanoTime(), fields = "NTKOLF_FileMd5ID=" + md5 + "&NTKOLF_FileSize=3&NTKOLF_FileOriginalName=";
		String status = servlet.replace("method=", "method=filestatus"), finish = servlet.replace("method=", "method=finishedupload");
		// A name that reaches out of the folder is refused with 400 before any row exists, and
		// refused again at finishedupload after a real block was saved.
		assertEquals(400, WebApp.post(status, fields + "../../d.pdf").status);
		assertNull(WebApp.query("SELECT ID FROM ATT_FILE WHERE FILEMD5ID=?", md5));

		WebApp.post(status, fields + "d.pdf");
		WebApp.saveBlock(servlet, md5, "d.pdf", 0, "pdf".getBytes());
		assertEquals(400, WebApp.post(finish, fields + "../../d.pdf").status);
		assertEquals("处理成功结束!", WebApp.post(finish, fields + "d.pdf").text().trim());
	}

	@Test
	public void finishingAFileLeavesTheSameFileInAnotherPackageUnfinished() throws Exception {
		String md5 = "S" + System.nanoTime(), fields = "NTKOLF_FileMd5ID=" + md5 + "&NTKOLF_FileOriginalName=s.pdf&NTKOLF_FileSize=3";
		String first = "/UploadServlet?method=&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&PATH_ARGS=a&PACKAGE_ID=A" + md5;
		// Uses the same MD5 and name as the first, but a different PATH_ARGS and PACKAGE_ID.
		String second = first.replace("=a&PACKAGE_ID=A", "=b&PACKAGE_ID=B");
		for (String servlet : new String[] { first, second }) {
			WebApp.post(servlet.replace("method=", "method=filestatus"), fields);
			WebApp.saveBlock(servlet, md5, "s.pdf", 0, "pdf".getBytes());
		}
		WebApp.post(first.replace("method=", "method=finishedupload"), fields);
		// Finishing the first package must leave the second package's row unfinished, with its
		// block 0 still reported.
		assertEquals("NTKOLF_FileExist=true&NTKOLF_FileFinished=false&NTKOLF_ExistFileParts=0",
				WebApp.post(second.replace("method=", "method=filestatus"), fields).text().trim());
	}

	/**
	 * The timeout fails the test if a bad block leaves the servlet without an answer.
	 */
	@Test(timeout = 60000)
	public void aBlockThatIsNotSavedIsAnError() throws Exception {
		String servlet = "/UploadServlet?method=&ENTITY_NAME=ATT_FILE&BIG_TYPE=Doc&PACKAGE_ID=E" + System.nanoTime();
		String md5 = "E" + System.nanoTime();
		WebApp.post(servlet.replace("method=", "method=filestatus"), "NTKOLF_FileMd5ID=" + md5
				+ "&NTKOLF_FileOriginalName=e.pdf&NTKOLF_FileSize=3");
		// A negative sequence number, a 200001-byte block (more than one 131072-byte BLOCK, for a
		// 3-byte file), and an MD5 that filestatus never registered are each expected to give 500.
		assertEquals(500, WebApp.saveBlock(servlet, md5, "e.pdf", "-1", "pdf".getBytes()).status);
		assertEquals(500, WebApp.saveBlock(servlet, md5, "e.pdf", "0", new byte[200001]).status);
		assertEquals(500, WebApp.saveBlock(servlet, "no" + md5, "e.pdf", "0", "pdf".getBytes()).status);
	}
}
