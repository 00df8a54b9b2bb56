/*
 * Plays each learning game through AppDriver's touches until it ends, checking gates, scoring and
 * stored results. start seeds the database with the menu tutorial seen and repetitions for the
 * first word ids, then accepts the consent. play opens the games menu, taps a tile, counts the
 * tutorial and taps to start. assertEndsWithScoreStored waits for the result dialog and compares
 * the stored highscore and the running total. find locates the player, letters and balloons in the
 * visible entity tree.
 */
package com.mobile.bizo.fiszki;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.mobile.bizo.fiszki.GameActivity.GameTag;
import com.mobile.bizo.fiszki.balloons.Balloon;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.Highscore;
import com.mobile.bizo.fiszki.data.IDBSelect;
import com.mobile.bizo.fiszki.snake.CellObject;
import com.mobile.bizo.fiszki.snake.Letter;
import com.mobile.bizo.fiszki.snake.SnakeHead;

import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The learning games played from the games menu through the engine's touch input to their result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class LearningGamesTest {

	@Test
	public void playNeedsTenLearntWordsAndPairsStayLockedBelow300() throws Exception {
		// Nine learnt words keep the games menu closed. One more repetition, for id 10, opens it.
		AppDriver app = start(9);
		app.tap(612, 187).run(1000);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Naucz się co najmniej 10 słówek, aby zagrać w gry edukacyjne."));
		app.dialog().dismiss();

		app.activity.getDBHelper().getDBSelect().insertRepetition(10, 1, "2020-01-01", 0, 0, "2020-01-01");
		app.tap(612, 187).run(1500);
		assertNull(app.dialog());
		// After the tap at (780, 180), the Pairs tile is found by its text. It stays locked at 10
		// words, and the menu remains current.
		app.tap(780, 180).run(1500).tapText("Pairs").run(500);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Ta gra odblokuje się, gdy nauczysz się 300 słówek. Do tej pory nauczyłeś się 10."));
		assertEquals(GameTag.MENU, app.activity.getCurrentGame().getTag());
	}

	/**
	 * A timer-driven game: the sand timer runs out on every question and the third retry round loses. The right
	 * answer also moves the word's next repetition ((2 * 1/1 + 0.4) * 1 day + 1 = 3.4 days) and counts as today's
	 * repetition; the score adds to the running total of an earlier game.
	 */
	@Test
	public void quizRightAnswerScoresAndRunningOutOfTimeEndsTheGame() throws Exception {
		AppDriver app = start(12);
		// A total of 100 from an earlier game, which this game's score must be added to.
		HighscoresManager.addHighscore(app.activity, GameTag.ALL, 100);
		LearningGameActivity game = play(app, "Quiz");
		IDBSelect db = app.activity.getDBHelper().getDBSelect();
		int wordId = game.currentQuestion.getQuestionWord().getWordID();
		String today = CalendarHelper.dateAsString(Calendar.getInstance());
		app.tapText(game.currentQuestion.getCorrectAnswer());
		assertTrue(game.score > 0);
		// Polls up to 100 times at 50 ms, 5 s in all, until the history shows today's repetition.
		for (int i = 0; i < 100 && db.getRepetitionsMadeFromHistory(today) == 0; i++) {
			Thread.sleep(50); // the repetition is updated on a thread of its own
		}
		assertEquals(1, db.getRepetition(wordId).getCorrect());
		assertEquals(3.4f, db.getRepetition(wordId).getDays(), 0.001f);
		assertEquals(1, app.activity.getTodayRepetitionsCount());
		assertEquals(1, db.getRepetitionsMadeFromHistory(today));

		assertEndsWithScoreStored(app, game, 200);
	}

	@Test
	public void invadersShootingTheRightShipScoresAndLostLivesEndTheGame() throws Exception {
		AppDriver app = start(12);
		LearningGameActivity game = play(app, "Invaders");
		app.run(3500);
		// The player is the first child of the scene's third child, and the target is the parent
		// of the correct answer's text.
		IEntity player = game.getGameScene().getChildByIndex(2).getChildByIndex(0);
		IEntity target = app.findText(game.currentQuestion.getCorrectAnswer()).getParent();
		float dy = target.getSceneCenterCoordinates()[1] - player.getSceneCenterCoordinates()[1];
		float arrowY = dy < 0 ? 340 : 420;
		// The arrow at x 67 is held |dy| / 0.16 ms in all, because the touch call itself runs 50
		// ms. For example, dy = 80 gives 50 + 450 = 500 ms. y 340 is used when the target is above
		// (dy < 0), and 420 when it is below.
		app.touch(ACTION_DOWN, 67, arrowY).run((long) (Math.abs(dy) / 0.16f) - 50).touch(ACTION_UP, 67, arrowY);
		// Then a tap at (690, 370), after which the score must be above zero.
		app.tap(690, 370).run(1000);
		assertTrue(game.score > 0);

		assertEndsWithScoreStored(app, game, 150);
	}

	@Test
	public void snakeEatingTheRightLetterScoresAndCrashesEndTheGame() throws Exception {
		AppDriver app = start(12);
		LearningGameActivity game = play(app, "Snake");
		IEntity board = game.getGameScene().getChildByIndex(1);
		// The board is the scene's second child, and the snake must eat the answer's first letter,
		// upper-cased.
		char first = game.currentQuestion.getCorrectAnswer().toUpperCase().charAt(0);
		Letter letter = find(board, Letter.class, l -> l.getLetter() == first);
		int letterX = letter.getCellX(), letterY = letter.getCellY();
		// Cell steps for +x, +y, -x and -y. An index of plus or minus 1 mod 4 is a quarter turn,
		// and plus 2 is the reverse.
		int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
		int dir = 0, lastX = -1, lastY = -1;
		// Up to 400 steps of 50 ms. The loop stops once the head has been on the letter's cell.
		for (int i = 0; i < 400 && (lastX != letterX || lastY != letterY); i++, app.run(50)) {
			SnakeHead head = find(board, SnakeHead.class, h -> true);
			int x = head.getCellX(), y = head.getCellY();
			// The loop acts only when the head has changed cell. The step since the last cell
			// gives the current direction.
			if (x == lastX && y == lastY) continue;
			for (int d = 0; lastX >= 0 && d < 4; d++) if (dirs[d][0] == x - lastX && dirs[d][1] == y - lastY) dir = d;
			lastX = x;
			lastY = y;
			// Greedy steering towards the letter around walls, tunnels, bonuses and other letters (no reversing).
			int best = dir, bestDistance = Integer.MAX_VALUE;
			// Tries straight, then both quarter turns, never the reverse. A cell outside 0..16 by
			// 0..7, or one holding any other cell object, is blocked. The free cell nearest the
			// letter by Manhattan distance wins, and ties keep the earlier. For example, a head at
			// (3,2) moving +x towards (5,2) keeps going straight.
			for (int d : new int[] {dir, (dir + 1) % 4, (dir + 3) % 4}) {
				int nx = x + dirs[d][0], ny = y + dirs[d][1];
				boolean blocked = nx < 0 || ny < 0 || nx > 16 || ny > 7 || find(board, CellObject.class, o -> o != letter && o.getCellX() == nx && o.getCellY() == ny) != null;
				int distance = Math.abs(letterX - nx) + Math.abs(letterY - ny);
				if (!blocked && distance < bestDistance) {
					best = d;
					bestDistance = distance;
				}
			}
			if (best != dir) {
				// The turn is a tap 60 px from the head's centre in the chosen direction.
				float[] c = head.getSceneCenterCoordinates();
				app.touch(ACTION_DOWN, c[0] + 60 * dirs[best][0], c[1] + 60 * dirs[best][1]).touch(ACTION_UP, c[0] + 60 * dirs[best][0], c[1] + 60 * dirs[best][1]);
			}
		}
		assertTrue(game.score > 0);

		assertEndsWithScoreStored(app, game, 120);
	}

	@Test
	public void balloonsPoppingTheWordScoresAndTheDrainingLifeEndsTheGame() throws Exception {
		AppDriver app = start(12);
		LearningGameActivity game = play(app, "Balloons");
		// Balloons are popped in the order of the answer's upper-case letters.
		for (char letter : game.currentQuestion.getCorrectAnswer().toUpperCase().toCharArray()) {
			Balloon balloon = null;
			for (int i = 0; i < 100 && balloon == null; i++) {
				app.run(100);
				// A balloon counts only if it is visible, its centre is above y 460 and no other
				// balloon covers it. Each letter waits up to 10 s.
				balloon = find(game.getGameScene(), Balloon.class, b -> b.getLetter() == letter && ((Entity) b.getChildByIndex(0)).isVisible() && b.getChildByIndex(0).getSceneCenterCoordinates()[1] < 460 && !covered(game, b));
			}
			float[] c = balloon.getChildByIndex(0).getSceneCenterCoordinates();
			app.touch(ACTION_DOWN, c[0], c[1]).touch(ACTION_UP, c[0], c[1]);
		}
		assertTrue(game.score > 0);

		assertEndsWithScoreStored(app, game, 120);
	}

	@Test
	public void pauseDialogResumesRestartsAndLeavesToTheMenu() throws Exception {
		AppDriver app = start(12);
		LearningGameActivity game = play(app, "Quiz");
		app.tapText(game.currentQuestion.getCorrectAnswer());
		app.activity.onBackPressed();
		// While paused, the texts must stay the same for 3 s. After resume they must change within
		// 3 s.
		String paused = app.run(500).sceneTexts().toString();
		assertTrue(app.activity.isPaused() && app.dialog() != null);
		assertEquals("nothing moves while paused", paused, app.run(3000).sceneTexts().toString());

		clickPauseButton(app, R.id.pause_resume);
		assertTrue(!app.activity.isPaused() && !paused.equals(app.run(3000).sceneTexts().toString()));

		app.activity.onBackPressed();
		// Restart sets the score back to 0. Leaving to the menu shows MENU with the learning games
		// title.
		clickPauseButton(app, R.id.pause_restart);
		app.run(1000);
		assertEquals(0, game.score);

		app.activity.onBackPressed();
		clickPauseButton(app, R.id.pause_menu);
		app.run(3000);
		assertEquals(GameTag.MENU, app.activity.getCurrentGame().getTag());
		assertTrue(app.sceneTexts().contains("Gry edukacyjne"));
	}

	/** Whether another balloon, flying or bursting, covers this one's centre (the finger would touch that one). */
	private static boolean covered(LearningGameActivity game, Balloon balloon) {
		// Uses each other balloon's first child as a touch area. The balloon is covered if any of
		// those contains its centre.
		float[] c = balloon.getChildByIndex(0).getSceneCenterCoordinates();
		return find(game.getGameScene(), Balloon.class, b -> b != balloon && ((ITouchArea) b.getChildByIndex(0)).contains(c[0], c[1])) != null;
	}

	private static void clickPauseButton(AppDriver app, int id) {
		app.dialog().findViewById(id).findViewById(R.id.pause_button_bg).performClick();
	}

	/** Starts the app with the menu tutorial seen and the first words learnt, and accepts the consent dialog. */
	private static AppDriver start(int learntWords) throws Exception {
		// Word ids 1 to learntWords each get one repetition, so exactly learntWords words count as
		// learnt.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.openDatabase(DBFileBackuper.getInstance());
		db.getDBSelect().incTutorialShows(GameTag.MENU.toString(), 1);
		for (int wordId = 1; wordId <= learntWords; wordId++) {
			db.getDBSelect().insertRepetition(wordId, 1, "2020-01-01", 0, 0, "2020-01-01");
		}
		db.close();
		AppDriver app = new AppDriver().run(3000);
		((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No dialog may remain after the consent, so the menu is free for taps.
		assertNull(app.run(500).dialog());
		return app;
	}

	/** Opens the games menu from the main menu, taps a game's tile, goes through its tutorial (counted) and taps to start. */
	private static LearningGameActivity play(AppDriver app, String tile) {
		// (612, 187) on the main menu opens the games menu, and the tile is then found by its
		// text.
		app.tap(612, 187).run(1500).tapText(tile).run(3000);
		LearningGameActivity game = (LearningGameActivity) app.activity.getCurrentGame();
		assertTrue("the tutorial is due on a first game", game.isTutorialShown());
		while (game.isTutorialShown()) {
			app.tap(400, 240).run(300);
		}
		// The tutorial is counted once for this user, even though it took several taps.
		assertEquals(1, app.activity.getDBHelper().getDBSelect().getTutorialShows(game.getTag().toString(), app.activity.getCurrentUserID()));
		assertTrue(game.isTapToStartShown());
		app.tap(400, 240).run(300);
		assertNotNull(game.currentQuestion);
		return game;
	}

	private static void assertEndsWithScoreStored(AppDriver app, LearningGameActivity game, int maxSeconds) {
		// The total is read first so the end check can show the score was added once.
		int totalBefore = HighscoresManager.getHighestScore(app.activity, GameTag.ALL);
		// The result dialog is the game scene's child scene. The wait is up to maxSeconds for it,
		// then 3 s more for the score text.
		for (int s = 0; s < maxSeconds && game.getGameScene().getChildScene() != app.activity.getResultDialog(); s++) {
			app.run(1000);
		}
		assertTrue("result dialog", game.getGameScene().getChildScene() == app.activity.getResultDialog());
		app.run(3000);
		assertTrue(app.sceneTexts().toString(), app.sceneTexts().contains("Wynik:"));
		List<Highscore> stored = app.activity.getDBHelper().getDBSelect().getHighscores(game.getTag().getHighscoreName(), app.activity.getCurrentUserID());
		// There must be exactly one highscore row for this game, equal to its score.
		assertEquals(1, stored.size());
		assertEquals(game.score, stored.get(0).getScore());
		assertEquals(totalBefore + game.score, HighscoresManager.getHighestScore(app.activity, GameTag.ALL));
	}

	/**
	 * Searches depth first, parent before children, and returns the first match or null. An
	 * invisible entity hides its whole subtree, and IndexOutOfBoundsException ends each child
	 * list.
	 */
	private static <T> T find(IEntity entity, Class<T> type, Predicate<T> matches) {
		if (!((Entity) entity).isVisible()) return null;
		if (type.isInstance(entity) && matches.test(type.cast(entity))) return type.cast(entity);
		for (int i = 0; ; i++) {
			IEntity child;
			try {
				child = entity.getChildByIndex(i);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
			T found = find(child, type, matches);
			if (found != null) return found;
		}
	}
}
