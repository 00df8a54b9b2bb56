/*
 * Runs in the background to download numbered zip archives of sound resources, unpack each into
 * its own directory and report progress and failures through one notification. onStartCommand
 * rebuilds the archive names and sizes from each non-null intent and uses an action extra to tell
 * a new download from a cancel request or a tapped error notification; of these, only new
 * downloads and cancels are queued for the worker-thread onHandleIntent. The worker fetches a
 * server list, then for each archive tries the servers in random order, streaming the file to
 * private storage, unzipping it and deleting it. The shared cancelled flag is set by a cancel
 * intent and polled while fetching the list and while copying bytes.
 */
package com.mobile.bizo.fiszki;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.fiszki.data.Translation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Service responsible for resources downloading
 */
public class DownloadService extends IntentService {
	/**
	 * The translation keys hold Translation parcelables read by getTranslatedString; the two array
	 * keys hold parallel archive names and sizes.
	 */
	public static final String WRITE_PROBLEM_TRANSLATION = "write_problem_translation";
	public static final String DOWNLOAD_PROBLEM_TICKER_TRANSLATION = "download_problem_ticker_translation";
	public static final String CONNECTION_PROBLEM_TRANSLATION = "connection_problem_translation";
	public static final String DOWNLOAD_TICKER_TRANSLATION = "download_ticker_translation";
	public static final String DOWNLOAD_TITLE_TRANSLATION = "download_title_translation";
	public static final String ZIP_NAMES_ARRAY = "zip_names_array";
	public static final String ZIP_SIZES_ARRAY = "zip_sizes_array";
	
	/**
	 * Int extra holding a DownloadStatus ordinal; when it is absent the intent is treated as a new
	 * download (NONE).
	 */
	private static final String ACTION_TYPE_NAME = "action_type";
	private static final String NOTIFICATION_CHANNEL_ID = "Resources";
	private static final int NOTIFICATION_ID = 1289432;

	/**
	 * Archive name to size, kept in insertion order so archives download in the order the intent
	 * listed them.
	 */
	private Map<String, Integer> zipSizes;

	/**
	 * Bytes downloaded so far across all archives, and the count at the last progress redraw, used
	 * to throttle notification updates.
	 */
	private int downloadProgressOnLastUpdate;
	private int downloadProgress;
	private int allResourcesSize;

	private NotificationManager notificationManager;
	private Notification notification;
	
