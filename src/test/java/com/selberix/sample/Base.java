/*
 * A sample class whose describe method builds its text from the public name field.
 */
package com.selberix.sample;

public class Base {
	public String name = "base";

	public String describe() {
		return "I am " + name;
	}
}
