/*
 * Runs the library's network and background features in a Robolectric sandbox against a local
 * HTTPS file server, whose files come from a temp directory, and against form servers that record
 * each request path and send a fixed reply. Tests write server content, point the library's static
 * addresses at these servers, then either drive WorkManager jobs through the job service or pump
 * the main looper with await until the background result arrives. stopServers undoes per-test
 * changes after each test, while the file server lives for the whole class.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.block.BlockManager;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.FiszkiApp;
import com.mobile.bizo.notifications.FRCNotificationService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionNotificationPublisher;
import com.mobile.bizo.rewards.InstallRewardManager;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.social.InvitesHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.server.FileServerStandIn;
import com.mobile.bizo.mail.MailActivity;
import com.mobile.bizo.rating.RateDialog;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.server.FormServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Library jobs that talk to the maker's servers or run in the background. Its own sandbox (the
 * instrumentedPackages key names one class): the library fixes server addresses when its classes load. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi", instrumentedPackages = "com.mobile.bizo.server.FormServerStandIn")
public class AppLibraryBackgroundTest {
	/* The library makes some config addresses from HOMECLOUD_IP once per process, so this class has a
	 * sandbox (app process) of its own (the instrumented package asks for it) and one file server. */
	private static FileServerStandIn fileServer;
	/**
	 * Temp directory behind the file server; a file at serverRoot/a/b.txt is served at path
	 * /a/b.txt.
	 */
	private static File serverRoot;
	/**
	 * Per-test undo actions, such as stopping form servers or restoring HOMECLOUD_IP; run by
	 * stopServers after each test.
	 */
	private final List<Runnable> stops = new ArrayList<Runnable>();

	private static String home() throws IOException {
		// Started once for the class because fileServer is static, and HOMECLOUD_IP is set right
		// away so that addresses built from it point here.
		if (fileServer == null) {
			serverRoot = Files.createTempDirectory("homecloud").toFile();
			fileServer = new FileServerStandIn(serverRoot);
			AppLibraryApp.HOMECLOUD_IP = fileServer.getAddress();
		}
		return "https://" + fileServer.getAddress();
	}

	private static void serve(String path, byte[] content) throws IOException {
		// Called for its side effect: the server and serverRoot must exist before a file is
		// written.
		home();
		File file = new File(serverRoot, path);
		// Creates the folders of the path first, for example "promo" for "promo/promotion.txt".
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	private static void serve(String path, String text) throws IOException {
		serve(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A promotion active from an hour ago to an hour from now. */
	private static void servePromotion() throws IOException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// Start and end are written in GMT to match the timezone=UTC line of the file.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		// 3600000 ms is one hour, so the promotion window always contains the moment the test
		// runs.
		String start = format.format(new Date(System.currentTimeMillis() - 3600000L));
		String end = format.format(new Date(System.currentTimeMillis() + 3600000L));
		// The hash line is the MD5 of start, end, the lower-case zone and the sku joined with
		// fixed separators, computed with the library's own HashHelper so it matches whatever the
		// download checks.
		serve("promo/promotion.txt", "sku=full\nstart=" + start + "\nend=" + end + "\ntimezone=UTC\ntitle=Sale\ntitlePL=Promocja\ntext=Half price until %end\nhash="
				+ HashHelper.calculateMD5(start + "890asdjk" + end + "xaks09d" + "utc" + "zxvcrpk9" + "full") + "\n");
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 8 ARGB bitmap; the ad button test checks that the loaded icon has this width of
		// 8.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Host part: the system runs the unique work's job (its delay and constraints met) in the job service the
	 * manifest names; returns the state the run ends in, null when the run was replaced by the next one it
	 * scheduled under the same name. */
	private static WorkInfo.State runUniqueWork(String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
		// Exactly one work must exist under the name, or the job picked below would be ambiguous.
		assertEquals(1, infos.size());
		UUID id = infos.get(0).getId();
		// WorkManager's JobScheduler job keeps the work spec id in its extras under
		// EXTRA_WORK_SPEC_ID; matching it to the work's UUID finds the job, and get throws when no
		// such job is pending.
		JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
				.filter(j -> id.toString().equals(j.getExtras().getString("EXTRA_WORK_SPEC_ID"))).findFirst().get();
		// Builds the JobService class the job names, the same one the system would start for it.
		JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
		// Only the job id and extras matter to the service; the other JobParameters fields are
		// left null or false.
		service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
		// The shadow records jobFinished, which the service calls once the work's run is complete.
		await(() -> shadowOf(service).getIsJobFinished());
		// A replaced run has no work info left under its id, which yields null instead of a state.
		return workInfo(id) == null ? null : workInfo(id).getState();
	}

	private static WorkInfo workInfo(UUID id) {
		try {
			return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfoById(id).get();
		} catch (Exception e) {
			// Turns the checked exceptions of Future.get into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	private static List<WorkInfo.State> uniqueWorkStates(String name) throws Exception {
		List<WorkInfo.State> states = new ArrayList<WorkInfo.State>();
		// One state per work currently held under the name, so a list of one ENQUEUED means
		// exactly one queued run.
		for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get()) {
			states.add(info.getState());
		}
		return states;
	}

	private static UUID uniqueWorkId(String name) throws Exception {
		// The first work under the name; a new id after an event shows the work was replaced.
		return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get().get(0).getId();
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Includes every notification posted so far in the test, so counts also prove that nothing
		// new was shown.
		return shadowOf(manager).getAllNotifications();
	}

	/** An app that shows the cross-promotion ad button (its caller). */
	public static class AdButtonApp extends FiszkiApp {
		@Override
		protected boolean isAppAdButtonEnabled() {
			// With the ad button on, the app queues the ad download work when it is started from
			// the launcher.
			return true;
		}
	}

	/** An app with promotions (their caller): a config address, notification data, notifications allowed. */
	public static class PromotionApp extends AppLibraryApp {
		@Override
		protected String[] getPromotionConfigAddresses() {
			// Built on each call, so it uses whatever address home() has put into HOMECLOUD_IP by
			// then.
			return new String[] {"https://" + HOMECLOUD_IP + "/promo/promotion.txt"};
		}

		@Override
		public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
			return new PromotionContentHelper.PromotionNotificationData(new Intent(this, MainActivity.class), R.drawable.invite_notification_icon,
					R.drawable.invite_notification_icon, R.string.invite_used_title, 77);
		}

		/**
		 * Allowing the notification lets the alarm in the promotion test end in a posted
		 * notification.
		 */
		@Override
		public boolean canShowPromotionNotification() {
			return true;
		}
	}

	private static ConfigDataManager.ConfigDataListener recorder(final List<Object> events) {
		return new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
				// Passes the entries through unchanged so the manager persists exactly what it
				// downloaded.
				return entries;
			}

			@Override
			public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
				// A successful download adds the entry list; a failure adds the string "failed",
				// so tests can tell them apart.
				events.add(entries);
			}

			@Override
			public void onConfigDownloadingFailed(ConfigDataManager manager) {
				events.add("failed");
			}
		};
	}

	@After
	public void stopServers() {
		// JUnit runs this after every test, even a failed one, so servers and overridden addresses
		// never leak into the next test.
		for (Runnable stop : stops) stop.run();
	}

	private FormServerStandIn formServer(String reply) throws Exception {
		FormServerStandIn server = new FormServerStandIn(reply);
		// The stop is registered as soon as the server exists, so every server made here is
		// stopped.
		stops.add(server::stop);
		return server;
	}

	/** Runs the main looper until done holds (background threads post their results there). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// A 15000 ms deadline keeps a lost callback from hanging the run; the test fails instead.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Runs the tasks posted to the main looper, where background threads deliver results;
			// the 20 ms sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static EditText editText(View view) {
		// Depth-first search of the view tree for the first EditText; null when there is none.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void type(Dialog dialog, String text) {
		// Types into the first EditText found in the dialog's window, which is the input field of
		// these dialogs.
		editText(dialog.getWindow().getDecorView()).setText(text);
	}

	@Test
	public void lowRatingFeedbackReachesFeedbackServer() throws Exception {
		FormServerStandIn server = formServer("OK");
		// Points the feedback task at this server with the same path, so the recorded request can
		// be compared in full.
		SendFeedbackDBTask.FEEDBACK_ADDRESS = "https://" + server.getAddress() + "/feedbackApp/index.php";
		AppDriver app = new AppDriver().run(500);
		// A one-element array lets the callback lambda hand its result back to the test.
		final SendFeedbackDBTask.FeedbackResult[] result = new SendFeedbackDBTask.FeedbackResult[1];
		app.activity.showRateAndFeedbackDialog(false, app.activity.createFeedbackDatabaseCallback("fiszki", r -> result[0] = r));
		RateDialog rate = (RateDialog) app.dialog();
		// A rating of 2 makes the next dialog the feedback form instead of leaving the flow.
		rate.getRatingBar().setRating(2);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(100);
		AlertDialog feedback = (AlertDialog) app.dialog();
		type(feedback, "Za mało słówek");
		feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> result[0] != null);
		assertEquals(SendFeedbackDBTask.FeedbackResult.SUCCESS, result[0]);
		assertEquals(1, server.getRequests().size());
		// The feedback text is URL-encoded as UTF-8, spaces becoming + and Polish letters
		// percent-escaped; the h hash value is not checked.
		assertTrue(server.getRequests().get(0), server.getRequests().get(0).startsWith(
				"/feedbackApp/index.php?n=fiszki&feedback=Za+ma%C5%82o+s%C5%82%C3%B3wek&h="));
	}

	@Test
	public void newsletterSignUpSendsAddressAndHidesDialog() throws Exception {
		// The reply is empty here; the test still expects the success toast.
		FormServerStandIn server = formServer("");
		MailActivity.NEWSLETTER_ADDRESS = "https://" + server.getAddress() + "/subscribe/index.php";
		AppDriver app = new AppDriver().run(500);
		assertTrue(app.activity.showMailDialogIfNotHidden());
		AlertDialog mail = (AlertDialog) app.dialog();
		// The padded input reaches the server without its spaces, so the address is trimmed before
		// sending.
		type(mail, "  jan@example.com ");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The hide flag and the success toast arrive separately, so each is awaited on its own.
		await(() -> app.activity.isMailDialogHideFlagSet());
		await(() -> MailActivity.MAIL_DIALOG_SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.getRequests().get(0), server.getRequests().get(0).startsWith(
				"/subscribe/index.php?n=com.mobile.bizo.fiszki&k=jan%40example.com&h="));
		// The j parameter carries the device language, pl from the qualifiers in @Config.
		assertTrue(server.getRequests().get(0).endsWith("&j=pl"));
		// Once signed up, the mail dialog is not shown again.
		assertTrue(!app.activity.showMailDialogIfNotHidden());
	}

	@Test
	public void blockListDownloadedParsedAndKept() throws Exception {
		// The list opens with a byte order mark and mixes case, spaces, a blank line and a second
		// line for the same key; the expected actions are lower-cased, trimmed and merged in file
		// order.
		serve("block/list.txt", "\uFEFFdisabled=0\nQuiz = Hide, SHOW \n\nquiz=lock\n");
		Context context = RuntimeEnvironment.getApplication();
		BlockManager blocks = new BlockManager(context, new String[] {home() + "/block/list.txt"});
		List<Object> events = new ArrayList<Object>();
		assertTrue(blocks.downloadDataAsync(recorder(events)));
		// A second download while the first runs is refused and returns false.
		assertTrue(!blocks.downloadDataAsync(null));
		await(() -> !events.isEmpty());
		assertEquals(Arrays.asList("hide", "show", "lock"), blocks.getBlockActions("quiz"));
		// disabled=0 in the list leaves the manager enabled.
		assertTrue(!blocks.isDisabled());
		// a later start reads the kept list; a failed download keeps it
		BlockManager later = new BlockManager(context, new String[] {home() + "/block/missing.txt"});
		assertEquals(Arrays.asList("hide", "show", "lock"), later.getBlockActions("quiz"));
		events.clear();
		later.downloadDataAsync(recorder(events));
		await(() -> !events.isEmpty());
		// The address has no file behind it, so the download fails, the listener hears "failed"
		// and the kept list stays.
		assertEquals(Arrays.asList("failed"), events);
		assertEquals(Arrays.asList("hide", "show", "lock"), later.getBlockActions("quiz"));
	}

	@Test
	@Config(application = AdButtonApp.class)
	public void launcherStartRecordsUseAndTheAdButtonDownloadItQueuedRunsThenReschedules() throws Exception {
		String home = home();
		// The config list names the ad config address, which in turn gives the market link, icon,
		// banner, package and texts.
		serve("zmasowany/more_apps/tattooAppAdButtonConfigList.txt", home + "/adbutton/config.txt\n");
		serve("adbutton/config.txt", "type=market\nlink=market://details?id=com.example.words\nicon=" + home + "/adbutton/icon.png\nbanner="
				+ home + "/adbutton/banner.png\npackage=com.example.words\ntext=Words\ntextPL=Słówka\n");
		serve("adbutton/icon.png", png());
		serve("adbutton/banner.png", png());
		AppDriver driver = new AppDriver().run(500);
		AdButtonApp app = (AdButtonApp) driver.activity.getApplication();
		driver.controller.pause().stop();
		// 1000 ms exceeds the 700 ms after which the app counts as in the background.
		driver.run(1000); // the app is in the background once its last activity has been stopped for 700 ms
		Long stopped = app.getLastAppStopMillis();
		assertNotNull(stopped);
		// Coming back from the background records a new start time and queues the ad download
		// work.
		driver.controller.start().resume();
		assertTrue(app.getLastAppStartMillis() >= stopped);
		assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), uniqueWorkStates("AppAdButtonContentHelper"));
		// null because the run ends by scheduling its next run under the same name, which replaces
		// it.
		assertEquals(null, runUniqueWork("AppAdButtonContentHelper"));
		AppAdButtonData ad = app.getRandomAppAdButtonData();
		assertEquals("com.example.words", ad.getPackageName());
		// textPL is picked because the sandbox locale is pl.
		assertEquals("Słówka", ad.getText(app));
		assertTrue(ad.isValid());
		assertEquals(8, ad.loadIconBitmap(app).getWidth());
		// After the run exactly one next download is queued.
		assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), uniqueWorkStates("AppAdButtonContentHelper"));
	}

	@Test
	@Config(application = PromotionApp.class)
	public void promotionDownloadedSchedulesNotificationShownOnceWhenActive() throws Exception {
		servePromotion();
		PromotionApp app = (PromotionApp) RuntimeEnvironment.getApplication();
		// Starting PromotionApp queued the download; running it fetches the promotion and sets the
		// notification alarm.
		assertEquals(null, runUniqueWork("PromotionContentHelper"));
		assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), uniqueWorkStates("PromotionContentHelper"));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Sends the alarm's PendingIntent by hand instead of waiting for its time.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());
		// The pl locale selects titlePL over title.
		assertEquals("Promocja", shadowOf(notifications().get(0)).getContentTitle());
		assertTrue(shadowOf(notifications().get(0)).getContentText().toString().startsWith("Half price until "));
		// shown once per promotion
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());
	}

	@Test
	@Config(application = PromotionApp.class)
	public void bootRequeuesPromotionDownloadAndReschedulesItsAlarm() throws Exception {
		servePromotion();
		PromotionApp app = (PromotionApp) RuntimeEnvironment.getApplication();
		runUniqueWork("PromotionContentHelper");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// a reboot clears the alarm; the next download stays queued
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
		UUID next = uniqueWorkId("PromotionContentHelper");
		// The boot broadcast sets the alarm again for the publisher and replaces the queued
		// download, giving a new id while still exactly one run is queued.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PromotionNotificationPublisher.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertTrue(!next.equals(uniqueWorkId("PromotionContentHelper")));
		assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), uniqueWorkStates("PromotionContentHelper"));
	}

	@Test
	@Config(application = PromotionApp.class)
	public void connectedNetworkRequeuesPromotionDownloadDisconnectDoesNot() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UUID queued = uniqueWorkId("PromotionContentHelper");
		// Disconnected first, then connected: only the connected broadcast replaces the queued
		// work, so the id stays equal exactly when not connected.
		for (boolean connected : new boolean[] {false, true}) {
			Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
			change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected, connected));
			app.sendBroadcast(change);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(!connected, queued.equals(uniqueWorkId("PromotionContentHelper")));
		}
	}

	@Test
	public void remoteConfigNotificationWorkerShowsNewIdOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, Object> defaults = new HashMap<String, Object>();
		// The notification data for the config key is JSON; its data_level value reappears as the
		// "level" extra of the click intent.
		defaults.put("news", "{\"id\": 5, \"title\": \"News\", \"title_pl\": \"Nowości\", \"body\": \"New words\", \"data_level\": \"2\"}");
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
		// Queues the notification work under the unique name "frc" for the "news" config key with
		// a 6-hour interval.
		assertTrue(FRCNotificationService.start(context, FRCNotificationService.class, 6, TimeUnit.HOURS, "news", "frc", null));
		// After the run the same work is queued again, so its state is ENQUEUED rather than null.
		assertEquals(WorkInfo.State.ENQUEUED, runUniqueWork("frc"));
		assertEquals(1, notifications().size());
		assertEquals("News", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("2", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("level"));
		// A second run sees the same id 5 and shows nothing new.
		runUniqueWork("frc");
		assertEquals(1, notifications().size());
	}

	@Test
	public void pushShownWhenAskedWithPictureFromServerAndDataInClickIntent() throws Exception {
		serve("push/picture.png", png());
		Bundle push = new Bundle();
		// gcm.n.* keys carry the notification part of the message; other keys such as "level" are
		// its data.
		push.putString("gcm.n.title", "Nowe słówka");
		push.putString("gcm.n.body", "Zajrzyj do aplikacji");
		push.putString("gcm.n.image", home() + "/push/picture.png");
		push.putString("level", "2");
		AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage(push));
		// Without showForeground the message shows no notification.
		assertEquals(0, notifications().size());
		push.putString("showForeground", "always");
		service.onMessageReceived(new RemoteMessage(push));
		Notification shown = notifications().get(0);
		assertEquals("Nowe słówka", shadowOf(shown).getContentTitle());
		// The image address points at the file server, so the picture is downloaded and attached
		// to the notification.
		assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
		assertEquals("2", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("level"));

		// The same Bundle is changed and sent again; the assertion below requires a second
		// notification with its own click intent.
		push.putString("level", "3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		service.onMessageReceived(new RemoteMessage(push));
		assertEquals("each notification opens the app with its own message", Arrays.asList("2", "3"), notifications().stream()
				.map(n -> shadowOf(n.contentIntent).getSavedIntent().getStringExtra("level")).sorted().collect(Collectors.toList()));
	}

	@Test
	public void invitationLinkReportedToServerAndUsedConfirmationNotifiedOnce() throws Exception {
		// Makes sure the file server has set HOMECLOUD_IP before it is saved and replaced by the
		// form server's address below.
		home();
		FormServerStandIn server = formServer("ok");
		String files = AppLibraryApp.HOMECLOUD_IP;
		AppLibraryApp.HOMECLOUD_IP = server.getAddress();
		// Restores the file server address after the test so later tests reach it again.
		stops.add(() -> AppLibraryApp.HOMECLOUD_IP = files);
		Context context = RuntimeEnvironment.getApplication();
		InvitesHelper invites = new InvitesHelper(context);
		// The inner link's invitedbyfcm parameter carries the sender token that the helper
		// reports.
		Uri link = Uri.parse("https://fiszki.page.link/").buildUpon().appendQueryParameter("link", "https://example.com/invite?invitedbyfcm=SENDER").build();
		assertTrue(invites.parseLink(context, new Intent(Intent.ACTION_VIEW, link)));
		await(() -> !server.getRequests().isEmpty());
		// its sending thread ends before the server stops (an error there would reach ACRA's handler, which exits)
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("InvitesHelper")));
		assertTrue(invites.isInvitationReceived(context));
		assertEquals("/cgi/InvitesFCM/message.py?package=com.mobile.bizo.fiszki&token=SENDER&hash="
				+ HashHelper.calculateMD5("v9024kz" + "com.mobile.bizo.fiszki" + "l2zna9s" + "SENDER" + "i2kzhf23"), server.getRequests().get(0));
		Bundle used = new Bundle();
		used.putString("invitationUsed", "yes");
		// The first confirmation is handled and notifies; the repeated one adds no second
		// notification.
		assertTrue(invites.handleFCMInviteUsedConfirmation(context, new RemoteMessage(used)));
		invites.handleFCMInviteUsedConfirmation(context, new RemoteMessage(used));
		assertEquals(1, notifications().size());
		assertEquals(context.getString(R.string.invite_used_title), shadowOf(notifications().get(0)).getContentTitle());
	}

	@Test
	public void installRewardOpensStoreAndCompletesOnceAppInstalled() throws Exception {
		Map<String, Object> defaults = new HashMap<String, Object>();
		// The config value is the app name and package separated by a semicolon, with stray spaces
		// that the manager trims.
		defaults.put("install_reward", "Słówka; com.example.words ");
		FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
		AppDriver app = new AppDriver().run(500);
		final List<Object> results = new ArrayList<Object>();
		// The callback gets null once the app is installed, recorded here as "installed"; anything
		// else is recorded as the error.
		InstallRewardManager reward = new InstallRewardManager(app.activity, "install_reward", e -> results.add(e == null ? "installed" : e));
		app.run(100);
		assertEquals("Słówka", reward.getInstallationAppName());
		reward.initInstallation();
		// Starting the installation opens the store details page of the configured package.
		assertEquals("market://details?id=com.example.words", shadowOf(app.activity).getNextStartedActivity().getDataString());
		app.run(1000);
		// While the package is not installed, waiting produces no result.
		assertTrue(results.isEmpty());
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.words";
		shadowOf(app.activity.getPackageManager()).installPackage(installed);
		// After the package appears, 600 ms of running is enough for the manager to notice it and
		// report success.
		app.run(600);
		assertEquals(Arrays.asList("installed"), results);
		// With the app installed, the reward cannot be offered again.
		assertTrue(!reward.isInstallationPossible());
	}
}
