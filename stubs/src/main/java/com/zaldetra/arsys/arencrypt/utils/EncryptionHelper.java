/*
 * Stand-in for the AR server client API's encryption helper. The server's encryption cannot be
 * had, so no value counts as encrypted and decrypt always fails.
 */
package com.zaldetra.arsys.arencrypt.utils;

import com.zaldetra.arsys.arencrypt.AREncryptionException;

public class EncryptionHelper {

	public static boolean validateEncryptionPrefix(String value) {
		return false;
	}

	public static boolean isEncrypted(String value) {
		return false;
	}

	public static String decrypt(String value, boolean serverSide) throws AREncryptionException {
		throw new AREncryptionException("Decryption is not available in the stand-in");
	}
}
