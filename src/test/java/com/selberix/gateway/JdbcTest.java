/*
 * Runs SQL through the gateway's JDBC commands against an in-memory H2 database. Before each test,
 * JDBC connection 1 opens the database "people" and creates the person table. "jdbc execute" takes
 * the connection number, the count of parameter values, the values themselves, and then the SQL. A
 * YM reply lists the column count, the column names, the row count and then the rows; for a
 * statement that returns no rows it gives 0 and the update count.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HostServer;

public class JdbcTest {
	private GatewayProcess gateway;
	private HostServer host;

	@Before
	public void connect() throws Exception {
		gateway = new GatewayProcess();
		host = gateway.connect();
		assertEquals("YM | 1", host.command("jdbc connect jdbc:h2:mem:people sa"));
		// A CREATE returns no columns and an update count of 0.
		assertEquals("YM | 0 | 0", host.command("jdbc execute 1 0 CREATE TABLE person (id INT, name VARCHAR(20), age INT)"));
	}

	@After
	public void stop() throws Exception {
		gateway.close();
	}

	@Test
	public void runsSqlWithParameters() throws Exception {
		// The three values are bound to the placeholders in order.
		assertEquals("YM | 0 | 1", host.command("jdbc execute 1 3 1 ann 30 INSERT INTO person VALUES (?, ?, ?)"));
		assertEquals("YM | 0 | 1", host.command("jdbc execute 1 2 2 bob INSERT INTO person (id, name) VALUES (?, ?)"));
		// The age left out of bob's insert comes back as null.
		assertEquals("YM | 3 | ID | NAME | AGE | 2 | 1 | ann | 30 | 2 | bob | null",
				host.command("jdbc execute 1 0 SELECT id, name, age FROM person ORDER BY id"));
		// The single parameter updates both rows, so the count is 2.
		assertEquals("YM | 0 | 2", host.command("jdbc execute 1 1 31 UPDATE person SET age = ?"));
		assertEquals("YM", host.command("jdbc disconnect 1"));
		// After disconnect, the number no longer names a connection.
		assertTrue(host.command("jdbc execute 1 0 SELECT 1").startsWith("Y5 | java.sql.SQLException: No JDBC connection number 1"));
	}

	@Test
	public void aDriverFromTheHostsClassPathList() throws Exception {
		// Picks the H2 jar entries out of the test's own class path.
		String[] h2 = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(path -> path.contains("h2-")).toArray(String[]::new);
		try (GatewayProcess bare = GatewayProcess.withReadmeClassPath()) {
			// The H2 jars reach this gateway only through the class path list sent with CONNECT.
			HostServer other = bare.connect(Files.createTempDirectory("host").toFile(), h2);
			assertEquals("YM | 1", other.command("jdbc connect jdbc:h2:mem:other sa"));
			assertEquals("YM | 1 | X | 1 | 7", other.command("jdbc execute 1 0 SELECT 7 AS x"));
			// A URL that no driver accepts answers Y5, and the session stays usable.
			String reply = other.command("jdbc connect jdbc:none:x sa");
			assertTrue(reply, reply.startsWith("Y5 | java.sql.SQLException: No suitable driver found for jdbc:none:x\n"));
		}
	}

	@Test
	public void anErrorInTheSqlAnswersY5AndTheSessionGoesOn() throws Exception {
		String reply = host.command("jdbc execute 1 0 SELEC name FROM person");
		assertTrue(reply, reply.startsWith("Y5 | org.h2.jdbc.JdbcSQLSyntaxErrorException: Syntax error in SQL statement"));
		// After the failed statement the session still answers, and the table is still empty.
		assertEquals("YM | 1 | COUNT(*) | 1 | 0", host.command("jdbc execute 1 0 SELECT COUNT(*) FROM person"));
	}

	@Test
	public void disconnectingTheSessionClosesItsConnections() throws Exception {
		host.command("disconnect");
		HostServer next = gateway.connect();
		String reply = "";
		// The session's clean-up runs after its DISCONNECT reply; the database lives while a connection is open
		for (int tries = 0; tries < 50 && !reply.startsWith("Y5"); tries++) {
			Thread.sleep(100);
			next.command("jdbc connect jdbc:h2:mem:people sa");
			reply = next.command("jdbc execute " + (tries + 1) + " 0 SELECT COUNT(*) FROM person");
			next.command("jdbc disconnect " + (tries + 1));
		}
		assertTrue(reply, reply.startsWith("Y5 | org.h2.jdbc.JdbcSQLSyntaxErrorException: Table \"PERSON\" not found"));
	}
}
