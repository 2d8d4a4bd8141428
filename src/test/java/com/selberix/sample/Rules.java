/*
 * Sample class holding overloads, names that differ only in case, long names and underscored
 * constants, for the gateway's naming rules during proxy generation.
 */
package com.selberix.sample;

/** Overloads and names that proxy generation has rules for. */
public class Rules {
	/**
	 * Without its underscores this name is 33 characters long.
	 */
	public static final int A_PARAMETER_NAME_LONGER_THAN_THIRTYONE = 1;
	public static final int SHORT_NAME = 2;

	public int size;
	public int Size;

	public int pick(int a) {
		return a;
	}

	public int pick(int a, int b) {
		return a + b;
	}

	public void value() {
	}

	public void Value() {
	}

	public void value(int a) {
	}

	public static void fill(int[] values) {
	}

	/**
	 * This name and the next share their first 31 characters.
	 */
	public void methodWithAVeryLongNameNumberOne() {
	}

	public void methodWithAVeryLongNameNumberOnly() {
	}
}
