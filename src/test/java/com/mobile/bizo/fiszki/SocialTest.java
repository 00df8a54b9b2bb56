/*
 * Drives the app's social features end to end under Robolectric on a Polish landscape
 * configuration. It covers the scoreboard sign-in dialog, guest and Facebook rankings fetched from
 * a local ranking server, a failed fetch, and posting and sharing a quiz result. Before each test
 * the server is started and its URL stored in the static ScoreboardManager.SERVER_ADDRESS. The
 * database also records the menu tutorial as shown. After each test the server stops and any
 * active Facebook session, which is static state, is cleared. Tests open the sign-in dialog
 * through openScoreboardLogin, click a button, then poll with awaitRows, using find and
 * chooseFilter to reach entities in the scene tree.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.Session;
import com.mobile.bizo.fiszki.GameActivity.GameTag;
import com.mobile.bizo.fiszki.app.ScoreboardComboBoxElement;
import com.mobile.bizo.fiszki.app.ScoreboardListElement;
import com.mobile.bizo.fiszki.app.ScoreboardLoading;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.server.RankingServerStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class SocialTest {
	/**
	 * A fresh ranking server for each test; tests add points to it before the app starts so the
	 * first fetch already sees them.
	 */
	private RankingServerStandIn server;
	private AppDriver app;

	@Before
	public void startServer() throws Exception {
		server = new RankingServerStandIn();
		// The address is a static field, so a test can still replace it before
		// openScoreboardLogin, as the failure test does.
		ScoreboardManager.SERVER_ADDRESS = server.getUrl();
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.openDatabase(DBFileBackuper.getInstance());
		// Counts the menu tutorial as shown once, so the menu opens without it and the tap at
		// (700, 400) reaches the Scoreboard button.
		db.getDBSelect().incTutorialShows("MENU", 1);
		db.close();
	}

	@After
	public void stopServerAndSignOut() {
		server.stop();
		// Clears the session that a test opened with openForTest, so the next test starts signed
		// out.
		if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
	}

	/** Starts the app, accepts the consent dialog, stores scores as games do, and taps the menu's Scoreboard. */
	private void openScoreboardLogin() {
		// 3000 ms of running lets startup reach the consent dialog.
		app = new AppDriver().run(3000);
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The local best scores, 300 overall and 120 for the quiz, are what the guest rows show as
		// "Gość".
		HighscoresManager.addHighscore(app.activity, GameTag.ALL, 300);
		HighscoresManager.addHighscore(app.activity, GameTag.QUIZ, 120);
		app.tap(700, 400).run(500);
		assertEquals(Arrays.asList("Zaloguj się przez Facebooka", "Zaloguj się przez Google", "Graj jako gość"), app.dialogTexts());
	}

	/** Runs the app until the scoreboard rows read as given (rank, name, points, ...); rows come from another thread. */
	private void awaitRows(String... rows) throws InterruptedException {
		List<String> expected = Arrays.asList(rows);
		// Polls up to 100 times, running the app 50 ms and sleeping 20 ms so the fetch thread can
		// deliver. indexOfSubList needs the rows contiguous and in order, e.g. "1", "Ann", "500"
		// directly before "2", "Gość", "300".
		for (int i = 0; i < 100 && Collections.indexOfSubList(app.sceneTexts(), expected) < 0; i++) {
			app.run(50);
			Thread.sleep(20);
		}
		// The failure message carries the scene texts when the rows never appear.
		assertTrue(app.sceneTexts().toString(), Collections.indexOfSubList(app.sceneTexts(), expected) >= 0);
	}

	private static List<IEntity> children(IEntity parent) {
		List<IEntity> children = new ArrayList<IEntity>();
		try {
			// No child count is used; the loop stops when getChildByIndex throws
			// IndexOutOfBoundsException, which ends the list.
			for (int i = 0; ; i++) children.add(parent.getChildByIndex(i));
		} catch (IndexOutOfBoundsException e) {
			return children;
		}
	}

	/**
	 * Depth-first search in which a child is tested before its own children, so the first match in
	 * scene order wins; returns null when nothing matches.
	 */
	private static IEntity find(IEntity parent, Predicate<IEntity> test) {
		for (IEntity child : children(parent)) {
			if (test.test(child)) return child;
			IEntity found = find(child, test);
			if (found != null) return found;
		}
		return null;
	}

	/** Opens a filter's list by its button and taps the filter's entry, as a finger would. */
	private void chooseFilter(float comboboxX, Object filter) {
		// The combo box's button sits 100 to the right of the given x, at y 95; tapping it opens
		// the list.
		app.tap(comboboxX + 100, 95).run(300);
		// Entries match by identity (==) of their extra data with the filter constant.
		app.tap(find(app.scene(), e -> e instanceof ScoreboardComboBoxElement && ((ScoreboardComboBoxElement) e).getExtraData() == filter)).run(300);
	}

	@Test
	public void guestSeesTheRankTheServerGivesForTheLocalBestScores() throws Exception {
		// Overall the ranking reads Ann 500, guest 300, Bob 100; for the quiz only Bob has points
		// (90), so the guest's 120 ranks first and Ann does not appear.
		server.addPoints("gp_1", "Ann", "points", 500);
		server.addPoints("gp_2", "Bob", "points", 100);
		server.addPoints("gp_2", "Bob", "pointsQuiz", 90);
		openScoreboardLogin();

		app.dialog().findViewById(R.id.guest_button).performClick();
		awaitRows("1", "Ann", "500", "2", "Gość", "300", "3", "Bob", "100");

		chooseFilter(540, ScoreboardManager.GameFilter.QUIZ);
		awaitRows("1", "Gość", "120", "2", "Bob", "90");
	}

	@Test
	public void aGuestWhoseRankingCannotBeFetchedIsToldAndTheLoadingStops() throws Exception {
		// Nothing listens on port 1 of the local host, so the ranking request fails.
		ScoreboardManager.SERVER_ADDRESS = "http://127.0.0.1:1";
		openScoreboardLogin();

		app.dialog().findViewById(R.id.guest_button).performClick();
		// Waits for the first toast instead of for rows.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			app.run(50);
			Thread.sleep(20);
		}
		assertEquals("Nie można zaktualizować rankingu.", ShadowToast.getTextOfLatestToast());
		// The loading indicator must be hidden once the failure is reported.
		assertFalse(((ScoreboardLoading) find(app.scene(), e -> e instanceof ScoreboardLoading)).isVisible());
	}

	@Test
	public void facebookUserUploadsScoresSyncsFriendsAndSeesTheirRanksWithPhotos() throws Exception {
		// Puts a photo file named by each Facebook user id into scphotos, copied from the default
		// photo asset, so Bob's row has a photo to show.
		File photos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scphotos");
		photos.mkdirs();
		for (String id : new String[] { "fb_1", "fb_2", "fb_3" }) {
			try (InputStream photo = RuntimeEnvironment.getApplication().getAssets().open("gfx/app/scoreboard_default_photo.png")) {
				Files.copy(photo, new File(photos, id).toPath());
			}
		}
		server.addPoints("fb_3", "Cid", "points", 500);
		server.addPoints("fb_2", "Bob", "points", 100);
		openScoreboardLogin();

		// Signs in user 1 ("Ewa") with user 2 (Bob) as the only friend, so the friends filter
		// later drops Cid.
		Session.openForTest(Arrays.asList("public_profile"), "1", "Ewa", Arrays.asList("2"));
		app.dialog().findViewById(R.id.facebook_button).performClick();
		awaitRows("1", "Cid", "500", "2", "Ewa", "300", "3", "Bob", "100");
		// Signing in uploads the local highscores, so none of user 1's remain marked as not
		// uploaded.
		assertTrue(app.activity.getDBHelper().getDBSelect().getHighscoresNotUploaded(1).isEmpty());
		IEntity bob = find(app.scene(), e -> e instanceof ScoreboardListElement && "fb_2".equals(((ScoreboardListElement) e).getUserId()));
		// Gives photo loading 500 ms before the row's sprites are checked.
		app.run(500);
		List<IEntity> row = children(bob);
		// Child 1 of the row is the default photo sprite; the last child is the user's own photo.
		assertFalse("the default photo gives way to Bob's", ((Sprite) row.get(1)).isVisible());
		assertTrue(row.get(row.size() - 1) instanceof Sprite && ((Sprite) row.get(row.size() - 1)).isVisible());

		chooseFilter(60, ScoreboardManager.PeopleFilter.FRIENDS);
		awaitRows("1", "Ewa", "300", "2", "Bob", "100");
	}

	@Test
	public void withoutASessionFacebookSignInFailsCleanlyAndGooglePlusIsNotSupported() throws Exception {
		openScoreboardLogin();
		app.dialog().findViewById(R.id.facebook_button).performClick();
		app.run(500);
		// Without an open session the Facebook button closes the dialog and nothing else opens.
		assertNull(app.dialog());
		// "Zaproś znajomych" is used as the sign that the scoreboard opened.
		assertFalse("the scoreboard stays closed", app.sceneTexts().contains("Zaproś znajomych"));

		// Reopens the sign-in dialog through the Scoreboard button.
		app.tap(700, 400).run(500);
		app.dialog().findViewById(R.id.google_plus_button).performClick();
		app.run(500);
		assertEquals("Not supported anymore", ShadowToast.getTextOfLatestToast());
		assertFalse(app.sceneTexts().contains("Zaproś znajomych"));
	}

	@Test
	public void aResultIsPostedOnceADayAndSharedFromTheResultDialogThroughTheSignIn() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.openDatabase(DBFileBackuper.getInstance());
		// Twelve past repetitions for user 1, with auto-share enabled and already notified, set up
		// before the app reads the database.
		for (int word = 1; word <= 12; word++) db.getDBSelect().insertRepetition(word, 1, "2020-01-01", 0, 0, "2020-01-01");
		db.getDBSelect().setAutoShareNotified(1);
		db.getDBSelect().setAutoShareEnabled(1, true);
		db.close();
		// The publish_actions permission lets the result be posted.
		Session.openForTest(Arrays.asList("publish_actions"), "1", "Ewa", Collections.<String>emptyList());
		app = new AppDriver().run(3000);
		((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A tile at (612, 187), then the entry labelled "Quiz", starts the quiz game.
		app.tap(612, 187).run(1500);
		app.tapText("Quiz").run(3000);
		GameActivity quiz = app.activity.getCurrentGame();

		quiz.showResultDialog(50, true);
		app.run(1000);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Twój wynik został opublikowany.", ShadowToast.getTextOfLatestToast());
		// A second result on the same day posts nothing, so the toast count stays at 1.
		quiz.showResultDialog(30, true);
		app.run(1000);
		assertEquals("the daily post is made once a day", 1, ShadowToast.shownToastCount());

		// The share button is found by its position (95, 20) inside the result dialog.
		app.tap(find(app.activity.getResultDialog(), e -> e instanceof ButtonSprite && e.getX() == 95 && e.getY() == 20)).run(1000);
		assertEquals("the share button posts through the feed dialog", 2, ShadowToast.shownToastCount());
	}
}
