/*
 * Stand-in for the AR server client API's encryption failure.
 */
package com.zaldetra.arsys.arencrypt;

public class AREncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public AREncryptionException(String message) {
		super(message);
	}
}
