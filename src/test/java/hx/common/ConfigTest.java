/*
 * Checks that DbConfig and UploadConfig fail with a message naming the setting when a properties
 * file holds a bad value or lacks one.
 */
package hx.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class ConfigTest {
	/** What a getter of a new copy of the class throws when it reads the settings in folder. */
	private static String failure(String className, String getter, Path folder) throws Exception {
		// The temp folder comes first, so its properties files are found before any in
		// target/classes. The null parent keeps out the test classpath's copies of the classes, so
		// each call starts from fresh static state.
		URL[] urls = { folder.toUri().toURL(), new File("target/classes").toURI().toURL() };
		try (URLClassLoader loader = new URLClassLoader(urls, null)) {
			return "returned " + loader.loadClass(className).getMethod(getter).invoke(null);
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
	}

	@Test
	public void aMissingOrBadSettingIsAnError() throws Exception {
		Path folder = Files.createTempDirectory(new File("target").toPath(), "config");
		// minConnections is not a number, and upload-config has no dbtype.
		Files.write(folder.resolve("db-config.properties"), "minConnections=ten\n".getBytes());
		Files.write(folder.resolve("upload-config.properties"), "oracleimpl=hx.database.OracleDataImpl\n".getBytes());
		assertEquals("db-config.properties中必须指定数据minConnections", failure("hx.common.DbConfig", "getMaxConnections", folder));
		assertEquals("upload-config.properties中必须指定数据dbtype", failure("hx.common.UploadConfig", "getOracleimpl", folder));
	}
}
