/*
 * Downloads configuration entries (string maps) in the background, optionally fetches one extra
 * file per configured key for each entry, stores the surviving entries in SharedPreferences and
 * reads them back in index order. downloadConfigurationAsync builds a ConfigDownloadTask whose
 * listener, on the worker thread, passes the parsed entries to onEntriesDownloaded. There each
 * entry goes through downloadAdditionalData, the kept entries go to the caller's
 * onConfigEntriesObtained, and saveInSharedPreferences wipes the store, moves temp files into
 * place and writes keys of the form "ID=<index>_<key>". fromSharedPreferences rebuilds the list
 * from that key scheme. downloadInProgress is raised before the task starts and lowered in
 * onFinished.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ConfigDataManager {
	/**
	 * Used as the config URLs only when configListsAddresses is null.
	 */
	protected String[] configAddresses;
	protected Context context;
	private static final String ID_PREFIX = "ID=";
	private static final String ID_SEPARATOR = "_";

	/**
	 * When non-null this takes precedence over configAddresses, and the config URLs are read from
	 * list files first.
	 */
	protected ConfigListsAddresses configListsAddresses;
	
	/**
	 * Each configuration is applied to every downloaded entry, in list order. Callers add
	 * configurations through the getter, which returns this live list.
	 */
	protected List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new LinkedList<AdditionalDataDownloadConfiguration>();
	protected String sharedPreferencesName;
	
	/**
	 * Raised before the task is executed and lowered in the task's onFinished callback, whether
	 * the download succeeded or failed.
	 */
	protected boolean downloadInProgress;
	protected boolean disableNotification;

	public ConfigDataManager(Context context, String[] configAddresses, String sharedPreferencesName) {
		this(context, configAddresses, true, sharedPreferencesName);
	}

	/**
	 * The shuffle works on a copy, so the caller's array keeps its order and only this manager's
	 * array is randomized.
	 */
	public ConfigDataManager(Context context, String[] configAddresses, boolean shuffleAddresses, String sharedPreferencesName) {
		super();
		this.context = context;
		
		if (shuffleAddresses) {
			List<String> shuffledAddresses = new ArrayList<String>(Arrays.asList(configAddresses));
			Collections.shuffle(shuffledAddresses);
			configAddresses = shuffledAddresses.toArray(new String[shuffledAddresses.size()]);
		}
		
		this.configAddresses = configAddresses;
		this.sharedPreferencesName = sharedPreferencesName;
	}
	
	/**
	 * No plain address array is stored here, so createConfigDownloadTask always takes the lists
	 * path for managers built this way.
	 */
	public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String sharedPreferencesName) {
		super();
		this.context = context;
		this.configListsAddresses = configListsAddresses;
		this.sharedPreferencesName = sharedPreferencesName;
	}

	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}
	
	protected SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
	}

	public void downloadConfigurationAsync(final ConfigDataListener listener) {
		ConfigDownloadTask task = createConfigDownloadTask(new ConfigDownloadTask.ConfigDownloadListener() {
			
			// Set only after entries were parsed, filtered and saved. It stays false when the
			// download fails, so onFinished then reports nothing as persisted.
			private boolean downloadSuccessful;
			private List<Map<String, String>> persistedEntries = new ArrayList<Map<String, String>>();
			
			@Override
			public void onEntriesDownloaded(ConfigDownloadTask downloadTask, List<Map<String, String>> entries) {
				persistedEntries = ConfigDataManager.this.onEntriesDownloaded(downloadTask, entries, listener);
				downloadSuccessful = true;
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDownloadTask downloadTask) {
				Log.e("ConfigDataManager", "Downloading config has failed");
				if(listener != null)
					listener.onConfigDownloadingFailed(ConfigDataManager.this);
			}

			@Override
			public void onFinished(ConfigDownloadTask downloadTask) {
				// onFinished arrives through the task's onPostExecute, after the worker-thread
				// callbacks, so the persisted list is complete by the time it is passed on.
				downloadInProgress = false;
				if(listener != null && downloadSuccessful)
					listener.onConfigEntriesPersisted(ConfigDataManager.this, persistedEntries);
			}

			// Returning false makes the task parse the raw text itself and call
			// onEntriesDownloaded.
			@Override
			public boolean onConfigDownloaded(ConfigDownloadTask downloadTask, String configData) {
				return false;
			}
		});
		
		// Raised before execution so isDownloadInProgress reports true as soon as this method
		// returns.
		downloadInProgress = true;
		AsyncTaskHelper.executeAsyncTaskParallel(task);
	}
	
	/**
	 * Runs on the task's worker thread. Entries whose extra data failed are dropped, then the
	 * listener may replace the list, and whatever it returns is both saved and returned.
	 */
	protected List<Map<String, String>> onEntriesDownloaded(ConfigDownloadTask downloadTask, List<Map<String, String>> entries, final ConfigDataListener listener)
	{
		List<Map<String, String>> filteredList = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : entries) {
			if(downloadAdditionalData(downloadTask, entry))
				filteredList.add(entry);
		}
		
		if(listener != null) {
			filteredList = listener.onConfigEntriesObtained(ConfigDataManager.this, filteredList);
		}
		
		// Clearing first keeps stale keys from an older, longer config out of the store. For
		// example, 3 old entries followed by 2 new ones would otherwise leave the ID=2_* keys
		// behind, and fromSharedPreferences would still return 3 entries.
		saveInSharedPreferences(filteredList, true);
		return filteredList;
	}
	
	private ConfigDownloadTask createConfigDownloadTask(ConfigDownloadTask.ConfigDownloadListener listener) {
		ConfigDownloadTask task;
		if(configListsAddresses != null)
			task = new ConfigDownloadTask(context, configListsAddresses, listener);
		else
			task = new ConfigDownloadTask(context, configAddresses, listener);
		
		return task;
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}
	
	public void setDownloadInProgress(boolean downloadInProgress) {
		this.downloadInProgress = downloadInProgress;
	}
	
	public boolean isDisableNotification() {
		return disableNotification;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}

	/**
	 * Returns true when every configuration either found an up-to-date file, downloaded one, or
	 * accepted its failure through onDownloadingError. A successful file's path is written into
	 * the entry under "<key>_filepath".
	 */
	protected boolean downloadAdditionalData(ConfigDownloadTask downloadTask, Map<String, String> configEntry) {
		for (final AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
			boolean success = false;
			final String address = configEntry.get(config.keyWithAddress);
			// With a null address the name lookup fails inside getDownloadDestinationFile, which
			// then returns a random name in the download directory.
			File existingFile = config.getDownloadDestinationFile(address);
			File tempDownloadFile = null;
			if(config.isExistingFileUpToDateBeforeConnection(existingFile, config.getFileToDownloadedChecksum(configEntry), configEntry)) {
				success = true;
			} else if (address != null) {
				tempDownloadFile = config.getTempDownloadDestinationFile(address);
				success = downloadTask.downloadFile(address, tempDownloadFile, new ConfigDownloadTask.FileDownloadListener() {
					@Override
					public boolean onConnectionOpened(ConfigDownloadTask downloadTask, URLConnection connection) {
						// Declining the connection when the sizes match makes downloadFile return
						// true without writing the temp file.
						return !config.isExistingFileUpToDate(connection, config.getDownloadDestinationFile(address));
					}
				});
			}
			
			if(success) {
				// This may be a temp path that was never written when the connection was declined.
				// moveTempFilesToDestinationFiles later overwrites the label with the destination
				// path if that file exists.
				File finalDownloadFile = tempDownloadFile != null ? tempDownloadFile : existingFile;
				configEntry.put(config.getDownloadFilePersistanceLabel(), finalDownloadFile.getAbsolutePath());
			} else {
				// A false result stops processing this entry at once, so later configurations are
				// skipped and the entry is dropped.
				if(!config.onDownloadingError(configEntry))
					return false;
			}
		}
		
		return true;
	}

	public void clearPersistedData() {
		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Synchronized together with fromSharedPreferences, so a read cannot see the store between the
	 * clear and the refill. The list position i becomes the stored ID.
	 */
	protected synchronized void saveInSharedPreferences(List<Map<String, String>> configEntries, boolean clearExisting) {
		if(clearExisting)
			clearPersistedData();

		SharedPreferences sharedPreferences = getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (int i = 0; i < configEntries.size(); i++) {
			Map<String, String> data = configEntries.get(i);
			// Temp files are promoted only here, and only for entries that survived the listener's
			// filtering.
			moveTempFilesToDestinationFiles(data);
			saveInSharedPreferences(editor, i, data);
		}
		editor.commit();
	}

	protected void moveTempFilesToDestinationFiles(Map<String, String> configEntry) {
		for (AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
			String address = configEntry.get(config.keyWithAddress);
			File tempFile = config.getTempDownloadDestinationFile(address);
			File destinationFile = config.getDownloadDestinationFile(address);
			if(tempFile.exists()) {
				// The old file is removed first so that the rename replaces it.
				destinationFile.delete();
				tempFile.renameTo(destinationFile);
			} 
			
			// Setting the label here replaces any temp path stored during download with the final
			// location.
			if(destinationFile.exists())
				configEntry.put(config.getDownloadFilePersistanceLabel(), destinationFile.getAbsolutePath());
		}
	}
	
	/**
	 * For example, entry index 1 with key "url" is stored as "ID=1_url".
	 */
	protected void saveInSharedPreferences(SharedPreferences.Editor editor,
			int entryIndex, Map<String, String> configEntry) {
		for (Map.Entry<String, String> entry : configEntry.entrySet()) {
			editor.putString(ID_PREFIX + entryIndex + ID_SEPARATOR + entry.getKey(), entry.getValue());
		}
	}

	public synchronized List<Map<String, String>> fromSharedPreferences() {
		int maxId = -1;
		Map<Integer, Map<String, String>> tempList = new HashMap<Integer, Map<String, String>>();

		for (Map.Entry<String, ?> entry : getSharedPreferences().getAll().entrySet()) {
			// The split happens only at the first separator, so keys that themselves contain
			// underscores survive. For example, "ID=1_image_filepath" becomes "ID=1" and
			// "image_filepath".
			String[] config = entry.getKey().split(ID_SEPARATOR, 2);

			if (!(entry.getValue() instanceof String)) {
				continue;
			}
			if (config.length < 2) {
				continue;
			}
			if (config[0].startsWith(ID_PREFIX)) {
				Map<String, String> configEntry;

				// Text after the prefix must be an integer, or parseInt throws.
				int id = Integer.parseInt(config[0].substring(ID_PREFIX.length()));
				if (tempList.containsKey(id)) {
					configEntry = tempList.get(id);
				} else {
					configEntry = new HashMap<String, String>();
					tempList.put(id, configEntry);
				}
				configEntry.put(config[1], entry.getValue().toString());
				maxId = Math.max(maxId, id);
			}
		}

		// maxId holds the highest ID, starting at -1, so an empty store gives an empty
		// list. For example, IDs 0 and 2 give a list of size 3.
		List<Map<String, String>> configsList = new ArrayList<Map<String, String>>(maxId + 1);
		
		for (int i = 0; i <= maxId; i++) {
			if(tempList.containsKey(i)) {
				configsList.add(i, tempList.get(i));
			} else {
				// Missing IDs become empty maps, so each entry's list position still matches its
				// stored ID.
				configsList.add(i, new HashMap<String, String>());
			}
		}

		return configsList;
	}

	/**
	 * Describes one extra file per entry. keyWithAddress names the entry key whose value is the
	 * file's URL, and files land in downloadDirectory.
	 */
	public static class AdditionalDataDownloadConfiguration {
		/**
		 * The checksum key is keyWithAddress plus "hashmd5". For example, the key "image" expects
		 * its MD5 under "imagehashmd5".
		 */
		public static final String CHECKSUM_SUFFIX = "HashMd5".toLowerCase(Locale.US);
		public final String keyWithAddress;
		public final File downloadDirectory;
		public final boolean predownloadCheckEnabled;
			
		public AdditionalDataDownloadConfiguration(String keyWithAddress, File downloadDirectory, boolean predownloadCheckEnabled) {
			super();
			// Lowercased because ConfigDownloadTask lowercases every parsed key, so lookups in the
			// entry maps match.
			this.keyWithAddress = keyWithAddress.toLowerCase(Locale.US);
			this.downloadDirectory = downloadDirectory;
			this.predownloadCheckEnabled = predownloadCheckEnabled;
		}
		
		public File getDownloadDestinationFile(String address) {
			try {
				String[] split = address.split("/");
				String fileName = split[split.length - 1];
				downloadDirectory.mkdirs();
				return new File(downloadDirectory, fileName);
			} catch(Throwable t) {}
			
			// If something goes wrong with getting final name we return random name in destination directory
			// It is because for temp file we need same directory as for final file
			try { 
				return new File(downloadDirectory, UUID.randomUUID().toString() + ".tmp");
			} catch(Throwable t) {}
			
			return null;
		}
		
		public File getTempDownloadDestinationFile(String address) {
			File final_ = getDownloadDestinationFile(address);
			if(final_ == null)
				return null;
			
			// For example, ".../b.png" gets the temp sibling ".../tmp_b.png".
			return new File(final_.getParentFile(), "tmp_" + final_.getName());
		}
		
		public String getDownloadFilePersistanceLabel() {
			return keyWithAddress + "_filepath";
		}
		
		protected String getFileToDownloadedChecksumLabel() {
			return keyWithAddress + CHECKSUM_SUFFIX;
		}
		
		/**
		 * A missing file has length 0, and an unknown server length is -1. A size match is
		 * therefore required before the download is skipped.
		 */
		public boolean isExistingFileUpToDate(URLConnection connection, File file) {
			return predownloadCheckEnabled && file.length() == connection.getContentLength();
		}
		
		/**
		 * Returns true only when the check is enabled, a checksum was supplied and the existing
		 * file's MD5 matches, ignoring case. If hashing fails the checksum stays null and the
		 * comparison is false, so the file is downloaded.
		 */
		public boolean isExistingFileUpToDateBeforeConnection(File file, String expectedChecksum, Map<String, String> configEntry) {
			if(predownloadCheckEnabled && expectedChecksum != null && file != null && file.exists()) {
				String checksum = null;
				try {
					checksum = HashHelper.calculateMD5(file);
				} catch (IOException e) {
					Log.e("AdditionalDataDownloadConfiguration", "Calculating checksum has failed", e);
				}
				
				return expectedChecksum.equalsIgnoreCase(checksum);
			}
			
			return false;
		}
		
		public String getFileToDownloadedChecksum(Map<String, String> configEntry) {
			return configEntry.get(getFileToDownloadedChecksumLabel());
		}
		
		/**
		 * Called when downloading @param configEntry has failed. If method returns true downloading will be considered successful and
		 * configEntry will be persisted and returned
		 * */
		public boolean onDownloadingError(Map<String, String> configEntry) {
			return false;
		}
	}

	/**
	 * onConfigEntriesObtained and onConfigDownloadingFailed are called on the task's worker
	 * thread, and onConfigEntriesPersisted from onPostExecute. The list returned by
	 * onConfigEntriesObtained is what gets saved.
	 */
	public static interface ConfigDataListener {
		public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager configDataManager, List<Map<String, String>> configEntries);

		public void onConfigEntriesPersisted(ConfigDataManager configDataManager, List<Map<String, String>> persistedConfigEntries);
		
		public void onConfigDownloadingFailed(ConfigDataManager configDataManager);
	}
	
	/**
	 * Each lists address serves a text file of config URLs, one per line. defaultConfigAddresses
	 * is used when no list yields any line. The shorter constructors shuffle both lists.
	 */
	public static class ConfigListsAddresses {

		public final String[] listsAddresses;
		public final String[] defaultConfigAddresses;
		public final boolean shuffleListsAddresses;
		public final boolean shuffleConfigAddresses;
		
		public ConfigListsAddresses(String[] listsAddresses) {
			this(listsAddresses, true, true, new String[0]);
		}
		
		public ConfigListsAddresses(String[] listsAddresses, String[] defaultConfigAddresses) {
			this(listsAddresses, true, true, defaultConfigAddresses);
		}
		
		public ConfigListsAddresses(String[] listsAddresses, boolean shuffleListsAddresses, boolean shuffleConfigAddresses, String[] defaultConfigAddresses) {
			this.listsAddresses = listsAddresses;
			this.shuffleListsAddresses = shuffleListsAddresses;
			this.shuffleConfigAddresses = shuffleConfigAddresses;
			this.defaultConfigAddresses = defaultConfigAddresses;
		}
	}
}
