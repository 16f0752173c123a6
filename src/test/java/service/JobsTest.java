/*
 * Integration tests that run the credential jobs against a live database and check the DB_PASSWORD
 * rows they leave behind. Before each test the highest DB_PASSWORD_ID is recorded. A test's own
 * row is then found at maxBefore + 1, and the @After step deletes everything above the recorded
 * id. Helpers read stored rows back, capture System.out, and count new sessions on the credential
 * database to prove a job closes what it opens.
 */
package service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Utilities.Utility;

import com.syvitra.dbconnection.ConnectionPool;
import com.syvitra.dbconnection.TestDBFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import security.Encryption;

/** The jobs of Security, against the database stand-in started by stubs/start-db.sh. */
public class JobsTest {
	private static final String HOST = "127.0.0.1";
	private static final String SID = "ibtsbld";
	private static final String READER = "ibts_reader";
	private static final String READER_PASSWORD = "ibts_reader_pw";
	/**
	 * Tests expect their row at exactly maxBefore + 1, so no other writer may add rows while they
	 * run.
	 */
	private int maxBefore;

	@Before
	public void rememberMaxId() {
		maxBefore = InsertDBDetails.pwdID();
	}

	@After
	public void removeOwnRows() throws SQLException {
		try (Connection con = credentialDb();
				PreparedStatement st = con.prepareStatement("delete from DB_PASSWORD where DB_PASSWORD_ID > ?")) {
			st.setInt(1, maxBefore);
			st.executeUpdate();
		}
	}

	private static Connection credentialDb() {
		return DBUtility.connectToDb(HOST, 1521, "iiscr70", "dep_owner", "DB_PASSWORD_PLACEHOLDER");
	}

	/**
	 * Every registration uses the same reader credentials, host and SID, so tests differ only by
	 * environment name.
	 */
	private static void register(String environment) {
		InsertDBDetails.insertDBQuery(environment, "OLTP", HOST, 1521, READER, READER_PASSWORD, SID, 0);
	}

	/** ENVIRONMENT, USERNAME and PASSWORD of the row with this id, as stored. */
	private static String[] row(int id) throws SQLException {
		try (Connection con = credentialDb();
				PreparedStatement st = con.prepareStatement("select ENVIRONMENT,USERNAME,PASSWORD from DB_PASSWORD where DB_PASSWORD_ID=?")) {
			st.setInt(1, id);
			ResultSet rs = st.executeQuery();
			// A missing id fails the calling test here instead of returning null.
			assertTrue("no row " + id, rs.next());
			return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
		}
	}

	private static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes sure printed text reaches the buffer. The finally restores the real
		// stream even when run throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	/** Fails when the job leaves a session that it opened on the credential database. */
	private static void assertClosesItsConnections(Runnable job) throws Exception {
		try (Connection monitor = credentialDb();
				PreparedStatement st = monitor.prepareStatement("select count(*) from pg_stat_activity"
						+ " where datname = current_database() and pid <> pg_backend_pid() and backend_start > ?")) {
			// The start time comes from the database clock rather than the JVM, so it compares
			// with backend_start without clock skew.
			ResultSet now = monitor.createStatement().executeQuery("select clock_timestamp()");
			now.next();
			st.setObject(1, now.getObject(1, OffsetDateTime.class));
			job.run();
			int open = 0;
			// Polls up to 50 times, 100 ms apart (about five seconds), because a disconnected
			// session can take a moment to leave pg_stat_activity.
			for (int tries = 0; tries < 50; tries++, Thread.sleep(100)) {
				ResultSet rs = st.executeQuery();
				rs.next();
				// Assigning inside the test keeps the last count in open for the failure message.
				if ((open = rs.getInt(1)) == 0) {
					return;
				}
			}
			assertEquals("sessions left open", 0, open);
		}
	}

	@Test
	public void registerStoresEncryptedRowUnderNextId() throws Exception {
		assertClosesItsConnections(() -> InsertDBDetails.main(new String[] { "JUNIT_1", "OLTP", HOST, "1521", READER, READER_PASSWORD, SID, "0" }));
		assertEquals(maxBefore + 1, InsertDBDetails.pwdID());
		String[] stored = row(maxBefore + 1);
		assertEquals("JUNIT_1", stored[0]);
		// The stored username and password must differ from the plain values yet decrypt back to
		// them.
		assertNotEquals(READER, stored[1]);
		assertNotEquals(READER_PASSWORD, stored[2]);
		assertEquals(READER, Encryption.decrypt(stored[1]));
		assertEquals(READER_PASSWORD, Encryption.decrypt(stored[2]));
	}

