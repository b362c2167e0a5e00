/*
 * Captures the app's current log output as one string by running logcat once in dump mode (-d) and
 * reading all of its standard output. Production builds add the Info level to the app filter spec.
 * Any read failure yields an empty string, and the logcat process is destroyed either way.
 */
package com.telnetec.obiwan.frameworks.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

public class SysLogReader {
	public static String getLatestLog() {
		StringBuilder logBuilder = new StringBuilder();		
		String log;
		char[] lineRead = new char[128];		
		
		Process proc = null;
		InputStreamReader reader = null;
		
		try {
			String logcatCommand = "logcat -d -v time com.telnetec.obiwan:I";
			
			if(!Constants.BUILD_TYPE_PROD)
				logcatCommand = "logcat -d -v time com.telnetec.obiwan";
			
			proc = Runtime.getRuntime().exec(logcatCommand);
			InputStream inputStream = proc.getInputStream();
			reader = new InputStreamReader(inputStream);
			
			// Reads in 128-char chunks until read returns -1 at end of stream, appending only the
			// readCount chars actually filled each time.
			int readCount = reader.read(lineRead);
			
			while(-1 != readCount) {
				logBuilder.append(lineRead, 0, readCount);
				
				readCount = reader.read(lineRead);				
			} // while
			
			log = logBuilder.toString();
			
		} catch (IOException e) {	
			Timber.e(e, "Error reading log");			
			log = "";
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Timber.e(e, "Error closing log reader");
				}
			}
			if(proc != null)
				proc.destroy();
		}
		
		return log;
	}
}
