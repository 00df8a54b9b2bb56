/*
 * Runs the app's menu screen as one engine scene that holds the main, learning-games,
 * casual-games, learn, learn-history, sets, info, settings and scoreboard menus. loadResources
 * must run before createScene, because createScene hands the texture regions it fills to the menu
 * constructors. openedMenus works as a navigation stack: openMenu pushes a menu and takes the
 * touch areas away from the previous top, and onBackPressed pops back down to the main menu. Touch
 * areas for the new top are registered only through menuOpened and menuClosed. save records the
 * stack as MenuTag values, and load replays it through allMenus. That map is filled in
 * createScene, so load relies on createScene having run first.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.Configuration;
import com.mobile.bizo.fiszki.GameActivity.GameSave;
import com.mobile.bizo.fiszki.GameActivity.GameTag;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Screen hooks come from LearningGameActivity. Several of them are fixed here: no tap-to-start,
 * never lost, no sounds of its own and no wrong answers. The real work is menu switching,
 * tutorials and state saving.
 */
public class MenuActivity extends LearningGameActivity {
	/**
	 * Listener for stack changes. onMenuOpened gets oldMenu as null when the first menu is pushed.
	 * onMenuClosed is called after the previous menu's onReturn has run.
	 */
	public static interface IOnMenuChanged {
		public void onMenuClosed(IMenu closedMenu, IMenu newMenu);
		public void onMenuOpened(IMenu oldMenu, IMenu openedMenu);
	}
	
	/**
	 * Each menu reports one of these through getMenuTag. They are the keys of allMenus and the
	 * values stored in MenuSave to rebuild the stack.
	 */
	public enum MenuTag {
		MAIN,
		GAMES,
		CASUAL_GAMES,
		LEARN,
		LEARN_HISTORY,
		SETS,
		INFO,
		SETTINGS,
		SCOREBOARD;
	}
	
	/**
	 * The last element is the active menu and the first is the one createScene opened.
	 * onBackPressed never removes the first element. Changes made by openMenu and onBackPressed
	 * happen while holding this list's lock.
	 */
	private LinkedList<IMenu> openedMenus;
	
	private MainMenu mainMenu;
	private LearningGamesMenu gamesMenu;
	private CasualGamesMenu casualGamesMenu;
	private LearnMenu learnMenu;
	private LearnHistoryMenu learnHistoryMenu;
	private SetsMenu setsMenu;
	private InfoMenu infoMenu;
	private SettingsMenu settingsMenu;
	private ScoreboardMenu scoreboardMenu;
	
	/**
	 * Five pooled atlases shared by the menus. The main menu and settings share one large atlas,
	 * and sets and scoreboard share one medium atlas, so all regions loaded into a shared atlas
	 * must fit in it together.
	 */
	private BuildableBitmapTextureAtlas mainAndSettingsTextureAtlas;
	private BuildableBitmapTextureAtlas learnTextureAtlas;
	private BuildableBitmapTextureAtlas gamesTextureAtlas;
	private BuildableBitmapTextureAtlas infoTextureAtlas;
	private BuildableBitmapTextureAtlas setsAndScoreboardTextureAtlas;
	
	private TextureRegion menuBackgroundTextureRegion;
	private TextureRegion menuSetsTextureRegion;
	private TextureRegion menuInfoTextureRegion;
	private TextureRegion menuSettingsTextureRegion;
	private TextureRegion menuScoreboardTextureRegion;
	private TextureRegion menuProTextureRegion;
	
	private TextureRegion learnCardTextureRegion;
	private TextureRegion learnBackTextureRegion;
	private TextureRegion learnNoTextureRegion;
	private TextureRegion learnYesTextureRegion;
	private TextureRegion learnDeleteTextureRegion;
	private TextureRegion learnShowTextureRegion;
	private TiledTextureRegion learnPronunciationTextureRegion;
	private TextureRegion learnGamesTextureRegion;
	private TextureRegion learnSettingsTextureRegion;
	private TextureRegion learnReviseTextureRegion;
	private TextureRegion learnBuyTextureRegion;
	private TextureRegion learnGamesIconTextureRegion;
	private TextureRegion learnSettingsIconTextureRegion;
	private TextureRegion learnReviseIconTextureRegion;
	private TextureRegion learnBuyIconTextureRegion;
	private TextureRegion learnReportErrorTextureRegion;
	private TextureRegion learnReportErrorPressedTextureRegion;
	
	private TextureRegion learnHistoryTextureRegion;
	private TextureRegion learnHistoryLeftLineTextureRegion;
	private TextureRegion learnHistoryRightLineTextureRegion;
	private TiledTextureRegion learnHistoryPreviousDayTextureRegion;
	private TiledTextureRegion learnHistoryNextDayTextureRegion;
	private TextureRegion learnHistoryBackTextureRegion;
	
	private TextureRegion gamesBackTextureRegion;
	private TextureRegion casualGamesBackTextureRegion;
	private TextureRegion casualButtonTextureRegion;

	private TiledTextureRegion gamesScrollLeftTextureRegion;
	private TiledTextureRegion gamesScrollRightTextureRegion;
	private TiledTextureRegion gamesScrollIndicatorTextureRegion;
	
	// GRY WYMAGAJACE NAUKI
	private GameEntity quiz;
	private TextureRegion quizTextureRegion;
	
	private GameEntity invaders;
	private TextureRegion invadersTextureRegion;
	
