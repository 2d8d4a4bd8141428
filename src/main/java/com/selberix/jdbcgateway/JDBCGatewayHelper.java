package com.selberix.jdbcgateway;

import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Carries out one JDBC_GATEWAY_MESSAGE: a function name and its arguments.
 * <ul>
 * <li>connect URL, user, password: answers the connection number</li>
 * <li>execute connection, SQL, count and parameter values: a query answers its column count,
 * column names, row count and the values row by row; another statement answers 0 and its
 * update count</li>
 * <li>disconnect connection</li>
 * </ul>
 */
public class JDBCGatewayHelper {

	public static void processMessage(JDBCGateway gateway, SysList in, OutStream out, LogFileStream logFile)
			throws Exception {
		String function = SysListProxy.getString(in);
		if (logFile != null)
			logFile.logApi(" >> JDBC_GATEWAY_MESSAGE: " + function);
		SysListProxy.writeHeader(out.wire, JavaGateway.MESSAGE_JDBC_GATEWAY);
		if ("connect".equals(function)) {
			String url = SysListProxy.getString(in);
			String user = SysListProxy.getString(in);
			SysListProxy.setInteger(out.wire, gateway.connect(url, user, SysListProxy.getString(in)));
		} else if ("execute".equals(function)) {
			execute(gateway, in, out.wire);
		} else if ("disconnect".equals(function)) {
			gateway.disconnect(SysListProxy.getInteger(in));
		} else {
			throw new Exception("Unknown JDBC gateway function: " + function);
		}
		out.send(0);
	}

	private static void execute(JDBCGateway gateway, SysList in, SysList wire) throws Exception {
		int number = SysListProxy.getInteger(in);
		try (PreparedStatement statement = gateway.getConnection(number).prepareStatement(SysListProxy.getString(in))) {
			int count = SysListProxy.getInteger(in);
			for (int i = 1; i <= count; i++)
				statement.setString(i, SysListProxy.getString(in));
			if (!statement.execute()) {
				SysListProxy.setInteger(wire, 0);
				SysListProxy.setInteger(wire, statement.getUpdateCount());
				return;
			}
			ResultSet result = statement.getResultSet();
			int columns = result.getMetaData().getColumnCount();
			SysListProxy.setInteger(wire, columns);
			for (int i = 1; i <= columns; i++)
				SysListProxy.setString(wire, result.getMetaData().getColumnLabel(i));
			ArrayList<String> values = new ArrayList<String>();
			while (result.next())
				for (int i = 1; i <= columns; i++)
					values.add(result.getString(i));
			SysListProxy.setInteger(wire, values.size() / columns);
			for (String value : values)
				SysListProxy.setString(wire, value);
		}
	}
}
