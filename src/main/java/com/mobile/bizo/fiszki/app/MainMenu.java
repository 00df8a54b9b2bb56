/*
 * Builds the main menu screen as one entity: a background sprite, two large tap areas and a row of
 * icon buttons. The buttons route to other menus through MenuActivity, and two pairs of texts show
 * the learnt-word and point totals. Every clickable child is both attached and added to
 * touchAreas, which getMenuTouchAreas hands to callers. Labels are filled from localized strings
 * at construction and on each language change, while the counts are refreshed by updateTexts on
 * open and on return from another menu. The whole entity slides sideways by 800 units while the
 * learn or games menu is shown.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class MainMenu extends Entity implements IMenu {
	
	private static final float BUTTON_Y = 377.0f;

	private static final float POINTS_TEXTS_CENTER_X = 600;
	private static final float WORDS_TEXTS_CENTER_X = 180;
	private static final float LABELS_CENTER_Y = 26;
	private static final float TEXTS_CENTER_Y = 56;

	private static final float TEXTS_FONT_SIZE = 24;
	private static final float LABELS_FONT_SIZE = 20;

	private MainActivity mainActivity;
	private MenuActivity menuActivity;

	private ClickableRectangle playButton;
	private ClickableRectangle learnButton;

	private ButtonSprite infoButton;
	private ButtonSprite setsButton;
	private ButtonSprite settingsButton;
	private ButtonSprite proButton;

	private ButtonSprite scoreboardButton;
	
	
	/**
	 * Rest X of the background sprite, also used as the menu's own target X when a side menu
	 * closes, so the menu returns to -2 rather than to the x given to the constructor.
	 */
	private float defaultBackgroundX;
	private Sprite background;

	private AligningLimitedText learnedWordsLabel;
	private AligningLimitedText learnedWordsText;
	private AligningLimitedText pointsScoredLabel;
	private AligningLimitedText pointsScoredText;

	private AligningLimitedText proVersionInfo;

	/**
	 * Filled in the constructor in button creation order; getMenuTouchAreas returns this same
	 * list, not a copy.
	 */
	private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

	public MainMenu(float x, float y, VertexBufferObjectManager vboManager, MainActivity mainActivity, MenuActivity menuActivity, Scene scene, TextureRegion background, TextureRegion setsIcon, TextureRegion infoIcon, TextureRegion settingsIcon, TextureRegion scoreboardIcon, TextureRegion proButton) {
		this.setPosition(x, y);
		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;

		defaultBackgroundX = -2;
		this.background = new Sprite(defaultBackgroundX, 0, background, vboManager);
		attachChild(this.background);

		// The learn tile opens the learn menu with no precondition, unlike the play tile below.
		learnButton = new ClickableRectangle(75, 70, 220, 220, vboManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle rect, float localX, float localY) {
				MainMenu.this.menuActivity.openLearnMenu();
			}
		});
		touchAreas.add(learnButton);
		attachChild(learnButton);

		playButton = new ClickableRectangle(505, 75, 215, 225, vboManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle rect, float localX, float localY) {
				// The limit evaluates to 10, so with 9 learnt words the few-words dialog appears
				// and with 10 or more the games menu opens.
				int wordsCount = mainActivity.getAllLearntWordsCount();
				int wordsLimit = Math.min(10, 10);
				if(wordsCount >=  wordsLimit) {
					MainMenu.this.menuActivity.openGamesMenu();
				} else {
					mainActivity.showFewWordsLearntDialog();
				}
			}
		});
		touchAreas.add(playButton);
		attachChild(playButton);

		// Icon buttons share the bottom row at BUTTON_Y; the settings and scoreboard icons are
		// raised by 15 and 12 units.
		setsButton = new ButtonSprite(60, BUTTON_Y, setsIcon, vboManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite sprite, float local_x, float local_y) {
				MainMenu.this.menuActivity.openSetsMenu();
			}
		});
		touchAreas.add(setsButton);
		attachChild(setsButton);

		infoButton = new ButtonSprite(225, BUTTON_Y, infoIcon, vboManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite sprite, float local_x, float local_y) {
				MainMenu.this.menuActivity.openInfoMenu();
			}
		});
		touchAreas.add(infoButton);
		attachChild(infoButton);

		settingsButton = new ButtonSprite(505, BUTTON_Y-15, settingsIcon, vboManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite sprite, float local_x, float local_y) {
				MainMenu.this.menuActivity.openSettingsMenu();
			}
		});
		
		touchAreas.add(settingsButton);
		attachChild(settingsButton);

		scoreboardButton = new ButtonSprite(658, BUTTON_Y-12, scoreboardIcon, vboManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite sprite, float local_x, float local_y) {				
				// Both login states are read once per click.
				boolean facebookLoggedIn = MainMenu.this.mainActivity.isLoggedInToFacebook();
				boolean googlePlusLoggedIn = MainMenu.this.mainActivity.isLoggedInToGooglePlus();
				
				if (facebookLoggedIn || googlePlusLoggedIn) {					
					// When both logins are active, the Google Plus data source wins because it is
					// tested first.
					SocialScoreboardDataObtainer scoreboardDataObtainer = (googlePlusLoggedIn) ?
							MainMenu.this.mainActivity.getGooglePlusScoreboardDataObtainer() : MainMenu.this.mainActivity.getFacebookScoreboardDataObtainer();
					
					// The data source is set before opening, so the scoreboard menu already has it
					// when it opens.
					MainMenu.this.menuActivity.getScoreboardMenu().setScoreboardDataObtainer(scoreboardDataObtainer);
					MainMenu.this.menuActivity.openScoreboardMenu();					
				} else {
					// With no login, the login dialog runs first and its callback decides. SUCCESS
					// opens the scoreboard, and the two error results each toast their own
					// localized message.
					MainMenu.this.mainActivity.showSocialLoginDialog(new SocialScoreboardDataObtainer.LoginCallback() {
						
						@Override
						public void onResult(SocialScoreboardDataObtainer.SocialResult result) {
							if (result == SocialScoreboardDataObtainer.SocialResult.SUCCESS) {
								MainMenu.this.menuActivity.openScoreboardMenu();
							} else if (result == SocialScoreboardDataObtainer.SocialResult.NETWORK_ERROR) {
								MainMenu.this.mainActivity.toastOnUIThread(MainMenu.this.mainActivity.getString("scoreboard_login_error"));
							} else if (result == SocialScoreboardDataObtainer.SocialResult.UNKNOWN) {
								MainMenu.this.mainActivity.toastOnUIThread(MainMenu.this.mainActivity.getString("scoreboard_unknown_error"));
							}
						}
					});
				}
			}
		});
		touchAreas.add(scoreboardButton);
		attachChild(scoreboardButton);

		// pro version button
		this.proButton = new ButtonSprite(720, 2, proButton, vboManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite sprite, float localX, float localY) {
				mainActivity.showBuyOfferDialogIfNecessary();
			}
		});
		touchAreas.add(this.proButton);
		attachChild(this.proButton);

		// Labels use scale 0.5 and values 0.6; each label sits at Y 26 with its value below at Y
		// 56, both centered on X 180 for words and X 600 for points.
		learnedWordsLabel = new AligningLimitedText(WORDS_TEXTS_CENTER_X, LABELS_CENTER_Y, mainActivity.getFont(), 0.5f, " ", 30,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		attachChild(learnedWordsLabel);

		learnedWordsText = new AligningLimitedText(WORDS_TEXTS_CENTER_X, TEXTS_CENTER_Y, mainActivity.getFont(), 0.6f, " ", 30,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		attachChild(learnedWordsText);

		pointsScoredLabel = new AligningLimitedText(POINTS_TEXTS_CENTER_X, LABELS_CENTER_Y, mainActivity.getFont(), 0.5f, " ", 30,
				 HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		// Only the points label is capped in width, at 200.
		pointsScoredLabel.setMaxWidth(200);
		attachChild(pointsScoredLabel);

		pointsScoredText = new AligningLimitedText(POINTS_TEXTS_CENTER_X, TEXTS_CENTER_Y, mainActivity.getFont(), 0.6f, " ", 30,
				 HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		attachChild(pointsScoredText);

		// Anchored by its left-bottom corner at (30, 350) and limited to 350 by 35.
		proVersionInfo = new AligningLimitedText(30, 350, mainActivity.getFont(), 2f, " ", 75,
				HorizontalAlign.LEFT, VerticalAlign.BOTTOM, vboManager);
		proVersionInfo.setMaxSize(350, 35);
		attachChild(proVersionInfo);

		// A null old language fills the three label strings once at construction. The value texts
		// keep their single-space placeholder until updateTexts runs.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	public Sprite getBackground() {
		return background;
	}

	@Override
	public void onOpen(boolean withAnimation) {
		updateTexts();
	}

	@Override
	public void onClose(boolean withAnimation) {
	}

	@Override
	public void onReturn(IMenu menu) {
		updateTexts();
	}

	public void showTexts() {
		setTextsVisibility(true);
		// The pro info is faded through alpha rather than visibility, because its visibility is
		// owned by updateBuyButtonVisibility and must not be overwritten here.
		proVersionInfo.setAlpha(1);
	}

	public void hideTexts() {
		setTextsVisibility(false);
		proVersionInfo.setAlpha(0);
	}

	private void setTextsVisibility(boolean visible) {
		this.learnedWordsLabel.setVisible(visible);
		this.learnedWordsText.setVisible(visible);
		this.pointsScoredLabel.setVisible(visible);
		this.pointsScoredText.setVisible(visible);
	}

	/**
	 * Reads both counts fresh on each call and formats them with the current locale. For example,
	 * 42 learnt of 300 gives "42 / 300".
	 */
	public void updateTexts() {
		int learned = mainActivity.getAllLearntWordsCount();
		int all = mainActivity.getAllWordsCount();

		learnedWordsText.setText(String.format(mainActivity.getCurrentLocale(), "%d / %d", learned, all));

		pointsScoredText.setText(mainActivity.getPointsScoredByCurrentUser());
	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.MAIN;
	}

	/**
	 * Exactly one of the two is shown: true shows and enables the buy button and hides the pro
	 * info, while false does the reverse.
	 */
	public void updateBuyButtonVisibility(boolean visible) {
		this.proButton.setEnabled(visible);
		this.proButton.setVisible(visible);

		this.proVersionInfo.setVisible(!visible);
	}

	private void changeX(Entity entity, float x, boolean immediately) {
		// Clearing first cancels a slide still in progress, and any other modifier on the entity,
		// so two moves never run at once.
		entity.clearEntityModifiers();
		if (immediately) {
			entity.setX(x);
		} else {
			// The move starts from the current X, so a slide reversed midway continues from where
			// it stopped, over 0.5 seconds.
			entity.registerEntityModifier(new MoveXModifier(0.5f, entity.getX(), x));
		}
	}

	public void onLearnMenuOpening(boolean immediately) {
		// With defaultBackgroundX -2, the menu moves to X 798, shifting right by 800.
		changeX(this, defaultBackgroundX + 800, immediately);
	}

	public void onLearnMenuClosing(boolean immediately) {
		changeX(this, defaultBackgroundX, immediately);
	}

	public void onGamesMenuOpening(boolean immediately) {
		// Moves to -802, shifting left by 800.
		changeX(this, defaultBackgroundX - 800, immediately);
	}

	public void onGamesMenuClosing(boolean immediately) {
		changeX(this, defaultBackgroundX, immediately);
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		learnedWordsLabel.setText(mainActivity.getString("main_menu_words_label"));
		pointsScoredLabel.setText(mainActivity.getString("main_menu_points_label"));
		proVersionInfo.setText(mainActivity.getString("main_full_version_info"));
	}

}
