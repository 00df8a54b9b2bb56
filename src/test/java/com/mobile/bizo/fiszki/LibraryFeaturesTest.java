/*
 * Drives MainActivity under Robolectric through four library features: the consent answer, the
 * rating dialog, the interstitial shown after learning, and state restored after recreation.
 * AppDriver performs the taps, and run(ms) moves the clock so scheduled UI work happens before
 * each assertion. Most tests call seed(12) and start(MainActivity.class), then dismiss the consent
 * dialog with its negative button before doing anything else. The static helpers return the same
 * driver, so calls chain. The helpers rate, playQuizAndLeaveIt, startAndGoBack and learnAndLeave
 * each bundle one user flow that a test repeats to show a choice is kept.
 */
package com.mobile.bizo.fiszki;

import static com.mobile.bizo.fiszki.FullVersionTest.click;
import static com.mobile.bizo.fiszki.FullVersionTest.seed;
import static com.mobile.bizo.fiszki.FullVersionTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fiszki.data.IDBSelect;
import com.mobile.bizo.fiszki.data.User.UserAccess;
import com.mobile.bizo.rating.RateDialog;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class LibraryFeaturesTest {
	@After
	public void noMoreAdFill() {
		// Runs after every test, even one that fails midway, so an ad fill switched on by
		// anAdAfterLearningIsShownOnceADay is off again for the next test.
		InterstitialAd.fillForTest(false);
	}

	/**
	 * The open dialog must be a RateDialog, or the cast fails. The tests pass 3 stars to reach the
	 * feedback toast and 5 stars to reach the store.
	 */
	static void rate(AppDriver app, int stars) {
		((RateDialog) app.dialog()).getRatingBar().setRating(stars);
		click(app, DialogInterface.BUTTON_POSITIVE);
	}

	/** Plays Quiz from the games menu and leaves it through the pause dialog's Menu button. */
	static AppDriver playQuizAndLeaveIt(AppDriver app) {
		// The first 3000 ms lets Quiz start before back opens the pause dialog. The 500 ms wait
		// lets that dialog show so its pause_menu button can be found.
		app.tapText("Quiz").run(3000);
		app.activity.onBackPressed();
		app.run(500).dialog().findViewById(R.id.pause_menu).findViewById(R.id.pause_button_bg).performClick();
		// Gives the menu time to come back, and any rating dialog time to open, before the caller
		// inspects it.
		return app.run(3000);
	}

	@Test
	public void theConsentAnswerIsKept() {
		AppDriver app = new AppDriver().run(3000);
		// The second text of the consent dialog is the disagree button. Pressing it still records
		// the GDPR answer, but leaves personalized ads off.
		assertEquals(app.activity.getString(com.mobile.bizo.applibrary.R.string.gdpr_disagree), app.dialogTexts().get(1));
		click(app, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppLibraryActivity.isGDPRAccepted(app.activity));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(app.activity));
		// A second start shows no consent dialog, so the answer outlived the first activity.
		assertNull(new AppDriver().run(3000).dialog());
	}

	/** Back in the main menu: the rating dialog opens before the app closes. */
	static AppDriver startAndGoBack() throws Exception {
		AppDriver app = start(MainActivity.class);
		// Declines the consent dialog first; only then does back from the main menu reach the
		// rating dialog.
		click(app, DialogInterface.BUTTON_NEGATIVE);
		app.activity.onBackPressed();
		return app.run(500);
	}

	@Test
	public void dontShowAgainIsKept() throws Exception {
		seed(12);
		AppDriver app = startAndGoBack();
		assertEquals("Nie pytaj więcej", app.dialogTexts().get(1));
		click(app, DialogInterface.BUTTON_NEGATIVE);
		// The negative button here is the don't-ask-again choice, and the activity finishes
		// straight after it.
		assertTrue(app.activity.isFinishing());

		app = startAndGoBack();
		// The second start and back skips the rating dialog and finishes at once, which shows the
		// choice was stored.
		assertNull(app.dialog());
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void aLowRatingGetsTheFeedbackMessage() throws Exception {
		seed(12);
		AppDriver app = startAndGoBack();
		// Three stars counts as a low rating: the app shows the feedback toast instead of opening
		// the store, and still finishes.
		rate(app, 3);
		assertEquals("Napisz nam, co możemy poprawić.", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void afterAGameTheRatingIsAskedOnceAndAHighRatingOpensTheStore() throws Exception {
		seed(12);
		AppDriver app = start(MainActivity.class);
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mobile.bizo.fiszki"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "store";
		// Registers an app named "store" for the market: details URI, so the package manager can
		// resolve the intent a high rating starts.
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		click(app, DialogInterface.BUTTON_NEGATIVE);
		// The tap at 612,187 opens the games menu. Leaving Quiz through the pause dialog is the
		// moment the rating is asked.
		playQuizAndLeaveIt(app.tap(612, 187).run(1500));
		rate(app, 5);
		// Five stars starts an activity for the store URI, and the app keeps running rather than
		// finishing.
		assertEquals(store.getData(), shadowOf(app.activity).getNextStartedActivity().getData());
		assertFalse(app.activity.isFinishing());

		playQuizAndLeaveIt(app);
		// After a second game no rating dialog opens, and the games menu is current again.
		assertNull(app.dialog());
		assertEquals(GameActivity.GameTag.MENU, app.activity.getCurrentGame().getTag());
	}

	static String learnAndLeave(AppDriver app) {
		// The tap at 185,180 opens learning from the main menu, and back leaves it. The returned
		// string is user 1's last learn-ad date, which the test compares with today.
		app.tap(185, 180).run(1500);
		app.activity.onBackPressed();
		app.run(1500);
		return app.activity.getDBHelper().getDBSelect().getLastLearnAdDate(1);
	}

	@Test
	public void anAdAfterLearningIsShownOnceADay() throws Exception {
		// Today's date is taken before the app runs, in the same string form the database stores.
		String today = CalendarHelper.dateAsString(Calendar.getInstance());
		InterstitialAd.fillForTest(true);
		seed(12);
		AppDriver app = start(MainActivity.class);
		click(app, DialogInterface.BUTTON_NEGATIVE);
		// With fill on, leaving learning shows the ad and records today's date.
		assertEquals(today, learnAndLeave(app));

		InterstitialAd nextAd = AdManager.getFullscreenAd();
		assertNotNull(nextAd);
		learnAndLeave(app);
		// The next ad loaded after the first showing is still the same object after a second
		// learn, so it was not shown again on the same day.
		assertSame("not shown again today", nextAd, AdManager.getFullscreenAd());

		IDBSelect db = app.activity.getDBHelper().getDBSelect();
		db.setLastLearnAdDate(1, "2020-01-01");
		db.setUserAccess(1, UserAccess.FULL);
		// Backdating the date while the access is FULL leaves it at "2020-01-01", so no ad was
		// shown or recorded.
		assertEquals("no ads in the full version", "2020-01-01", learnAndLeave(app));

		InterstitialAd.fillForTest(false);
		db.setUserAccess(1, UserAccess.FREE);
		assertEquals(today, learnAndLeave(app));
		// Back on FREE, the old date allows an ad again and today is stored. With fill off, no
		// next ad loads, so getFullscreenAd returns null.
		assertNull("shown on another day", AdManager.getFullscreenAd());
	}

	@Test
	public void theMenusAndTheGameAreRestoredAfterRecreation() throws Exception {
		seed(12);
		AppDriver app = start(MainActivity.class);
		click(app, DialogInterface.BUTTON_NEGATIVE);
		app.tap(612, 187).run(1500);
		// The games menu opened at 612,187 must survive recreation, or "Quiz" would not be found
		// to tap.
		app.recreate().run(3000).tapText("Quiz").run(3000);
		assertEquals("the games menu is open again", GameActivity.GameTag.QUIZ, app.activity.getCurrentGame().getTag());

		app.recreate().run(3000);
		assertEquals(GameActivity.GameTag.QUIZ, app.activity.getCurrentGame().getTag());
		// Recreating during Quiz keeps Quiz as the current game, but paused, with the pause
		// dialog's first text as its resume button.
		assertTrue(app.activity.isPaused());
		assertEquals("Wznów", app.dialogTexts().get(0));
	}
}
