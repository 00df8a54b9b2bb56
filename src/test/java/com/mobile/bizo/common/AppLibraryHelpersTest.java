/*
 * Tests the app library's helpers from inside a live app activity: EULA package checks, shared
 * preferences read through a provider, share and image-pick intents, network reads and downloads,
 * hashing, bitmap decoding, crash reporters, and several small widgets and utilities. Most tests
 * build an AppDriver to get a real activity. Where an intent must resolve, they first register
 * handler activities through installActivity so that package queries find them. Network tests
 * serve files from a temporary directory and stop the server in a finally block. Crash-reporter
 * tests read their output back from files, shared preferences or the Robolectric log.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.eula.EulaManager;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.Configuration;
import com.mobile.bizo.preferences.MultiPreferences;
import com.mobile.bizo.server.FileServerStandIn;
import com.mobile.bizo.widget.InfoPopup;
import com.mobile.bizo.widget.PrivacyPolicyButton;
import com.mobile.bizo.widget.TintableImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The app library's helpers as an activity of the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppLibraryHelpersTest {

	@Test
	public void packageCheckAcceptsOnlyThisAppsPackage() {
		Activity activity = new AppDriver().activity;
		// Each character of the package name is given as its index in EulaManager.EULA, so only
		// the running app's own package passes.
		assertTrue(new EulaManager(indexesInEula("com.mobile.bizo.fiszki")).isPackageValid(activity));
		assertFalse(new EulaManager(indexesInEula("com.mobile.bizo.other")).isPackageValid(activity));
	}

	/** What an app hands EulaManager: its package name as character positions in the EULA text. */
	private static Integer[] indexesInEula(String text) {
		// A character missing from EULA gets index -1 from indexOf.
		Integer[] indexes = new Integer[text.length()];
		for (int i = 0; i < text.length(); i++) indexes[i] = EulaManager.EULA.indexOf(text.charAt(i));
		return indexes;
	}

	@Test
	public void multiPreferencesReadBackThroughTheProvider() {
		MultiPreferences preferences = new MultiPreferences(new AppDriver().activity, "shared");
		preferences.setString("name", "Ola");
		preferences.setInt("level", 3);
		preferences.setLong("since", 1234567890123L);
		preferences.setBoolean("sound", true);
		assertEquals("Ola", preferences.getString("name", "none"));
		assertEquals(3, preferences.getInt("level", 0));
		assertEquals(1234567890123L, preferences.getLong("since", 0));
		assertTrue(preferences.getBoolean("sound", false));
		// After removal the getter returns its default; clearPreferences does the same for every
		// remaining key.
		preferences.removePreference("name");
		assertEquals("none", preferences.getString("name", "none"));
		preferences.clearPreferences();
		assertEquals(0, preferences.getInt("level", 0));
	}

	@Test
	public void shareOptionsListTheInstalledTargetsInOrder() {
		Activity activity = new AppDriver().activity;
		// Two apps accept image sends; ShareHelper lists the one installed second first, with its
		// own selector icon, so the order is not install order.
		installActivity(activity, "com.facebook.katana", Intent.ACTION_SEND, "image/*");
		installActivity(activity, "com.instagram.android", Intent.ACTION_SEND, "image/*");
		Uri image = Uri.parse("content://com.mobile.bizo.fiszki.provider/image_picker/picture.png");
		List<ShareHelper.ShareOption> options = ShareHelper.getShareOptions(activity, image, "Fiszki", "My score");
		assertEquals(2, options.size());
		assertEquals(R.drawable.share_instagram_selector, options.get(0).resIconId);
		assertEquals("com.instagram.android", options.get(0).intent.getPackage());
		assertEquals("com.facebook.katana", options.get(1).intent.getPackage());
		// The image and the message reach the share intent as EXTRA_STREAM and EXTRA_TEXT.
		assertEquals(image, options.get(1).intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My score", options.get(1).intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void imagePickerOffersGalleryAndCameraWritingThroughTheFileProvider() {
		Activity activity = new AppDriver().activity;
		installActivity(activity, "com.example.gallery", Intent.ACTION_GET_CONTENT, "image/*");
		installActivity(activity, "com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
		// Gallery intent first, then camera; the camera's output URI lies under the given provider
		// authority at a fixed temp file name.
		Intent[] intents = ImagePicker.getPickImageIntents(activity, "com.mobile.bizo.fiszki.provider");
		assertEquals(2, intents.length);
		assertEquals("com.example.gallery", intents[0].getPackage());
		Uri output = intents[1].getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://com.mobile.bizo.fiszki.provider/image_picker_external/imagePickerTemp", output.toString());
		// the chooser's own camera intent writes through the provider too, as a file URI may not leave the app
		Intent camera = ImagePicker.getPickImageChooserIntent(activity, "Pick").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(output, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		Uri picked = Uri.parse("content://com.example.gallery/7");
		// A result carrying data returns that URI; a null result intent falls back to the camera's
		// temp file.
		assertEquals(picked, ImagePicker.getImageUriFromResult(activity, Activity.RESULT_OK, new Intent().setData(picked)));
		assertEquals("imagePickerTemp", ImagePicker.getImageUriFromResult(activity, Activity.RESULT_OK, null).getLastPathSegment());
	}

	@Test
	public void netHelperReadsAndDownloadsFromTheServer() throws IOException {
		AppDriver app = new AppDriver();
		File root = Files.createTempDirectory("files").toFile();
		Files.write(new File(root, "answer.txt").toPath(), "first\nsecond\n".getBytes(StandardCharsets.UTF_8));
		FileServerStandIn server = new FileServerStandIn(root);
		try {
			String base = "https://" + server.getAddress();
			// connectForAnswer drops the served text's trailing newline.
			assertEquals("first\nsecond", NetHelper.connectForAnswer(base + "/answer.txt"));
			List<Long> progress = new ArrayList<>();
			// Progress is reported as 0 at the start and 13 at the end, the byte count of
			// "first\nsecond\n" (5 + 1 + 6 + 1).
			File downloaded = NetHelper.download(app.activity, Uri.parse(base + "/answer.txt"), app.activity.getCacheDir(), null,
					(uri, dest, current, length) -> progress.add(current));
			assertEquals("first\nsecond\n", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
			assertEquals(Arrays.asList(0L, 13L), progress);

			File missing = new File(app.activity.getCacheDir(), "missing.txt");
			try {
				// Downloading a file the server lacks throws IOException and leaves nothing at the
				// destination.
				NetHelper.download(app.activity, Uri.parse(base + "/missing.txt"), missing);
				throw new AssertionError("a missing file downloaded");
			} catch (IOException expected) {
				assertFalse(missing.exists());
			}
		} finally {
			server.stop();
		}
		assertTrue(NetHelper.isOnline(app.activity));
	}

	@Test
	public void hashesKeepTheirLeadingZeros() throws IOException {
		// The expected digest begins with two zero characters, so a hex conversion that dropped
		// leading zeros would give a shorter string.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", HashHelper.calculateMD5("363"));
		File file = File.createTempFile("hash", ".txt");
		Files.write(file.toPath(), "363".getBytes(StandardCharsets.US_ASCII));
		// The file overload must give the same digest as the string overload for the same bytes.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", HashHelper.calculateMD5(file));
		// The standard SHA-256 test vector for "abc".
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", HashHelper.calculateSHA256("abc"));
	}

	@Test
	public void bitmapHelperDecodesALargeImageIntoTheGivenBitmaps() throws Exception {
		Bitmap image = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);

		Bitmap dest = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// A 64x32 image loaded into a 16x16 bitmap comes out 16x8, keeping the 2:1 ratio, with its
		// centre pixel (8,4) red.
		BitmapHelper.loadBitmap(() -> new ByteArrayInputStream(png.toByteArray()), dest);
		assertEquals(Arrays.asList(16, 8, Color.RED), Arrays.asList(dest.getWidth(), dest.getHeight(), dest.getPixel(8, 4)));

		Bitmap tiled = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// With an 8x8 bitmap passed as a third argument, the result comes out 22x11, still 2:1,
		// and is red at its centre (10,5).
		BitmapHelper.loadBitmap(() -> new ByteArrayInputStream(png.toByteArray()), tiled, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertEquals(Arrays.asList(22, 11, Color.RED), Arrays.asList(tiled.getWidth(), tiled.getHeight(), tiled.getPixel(10, 5)));
	}

	@Test
	public void acraLoggerPutsItsDataIntoTheCrashReport() throws Exception {
		Activity activity = new AppDriver().activity;
		AcraLogger logger = new AcraLogger("game_");
		// With limits 4 and 2, a 10-character value keeps its first 4 and last 2 characters around
		// a marker, so abcdefghij is reported as "abcd ...... ij" under the prefixed key
		// game_word.
		logger.setMaxCustomDataLength(4, 2);
		logger.putCustomData("word", "abcdefghij");
		logger.sendReport(new IllegalStateException("bad word"));
		// The report is written into the app's ACRA-approved directory, and exactly one is
		// expected.
		File[] reports = activity.getDir("ACRA-approved", 0).listFiles();
		assertEquals(1, reports.length);
		JSONObject report = new JSONObject(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8));
		assertEquals("abcd ...... ij", report.getJSONObject("CUSTOM_DATA").getString("game_word"));
		assertTrue(report.getString("STACK_TRACE").startsWith("java.lang.IllegalStateException: bad word"));

		File dump = File.createTempFile("custom", ".txt");
		// The dump keeps the full value and the unprefixed key.
		assertTrue(logger.dumpCustomLogs(dump));
		assertEquals("word=abcdefghij\n", new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void crashlyticsLoggersPassTheirDataOn() {
		Activity activity = new AppDriver().activity;
		// Saves the default uncaught-exception handler and restores it in finally, so no handler
		// installed by the loggers outlasts this test.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			LoggerSPCrashlytics logger = new LoggerSPCrashlytics(activity, "crashLog", 10);
			logger.log("level started");
			// Entries are stored under numbered keys starting at LoggerSP_000000, with the message
			// after " : ".
			assertTrue(activity.getSharedPreferences("crashLog", 0).getString("LoggerSP_000000", "").endsWith(" : level started"));
			CrashlyticsLogger reporter = new CrashlyticsLogger("game_");
			reporter.putCustomData("word", "kot");
			// A null throwable still leads to a "non-fatal" entry in the log.
			reporter.sendReport(null);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) logged.add(item.msg);
		assertTrue(logged.toString(), logged.containsAll(Arrays.asList("level started", "game_word=kot", "non-fatal")));
	}

	@Test
	public void infoPopupStaysHiddenOnceDismissed() {
		AppDriver app = new AppDriver();
		InfoPopup popup = new InfoPopup(app.activity);
		// The first call shows the popup and returns true.
		assertTrue(popup.showIfNotHiddenPreviously());
		app.run(100);
		assertTrue(popup.isShowing());
		TextView dismiss = null;
		// Searches every window root for the OK label, since the popup has its own window outside
		// the activity's view tree.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			for (TextView view : AppLibraryScreensTest.find(WindowManagerGlobal.getInstance().getRootView(name), TextView.class)) {
				if (view.getText().toString().equals("OK")) dismiss = view;
			}
		}
		dismiss.performClick();
		assertFalse(popup.isShowing());
		// A new popup reads back the dismissal and declines to show.
		assertFalse(new InfoPopup(app.activity).showIfNotHiddenPreviously());
	}

	@Test
	public void privacyPolicyButtonOpensThePolicyPage() {
		Activity activity = new AppDriver().activity;
		// The handler accepts https VIEW intents so that the button's click resolves to it.
		installActivity(activity, "com.example.browser", Intent.ACTION_VIEW, null).addDataScheme("https");
		PrivacyPolicyButton button = new PrivacyPolicyButton(activity);
		assertEquals("Privacy policy", button.getText().toString());
		button.performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Configuration.PRIVACY_POLICY_PAGE, page.getDataString());
	}

	@Test
	public void tintableImageViewTintsByState() {
		TintableImageView view = new TintableImageView(new AppDriver().activity);
		view.setImageResource(R.drawable.icon);
		// The state list maps pressed to red and every other state to green, and the resulting
		// filter uses SRC_ATOP.
		view.setColorFilter(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} }, new int[] { Color.RED, Color.GREEN }));
		assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
	}

	@Test
	public void progressConverterMapsEachHalfOfTheBar() {
		// Maps 0..10 over the first half of the bar and 10..100 over the second: progress 25 of
		// 100 gives 5, and 75 gives 10 + 0.5 * 90 = 55; valueToProgress inverts both.
		LinearProgressFloatConverter converter = new LinearProgressFloatConverter(0f, 10f, 100f);
		assertEquals(5f, converter.progressToValue(25, 100), 0.001f);
		assertEquals(55f, converter.progressToValue(75, 100), 0.001f);
		assertEquals(75, converter.valueToProgress(55f, 100));
		assertEquals(25, converter.valueToProgress(5f, 100));
	}

	@Test
	public void allRecyclablePoolTakesBackEveryUsedItem() {
		AllRecyclableGenericPool<Object> pool = new AllRecyclableGenericPool<Object>() {
			@Override
			protected Object onAllocatePoolItem() {
				return new Object();
			}
		};
		Object first = pool.obtainPoolItem();
		Object second = pool.obtainPoolItem();
		assertEquals(2, pool.getUsedItemsCount());
		pool.recyclePoolItem(first);
		// Recycling the same item twice does not fail; recycleAllItems then takes back second too,
		// leaving none in use.
		pool.recyclePoolItem(first);
		pool.recycleAllItems();
		assertEquals(0, pool.getUsedItemsCount());
		// The recycled items come back in the order first, second.
		assertEquals(Arrays.asList(first, second), Arrays.asList(pool.obtainPoolItem(), pool.obtainPoolItem()));
	}

	/** Installs an app whose activity handles the action (and the MIME type, when given). */
	static IntentFilter installActivity(Activity activity, String packageName, String action, String mimeType) {
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (mimeType != null) {
			try {
				filter.addDataType(mimeType);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new AssertionError(e);
			}
		}
		packageManager.addIntentFilterForActivity(component, filter);
		return filter;
	}
}
