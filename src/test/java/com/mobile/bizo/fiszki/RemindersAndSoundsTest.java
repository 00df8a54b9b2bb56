/*
 * Tests the daily reminder and the word sound packs. The packs come from a local HTTP server, a
 * ResourcesServerStandIn serving files from a temporary directory. The server and the directory
 * are static, created on the first setUp and reused by every test. Each setUp points both
 * resources IPs at the server and marks the menu tutorials as shown before the app starts.
 * startDownload writes the requested subject packs, opens the learn menu, accepts the download and
 * builds DownloadService from the intent the app started. The tests poll with short sleeps while
 * the download work runs, and each download test ends by checking the notification, the pending
 * zips or the unpacked files.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.fiszki.app.SettingsBarCheckbox;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.server.ResourcesServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.TiledSprite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Its own sandbox (instrumentedPackages only sets it apart): Configuration makes its resources servers list once per
 * class loader, from the IPs set before, so no other test class may have loaded it first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi", instrumentedPackages = "com.mobile.bizo.fiszki.resourcestest")
public class RemindersAndSoundsTest {
	private static File packs;
	private static ResourcesServerStandIn server;
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		// The server is null only before the first test of this class. After that, the same server
		// and packs directory serve every test.
		if (server == null) {
			packs = Files.createTempDirectory("packs").toFile();
			server = new ResourcesServerStandIn(packs);
		}
		// Only the http server is stood in for; the https one on the same address fails its handshake.
		AppLibraryApp.HOMECLOUD_IP = server.getAddress();
		AppLibraryApp.MINTHOST_IP = server.getAddress();
		// Opens the database before the app does, counts the MENU and MENU.learn tutorials as
		// shown once, then closes it so the app opens its own connection.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.openDatabase(DBFileBackuper.getInstance());
		db.getDBSelect().incTutorialShows("MENU", 1);
		db.getDBSelect().incTutorialShows("MENU.learn", 1);
		db.close();
	}

	@After
	public void releaseServer() {
		// Runs after every test, so a hold() set by one test does not carry into the next.
		server.release();
	}

	/** Starts the app and accepts the consent dialog. */
	private void start() {
		app = new AppDriver().run(3000);
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first search that adds the parent itself and every descendant of the given type to
	 * found. Each level stops at the first IndexOutOfBoundsException from getChildByIndex.
	 */
	private static List<IEntity> find(IEntity parent, Class<?> type, List<IEntity> found) {
		if (type.isInstance(parent)) found.add(parent);
		try {
			for (int i = 0; ; i++) find(parent.getChildByIndex(i), type, found);
		} catch (IndexOutOfBoundsException e) {
			return found;
		}
	}

	private static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				CRC32 crc = new CRC32();
				crc.update(e.getValue());
				// STORED entries must carry their size and CRC before putNextEntry, or
				// ZipOutputStream rejects them. The fixed entry time keeps the archive bytes the
				// same from run to run.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(e.getValue().length);
				entry.setCrc(crc.getValue());
				entry.setTime(1577836800000L);
				zip.putNextEntry(entry);
				zip.write(e.getValue());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * A subject's sound pack as WordsSoundManager reads it: a zip of "word.zip" files, each holding "word.ogg" (here all
	 * the same short sound). assets/resources lists the sizes these packs have.
	 */
	private Map<String, byte[]> wordZips(int subjectId) throws Exception {
		byte[] sound;
		// A single bundled sound asset is reused as every word's sound.
		try (InputStream in = app.activity.getAssets().open("sfx/words/1.ogg")) {
			sound = in.readAllBytes();
		}
		Map<String, byte[]> wordZips = new LinkedHashMap<>();
		// Reads the app's database file read-only and separately, to list the subject's words.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.activity.getDatabasePath("fiszki.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// One "Value.zip" entry per word, in WordID order, which the LinkedHashMap keeps.
		try (Cursor words = db.rawQuery("SELECT Value FROM Words WHERE SubjectID = ? ORDER BY WordID", new String[] { "" + subjectId })) {
			while (words.moveToNext()) {
				wordZips.put(words.getString(0) + ".zip", zip(Map.of(words.getString(0) + ".ogg", sound)));
			}
		}
		db.close();
		return wordZips;
	}

	@Test
	public void reminderIsScheduledFromSettingsFiresInTheUsersLanguageAndComesBackAfterReboot() throws Exception {
		start();
		AlarmManager alarmManager = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// The tap at 565,412 opens the settings. The last SettingsBarCheckbox found is the
		// reminder switch, and the first tap turns the reminder off.
		app.tap(565, 412).run(1000);
		List<IEntity> checkboxes = find(app.scene(), SettingsBarCheckbox.class, new ArrayList<>());
		IEntity reminderSwitch = checkboxes.get(checkboxes.size() - 1);
		app.tap(reminderSwitch).run(500);
		assertNull("turning the reminder off cancels it", alarms.peekNextScheduledAlarm());
		app.tap(reminderSwitch).run(500);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Two days is 2 * 24 * 3600 * 1000 = 172,800,000 ms ahead, within a 60,000 ms tolerance
		// for the time spent reaching this line.
		assertEquals(2 * 24 * 3600 * 1000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60000);

		alarms.fireAlarm(alarm);
		// Idling the main looper delivers the fired alarm's broadcast, which posts the
		// notification in Polish with an intent that opens MainActivity.
		shadowOf(Looper.getMainLooper()).idle();
		Notification reminder = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Graj i ucz się angielskiego!", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(new ComponentName(app.activity, MainActivity.class), shadowOf(reminder.contentIntent).getSavedIntent().getComponent());

		alarmManager.cancel(alarms.peekNextScheduledAlarm().operation); // the alarm the receiver set again, dropped by a reboot
		assertNull(alarms.peekNextScheduledAlarm());
		// The boot broadcast, delivered by idling the looper, should leave a scheduled alarm
		// again.
		app.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("the restorer schedules the reminder again", alarms.peekNextScheduledAlarm());
	}

	/** The intent the app next starts a service with (Android would then start it). */
	private Intent startedService() throws InterruptedException {
		Intent start = null;
		// Polls up to 100 times, each time running the app for 20 ms and sleeping 20 ms, which is
		// about 4 seconds of wall time. It returns null if no service was started in that time.
		for (int i = 0; i < 100 && (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null; i++) {
			app.run(20);
			Thread.sleep(20);
		}
		return start;
	}

	/** Serves the packs of the given subjects, starts the app and taps Download in the dialog the learn menu opens with. */
	private ServiceController<DownloadService> startDownload(int... subjects) throws Exception {
		start();
		// The app requests packs under this path. Earlier tests' files are deleted first because
		// the packs directory is shared by all of them.
		File served = new File(packs, "fiszki/resources1.2.1");
		served.mkdirs();
		for (File old : served.listFiles()) old.delete();
		for (int subject : subjects) {
			Files.write(new File(served, subject + ".zip").toPath(), zip(wordZips(subject)));
		}
		// The tap at 185,180 opens the learn menu, whose dialog offers "Pobierz" as its positive
		// button.
		app.tap(185, 180).run(1000);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Pobierz"));
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Creates the service from the intent the app started and delivers that intent as start ID
		// 1.
		return Robolectric.buildService(DownloadService.class, startedService()).create().startCommand(0, 1);
	}

	private Notification downloadNotification() {
		// Looks up the download notification by the fixed ID it is posted under; null means it has
		// gone.
		return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1289432);
	}

	@Test
	public void soundPacksAreDownloadedFromTheResourcesServerAndUnpacked() throws Exception {
		DownloadService service = startDownload(1, 2, 3, 4, 5).get();
		// Waits up to 200 × 20 ms for the service to stop itself. By then all five packs are
		// downloaded, nothing is pending, and subject 5 has been unpacked into files/5.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertTrue(app.activity.getZipsToDownload().isEmpty());
		Notification progress = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.layout.download_notification, progress.contentView.getLayoutId());
		assertTrue(new File(app.activity.getFilesDir(), "5/happy.zip").isFile());
		assertNull("done, the notification goes", downloadNotification());
	}

	@Test
	public void tappingTheProgressNotificationCancelsTheDownload() throws Exception {
		// Holding the server keeps the download in progress until the notification's content
		// intent becomes a service intent, which is the one that cancels.
		server.hold();
		ServiceController<DownloadService> service = startDownload(1, 2, 3, 4, 5);
		for (int i = 0; i < 100 && (downloadNotification() == null || !shadowOf(downloadNotification().contentIntent).isServiceIntent()); i++) {
			Thread.sleep(20);
		}
		downloadNotification().contentIntent.send();
		// The cancel tap reaches the running service as start ID 2, before release lets the server
		// answer.
		service.withIntent(startedService()).startCommand(0, 2);
		server.release();
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertNull(downloadNotification());
		// After cancelling, all five packs are still pending and subject 1's folder stays empty.
		assertEquals(5, app.activity.getZipsToDownload().size());
		assertEquals(0, new File(app.activity.getFilesDir(), "1").list().length);
	}

	@Test
	public void aPackNoServerHasEndsInAProblemNotificationThatTellsWhy() throws Exception {
		// Only packs 1 to 4 are served, so 5.zip stays pending and the download ends with the
		// problem notification.
		DownloadService service = startDownload(1, 2, 3, 4).get();
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Collections.singleton("5.zip"), app.activity.getZipsToDownload().keySet());

		downloadNotification().contentIntent.send();
		// Tapping the problem notification starts the service again, which shows the connection
		// toast and removes the notification.
		Robolectric.buildService(DownloadService.class, startedService()).create().startCommand(0, 2);
		assertEquals("Nie można połączyć się z serwerem. Sprawdź połączenie z internetem.", ShadowToast.getTextOfLatestToast());
		assertNull(downloadNotification());
	}

	@Test
	public void aWordFromTheDownloadedPackIsPronouncedInTheLearnMenu() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.openDatabase(DBFileBackuper.getInstance());
		// Subjects 1 to 4 are deselected in the database before the app starts.
		for (int subject = 1; subject <= 4; subject++) db.getDBSelect().setSubjectSelected(subject, false);
		db.close();
		start();
		File pack = new File(app.activity.getFilesDir(), "5");
		pack.mkdirs();
		// Places subject 5's word zips in files/5 as if already downloaded, so no server is
		// needed.
		for (Map.Entry<String, byte[]> wordZip : wordZips(5).entrySet()) {
			Files.write(new File(pack, wordZip.getKey()).toPath(), wordZip.getValue());
		}
		app.tap(185, 180).run(1000);
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // packs 1-4 later
		// After the dialog closes, the tap at 675,240 in the learn menu pronounces a word. The
		// loop then waits up to 100 × 20 ms for files/words to contain an unpacked sound.
		app.run(1000).tap(675, 240);
		File unpacked = new File(app.activity.getFilesDir(), "words");
		for (int i = 0; i < 100 && (unpacked.list() == null || unpacked.list().length == 0); i++) {
			Thread.sleep(20);
		}
		app.run(100);

		// The unpacked file's name without ".ogg" must be a subject 5 word. The speaker next to
		// that word's text shows tile 1 while the word plays.
		String word = unpacked.list()[0].replace(".ogg", "");
		assertTrue(word, wordZips(5).containsKey(word + ".zip"));
		TiledSprite speaker = (TiledSprite) find(app.findText(word).getParent(), TiledSprite.class, new ArrayList<>()).get(0);
		assertEquals("the speaker shows the word playing", 1, speaker.getCurrentTileIndex());
	}
}
