/*
 * Stand-in for the AR server client API's char-set table: maps a Java encoding name to the code
 * set name that a definition file's char-set header carries.
 */
package com.zaldetra.arsys.artranscode;

import java.nio.charset.Charset;

public class ARCharSet {

	public static String getServerKnownCodeSet(String javaEncoding) {
		try {
			return Charset.forName(javaEncoding).name();
		} catch (RuntimeException e) {
			return javaEncoding;
		}
	}
}
