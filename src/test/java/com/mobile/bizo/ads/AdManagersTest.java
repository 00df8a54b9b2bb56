/*
 * Runs the library's ad managers inside a live app under Robolectric and checks what they report
 * when ads fail or go stale. The tests cover fullscreen ad picking with event logging, async
 * interstitial callbacks, replacing a stale ready ad on resume, app-open gating, and a downloaded
 * native-ad config merged into a list adapter. Each test starts an AppDriver and advances it with
 * run(ms) between calls, so queued load results arrive before the asserts. Analytics events are
 * read back from the FirebaseAnalytics log tag, not from the managers.
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.server.FileServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The library's ad managers over the ad service stand-in (every load ends with no fill). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class AdManagersTest {

	/**
	 * Keeps the second space-separated word of each message logged under the FirebaseAnalytics
	 * tag, which the tests compare with event names such as adFailedToLoad_fullscreen_admob; a
	 * message with no space would throw ArrayIndexOutOfBoundsException.
	 */
	private static List<String> analyticsEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
			events.add(item.msg.split(" ")[1]);
		}
		return events;
	}

	/**
	 * Appends a short word for each of the three overridden callbacks, in call order, so a test
	 * can assert the exact sequence; other callbacks are not recorded.
	 */
	private static AdCallback recorder(final List<String> calls) {
		return new AdManager.AdmobCallback() {
			@Override
			public void onAdFailedToLoad(IAdManager adManager) {
				calls.add("failed");
			}

			@Override
			public void onTimeoutReached(IAdManager adManager) {
				calls.add("timeout");
			}

			@Override
			public void onAdOpened(IAdManager adManager) {
				calls.add("opened");
			}
		};
	}

	@Test
	public void firstAvailableAdWithNoFillShowsNothingAndLogsEachFailure() {
		AppDriver app = new AppDriver().run(500);
		AdManager interstitial = new AdManager(app.activity, "interstitial-unit");
		AdmobRewardedAdManager rewarded = new AdmobRewardedAdManager(app.activity, "rewarded-unit");
		// Lets both managers finish their first loads, which end with no fill, before asking for
		// an available ad.
		app.run(100);
		assertNull(AdHelper.getFirstAvailableAd(interstitial, rewarded));
		EventLoggingAdCallback logging = new EventLoggingAdCallback(app.activity, "fullscreen", true, true, true, true, true, true, true);
		assertFalse(AdHelper.showFirstAvailableAd(logging, interstitial, rewarded));
		app.run(100);
		// the interstitial reports at once that none is ready; the rewarded manager loads again and reports its failure
		assertEquals(Arrays.asList("adFailedToLoad_fullscreen_admob", "adFailedToLoad_fullscreen_admob"), analyticsEvents());
		// Even after the rewarded manager's second load, both are still empty.
		assertNull(AdHelper.getFirstAvailableAd(interstitial, rewarded));
	}

	@Test
	public void asyncInterstitialReportsLoadFailureOnceAndNoTimeout() {
		AppDriver app = new AppDriver().run(500);
		AdManager interstitial = new AdManager(app.activity, "interstitial-unit", null, false);
		List<String> calls = new ArrayList<String>();
		// Waits up to 3000 ms for an ad, and the run of 5000 ms goes past that limit, yet only
		// "failed" is recorded, so a load failure must end the wait without a later timeout
		// callback.
		interstitial.showFullscreenAdAsync(3000, (AdManager.AdmobCallback) recorder(calls));
		app.run(5000);
		assertEquals(Arrays.asList("failed"), calls);
		assertFalse(interstitial.isFullscreenAdShowed());
	}

	@Test
	public void aReadyInterstitialThatWentStaleIsReplacedOnResume() {
		AppDriver app = new AppDriver().run(500);
		// One-element array so the anonymous subclass can read a clock that the test moves
		// forward.
		final long[] now = {System.currentTimeMillis()};
		// Makes InterstitialAd loads succeed here; the finally block turns this off so other tests
		// still see no fill.
		InterstitialAd.fillForTest(true);
		try {
			AdManager interstitial = new AdManager(app.activity, "interstitial-unit") {
				@Override
				protected long getCurrentTimeMs() {
					return now[0];
				}
			};
			app.run(100);
			assertTrue(interstitial.isAdReady());
			// Moves the clock 51 minutes past the load, which the manager counts as stale, as the
			// next assert shows.
			now[0] += 51 * 60 * 1000;
			assertTrue(interstitial.isAdStale());
			// The ad is both ready and stale here; after onResume and a short run, isAdStale is
			// false again.
			interstitial.onResume();
			app.run(100);
			assertFalse(interstitial.isAdStale());
		} finally {
			InterstitialAd.fillForTest(false);
		}
	}

	@Test
	public void appOpenAdWithNoFillIsNotShownOnStart() {
		AppDriver app = new AppDriver().run(500);
		AppOpenAdmobManager appOpen = new AppOpenAdmobManager((AppLibraryApp) app.activity.getApplication(), "app-open-unit", true);
		app.run(100);
		// Nothing loaded, so showAdIfAvailable returns false, and the manager still has no ad
		// afterwards.
		assertFalse(appOpen.showAdIfAvailable(null));
		app.run(100);
		assertFalse(appOpen.isAdAvailable());
		// a portrait-only manager is not shown in the landscape app at all
		assertFalse(new AppOpenAdmobManager((AppLibraryApp) app.activity.getApplication(), "app-open-unit", false).showAdIfAvailable(null));
	}

	@Test
	public void nativeAdsConfigDownloadedAndComposedIntoTheList() throws Exception {
		// Serves a temporary directory over HTTPS so the manager downloads its config and icon as
		// it would from a remote host.
		File root = Files.createTempDirectory("native").toFile();
		FileServerStandIn server = new FileServerStandIn(root);
		try {
			String home = "https://" + server.getAddress();
			new File(root, "native").mkdirs();
			// Two config entries separated by a blank line; only the first has a textPL value, and
			// the second names this app's own package.
			Files.write(new File(root, "native/config.txt").toPath(), ("text=Words\ntextPL=Słówka\nicon=" + home + "/native/icon.png\npackage=com.example.words\n\n"
					+ "text=Self\nicon=" + home + "/native/icon.png\npackage=com.mobile.bizo.fiszki\n").getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			Files.write(new File(root, "native/icon.png").toPath(), png.toByteArray());
			Context context = RuntimeEnvironment.getApplication();
			NativeAdsManager manager = new NativeAdsManager(context, 1, new String[] {home + "/native/config.txt"});
			final List<Object> done = new ArrayList<Object>();
			manager.downloadDataAsync(new ConfigDataManager.ConfigDataListener() {
				public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager m, List<Map<String, String>> entries) {
					return entries;
				}

				public void onConfigEntriesPersisted(ConfigDataManager m, List<Map<String, String>> entries) {
					done.add(entries);
				}

				public void onConfigDownloadingFailed(ConfigDataManager m) {
					done.add("failed");
				}
			});
			// Polls for up to 15 s, idling the main looper on each pass so that listener callbacks
			// posted to it can run.
			long end = System.currentTimeMillis() + 15000;
			while (done.isEmpty()) {
				if (System.currentTimeMillis() > end) fail("timed out");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			NativeExpressAdapter<String> adapter = new NativeExpressAdapter<String>(context, new ArrayList<String>(Arrays.asList("a", "b", "c")),
					new NativeExpressAdapter.NativeAdsConfig(1, 10, 2, AdSize.BANNER, "native-unit"), manager, new NativeAdsComposer()) {
				@Override
				public View getNonAdItemView(String item, int position, View convertView, ViewGroup parent) {
					TextView view = new TextView(getContext());
					view.setText(item);
					return view;
				}
			};
			// Three items plus one ad row give four rows: the ad sits at position 1 and item "c"
			// moves to position 3.
			assertEquals(4, adapter.getCount());
			View ad = adapter.getView(1, null, null);
			// The pl locale set by the class's @Config selects the textPL value of the first
			// entry.
			assertEquals("Słówka", ((TextView) ad.findViewById(R.id.native_title)).getText().toString());
			assertEquals(View.VISIBLE, ad.findViewById(R.id.native_icon).getVisibility());
			assertEquals("c", ((TextView) adapter.getView(3, null, null)).getText().toString());
		} finally {
			// Stops the server even when an assert fails.
			server.stop();
		}
	}
}
