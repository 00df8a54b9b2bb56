/*
 * Plays the pairs, bomber and marmots learning games from the second page of the games menu
 * through to their result. gamesPageTwo sets how many words count as learnt, passes the first-run
 * dialogs and opens the page. Each test then taps a tile, taps through the tutorial, makes one
 * right (or wrong) move, and runs the clock until the game ends. The stored highscores and the
 * question word's correct-answer count are read back from the database through stored and
 * correctAnswers. The unlock test changes the learnt count between visits with learn and reopens
 * the page to see the tiles update.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.bizo.fiszki.app.GameEntity;
import com.mobile.bizo.fiszki.bomber.Bomb;
import com.mobile.bizo.fiszki.data.Highscore;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Word;
import com.mobile.bizo.fiszki.marmots.ExtendedMarmot;
import com.mobile.bizo.fiszki.pairs.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The learning games pairs, bomber and marmots, played from the games menu to their result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class PairsBomberMarmotsTest {

	@Test
	public void pairsUnlocksAt300AndBomberAt750LearntWords() {
		AppDriver app = gamesPageTwo(299);
		GameEntity pairs = tile(app, "Pairs"), bomber = tile(app, "Bomber");
		assertTrue(pairs.isLocked());
		app.tapText("Bomber");
		// With 299 words learnt, tapping the locked Bomber tile opens a dialog naming both the
		// 750-word threshold and the current count.
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Ta gra odblokuje się, gdy nauczysz się 750 słówek. Do tej pory nauczyłeś się 299."));
		button(app, DialogInterface.BUTTON_POSITIVE);
		// The tile objects fetched before the loop are checked after each reopen, so their lock
		// state changes in place. At 300, pairs is open and bomber locked; at 749, 749 < 750 is
		// true, so bomber is still locked; at 750 it unlocks.
		for (int learnt : new int[] {300, 749, 750}) {
			learn(app, learnt);
			app.tap(37, 37).run(1000); // back to the main menu
			openGamesPageTwo(app);
			assertFalse("pairs at " + learnt, pairs.isLocked());
			assertEquals("bomber at " + learnt, learnt < 750, bomber.isLocked());
		}
		app.tapText("Bomber").run(3000);
		assertEquals(GameActivity.GameTag.BOMBER, app.activity.getCurrentGame().getTag());
	}

	@Test
	public void pairsFoundScoresAndTheRunOutTimeStoresTheScoreOnce() {
		AppDriver app = gamesPageTwo(300);
		app.tapText("Pairs").run(3000);
		tapScreen(app, 2); // the tutorial's one step, then tap to start
		LearningGameActivity game = (LearningGameActivity) app.activity.getCurrentGame();
		List<Card> cards = new ArrayList<Card>();
		for (IEntity e : children(game.getGameScene())) {
			// Cards of a deleted board stay attached without their faces.
			if (e instanceof Card && e.getChildByIndex(0) instanceof Sprite) cards.add((Card) e);
		}
		Card first = cards.get(0);
		// Turns the first card and then only its partner, making exactly one pair.
		app.tap(first.getChildByIndex(0)).run(1000);
		for (Card c : cards) {
			if (c.isPairedWithOtherCard(first)) app.tap(c.getChildByIndex(0)).run(1000);
		}
		int score = game.score;
		assertTrue("a found pair scores", score > 0);

		// 60 seconds runs out the game's time. There is exactly one ALL row and one PAIRS row,
		// both with the score read before the wait, and the first card's question counts one
		// correct answer.
		app.run(60000);
		assertTrue(app.activity.isResultDialogShowing());
		assertEquals(Arrays.asList("ALL " + score, "PAIRS " + score), stored(app));
		assertEquals(1, correctAnswers(app, first.getQuestion()));
	}

	@Test
	public void bomberHitOnTheRightBombScoresAndTheDestroyedCityStoresTheScore() {
		AppDriver app = gamesPageTwo(750);
		app.tapText("Bomber").run(3000);
		tapScreen(app, 5); // four tutorial steps, then tap to start
		LearningGameActivity game = (LearningGameActivity) app.activity.getCurrentGame();
		Question question = game.currentQuestion;
		// Each column is 200 px wide on the 800 px screen, so the answer text's centre x picks the
		// column; for example, x = 450 gives column 2.
		int column = (int) (app.findText(question.getCorrectAnswer()).getSceneCenterCoordinates()[0] / 200);
		app.run(2000);
		// Child 2 of the game scene holds the falling bombs. Only bombs in the right answer's
		// column are tapped.
		for (IEntity e : children(game.getGameScene().getChildByIndex(2))) {
			float[] c = e.getSceneCenterCoordinates();
			// The missile tops out where the screen is touched; aim a little under the falling bomb.
			if (e instanceof Bomb && (int) (c[0] / 200) == column) app.tap(c[0], c[1] + 40).run(2000);
		}
		int score = game.score;
		assertTrue("a hit on the right bomb scores", score > 0);

		// 80 seconds lets the game reach its end, with the result dialog shown and the score
		// stored once under ALL and BOMBER.
		app.run(80000);
		assertTrue(app.activity.isResultDialogShowing());
		assertEquals(Arrays.asList("ALL " + score, "BOMBER " + score), stored(app));
		assertEquals(1, correctAnswers(app, question));
	}

	@Test
	public void marmotsTileStartsTheGameAndTheRightMarmotScoresUntilLivesRunOut() {
		AppDriver app = gamesPageTwo(55);
		app.tapText("Marmots").run(3000);
		tapScreen(app, 4); // three tutorial steps, then tap to start
		LearningGameActivity game = (LearningGameActivity) app.activity.getCurrentGame();
		assertEquals(GameActivity.GameTag.MARMOTS, game.getTag());
		Question question = game.currentQuestion;
		ExtendedMarmot right = null;
		// Child 1 of the game scene holds the marmots. The loop keeps the one whose word equals
		// the question's correct answer.
		for (IEntity e : children(game.getGameScene().getChildByIndex(1))) {
			if (((ExtendedMarmot) e).getWord().getWord().equals(question.getCorrectAnswer())) right = (ExtendedMarmot) e;
		}
		app.run(8000); // the marmots rise one by one, each saying its word
		assertTrue(right.isShowed());
		app.tap((IEntity) right.getClickArea()).run(1000);
		int score = game.score;
		assertTrue("the right marmot scores", score > 0);

		app.run(80000); // a wrong or missed answer costs a life and ten points
		assertTrue(app.activity.isResultDialogShowing());
		// The final game.score is compared, not the score read earlier, because later missed
		// answers change it.
		assertEquals(Arrays.asList("ALL " + game.score, "MARMOTS " + game.score), stored(app));
		assertEquals(1, correctAnswers(app, question));
	}

	@Test
	public void marmotsAskOnlyWordsTheyCanSayAndAWrongMarmotCostsPointsButNotBelowZero() {
		// learn(110) makes one copy of the list at WordID + 1000 and marks the first 110 IDs as
		// learnt. If the list holds 55 words, as count / 55 assumes, those 110 are the 55
		// originals plus the 55 copies, and the delete keeps only the copies.
		AppDriver app = gamesPageTwo(110);
		// Only the copies of the word list, which have no sound, stay learnt.
		app.activity.getDBHelper().getWritableDatabase().execSQL("DELETE FROM Repetitions WHERE WordID < 1000");
		app.tapText("Marmots").run(3000);
		tapScreen(app, 4);
		LearningGameActivity game = (LearningGameActivity) app.activity.getCurrentGame();
		Question question = game.currentQuestion;
		// Every answer offered must have a sound, even though the learnt words have none.
		for (Word word : question.getShuffledAnswersWords()) {
			assertTrue(word.getWord() + " has a sound", WordsSoundManager.isWordSoundAvailable(word, app.activity));
		}
		app.run(8000);
		// Taps the first marmot that is not the right answer, then stops.
		for (IEntity e : children(game.getGameScene().getChildByIndex(1))) {
			if (!((ExtendedMarmot) e).getWord().getWord().equals(question.getCorrectAnswer())) {
				app.tap((IEntity) ((ExtendedMarmot) e).getClickArea()).run(1000);
				break;
			}
		}
		assertTrue(app.sceneTexts().toString(), app.sceneTexts().contains("-10"));
		// The wrong tap shows "-10", but the score stays at 0 rather than going negative.
		assertEquals(0, game.score);
	}

	/** Starts the app with that many learnt words, passes the first-run menu tutorial and opens the games' second page. */
	private static AppDriver gamesPageTwo(int learnt) {
		AppDriver app = new AppDriver().run(3000);
		// Sets the word count before the consent button, while the app is still at its first
		// dialog.
		learn(app, learnt);
		button(app, DialogInterface.BUTTON_POSITIVE); // consent
		tapScreen(app, 3);
		// After the consent button and three taps through the menu tutorial, a list dialog asks
		// for the level; item 0 is the first level.
		shadowOf((AlertDialog) app.dialog()).clickOnItem(0); // first level
		app.run(3000);
		// The negative button puts off the sound download, leaving the main menu free.
		button(app, DialogInterface.BUTTON_NEGATIVE); // download sounds later
		return openGamesPageTwo(app);
	}

	private static AppDriver openGamesPageTwo(AppDriver app) {
		// The tap at 612,187 opens the games menu, and 760,200 turns it to the second page.
		app.tap(612, 187).run(1000);
		return app.tap(760, 200).run(1000);
	}

	/** Makes exactly that many words learnt, copying the word list as often as needed. */
	private static void learn(AppDriver app, int count) {
		SQLiteDatabase db = app.activity.getDBHelper().getWritableDatabase();
		// One copy per 55 words requested. For example, 750 / 55 gives 13 copies at +1000 to
		// +13000, making 770 words in all, so at least 750 rows exist. INSERT OR IGNORE lets later
		// calls reuse copies that already exist.
		for (int copy = 1; copy <= count / 55; copy++) {
			db.execSQL("INSERT OR IGNORE INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE) SELECT WordID + ?, SubjectID, LevelID, Type, Value, ValuePL, ValueDE FROM Words WHERE WordID < 1000",
					new Object[] {copy * 1000});
		}
		db.execSQL("DELETE FROM Repetitions");
		// Clearing first and taking the lowest count WordIDs leaves exactly count rows, each with
		// the same fixed dates.
		db.execSQL("INSERT INTO Repetitions (WordID, Days, Date, LearnDate) SELECT WordID, 1, '2020-01-01', '2020-01-01' FROM Words ORDER BY WordID LIMIT ?",
				new Object[] {count});
	}

	private static void button(AppDriver app, int which) {
		((AlertDialog) app.dialog()).getButton(which).performClick();
		app.run(500);
	}

	private static void tapScreen(AppDriver app, int times) {
		// 400,240 is the centre of the 800x480 landscape screen.
		for (int i = 0; i < times; i++) app.tap(400, 240).run(500);
	}

	private static GameEntity tile(AppDriver app, String name) {
		IEntity e = app.findText(name);
		while (!(e instanceof GameEntity)) e = e.getParent();
		return (GameEntity) e;
	}

	private static List<IEntity> children(IEntity parent) {
		List<IEntity> children = new ArrayList<IEntity>();
		try {
			// Reads children by index until getChildByIndex throws past the end; the exception
			// marks the end of the list.
			for (int i = 0; ; i++) children.add(parent.getChildByIndex(i));
		} catch (IndexOutOfBoundsException end) {
			return children;
		}
	}

	/** The stored highscore rows, "GAME score", sorted. */
	static List<String> stored(AppDriver app) {
		List<String> rows = new ArrayList<String>();
		for (Highscore h : app.activity.getDBHelper().getDBSelect().getAllHighscores()) rows.add(h.getGame() + " " + h.getScore());
		// Sorted so that "ALL n" comes before the game's own row, which fixes the order the tests
		// compare against.
		Collections.sort(rows);
		return rows;
	}

	private static int correctAnswers(AppDriver app, Question question) {
		return app.activity.getDBHelper().getDBSelect().getRepetition(question.getQuestionWord().getWordID()).getCorrect();
	}
}
