/*
 * Drives the Sets, Settings and Info menus and the first-start level choice by taps at camera
 * coordinates, checking both the scene texts and what the database stores. start writes the
 * database before the activity exists. It marks the menu and learn tutorials as shown and runs the
 * test's setUp, then launches the app and accepts the consent dialog, after which db comes from
 * the running activity. after reads label–value pairs from the scene, and learnList opens Learn
 * and returns the words the activity would offer.
 */
package com.mobile.bizo.fiszki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.NotificationHelper;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.IDBSelect;
import com.mobile.bizo.fiszki.data.Word;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sets, Settings and Info menus and the first-start level choice, driven from MainActivity by touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class SetsSettingsInfoTest {
	// Main menu buttons and the menus' back button, in camera coordinates.
	private static final float[] SETS = {120, 427}, INFO = {285, 427}, SETTINGS = {565, 412}, LEARN = {185, 180}, BACK = {30, 30}, LEARN_BACK = {770, 30};

	private AppDriver app;
	private IDBSelect db;

	/** Starts past the menu and learn tutorials, with the consent dialog accepted; setUp may write the database first. */
	private void start(Consumer<IDBSelect> setUp) throws Exception {
		DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
		helper.openDatabase(DBFileBackuper.getInstance());
		helper.getDBSelect().incTutorialShows("MENU", 1);
		// Both tutorials count as shown, so taps reach the menus instead of the tutorial steps.
		helper.getDBSelect().incTutorialShows("MENU.learn", 1);
		setUp.accept(helper.getDBSelect());
		helper.close();
		// 5000 ms lets startup reach the consent dialog.
		app = new AppDriver().run(5000);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		db = app.activity.getDBHelper().getDBSelect();
	}

	private void tap(float[] at) {
		app.tap(at[0], at[1]).run(1500);
	}

	private void clickDialog(int button) {
		// Clicks only when a dialog is showing, so callers may use it where the sound download
		// offer might not appear.
		if (app.dialog() != null) {
			((AlertDialog) app.dialog()).getButton(button).performClick();
			app.run(1000);
		}
	}

	/** The text shown after the last occurrence of a label (info entries show label, value). */
	private String after(String label) {
		List<String> texts = app.sceneTexts();
		// Uses the last occurrence when a label repeats; an absent label gives index -1, so the
		// first text is returned.
		return texts.get(texts.lastIndexOf(label) + 1);
	}

	private static Set<Integer> subjects(List<Word> words) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Word word : words) {
			ids.add(word.getSubjectID());
		}
		return ids;
	}

	private List<Word> learnList() {
		tap(LEARN);
		clickDialog(AlertDialog.BUTTON_NEGATIVE); // sound download: later
		// Read from the activity right after Learn opens, not from the scene.
		return app.activity.getWordsToLearn(false);
	}

	@Test
	public void firstStartLevelChoiceAddsTheLevelAndOffersDownload() {
		app = new AppDriver().run(5000);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Three taps step through the menu tutorial to the level dialog.
		for (int step = 0; step < 3; step++) {
			app.tap(400, 240).run(1000);
		}
		assertEquals("Wybierz swój poziom", shadowOf((AlertDialog) app.dialog()).getTitle().toString());
		// dialogTexts starts with the title, so the item index is one less.
		shadowOf((AlertDialog) app.dialog()).clickOnItem(app.dialogTexts().indexOf("Zaawansowany") - 1);
		app.run(1000);

		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Później"));
		assertTrue(app.activity.getDBHelper().getDBSelect().isLevelSelected(3));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		tap(SETS);
		// The row shows learnt/total words, 8 for Beginner plus Advanced against 6 for Beginner
		// alone.
		assertEquals("Beginner and Advanced words", "0/8", after("Zwierzęta"));
	}

	@Test
	public void deselectedSubjectLeavesTheLearnList() throws Exception {
		start(db -> {});
		assertTrue(subjects(learnList()).contains(1));
		tap(LEARN_BACK);
		tap(SETS);
		assertEquals("0/6", after("Zwierzęta"));
		// The tap in the "Zwierzęta" row clears subject 1.
		app.tap(560, 103).run(500);
		assertFalse(db.isSubjectSelected(1));
		tap(BACK);
		assertFalse(subjects(learnList()).contains(1));
	}

	@Test
	public void levelRowsAndSelectAllDriveCountsAndTheEmptyLearnList() throws Exception {
		final String today = CalendarHelper.dateAsString(Calendar.getInstance());
		// One word learnt today makes the row read 1/6.
		start(db -> db.insertRepetition(1, 3, today, 1, 0, today));
		tap(SETS);
		assertEquals("1/6", after("Zwierzęta"));
		app.tap(175, 430).run(500); // Advanced
		assertEquals("1/8", after("Zwierzęta"));
		app.tap(747, 57).run(500); // select all: off
		assertFalse(db.isSubjectSelected(1) || db.isSubjectSelected(5));
		tap(BACK);

		tap(LEARN);
		assertEquals("Brak słówek", shadowOf((AlertDialog) app.dialog()).getTitle().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE); // opens Sets
		app.tap(747, 57).run(500); // select all: on
		tap(BACK);
		assertEquals("quota less today's learnt word", 19, app.activity.getWordsToLearn(false).size());
	}

	@Test
	public void wordsPerDaySetsTheLearnQuota() throws Exception {
		start(db -> {});
		assertEquals(20, learnList().size());
		tap(LEARN_BACK);
		tap(SETTINGS);
		// The slider tap must land where the value reads 15; the learn list then drops from 20 to
		// 15 and the counter reads 0 / 15.
		app.tap(50 + 200 * 5.5f / 90, 143).run(500);
		assertEquals("15", after("Ustawienia"));
		tap(BACK);
		assertEquals(15, learnList().size());
		assertTrue(app.sceneTexts().contains("0 / 15"));
	}

	@Test
	public void settingsSwitchesAreStoredAndTheButtonsAct() throws Exception {
		start(db -> {});
		tap(SETTINGS);
		// After these five taps help and auto-share are on, sound and vibration are off, and
		// reminders come every 5 days.
		app.tap(350, 326).run(500);
		app.tap(730, 326).run(500);
		app.tap(165, 385).run(500);
		app.tap(250, 385).run(500);
		app.tap(520 + 180 * 4.5f / 6, 456).run(500);
		assertTrue(db.isHelpEnabled(1) && db.isAutoShareEnabled(1));
		assertFalse(app.activity.isSoundEnabled() || db.isVibrationEnabled(1));
		assertEquals(5, NotificationHelper.getNotificationDays(app.activity, 1));
		AlarmManager alarms = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
		// The next alarm fires about five days ahead; rounding to whole days absorbs the time the
		// test takes.
		long untilReminder = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertEquals(5, Math.round(untilReminder / 86400000.0));
		// Turning reminders off also cancels the scheduled alarm.
		app.tap(305, 456).run(500);
		assertFalse(NotificationHelper.isNotificationEnabled(app.activity, 1));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		// Registers an activity for the privacy-policy view intent so the tap can start it.
		// Clearing the started activities first means only the tap's intent is checked.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + AppLibraryApp.HOMECLOUD_IP + "/public/privacy-policy.html"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(view, browser);
		shadowOf(app.activity).clearNextStartedActivities();
		app.tap(460, 385).run(500);
		assertEquals(view.getData(), shadowOf(app.activity).getNextStartedActivity().getData());
		// The unlock button shows the key entry dialog.
		app.tap(645, 385).run(1000);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Wpisz klucz odblokowujący:"));
	}

	@Test
	public void languageFlagRelabelsTheMenus() throws Exception {
		start(db -> {});
		tap(SETTINGS);
		// The flag opens the language choice; the second tap picks German, stored as "DE".
		tap(new float[] {400, 230});
		tap(new float[] {193, 197});
		assertTrue(app.sceneTexts().contains("Einstellungen"));
		assertEquals("DE", db.getLanguage(1));
		tap(BACK);
		assertTrue(app.sceneTexts().contains("Gelernte Wörter"));
		tap(SETS);
		assertTrue(app.sceneTexts().containsAll(Arrays.asList("Lernsets", "Tiere")));
	}

	@Test
	public void infoShowsDayCountsAndMovesBetweenMonths() throws Exception {
		final Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// Day 1 of last month, which the Info screen shows after moving back a month.
		lastMonth.set(Calendar.DATE, 1);
		final String firstOfLastMonth = CalendarHelper.dateAsString(lastMonth);
		final String today = CalendarHelper.dateAsString(Calendar.getInstance());
		start(db -> {
			db.insertRepetition(1, 3, today, 1, 0, today);
			db.insertRepetition(2, 3, today, 1, 0, today);
			db.insertRepetition(3, 3, firstOfLastMonth, 1, 0, firstOfLastMonth);
			// Three repetitions recorded in last month's history, against none this month.
			for (int i = 0; i < 3; i++) db.incRepetitionsMadeInHistory(firstOfLastMonth);
		});
		tap(INFO);
		// The all-time total counts every day (3); this month's day shows 2 learnt and 0 repeated.
		assertEquals("3", after("Wszystkie nauczone słówka"));
		assertEquals("2", after("Nauczone słówka"));
		assertEquals("0", after("Powtórzone słówka"));
		// Moving to last month shows day 1, with the one word and three repetitions seeded there.
		app.tap(50, 110).run(500);
		assertEquals("1", after("Nauczone słówka"));
		assertEquals("3", after("Powtórzone słówka"));
		app.tap(365, 110).run(500); // this month again, day 1
		// Back in this month day 1 is shown, which holds today's two words only when today is the
		// 1st.
		assertEquals(Calendar.getInstance().get(Calendar.DATE) == 1 ? "2" : "0", after("Nauczone słówka"));
	}
}
