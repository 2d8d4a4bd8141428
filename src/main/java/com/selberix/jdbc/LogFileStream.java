package com.selberix.jdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The gateway's log file: each call appends one line.
 */
public class LogFileStream {
	private PrintStream file;

	public LogFileStream(String fileName) throws IOException {
		file = new PrintStream(new FileOutputStream(fileName, true), true, "UTF-8");
	}

	public synchronized void logApi(String line) {
		file.println(line);
	}
}
