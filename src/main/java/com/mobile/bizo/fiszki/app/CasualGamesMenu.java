/*
 * Shows a games menu with a magenta striped background, a gallery of game tiles and a line that
 * reports repetition progress toward a fixed target of 100. The constructor builds the gallery
 * from the given games and adds each game's click area to the inherited touchAreas list. It then
 * sets the title colour and text. Lock updates pass through updateLockedStatus to both the gallery
 * and the progress line. Opening and closing are forwarded to the learning games menu after the
 * base class has done its own handling.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.MainActivity;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class CasualGamesMenu extends GamesMenu {
	// Graphics
	protected Sprite background;
	
	// Gallery
	private GamesGallery gamesGallery;
	
	// Other
	private AligningLimitedText repetitionsText;
	
	public CasualGamesMenu(float x, float y,
            VertexBufferObjectManager pVertexBufferObjectManager,
            MainActivity pMainActivity, MenuActivity pMenuActivity, Scene pGameScene, TextureRegion backButtonRegion,
            float gameBorderLength,
            GameEntity... games) {
		
		// Init base class
		super(x, y, pVertexBufferObjectManager, pMainActivity, pMenuActivity, pGameScene, backButtonRegion);
		
		// Gallery
		gamesGallery = new GamesGallery(25f, 121f, 750f, 190f, gameBorderLength, games);
		// Only the click areas are registered here; the gallery itself receives the games.
		for (GameEntity g : games) touchAreas.add(g.getClickArea());
		attachChild(gamesGallery);
		
		title.setColor(0.816f, 0.345f, 0.694f, 1f);
		// Reuses the language handler to set the first title; the handler never reads the previous
		// language, so null is passed for it.
		onLanguageChanged(null, pMainActivity.getCurrentLanguage());

		// Starts with a single space as its text; the real message arrives with the first
		// updateLockedStatus call.
		repetitionsText = new AligningLimitedText(400f, 360f, pMainActivity.getFont(), 0.6f, " ", 150,
							HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		repetitionsText.setMaxSize(720f, 80f);
		attachChild(repetitionsText);
	}
	
	@Override
	public void updateLockedStatus(int gameIndex, int repetitionsDone, boolean isLocked) {
		gamesGallery.updateLockedStatus(gameIndex, repetitionsDone, isLocked);

		// The format string is looked up by key and filled in the current locale with the number
		// of repetitions done and the target of 100.
		repetitionsText.setText(String.format(mainActivity.getCurrentLocale(), mainActivity.getString("casual_games_menu_repetitions"), repetitionsDone, 100));
		// Shown only while progress is incomplete and the game is unlocked: with 40 done and the
		// game unlocked the line is visible, while 100 done or a locked game hides it.
		repetitionsText.setVisible(repetitionsDone < 100 && isLocked == false);
	}
	
	@Override
	protected void createBackground(VertexBufferObjectManager vbom) {
		// Five horizontal bands, each starting 2 units before the one above ends (0 plus 123
		// reaches 123, and the next band begins at 121), so neighbours overlap and no gap shows.
		createRectangle(0, 0, 800, 123, new Color (0.576f, 0.067f, 0.341f), vbom);
		createRectangle(0, 121, 800, 123, new Color (0.533f, 0.059f, 0.314f), vbom);
		createRectangle(0, 242, 800, 70, new Color (0.616f, 0.075f, 0.373f), vbom);
		
		// The band from 310 to 412 is split into 24 narrow strips in slightly different shades,
		// and each strip again overlaps its neighbour by 2 units.
		createRectangle(0, 310, 34, 102, new Color (0.533f, 0.059f, 0.314f), vbom);
		createRectangle(32, 310, 68, 102, new Color (0.545f, 0.063f, 0.322f), vbom);
		createRectangle(66, 310, 102, 102, new Color (0.576f, 0.067f, 0.353f), vbom);
		createRectangle(100, 310, 137, 102, new Color (0.525f, 0.059f, 0.306f), vbom);
		createRectangle(135, 310, 167, 102, new Color (0.522f, 0.055f, 0.306f), vbom);
		createRectangle(165, 310, 206, 102, new Color (0.533f, 0.059f, 0.314f), vbom);
		createRectangle(204, 310, 240, 102, new Color (0.561f, 0.063f, 0.333f), vbom);
		createRectangle(238, 310, 274, 102, new Color (0.565f, 0.067f, 0.337f), vbom);
		createRectangle(272, 310, 308, 102, new Color (0.549f, 0.063f, 0.329f), vbom);
		createRectangle(306, 310, 342, 102, new Color (0.529f, 0.059f, 0.310f), vbom);
		createRectangle(340, 310, 377, 102, new Color (0.525f, 0.059f, 0.306f), vbom);
		createRectangle(375, 310, 414, 102, new Color (0.525f, 0.059f, 0.310f), vbom);
		createRectangle(412, 310, 445, 102, new Color (0.549f, 0.063f, 0.329f), vbom);
		createRectangle(443, 310, 480, 102, new Color (0.541f, 0.059f, 0.322f), vbom);
		createRectangle(478, 310, 514, 102, new Color (0.561f, 0.063f, 0.333f), vbom);
		createRectangle(512, 310, 552, 102, new Color (0.573f, 0.067f, 0.345f), vbom);
		createRectangle(550, 310, 582, 102, new Color (0.557f, 0.063f, 0.333f), vbom);
		createRectangle(580, 310, 617, 102, new Color (0.533f, 0.059f, 0.314f), vbom);
		createRectangle(615, 310, 651, 102, new Color (0.525f, 0.059f, 0.310f), vbom);
		createRectangle(649, 310, 685, 102, new Color (0.569f, 0.067f, 0.341f), vbom);
		createRectangle(683, 310, 728, 102, new Color (0.561f, 0.063f, 0.333f), vbom);
		createRectangle(726, 310, 754, 102, new Color (0.537f, 0.059f, 0.318f), vbom);
		createRectangle(752, 310, 792, 102, new Color (0.549f, 0.063f, 0.329f), vbom);
		createRectangle(790, 310, 802, 102, new Color (0.533f, 0.059f, 0.314f), vbom);
		
		createRectangle(0, 410, 800, 70, new Color (0.604f, 0.071f, 0.376f), vbom);
	}

	@Override
	public void onOpen(boolean instant) {
		// The base class runs first, then the learning games menu is told that this menu is
		// opening, with the same instant flag.
		super.onOpen(instant);
		
		menuActivity.getLearningGamesMenu().onCasualGamesMenuOpening(instant);
	}

	@Override
	public void onClose(boolean instant) {
		// Mirrors onOpen: the base class closes first, then the learning games menu is told, with
		// the same instant flag.
		super.onClose(instant);
		
		menuActivity.getLearningGamesMenu().onCasualGamesMenuClosing(instant);
	}
	
	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.CASUAL_GAMES;
	}

	@Override
	public void onReturn(IMenu fromMenu) {
		// Nothing
	}

	@Override
	public void onLanguageChanged(String fromLanguage, String toLanguage) {
		// Only the title depends on the language here, and both arguments are ignored.
		title.setText(mainActivity.getString("casual_games_menu_title"));
	}
}
