/*
 * Keeps each open JDBC Connection under a number that connect hands out from 1 upwards and never
 * reuses, since lastNumber only grows; getConnection and disconnect look a number up and throw
 * SQLException for one that is unknown or already disconnected.
 */
package com.selberix.jdbcgateway;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.ServiceLoader;

import com.selberix.gateway.JavaGateway;

/**
 * The JDBC connections that one host session has opened, by number.
 */
public class JDBCGateway {
	private HashMap<Integer, Connection> connections = new HashMap<Integer, Connection>();
	private int lastNumber = 0;

	/** Asks each driver that the gateway's class loader sees, the host's class paths included. */
	int connect(String url, String user, String password) throws SQLException {
		Properties info = new Properties();
		if (user != null)
			info.put("user", user);
		if (password != null)
			info.put("password", password);
		for (Driver driver : ServiceLoader.load(Driver.class, JavaGateway.classLoader)) {
			// A driver returns null for a URL it does not accept, so the first driver that answers
			// with a connection wins; 08001 is the SQLState for being unable to connect.
			Connection connection = driver.connect(url, info);
			if (connection != null) {
				connections.put(++lastNumber, connection);
				return lastNumber;
			}
		}
		throw new SQLException("No suitable driver found for " + url, "08001");
	}

	Connection getConnection(int number) throws SQLException {
		Connection connection = connections.get(number);
		if (connection == null)
			throw new SQLException("No JDBC connection number " + number);
		return connection;
	}

	void disconnect(int number) throws SQLException {
		getConnection(number).close();
		connections.remove(number);
	}

	public void closeAll() throws SQLException {
		for (Connection connection : connections.values())
			connection.close();
		connections.clear();
	}
}