	private GameEntity snake;
	private TextureRegion snakeTextureRegion;
	
	private GameEntity balloons;
	private TextureRegion balloonsTextureRegion;
	
	private GameEntity pairs;
	private TextureRegion pairsTextureRegion;
	
	private GameEntity marmots;
	private TextureRegion marmotsTextureRegion;
	
	private GameEntity bomber;
	private TextureRegion bomberTextureRegion;
	
	// GRY NIEWYMAGAJACE NAUKI
	private GameEntity blocks;
	private TextureRegion blocksTextureRegion;
	
	private GameEntity bugs;
	private TextureRegion bugsTextureRegion;
	
	private GameEntity helicopter;
	private TextureRegion helicopterTextureRegion;
	
	private GameEntity memory;
	private TextureRegion memoryTextureRegion;
	
	private TextureRegion gameLockedTextureRegion;
	
	private TextureRegion setsListBackgroundTextureRegion;
	private TiledTextureRegion setsSubjectBackgroundTextureRegion;
	private TiledTextureRegion setsTickTextureRegion;
	private TextureRegion setsBackTextureRegion;
	private TextureRegion setsIconTextureRegion;
	private TiledTextureRegion setsDiffultyCheckboxTextureRegion;
	private TextureRegion setsDifficultySeparatorTextureRegion;
	private TextureRegion setsBuyProTextureRegion;
	private TextureRegion setsBuyProPressedTextureRegion; 
	
	private TextureRegion scoreboardBackTextureRegion;
	private TextureRegion scoreboardIconTextureRegion;
	private TiledTextureRegion scoreboardComboboxTextureRegion;
	private TextureRegion scoreboardComboboxItemSelectionTextureRegion;
	private TextureRegion scoreboardInviteTextureRegion;
	private TextureRegion scoreboardDefaultPhotoTextureRegion;
	private TextureRegion scoreboardLoadingTextureRegion;
	
	private TextureRegion infoBackgroundTextureRegion;
	private TextureRegion infoCalendarCellMarkedTextureRegion;
	private TextureRegion infoCalendarCellSelectedTextureRegion;
	private TextureRegion infoChartPointTextureRegion;
	
	private TextureRegion settingsBackgroundTextureRegion;
	private TextureRegion settingsWordsTextureRegion;
	private TextureRegion settingsWordsFillingTextureRegion;
	private TiledTextureRegion settingsBarIndicatorTextureRegion;
	/**
	 * A LinkedHashMap keeps the order of Configuration.LANGUAGES, so SettingsMenu receives the
	 * flags in that order. Keys are upper-case language codes.
	 */
	private Map<String, TextureRegion> settingsLanguagesTextureRegions = new LinkedHashMap<String, TextureRegion>();
	private TextureRegion settingsLanguageChosenTextureRegion;
	private TextureRegion settingsOffOnTextureRegion;
	private TiledTextureRegion settingsMusicTextureRegion;
	private TiledTextureRegion settingsSoundsTextureRegion;
	private TiledTextureRegion settingsVibrationTextureRegion;
	private TextureRegion settingsUnlockTextureRegion;
	private TextureRegion settingsPrivacyPolicyTextureRegion;
	private TextureRegion settingsNotificationDaysTextureRegion;
	private TextureRegion settingsNotificationDaysFillingTextureRegion;
	
	private IOnMenuChanged listener;
	/**
	 * Filled once in createScene. onLanguageChanged uses it to reach every menu, and load uses it
	 * to turn saved tags back into menu objects.
	 */
	private Map<MenuTag,IMenu> allMenus = new HashMap<MenuActivity.MenuTag, IMenu>();
	
	public static final float SLIDE_ANIMATION_DURATION = 0.5f;
	
	/**
	 * Learning games use red tones and casual games use purple tones. The progress bar colour is
	 * white for both, and only its background differs.
	 */
	private static final Color GAME_ICON_RECT_COLOR = new Color(0.886f, 0.129f, 0.102f, 1.0f);
	private static final Color GAME_NAME_RECT_COLOR = new Color(0.922f, 0.212f, 0.184f, 1.0f);
	
	private static final Color CASUAL_GAME_ICON_RECT_COLOR = new Color(0.576f, 0.067f, 0.341f, 1.0f);
	private static final Color CASUAL_GAME_NAME_RECT_COLOR = new Color(0.655f, 0.082f, 0.408f, 1.0f);
	
	private static final Color GAME_PROGRESS_COLOR = Color.WHITE;
	private static final Color GAME_PROGRESS_BACKGROUND_COLOR = new Color(1.0f, 0.408f, 0.357f, 1.0f);
	
	private static final Color CASUAL_GAME_PROGRESS_COLOR = GAME_PROGRESS_COLOR;
	private static final Color CASUAL_GAME_PROGRESS_BACKGROUND_COLOR = new Color(0.729f, 0.247f, 0.561f, 1.0f);
	
	/**
	 * Every game tile has a 121-unit icon band above a 68-unit name band. Only the width and
	 * spacing differ between learning and casual tiles.
	 */
	private static final float GAME_ICON_RECT_HEIGHT = 121f;
	private static final float GAME_NAME_RECT_HEIGHT = 68f;
	
	/**
	 * Learning tiles are 130 wide with 25 between them; casual tiles are 140 wide with 32 between
	 * them. These values go straight to the menu constructors and tile factories below.
	 */
	private static final float GAME_WIDTH = 130f;
	private static final float CASUAL_GAME_WIDTH = 140f;
	
