/*
 * Checks the app library's dialogs and screens as a running MainActivity shows them in
 * Robolectric: their texts, the choices they store and the activities or toasts they start. Each
 * test starts the app through start() or its own AppDriver, after address() has pointed
 * AppLibraryApp.HOMECLOUD_IP at a local file server whose root is a temp directory. serve() writes
 * files under that root for the library to download, and waitFor lets downloads and key checks
 * finish by running the main looper between short real sleeps. The server and its root sit in
 * static fields, so once created they are reused by later tests in the same sandbox, along with
 * any files already served.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.key.server.KeyServerStandIn;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.moreapps.MoreAppsFragment;
import com.mobile.bizo.rating.InAppRatingManager;
import com.mobile.bizo.server.FileServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The app library's screens as MainActivity (its activity chain) or the library's own activity
 * shows them; managed dialogs run as on Android (ManagedDialogsShadow). The library makes
 * its config addresses from HOMECLOUD_IP once per process and keeps its config managers per
 * process, so this class runs in a Robolectric sandbox (an app process) of its own, which the
 * extra instrumented package asks for, and points HOMECLOUD_IP at the file server before the app
 * first starts there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi", instrumentedPackages = "com.mobile.bizo.server")
public class AppLibraryScreensTest {
	/**
	 * Null until the first address() call, which also copies this server's address into
	 * HOMECLOUD_IP.
	 */
	private static FileServerStandIn fileServer;
	/**
	 * Directory the file server serves; serve() resolves paths such as
	 * "zmasowany/more_apps/config.txt" against it.
	 */
	private static File serverRoot;

	/**
	 * address() must run before the app does, because the library reads HOMECLOUD_IP only once per
	 * process.
	 */
	private static AppDriver start() throws IOException {
		address();
		return new AppDriver().run(3000);
	}

	@Test
	public void upgradeDialogUnlockTriesTheKeyAtTheKeyServerWhichRefusesIt() throws IOException {
		KeyServerStandIn keyServer = new KeyServerStandIn();
		// Set before the app starts, so the unlock request goes to this key server;
		// getRequestCount then shows that exactly one request reached it.
		KeyModuleTask.KEY_SERVER_URL = keyServer.getUrl();
		AppDriver app = start();
		AlertDialog upgrade = app.activity.showUpgradeToFullVersionWithUnlockDialog("unlock_item", false, null, "fiszki");
		// The expected list holds the title, the message and the three button labels, in the order
		// dialogTexts returns them.
		assertEquals(Arrays.asList("Full version", "Buy the full version to unlock everything.\n\nIf you have an unlock key, you can enter it instead.",
				"Unlock", "Cancel", "Buy"), app.dialogTexts());

		// The neutral button opens the key entry dialog, and run(100) gives it time to appear
		// before app.dialog() fetches it.
		upgrade.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		app.run(100);
		AlertDialog unlock = (AlertDialog) app.dialog();
		// find skips views that are not visible, so index 0 is the first visible EditText in the
		// dialog.
		find(unlock.getWindow().getDecorView(), EditText.class).get(0).setText("ABCD-1234");
		unlock.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The key check answers off the main thread, so the test polls for the toast instead of
		// asserting right after the click.
		waitFor(app, () -> ShadowToast.getLatestToast() != null);
		assertEquals(1, keyServer.getRequestCount());
		// MainActivity's own batchUnlockFailReason hides the library's, so the key server's answer is reported.
		assertEquals(app.activity.getString("unlock_key_error"), ShadowToast.getTextOfLatestToast());
		keyServer.stop();
	}

	@Test
	public void cookiesInfoIsShownUntilAccepted() throws IOException {
		AppDriver app = start();
		// True on the first call because nothing has been accepted yet; once OK has been clicked
		// the stored flag makes the second call return false.
		assertTrue(app.activity.showCookiesInfoDialogIfNecessary());
		assertEquals(Arrays.asList("This app stores settings on your device and shows ads.", "OK"), app.dialogTexts());
		((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(100);
		assertTrue(AppLibraryActivity.isCookiesAccepted(app.activity));
		assertFalse(app.activity.showCookiesInfoDialogIfNecessary());
	}

	@Test
	public void consentIsAskedOnlyInTheListedCountries() throws IOException {
		AppDriver app = start();
		// The country comes from the SIM country of the TelephonyManager shadow; JP and US give
		// false and PL and EE give true, and with JP the cookies dialog is not shown at all.
		shadowOf(app.activity.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("JP");
		assertFalse(app.activity.showCookiesInfoDialogIfNecessary());
		assertFalse(AppLibraryActivity.isGDPRRequired(app.activity));
		shadowOf(app.activity.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("US");
		assertFalse(AppLibraryActivity.isGDPRRequired(app.activity));
		shadowOf(app.activity.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("PL");
		assertTrue(AppLibraryActivity.isGDPRRequired(app.activity));
		shadowOf(app.activity.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("EE");
		assertTrue(AppLibraryActivity.isGDPRRequired(app.activity));
	}

	@Test
	public void userAgeDialogStoresTheChosenAge() throws IOException {
		AppDriver app = start();
		// OK with no row chosen only shows a toast and leaves the dialog open.
		assertTrue(app.activity.showUserAgeDialogIfNecessary());
		app.run(100);
		AlertDialog dialog = (AlertDialog) app.dialog();
		assertEquals(Arrays.asList("How old are you?", "18 or older", "16 to 17", "12 to 15", "7 to 11", "6 or younger", "OK"), app.dialogTexts());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Please choose your age.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// Row 1 is the second choice, "16 to 17", which is stored as UserAge._16_17.
		shadowOf(find(dialog.getWindow().getDecorView(), ListView.class).get(0)).performItemClick(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(AppLibraryActivity.UserAge._16_17, AppLibraryActivity.getUserAge(app.activity));
		assertFalse(app.activity.showUserAgeDialogIfNecessary());
	}

	@Test
	public void ageTermsDialogStoresAgeAndConsent() throws IOException {
		AppDriver app = start();
		assertTrue(app.activity.showAgeTermsDialogIfNecessary());
		Dialog dialog = app.dialog();
		assertTrue(dialog instanceof AgeTermsDialog);
		// Rejecting before an age is picked is refused with a toast.
		dialog.findViewById(R.id.ageterms_reject).performClick();
		assertEquals("Please choose your age first.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// After the teen choice, reject closes the dialog, stores _12_15, marks GDPR as accepted
		// and leaves personalized ads refused.
		dialog.findViewById(R.id.ageterms_age_teen).performClick();
		dialog.findViewById(R.id.ageterms_reject).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(AppLibraryActivity.UserAge._12_15, AppLibraryActivity.getUserAge(app.activity));
		assertTrue(AppLibraryActivity.isGDPRAccepted(app.activity));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(app.activity));
		assertFalse(app.activity.showAgeTermsDialogIfNecessary());
	}

	@Test
	@Config(application = OnboardingApp.class)
	public void onboardingPagerGoesThroughItsPagesAndClosesOnItsLastNextForGood() throws IOException {
		// This test cannot use start() because it needs OnboardingActivity, so it calls address()
		// itself first, for the same HOMECLOUD_IP reason.
		address();
		AppDriver app = new AppDriver(OnboardingActivity.class).run(3000);
		assertTrue(app.activity.showOnboardingDialogIfNecessary());
		app.run(500);
		Dialog dialog = app.dialog();
		// The first page shows the menu_more title, the loading text and only Next; the second
		// adds Back, and its Next closes the dialog and stores the shown flag.
		assertEquals(Arrays.asList("More apps", "Loading…", "Next"), app.dialogTexts());

		dialog.findViewById(R.id.onboarding_next).performClick();
		app.run(1000);
		assertEquals(Arrays.asList("Privacy policy", "Full version", "Back", "Next"), app.dialogTexts());
		dialog.findViewById(R.id.onboarding_next).performClick();
		app.run(500);
		assertFalse(dialog.isShowing());
		assertTrue(AppLibraryActivity.isOnboardingShowed(app.activity));
		assertFalse(app.activity.showOnboardingDialogIfNecessary());
	}

	/** An app of the library's that turns the onboarding on in its remote config defaults. */
	public static class OnboardingApp extends com.mobile.bizo.fiszki.FiszkiApp {
		@Override
		public boolean isFirebaseRemoteConfigEnabled() {
			// Enabled so the defaults below are read.
			return true;
		}

		@Override
		protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
			// The one default turns the onboarding on, so showOnboardingDialogIfNecessary returns
			// true in this app.
			return Map.of(AppLibraryApp.FCM_ONBOARDING_ENABLED_KEY, true);
		}
	}

	/** Its activity, with two onboarding pages. */
	public static class OnboardingActivity extends com.mobile.bizo.fiszki.MainActivity {
		@Override
		public OnboardingDialog createOnboardingDialog() {
			// Each page's two string ids give the title and text the onboarding test expects on
			// that page.
			return new OnboardingDialog(this, new OnboardingDialog.Page[] {
					new OnboardingDialog.Page(R.drawable.et, 0, R.string.menu_more, R.string.loading),
					new OnboardingDialog.Page(R.drawable.v2art, 0, R.string.privacy_policy, R.string.upgrade_dialog_title) });
		}
	}

	@Test
	public void permissionRequestRunsItsCallbackAndTheSnackbarLeadsToTheSettings() throws IOException {
		AppDriver app = start();
		// MainActivity asks for storage as it starts; that request must be answered first so the
		// next started activity read is the notifications request.
		answerPermissionRequest(app, false); // the storage request of MainActivity's start
		List<String> calls = new ArrayList<>();
		// False while the permission is missing: the request is launched and "allowed" is added
		// only once it is answered.
		assertFalse(app.activity.requestNotificationsPermissionOrRun(() -> calls.add("allowed"), () -> calls.add("denied")));
		assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, answerPermissionRequest(app, true));
		assertEquals(Arrays.asList("allowed"), calls);
		// Once granted, the callback runs at once and the call returns true; the null denial
		// callback is never reached.
		assertTrue(app.activity.requestNotificationsPermissionOrRun(() -> calls.add("allowed at once"), null));
		assertEquals(Arrays.asList("allowed", "allowed at once"), calls);

		// run(1000) lets the snackbar show; its message and its "Grant" action are the only
		// visible TextViews under content, in that order.
		assertTrue(app.activity.showPermissionNeededSnackbar(Manifest.permission.CAMERA, "The camera is needed."));
		app.run(1000);
		View content = app.activity.findViewById(android.R.id.content);
		assertEquals(Arrays.asList("The camera is needed.", "Grant"), texts(find(content, TextView.class)));
		find(content, TextView.class).get(1).performClick();
		Intent settings = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.mobile.bizo.fiszki", settings.getDataString());
	}

	@Test
	public void inAppReviewIsNotOfferedWithoutThePlayStore() throws IOException {
		AppDriver app = start();
		// Robolectric has no Play Store, so preparation never completes and launchRating stores no
		// last shown time.
		InAppRatingManager rating = new InAppRatingManager();
		rating.prepareAsync(app.activity);
		app.run(100);
		assertFalse(rating.isPrepared());
		rating.launchRating(app.activity);
		assertFalse(app.activity.getSharedPreferences("inapprating_preferences", 0).contains("inapprating_last_shown_time"));
	}

	@Test
	public void adsWindowShowsTheDownloadedAdAtMostTwiceInTenMinutes() throws IOException {
		// The config holds key=value lines, with the banner URL built on the file server's
		// address; it is served before the app starts.
		serve("zmasowany/more_apps/ads_config.txt", "link=market://details?id=com.example.quiz\npackage=com.example.quiz\n"
				+ "banner=https://" + address() + "/zmasowany/more_apps/quiz.png\ntext=Try the quiz app\n");
		// A 300-pixel-wide banner, so the width checked later proves the downloaded image is the
		// one shown.
		serve("zmasowany/more_apps/quiz.png", png(300, 100));
		AppDriver app = start();
		List<Object> persisted = new ArrayList<>();
		// persistedListener adds each persisted entry, or the string "failed" on failure, so the
		// wait ends on either outcome.
		assertTrue(AdsWindowActivity.downloadAdsAsync(app.activity.getApplication(), persistedListener(persisted)));
		waitFor(app, () -> !persisted.isEmpty());
		assertEquals(1, persisted.size());

		List<String> events = new ArrayList<>();
		assertTrue(app.activity.showFullscreenAd(new AdCallback() {
			@Override
			public void onAdOpened(IAdManager adManager) {
				events.add("opened");
			}

			@Override
			public void onAdClicked(IAdManager adManager) {
				events.add("clicked");
			}

			@Override
			public void onAdClosed(IAdManager adManager) {
				events.add("closed");
			}
		}));
		app.run(100);
		assertEquals(Arrays.asList("Try the quiz app", "Close", "Install"), app.dialogTexts());
		ImageView banner = app.dialog().findViewById(R.id.ads_image);
		assertEquals(300, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

		// Registers a store activity for market: VIEW intents so the Install click has an activity
		// to start.
		AppLibraryHelpersTest.installActivity(app.activity, "com.example.store", Intent.ACTION_VIEW, null).addDataScheme("market");
		app.dialog().findViewById(R.id.ads_install).performClick();
		app.run(100);
		assertEquals("market://details?id=com.example.quiz", shadowOf(app.activity).getNextStartedActivity().getDataString());
		assertEquals(Arrays.asList("opened", "clicked", "closed"), events);
		// A second ad window is allowed right after the fullscreen ad and a third is refused.
		assertTrue(app.activity.showAdsWindow());
		assertFalse(app.activity.showAdsWindow());
	}

	@Test
	public void moreAppsScreenAndFragmentShowTheDownloadedApps() throws IOException {
		// A single banner 240 pixels wide, so both the screen and the fragment should show exactly
		// [240].
		serve("zmasowany/more_apps/config.txt", "link=market://details?id=com.example.words\npackage=com.example.words\n"
				+ "banner=https://" + address() + "/zmasowany/more_apps/words.png\n");
		serve("zmasowany/more_apps/words.png", png(240, 60));
		AppDriver app = start();
		List<Object> persisted = new ArrayList<>();
		assertTrue(MoreAppsActivity.downloadMoreAppsAsync(app.activity.getApplication(), persistedListener(persisted)));
		waitFor(app, () -> !persisted.isEmpty());
		assertEquals(1, persisted.size());

		// Built after the download has been persisted, so the screen reads the saved entry.
		MoreAppsActivity screen = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
		assertEquals("More apps", ((TextView) screen.findViewById(R.id.more_apps_title)).getText().toString());
		List<ImageView> banners = find(screen.findViewById(R.id.more_apps_bannersLayout), ImageView.class);
		assertEquals(Arrays.asList(240), bannerWidths(banners));
		AppLibraryHelpersTest.installActivity(screen, "com.example.store", Intent.ACTION_VIEW, null).addDataScheme("market");
		banners.get(0).performClick();
		assertEquals("market://details?id=com.example.words", shadowOf(screen).getNextStartedActivity().getDataString());

		MoreAppsFragment fragment = new MoreAppsFragment();
		// commitNow creates the fragment's view at once, so getView is not null below; its title
		// shows in capitals, unlike the screen's.
		app.activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertEquals("MORE APPS", ((TextView) fragment.getView().findViewById(R.id.more_apps_title)).getText().toString());
		assertEquals(Arrays.asList(240), bannerWidths(find(fragment.getView().findViewById(R.id.more_apps_bannersLayout), ImageView.class)));
	}

	/** Plays the system's permission screen: answers the activity's pending request, returns what it asked for. */
	private static String[] answerPermissionRequest(AppDriver app, boolean grant) {
		// The request arrives as a started activity, so a request must be pending, or the intent
		// read here is null.
		Intent request = shadowOf(app.activity).getNextStartedActivity();
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Granting in the application shadow as well lets later permission checks see the grant,
		// which is why the second notifications call returns true.
		if (grant) shadowOf(app.activity.getApplication()).grantPermissions(names);
		shadowOf(app.activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		return names;
	}

	/**
	 * The BitmapDrawable cast requires every banner to hold a bitmap; its width is the served
	 * PNG's width, for example 240.
	 */
	private static List<Integer> bannerWidths(List<ImageView> banners) {
		List<Integer> widths = new ArrayList<>();
		for (ImageView banner : banners) {
			widths.add(((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		}
		return widths;
	}

	private static ConfigDataManager.ConfigDataListener persistedListener(final List<Object> persisted) {
		return new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
				// Returns the entries unchanged, so every downloaded entry is persisted.
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
				persisted.addAll(entries);
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager manager) {
				persisted.add("failed");
			}
		};
	}

	/**
	 * Creates the server at most once, on the first call, and reports the same address to later
	 * calls.
	 */
	private static String address() throws IOException {
		if (fileServer == null) {
			serverRoot = Files.createTempDirectory("homecloud").toFile();
			fileServer = new FileServerStandIn(serverRoot);
			AppLibraryApp.HOMECLOUD_IP = fileServer.getAddress();
		}
		return fileServer.getAddress();
	}

	private static void serve(String path, String text) throws IOException {
		serve(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void serve(String path, byte[] content) throws IOException {
		address();
		File file = new File(serverRoot, path);
		// Creates nested folders such as zmasowany/more_apps; writing again to the same path
		// replaces the file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/**
	 * A blank ARGB bitmap encoded as PNG, where only its width and height matter to the checks.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Lets background work (downloads, key checks) finish while the main looper runs. */
	private static void waitFor(AppDriver app, BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			app.run(50);
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Walks the tree depth first in child order, parent before children, and skips a whole subtree
	 * whose root is not visible, so indexes such as get(1) follow on-screen order.
	 */
	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) return found;
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	private static List<String> texts(List<TextView> views) {
		List<String> texts = new ArrayList<>();
		for (TextView view : views) texts.add(view.getText().toString());
		return texts;
	}
}
