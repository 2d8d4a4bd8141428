package com.selberix.jdbcgateway;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The JDBC connections that one host session has opened, by number.
 */
public class JDBCGateway {
	private HashMap<Integer, Connection> connections = new HashMap<Integer, Connection>();
	private int lastNumber = 0;

	int connect(String url, String user, String password) throws SQLException {
		connections.put(++lastNumber, DriverManager.getConnection(url, user, password));
		return lastNumber;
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
