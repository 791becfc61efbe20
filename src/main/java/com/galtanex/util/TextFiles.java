/*
 * Reads a whole text file into a list of its lines, in order and without line terminators; a
 * missing or unreadable file throws IOException to the caller.
 */
package com.galtanex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TextFiles {
	public static List<String> readLines(File file) throws IOException {
    	FileReader reader = new FileReader(file);
    	BufferedReader br = new BufferedReader(reader);
    	List<String> result = new ArrayList<String>();
    	
		String line;
		try {
			while((line = br.readLine()) != null) {
				result.add(line);
			}
		} finally {
			// The readers are closed whether or not reading succeeds.
			br.close();
			reader.close();
		}
		
		return result;
	}
}
