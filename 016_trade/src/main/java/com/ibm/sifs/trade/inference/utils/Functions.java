/*
 * Reads a whole file into one UTF-8 string and turns an empty path into an IOException.
 */
package com.ibm.sifs.trade.inference.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Functions {
	public static String convertJSONFileToString(String filename)
			throws IOException {
		// A null filename throws NullPointerException here, not IOException.
		if (filename.length() > 0) {
			File file = new File(filename);
			try {
				String result = FileUtils.readFileToString(file, "utf-8");
				return result;
			} catch (IOException e) {
				throw e;
			}
		} else {
			IOException ioEx = new IOException("Invalid filepath :" + filename);
			throw ioEx;
		}
	}
}
