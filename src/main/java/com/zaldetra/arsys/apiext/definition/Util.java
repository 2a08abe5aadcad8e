/*
 * File helpers of the definition tools.
 */
package com.zaldetra.arsys.apiext.definition;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class Util {

    /**
     * Opens a text file for reading in the given charset, or in the platform default when it is
     * null.
     */
    public static BufferedReader openFile(String fileName, String charset) throws IOException {
	Charset cs = charset == null ? Charset.defaultCharset() : Charset.forName(charset);
	return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), cs));
    }
}
