/*
 * Runs the flashcard learning screen. It shows a word's localized form on a card, reveals the
 * translation on request, and records the user's yes, no or delete choice as repetition data.
 * State is shared through the words list, currentQuestionNumber and the questionShown/answered
 * flags, and every button handler checks these flags before acting. changeMode switches between
 * two pairs of layers: the learn layers, and the layers shown when today's words are done or when
 * access is blocked. The opening sequence is onOpen, then a horizontal slide of the menu, then
 * open, then the card drop, then afterCardShown, which shows the first question; save and load
 * carry a revise-mode word across a restart.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AdManager;
import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.DisableableButtonSprite;
import com.mobile.bizo.fiszki.DisableableButtonTextSprite;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.WordsSoundMediaPlayer;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Repetition;
import com.mobile.bizo.fiszki.data.Word;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseCubicOut;

/**
 * Draw order comes from the attach order in the constructor: the button layers first, then the
 * card, then the text layers. So the question and answer texts draw above the card, and the side
 * buttons draw beneath it.
 */
public class LearnMenu extends AbstractBackgroundMenu implements IMenu {
	
	/**
	 * slideButton moves a button between BUTTON_X and BUTTON_X minus its own width, so every side
	 * button is positioned relative to this x.
	 */
	private static final float BUTTON_X = 575f;
	private static final float CARD_X = 35f;
	private static final float CARD_Y = 80f;
	private static final float CARD_CENTER_X = 305f;
	/**
	 * Used only when a settings or buy row is visible. Otherwise setAllWordsLearntTodayVisiblity
	 * moves the games row lower, to 183 for the button and 217 for the text.
	 */
	private static final float GAMES_BUTTON_DEFAULT_Y = 153f;
	private static final float GAMES_TEXT_DEFAULT_Y = 187f;
	
	private static final Color ANSWER_COLOR = new Color(0.188f, 0.165f, 0.616f, 1f);
	
	/**
	 * changeMode throws for NONE. NONE is only assigned directly, on close and briefly in
	 * onReturn, to mark that no screen is chosen.
	 */
	private static enum Mode {
		NONE,
		LEARN,
		REVISE,
		NO_WORDS,
		WORDS_BLOCKED
	};
	
	private static final float ALL_WORDS_LEARNT_TODAY_BUTTONS_FONT_SIZE = 28f;
	/**
	 * Vertical distance between consecutive TextWithIcon rows; reviseText sits two spacings below
	 * gamesText when the settings row is in use.
	 */
	private static final float ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y = 74f;
	
	private Mode mode = Mode.NONE;
	/**
	 * After a "no" on the last word this can equal words.size(); showQuestion then reshuffles and
	 * resets it to zero.
	 */
	private int currentQuestionNumber; //index of current question in words
	/**
	 * True while a word is on the card; showAnswer does nothing unless it is set.
	 */
	private boolean questionShown;
	/**
	 * True after the answer is revealed. Yes, no, delete and report-error act only when it is set,
	 * and the card tap replays the sound instead of revealing.
	 */
	private boolean answered;
	private List<Word> words;
	/**
	 * Only meaningful in revise mode, where it is passed to updateRepetitionInDB together with the
	 * user's answer.
	 */
	private Repetition currentRepetition;
	/**
	 * Resting x of the menu when closed; onOpen slides it to defaultX + 800 and onClose slides it
	 * back here.
	 */
	private float defaultX;
	
	private MenuActivity menuActivity;
	
	private Entity learnButtonsLayer;
	private Entity learnTextsLayer;
	
	private DisableableButtonSprite showButton;
	private DisableableButtonSprite yesButton;
	private DisableableButtonSprite noButton;
	private DisableableButtonSprite deleteButton;
	private DisableableButtonSprite card;
	private TiledSprite pronunciationSprite;
	private AligningLimitedText questionText;
	private AligningLimitedText answerText;
	private AligningLimitedText learnInfoText;
	private ClickableRectangle learnHistoryButton;
	/*
	 * Tego layera uzywamy jesli wszystkie slowka w ramach dziennego limitu zostaly nauczone lub jesli limit slowek juz sie wyczerpal. 
	 */
	private Entity allWordsLearntTodayButtonsLayer;
	private Entity allWordsLearntTodayTextsLayer;
	private DisableableButtonTextSprite gamesButton;
	private DisableableButtonTextSprite settingsButton;
	private DisableableButtonTextSprite reviseButton;
	private DisableableButtonTextSprite buyButton;
	private TextWithIcon gamesText;
	private TextWithIcon settingsText;
	private TextWithIcon reviseText;
	private TextWithIcon buyText;
	private AligningLimitedText infoUpperText;
	private AligningLimitedText infoLowerText;
	private AligningLimitedText categoryText;
	/**
	 * Localized prefix placed before the subject name in categoryText; refreshed in
	 * onLanguageChanged.
	 */
	private String categoryLabelString;
	private ButtonSprite reportErrorButton;
	private AligningLimitedText reportErrorText;
	
	/**
	 * Set only in enableReviseMode and cleared only in onOpen, so it stays true even if changeMode
	 * later switches to another mode.
	 */
	private boolean reviseModeEnabled;
	
	private WordsSoundMediaPlayer player;
	
