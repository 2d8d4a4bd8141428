package com.selberix.gateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what Java code prints while System.out or System.err points at it, so that the
 * text can be sent back to the host with the reply of the call that printed it.
 */
public class JGPrintStream extends PrintStream {
	private ByteArrayOutputStream collected;

	public JGPrintStream() {
		this(new ByteArrayOutputStream());
	}

	private JGPrintStream(ByteArrayOutputStream collected) {
		super(collected, true);
		this.collected = collected;
	}

	public synchronized boolean wasWrittenTo() {
		flush();
		return collected.size() > 0;
	}

	/** The text collected since the last call; the collection is emptied. */
	public synchronized String getWire() {
		flush();
		String text = collected.toString();
		collected.reset();
		return text;
	}
}
