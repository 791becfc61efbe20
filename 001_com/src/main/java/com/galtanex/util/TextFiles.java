/*
 * Reads a whole text file into a list of lines without their terminators, using the default
 * charset. Any IOException from opening or reading goes to the caller.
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
		while((line = br.readLine()) != null) {
			result.add(line);
		}
		br.close();
		reader.close();
		
		return result;
	}
}
