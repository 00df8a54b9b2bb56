/*
 * Tests the Learn tile's flash-card screen on the shipped word database with a Polish device
 * configuration. It covers new words, the repetitions that Yes and No write, the daily quota of
 * 20, empty and completed sets, the free word limit, revision, the history and deleting and
 * reporting words. Each test calls start to pass the first-run dialogs with Beginner chosen. It
 * may then seed repetitions through learnt, using the IDBSelect taken from the running activity.
 * Finally it opens Learn with openLearn and taps fixed camera coordinates. Several expectations
 * rest on the database's counts, such as 27 Beginner words and 55 in all.
 */
package com.mobile.bizo.fiszki.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.R;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.IDBSelect;
import com.mobile.bizo.fiszki.data.Repetition;
import com.mobile.bizo.fiszki.data.Word;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The flash-card jobs of the Learn tile, driven from the main menu on the shipped database (Polish device). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class LearnTest {
	// Camera coordinates of the learn menu's controls once it is open.
	private static final float[] LEARN_TILE = {185, 180}, SHOW = {675, 240}, YES = {650, 260}, NO = {650, 350},
			DELETE = {605, 130}, REPORT = {117, 450}, HISTORY = {505, 35}, PREVIOUS_DAY = {76, 412}, NEXT_DAY = {721, 412};
	/**
	 * Level and subject ids passed to the database queries; BEGINNER is the level chosen in start,
	 * and subjects 1 to 5 cover every set.
	 */
	private static final Set<Integer> BEGINNER = new HashSet<Integer>(asList(1)), ALL_LEVELS = new HashSet<Integer>(asList(1, 2, 3)),
			ALL_SUBJECTS = new HashSet<Integer>(asList(1, 2, 3, 4, 5));
	/**
	 * Panel text shown once today's quota is met.
	 */
	private static final String ALL_LEARNT_TODAY = "Nauczyłeś się wszystkich słówek na dziś.";

	private AppDriver app;
	private IDBSelect db;

	/** First start as a user: consent, the menu tutorial, the level dialog (Beginner), the sound download put off. */
	private void start() {
		app = new AppDriver().run(3000);
		click(BUTTON_POSITIVE);
		// Three taps step through the menu tutorial. Item 0 of the level dialog then picks
		// Beginner, and the negative button puts off the sound download.
		for (int i = 0; i < 3; i++) app.tap(400, 240);
		shadowOf((AlertDialog) app.dialog()).clickOnItem(0);
		app.run(300);
		click(BUTTON_NEGATIVE);
		// Taken from the activity's own helper, so the test's writes land in the database the app
		// reads.
		db = app.activity.getDBHelper().getDBSelect();
	}

	/** Learn tile; the sound download offer comes first (from its own thread) and is put off. */
	private void openLearn() {
		tap(LEARN_TILE);
		// app.run(0) lets the main looper deliver the dialog posted by the other thread; waitFor
		// retries until it shows.
		waitFor(() -> app.run(0).dialog() != null);
		click(BUTTON_NEGATIVE);
	}

	private void tap(float[] at) {
		app.tap(at[0], at[1]);
	}

	private void click(int button) {
		((AlertDialog) app.dialog()).getButton(button).performClick();
		// 1500 ms lets the app react to the button.
		app.run(1500);
	}

	private void waitFor(BooleanSupplier condition) {
		// Up to 200 checks 10 ms apart, about two seconds, then a final assert so a timeout fails
		// the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The date offset days from today in CalendarHelper's string form; the substrings used below
	 * read the year at 0–4, the month at 5–7 and the day from 8.
	 */
	private static String day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		return CalendarHelper.dateAsString(calendar);
	}

	/** Test state: new words of the given levels learnt on the given day. */
	private void learnt(Set<Integer> levels, int count, int dayOffset) {
		for (Word word : db.getNotLearntNewWords(levels, ALL_SUBJECTS, count)) {
			// Each word gets a 3-day interval, is due three days after dayOffset and is learnt on
			// dayOffset. The query may return fewer than count when the levels run out.
			db.insertRepetition(word.getWordID(), 3, day(dayOffset + 3), 0, 0, day(dayOffset));
		}
	}

	private boolean shows(String text) {
		return app.sceneTexts().contains(text);
	}

	@Test
	public void learnShowsTodaysWordsAndYesNoWriteRepetitions() {
		start();
		openLearn();
		app.tap(400, 240).tap(400, 240); // the learn tutorial; its second step reveals the answer
		List<String> card = app.sceneTexts();
		tap(YES);
		// Yes marks the shown word learnt today, so it is the only word of day(0).
		Word known = db.getLearntWordsFromDay(day(0)).get(0);
		assertTrue(card.containsAll(asList(known.getLocalizedWord("PL"), known.getWord())));
		assertEquals(1, known.getlevelID());
		Repetition repetition = db.getRepetition(known.getWordID());
		// A new word answered Yes gets 3 days and is due in three days; the counter reads 1 of the
		// 20-word quota.
		assertEquals(3f, repetition.getDays(), 0f);
		assertEquals(day(3), repetition.getDateString());
		assertTrue(shows("1 / 20"));

		assertTrue(shows("?"));
		tap(SHOW);
		assertFalse(shows("?"));
		tap(NO);
		// No leaves the word unlearnt, with a null learn date, but due tomorrow, so it counts as
		// an old not-learnt word and the counter stays at 1 / 20.
		Word unknown = db.getNotLearntOldWords(BEGINNER, ALL_SUBJECTS, 5).get(0);
		assertNull(db.getRepetition(unknown.getWordID()).getLearnDateString());
		assertEquals(day(1), db.getRepetition(unknown.getWordID()).getDateString());
		assertTrue(shows("1 / 20"));
	}

	@Test
	public void lastWordOfTheDailyQuotaEndsInTheAllLearntTodayPanel() {
		start();
		// 19 learnt today leaves one word of the quota of 20.
		learnt(BEGINNER, 19, 0);
		openLearn();
		app.tap(400, 240).tap(400, 240);
		assertFalse(shows(ALL_LEARNT_TODAY));
		tap(YES);
		assertTrue(shows(ALL_LEARNT_TODAY));
		assertEquals(20, db.getLearntWordsCountFromDay(day(0)));
	}

	@Test
	public void nothingLeftInTheSelectedSetsShowsTheNoWordsDialog() {
		start();
		// 27 learnt yesterday uses up the Beginner words, so the selected sets hold nothing to
		// learn.
		learnt(BEGINNER, 27, -1);
		openLearn();
		assertEquals(asList("Brak słówek", "W wybranych zestawach nie ma słówek do nauki. Wybierz inne zestawy.", "Zestawy"),
				app.dialogTexts());
	}

	@Test
	public void everythingLearntShowsTheCompletedDialogWhichOpensTheHistory() {
		start();
		// All 55 words of the three levels learnt yesterday; the negative button of the
		// congratulations dialog opens the history of that day.
		learnt(ALL_LEVELS, 55, -1);
		openLearn();
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().get(0).startsWith("Gratulacje!"));
		click(BUTTON_NEGATIVE);
		String yesterday = day(-1);
		// Rearranges day(-1) into day.month.year, the form the history title shows.
		assertTrue(shows("Słówka nauczone dnia " + yesterday.substring(8) + "." + yesterday.substring(5, 7) + "." + yesterday.substring(0, 4)));
	}

	@Test
	public void freeLimitShowsTheBlockedPanelAndDialog() {
		start();
		// The shipped database has 55 words, fewer than the free 150: two more copies of them.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(DBHelper.getDBPath(app.activity), null, SQLiteDatabase.OPEN_READWRITE);
		// Each pass shifts the copy's WordIDs by 1000 and appends it (+1000, then +2000), so the
		// 55 words become 165, above the 150 learnt next.
		sql.execSQL("CREATE TEMP TABLE Copy AS SELECT * FROM Words");
		for (int i = 0; i < 2; i++) {
			sql.execSQL("UPDATE Copy SET WordID = WordID + 1000");
			sql.execSQL("INSERT INTO Words SELECT * FROM Copy");
		}
		sql.close();
		learnt(ALL_LEVELS, 150, -1);
		openLearn();
		assertTrue(shows("Osiągnięto limit"));
		assertEquals("Osiągnięto limit słówek", app.dialogTexts().get(0));
	}

	@Test
	public void reviseAsksALearntWordAndYesWritesTheRepetitionAndTodaysCounts() {
		start();
		learnt(BEGINNER, 20, 0);
		openLearn();
		assertTrue(shows(ALL_LEARNT_TODAY));
		// Once the quota is met, "Powtórz" starts revising learnt words.
		app.tapText("Powtórz");
		app.tap(400, 240).tap(400, 240);
		tap(YES);
		// The history count is written off the main thread, hence waitFor.
		waitFor(() -> db.getRepetitionsMadeFromHistory(day(0)) == 1);
		assertEquals(1, db.getTodayRepetitionsCount(app.activity.getCurrentUserID()));
		Repetition revised = null;
		// The revised word is the learnt-today word whose iteration is 1.
		for (Word word : db.getLearntWordsFromDay(day(0))) {
			Repetition repetition = db.getRepetition(word.getWordID());
			if (repetition.getIteration() == 1) revised = repetition;
		}
		assertEquals(1, revised.getCorrect());
		assertEquals(7f, revised.getDays(), 0f); // (2 + 0.4) * 3 + 1 days, at most a week while few words are learnt
	}

	@Test
	public void historyListsTheWordsOfADayAndStepsBetweenDays() {
		start();
		learnt(BEGINNER, 2, -1);
		openLearn();
		app.tap(400, 240).tap(400, 240);
		tap(YES);
		// One word learnt today through the card, two seeded for yesterday.
		Word today = db.getLearntWordsFromDay(day(0)).get(0);
		List<Word> yesterday = db.getLearntWordsFromDay(day(-1));
		tap(HISTORY);
		app.run(1000);
		assertTrue(shows(today.getWord()));
		// The previous day lists yesterday's words, both original and Polish, and not today's.
		tap(PREVIOUS_DAY);
		assertTrue(shows(yesterday.get(0).getWord()) && shows(yesterday.get(1).getLocalizedWord("PL")));
		assertFalse(shows(today.getWord()));
		tap(NEXT_DAY);
		assertTrue(shows(today.getWord()));
	}

	@Test
	public void deleteHidesTheWordThroughTheDeleteWordDialog() {
		start();
		openLearn();
		app.tap(400, 240).tap(400, 240);
		tap(DELETE);
		assertEquals("Usuń słówko", app.dialogTexts().get(0));
		click(BUTTON_POSITIVE);
		List<Word> left = db.getNotLearntNewWords(BEGINNER, ALL_SUBJECTS, 100);
		// 27 Beginner words less the deleted one leaves 26; the deletion counts in
		// getAllLearntWordsCount but not among today's learnt words.
		assertEquals(26, left.size());
		assertEquals(1, app.activity.getAllLearntWordsCount());
		assertEquals(0, db.getLearntWordsCountFromDay(day(0)));
	}

	@Test
	public void reportTranslationTakesACorrectionAndThanksTheUser() {
		start();
		openLearn();
		app.tap(400, 240).tap(400, 240);
		List<String> card = app.sceneTexts();
		tap(REPORT);
		List<String> dialog = app.dialogTexts();
		assertEquals("Zgłoś błąd", dialog.get(0));
		// The text following the "Słówko:" label in the dialog must be one of the card's texts.
		assertTrue(card.containsAll(dialog.subList(dialog.indexOf("Słówko:") + 1, dialog.indexOf("Słówko:") + 2)));
		((EditText) app.dialog().findViewById(R.id.translation_correction_value)).setText("better");
		((AlertDialog) app.dialog()).getButton(BUTTON_POSITIVE).performClick();
		assertNull(app.dialog());
		assertEquals("Dziękujemy za zgłoszenie!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSeenWordComesFirstNoLeavesItsRowAndYesSchedulesItForTomorrow() {
		start();
		learnt(BEGINNER, 19, 0);
		Word seen = db.getNotLearntNewWords(BEGINNER, ALL_SUBJECTS, 1).get(0);
		// A seen but unlearnt word (2 days, due today, no learn date); with 19 learnt today it
		// becomes the last word of the quota and is shown first.
		db.insertRepetition(seen.getWordID(), 2, day(0), 0, 0, null);
		openLearn();
		app.tap(400, 240).tap(400, 240);
		assertTrue(shows(seen.getLocalizedWord("PL")));
		tap(NO);
		// No keeps its 2 days. The following Yes gives 1 day, due tomorrow, with today's learn
		// date, and completes the quota.
		assertEquals(2f, db.getRepetition(seen.getWordID()).getDays(), 0f);
		tap(SHOW);
		tap(YES);
		Repetition learnt = db.getRepetition(seen.getWordID());
		assertEquals(1f, learnt.getDays(), 0f);
		assertEquals(day(1), learnt.getDateString());
		assertEquals(day(0), learnt.getLearnDateString());
		assertTrue(shows(ALL_LEARNT_TODAY));
	}

	@Test
	public void reviseNoShortensTheIntervalUncountedAndTheDailyCountRestartsAt4() {
		start();
		learnt(BEGINNER, 20, 0);
		final int user = app.activity.getCurrentUserID();
		// A repetition made now with 7 counted today, so today's count continues at 8.
		db.setLastRepetitionDate(user, CalendarHelper.dateTimeAsString(Calendar.getInstance()));
		db.setTodayRepetitionsCount(user, 7);
		openLearn();
		app.tapText("Powtórz");
		app.tap(400, 240).tap(400, 240);
		tap(NO);
		final Repetition[] wrong = new Repetition[1];
		waitFor(() -> {
			for (Word word : db.getLearntWordsFromDay(day(0))) {
				Repetition repetition = db.getRepetition(word.getWordID());
				if (repetition.getWrong() == 1) wrong[0] = repetition;
			}
			return wrong[0] != null;
		});
		assertEquals(1f, wrong[0].getDays(), 0f); // ((0 + 0.4) * 3 + 1) / 3, at least a day
		assertEquals(day(1), wrong[0].getDateString());
		tap(SHOW);
		tap(YES);
		waitFor(() -> db.getTodayRepetitionsCount(user) == 8);
		// Only the Yes is counted in the history; the No that shortened the interval is not.
		assertEquals(1, db.getRepetitionsMadeFromHistory(day(0)));

		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
		// With the last repetition two days back, the next Yes starts the daily count again at 1.
		db.setLastRepetitionDate(user, CalendarHelper.dateTimeAsString(twoDaysAgo));
		tap(SHOW);
		tap(YES);
		waitFor(() -> db.getTodayRepetitionsCount(user) == 1);
	}
}