	/**
	 * Set from onStartCommand and read on the worker thread; a new download request clears it.
	 */
	private boolean cancelled = false;

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startID);
		}

		// Runs for cancel and error intents too, which is why setPendingIntent copies every
		// original extra into those intents.
		recreateZipSizesFromIntent(intent);
		
		int actionType = intent.getIntExtra(ACTION_TYPE_NAME, DownloadStatus.NONE.ordinal());

		if (actionType == DownloadStatus.NONE.ordinal()) {
			cancelled = false;
			super.onStartCommand(intent, flags, startID);
		} else if(actionType == DownloadStatus.CANCELLED.ordinal()) {
			// The running download sees the flag at its next read and stops; the queued cancel
			// intent itself returns at once in onHandleIntent.
			cancelled = true;
			super.onStartCommand(intent, flags, startID);
		} else {
			// Error actions come only from tapping a problem notification: show the translated
			// message, remove the notification and stop without queueing work.
			if (actionType == DownloadStatus.CONNECTION_PROBLEM.ordinal()) {
				Toast.makeText(this, getTranslatedString(CONNECTION_PROBLEM_TRANSLATION, intent), Toast.LENGTH_LONG)
						.show();
				hideNotification();
			} else if (actionType == DownloadStatus.WRITE_PROBLEM.ordinal()) {
				Toast.makeText(this, getTranslatedString(WRITE_PROBLEM_TRANSLATION, intent), Toast.LENGTH_LONG).show();
				hideNotification();
			}
			stopSelf();
		}
		return START_NOT_STICKY;
	}
	
	private void recreateZipSizesFromIntent(Intent intent) {		
		String[] zipNames = intent.getStringArrayExtra(ZIP_NAMES_ARRAY);
		int[] zipSizes = intent.getIntArrayExtra(ZIP_SIZES_ARRAY);
		
		this.zipSizes = new LinkedHashMap<>();
		// Pairs by index up to the shorter array, so extra names or sizes are dropped.
		for(int i = 0; i < Math.min(zipNames.length, zipSizes.length); i++) {
			this.zipSizes.put(zipNames[i], zipSizes[i]);
		}
	}
	
	private String getTranslatedString(String translationNameKey, Intent intent) {
		Translation translator = intent.getParcelableExtra(translationNameKey);
		// Looks up by the upper-cased default language code, e.g. "en" becomes "EN".
		return translator.getTranslation(Locale.getDefault().getLanguage().toUpperCase());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.d("DownloadService", "onHandleIntent");
		if (cancelled) return;
		List<String> serversList = getServersList();
		// A null list here means the fetch was cancelled; a failed fetch falls back to the default
		// servers instead.
		if (serversList == null) return;

		prepareNotification(intent);
		startForeground(NOTIFICATION_ID, notification);

		allResourcesSize = getAllResourcesSize(serversList);

		DownloadStatus status = downloadResources(serversList);
		// Passing false keeps the notification on screen so the final status can replace it or
		// remove it.
		stopForeground(false);

		if (status == DownloadStatus.SUCCESS)
			successNotification();
		else if (status == DownloadStatus.CANCELLED)
			cancelNotification();
		else if (status == DownloadStatus.WRITE_PROBLEM) {
			// Problem cases keep the notification with the error text and point its tap at this
			// service with the error action, which onStartCommand turns into a toast.
			writeProblemNotification(getTranslatedString(DOWNLOAD_PROBLEM_TICKER_TRANSLATION, intent));
			setPendingIntent(DownloadStatus.WRITE_PROBLEM.ordinal(), intent);
		} else if (status == DownloadStatus.CONNECTION_PROBLEM) {
			connectionProblemNotification(getTranslatedString(DOWNLOAD_PROBLEM_TICKER_TRANSLATION, intent));
			setPendingIntent(DownloadStatus.CONNECTION_PROBLEM.ordinal(), intent);
		}
	}

	private DownloadStatus downloadResources(List<String> serversList) {
		downloadProgress = 0;
		downloadProgressOnLastUpdate = 0;
		for (String resourceToDownload : zipSizes.keySet()) {
			DownloadStatus result = DownloadStatus.NONE;
			for (String server : serversList) {
				// Joins server and archive name with exactly one slash.
				result = downloadZip(server + (server.endsWith("/") ? "" : "/") + resourceToDownload,
						resourceToDownload);
				if (result == DownloadStatus.SUCCESS) {
					// The archive name must be numeric before its extension, e.g. "12.zip" unpacks
					// into the directory for 12; any other name makes parseInt throw.
					File writeDir = WordsSoundManager.getZippedSoundsDir(getBaseContext(),
							Integer.parseInt(getNameWithoutExtension(resourceToDownload)));
					
					// A failed unpack removes the partly extracted directory and aborts all
					// remaining archives.
					if (!unzipResource(getFileStreamPath(resourceToDownload), writeDir)) { 
						deleteDirectoryWithContent(writeDir);
						return DownloadStatus.WRITE_PROBLEM;
					} else {
						deleteFile(resourceToDownload);
					}
					break;
				} else {
					// The partial file of a failed attempt is removed before the next server is
					// tried; cancel and write errors stop at once, while a connection problem
					// moves on to the next server.
					deleteFile(resourceToDownload);
					if (result == DownloadStatus.CANCELLED || result == DownloadStatus.WRITE_PROBLEM) {
						return result;
					}
				}
			}
			// A connection problem on the last server tried ends the whole download.
			if (result == DownloadStatus.CONNECTION_PROBLEM) {
				return result;
			}
		}

		return DownloadStatus.SUCCESS;
	}
	
	private String getNameWithoutExtension(String name) {
		// Cuts at the last dot only: "a.b.zip" gives "a.b", and a name without a dot is returned
		// unchanged.
		int dotPosition = name.lastIndexOf(".");
		if(dotPosition == -1) {
			return name;
		}
		
		return name.substring(0, dotPosition);
	}
	
	private int getAllResourcesSize(List<String> serversList) {
		int size = 0;
		for(Integer zipSize : zipSizes.values()) {
			size += zipSize;
		}
		return size;
	}

	private boolean isCancelled() {
		return cancelled;
	}

	private NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		return notificationManager;
	}

	private void prepareNotification(Intent intent) {
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.title, getTranslatedString(DOWNLOAD_TITLE_TRANSLATION, intent));
		contentView.setTextViewText(R.id.text, getTranslatedString(DOWNLOAD_TICKER_TRANSLATION, intent));
		contentView.setImageViewResource(R.id.icon, R.drawable.icon);
		contentView.setProgressBar(R.id.progress, 0, 0, false);

		// Placeholder tap action; setPendingIntent at the end of this method replaces it with the
		// cancel action.
		PendingIntent cancelPendingIntent = PendingIntent.getActivity(this, 0, new Intent(),
				PendingIntent.FLAG_CANCEL_CURRENT | Util.getPendingIntentMutabilityFlag(true));

		// Before Lollipop the app icon itself is the small icon; later versions use a separate
		// notification icon and show the app icon as the large icon.
		boolean usePrivateIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getTranslatedString(DOWNLOAD_TITLE_TRANSLATION, intent)).setContentText(" ")
				.setSmallIcon(usePrivateIcon ? R.drawable.icon : R.drawable.notification_icon)
				.setWhen(System.currentTimeMillis()).setContent(contentView).setContentIntent(cancelPendingIntent);

		if (!usePrivateIcon) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android 8 and later require a channel; creating it again with the same ID does not
		// duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
			mNotificationManager.createNotificationChannel(notificationChannel);
		}

		notification = mBuilder.build();
		updateNotification();

		// Tapping the running notification therefore cancels the download.
		setPendingIntent(DownloadStatus.CANCELLED.ordinal(), intent);
	}

	private void setPendingIntent(int actionType, Intent intent) {
		Intent cancelIntent = new Intent(this, DownloadService.class);
		// Copies all original extras so the new intent still carries the archive names, sizes and
		// translations that onStartCommand reads.
		cancelIntent.putExtras(intent.getExtras());
		cancelIntent.putExtra(ACTION_TYPE_NAME, actionType);
		cancelIntent.setAction(getPackageName() + ".ds_action");
		// A fixed request code with FLAG_UPDATE_CURRENT makes each call replace the previous tap
		// action's extras instead of adding another pending intent.
		PendingIntent cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));

		notification.contentIntent = cancelPendingIntent;
		updateNotification();
	}

	private void successNotification() {
		hideNotification();
	}

	private void cancelNotification() {
		hideNotification();
	}

	private void hideNotification() {
		getNotificationManager().cancel(NOTIFICATION_ID);
	}

	private void problemNotification(String text) {
		// It hides the progress bar while the error text is shown.
		notification.contentView.setViewVisibility(R.id.progress, View.GONE);
		notification.contentView.setTextViewText(R.id.text, text);
		updateNotification();
	}

	private void connectionProblemNotification(String connectionProblem) {
		problemNotification(connectionProblem);
	}

	private void writeProblemNotification(String writeProblem) {
		problemNotification(writeProblem);
	}

	private List<String> getServersList() {
		List<String> servers = null;

		// Tries each list address in turn until one yields a nonempty list; a cancel between
		// attempts aborts with null.
		for (String serverListAddress : Configuration.RESOURCES_SERVERS_LIST_ADDRESSES) {
			servers = downloadServersList(serverListAddress);
			if (servers != null && servers.size() > 0) {
				break;
			}
			if(isCancelled()) {
				return null;
			}
		}

		if (servers == null || servers.size() == 0) {
			servers = Arrays.asList(Configuration.DEFAULT_RESOURCES_SERVERS);
		}

		// Random order spreads downloads over servers, and the shuffled order is also the fallback
		// order used for every archive.
		Collections.shuffle(servers);
		return servers;
	}

	private List<String> downloadServersList(String address) {
		List<String> serversList = new ArrayList<String>();

		BufferedReader bufferedReader = null;
		try {
			URL connectionUrl = new URL(address);
			URLConnection urlConnection = connectionUrl.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();

			// One server per nonempty line.
			bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.length() > 0) {
					serversList.add(line);
				}
			}
		} catch (IOException ex) {
			// Null, like an empty list, makes getServersList move on to the next address.
			serversList = null;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
				}
			}
		}

		return serversList;
	}

	private DownloadStatus downloadZip(String address, String fileName) {
		DownloadStatus result = DownloadStatus.SUCCESS;
		BufferedInputStream bufferedInput = null;
		OutputStream output = null;

		try {
			URL connectionUrl = new URL(address);
			URLConnection urlConnection = connectionUrl.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();

			bufferedInput = new BufferedInputStream(urlConnection.getInputStream());
			output = getBaseContext().openFileOutput(fileName, MODE_PRIVATE);

			byte data[] = new byte[10240];
			int count;
			while ((count = bufferedInput.read(data)) != -1) {
				// Cancel is checked after each read, before the chunk is counted or written, so a
				// cancelled download loses at most that chunk.
				if(isCancelled()) {
					result = DownloadStatus.CANCELLED;
					break;
				}
				downloadProgress += count;
				updateNotificationProgress();

				try {
					output.write(data, 0, count);
				} catch (IOException ex) {
					Logger.i("DownloadService", ex + "");
					result = DownloadStatus.WRITE_PROBLEM;
					break;
				}
			}

			// Flush or close failures also count as write problems.
			try {
				output.flush();
				output.close();
			} catch (IOException ex) {
				Logger.i("DownloadService", ex + "");
				result = DownloadStatus.WRITE_PROBLEM;
			}

			bufferedInput.close();
		} catch (IOException ex) {
			Logger.i("DownloadService", ex + "");
			// Any other IOException, from connecting, reading or opening the output file, is
			// reported as a connection problem.
			result = DownloadStatus.CONNECTION_PROBLEM;
		} finally {
			// Repeats the closes for the exception path; errors here are ignored.
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (IOException ex) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {}
			}
		}
		return result;
	}

	private boolean unzipResource(File zippedPath, File destinationDirectory) {
		boolean result = false;
		
		try {
			ZipFile zippedFile = new ZipFile(zippedPath);
			// Every entry is checked before anything is extracted, so an archive with one entry
			// resolving outside the destination writes nothing.
			for (Object header : zippedFile.getFileHeaders()) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDirectory(destinationDirectory, entryName)) {
					Logger.i("DownloadService", "unzipResource entry outside destination: " + entryName);
					return false;
				}
			}
			zippedFile.extractAll(destinationDirectory.getAbsolutePath());
			result = true;
		} catch (ZipException e) {
			Logger.i("DownloadService", "unzipResource exception: " + e);
		} catch (IOException e) {
			Logger.i("DownloadService", "unzipResource exception: " + e);
		}
		
		return result;
	}

	private boolean isInsideDirectory(File directory, String entryName) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The separator suffix keeps a sibling
		// such as base "sounds1" from matching "sounds12", while an entry like "../x" resolves
		// above the base and fails.
		String basePath = directory.getCanonicalPath();
		String targetPath = new File(directory, entryName).getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private void deleteDirectoryWithContent(File writeDir) {
		if(writeDir.isDirectory()) {
			File[] files = writeDir.listFiles();
			// Recurses depth-first, so each directory is emptied before its own delete.
			for(File file : files) {
				deleteDirectoryWithContent(file);
			}
		}
		writeDir.delete();
	}

	private void updateNotificationProgress() {
		// Redraws only after more than 1% of the total since the last redraw: with 5,000,000 bytes
		// in total the threshold is 50,000, so about every fifth 10 KB chunk.
		if (downloadProgress - downloadProgressOnLastUpdate > allResourcesSize / 100) {
			notification.contentView.setProgressBar(R.id.progress, allResourcesSize, downloadProgress, false);
			updateNotification();
			downloadProgressOnLastUpdate = downloadProgress;
		}
	}

	private void updateNotification() {
		try {
			// Notify failures are logged and swallowed so they do not abort the download.
			getNotificationManager().notify(NOTIFICATION_ID, notification);
		} catch (Exception ex) {
			Logger.w("DownloadService", "updateNotification exception: " + ex);
		}
	}

	/**
	 * Ordinals travel in intents as the action type, so reordering these constants changes what
	 * existing pending intents mean.
	 */
	private enum DownloadStatus {
		SUCCESS, CANCELLED, CONNECTION_PROBLEM, WRITE_PROBLEM, NONE
	}
}
