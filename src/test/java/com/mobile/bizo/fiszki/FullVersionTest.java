/*
 * Checks the full-version paths under Robolectric. These are the buy offer at start and from the
 * menu, the word limit and locked games that lead to it, an owned store item signed with a key
 * pair made by the test, and unlock keys sent to a local key server. Package-visible static
 * helpers seed the database before the activity starts, refuse the permission request so the start
 * flow goes on, click dialog buttons and read the user's access level. Buy attempts here end in
 * the billing error toast, which the tests use to see that a purchase was tried.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.User.UserAccess;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.key.server.KeyServerStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class FullVersionTest {
	/** The menu tutorial was seen and the user has answered the consent dialog on an earlier start. */
	static void seed(int learntWords) throws Exception {
		// The tutorial count is written through DBHelper, which is closed before the file is
		// opened directly.
		DBHelper h = new DBHelper(RuntimeEnvironment.getApplication());
		h.openDatabase(DBFileBackuper.getInstance());
		h.getDBSelect().incTutorialShows("MENU", 1);
		h.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("fiszki.db").getPath(), null, 0);
		// Doubles the Words table until it holds at least learntWords rows. For example, 55 rows
		// become 110 and then 220 for 150.
		while (learntWords > db.compileStatement("SELECT COUNT(*) FROM Words").simpleQueryForLong()) {
			db.execSQL("INSERT INTO Words (SubjectID, LevelID, Value, ValuePL, ValueDE) SELECT SubjectID, LevelID, Value, ValuePL, ValueDE FROM Words");
		}
		// LIMIT binds the count, and the table now has at least that many rows. Exactly
		// learntWords words therefore get one repetition each.
		db.execSQL("INSERT INTO Repetitions (WordID, Days, Date, LearnDate) SELECT WordID, 1, ?, ? FROM Words LIMIT ?", new Object[] {"2020-01-01", "2020-01-01", learntWords});
		db.close();
		// Marks the consent as answered, so no consent dialog comes before the others.
		AppLibraryActivity.setGDPRAccepted(RuntimeEnvironment.getApplication(), true);
	}

	/** Starts the app; the user refuses the storage permission it asks for. */
	static AppDriver start(Class<? extends MainActivity> activityClass) {
		return refusePermission(new AppDriver(activityClass).run(3000));
	}

	/** The user refuses the permission asked for last; Android hands the answer to the activity. */
	static AppDriver refusePermission(AppDriver app) {
		// Builds the permission result intent with the two extras Activity reads and a single
		// denial. It then calls the non-public dispatch method by reflection, so the activity's
		// own result handler runs.
		ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED});
		ReflectionHelpers.callInstanceMethod(Activity.class, app.activity, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
		return app.run(1000);
	}

	/**
	 * The top dialog must be an AlertDialog. Half a second of looper time follows the click.
	 */
	static void click(AppDriver app, int button) {
		((AlertDialog) app.dialog()).getButton(button).performClick();
		app.run(500);
	}

	static UserAccess access(AppDriver app) {
		return app.activity.getDBHelper().getDBSelect().getUserAccess(app.activity.getCurrentUserID());
	}

	/**
	 * The toast text the app shows when it can't start a purchase.
	 */
	static String purchaseNotStarted(AppDriver app) {
		return app.activity.getString(com.mobile.bizo.applibrary.R.string.billing_launch_purchase_error);
	}

	@Test
	public void buyOfferAtStartFromProAndSetsButtonsAndAnUnpaidPurchaseChangesNothing() throws Exception {
		seed(12);
		AppDriver app = new AppDriver().run(3000);
		// With 12 learnt words the app first asks for READ_MEDIA_VIDEO, and the buy offer appears
		// only after the answer.
		assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull("the offer waits for the permission answer", app.dialog());
		refusePermission(app);
		assertEquals("Pełna wersja", app.dialogTexts().get(0));
		// Buying from the offer only gives the error toast, and access stays FREE.
		click(app, DialogInterface.BUTTON_POSITIVE);
		assertEquals(purchaseNotStarted(app), ShadowToast.getTextOfLatestToast());
		assertEquals(UserAccess.FREE, access(app));

		// (758, 22) on the main menu opens the offer again. After it is refused, (120, 427) leads
		// to a screen where the parent entity of the offer text is tapped for a third route.
		app.tap(758, 22);
		assertEquals("Pełna wersja", app.dialogTexts().get(0));
		click(app, DialogInterface.BUTTON_NEGATIVE);
		app.tap(120, 427).run(1500).tap(app.findText("Pełna wersja").getParent());
		assertEquals("Pełna wersja", app.dialogTexts().get(0));
	}

	@Test
	public void learningPastTheFreeLimitAndLockedGamesOfferThePurchase() throws Exception {
		// The negative button first closes the start offer. With 150 learnt words, the tap at
		// (185, 180) meets the word limit dialog, whose positive button tries a purchase.
		seed(150);
		AppDriver app = start(MainActivity.class);
		click(app, DialogInterface.BUTTON_NEGATIVE);
		app.tap(185, 180).run(1500);
		assertEquals("Osiągnięto limit słówek", app.dialogTexts().get(0));
		click(app, DialogInterface.BUTTON_POSITIVE);
		assertEquals(purchaseNotStarted(app), ShadowToast.getTextOfLatestToast());

		app.activity.onBackPressed();
		// Pairs needs 300 words, and its lock dialog's negative button also tries a purchase. The
		// toast is reset first, so the check sees a new one.
		app.run(1500).tap(612, 187).run(1500).tapText("Pairs");
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Ta gra odblokuje się, gdy nauczysz się 300 słówek. Do tej pory nauczyłeś się 150."));
		ShadowToast.reset();
		click(app, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(purchaseNotStarted(app), ShadowToast.getTextOfLatestToast());
		assertEquals(UserAccess.FREE, access(app));
	}

	/**
	 * Made per test before the activity starts, and read by OwnStoreKeyActivity whenever the key
	 * is asked for.
	 */
	static KeyPair storeKeys;

	/** MainActivity with the public key of the test's own store (the shipped key is a placeholder). */
	public static class OwnStoreKeyActivity extends MainActivity {
		@Override
		protected String getBillingEncodedPublicKey() {
			// RSA public keys encode as X.509 SubjectPublicKeyInfo, given here as unwrapped
			// Base64.
			return Base64.encodeToString(storeKeys.getPublic().getEncoded(), Base64.NO_WRAP);
		}
	}

	/** The store lists the "unlock" item as owned, signed with the given key. */
	static void ownUnlockItem(PrivateKey signingKey, int purchaseState) throws Exception {
		// The token carries the state, so each state gives a distinct item. The SHA1withRSA
		// signature covers the exact UTF-8 bytes of this JSON, so signing with a key other than
		// storeKeys leaves a signature that does not match.
		String json = "{\"productId\":\"unlock\",\"purchaseToken\":\"token" + purchaseState + "\",\"purchaseState\":" + purchaseState + "}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signingKey);
		signature.update(json.getBytes("UTF-8"));
		BillingClient.ownForTest(BillingClient.SkuType.INAPP, json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
	}

	static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	@Test
	public void anOwnedUnlockItemGivesFullAccess() throws Exception {
		storeKeys = newKeys();
		seed(150);
		// The flow matches the limit test: refuse the offer, reach the limit dialog and press buy.
		AppDriver app = start(OwnStoreKeyActivity.class);
		click(app, DialogInterface.BUTTON_NEGATIVE);
		app.tap(185, 180).run(1500);
		click(app, DialogInterface.BUTTON_POSITIVE);

		// Bought outside the app; the store lists it when the user comes back.
		ownUnlockItem(storeKeys.getPrivate(), 0);
		// After pause and resume, the item signed with storeKeys is seen. Access becomes FULL, a
		// thank-you dialog shows, and learning goes on past the limit.
		app.controller.pause().resume();
		app.run(1000);
		assertEquals(UserAccess.FULL, access(app));
		String thanks = "Dziękujemy! Pełna wersja jest już aktywna.";
		assertEquals("[Pełna wersja, " + thanks + ", OK]", app.dialogTexts().toString());
		assertTrue("learning goes on", app.sceneTexts().contains("?") && !app.sceneTexts().contains("Osiągnięto limit"));
		click(app, DialogInterface.BUTTON_POSITIVE);
		// A second pause and resume finds the same purchase but shows no thanks. The menu then
		// shows no offer, and Pairs opens with 150 words.
		app.controller.pause().resume();
		assertFalse("a restored purchase is silent", app.run(1000).dialogTexts().contains(thanks));
		app.activity.onBackPressed();
		assertFalse("no buy offer", app.run(1500).tap(758, 22).dialogTexts().contains("Pełna wersja"));
		app.tap(612, 187).run(1500).tapText("Pairs").run(3000);
		assertEquals(GameActivity.GameTag.PAIRS, app.activity.getCurrentGame().getTag());
	}

	@Test
	public void aForgedOrPendingPurchaseUnlocksNothing() throws Exception {
		storeKeys = newKeys();
		// Two owned items are set up: state 0 signed with a foreign key, and state 4 signed with
		// the right key. Neither may grant access, and the offer still shows.
		ownUnlockItem(newKeys().getPrivate(), 0);
		ownUnlockItem(storeKeys.getPrivate(), 4);
		seed(12);
		AppDriver app = start(OwnStoreKeyActivity.class);
		assertEquals(UserAccess.FREE, access(app));
		assertEquals("Pełna wersja", app.dialogTexts().get(0));
	}

	/**
	 * Finds the first EditText depth first; returns null if the tree holds none.
	 */
	static EditText keyInput(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText input = keyInput(((ViewGroup) view).getChildAt(i));
			if (input != null) return input;
		}
		return null;
	}

	@Test
	public void unlockKeysAreCheckedByTheKeyServer() throws Exception {
		// A local key server; its URL replaces the app's key server address before the app starts.
		KeyServerStandIn keyServer = new KeyServerStandIn();
		KeyModuleTask.KEY_SERVER_URL = keyServer.getUrl();
		seed(12);
		AppDriver app = start(MainActivity.class);
		// The neutral button of the start offer opens the unlock dialog. Confirming without a key
		// gives the format error.
		click(app, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Odblokuj pełną wersję", app.dialogTexts().get(0));
		click(app, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Klucz ma nieprawidłowy format.", ShadowToast.getTextOfLatestToast());

		// (565, 412) leads to a screen where the parent of the unlock text opens the dialog again.
		// The request count below shows that this key passes the format check.
		app.tap(565, 412).run(1500).tap(app.findText("Odblokuj").getParent());
		keyInput(app.dialog().getWindow().getDecorView()).setText("ABCD-1234");
		click(app, DialogInterface.BUTTON_POSITIVE);
		// The answer arrives asynchronously, so each round sleeps real time and runs the looper.
		// It stops after at most 50 rounds, about 10 seconds.
		for (int i = 0; i < 50 && !"Błąd serwera. Spróbuj ponownie później.".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			app.run(100);
		}
		// Exactly one request reached the server, and its error answer leaves access FREE.
		assertEquals(1, keyServer.getRequestCount());
		assertEquals("Błąd serwera. Spróbuj ponownie później.", ShadowToast.getTextOfLatestToast());
		assertEquals(UserAccess.FREE, access(app));
		keyServer.stop();
	}
}