	public LearnMenu(float x, float y, VertexBufferObjectManager vbom,
			MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion buttonBack,
			TextureRegion cardRegion, TextureRegion noRegion, TextureRegion yesRegion, TextureRegion deleteRegion, 
			TextureRegion showRegion, TiledTextureRegion pronunciationRegion,
			TextureRegion gamesRegion, TextureRegion gamesIconRegion, 
			TextureRegion settingsRegion, TextureRegion settingsIconRegion,
			TextureRegion reviseRegion, TextureRegion reviseIconRegion,
			TextureRegion buyRegion, TextureRegion buyIconRegion,
			TextureRegion reportErrorRegion, TextureRegion reportErrorPressedRegion) {
		// The create helpers must run in this order, because createLearnTexts and
		// createAllWordsLearntTodayTexts position their items relative to the card, and the card
		// is built in createLearnButtons.
		super(x, y, vbom, mainActivity, menuActivity, gameScene, buttonBack);
		this.defaultX = x;
		this.menuActivity = menuActivity;
		learnButtonsLayer = new Entity();
		learnTextsLayer = new Entity();
		allWordsLearntTodayButtonsLayer = new Entity();
		allWordsLearntTodayTextsLayer = new Entity();
		
		back.setPosition(725f, 0f);
		backSprite.setPosition(800f - buttonBack.getWidth(), 0f);
		
		attachChild(learnButtonsLayer);
		attachChild(allWordsLearntTodayButtonsLayer);
		createLearnButtons(cardRegion, noRegion, yesRegion, deleteRegion, showRegion, vbom);
		attachChild(learnTextsLayer);
		attachChild(allWordsLearntTodayTextsLayer);
		createLearnTexts(pronunciationRegion, vbom);
		createAllWordsLearntTodayButtons(gamesRegion, settingsRegion, reviseRegion, buyRegion, vbom);
		createAllWordsLearntTodayTexts(gamesIconRegion, settingsIconRegion, reviseIconRegion, buyIconRegion, vbom);
		categoryText = new AligningLimitedText(60f, 55f, mainActivity.getFont(), 2f, "", 100, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
		categoryText.setMaxSize(500f, 30f);
		attachChild(categoryText);
		
		// Reports the word currently on the card, and only after its answer is shown, so
		// words.get(currentQuestionNumber) is always the revealed word.
		reportErrorButton = new ButtonSprite(92f, 425f, reportErrorRegion, reportErrorPressedRegion, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(answered) {
					mainActivity.showTranslationErrorDialog(words.get(currentQuestionNumber));
				}
			}
		});
		attachChild(reportErrorButton);
		touchAreas.add(reportErrorButton);
		
		reportErrorText = new AligningLimitedText((reportErrorButton.getWidth() - 50f) / 2f + 45f, reportErrorButton.getHeight() / 2f, mainActivity.getFont(), 2f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		// The label is kept 80 px narrower and 10 px shorter than the button, leaving room for the
		// button's own artwork.
		reportErrorText.setMaxSize(reportErrorButton.getWidth() - 80f, reportErrorButton.getHeight() - 10f);
		reportErrorButton.attachChild(reportErrorText);
		
		player = new WordsSoundMediaPlayer(mainActivity);
		
		// Called with a null source language to fill in every localized label. It has to come last
		// because it writes to texts created above and calls updateCategory.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}
	
	private void createLearnButtons(TextureRegion cardRegion, TextureRegion noRegion, TextureRegion yesRegion, TextureRegion deleteRegion, 
			TextureRegion showRegion, VertexBufferObjectManager vbom)
	{
		showButton = new DisableableButtonSprite(BUTTON_X, 205f, showRegion, vbom, new ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) 
			{
				showAnswer();
			}
		});
		// Every button added to touchAreas is returned by getMenuTouchAreas, which is how the menu
		// receives touches.
		touchAreas.add(showButton);
		learnButtonsLayer.attachChild(showButton);
		
