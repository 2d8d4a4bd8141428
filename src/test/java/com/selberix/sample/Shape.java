package com.selberix.sample;

/**
 * Interface that Circle implements through sides, so it appears in Circle's super list.
 */
public interface Shape {
	int sides();
}
