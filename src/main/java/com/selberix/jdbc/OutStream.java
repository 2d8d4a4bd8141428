package com.selberix.jdbc;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes messages over a socket. A message is the length of what follows (4 bytes), its two
 * header bytes and its items, each a tag byte and its value: a long or double (8 bytes), or
 * a length and bytes for a string or raw bytes; undefined and null have no value.
 */
public class OutStream {
	static final byte UNDEFINED = 'U';
	static final byte NULL = 'N';
	static final byte LONG = 'I';
	static final byte DOUBLE = 'D';
	static final byte STRING = 'S';
	static final byte RAW = 'R';

	public SysList wire = new SysList();
	private DataOutputStream stream;
	private Charset charset = StandardCharsets.UTF_8;

	public OutStream(OutputStream stream, LogFileStream logFile) {
		this.stream = new DataOutputStream(new BufferedOutputStream(stream));
	}

	/** From now on strings are written in the connection's server encoding. */
	public void setConnection(CacheConnection connection) {
		charset = Charset.forName(connection.connectionInfo.serverEncoding);
	}

	/** Writes wire as one message. */
	public synchronized void send(int messageId) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.write(wire.header);
		for (Object item : wire.items) {
			if (item == SysList.UNDEFINED) {
				out.writeByte(UNDEFINED);
			} else if (item == null) {
				out.writeByte(NULL);
			} else if (item instanceof Long) {
				out.writeByte(LONG);
				out.writeLong((Long) item);
			} else if (item instanceof Double) {
				out.writeByte(DOUBLE);
				out.writeDouble((Double) item);
			} else {
				byte[] bytes = item instanceof byte[] ? (byte[]) item : ((String) item).getBytes(charset);
				out.writeByte(item instanceof byte[] ? RAW : STRING);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		stream.writeInt(body.size());
		body.writeTo(stream);
		stream.flush();
	}
}
