/*
 * Checks a first start on a fresh install. After the consent dialog the language list appears, and
 * picking Polish opens the menu in Polish and starts its tutorial.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartAsksForTheLanguageThenShowsTheMenu() {
		AppDriver app = new AppDriver().run(3000);
		// The consent dialog comes on top of the language list.
		((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(100);
		assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("polski"));

		// dialogTexts lists the title before the items, hence the minus one for the item index.
		shadowOf((AlertDialog) app.dialog()).clickOnItem(app.dialogTexts().indexOf("polski") - 1);
		app.run(5000);
		assertEquals(GameActivity.GameTag.MENU, app.activity.getCurrentGame().getTag());
		assertTrue(app.sceneTexts().toString(), app.sceneTexts().contains("Ustawienia"));
		assertTrue("the menu tutorial starts", app.sceneTexts().contains("Witaj! Rozejrzyjmy się."));
	}
}
