package com.selberix.jdbc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the messages that come over a socket, framed as OutStream writes them.
 */
public class InStream {
	public SysList wire = new SysList();
	private DataInputStream stream;
	private Charset charset = StandardCharsets.UTF_8;

	public InStream(InputStream stream, LogFileStream logFile) {
		this.stream = new DataInputStream(new BufferedInputStream(stream));
	}

	/** From now on strings are read in the connection's server encoding. */
	public void setConnection(CacheConnection connection) {
		charset = Charset.forName(connection.connectionInfo.serverEncoding);
	}

	/**
	 * Reads one whole message into wire and returns its code: the second header byte less '0'.
	 */
	public int readHeader() throws IOException {
		byte[] body;
		try {
			body = new byte[stream.readInt()];
			stream.readFully(body);
		} catch (EOFException e) {
			throw new IOException("Server closed communication device");
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		SysList list = new SysList();
		in.readFully(list.header);
		while (in.available() > 0)
			list.items.add(readItem(in, in.readByte()));
		wire = list;
		return list.header[1] - '0';
	}

	private Object readItem(DataInputStream in, byte tag) throws IOException {
		switch (tag) {
		case OutStream.UNDEFINED:
			return SysList.UNDEFINED;
		case OutStream.NULL:
			return null;
		case OutStream.LONG:
			return in.readLong();
		case OutStream.DOUBLE:
			return in.readDouble();
		}
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		if (tag == OutStream.STRING)
			return new String(bytes, charset);
		if (tag == OutStream.RAW)
			return bytes;
		throw new IOException("Unknown item type: " + tag);
	}
}
