package com.mobile.bizo.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

/**
 * Collects key/value strings and attaches them, with a prefix on each key, to the next silent ACRA
 * report.
 */
public class AcraLogger {
	protected final Map<String, String> customLogs = Collections.synchronizedMap(new HashMap<String, String>());
	protected final String customDataPrefix;
	
	/**
	 * length of begin/end of data that will be saved in report if some data value is longer than threshold,
	 * if one of those values is 0 then feature of limiting length of data will be disabled
	 */
	protected int maxCustomDataStartLength = 0;
	protected int maxCustomDataEndLength = 0;
	
	public AcraLogger(String customDataPrefix) {
		this.customDataPrefix = customDataPrefix;
	}
	
	public void setMaxCustomDataLength(int maxCustomDataStartLength, int maxCustomDataEndLength) {
		this.maxCustomDataStartLength = maxCustomDataStartLength;
		this.maxCustomDataEndLength = maxCustomDataEndLength;
	}
	
	public void putCustomData(String key, String value) {
		customLogs.put(key, value);
	}
	
	public void putCustomData(String key, Object value) {
		putCustomData(key, String.valueOf(value));
	}
	
	public void clearCustomData() {
		customLogs.clear();
	}
	
	public void sendReport(Throwable applicationException) {
		// A synchronized map still needs this lock held while iterating over it.
		synchronized (customLogs) {
			for (Map.Entry<String, String> logEntry : customLogs.entrySet()) {
				String data = logEntry.getValue();
				// Trimming applies only when both limits are positive. With 10 and 5, a 40-char
				// value becomes its first 10 chars, " ...... " and its last 5 chars.
				if(data != null && maxCustomDataStartLength > 0 && maxCustomDataEndLength > 0 && data.length() > maxCustomDataStartLength + maxCustomDataEndLength) {
					data = data.substring(0, maxCustomDataStartLength) + " ...... " + data.substring(data.length() - maxCustomDataEndLength, data.length());
				}
				
				// Values stay set on the global ACRA reporter after the report is sent;
				// clearCustomData does not remove them there.
				ACRA.getErrorReporter().putCustomData(customDataPrefix + logEntry.getKey(), data);
			}
		}
		
		ACRA.getErrorReporter().handleSilentException(applicationException);
	}
	
	/**
	 * Saves all stored custom data entries into text file
	 * 
	 * @param logFile - file to which data will be saved, if file exists then it is overwritten
	 * @return true on success, false otherwise
	 */
	public boolean dumpCustomLogs(File logFile) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(logFile);
			// Holding the lock keeps other threads from changing the map while it is written out.
			synchronized (customLogs) {
				for (Map.Entry<String, String> logEntry : customLogs.entrySet()) {
					writer.write(logEntry.getKey() + "=" + logEntry.getValue() + "\n");
				}
			}
			writer.flush();
			return true;
		} catch(IOException exception) {

		} finally {
			try {
				if(writer != null) {
					writer.close();
				}
			} catch(Exception exception) {}
		}

		return false;
	}
}
