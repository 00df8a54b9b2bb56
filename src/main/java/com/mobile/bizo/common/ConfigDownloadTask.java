/*
 * An AsyncTask that fetches one config text from the first address that answers, splits it into
 * entries and reports them through a listener. Addresses are either given directly or read from
 * the first list file that returns lines, with defaults as a fallback. The text holds blocks
 * separated by blank lines, and each line in a block is "key=value". downloadFile lets the manager
 * fetch extra files from within these callbacks on the same worker thread. Every listener callback
 * except onFinished runs in doInBackground.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConfigDownloadTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private String[] configAdresses;
	private ConfigDataManager.ConfigListsAddresses configListsAddresses;
	private ConfigDownloadListener listener;
	/**
	 * Reset at the start of each run, and set to the address whose text was used.
	 */
	private String downloadededConfigAddress;
	/**
	 * A leading byte-order mark is stripped so it does not stick to the first key or address.
	 */
	private static final String UTF8_BOM = "\uFEFF";

	public ConfigDownloadTask(Context context, String[] configAdresses, ConfigDownloadListener listener) {
		this(context, listener);
		this.configAdresses = configAdresses;
	}
	
	public ConfigDownloadTask(Context context, ConfigDataManager.ConfigListsAddresses configListsAddresses, ConfigDownloadListener listener) {
		this(context, listener);
		this.configListsAddresses = configListsAddresses;
	}

	private ConfigDownloadTask(Context context, ConfigDownloadListener listener) {
		super();
		this.context = context;
		this.listener = listener;
		
		// The listener is required because the callbacks invoke it without checking for null.
		if(listener == null)
			throw new IllegalArgumentException("ConfigDownloadListener cannot be null");
	}

	public String getDownloadededConfigAddress() {
		return downloadededConfigAddress;
	}
	
    @Override
    protected Void doInBackground(Void... arg0) {
    	downloadededConfigAddress = null;
    	String[] addresses = obtainConfigAddresses();
    	String configString = null;
    	
    	// Addresses are tried in order, and any non-null body wins. Here an empty body counts as a
    	// success, unlike for list files.
    	for (String address : addresses) {
    		configString = downloadConfigAsString(address);
    		if (configString != null) {
    			downloadededConfigAddress = address;
    			break;
    		}
		}
    	
    	if (configString != null) {
			// A listener returning true takes over the raw text, and parsing and
			// onEntriesDownloaded are skipped.
			if(!listener.onConfigDownloaded(this, configString)) {
				List<Map<String, String>> entries = parseConfigString(configString);
				listener.onEntriesDownloaded(this, entries);
			}
    	} else {
    		listener.onConfigDownloadingFailed(this);
    	}
        
        return null;
    }
	
	private String[] obtainConfigAddresses() {
		if (configListsAddresses != null) {
			
			List<String> shuffledAddresses = new ArrayList<String>(Arrays.asList(configListsAddresses.listsAddresses));
			if(configListsAddresses.shuffleListsAddresses)
				Collections.shuffle(shuffledAddresses);
			
			String[] foundAddresses = null;
			for(String address : shuffledAddresses) {
				String configString = removeUTF8Bom(downloadConfigAsString(address));
				// An empty or whitespace-only body counts as no response, so the search continues.
				String[] configAddresses = configString != null && !configString.trim().isEmpty() ? configString.split("\n") : new String[] {};
				
				if(configAddresses.length > 0) {
					foundAddresses = configAddresses;
					break;
				}
			}
			
			if(foundAddresses == null)
				foundAddresses = configListsAddresses.defaultConfigAddresses;
			
			// A null default array becomes an empty one, so doInBackground tries no address and
			// reports failure.
			List<String> addressesAsList = new ArrayList<String>(Arrays.asList(foundAddresses != null ? foundAddresses : new String[0]));
			if(configListsAddresses.shuffleConfigAddresses)
				Collections.shuffle(addressesAsList);
			
			return addressesAsList.toArray(new String[addressesAsList.size()]);
		} else {
			return configAdresses;
		}
	}
	
	/**
	 * Returns the whole body, or null on any exception. The 5-second connect and read timeouts
	 * bound each attempt, and every line is re-terminated with "\n".
	 */
	private String downloadConfigAsString(String address) {
		BufferedReader reader = null;
		String result = null;

		try {
			URLConnection con = (new URL(address)).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.connect();

			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			result = sb.toString();
		} catch (Exception e) {
			Log.e("getConfigAsString", "error", e);
		} finally {
			try {
				reader.close();
			} catch (Throwable t) {
			}
		}

		return result;
	}

	protected List<Map<String, String>> parseConfigString(String configString) {
		List<Map<String, String>> configEntries = new ArrayList<Map<String, String>>();

		try {
			configString = removeUTF8Bom(configString);
			// Multiline mode splits at each line that is empty or holds only whitespace. For
			// example, "a=1\nb=2\n\nc=3\n" gives the blocks "a=1\nb=2\n" and "\nc=3\n".
			String[] entries = configString.split("(?m)^\\s*$");
			for (String entry : entries) {
				if (entry.isEmpty()) {
					continue;
				}
				Map<String, String> parsedEntry = parseEntry(entry);
				configEntries.add(parsedEntry);
			}
		} catch (Exception e) {
			Log.d("parseConfigString", "general error: " + e);
		}

		return configEntries;
	}

	private Map<String, String> parseEntry(String entry) {
		String[] lines = entry.split("[\r\n]+");
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			try {
				String[] parameter = line.split("=", 2);
				result.put(parameter[0].trim().toLowerCase(Locale.US), parameter[1].trim());
			} catch (Throwable t) {
				Log.d("parseConfigString", "cannot parse line: " + line, t);
			}
		}

		return result;
	}
	
	private String removeUTF8Bom(String text) {
		if(text == null || !text.startsWith(UTF8_BOM))
			return text;
		
		return text.substring(1);
	}

	/**
	 * Returns true when the body was fully written, or when the listener declined it and the
	 * destination was left untouched. On failure a partly written destination is deleted.
	 */
	public boolean downloadFile(String address, File destination, FileDownloadListener listener) {
		boolean success = false;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(address);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			// listener declined the download, the existing file is kept and treated as success
			if(listener != null && !listener.onConnectionOpened(this, connection)) {
				success = true;
				return success;
			}
			
			// download the file
			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(destination);

			byte data[] = new byte[10240];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();	
			input.close();

			success = true;		
		} catch (Exception e) {
			Log.e("ConfigDownloadTask", "downloadFile exception " + e.toString());
		} finally {
			try {
				input.close();
			} catch(Throwable t) {}
			
			try {
				output.close();
			} catch(Throwable t) {}
		}
		
		if(!success && destination != null)
			destination.delete();
		
		return success;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(listener != null)
			listener.onFinished(ConfigDownloadTask.this);
	}

	public static interface ConfigDownloadListener {
		public void onFinished(ConfigDownloadTask downloadTask);
		public void onEntriesDownloaded(ConfigDownloadTask downloadTask, List<Map<String, String>> entries);
		public boolean onConfigDownloaded(ConfigDownloadTask downloadTask, String configData);
		public void onConfigDownloadingFailed(ConfigDownloadTask downloadTask);
	}
	
	public static interface FileDownloadListener {
		/**
		 * Returning false skips reading the body, and downloadFile then counts the call as a
		 * success.
		 */
		public boolean onConnectionOpened(ConfigDownloadTask downloadTask, URLConnection connection);
	}
}
