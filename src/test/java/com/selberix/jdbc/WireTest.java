/*
 * Writes items of each kind through OutStream into a byte array and reads them back with InStream.
 * The checks cover which conversions a read applies, the errors past the end, and how the
 * connection's encoding sizes strings.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class WireTest {

	@Test
	public void itemsCarryTheirTypeAndNumbersMayComeAsText() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutStream out = new OutStream(bytes, null);
		// An item written before the header is dropped, since writeHeader starts a new message;
		// the first item read is 42.
		SysListProxy.setString(out.wire, "stale");
		SysListProxy.writeHeader(out.wire, new byte[] { 'Y', 'Q' });
		// Text with spaces around a number is read back as the integer 42.
		SysListProxy.setString(out.wire, " 42 ");
		SysListProxy.setInteger(out.wire, 7);
		SysListProxy.setNull(out.wire);
		SysListProxy.setUndefined(out.wire);
		SysListProxy.setString(out.wire, "true");
		SysListProxy.setFloat(out.wire, 1.1f);
		SysListProxy.concatenate(out.wire, new byte[] { 1, 2, 3 });
		out.send(0);
		InStream in = new InStream(new ByteArrayInputStream(bytes.toByteArray()), null);

		assertEquals(33, in.readHeader());
		assertEquals(42, SysListProxy.getInteger(in.wire));
		// An integer item can be read as text.
		assertEquals("7", SysListProxy.getString(in.wire));
		// A null item reads as a null wrapper, and the undefined item reads as 0 from getInteger.
		assertNull(SysListProxy.getIntegerWrapper(in.wire));
		assertEquals(0, SysListProxy.getInteger(in.wire));
		assertTrue(SysListProxy.getBoolean(in.wire));
		assertEquals("1.1", SysListProxy.getString(in.wire));
		// Raw concatenated bytes are read back by their length.
		assertArrayEquals(new byte[] { 1, 2, 3 }, SysListProxy.getByteArray(in.wire, 3));
		try {
			// Reading past the last item throws IOException.
			SysListProxy.getString(in.wire);
			throw new AssertionError("read past the end");
		} catch (java.io.IOException e) {
		}
		try {
			// When the stream has no more messages, readHeader reports the closed device.
			in.readHeader();
			throw new AssertionError("read past the end of the stream");
		} catch (java.io.IOException e) {
			assertEquals("Server closed communication device", e.getMessage());
		}
	}

	@Test
	public void stringsTravelInTheServerEncodingOnceConnected() throws Exception {
		CacheConnection connection = new CacheConnection(null, null, null, "USER", 0, 0, null);
		// With ISO-8859-1 as the server encoding, each character of "café" takes one byte.
		connection.setConnectionInfo(new ConnectionInfo(0, "ISO-8859-1", false));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutStream out = new OutStream(bytes, null);
		out.setConnection(connection);
		SysListProxy.writeHeader(out.wire, new byte[] { 'Y', '1' });
		SysListProxy.setString(out.wire, "caf\u00e9");
		out.send(0);
		// The string adds 4 bytes, one per character; in UTF-8 the é would take two.
		assertEquals(4 + 2 + 1 + 4 + 4, bytes.size());

		InStream in = new InStream(new ByteArrayInputStream(bytes.toByteArray()), null);
		in.setConnection(connection);
		in.readHeader();
		assertEquals("caf\u00e9", SysListProxy.getString(in.wire));
	}
}
