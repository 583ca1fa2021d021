package com.cyveno.pub.base;

/**
 * Checked exception of the org-structure library, carrying a message.
 */
public class FLException extends Exception {
	public FLException(String message) {
		super(message);
	}
}
