/*
 * Calls three MainActivity dialog methods directly and checks that each shows its own layout: the
 * pause dialog's resume text, the delete-word dialog's don't-show-again checkbox, and the
 * social-login dialog's FacebookLoginButton and guest button. run(100) after each call lets the
 * dialog show before dialog() reads it. Each dialog is dismissed before the next one opens. Texts
 * are looked up with the activity's getString by resource name.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-w800dp-h480dp-land-mdpi")
public class MainActivityDialogsTest {
	@Test
	public void pauseDeleteWordAndSocialLoginDialogsShowTheirLayouts() {
		AppDriver app = new AppDriver().run(3000);
		MainActivity activity = app.activity;

		activity.showPauseDialog();
		Dialog pause = app.run(100).dialog();
		TextView resume = (TextView) pause.findViewById(R.id.pause_resume).findViewById(R.id.pause_button_text);
		assertEquals(activity.getString("pause_dialog_resume"), resume.getText().toString());
		// Dismissed so that the next dialog() lookup finds the delete-word dialog instead of this
		// one.
		pause.dismiss();

		activity.showLearnDeleteWordDialogIfNecessary(null);
		CheckBox dontShowAgain = (CheckBox) app.run(100).dialog().findViewById(R.id.hideabledialog_dont_show_checkbox);
		assertEquals(activity.getString("learn_delete_word_dialog_hide"), dontShowAgain.getText().toString());
		app.dialog().dismiss();

		activity.showSocialLoginDialog(null);
		Dialog login = app.run(100).dialog();
		assertTrue(login.findViewById(R.id.facebook_button) instanceof FacebookLoginButton);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains(activity.getString("guest_login_button_text")));
	}
}
