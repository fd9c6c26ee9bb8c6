/*
 * Stand-in for oracle.sql.BLOB of Oracle's JDBC driver, of which this project uses only
 * empty_lob(). The driver's empty LOB works only against an Oracle server; this one is a plain
 * java.sql.Blob with no bytes, which any JDBC driver (H2 here) takes in setBlob. A deployment on a
 * real Oracle server leaves stubs/ out and puts Oracle's driver on the classpath.
 */
package oracle.sql;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

public class BLOB extends SerialBlob {
	private static final long serialVersionUID = 1L;

	private BLOB() throws SQLException {
		super(new byte[0]);
	}

	/** An empty BLOB, to insert before the real content is written. */
	public static BLOB empty_lob() throws SQLException {
		return new BLOB();
	}
}
