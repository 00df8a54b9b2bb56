package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.mail.MailActivity;
import com.mobile.bizo.rating.RateDialog;
import com.mobile.bizo.rating.SendFeedbackDBTask;
import com.mobile.bizo.server.FormServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Library jobs that talk to the maker's servers or run in the background (issue 19). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class AppLibraryBackgroundTest {
	private final List<Runnable> stops = new ArrayList<Runnable>();

	@After
	public void stopServers() {
		for (Runnable stop : stops) stop.run();
	}

	private FormServerStandIn formServer(String reply) throws Exception {
		FormServerStandIn server = new FormServerStandIn(reply);
		stops.add(server::stop);
		return server;
	}

	/** Runs the main looper until done holds (background threads post their results there). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static EditText editText(View view) {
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
		editText(dialog.getWindow().getDecorView()).setText(text);
	}

	@Test
	public void lowRatingFeedbackReachesFeedbackServer() throws Exception {
		FormServerStandIn server = formServer("OK");
		SendFeedbackDBTask.FEEDBACK_ADDRESS = "https://" + server.getAddress() + "/feedbackApp/index.php";
		AppDriver app = new AppDriver().run(500);
		final SendFeedbackDBTask.FeedbackResult[] result = new SendFeedbackDBTask.FeedbackResult[1];
		app.activity.showRateAndFeedbackDialog(false, app.activity.createFeedbackDatabaseCallback("fiszki", r -> result[0] = r));
		RateDialog rate = (RateDialog) app.dialog();
		rate.getRatingBar().setRating(2);
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(100);
		AlertDialog feedback = (AlertDialog) app.dialog();
		type(feedback, "Za mało słówek");
		feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> result[0] != null);
		assertEquals(SendFeedbackDBTask.FeedbackResult.SUCCESS, result[0]);
		assertEquals(1, server.getRequests().size());
		assertTrue(server.getRequests().get(0), server.getRequests().get(0).startsWith(
				"/feedbackApp/index.php?n=fiszki&feedback=Za+ma%C5%82o+s%C5%82%C3%B3wek&h="));
	}

	@Test
	public void newsletterSignUpSendsAddressAndHidesDialog() throws Exception {
		FormServerStandIn server = formServer("");
		MailActivity.NEWSLETTER_ADDRESS = "https://" + server.getAddress() + "/subscribe/index.php";
		AppDriver app = new AppDriver().run(500);
		assertTrue(app.activity.showMailDialogIfNotHidden());
		AlertDialog mail = (AlertDialog) app.dialog();
		type(mail, "  jan@example.com ");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> app.activity.isMailDialogHideFlagSet());
		await(() -> MailActivity.MAIL_DIALOG_SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.getRequests().get(0), server.getRequests().get(0).startsWith(
				"/subscribe/index.php?n=com.mobile.bizo.fiszki&k=jan%40example.com&h="));
		assertTrue(server.getRequests().get(0).endsWith("&j=pl"));
		assertTrue(!app.activity.showMailDialogIfNotHidden());
	}
}