	@Test
	public void updateChangesOnlyTheMatchingRow() throws Exception {
		register("JUNIT_2");
		assertClosesItsConnections(() -> InsertDBDetails.updateDBUsernamePassword("OLTP", SID, 1521, HOST, "JUNIT_2", "new_user", "new_password"));
		String[] updated = row(maxBefore + 1);
		assertEquals("new_user", Encryption.decrypt(updated[1]));
		assertEquals("new_password", Encryption.decrypt(updated[2]));

		// An environment that matches no row must report 0 updated rows and leave both the
		// existing row and the highest id unchanged.
		String out = printed(() -> InsertDBDetails.updateDBUsernamePassword("OLTP", SID, 1521, HOST, "JUNIT_NONE", "x", "y"));
		assertTrue(out, out.contains("output is::0"));
		assertArrayEquals(updated, row(maxBefore + 1));
		assertEquals(maxBefore + 1, InsertDBDetails.pwdID());
	}

	@Test
	public void listShowsEntriesWithoutCredentials() throws Exception {
		register("JUNIT_3");
		String[] stored = row(maxBefore + 1);
		String out = printed(() -> DBDetails.main(new String[0]));
		// Expects environment and type on one line, then SID and port on the next. The encrypted
		// credentials must not appear anywhere in the output.
		assertTrue(out, out.contains("JUNIT_3 -- OLTP\nibtsbld -- 1521"));
		assertFalse(out.contains(stored[1]));
		assertFalse(out.contains(stored[2]));
	}

	@Test
	public void lookupGivesStoredCredentialsOrNulls() throws Exception {
		register("JUNIT_4");
		String[] stored = row(maxBefore + 1);
		// Lookup returns the stored values still encrypted. An unknown environment gives a
		// two-element array of nulls, not null or an exception.
		assertArrayEquals(new String[] { stored[1], stored[2] }, DBDetails.getDBPassword("OLTP", SID, 1521, HOST, "JUNIT_4"));
		assertArrayEquals(new String[2], DBDetails.getDBPassword("OLTP", SID, 1521, HOST, "JUNIT_NONE"));
	}

	@Test
	public void connectionUsesDecryptedCredentialsOrIsNull() throws Exception {
		register("JUNIT_5");
		// Logging in as READER into the database named by SID shows that the stored credentials
		// were decrypted before use.
		try (Connection con = DBUtility.getDBConnection(HOST, 1521, SID, "OLTP", "JUNIT_5")) {
			ResultSet rs = con.createStatement().executeQuery("select current_user, current_database()");
			rs.next();
			assertEquals(READER, rs.getString(1));
			assertEquals(SID, rs.getString(2));
		}
		// An unknown environment yields null rather than an exception.
		assertNull(DBUtility.getDBConnection(HOST, 1521, SID, "OLTP", "JUNIT_NONE"));
	}

	@Test
	public void testDBFilePrintsCobrandIdsOfTheAccount() {
		// TestDBFile reads the L1RESTART entry, so it is registered first. The output must list
		// 10001 and 10002 but not 20001.
		register("L1RESTART");
		String out = printed(() -> TestDBFile.main(new String[0]));
		assertTrue(out, out.contains("10001\n10002\n"));
		assertFalse(out, out.contains("20001"));
	}

	@Test
	public void connectToDbWithGivenCredentials() throws Exception {
		try (Connection con = DBUtility.connectToDb(HOST, 1521, SID, READER, READER_PASSWORD)) {
			assertTrue(con.isValid(5));
		}
		// A rejected login gives null rather than throwing.
		assertNull(DBUtility.connectToDb(HOST, 1521, SID, READER, "wrong_password"));
	}

	@Test
	public void poolLendsConnectionsAndTakesThemBack() throws Exception {
		register("JUNIT_8");
		ConnectionPool pool = new ConnectionPool();
		DataSource ds = pool.setUpPool(HOST, 1521, SID, "OLTP", "JUNIT_8", 2);
		assertEquals(ds, pool.getDataSource());
		try {
			Connection con = ds.getConnection();
			assertTrue(con.isValid(5));
			// A borrowed connection counts as active. After close it goes back as idle, which
			// printDbStatus reports against the maximum of 2 passed to setUpPool.
			assertEquals(1, pool.getConnectionPool().getNumActive());
			con.close();
			String out = printed(pool::printDbStatus);
			assertTrue(out, out.contains("Max.: 2; Active: 0; Idle: 1"));
		} finally {
			// Closing the pool in finally releases its connections even when an assertion fails.
			pool.getConnectionPool().close();
		}
	}

	@Test
	public void encryptionHidesTextAndGivesItBack() throws Exception {
		String encrypted = Encryption.encrypt("s3cret");
		// GCM output is never the plain text, and the random IV makes each encryption of the same
		// input differ.
		assertNotEquals("s3cret", encrypted);
		assertEquals("s3cret", Encryption.decrypt(encrypted));
	}

	@Test
	public void settingsComeFromTheProperties() {
		Map<String, String> params = Utility.getDBParameters();
		// The PostgreSQL driver here matches the pg_stat_activity query used to count sessions.
		assertEquals("org.postgresql.Driver", params.get("JDBCDriver"));
		assertEquals("jdbc:postgresql://", params.get("JDBCUrl"));
		assertEquals(HOST, params.get("PasswordDBHost"));
	}
}
