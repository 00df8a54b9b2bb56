package com.mobile.bizo.fiszki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: README's start command. Does only the host's part: starts MainActivity from the launcher
 * intent, lets the main looper (and so the engine) run, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		// Run time comes from the launcher.millis system property, 5000 ms by default, e.g.
		// -Dlauncher.millis=10000.
		AppDriver app = new AppDriver().run(Long.getLong("launcher.millis", 5000));
		// Null while no game is current yet.
		GameActivity game = app.activity.getCurrentGame();
		System.out.println("== current game: " + (game == null ? "none" : game.getTag()));
		System.out.println("== scene texts: " + app.sceneTexts());
		System.out.println("== dialog: " + app.dialogTexts());
	}
}