	private static final float GAME_SPACING_X = 25f;
	private static final float CASUAL_GAME_SPACING_X = 32f;
	
	/**
	 * The stack starts empty. createScene pushes the main menu as its first element.
	 */
	public MenuActivity(MainActivity mainActivity) {
		super(mainActivity);
		openedMenus = new LinkedList<IMenu>();
	}
	
	@Override
	public GameTag getTag() {
		return GameTag.MENU;
	}
	
	public SetsMenu getSetsMenu() {
		return setsMenu;
	}

	public SettingsMenu getSettingsMenu() {
		return settingsMenu;
	}
	
	public LearnHistoryMenu getLearnHistoryMenu() {
		return learnHistoryMenu;
	}
	
	public ScoreboardMenu getScoreboardMenu() {
		return scoreboardMenu;
	}

	@Override
	public void loadResources(boolean generateMips) {
		// Asset names below are resolved under this base path. It is set first because the factory
		// keeps it as global state for every later createFromAsset call.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		
		// The index picks a specific pooled atlas. Here the large atlas 0 holds main-menu and
		// settings art, large 1 holds learn art, and medium atlases 1, 2 and 0 hold games, info,
		// and sets plus scoreboard.
		mainAndSettingsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		learnTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);
		gamesTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		infoTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(2);
		setsAndScoreboardTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
				
		menuBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_background.png");
		menuSetsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_sets.png");
		menuInfoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_info.png");
		menuSettingsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_settings.png");
		menuScoreboardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_scoreboard.png");
		menuProTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_pro.png");
		
		learnCardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_card.png");
		learnBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_back.png");
		learnNoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_no.png");
		learnYesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_yes.png");
		learnDeleteTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_delete.png");
		learnShowTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_show.png");
		// Tiled regions split the image into columns and rows. 2, 1 gives two frames side by side,
		// which the menus can switch between for two states.
		learnPronunciationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(learnTextureAtlas, assets, "learn_pronunciation.png", 2, 1);
		learnGamesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_games.png");
		learnSettingsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_settings.png");
		learnReviseTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_revise.png");
		learnBuyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_buy.png");
		learnGamesIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_games_icon.png");
		learnSettingsIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_settings_icon.png");
		learnReviseIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_revise_icon.png");
		learnBuyIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_buy_icon.png");
		learnReportErrorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_report_error.png");
		learnReportErrorPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_report_error_pressed.png");
		learnHistoryTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_book.png");
		learnHistoryLeftLineTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_left_line.png");
		learnHistoryRightLineTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_right_line.png");
		learnHistoryBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_back.png");
		learnHistoryPreviousDayTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(learnTextureAtlas, assets, "learn_history_previous_day.png", 2, 1);
		learnHistoryNextDayTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(learnTextureAtlas, assets, "learn_history_next_day.png", 2, 1);
		
		gamesBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "games_back.png");
		casualGamesBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "casual_games_back.png");
		bomberTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "bomber.png");
		invadersTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "invaders.png");
		snakeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "snake.png");
		// The quiz tile's region is loaded from puzzle.png.
		quizTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "puzzle.png");
		balloonsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "balloons.png");
		pairsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "pairs.png");
		marmotsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "marmots.png");
		blocksTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "blocks.png");
		memoryTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "memory.png");
		bugsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "bugs.png");
		helicopterTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "helicopter.png");
		casualButtonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "games_casual_button.png");
		gamesScrollLeftTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(gamesTextureAtlas, assets, "games_scroll_left.png", 2, 1);
		gamesScrollRightTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(gamesTextureAtlas, assets, "games_scroll_right.png", 2, 1);
		gamesScrollIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(gamesTextureAtlas, assets, "games_scroll_indicator.png", 2, 1);
		gameLockedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "game_locked.png");
		
		setsListBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_list_background.png");
		// Unlike the other tiled regions, the subject background is split into one column of three
		// frames stacked vertically.
		setsSubjectBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_subject_background.png", 1, 3);
		setsTickTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_tick.png", 2, 1);
		setsBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_back.png");
		setsIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_icon.png");
		setsDiffultyCheckboxTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_difficulty_checkbox.png", 2, 1);
		setsDifficultySeparatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_difficulty_separator.png");
		setsBuyProTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_buy.png");
		setsBuyProPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_buy_pressed.png");
		
		scoreboardBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_back.png");
		scoreboardIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_icon.png");
		scoreboardComboboxTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_combobox.png", 2, 1);
		scoreboardComboboxItemSelectionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_combobox_item_selection.png");
		scoreboardInviteTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_invite.png");
		scoreboardDefaultPhotoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_default_photo.png");
		scoreboardLoadingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_loading.png");
		
		infoBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "info_background.png");
		infoCalendarCellMarkedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "info_calendar_cell_marked.png");
		infoCalendarCellSelectedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "info_calendar_cell_selected.png");
		infoChartPointTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "chart_point.png");

		settingsBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_background.png");
		settingsWordsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_words.png");
		settingsWordsFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_words_filling.png");
		settingsBarIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_bar_indicator.png", 2, 1);
		// Each language adds one flag region. For a language "de" the key is "DE" and the file is
		// settings_lang_de.png. Two languages differing only in letter case would share one key,
		// and the later one would overwrite the earlier.
		for(String language : Configuration.LANGUAGES) {
			settingsLanguagesTextureRegions.put(language.toUpperCase(), BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_lang_" + language.toLowerCase() + ".png"));
		}
		settingsLanguageChosenTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_language_chosen.png");
		settingsOffOnTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_off_on.png");
		settingsMusicTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_music.png", 2, 1);
		settingsSoundsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_sounds.png", 2, 1);
		settingsVibrationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_vibration.png", 2, 1);
		settingsUnlockTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_unlock.png");
		settingsPrivacyPolicyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_privacy_policy.png");
		settingsNotificationDaysTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_notification_days.png");
		settingsNotificationDaysFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_notification_days_filling.png");
		
		// The atlases are packed here only when generateMips is true, using one-pixel border
		// spacing, source spacing and padding. If a region does not fit, the builder exception is
		// logged and loading carries on to the superclass.
		if(generateMips) {
			try {
				mainAndSettingsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				learnTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				gamesTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				infoTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				setsAndScoreboardTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
		
		// Called last, after all menu regions have been queued into the atlases, so the superclass
		// loading runs after the menu's own.
		super.loadResources(generateMips);
	}

	@Override
	public void onStartEngine() {
		// The shared click sound is resumed and paused together with the engine, matching the
		// sound used by every button click in this screen.
		resumeSound(mainActivity.getClickSound());
	}

	@Override
	public void onStopEngine() {
		pauseSound(mainActivity.getClickSound());
	}
	
	@Override
	public Scene createScene() {
		// A transparent background lets whatever is behind the scene show through. Binding on down
		// and move keeps a touch that began on an area delivering its move events to that area,
		// even after the finger leaves its bounds.
		gameScene = new Scene();
		gameScene.setBackground(new Background(Color.TRANSPARENT));
		gameScene.setTouchAreaBindingOnActionDownEnabled(true);
		gameScene.setTouchAreaBindingOnActionMoveEnabled(true);
		
		// The main menu sits at the origin. Other menus start off-screen: learn at x -800,
		// learning games at x 800, casual games at y 480. The history menu is a child of
		// learnMenu, placed at y -480 relative to it.
		mainMenu = new MainMenu(0.0f, 0.0f, vboManager, mainActivity, this, gameScene, menuBackgroundTextureRegion, menuSetsTextureRegion, menuInfoTextureRegion, menuSettingsTextureRegion, menuScoreboardTextureRegion, menuProTextureRegion);
		gameScene.attachChild(mainMenu);
		createGamesMenu();
		createCasualGamesMenu();		
		
		learnMenu = new LearnMenu(-800.0f,0.0f, vboManager, mainActivity, this, gameScene, learnBackTextureRegion, learnCardTextureRegion, learnNoTextureRegion, learnYesTextureRegion, learnDeleteTextureRegion, learnShowTextureRegion, learnPronunciationTextureRegion, learnGamesTextureRegion,learnGamesIconTextureRegion, learnSettingsTextureRegion, learnSettingsIconTextureRegion,  learnReviseTextureRegion, learnReviseIconTextureRegion, learnBuyTextureRegion, learnBuyIconTextureRegion, learnReportErrorTextureRegion, learnReportErrorPressedTextureRegion);
		gameScene.attachChild(learnMenu);
		
		learnHistoryMenu = new LearnHistoryMenu(0.0f,-480.0f,vboManager,mainActivity, this,gameScene,learnHistoryTextureRegion,learnHistoryLeftLineTextureRegion,learnHistoryRightLineTextureRegion,learnHistoryPreviousDayTextureRegion,learnHistoryNextDayTextureRegion,learnHistoryBackTextureRegion);
		learnMenu.attachChild(learnHistoryMenu);
		
		// Sets, info, settings and scoreboard are created at the origin but are not attached to
		// the scene in this method.
		setsMenu = new SetsMenu(0,0,vboManager,mainActivity, this, gameScene,setsBackTextureRegion,setsIconTextureRegion,setsListBackgroundTextureRegion,setsDiffultyCheckboxTextureRegion,setsDifficultySeparatorTextureRegion,setsSubjectBackgroundTextureRegion,setsTickTextureRegion,setsBuyProTextureRegion,setsBuyProPressedTextureRegion);
		
		infoMenu = new InfoMenu(0,0,vboManager,mainActivity, this, gameScene,infoBackgroundTextureRegion,infoCalendarCellMarkedTextureRegion,infoCalendarCellSelectedTextureRegion,infoChartPointTextureRegion);
				
		settingsMenu = new SettingsMenu(0,0,vboManager,mainActivity, this, gameScene,settingsBackgroundTextureRegion,settingsWordsTextureRegion,settingsWordsFillingTextureRegion,settingsBarIndicatorTextureRegion,settingsLanguagesTextureRegions,settingsLanguageChosenTextureRegion,settingsOffOnTextureRegion,settingsMusicTextureRegion,settingsSoundsTextureRegion,settingsVibrationTextureRegion,settingsUnlockTextureRegion,settingsPrivacyPolicyTextureRegion,settingsNotificationDaysTextureRegion,settingsNotificationDaysFillingTextureRegion);
		
		scoreboardMenu = new ScoreboardMenu(0,0,vboManager,mainActivity, this, gameScene,scoreboardBackTextureRegion,scoreboardIconTextureRegion,scoreboardComboboxTextureRegion, scoreboardComboboxItemSelectionTextureRegion, scoreboardDefaultPhotoTextureRegion, scoreboardLoadingTextureRegion, scoreboardInviteTextureRegion);
		
		// Every menu must be listed here. A menu left out would get no language-change calls and
		// could not be restored by load. Two menus reporting the same tag would leave only the
		// later one in the map.
		IMenu[] menus = new IMenu[]{mainMenu,gamesMenu,casualGamesMenu, learnMenu, learnHistoryMenu, setsMenu, infoMenu,settingsMenu, scoreboardMenu};
		for(IMenu menu : menus) {
			allMenus.put(menu.getMenuTag(),menu);
		}
		
		// Buy-button state is applied to the main menu, sets menu and settings before the first
		// menu is shown.
		updateBuyButtonsVisibility();
		
		// openMenu only pushes the menu and calls onOpen; it does not register touch areas.
		// menuOpened then registers the main menu's areas, which is why both calls are needed
		// here.
		openMenu(mainMenu, false);
		menuOpened(mainMenu);
		return gameScene;
	}
	
	private void createGamesMenu() {
		quiz = createLearningGameEntity(quizTextureRegion, "Quiz", GameTag.QUIZ);
		invaders = createLearningGameEntity(invadersTextureRegion, "Invaders", GameTag.INVADERS);
		snake = createLearningGameEntity(snakeTextureRegion, "Snake", GameTag.SNAKE);
		balloons = createLearningGameEntity(balloonsTextureRegion, "Balloons", GameTag.BALLOONS);
		pairs = createLearningGameEntity(pairsTextureRegion, "Pairs", GameTag.PAIRS);
		// Only Pairs and Bomber get a learnt-words unlock threshold among the learning games. The
		// other games keep whatever default GameEntity has.
		pairs.setWordsLearntCountToUnlock(MainActivity.PAIRS_LEARNT_WORDS_TO_UNLOCK);
		marmots = createLearningGameEntity(marmotsTextureRegion, "Marmots", GameTag.MARMOTS);
		bomber = createLearningGameEntity(bomberTextureRegion, "Bomber", GameTag.BOMBER);
		bomber.setWordsLearntCountToUnlock(MainActivity.BOMBER_LEARNT_WORDS_TO_UNLOCK);
		
		// The learning-games menu starts 800 to the right. Its slide offset of -800 on x is
		// exactly the distance back to the origin.
		gamesMenu = new LearningGamesMenu(800.0f,0.0f,vboManager,mainActivity, this,
				gameScene,gamesBackTextureRegion,casualButtonTextureRegion,gamesScrollLeftTextureRegion,gamesScrollRightTextureRegion,gamesScrollIndicatorTextureRegion,
				GAME_SPACING_X,quiz,invaders,snake,balloons,pairs,marmots,bomber);
		gamesMenu.setSlideRelPos(-800, 0);
		
		gameScene.attachChild(gamesMenu);
	}
	
	private void createCasualGamesMenu() {
		blocks = createCasualGameEntity(blocksTextureRegion, "Blocks", GameTag.BLOCKS);
		bugs = createCasualGameEntity(bugsTextureRegion, "Bugs", GameTag.BUGS);
		helicopter = createCasualGameEntity(helicopterTextureRegion, "Helicopter", GameTag.HELICOPTER);
		memory = createCasualGameEntity(memoryTextureRegion, "Memory", GameTag.MEMORY);
		memory.setWordsLearntCountToUnlock(MainActivity.MEMORY_LEARNT_WORDS_TO_UNLOCK);
		
		// The casual menu starts 480 below the origin, and its slide offset of -480 on y brings it
		// back to the origin. Memory is the only casual game given a learnt-words threshold.
		casualGamesMenu = new CasualGamesMenu(0.0f, 480.0f, vboManager, mainActivity, this, gameScene, casualGamesBackTextureRegion, CASUAL_GAME_SPACING_X, blocks, bugs, helicopter, memory);
		casualGamesMenu.setSlideRelPos(0, -480.0f);
		
		gameScene.attachChild(casualGamesMenu);
	}

	/**
	 * Learning-game tiles turn off the requirement for an action-down on the tile before a click
	 * counts. Casual tiles keep the default and are marked as casual instead.
	 */
	private GameEntity createLearningGameEntity(TextureRegion gfx, String name, GameTag tag) {
		GameEntity entity = createGameEntity(GAME_WIDTH, gfx, name, GAME_ICON_RECT_COLOR, GAME_NAME_RECT_COLOR, GAME_PROGRESS_COLOR, GAME_PROGRESS_BACKGROUND_COLOR, vboManager, tag);
		entity.setActionDownRequiredToClick(false);
		return entity;
	}
	
	private GameEntity createCasualGameEntity(TextureRegion gfx, String name, GameTag tag) {
		GameEntity entity = createGameEntity(CASUAL_GAME_WIDTH, gfx, name, CASUAL_GAME_ICON_RECT_COLOR, CASUAL_GAME_NAME_RECT_COLOR, CASUAL_GAME_PROGRESS_COLOR, CASUAL_GAME_PROGRESS_BACKGROUND_COLOR, vboManager, tag);
		entity.setCasualGame(true);
		return entity;
	}
	
	/**
	 * Every tile starts at 0,0 with the shared locked overlay region and the app font; the menu
	 * receiving the tiles takes care of their layout. The click listener checks locking before
	 * repetition blocking, so a tile that is both locked and blocked shows only the locked dialog.
	 * Only an allowed click plays the sound and launches the game.
	 */
	private GameEntity createGameEntity(float width, TextureRegion gfx, String name, Color iconRectColor, Color nameRectColor, Color progressColor, Color progressBackgroundColor, VertexBufferObjectManager vbo, final GameTag gameTag) {
		final GameEntity entity  = new GameEntity(0.0f, 0.0f, width, GAME_ICON_RECT_HEIGHT, GAME_NAME_RECT_HEIGHT, gfx, gameLockedTextureRegion, mainActivity.getFont(), name, iconRectColor, nameRectColor, progressColor, progressBackgroundColor, vbo, null);
		entity.setOnClickListener(new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle pClickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(entity.isLocked()) {
					mainActivity.showGameLockedDialog(entity.getWordsLearntCountToUnlock());
					return;
				} else if(entity.isBlockedOnRepetitions()) {
					mainActivity.showGameBlockedOnRepetitionsDialog();
					return;
				}
				
				playSound(mainActivity.getClickSound());
				mainActivity.launchGame(gameTag);
			}
		});
		
		return entity;
	}
	
	/**
	 * Both games menus get the same three values. Repetition info is refreshed before today's
	 * count is read, so the count reflects the latest data. The unlock flag comes from the current
	 * user's access record. This runs before either games menu opens and at the start of load.
	 */
	public void updateGamesLockedStatus() {
		int wordsLearned = mainActivity.getAllLearntWordsCount();
		
		boolean unlock = mainActivity.getDBHelper().getDBSelect().getUserAccess(mainActivity.getCurrentUserID()).isUnlockGames();
		
		mainActivity.updateLastRepetitionInfo();
		int todayRepetitions = mainActivity.getTodayRepetitionsCount();
		
		gamesMenu.updateLockedStatus(wordsLearned, todayRepetitions, unlock);
		casualGamesMenu.updateLockedStatus(wordsLearned, todayRepetitions, unlock);
	}
	
	/**
	 * Buying word access is passed on only to the learn menu.
	 */
	public void onWordsAccessBought() {
		learnMenu.onWordsAccessBought();
	}
	
	/**
	 * One flag, isBuyOfferNecessary, drives the main-menu buy button, the sets-menu buy button and
	 * the settings unlock option, so these three always show or hide together.
	 */
	public void updateBuyButtonsVisibility() {		
		boolean show = mainActivity.isBuyOfferNecessary();
		
		mainMenu.updateBuyButtonVisibility(show);
		setsMenu.updateBuyButtonVisibility(show);
		settingsMenu.changeUnlockOptionVisibility(show);
	}
	
	public void setOnMenuChangedListener(IOnMenuChanged listener) {
		this.listener = listener;
	}
	
	public MainMenu getMainMenu() {
		return mainMenu;
	}
	
	public LearningGamesMenu getLearningGamesMenu() {
		return gamesMenu;
	}
	
	/**
	 * Returns the same menu as getLearnHistoryMenu.
	 */
	public LearnHistoryMenu getLearningHistoryMenu() {
		return learnHistoryMenu;
	}
	
	/**
	 * Returns the top of the stack, or null before any menu has been opened.
	 */
	private IMenu getCurrentMenu() {
		if(openedMenus.isEmpty()) {
			return null;
		}
		
		return openedMenus.getLast();
	}
	
	/**
	 * The resource check runs on a new thread, and the learn menu opens at once without waiting
	 * for its result. The download dialog may therefore appear while the learn menu is already
	 * open.
	 */
	public void openLearnMenu() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(mainActivity.isResourcesDownloadingNeeded()) {
					mainActivity.showDownloadResourcesDialog();
				}
			}
		}).start();
		
		openMenu(learnMenu, true);
	}
	
	public void openLearnHistoryMenu() {
		openMenu(learnHistoryMenu, true);
	}
	
	public void openGamesMenu() {
		updateGamesLockedStatus();
		openMenu(gamesMenu, true);		
	}
	
	public void openCasualGamesMenu() {
		updateGamesLockedStatus();
		openMenu(casualGamesMenu, true);
	}
	
	public void openSetsMenu() {
		openMenu(setsMenu, true);
	}
	
	public void openInfoMenu() {
		openMenu(infoMenu, true);
	}
	
	public void openSettingsMenu() {
		openMenu(settingsMenu, true);
	}
	
	public void openScoreboardMenu() {
		openMenu(scoreboardMenu, true);
	}
	
	/**
	 * Passing true clears every touch area in the scene first, so afterwards only this menu's
	 * areas respond.
	 */
	public void menuOpened(IMenu menu) {
		handleMenuTouchAreas(menu, true);
	}
	
	/**
	 * Restores touch for whatever is now on top of the stack. If the stack is empty, getLast
	 * throws NoSuchElementException.
	 */
	public void menuClosed() {
		handleMenuTouchAreas(openedMenus.getLast(), true);
	}
	
	/**
	 * The click sound plays before the top-of-stack check, so it plays even when the menu is
	 * already on top and nothing else happens. The check compares only with the top, so a menu
	 * lower in the stack can be pushed again: with [MAIN, GAMES] on the stack, opening MAIN gives
	 * [MAIN, GAMES, MAIN]. The old top loses its touch areas, but the new menu's areas are not
	 * registered here.
	 */
	private void openMenu(IMenu menu, boolean playButtonClickSound, boolean restored) {
		if(playButtonClickSound) {
			playSound(mainActivity.getClickSound());
		}
		
		synchronized (openedMenus) {
			// nie otwieramy ponownie menu, ktore jest juz na wierzchu
			if(openedMenus.isEmpty() || openedMenus.getLast() != menu) {
				IMenu oldMenu = null;
				if(!openedMenus.isEmpty()) {
					oldMenu = openedMenus.getLast();
					handleMenuTouchAreas(oldMenu, false);
				}
				openedMenus.add(menu);
				// restored is true only when load replays a saved stack, so a menu can tell a
				// restore apart from a user action.
				menu.onOpen(restored);
				if(listener != null) {
					listener.onMenuOpened(oldMenu, menu);
				}
			}
		}
	}
	
	/**
	 * Used for normal navigation, where restored is always false.
	 */
	private void openMenu(IMenu menu, boolean playButtonClickSound) {
		openMenu(menu, playButtonClickSound, false);
	}
	
	/**
	 * This method locks on the activity object, not on openedMenus. Attaching replaces every touch
	 * area in the scene with this menu's areas. Detaching unregisters only this menu's own areas
	 * and leaves any others in place.
	 */
	private synchronized void handleMenuTouchAreas(IMenu menu, boolean attach) {
		if(attach) {
			gameScene.clearTouchAreas();
		}
		
		for(ITouchArea touchArea : menu.getMenuTouchAreas()) {
			if(attach) {
				gameScene.registerTouchArea(touchArea);
			} else {
				gameScene.unregisterTouchArea(touchArea);
			}
		}
	}
	
	/**
	 * With [MAIN, SETS] on the stack, a back press plays the click sound, pops SETS, removes its
	 * touch areas and calls onClose(false). It then calls MAIN.onReturn(SETS), notifies the
	 * listener and returns true. The uncovered menu's touch areas are registered later through
	 * menuClosed, not here. With only one menu left, the press goes to the superclass.
	 */
	@Override
	public boolean onBackPressed() {
		synchronized (openedMenus) {
			if(openedMenus.size() > 1) { // zostaje jedno (nie zamierzamy wychodzic z menu glownego)
				playSound(mainActivity.getClickSound());
				IMenu currentMenu = openedMenus.remove(openedMenus.size() - 1);
				handleMenuTouchAreas(currentMenu, false);
				currentMenu.onClose(false);

				IMenu prevMenu = openedMenus.getLast();
				prevMenu.onReturn(currentMenu);

				if(listener != null) {
					listener.onMenuClosed(currentMenu, prevMenu);
				}

				return true;
			}
		}
		return super.onBackPressed();
	}
	
	@Override
	public void reset() {
		
	}

	@Override
	public void restart() {
	
	}

	/**
	 * Runs the superclass cleanup before this class's own clean step.
	 */
	@Override
	public void cleanResources() {
		super.cleanResources();
		
		clean();
	}
	
	@Override
	protected void clean() {
		
	}

	@Override
	protected boolean isTapToStartNeeded() {
		return false;
	}

	@Override
	protected boolean isGameLost() {
		return false;
	}

	/**
	 * A tutorial is shown while its stored show count is below 1, so each tutorial tag appears
	 * once per user unless the count is never incremented.
	 */
	@Override
	protected int getMaxTutorialShowsWithoutEnabledHelp() {
		return 1;
	}

	/**
	 * The tutorial runs these three steps in list order. Step 0 hides the main menu texts, and
	 * onTutorialEnded shows them again when the main menu is on top.
	 */
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		
		// Config nr 0
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainMenu.hideTexts();
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_menu0")).setInstruction(mainActivity.getString("tutorial_continue"));
			}
		});
		
		// Config nr 1
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_menu1"));
			}
		});
		
		// Config nr 2
		configs.add(new Runnable() {
			@Override
			public void run() {
				
				// Arrows 0 to 5 point at the main menu's learn, games, sets, info, settings and
				// scoreboard buttons. The replaceAll regex matches a literal backslash, the letter
				// n and a space, and turns that three-character sequence into a real line break in
				// the scoreboard label.
				mainActivity.getTutorial().clean().setArrowPosWithText(0, 210, 90, 315, mainActivity.getString("tutorial_menu_learn"), VerticalAlign.TOP)
					.setArrowPosWithText(1, 510, 140, 225, mainActivity.getString("tutorial_menu_games"), VerticalAlign.TOP)
					.setArrowPosWithText(2, 90, 350, 225, mainActivity.getString("tutorial_menu_sets"), VerticalAlign.TOP)
					.setArrowPosWithText(3, 290, 350, 315, mainActivity.getString("tutorial_menu_info"), VerticalAlign.TOP)
					.setArrowPosWithText(4, 540, 350, 225, mainActivity.getString("tutorial_menu_settings"), VerticalAlign.TOP)
					.setArrowPosWithText(5, 720, 350, 315, mainActivity.getString("tutorial_menu_scoreboard").replaceAll("\\\\n ", "\n"), VerticalAlign.TOP);
				
				// Arrow 6 is added only when the buy offer applies, matching whether the main
				// menu's buy button is visible.
				if(mainActivity.isBuyOfferNecessary()) {
					mainActivity.getTutorial().setArrowPosWithText(6, 710, 40, 180, mainActivity.getString("buy_offer_dialog_title"), HorizontalAlign.LEFT);
				}
			}
		});
		
		return configs;
	}

	/**
	 * The result depends on which menu is on top when the tutorial ends. On the main menu, touch
	 * is disabled while the level dialog is shown and the hidden texts return. On the learn menu,
	 * the learn menu's own hook runs. On any other menu only the superclass handling runs.
	 */
	@Override
	protected void onTutorialEnded() {
		super.onTutorialEnded();
		
		if(getCurrentMenu() == mainMenu) {
			mainActivity.disableTouch();
			mainActivity.showChooseLevelDialog();
			mainMenu.showTexts();
		} else if(getCurrentMenu() == learnMenu) {
			learnMenu.onLearnTutorialEnded();
		}
	}
	
	/**
	 * The caller passes in the learn tutorial steps. They are tracked under their own tag,
	 * separate from the menu tutorial. When the tutorial ends, the stored show count for that tag
	 * is incremented before hiding it, so the next check returns false. The return value tells the
	 * caller whether the tutorial was started.
	 */
	public boolean startLearnTutorialIfNecessary(List<Runnable> configs) {
		if(isLearnTutorialNeeded(configs)) {
			Runnable onTutorialEnd = new Runnable() {
				public void run() {
					mainActivity.getDBHelper().getDBSelect().incTutorialShows(getLearnTutorialTag(), mainActivity.getCurrentUserID());
					hideTutorial();
				}
			};
			
			startTutorial(configs, onTutorialEnd);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the learn tutorial's tag: the menu's tag string followed by ".learn", giving it a
	 * counter separate from the menu tutorial's.
	 */
	private String getLearnTutorialTag() {
		return getTag().toString() + ".learn";
	}
	
	@Override
	public boolean isTutorialNeeded() {
		return isTutorialNeeded(getTag().toString(), getTutorialConfigs());
	}
	
	private boolean isLearnTutorialNeeded(List<Runnable> configs) {
		return isTutorialNeeded(getLearnTutorialTag(), configs);
	}
	
	/**
	 * The count is stored per tutorial name and per current user. With the limit of 1, a stored
	 * count of 0 means the tutorial is needed and a count of 1 means it is not. An empty step list
	 * never counts as needed.
	 */
	private boolean isTutorialNeeded(String tutorialName, List<Runnable> configs) {
		int shows = mainActivity.getDBHelper().getDBSelect().getTutorialShows(tutorialName, mainActivity.getCurrentUserID());
		return !configs.isEmpty() && shows < getMaxTutorialShowsWithoutEnabledHelp();
	}
	
	/**
	 * Every menu in allMenus is notified, including those not attached to the scene. Iteration
	 * order follows the HashMap and is not fixed.
	 */
	@Override
	public void onLanguageChanged(String oldLang, String lang) {
		for(IMenu menu : allMenus.values()) {
			menu.onLanguageChanged(oldLang, lang);
		}
	}

	/**
	 * Tags are stored from the bottom of the stack to the top. The learn and history sub-saves
	 * stay null when their menus do not exist yet, which is the case before createScene has run.
	 */
	@Override
	public GameSave save() {
		LearnHistoryMenu.LearnHistorySave learnHistorySave = null;
		LearnMenu.LearnSave learnMenuSave = null;
		
		MenuSave save = new MenuSave();
		
		for(IMenu openedMenu : openedMenus) {
			save.openedMenusTags.add(openedMenu.getMenuTag());
		}
		
		if(learnHistoryMenu != null) {
			learnHistorySave = learnHistoryMenu.save();
		}
		
		if(learnMenu != null) {
			learnMenuSave = learnMenu.save();
		}
		
		save.learnHistorySave = learnHistorySave;
		save.learnSave = learnMenuSave;
		
		return save;
	}

	@Override
	public void load(GameSave save) {
		// Only a MenuSave is accepted; any other GameSave throws IllegalArgumentException.
		if(!(save instanceof MenuSave)) {
			throw new IllegalArgumentException();
		}
		
		MenuSave menuSave = (MenuSave) save;
		// Lock state is refreshed first, so that a restored games menu opens with current unlock
		// and repetition data.
		updateGamesLockedStatus();
		// The first saved tag is dropped because createScene has already opened the bottom menu.
		// This changes the passed save itself, so loading the same object twice drops one more tag
		// each time.
		menuSave.openedMenusTags.remove(0);

		for(MenuTag menuTag : menuSave.openedMenusTags) {
			// Each remaining menu is pushed without a click sound and with restored set to true.
			// The same top-of-stack check applies, so two identical tags in a row open that menu
			// only once.
			openMenu(allMenus.get(menuTag), false, true);
		}
		
		// Sub-saves are applied after the stack is rebuilt, so the learn and history menus have
		// already received onOpen(true) when their state is loaded.
		if(menuSave.learnHistorySave != null) {
			learnHistoryMenu.load(menuSave.learnHistorySave);
		}
		
		if(menuSave.learnSave != null) {
			learnMenu.load(menuSave.learnSave);
		}
	}
	
	/**
	 * Returns an empty array. The click sound used here comes from mainActivity instead.
	 */
	@Override
	protected BaseAudioEntity[] getSounds() {
		return new BaseAudioEntity[]{};
	}

	@Override
	protected boolean isWrongAnswersInQuestionNecessary() {
		return false;
	}
	
	/**
	 * Holds the menu stack as tags from bottom to top, plus optional saved state for the learn
	 * menu and the history menu.
	 */
	private static class MenuSave extends GameSave {
		private LinkedList<MenuTag> openedMenusTags = new LinkedList<MenuActivity.MenuTag>();
		private LearnHistoryMenu.LearnHistorySave learnHistorySave;
		private LearnMenu.LearnSave learnSave;
	}
}
