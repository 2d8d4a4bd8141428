/*
 * Sample class that the gateway tests generate proxies for and call from the host. It has public
 * fields, overloaded constructors and methods, array and object results, printed output, a thrown
 * exception and a close method counted in a static field.
 */
package com.selberix.sample;

import com.selberix.sample.geo.Point;

/** A class for proxy generation and Java object calls from the host. */
public class Circle extends Base implements Shape {
	public static final int UNIT = 1;
	/**
	 * Shared by all instances: close increments it and closedCount reads it.
	 */
	private static int closed = 0;

	public int radius;
	public Point center;
	public Point[] marks;

	public Circle() {
	}

	public Circle(int radius) {
		this.radius = radius;
	}

	public Circle(int radius, Point center) {
		this.radius = radius;
		this.center = center;
	}

	public int sides() {
		return 0;
	}

	public static int closedCount() {
		return closed;
	}

	public long grow(long by) {
		// Returns the new radius; the compound assignment narrows the long sum back to int.
		return radius += by;
	}

	public long grow(long by, long times) {
		return radius += by * times;
	}

	/**
	 * scale has a double and a long overload, so an int argument widens to both.
	 */
	public double scale(double factor) {
		return radius * factor;
	}

	public long scale(long factor) {
		return radius * factor;
	}

	public int distanceTo(Point point) {
		// Uses the center field, so a Circle made without a center throws NullPointerException
		// here.
		return Math.abs(point.x - center.x) + Math.abs(point.y - center.y);
	}

	public Point moved(int dx) {
		return new Point(center.x + dx, center.y);
	}

	public Point[] originAndCenter() {
		return new Point[] { new Point(0, 0), center };
	}

	public int[] doubled(int[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = 2 * values[i];
		return result;
	}

	public String[] greetings(String[] names) {
		String[] result = new String[names.length];
		for (int i = 0; i < names.length; i++)
			result[i] = "hi " + names[i];
		return result;
	}

	public void shout(String text) {
		System.out.println(text.toUpperCase());
	}

	public void fail(String message) {
		throw new IllegalStateException(message);
	}

	/**
	 * Prints the radius, so a host that gets the output back can tell which object was closed.
	 */
	public void close() {
		closed++;
		System.out.println("closed " + radius);
	}
}
