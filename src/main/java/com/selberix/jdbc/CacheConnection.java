package com.selberix.jdbc;

import java.net.Socket;

/**
 * The connection of one host server session: its streams, socket and what CONNECT told of it.
 */
public class CacheConnection {
	InStream inMessage;
	OutStream outMessage;
	Socket socket;
	String namespace;
	int port;
	int switches;
	LogFileStream logFile;
	ConnectionInfo connectionInfo;

	public CacheConnection(InStream inMessage, OutStream outMessage, Socket socket, String namespace,
			int port, int switches, LogFileStream logFile) {
		this.inMessage = inMessage;
		this.outMessage = outMessage;
		this.socket = socket;
		this.namespace = namespace;
		this.port = port;
		this.switches = switches;
		this.logFile = logFile;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public int getProtocolVersion() {
		return connectionInfo.protocolVersion;
	}
}
