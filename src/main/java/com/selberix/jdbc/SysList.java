package com.selberix.jdbc;

import java.util.ArrayList;

/**
 * One message between the host server and the gateway: its two header bytes and a list of
 * items, each a String, Long, Double, raw byte[], null or UNDEFINED, with a read position.
 */
public class SysList {

	/** The item of an argument or value that the host left undefined. */
	public static final Object UNDEFINED = new Object() {
		public String toString() {
			return "undefined";
		}
	};

	public byte[] header = new byte[2];
	public ArrayList<Object> items = new ArrayList<Object>();
	public int position = 0;
}