		yesButton = new DisableableButtonSprite(BUTTON_X, 225f, yesRegion, vbom, new ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) 
			{
				goToNextQuestionOnAnswer(true);
			}
		});
		touchAreas.add(yesButton);
		learnButtonsLayer.attachChild(yesButton);
		
		noButton = new DisableableButtonSprite(BUTTON_X, 315f, noRegion, vbom, new ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) 
			{
				goToNextQuestionOnAnswer(false);
			}
		});
		touchAreas.add(noButton);
		learnButtonsLayer.attachChild(noButton);

		// Deleting is allowed only after the answer is shown. goToNextQuestionOnWordDeleted is
		// passed to the dialog helper as the callback to run.
		deleteButton = new DisableableButtonSprite(BUTTON_X, 100f, deleteRegion, vbom, new ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY)
			{
				if(answered) {
					mainActivity.showLearnDeleteWordDialogIfNecessary(new Runnable() {
						@Override
						public void run() {
							goToNextQuestionOnWordDeleted();
						}
					});
				}
			}
		});
		
		touchAreas.add(deleteButton);
		learnButtonsLayer.attachChild(deleteButton);
		
		// The card acts as a two-step control: the first tap reveals the answer, and later taps
		// replay the pronunciation.
		card = new DisableableButtonSprite(CARD_X, CARD_Y, cardRegion, vbom, new ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY)
			{
				if(answered) {
					playCurrentWord();
				} else {
					showAnswer();
				}
			}
		});
		touchAreas.add(card);
		attachChild(card);
	}
	
	private void createLearnTexts(TiledTextureRegion pronunciationRegion, VertexBufferObjectManager vbom) {
		// Pins the speaker icon 25 px in from the card's bottom-left corner; tile 0 is the idle
		// state and showAnswer sets tile 1 after playback succeeds.
		pronunciationSprite = new TiledSprite(card.getX() + 25, card.getY() + card.getHeight() - pronunciationRegion.getHeight() - 25, pronunciationRegion, vbom);
		learnTextsLayer.attachChild(pronunciationSprite);
		
		questionText = new AligningLimitedText(CARD_CENTER_X, 130f, mainActivity.getFont(), 1.3f, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		questionText.setMaxSize(490f, 88f);
		learnTextsLayer.attachChild(questionText);
		
		// Bottom-aligned at y = 328, so answers of any height end on the same baseline near the
		// lower part of the card.
		answerText = new AligningLimitedText(CARD_CENTER_X, 128f + 200f, mainActivity.getFont(), 1.8f, " ", 100, HorizontalAlign.CENTER, VerticalAlign.BOTTOM, vbom);
		answerText.setMaxSize(490f, 76f);
		answerText.setColor(ANSWER_COLOR);
		learnTextsLayer.attachChild(answerText);
		
		learnInfoText = new AligningLimitedText(640f, 48f, mainActivity.getFont(), 0.7f, " ", 20, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		learnInfoText.setMaxSize(120.00001f, 48f);
		learnTextsLayer.attachChild(learnInfoText);
		
		// Opens the learn history menu. setLearningHistoryVisibility enables it only after the
		// card has landed.
		learnHistoryButton = new ClickableRectangle(460f, 0f, 90f, 70f, vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle pButton, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				menuActivity.openLearnHistoryMenu();
			}
		});
		touchAreas.add(learnHistoryButton);
		learnTextsLayer.attachChild(learnHistoryButton);
	}
	
	/**
	 * Rows are stacked downward: settings starts at the bottom of games, and revise at the bottom
	 * of settings. Buy takes settings' y, so buy and settings share one slot;
	 * setAllWordsLearntTodayVisiblity never shows both at once.
	 */
	private void createAllWordsLearntTodayButtons(TextureRegion gamesRegion, TextureRegion settingsRegion, TextureRegion reviseRegion, 
			TextureRegion buyRegion, VertexBufferObjectManager vbom) {
		gamesButton = new DisableableButtonTextSprite(BUTTON_X, GAMES_BUTTON_DEFAULT_Y, gamesRegion, mainActivity.getFont(), 0.7f, 20, vbom);
		gamesButton.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onGamesButtonClicked();
            }
		});
		touchAreas.add(gamesButton);
		allWordsLearntTodayButtonsLayer.attachChild(gamesButton);
		
		settingsButton = new DisableableButtonTextSprite(BUTTON_X, gamesButton.getY() + gamesButton.getHeight(), settingsRegion, mainActivity.getFont(), 0.7f, 20, vbom);
		settingsButton.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onSettingsButtonClicked();
            }
		});
		touchAreas.add(settingsButton);
		allWordsLearntTodayButtonsLayer.attachChild(settingsButton);
		
		reviseButton = new DisableableButtonTextSprite(BUTTON_X, settingsButton.getY() + settingsButton.getHeight(), reviseRegion, mainActivity.getFont(), 0.7f, 20, vbom);
		reviseButton.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onReviseButtonClicked();
            }
		});
		touchAreas.add(reviseButton);
		allWordsLearntTodayButtonsLayer.attachChild(reviseButton);
		
		buyButton = new DisableableButtonTextSprite(BUTTON_X, settingsButton.getY(), buyRegion, mainActivity.getFont(), 0.7f, 20, vbom);
		buyButton.setOnClickListener(new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onBuyButtonClicked();
            }
		});
		touchAreas.add(buyButton);
		allWordsLearntTodayButtonsLayer.attachChild(buyButton);
	}
	
	/**
	 * The text rows mirror the button column, and buyText reuses settingsText's y, just as
	 * buyButton reuses settingsButton's.
	 */
	private void createAllWordsLearntTodayTexts(TextureRegion gamesIconRegion, TextureRegion settingsIconRegion, TextureRegion reviseIconRegion,
			TextureRegion buyIconRegion, VertexBufferObjectManager vbom) {
		infoUpperText = new AligningLimitedText(CARD_CENTER_X, card.getY() + 33f, mainActivity.getFont(), 2f, "", 25, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		infoUpperText.setMaxSize(card.getWidth() * 0.9f, 40f);
		allWordsLearntTodayTextsLayer.attachChild(infoUpperText);
		
		infoLowerText = new AligningLimitedText(CARD_CENTER_X, card.getY() + 72f, mainActivity.getFont(), 2f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		infoLowerText.setMaxSize(card.getWidth() * 0.9f, 30f);
		allWordsLearntTodayTextsLayer.attachChild(infoLowerText);
		
		gamesText = new TextWithIcon(43f, GAMES_TEXT_DEFAULT_Y, gamesIconRegion, mainActivity.getFont(), vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle pButton, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onGamesButtonClicked();
			}
		});
		touchAreas.add(gamesText);
		allWordsLearntTodayTextsLayer.attachChild(gamesText);
		
		settingsText = new TextWithIcon(43f, gamesText.getY() + ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y, settingsIconRegion, mainActivity.getFont(), vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle pButton, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onSettingsButtonClicked();
			}
		});
		touchAreas.add(settingsText);
		allWordsLearntTodayTextsLayer.attachChild(settingsText);
		
		reviseText = new TextWithIcon(43f, settingsText.getY() + ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y, reviseIconRegion, mainActivity.getFont(), vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle pButton, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onReviseButtonClicked();
			}
		});
		touchAreas.add(reviseText);
		allWordsLearntTodayTextsLayer.attachChild(reviseText);
		
		buyText = new TextWithIcon(43f, settingsText.getY(), buyIconRegion, mainActivity.getFont(), vbom, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle pButton, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				onBuyButtonClicked();
			}
		});
		touchAreas.add(buyText);
		allWordsLearntTodayTextsLayer.attachChild(buyText);
	}
	
	/**
	 * A clickable 535 x 60 row. It holds an icon centred at x = 42 (for example, a 40 px wide icon
	 * starts at x = 22) and a left-aligned, word-wrapped label starting at x = 100.
	 */
	private static class TextWithIcon extends ClickableRectangle {
		private static final float WIDTH = 535f;
		private static final float HEIGHT = 60f;
		private static final float TEXT_X = 100f;
		
		private AligningLimitedText text;
		private Sprite icon;
		
		public TextWithIcon(float x, float y, TextureRegion pTextureRegion, IFont pFont, VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener listener) {
			super(x, y, WIDTH, HEIGHT, pVertexBufferObjectManager, listener);
			icon = new Sprite(42f - pTextureRegion.getWidth() / 2f, (HEIGHT - pTextureRegion.getHeight()) / 2f, pTextureRegion, pVertexBufferObjectManager);
			attachChild(icon);
			
			text = new AligningLimitedText(TEXT_X, HEIGHT / 2f, pFont, 0.6f, "", 100, HorizontalAlign.LEFT, VerticalAlign.CENTER, pVertexBufferObjectManager);
			text.setAutoWrapWidth(675f);
			text.setAutoWrap(AutoWrap.WORDS);
			text.setColor(ANSWER_COLOR);
			attachChild(text);
		}
		
		public void setText(String str) {
			text.setText(str);
		}
	}
	
	/**
	 * Runs on the engine update thread. It leaves this menu through onBackPressed before opening
	 * the games menu.
	 */
	private void onGamesButtonClicked() {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
            public void run() {
				menuActivity.onBackPressed();
				menuActivity.openGamesMenu();
            }
		});
	}
	
	private void onSettingsButtonClicked() {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
            public void run() {
				menuActivity.openSettingsMenu();
            }
		});
	}
	
	/**
	 * Switching to REVISE with no save starts with an empty word list; showQuestion then pulls the
	 * first question from menuActivity.getQuestion().
	 */
	private void onReviseButtonClicked() {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
            public void run() {
				changeMode(Mode.REVISE, null);
            }
		});
	}
	
	/**
	 * Purchase completion is handled separately in onWordsAccessBought, which reopens learning
	 * only from the WORDS_BLOCKED screen.
	 */
	private void onBuyButtonClicked() {
		mainActivity.purchaseUnlockingItem();
	}
	
	/**
	 * The daily counter is shown only when a question appeared, no tutorial started, and revise
	 * mode is off. If a tutorial starts, onLearnTutorialEnded reveals the counter afterwards.
	 */
	private boolean showQuestionAndTutorialIfNecessary() {	
		boolean questionShown = showQuestion();
		if(questionShown) {
			if(!menuActivity.startLearnTutorialIfNecessary(getLearnTutorialConfigs()) && !reviseModeEnabled) {
				learnInfoText.setVisible(true);
			}
		}
		return questionShown;
	}
	
	/**
	 * Miesza slowka i ustawia index aktualnego od zera na rozpoczecie nauki
	 */
	private void shuffleWords() {
		Collections.shuffle(words);
		currentQuestionNumber=0;
	}

	/**
	 * Aktualizuje tekst informacyjny dotyczacy ilosci slowek wyuczonych w danym dniu
	 */
	private void updateLearnInfo() {
		// For example, with 10 words per day and 12 learnt today, the label reads "10 / 10".
		int wordsPerDay = mainActivity.getWordsPerDay();
		int todayLearntWordsCount = mainActivity.getTodayLearntWordsCount();
		int shownLearntCount = Math.min(wordsPerDay, todayLearntWordsCount); //Jezeli przypadkiem mamy wiecej wyuczonych niz mozna bylo przerabiac, to obetnij.
		learnInfoText.setText(shownLearntCount + " / " + wordsPerDay);
	}
	
	
	/**
	 * Aktualizuje informacje o kategorii bieżącego słowa
	 */
	private void updateCategory() {
		// Falls back to an empty label when there are no words or the index is past the end, for
		// example right after the last word was removed.
		String category = "";
		
		if(words != null && currentQuestionNumber < words.size()) {
			int subjectID = words.get(currentQuestionNumber).getSubjectID();
			category = String.format(mainActivity.getCurrentLocale(), "%s %s", categoryLabelString, mainActivity.getSubjects().get(subjectID).getLocalizedName(mainActivity.getCurrentLanguage()));
		}
		
		categoryText.setText(category);
	}
	
	/**
	 * Odtwarza wymowę bieżącego słowa.
	 * @return true jeżeli udało się odtworzyć słowo
	 */
	private boolean playCurrentWord() {
		// Also called from the background thread that showAnswer starts. It reads the word at the
		// index as it stands at the moment of the call.
		Word word = words.get(currentQuestionNumber);
		return player.loadAndPlay(word);
	}

	/**Pokaż kolejne pytanie do nauki.
	 *
	 *@return true jeżeli pytanie zostało pokazane. false oznacza, że nie da się pokazać pytania
	 */
	private boolean showQuestion() {
		// In revise mode the list holds at most one word. When it is empty, the next question from
		// menuActivity is added and its repetition is remembered for updateRepetitionInDB.
		if(reviseModeEnabled && words.isEmpty()) {
			Question question = menuActivity.getQuestion();
			words.add(question.getQuestionWord());
			this.currentRepetition = question.getRepetition();
		}
		
		int availableWordsCount = mainActivity.getDBHelper().getDBSelect().getUserAccess(mainActivity.getCurrentUserID()).getAvailableWordsCount();
		// Learning is blocked once the total of learnt words reaches the user's available count;
		// for example, 50 available and 50 learnt means blocked. Revise mode ignores this limit.
		boolean wordsBlocked = (!reviseModeEnabled && mainActivity.getAllLearntWordsCount() >= availableWordsCount);
				
		if(!words.isEmpty() && !wordsBlocked) {
			//Pokazywanie słówka
			if(currentQuestionNumber >= words.size()) {
				shuffleWords();
			}
			
			Word word = words.get(currentQuestionNumber);
			questionText.setText(word.getLocalizedWord(mainActivity.getCurrentLanguage()));
			
			// Resets the card for a fresh question: the answer becomes "?" and the show button
			// slides in.
			questionShown = true;
			answerText.setText("?");
			answered = false;
			slideButton(showButton, true);
			
			updateCategory();
			
			return true;
		} else {
			if(wordsBlocked) {
				handleNoWordsAvailable(true);
				return false;
			} else {
				//pobierz ponownie z bazy jeżeli mamy nadzieję, że coś to coś pomoże
				mainActivity.setUpdateWords(true);
				words = mainActivity.getWordsToLearn(true);
				
				if(!words.isEmpty()) {
					return showQuestion();
				} else {
					handleNoWordsAvailable(false);
					return false;
				}
			}
		}
	}
	
	/**
	 * Clears the card first. A blocked state switches to the WORDS_BLOCKED screen and opens the
	 * purchase dialog. Otherwise the choice is between the "all learnt today" screen, the
	 * learning-completed dialog, and the no-words dialog.
	 */
	private void handleNoWordsAvailable(boolean blocked) {
		//zabezpiecz na wypadek nie ustawienia w poprzednich funkcjach
		questionText.setText("");
		questionShown = false;
		answerText.setText("");
		categoryText.setText("");
		answered = false;
		
		if(blocked) {
			changeMode(Mode.WORDS_BLOCKED, null);
			mainActivity.showLearnBlockedDialog();
		} else {
			if(mainActivity.isAllWordsLearntToday()) {
				changeMode(Mode.NO_WORDS, null);
			} else if(mainActivity.isLearningCompleted()) {
				mainActivity.showLearningCompletedDialog();
			} else {
				mainActivity.showNoWordsToLearnDialog();
			}
		}
	}
	
	private void showAnswer() {
		// Does nothing before a question is shown or after it is answered, so repeated taps on the
		// card or show button have no effect.
		if(questionShown && !answered) {
			Word word = words.get(currentQuestionNumber);
			
			answerText.setText(word.getWord());
			
			answered = true;
			slideButton(showButton, false);
			slideButton(yesButton, true);
			slideButton(noButton, true);
			slideButton(deleteButton, true);
			reportErrorButton.setVisible(true);
			
			// Plays the sound off the current thread. The icon switches to tile 1 only if playback
			// succeeded and the user has not moved on, because updateUIOnNextQuestion clears
			// answered and resets the tile to 0.
			Thread playWordThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(playCurrentWord() && answered) {
						pronunciationSprite.setCurrentTileIndex(1);
					}
				}
			});
			playWordThread.start();
		}
	}
	
	/**
	 * Przejdz do kolejnego pytania do nauki
	 * @param knewWord - true jeżli użytkownik wybrał TAK, false jeżeli NIE
	 */
	private void goToNextQuestionOnAnswer(boolean knewWord) {
		// In learn mode a "yes" removes the word, so the same index now points at the next one,
		// while a "no" keeps the word and advances the index. For example, with [A,B,C] at 0: yes
		// on A gives [B,C] at 0; no on B gives index 1, showing C; no on C gives index 2, which
		// triggers a reshuffle at 0.
		if(answered)	{
			updateUIOnNextQuestion();
			if(!reviseModeEnabled) {
				updateRepetitionInLearnMode(words.get(currentQuestionNumber), knewWord);
				if(knewWord) {
					Word knownWord = words.remove(currentQuestionNumber);
					mainActivity.getSubjects().get(knownWord.getSubjectID()).onWordLearnt(knownWord.getlevelID());
					updateLearnInfo();
				} else {
					currentQuestionNumber++;
				}
			} else {
				// In revise mode the single word is always removed, so the following showQuestion
				// sees an empty list and fetches a new question.
				words.remove(currentQuestionNumber);
				menuActivity.updateRepetitionInDB(currentRepetition, knewWord);
			}
			
			showQuestion();
		}
	}
	
	/**
	 * Przejdz do kolejnego pytania do nauki, zakladajac, wybor uzytkownika TAK i dodatkowo usuniecie slowa
	 */
	private void goToNextQuestionOnWordDeleted() {
		// Treated like a "yes" in learn mode, and in both modes the word's repetition is marked
		// hidden. In revise mode no repetition update is written here.
		if(answered) {
			updateUIOnNextQuestion();
			
			Word knownWord = words.remove(currentQuestionNumber);
			if(!reviseModeEnabled) {
				updateRepetitionInLearnMode(knownWord, true);
				mainActivity.getSubjects().get(knownWord.getSubjectID()).onWordLearnt(knownWord.getlevelID());
			} 
			mainActivity.getDBHelper().getDBSelect().setRepetitionHidden(knownWord.getWordID(), true);
			
			showQuestion();
		}
	}
	
	/**
	 * Slides out the answer buttons and hides report-error. showQuestion later slides the show
	 * button back in.
	 */
	private void updateUIOnNextQuestion() {
		slideButton(yesButton, false);
		slideButton(noButton, false);
		slideButton(deleteButton, false);
		pronunciationSprite.setCurrentTileIndex(0);
		reportErrorButton.setVisible(false);
	}
	
	/**
	 * A known word gets a next date 3 days ahead if it had no repetition, or 1 day ahead if it
	 * already had one; 3 days is 3 × 86400 = 259200 seconds. An unknown word with no repetition
	 * gets a 1-day entry with a null final date. An unknown word that already has a repetition is
	 * left unchanged.
	 */
	private void updateRepetitionInLearnMode(Word word, boolean knewWord) {
		Repetition repetition = mainActivity.getDBHelper().getDBSelect().getRepetition(word.getWordID());
		if(knewWord) {
			Calendar cal = CalendarHelper.getCurrentDate();
			float days;
			if(repetition != null) { //znal 2-gi raz
				days = 1;
			}	else { //znal 1-y raz
				days = 3;
			}			
			cal.add(Calendar.SECOND, (int) (days * 24f * 60f * 60f));
			mainActivity.getDBHelper().getDBSelect().insertRepetition(word.getWordID(), days, CalendarHelper.dateAsString(cal), 0, 0, CalendarHelper.dateAsString(Calendar.getInstance()));
		}
		else if(repetition==null) { //nie znal
			Calendar cal = CalendarHelper.getCurrentDate();
			float days = 1f;
			cal.add(Calendar.SECOND, (int) (days * 24f * 60f * 60f));
			mainActivity.getDBHelper().getDBSelect().insertRepetition(word.getWordID(), days, CalendarHelper.dateAsString(cal), 0, 0, null);
		}
	}
	
	/**
	 * in = true jumps to BUTTON_X − width, slides right to BUTTON_X over 0.3 s and enables the
	 * button; in = false does the reverse and disables it. With a 100 px button, true moves from
	 * 475 to 575. The button stays visible either way.
	 */
	private void slideButton(ButtonSprite button, boolean in) {
		button.clearEntityModifiers();
		button.setX(in ? BUTTON_X - button.getWidth() : BUTTON_X);
		button.registerEntityModifier(new MoveXModifier(0.3f , button.getX(), !in ? BUTTON_X - button.getWidth() : BUTTON_X)); 
		button.setVisible(true);
		button.setEnabled(in);
	}
	
	/**
	 * Enables the history touch area and shows or hides the history menu together, so the two
	 * never disagree.
	 */
	private void setLearningHistoryVisibility(boolean visible) {
		learnHistoryButton.setEnabled(visible);
		menuActivity.getLearningHistoryMenu().setVisible(visible);
	}
	
	/**
	 * The mode field is set first because the helpers called below read it through updateInfoText.
	 * The save argument is used only for REVISE.
	 */
	private void changeMode(Mode mode, LearnSave save) {
		this.mode = mode;
		
		if(mode == Mode.LEARN) {
			enableLearnMode(true, false);
		} else if(mode == Mode.NO_WORDS) {
			enableLearnMode(false, false);
		} else if(mode == Mode.WORDS_BLOCKED) {
			enableLearnMode(false, true);
		} else if(mode == Mode.REVISE) {
			enableReviseMode(save != null ? save.reviseWord : null, save != null ? save.reviseRepetition : null);
		} else {
			throw new IllegalArgumentException("Wrong learn mode: " + mode);
		}
	}
	
	/**
	 * Replaces the learn list with a new one. A saved word is restored only when both the word and
	 * its repetition are present; otherwise showQuestion fetches a fresh question.
	 */
	private void enableReviseMode(Word word, Repetition repetition) {
		reviseModeEnabled = true;
		words = new ArrayList<Word>();
		if(word != null && repetition != null) {
			words.add(word);
			currentRepetition = repetition;
		}
		enableLearnMode(true, false);
		learnInfoText.setVisible(false);
		
		showQuestionAndTutorialIfNecessary();
	}
	
	/**
	 * Shows exactly one layer pair: the learn layers when learnMode is true, and the "all learnt
	 * today" layers otherwise.
	 */
	private void enableLearnMode(boolean learnMode, boolean wordsBlocked) {
		learnButtonsLayer.setVisible(learnMode);
		learnTextsLayer.setVisible(learnMode);
		card.setEnabled(learnMode);
		showButton.setEnabled(learnMode);
		yesButton.setEnabled(learnMode);
		noButton.setEnabled(learnMode);
		deleteButton.setEnabled(learnMode);
		setAllWordsLearntTodayVisiblity(!learnMode, wordsBlocked);
	}
	
	private void setAllWordsLearntTodayVisiblity(boolean visible, boolean wordsBlocked) {
		// Settings requires not blocked and buy requires blocked, so at most one of them is
		// visible. Settings is also hidden once learning is completed or the daily limit has
		// reached 100.
		boolean showSettings = visible && !wordsBlocked && !mainActivity.isLearningCompleted() && mainActivity.getWordsPerDay() < 100;
		boolean showBuyButton = visible && wordsBlocked;
		
		if(showSettings || showBuyButton) {
			gamesButton.setY(GAMES_BUTTON_DEFAULT_Y);
			reviseButton.setY(settingsButton.getY() + settingsButton.getHeight());
			gamesText.setY(GAMES_TEXT_DEFAULT_Y);
			reviseText.setY(settingsText.getY() + ALL_WORDS_LEARNT_TODAY_TEXTS_SPACING_Y);
		} else {
			// Without a middle row, games and revise are spaced out to fill the gap instead of
			// leaving an empty slot.
			gamesButton.setY(183f);
			reviseButton.setY(gamesButton.getY() + gamesButton.getHeight() + 30f);
			gamesText.setY(217f);
			reviseText.setY(305f);
		}
		
		settingsButton.setVisible(showSettings);
		settingsText.setVisible(showSettings);
		buyButton.setVisible(showBuyButton);
		buyText.setVisible(showBuyButton);
		
		if(visible) {
            // Only the rows that are actually visible are slid, so a hidden settings or buy button
            // is not enabled by slideButton.
            slideButton(gamesButton, true);

            if(showSettings) {
                slideButton(settingsButton, true);
            }

            if(showBuyButton) {
                slideButton(buyButton, true);
            }

            slideButton(reviseButton, true);
        }
		
		// Reads the field mode rather than a parameter; changeMode has already updated it before
		// this point.
		updateInfoText(mode);
		
		allWordsLearntTodayButtonsLayer.setVisible(visible);
		allWordsLearntTodayTextsLayer.setVisible(visible);

		gamesButton.setEnabled(visible);
		gamesText.setEnabled(visible);
		settingsButton.setEnabled(showSettings);
		settingsText.setEnabled(showSettings);
		reviseButton.setEnabled(visible);
		reviseText.setEnabled(visible);
		buyButton.setEnabled(showBuyButton);
		buyText.setEnabled(showBuyButton);
	}
	
	/**
	 * Any mode other than NO_WORDS or WORDS_BLOCKED clears both lines, because the learn screen
	 * hides these texts.
	 */
	private void updateInfoText(Mode mode) {
		if(mode == Mode.NO_WORDS) {
			infoUpperText.setText(mainActivity.getString("learn_congratulations"));
			infoLowerText.setText(mainActivity.getString("learn_all_words_learnt_today"));
		} else if(mode == Mode.WORDS_BLOCKED) {
			infoUpperText.setText(mainActivity.getString("learn_blocked_info_title"));
			infoLowerText.setText(mainActivity.getString("learn_blocked_info_description"));
		} else {
			infoUpperText.setText("");
			infoLowerText.setText("");
		}
	}
	
	/**
	 * Only the WORDS_BLOCKED screen switches back to learning after a purchase; other modes are left
	 * unchanged.
	 */
	public void onWordsAccessBought() {
		if(mode == Mode.WORDS_BLOCKED) {
			// showQuestion checks the block again, against the newly bought available word count.
			changeMode(Mode.LEARN, null);
			showQuestion();
		}
	}
	
	@Override
	public void onOpen(boolean instant) {
		// Revise mode replaced the learn list, and every mode is reset to plain learning here.
		if(reviseModeEnabled) {
			words.clear();
		}
		reviseModeEnabled = false;
		questionText.setText("");
		questionShown = false;
		answerText.setText("");
		categoryText.setText("");
		answered = false;
		showButton.setVisible(false);
		yesButton.setVisible(false);
		noButton.setVisible(false);
		deleteButton.setVisible(false);
		
		learnInfoText.setVisible(false);
		
		pronunciationSprite.setCurrentTileIndex(0);
		pronunciationSprite.setVisible(false);
		reportErrorButton.setVisible(false);
		
		changeMode(Mode.LEARN, null);
		card.clearEntityModifiers();
		// Parks the card above the screen so that showCard can drop it down to CARD_Y.
		card.setPosition(CARD_X, -400f);
		
		clearEntityModifiers();
		
		setLearningHistoryVisibility(false);
		
		// Loads the day's words before the card lands, so afterCardShown can show a question
		// immediately.
		words = mainActivity.getWordsToLearn(true);
		menuActivity.preloadQuestion();
		updateLearnInfo();
		
		// When instant, the menu is placed directly and opened; otherwise it slides and
		// opens only when the slide ends, so the card drops after the menu is in place.
		if(instant) {
			setX(defaultX + 800f);
			open(true);
		} else {
			registerEntityModifier(new MoveXModifier(0.5f, getX(), defaultX + 800f, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) { }

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					open(false);
				}
			}));
		}
		
		menuActivity.getMainMenu().onLearnMenuOpening(instant);
	}
	private void open(boolean instant) {
		menuActivity.menuOpened(this);
		showCard(instant);
	}
	
	/**
	 * A non-instant open drops the card from −400 to CARD_Y over 0.75 s with a cubic ease-out. The
	 * shared cardDropListener then calls afterCardShown, so the question appears only once the
	 * card has landed.
	 */
	private void showCard(boolean instant) {
		float dropDuration;
		if(instant) {
			card.setY(CARD_Y);
			afterCardShown();	
		} else {
			dropDuration = 0.75f;
			card.registerEntityModifier(new MoveYModifier(dropDuration, -400f, CARD_Y, cardDropListener, EaseCubicOut.getInstance()));
		} 
	}
	
	/**
	 * Kept as a field so every non-instant drop reuses the same listener.
	 */
	private IEntityModifier.IEntityModifierListener cardDropListener = new IEntityModifier.IEntityModifierListener() {
		@Override
        public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) { }

        @Override
        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
        	afterCardShown();
        }
	};
	
	/**
	 * Enables history and shows the first question, possibly starting the tutorial, only after the
	 * card is in place.
	 */
	private void afterCardShown() {
		setLearningHistoryVisibility(true);
		showQuestionAndTutorialIfNecessary();
		pronunciationSprite.setVisible(true);
	}
	
	@Override
	public void onClose(boolean instant) {
		// Clearing modifiers cancels an opening slide that is still running, so its listener
		// cannot call open after the close has begun.
		clearEntityModifiers();
		if(instant) {
			setX(defaultX);
			menuActivity.menuClosed();
		} else {
			registerEntityModifier(new MoveXModifier(0.5f, getX(), defaultX, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) { }

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					menuActivity.menuClosed();
				}
			}));
		}
		
		menuActivity.getMainMenu().onLearnMenuClosing(instant);
		mainActivity.getTutorial().hide();
		// mode is reset directly, without changeMode, because changeMode rejects NONE.
		mode = Mode.NONE;
		AdManager.showPostLearnAdIfNecessary(mainActivity);
	}
	
	@Override
	public void onReturn(IMenu from) {
		// Only returning from the sets or settings menu reloads words, since those menus can
		// change which words or how many words are due.
		if(from == menuActivity.getSetsMenu() || from == menuActivity.getSettingsMenu()) {
			words = mainActivity.getWordsToLearn(true);
			updateLearnInfo();
			// Cleared so that a WORDS_BLOCKED value seen afterwards can only have come from the
			// showQuestion call below.
			mode = Mode.NONE;
			boolean wordsShown = showQuestionAndTutorialIfNecessary();
			// Mode is set after showing the question: if showQuestion already chose WORDS_BLOCKED,
			// that screen is kept.
			if(wordsShown || mode != Mode.WORDS_BLOCKED) {
				changeMode(wordsShown ? Mode.LEARN : Mode.NO_WORDS, null);
			}
		}
	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.LEARN;
	}
	
	/**
	 * Each Runnable sets up one page on the shared tutorial object. The second page also reveals
	 * the answer, so its arrows point at the answer buttons.
	 */
	private List<Runnable> getLearnTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean()
					.setDialogPosition(400f, 300f)
					.setText(mainActivity.getString("tutorial_learn0"))
					.setArrowPos(0, 720f, 225f, 315f)
					.setArrowPosWithText(1, 450f, 25f, 180f, mainActivity.getString("learned_words_menu_name"), HorizontalAlign.LEFT);
			}
		});
		
		configs.add(new Runnable() {
			@Override
			public void run() {
				showAnswer();
				mainActivity.getTutorial().clean()
					.setDialogPosition(400f, 300f)
					.setText(mainActivity.getString("tutorial_learn1"))
					.setArrowPos(0, 720f, 225f, 315f)
					.setArrowPos(1, 700f, 405f, 45f)
					.setInstruction(mainActivity.getString("tutorial_continue"), 25f);
			}
		});
		
		return configs;
	}

	/**
	 * Shows the daily counter that showQuestionAndTutorialIfNecessary keeps hidden while a
	 * tutorial is running.
	 */
	public void onLearnTutorialEnded() {
		learnInfoText.setVisible(true);
	}
	
	@Override
	public void onLanguageChanged(String from, String to) {		
		updateInfoText(mode);
		
		gamesButton.setText(mainActivity.getString("learn_games_button"));
		settingsButton.setText(mainActivity.getString("learn_settings_button"));
		reviseButton.setText(mainActivity.getString("learn_revise_button"));
		buyButton.setText(mainActivity.getString("learn_buy_button"));
		gamesText.setText(mainActivity.getString("learn_games_text"));
		settingsText.setText(mainActivity.getString("learn_settings_text"));
		reviseText.setText(mainActivity.getString("learn_revise_text"));
		buyText.setText(mainActivity.getString("learn_buy_text"));
		categoryLabelString = mainActivity.getString("learn_category_label");
		reportErrorText.setText(mainActivity.getString("learn_report_error"));
		updateCategory();
	}
	
	/**
	 * In revise mode the list holds at most one word, so index 0 is the word being revised.
	 * currentRepetition is stored whatever the mode, but load uses it only when revise mode was
	 * on.
	 */
	public LearnSave save() {
		LearnSave result = new LearnSave();
		result.reviseModeEnabled = reviseModeEnabled;
		result.reviseWord = reviseModeEnabled && !words.isEmpty() ? words.get(0) : null;
		result.reviseRepetition = currentRepetition;
		return result;
	}
	
	/**
	 * Only revise mode is restored. For a learn session, the state built by onOpen is kept
	 * unchanged.
	 */
	public void load(LearnSave save) {
		if(save.reviseModeEnabled) {
			changeMode(Mode.REVISE, save);
		}
	}
	
	/**
	 * Java serialization of this object also serializes the Word and Repetition it holds, so both
	 * must be serializable for a save to succeed.
	 */
	public static class LearnSave implements Serializable {
		private boolean reviseModeEnabled;
		private Word reviseWord;
		private Repetition reviseRepetition;
	}
}
