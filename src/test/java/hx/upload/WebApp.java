package hx.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hx.database.DBConn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import javax.imageio.ImageIO;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the web application from src/main/webapp, as web.xml joins it, in an embedded Jetty
 * on a free port of this machine, and the HTTP calls of the upload client.
 */
public class WebApp {
	static final int BLOCK = 131072;
	private static String base;

	static synchronized String url(String path) throws Exception {
		if (base == null) {
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			Configuration.ClassList.setServerDefault(server).addBefore(
					JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
			server.setHandler(new WebAppContext("src/main/webapp", "/"));
			server.start();
			base = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return base + path;
	}

	/** The status and body of an answer. */
	static class Answer {
		final int status;
		final byte[] body;

		Answer(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static Answer get(String path) throws Exception {
		return send((HttpURLConnection) new URL(url(path)).openConnection());
	}

	static Answer post(String path, String form) throws Exception {
		return post(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
	}

	static Answer post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url(path)).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", contentType);
		OutputStream out = http.getOutputStream();
		out.write(body);
		out.close();
		return send(http);
	}

	private static Answer send(HttpURLConnection http) throws IOException {
		int status = http.getResponseCode();
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		return new Answer(status, body.toByteArray());
	}

	/** Block seq of data, as the upload client sends it. */
	static Answer saveBlock(String servletQuery, String md5, String name, int seq, byte[] data) throws Exception {
		int from = seq * BLOCK, to = Math.min(data.length, from + BLOCK);
		return saveBlock(servletQuery, md5, name, String.valueOf(seq), java.util.Arrays.copyOfRange(data, from, to));
	}

	/** One block as the upload client sends it: the form fields, then the block with a file name. */
	static Answer saveBlock(String servletQuery, String md5, String name, String seq, byte[] block) throws Exception {
		String boundary = "----block" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "NTKOLF_FileMd5ID", md5 }, { "NTKOLF_FileOriginalName", name },
				{ "NTKOLF_FileBlockSeqNo", seq }, { "NTKOLF_FileBlockSize", String.valueOf(block.length) } };
		for (String[] field : fields) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
					+ field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"NTKO_LF_BLOCK\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(block);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return post(servletQuery.replace("method=", "method=savefileblocks"), "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
	}

	/**
	 * The upload client's steps for a file of two blocks, checked on the way: filestatus for a new
	 * file, the first block, filestatus naming the part already saved, the second block, finishedupload, and filestatus
	 * for the finished file.
	 * @param servletQuery the servlet with "?method=&" and the settings, such as PATH_ARGS and IS_NAILS
	 * @return the file's ID
	 */
	static String upload(String servletQuery, String name, byte[] data) throws Exception {
		assertTrue(data.length > BLOCK && data.length <= 2 * BLOCK);
		String md5 = "T" + System.nanoTime();
		String fields = "NTKOLF_FileMd5ID=" + md5 + "&NTKOLF_FileOriginalName=" + name + "&NTKOLF_FileSize=" + data.length;
		String status = servletQuery.replace("method=", "method=filestatus");
		assertEquals("NTKOLF_FileExist=false", post(status, fields).text().trim());
		assertEquals(200, saveBlock(servletQuery, md5, name, 0, data).status);
		assertEquals("NTKOLF_FileExist=true&NTKOLF_FileFinished=false&NTKOLF_ExistFileParts=0",
				post(status, fields).text().trim());
		assertEquals(200, saveBlock(servletQuery, md5, name, 1, data).status);
		assertEquals("处理成功结束!", post(servletQuery.replace("method=", "method=finishedupload"), fields).text().trim());
		assertEquals("NTKOLF_FileExist=true&NTKOLF_FileFinished=true", post(status, fields).text().trim());
		return query("SELECT ID FROM ATT_FILE WHERE FILEMD5ID=?", md5);
	}

	/** The first column of the first row of a query of one parameter, through the application's own pool. */
	static String query(String sql, String param) throws Exception {
		Connection conn = new DBConn().getConn();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	/** Runs an update through the application's own pool. */
	static void update(String sql, String... params) throws Exception {
		Connection conn = new DBConn().getConn();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** A PNG of noise, of two blocks. */
	static byte[] image() throws IOException {
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(7);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 300; x++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
