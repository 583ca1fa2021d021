package com.cyveno.pub.base;

/**
 * Raised by the services and DAOs; a FLException, so the tree methods declared with FLException
 * pass it on.
 */
public class AppException extends FLException {
	public AppException(String message) {
		super(message);
	}
}
