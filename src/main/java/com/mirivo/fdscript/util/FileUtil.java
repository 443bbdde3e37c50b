/*
 * Reads a whole text file into one string, line by line, adding a newline after every line
 * whatever terminator it had, so an empty file gives an empty string.
 */
package com.mirivo.fdscript.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileUtil {

    public static String readFileAsString(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader( new FileReader(filePath));
        String line = null;
        StringBuffer  results = new StringBuffer();
        while( ( line = reader.readLine() ) != null ) {
            results.append( line ).append( "\n" );
        }
        reader.close();
        return results.toString();
    }
}
