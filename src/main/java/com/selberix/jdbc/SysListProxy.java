/*
 * Reading and writing share one SysList: each getter takes the item at position and moves position
 * on by one, so a message must be read in the order it was written, while each setter appends at
 * the end. Getters turn the item into text and, for numbers, into a BigDecimal, so a Long, a
 * Double and a numeric String read alike. Setters narrow what they append to Long, Double, String,
 * byte[], null or UNDEFINED, the kinds that OutStream tags.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Reads and writes the items of a SysList passed as Object. The host sends a number either as
 * a number or as text, so the number getters take both and getString takes a number too. A
 * null or undefined item reads as null (as 0 or false for a primitive).
 */
public class SysListProxy {

	public static Object createSysList() {
		return new SysList();
	}

	/** Empties the list and sets its header. */
	public static void writeHeader(Object list, byte[] header) {
		SysList sysList = (SysList) list;
		// Position goes back to 0 along with the items, so a reused list is read from its start;
		// the header is cloned so that the caller's array can change later without touching this
		// message.
		sysList.items.clear();
		sysList.position = 0;
		sysList.header = header.clone();
	}

	private static Object next(Object list) throws IOException {
		SysList sysList = (SysList) list;
		// Position only moves when there is an item, and reading past the end throws rather than
		// giving null, so a short message is never taken for a null argument.
		if (sysList.position >= sysList.items.size())
			throw new IOException("Read past the end of the message");
		return sysList.items.get(sysList.position++);
	}

	private static String text(Object list) throws IOException {
		Object item = next(list);
		// A Long 42 becomes "42" and a Double 2.5 becomes "2.5", which the number getters parse
		// back; a Double such as 1.0E10 also parses, since BigDecimal takes the exponent.
		return (item == null || item == SysList.UNDEFINED) ? null : item.toString();
	}

	private static BigDecimal number(Object list) throws IOException {
		String text = text(list);
		// Trimmed first, so " 12 " parses; text that is not a number throws NumberFormatException.
		return text == null ? null : new BigDecimal(text.trim());
	}

	private static void add(Object list, Object item) {
		((SysList) list).items.add(item);
	}

	public static String getString(Object list) throws IOException {
		return text(list);
	}

	/** The name of the host server's encoding, as sent in CONNECT. */
	public static String readServerEncoding(Object list) throws IOException {
		return text(list);
	}

	public static Integer getIntegerWrapper(Object list) throws IOException {
		BigDecimal n = number(list);
		// intValue drops the fraction and keeps the low 32 bits: "3.7" gives 3 and "4294967297"
		// gives 1.
		return n == null ? null : n.intValue();
	}

	public static int getInteger(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? 0 : n.intValue();
	}

	public static Long getLongWrapper(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? null : n.longValue();
	}

	public static long getLong(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? 0 : n.longValue();
	}

	public static Short getShortWrapper(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? null : n.shortValue();
	}

	public static short getShort(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? 0 : n.shortValue();
	}

	public static Double getDoubleWrapper(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? null : n.doubleValue();
	}

	public static double getDouble(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? 0 : n.doubleValue();
	}

	public static Float getFloatWrapper(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? null : n.floatValue();
	}

	public static float getFloat(Object list) throws IOException {
		BigDecimal n = number(list);
		return n == null ? 0 : n.floatValue();
	}

	/** A boolean is sent as 1 or 0; "true" and "false" are taken too. */
	public static Boolean getBooleanWrapper(Object list) throws IOException {
		String text = text(list);
		if (text == null)
			return null;
		text = text.trim();
		// Only the words true and false are checked before the number parse, so "2" and "-1" give
		// true, "0" and "0.0" give false, and another word such as "yes" throws
		// NumberFormatException.
		return text.equalsIgnoreCase("true")
				|| (!text.equalsIgnoreCase("false") && new BigDecimal(text).signum() != 0);
	}

	public static boolean getBoolean(Object list) throws IOException {
		Boolean b = getBooleanWrapper(list);
		return b != null && b;
	}

	public static byte[] getByte(Object list) throws IOException {
		// One byte read as a number: 300 becomes (byte) 300, which is 44, in a one-element array.
		return new byte[] { (byte) getInteger(list) };
	}

	public static Date getSQLDate(Object list) throws IOException {
		String text = text(list);
		// Date.valueOf takes yyyy-[m]m-[d]d, the form that setSQLDate writes with toString, and
		// throws IllegalArgumentException for other text.
		return text == null ? null : Date.valueOf(text);
	}

	public static Time getSQLTime(Object list) throws IOException {
		String text = text(list);
		return text == null ? null : Time.valueOf(text);
	}

	public static Timestamp getSQLTimestamp(Object list) throws IOException {
		String text = text(list);
		return text == null ? null : Timestamp.valueOf(text);
	}

	/** Reads back n raw bytes that concatenate appended. */
	public static byte[] getByteArray(Object list, int n) throws IOException {
		// copyOf cuts a longer item to n bytes and pads a shorter one with zeros; an item that is
		// not a byte[] fails the cast.
		return Arrays.copyOf((byte[]) next(list), n);
	}

	public static void setString(Object list, String value) {
		add(list, value);
	}

	public static void setInteger(Object list, int value) {
		// int, short, boolean and byte all go out as Long, the only integer kind OutStream tags.
		add(list, (long) value);
	}

	public static void setIntegerWrapper(Object list, Integer value) {
		add(list, value == null ? null : (Object) value.longValue());
	}

	public static void setLong(Object list, long value) {
		add(list, value);
	}

	public static void setLongWrapper(Object list, Long value) {
		add(list, value);
	}

	public static void setShort(Object list, short value) {
		add(list, (long) value);
	}

	public static void setShortWrapper(Object list, Short value) {
		add(list, value == null ? null : (Object) value.longValue());
	}

	public static void setDouble(Object list, double value) {
		add(list, value);
	}

	public static void setDoubleWrapper(Object list, Double value) {
		add(list, value);
	}

	public static void setFloat(Object list, float value) {
		// Through the float's decimal text, so 0.1f goes out as 0.1 rather than the widened
		// 0.10000000149011612.
		add(list, Double.valueOf(Float.toString(value)));
	}

	public static void setFloatWrapper(Object list, Float value) {
		add(list, value == null ? null : Double.valueOf(value.toString()));
	}

	public static void setBoolean(Object list, boolean value) {
		add(list, value ? 1L : 0L);
	}

	public static void setBooleanWrapper(Object list, Boolean value) {
		add(list, value == null ? null : (Object) (value ? 1L : 0L));
	}

	public static void setByte(Object list, byte[] value) {
		// Only the first element is sent, so the array needs at least one.
		add(list, (long) value[0]);
	}

	public static void setSQLDate(Object list, Date value) {
		add(list, value == null ? null : value.toString());
	}

	public static void setSQLTime(Object list, Time value) {
		add(list, value == null ? null : value.toString());
	}

	public static void setSQLTimestamp(Object list, Timestamp value) {
		add(list, value == null ? null : value.toString());
	}

	public static void setUndefined(Object list) {
		add(list, SysList.UNDEFINED);
	}

	public static void setNull(Object list) {
		add(list, null);
	}

	/** Appends raw bytes. */
	public static void concatenate(Object list, byte[] bytes) {
		add(list, bytes);
	}
}
