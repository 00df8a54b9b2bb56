/*
 * Drives the casual games end to end under Robolectric through AppDriver. Most tests seed learnt
 * words and today's repetition count into the app's database, reach the games menu with taps in
 * 800x480 camera coordinates, and play a game through its tutorial, its tap-to-start scene and a
 * pause check. Scores are read from the first Text found in the game scene and compared with the
 * value HighscoresManager stores once the result dialog is done. The last test works on BugsPool
 * alone, without starting the app.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;

import com.mobile.bizo.fiszki.GameActivity.GameTag;
import com.mobile.bizo.fiszki.bugs.BugSprite;
import com.mobile.bizo.fiszki.bugs.BugsPool;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.IDBSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The casual games (memory, blocks, helicopter, bugs) from the casual games menu and from the games wheel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class CasualGamesTest {
	/**
	 * Set by openGames when a test begins; launch, start and playToResult read the activity
	 * through it, so openGames must run first.
	 */
	private AppDriver app;

	/**
	 * Builds on openGames, then taps the casual games tile, found by its localized label.
	 */
	private void openCasualGames(int learntWords, int repetitionsToday) {
		openGames(learntWords, repetitionsToday);
		app.tapText(app.activity.getString("casual_games_menu_title")).run(1000);
	}

	/** A first start past the consent, the menu tutorial and the level choice, then the games menu. */
	private void openGames(int learntWords, int repetitionsToday) {
		app = new AppDriver().run(3000);
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // consent: agree
		app.run(500);
		// Three taps at the screen centre go through the menu tutorial. The dialog that follows is
		// the level choice, and its first item is picked.
		app.tap(400, 240).tap(400, 240).tap(400, 240).run(500);
		shadowOf((AlertDialog) app.dialog()).clickOnItem(0);
		app.run(500);
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // word sounds: later
		// Above 55 learnt words, the Words table is copied once, so at most 110 words can be given
		// repetitions.
		if (learntWords > 55) {
			// The shipped database has 55 words: the rest are copies under new ids.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(DBHelper.getDBPath(app.activity), null, SQLiteDatabase.OPEN_READWRITE);
			// The copies keep every column but add 1000 to the id. With ids 1 to 55, as the loop
			// below assumes, the copies get 1001 to 1055.
			db.execSQL("INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE) SELECT WordID + 1000, SubjectID, LevelID, Type, Value, ValuePL, ValueDE FROM Words");
			db.close();
		}
		IDBSelect db = app.activity.getDBHelper().getDBSelect();
		// Maps the i-th learnt word to an id. For example, i = 0..54 gives 1..55, and i = 55 gives
		// 55 + 946 = 1001, the first copy.
		for (int i = 0; i < learntWords; i++) db.insertRepetition(i < 55 ? i + 1 : i + 946, 1f, "2020-01-01", 1, 0, "2020-01-01");
		app.activity.updateLastRepetitionInfo();
		// Today's count gates the casual games: the first test shows that 99 keeps them blocked
		// and 100 opens them.
		db.setTodayRepetitionsCount(app.activity.getCurrentUserID(), repetitionsToday);
		// The tap at (600, 190) is what opens the games menu here.
		app.tap(600, 190).run(1000);
	}

	/** Taps the game's tile, goes through its tutorial and tap-to-start scene, then pauses and resumes it. */
	private GameActivity launch(String name, GameTag tag) {
		app.tapText(name).run(2000);
		return start(tag);
	}

	/**
	 * Used by launch and by the wheel test. There no tile is tapped, so the tag is null and any
	 * game is accepted. The tutorial gets at most three taps, and after that tap-to-start must be
	 * showing.
	 */
	private GameActivity start(GameTag tag) {
		GameActivity game = app.activity.getCurrentGame();
		if (tag != null) assertEquals(tag, game.getTag());
		for (int i = 0; i < 3 && game.isTutorialShown(); i++) app.tap(400, 240).run(300);
		assertTrue(game.isTapToStartShown());
		app.tap(400, 240);
		assertFalse(game.isTapToStartShown());

		// Back during play pauses the game. After two seconds of looper time, a snapshot of
		// positions, sizes and texts must be unchanged.
		app.activity.onBackPressed();
		String paused = snapshot(game.getGameScene());
		app.run(2000);
		assertTrue(app.activity.isPaused());
		assertEquals("nothing moves while paused", paused, snapshot(game.getGameScene()));
		app.dialog().findViewById(R.id.pause_resume).findViewById(R.id.pause_button_bg).performClick();
		app.run(100);
		assertFalse(app.activity.isPaused());
		return game;
	}

	/**
	 * Serializes the entity tree depth first: position, text for Text entities, width and height
	 * for shapes, and each child in brackets. Any move, resize or text change therefore alters the
	 * string.
	 */
	private static String snapshot(IEntity entity) {
		StringBuilder s = new StringBuilder(entity.getX() + "," + entity.getY() + (entity instanceof Text ? ((Text) entity).getText() : ""));
		if (entity instanceof RectangularShape) s.append(((RectangularShape) entity).getWidth()).append(((RectangularShape) entity).getHeight());
		for (IEntity child : children(entity)) s.append('[').append(snapshot(child)).append(']');
		return s.toString();
	}

	/** The game's score as its scene shows it (the first text in the scene). */
	private static int score(IEntity entity) {
		// The first Text met depth first is taken as the score and must parse as an int, or
		// parseInt throws. A return of -1 means this subtree held no Text, so the search moves on.
		if (entity instanceof Text) return Integer.parseInt(((Text) entity).getText().toString());
		for (IEntity child : children(entity)) {
			int score = score(child);
			if (score >= 0) return score;
		}
		return -1;
	}

	/**
	 * Adds children by index until getChildByIndex throws IndexOutOfBoundsException, which ends
	 * the list.
	 */
	private static List<IEntity> children(IEntity parent) {
		List<IEntity> list = new ArrayList<IEntity>();
		try {
			for (int i = 0; ; i++) list.add(parent.getChildByIndex(i));
		} catch (IndexOutOfBoundsException e) {
			return list;
		}
	}

	/** Lets the game run until its result dialog is up and its score animation done; returns the stored score. */
	private int playToResult(GameActivity game, int seconds) {
		// Polls once a second up to the given limit. Six more seconds then let the score animation
		// finish before the stored value is read.
		for (int i = 0; i < seconds && !app.activity.isResultDialogShowing(); i++) app.run(1000);
		assertTrue("result dialog", app.activity.isResultDialogShowing());
		app.run(6000);
		return HighscoresManager.getHighestScore(app.activity, game.getTag());
	}

	@Test
	public void casualGamesWaitForAHundredRepetitionsTodayAndMemoryForAHundredLearntWords() {
		// With 99 repetitions today, Bugs stays blocked: the menu remains current and the
		// repetitions dialog shows.
		openCasualGames(20, 99);
		app.tapText("Bugs").run(500);
		assertEquals(GameTag.MENU, app.activity.getCurrentGame().getTag());
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity.getString("game_blocked_on_repetitions_dialog_title")));
		app.dialog().dismiss();

		// At 100 the casual games open, but Memory still shows its locked dialog with 20 learnt
		// words. The memory test below opens it with 100. The menu is left and reopened before the
		// new count is tried.
		app.activity.getDBHelper().getDBSelect().setTodayRepetitionsCount(app.activity.getCurrentUserID(), 100);
		app.activity.onBackPressed();
		app.run(1000).tapText(app.activity.getString("casual_games_menu_title")).run(1000);
		app.tapText("Memory").run(500);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(app.activity.getString("game_locked_dialog_title")));
		app.dialog().dismiss();
		app.tapText("Bugs").run(2000);
		assertEquals(GameTag.BUGS, app.activity.getCurrentGame().getTag());
	}

	@Test
	public void bugsScoreMoreTheFurtherLeftAndFasterTheyAreEatenUntilTheTimeBarRunsOut() {
		openCasualGames(20, 100);
		GameActivity game = launch("Bugs", GameTag.BUGS);
		BugSprite eaten = null;
		// Polls up to 50 times at 200 ms for a bug in the scene's second child that is eatable,
		// visible and between x 50 and 650, and taps the first one found.
		for (int t = 0; t < 50 && eaten == null; t++) {
			app.run(200);
			for (IEntity e : children(game.getGameScene().getChildByIndex(1))) {
				BugSprite bug = (BugSprite) e;
				if (bug.isEatable() && bug.isVisible() && bug.getX() > 50 && bug.getX() < 650) {
					app.tap(bug);
					eaten = bug;
					break;
				}
			}
		}
		// The expected points are (2 - x/800) * speed * base, truncated. For example, a ladybird
		// (base 20) at x = 400 with speed 1.5 gives (2 - 0.5) * 1.5 * 20 = 45.
		int basePoints = eaten.getType().name().endsWith("LADYBIRD") ? 20 : 10;
		int points = score(game.getGameScene());
		assertEquals((int) ((2f - eaten.getX() / 800f) * eaten.getSpeed() * basePoints), points);
		// Only one bug is eaten, so the stored score must equal that bug's points.
		assertEquals(points, playToResult(game, 30));
	}

	@Test
	public void memoryGoesUpALevelWhenAllPairsAreFoundAndEndsOnceWhenTheTimeRunsOut() {
		openCasualGames(100, 100);
		GameActivity game = launch("Memory", GameTag.MEMORY);
		List<IEntity> sprites = children(game.getGameScene());
		// The board is the fourth child of the scene's first child. Card i of the flattened face
		// list is the scene child at index 1 + 2i, which the taps below rely on.
		com.mobile.bizo.fiszki.memory.Board board = (com.mobile.bizo.fiszki.memory.Board) children(sprites.get(0)).get(3);
		List<Integer> faces = new ArrayList<Integer>();
		for (List<Integer> row : board.saveCardsTextures()) faces.addAll(row);
		assertEquals(6, faces.size());
		// Taps each pair once, a second apart. The later card of a pair has lastIndexOf equal to
		// itself and is skipped. For example, faces [a,b,c,a,b,c] give the taps (0,3), (1,4),
		// (2,5).
		for (int i = 0; i < faces.size(); i++) {
			int j = faces.lastIndexOf(faces.get(i));
			if (j == i) continue;
			app.tap(sprites.get(1 + 2 * i)).run(1000);
			app.tap(sprites.get(1 + 2 * j)).run(1000);
		}
		// Clearing the 2 x 3 board moves to level 1.
		assertEquals(1, board.getLevel());
		assertEquals("the next level deals 2 x 4 cards", 4, board.saveCardsTextures().get(1).size());
		int points = score(game.getGameScene());
		assertTrue(points > 0 && points <= 500);
		assertEquals(points, playToResult(game, 25));
		// The stored list must hold one row for the total and one for Memory, both with the same
		// points, which shows the end was counted once.
		assertEquals("stored once, added to the total once", Arrays.asList("ALL " + points, "MEMORY " + points), PairsBomberMarmotsTest.stored(app));
	}

	@Test
	public void blocksScoreTheSquareOfTheHintedGroupUntilTheTimeBarRunsOut() {
		openCasualGames(20, 100);
		GameActivity game = launch("Blocks", GameTag.BLOCKS);
		app.run(3500); // three seconds without a tap: the first group of three or more blinks
		List<IEntity> hinted = new ArrayList<IEntity>();
		// Hinted blocks are found by an alpha below 1, which catches the blink partway through its
		// fade.
		for (IEntity e : children(game.getGameScene())) if (((Entity) e).getAlpha() < 1f) hinted.add(e);
		assertTrue(hinted.size() >= 3);
		app.tap(hinted.get(0));
		int points = score(game.getGameScene());
		// Tapping one block scores its whole group, squared. For example, a group of 4 gives 4 * 4
		// = 16.
		assertEquals(hinted.size() * hinted.size(), points);
		assertEquals(points, playToResult(game, 40));
	}

	@Test
	public void helicopterClimbsWhileHeldAndTheCrashEndsTheFlight() {
		openCasualGames(20, 100);
		GameActivity game = launch("Helicopter", GameTag.HELICOPTER);
		// The helicopter is the scene's third child. It is held down for 300 ms, and 300 ms later
		// its y must be smaller.
		IEntity helicopter = game.getGameScene().getChildByIndex(2);
		app.touch(MotionEvent.ACTION_DOWN, 400, 240).run(300);
		float y = helicopter.getY();
		app.run(300);
		assertTrue(helicopter.getY() < y);
		app.touch(MotionEvent.ACTION_UP, 400, 240);
		// After release, the flight must end within 10 seconds, and the stored score must equal
		// the one shown.
		int stored = playToResult(game, 10);
		assertEquals(score(game.getGameScene()), stored);
	}

	@Test
	public void theGamesWheelRunsACasualGameWhoseResultDialogResumesTheLearningGame() {
		openGames(20, 0);
		final LearningGameActivity quiz = (LearningGameActivity) launch("Quiz", GameTag.QUIZ);
		// Tries up to 8 spins. Each spin fills the extra bar on the update thread, waits 4 s,
		// flicks from (500, 240) to (480, 320), then waits 10 s. The loop ends once the quiz is no
		// longer the current game.
		for (int spin = 0; spin < 8 && app.activity.getCurrentGame() == quiz; spin++) {
			// The learning game's extra bar is full: it shows the wheel, which is flicked.
			app.activity.runOnUpdateThread(() -> quiz.launchExtraGame(100));
			app.run(4000);
			app.touch(MotionEvent.ACTION_DOWN, 500, 240).touch(MotionEvent.ACTION_MOVE, 500, 270).touch(MotionEvent.ACTION_MOVE, 490, 300).touch(MotionEvent.ACTION_UP, 480, 320);
			app.run(10000);
		}
		// The wheel's pick is not known in advance, so no tag is checked.
		GameActivity extra = start(null);
		assertTrue(extra.isLaunchedAsExtra());
		int stored = playToResult(extra, 40);
		assertEquals(score(extra.getGameScene()), stored);

		// The tap goes to the third child of the result dialog's second child. After it, the quiz
		// must be current again, its scene must be the engine's scene with no child scene left,
		// and the extra flag must be cleared.
		app.tap(app.activity.getResultDialog().getChildByIndex(1).getChildByIndex(2)).run(2000);
		assertSame(quiz, app.activity.getCurrentGame());
		assertFalse(extra.isLaunchedAsExtra());
		assertSame(quiz.getGameScene(), app.activity.getEngine().getScene());
		assertNull(quiz.getGameScene().getChildScene());
	}

	@Test
	public void theBugsPoolHandsBackTheBugFreeLongestCleanedBeforeMakingANewOne() {
		// Three tiled regions (5x3, 6x3 and 4x4 tiles) and a plain buffer manager let the pool
		// make sprites without the app.
		BugsPool pool = new BugsPool(TiledTextureRegion.create(0, 0, 300, 180, 5, 3), TiledTextureRegion.create(0, 0, 360, 180, 6, 3),
				TiledTextureRegion.create(0, 0, 240, 240, 4, 4), new VertexBufferObjectManager(), BugSprite.BugType.RED_LADYBIRD);
		// Second is recycled twice, with first in between. The pool must return second with its
		// killed flag cleared, then first, then a new sprite, so the repeated recycle does not put
		// second in twice.
		BugSprite first = pool.obtainPoolItem(), second = pool.obtainPoolItem();
		second.setKilled(true);
		pool.recyclePoolItem(second);
		pool.recyclePoolItem(first);
		pool.recyclePoolItem(second);
		assertSame(second, pool.obtainPoolItem());
		assertFalse(second.isKilled());
		assertSame(first, pool.obtainPoolItem());
		BugSprite third = pool.obtainPoolItem();
		assertTrue(third != first && third != second);
	}
}
