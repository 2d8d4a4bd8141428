package com.selberix.gateway;

/**
 * A failure of the gateway itself, as opposed to one raised by the Java code it calls.
 */
public class GatewayException extends Exception {
	public GatewayException(String message) {
		super(message);
	}
}
