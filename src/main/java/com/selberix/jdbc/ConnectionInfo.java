package com.selberix.jdbc;

/**
 * What the host server said of itself in CONNECT.
 */
public class ConnectionInfo {
	int protocolVersion;
	String serverEncoding;
	boolean fixEscapes;

	public ConnectionInfo(int protocolVersion, String serverEncoding, boolean fixEscapes) {
		this.protocolVersion = protocolVersion;
		this.serverEncoding = serverEncoding;
		this.fixEscapes = fixEscapes;
	}
}
