/*
 * Stand-in for the AR server client API's password-field rule: only the reserved password field
 * (102) holds an encrypted value.
 */
package com.zaldetra.arsys.arencrypt;

public class PasswordFieldEncryption {

	public PasswordFieldEncryption(boolean serverSide) {
	}

	public boolean isEncryptionNeededField(int fieldId) {
		return fieldId == 102;
	}
}
