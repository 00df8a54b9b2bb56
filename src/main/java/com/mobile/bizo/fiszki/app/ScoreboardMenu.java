/*
 * Builds and drives a scoreboard screen: three filter combo boxes (people, time, game), column
 * labels, a scrollable list of ranking rows with photos, and a loading animation. Opening the menu
 * or picking a filter runs updateScoreboardIfNecessary. For a guest it asks for a rank based on
 * the local best score. Otherwise it chains asynchronous steps: get the current user, register the
 * name if it changed, upload pending highscores, refresh friends at most once a day, then fetch
 * the ranking. Every step checks cancelMap, keyed by the chain's final ranking callback, so a
 * newer request makes older chains drop their results. updateList reuses rows by index and starts
 * photo downloads, and photo textures are loaded around rows that become visible.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.ComboBox;
import com.mobile.bizo.fiszki.GuestScoreboardDataObtainer;
import com.mobile.bizo.fiszki.HighscoresManager;
import com.mobile.bizo.fiszki.HighscoresManager.HighscoreStatus;
import com.mobile.bizo.fiszki.Logger;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.R;
import com.mobile.bizo.fiszki.ScoreboardManager;
import com.mobile.bizo.fiszki.ScoreboardManager.GameFilter;
import com.mobile.bizo.fiszki.ScoreboardManager.PeopleFilter;
import com.mobile.bizo.fiszki.ScoreboardManager.ScoreboardCallback;
import com.mobile.bizo.fiszki.ScoreboardManager.ScoreboardRankingCallback;
import com.mobile.bizo.fiszki.ScoreboardManager.ScoreboardResult;
import com.mobile.bizo.fiszki.ScoreboardManager.TimeFilter;
import com.mobile.bizo.fiszki.ScoreboardPersistenceManager;
import com.mobile.bizo.fiszki.ScoreboardPerson;
import com.mobile.bizo.fiszki.ScrollableList;
import com.mobile.bizo.fiszki.SimpleListScrollbar;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer.FriendsCallback;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer.SocialResult;
import com.mobile.bizo.fiszki.SocialScoreboardDataObtainer.UserInfoCallback;
import com.mobile.bizo.fiszki.app.MenuActivity.MenuTag;
import com.mobile.bizo.fiszki.app.ScoreboardPhotoManager.OnPhotoDownloadedCallback;
import com.mobile.bizo.fiszki.app.ScoreboardPhotoTexturesManager.PhotoTextureStateListener;
import com.mobile.bizo.fiszki.data.Highscore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * Laid out in 800x480 coordinates. The inherited touchAreas list collects the outside area, the
 * invite button, each combobox button and element, and the list, and getMenuTouchAreas hands it
 * out.
 */
public class ScoreboardMenu extends AbstractBackgroundMenu implements IMenu {
	
	private static final float TITLE_X = 200;
	private static final float TITLE_CENTER_Y = 35;
	
	private static final float COMBOBOXES_Y = 73;
	private static final float COMBOBOX_ELEMENT_WIDTH = 217;
	private static final float COMBOBOX_ELEMENT_HEIGHT = 40;
	private static final float COMBOBOX_ELEMENT_FONT_SIZE = 0.5f;
	
	/**
	 * Row limit for the ME filter when a single game is selected; with GameFilter.ALL the local
	 * ranking holds one row.
	 */
	private static final int LOCAL_RANKING_MAX_ENTRIES = 10;
	
	private static final float LABELS_MAX_HEIGHT = 25;
	private static final float LABELS_CENTER_Y = 152;
	
	private static final float LIST_WIDTH = 796;
	private static final float LIST_HEIGHT = 308;
	private static final float LIST_Y = 172;
	private static final float LIST_SCROLLBAR_WIDTH = 4;
	
	/**
	 * updateList deletes stored photos that the photo manager reports as outdated against the date
	 * this many days ago, so they are downloaded again.
	 */
	private static final int MAX_PHOTO_AGE_DAYS = 5;
	
	/**
	 * The friend list is fetched again only when the last update time plus this many days lies
	 * before now.
	 */
	private static final int FRIENDS_UPDATE_PERIOD_DAYS = 1;
	
	/**
	 * Passed as the first constructor argument of ScoreboardPhotoTexturesManager, whose texture
	 * indices are the list row indices.
	 */
	private static final int PHOTO_ATLASES_COUNT = 30;
	
	/**
	 * Must be set through setScoreboardDataObtainer before onOpen or an invite click, because both
	 * dereference it. A GuestScoreboardDataObtainer instance selects the guest path in
	 * updateScoreboardIfNecessary.
	 */
	private SocialScoreboardDataObtainer socialDataObtainer;
	
	private ComboBox peopleCombobox;
	/**
	 * Elements are kept in enum order. Index 0 is the default selection in onOpen, and each
	 * element's extra data is its filter value.
	 */
	private List<ScoreboardComboBoxElement> peopleComboboxElements = new ArrayList<ScoreboardComboBoxElement>();
	private ComboBox timeCombobox;
	private List<ScoreboardComboBoxElement> timeComboboxElements = new ArrayList<ScoreboardComboBoxElement>();
	private ComboBox gameCombobox;
	private List<ScoreboardComboBoxElement> gameComboboxElements = new ArrayList<ScoreboardComboBoxElement>();
	
	/**
	 * Rows keyed by their index 0..n-1, which is also their photo texture index. The map only
	 * grows; rows beyond the current result count are hidden instead of removed.
	 */
	private LinkedHashMap<Integer, ScoreboardListElement> listElements = new LinkedHashMap<Integer, ScoreboardListElement>();
	
	/**
	 * Holds the final ranking callback of each running chain. The value is false while the chain
	 * runs and true once cancelAllTasks has run. Callbacks remove themselves when they finish, and
	 * isTaskCancelled removes entries it finds cancelled.
	 */
	private Map<ScoreboardRankingCallback, Boolean> cancelMap = Collections.synchronizedMap(new HashMap<ScoreboardRankingCallback, Boolean>());//pozwala na anulowanie scoreboardowych zadań
	
	/**
	 * Passed to every photo download batch; the constructor adds the activity's Facebook obtainer.
	 */
	private List<SocialScoreboardDataObtainer> allSocialDataObtainers = new LinkedList<SocialScoreboardDataObtainer>();
	
	private VertexBufferObjectManager vboManager;
	private TextureRegion defaultPhotoTextureRegion;
	
	private AligningLimitedText title;
	
	private Sprite icon;
	
	private ButtonSprite inviteButton;
	
	private AligningLimitedText inviteText;
	
	private AligningLimitedText rankLabel;
	private AligningLimitedText nameLabel;
	private AligningLimitedText pointsLabel;
	
	private Rectangle labelsSeparator;
	
	private ScrollableList list;
	
	private ScoreboardPhotoManager photoManager;
	
	private ScoreboardPhotoTexturesManager photoTexturesManager;
	
	private ScoreboardLoading loadingAnimation;

	/**
	 * Widgets are attached in drawing order and sorted at the end so the comboboxes' zIndex of 1
	 * takes effect. The constructor finishes by filling every label through onLanguageChanged.
	 */
	public ScoreboardMenu(float x, float y, VertexBufferObjectManager vboManager, MainActivity activity, MenuActivity menuActivity, Scene gameScene, TextureRegion background, 
			TextureRegion icon, TiledTextureRegion comboboxTiledTextureRegion, 
			TextureRegion comboboxElement,
			TextureRegion defaultPhotoTextureRegion, TextureRegion loadingAnimationTextureRegion,
			TextureRegion inviteButtonTextureRegion) {
		super(x, y, vboManager, activity, menuActivity, gameScene, background);
		
		this.vboManager = vboManager;
		this.defaultPhotoTextureRegion = defaultPhotoTextureRegion;
		
		//Zdarzenie wciśnięcia w wolne miejsce menu
		ClickableRectangle outsideArea = new ClickableRectangle(0, 0, 800, 480,	vboManager, null)
		{
			// Hit testing calls contains for any touch inside the 800x480 area, so this serves as
			// a hook that collapses each open dropdown unless the touch lands on it. Returning
			// false lets the touch reach the other areas.
			@Override
			public boolean contains(float pX, float pY) {
				//Na wszelki wypadek schowaj comboboxy
				peopleCombobox.hideIfNotClicked(pX, pY);
				timeCombobox.hideIfNotClicked(pX, pY);
				gameCombobox.hideIfNotClicked(pX, pY);
				
				//Nie przechwytuj dotknięcia
				return false;
			}
		};
		touchAreas.add(outsideArea);
		attachChild(outsideArea);
		
		//Tytuł
		this.title = new AligningLimitedText(TITLE_X, TITLE_CENTER_Y, activity.getFont(), 2, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		this.title.setMaxSize(250, 40);
		this.title.setColor(Color.WHITE);
		
		attachChild(this.title);
		
		//Ikona
		this.icon = new Sprite(TITLE_X - icon.getWidth() - 20, TITLE_CENTER_Y - icon.getHeight() / 2, icon, vboManager);
		attachChild(this.icon);
		
		//Przycisk invite
		this.inviteButton = new ButtonSprite(550, 8, inviteButtonTextureRegion, vboManager, new ButtonSprite.OnClickListener() {
			public void onClick(ButtonSprite buttonSprite, float pX, float pY) {
				try {
					// A false result shows the scoreboard_guest_invite string as a toast. Any
					// RuntimeException thrown by the obtainer becomes the generic unknown_error
					// toast, so the click handler never rethrows it.
					boolean inviteOk = socialDataObtainer.inviteFriendsIfPossible();
					if(!inviteOk) {
						mainActivity.toastOnUIThread(mainActivity.getString("scoreboard_guest_invite"));
					}
				}
				catch(RuntimeException e) {
					mainActivity.toastOnUIThread(mainActivity.getString(R.string.unknown_error));
				}
			}
		});
		touchAreas.add(this.inviteButton);
		attachChild(this.inviteButton);
		
		//Tekst przycisku invite
		this.inviteText = new AligningLimitedText(130, 30, activity.getFont(), 2, "", 50, 
				HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		this.inviteText.setMaxSize(150, 30);
		// Attached to the button, so the position (130, 30) is relative to the button and the text
		// moves with it.
		this.inviteButton.attachChild(this.inviteText);
		
		//Comboboxy
		this.createPeopleCombobox(comboboxTiledTextureRegion, comboboxElement, vboManager);
		// The time and game comboboxes get deep copies of the tiled region, and the game combobox
		// also gets a copy of the element region, so the three boxes do not share one region
		// instance.
		this.createTimeCombobox(comboboxTiledTextureRegion.deepCopy(), comboboxElement, vboManager);
		this.createGameCombobox(comboboxTiledTextureRegion.deepCopy(), comboboxElement.deepCopy(), vboManager);

		//Etykieta kolumny rank
		this.rankLabel = new AligningLimitedText(10, LABELS_CENTER_Y, activity.getFont(), 2, "", 30, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager); 
		this.rankLabel.setMaxSize(70, LABELS_MAX_HEIGHT);
		attachChild(this.rankLabel);
		
		//Etykieta kolumny name
		this.nameLabel = new AligningLimitedText(190, LABELS_CENTER_Y, activity.getFont(), 2, "", 30, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		this.nameLabel.setMaxSize(360, LABELS_MAX_HEIGHT);
		attachChild(this.nameLabel);
		
		//Etykieta kolumny points
		this.pointsLabel = new AligningLimitedText(600, LABELS_CENTER_Y, activity.getFont(), 2, "", 30, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		this.pointsLabel.setMaxSize(130, LABELS_MAX_HEIGHT);
		attachChild(this.pointsLabel);
		
		//Ograniczenie listy
		this.labelsSeparator = new Rectangle(0, LIST_Y - 3, 800, 3, vboManager);
		this.labelsSeparator.setColor(ScoreboardListElement.SEPARATOR_COLOR);
		attachChild(this.labelsSeparator);
				
		//Lista
		SimpleListScrollbar listScrollbar = new SimpleListScrollbar(LIST_SCROLLBAR_WIDTH, LIST_HEIGHT, vboManager);
		listScrollbar.setScrollbarBackgroundColor(new Color(0.21f, 0.48f, 0.73f, 1f));
		// The list gets the inverse of the activity's width and height ratios; a width ratio of
		// 1.5, for example, is passed as about 0.667.
		this.list = new ScrollableList(0, LIST_Y, LIST_WIDTH, LIST_HEIGHT, vboManager, 1f / activity.getWidthRatio(), 1f / activity.getHeightRatio(), listScrollbar);
		touchAreas.add(this.list);
		attachChild(this.list);
		
		//Zdjęcia
		this.photoManager = new ScoreboardPhotoManager(activity);
		// Only this obtainer is registered here, so photo downloads go through it alone.
		this.allSocialDataObtainers.add(activity.getFacebookScoreboardDataObtainer());
		
		// Texture indices equal row indices, so each callback maps a finished texture back to its
		// row through listElements.
		this.photoTexturesManager = new ScoreboardPhotoTexturesManager(PHOTO_ATLASES_COUNT, activity.getTextureManager(), new PhotoTextureStateListener() {
			public void onLoaded(int textureIndex, TextureRegion textureRegion) {
				ScoreboardListElement element = listElements.get(textureIndex); 
				//W czasie ładowania element mógł zostać ukryty lub przewinięty poza widoczny obszar listy
				if(element != null && !element.isHidden() && element.isVisibleOnList()) {
					element.showPhoto(textureRegion);
				}
			}
			
			public void onException(int textureIndex, Throwable t) {
				// A failed texture load leaves the row showing the default photo.
				listElements.get(textureIndex).showDefaultPhoto();
			}
		});
		
		// Covers y 139.5 to 480 (139.5 + 340.5), which is the column labels and the list area, but
		// not the title bar or the comboboxes.
		this.loadingAnimation = new ScoreboardLoading(0, 139.5f, 800, 340.5f, 
				loadingAnimationTextureRegion, vboManager);
		
		attachChild(this.loadingAnimation);
		
		// Orders children by zIndex so the comboboxes, at zIndex 1, draw above the labels and list
		// attached after them.
		this.sortChildren();
		
		//Wartości domyślne etykiet
		this.onLanguageChanged(null, activity.getCurrentLanguage());
	}

	/**
	 * Adds one dropdown element per PeopleFilter value. Each element stores its filter as extra
	 * data, which updateScoreboardIfNecessary reads back to decide which ranking to fetch and
	 * onLanguageChanged reads back to translate the label. The button and every element are added
	 * to touchAreas.
	 */
	private void createPeopleCombobox(TiledTextureRegion textureRegion, TextureRegion itemTextureRegion, VertexBufferObjectManager vboManager) {
		this.peopleCombobox = new ComboBox(60, COMBOBOXES_Y, textureRegion, mainActivity.getFont(), vboManager);
		this.peopleCombobox.setZIndex(1);
		this.touchAreas.add(peopleCombobox.getButton());
		this.attachChild(this.peopleCombobox);
		
		for(PeopleFilter peopleFilter : PeopleFilter.values()) {
			ScoreboardComboBoxElement comboboxElement = new ScoreboardComboBoxElement(COMBOBOX_ELEMENT_WIDTH, COMBOBOX_ELEMENT_HEIGHT, 
					mainActivity.getFont(), COMBOBOX_ELEMENT_FONT_SIZE, itemTextureRegion.deepCopy(), vboManager, new ClickableRectangle.OnClickListener() {
				public void onClick(ClickableRectangle rectangle, float pX, float pY) {
					//Wybieramy element i próbujemy zaktualizować scoreboard
					ScoreboardComboBoxElement comboboxElement = (ScoreboardComboBoxElement)rectangle;
					// Selecting an element starts a new fetch, and that fetch first cancels any
					// chain still running.
					peopleCombobox.onElementSelected(comboboxElement);
					updateScoreboardIfNecessary();
				}
			});
			
			// The filter travels as untyped extra data, so readers must cast it back to
			// PeopleFilter.
			comboboxElement.setExtraData(peopleFilter);
			comboboxElement.setText(mainActivity.getString(peopleFilter.getTextKey()));
			this.touchAreas.add(comboboxElement);
			this.peopleCombobox.addElement(comboboxElement, this.getComboBoxElementSeparator(comboboxElement.getWidth(), vboManager));
			this.peopleComboboxElements.add(comboboxElement);
		}
	}
	
	private void createTimeCombobox(TiledTextureRegion textureRegion, TextureRegion itemTextureRegion, VertexBufferObjectManager vboManager) {
		// Same construction as the people combobox, but for TimeFilter and placed at x 300. With
		// elements 217 wide, the three boxes at x 60, 300 and 540 leave 23-pixel gaps.
		this.timeCombobox = new ComboBox(300, COMBOBOXES_Y, textureRegion, mainActivity.getFont(), vboManager);
		this.timeCombobox.setZIndex(1);
		this.touchAreas.add(timeCombobox.getButton());
		this.attachChild(this.timeCombobox);
		
		for(TimeFilter timeFilter : TimeFilter.values()) {
			ScoreboardComboBoxElement comboboxElement = new ScoreboardComboBoxElement(COMBOBOX_ELEMENT_WIDTH, COMBOBOX_ELEMENT_HEIGHT, 
					mainActivity.getFont(), COMBOBOX_ELEMENT_FONT_SIZE, itemTextureRegion.deepCopy(), vboManager, new ClickableRectangle.OnClickListener() {
				public void onClick(ClickableRectangle rectangle, float pX, float pY) {
					ScoreboardComboBoxElement comboboxElement = (ScoreboardComboBoxElement)rectangle;
					timeCombobox.onElementSelected(comboboxElement);
					updateScoreboardIfNecessary();
				}
			});
			
			comboboxElement.setExtraData(timeFilter);
			comboboxElement.setText(mainActivity.getString(timeFilter.getTextKey()));
			this.touchAreas.add(comboboxElement);
			this.timeCombobox.addElement(comboboxElement, this.getComboBoxElementSeparator(comboboxElement.getWidth(), vboManager));
			this.timeComboboxElements.add(comboboxElement);
		}
	}
	
	private void createGameCombobox(TiledTextureRegion textureRegion, TextureRegion itemTextureRegion, VertexBufferObjectManager vboManager) {
		// Same construction for GameFilter, placed at x 540.
		this.gameCombobox = new ComboBox(540, COMBOBOXES_Y, textureRegion, mainActivity.getFont(), vboManager);
		this.gameCombobox.setZIndex(1);
		this.touchAreas.add(gameCombobox.getButton());
		this.attachChild(this.gameCombobox);
		
		for(GameFilter gameFilter : GameFilter.values()) {
			ScoreboardComboBoxElement comboboxElement = new ScoreboardComboBoxElement(COMBOBOX_ELEMENT_WIDTH, COMBOBOX_ELEMENT_HEIGHT, 
					mainActivity.getFont(), COMBOBOX_ELEMENT_FONT_SIZE, itemTextureRegion.deepCopy(), vboManager, new ClickableRectangle.OnClickListener() {
				public void onClick(ClickableRectangle rectangle, float pX, float pY) {
					ScoreboardComboBoxElement comboboxElement = (ScoreboardComboBoxElement)rectangle;
					gameCombobox.onElementSelected(comboboxElement);
					updateScoreboardIfNecessary();
				}
			});
			
			comboboxElement.setExtraData(gameFilter);
			comboboxElement.setText(mainActivity.getString(gameFilter.getTextKey()));
			this.touchAreas.add(comboboxElement);
			this.gameCombobox.addElement(comboboxElement, this.getComboBoxElementSeparator(comboboxElement.getWidth(), vboManager));
			this.gameComboboxElements.add(comboboxElement);
		}
	}

	/**
	 * Creates a fresh 3-pixel light grey bar of the element's width. ComboBox.addElement receives
	 * it with each element, so every element gets its own separator.
	 */
	private Rectangle getComboBoxElementSeparator(float width, VertexBufferObjectManager vboManager) {
		Rectangle separator = new Rectangle(0, 0, width, 3, vboManager);
		separator.setColor(new Color(0.87f, 0.87f, 0.87f, 1f));
		return separator;
	}

	public void setScoreboardDataObtainer(SocialScoreboardDataObtainer dataObtainer) {
		this.socialDataObtainer = dataObtainer;
	}

	/**
	 * Looked up from the activity on each call. Holds the current user id, name and points that
	 * the chain steps set and later read back.
	 */
	protected ScoreboardManager getScoreboardManager() {
		return this.mainActivity.getScoreboardManager();
	}
	
	/**
	 * Fills rows from the results. The player entry is added first, so the counts below include
	 * it. Missing rows are created until there are as many as results, shown rows are refilled,
	 * and the rest are hidden. For example, with 3 existing rows and 5 results, rows 3 and 4 are
	 * created; a later result of 2 hides rows 2 to 4. The method then unloads textures, refreshes
	 * the list, stops the animation and starts downloads.
	 */
	private void updateList(final List<ScoreboardPerson> scoresToShow) {
		// Reference date for photo age: today minus MAX_PHOTO_AGE_DAYS days.
		Calendar dateToCheckPhoto = CalendarHelper.getCurrentDate();
		dateToCheckPhoto.add(Calendar.DAY_OF_MONTH, -MAX_PHOTO_AGE_DAYS);
		
		//Dodaje obiekt reprezentujący gracza do rankingu
		getScoreboardManager().includeMeInRanking(scoresToShow);
		
		//Stwórz brakujące elementy listy, tak by było ich co najmniej tyle ile wyników
		for(int i = this.listElements.size(); i < scoresToShow.size(); i++) {
			// Rows are 60 high and get their index and this menu. Rows are added to the scrolling
			// list only here.
			ScoreboardListElement listElement = new ScoreboardListElement(i, LIST_WIDTH, 60, mainActivity.getFont(), defaultPhotoTextureRegion, mainActivity.getTextureManager(), this, vboManager);
			listElements.put(i, listElement);
			this.list.addElement(listElement);
		}
		
		for(int i = 0; i < scoresToShow.size(); i++) {
			ScoreboardPerson person = scoresToShow.get(i);
			ScoreboardListElement element = listElements.get(i);
			
			Logger.i("test", "person: " + person);
			element.setData(person.getPosition(), person.getName(true), person.getPoints(), person.getUserId(), person.isMe());
			// A reused row may still show the previous person's photo, so it is reset before the
			// new one is fetched.
			element.showDefaultPhoto();
			element.setHidden(false);
			
			// Deleting an outdated photo makes downloadMissingPhotos treat it as missing and fetch
			// it again.
			if(this.photoManager.isPhotoOutdated(element.getUserId(), dateToCheckPhoto)) {
				this.photoManager.deletePhoto(element.getUserId());
			}
		}
		
		//Ukryj elementy które pozostały między indexem ostatniego użytego (scoresToShow.size()) a ich maksymalną ilością (listElements.size())
		for(int i = scoresToShow.size(); i < listElements.size(); i++) {
			// Hidden rows keep their old data but are skipped by downloadMissingPhotos and
			// onListElementVisible.
			ScoreboardListElement element = listElements.get(i);
			element.setHidden(true);
		}
		
		// Rows may now hold different people, so textures tied to row indices from the previous
		// result are dropped.
		this.photoTexturesManager.unloadAllTextures();
		
		this.list.notifyElementsStateChanged();
		
		loadingAnimation.stop();
		
		// Runs after the rows are filled, since it reads each row's user id.
		this.downloadMissingPhotos();
	}
	
	/**
	 * Pobiera zdjęcia, których nie ma jeszcze na dysku, dla wszystkich nieukrytych elementów listy.
	 */
	private void downloadMissingPhotos() {
		// Keyed by user id, in row order; a duplicate id keeps one entry, holding the last row's
		// callback. A finished download is turned into a texture only if its id matches and the
		// row is still visible on the list; failed downloads are ignored, leaving the default
		// photo.
		Map<String, OnPhotoDownloadedCallback> callbacks = new LinkedHashMap<String, OnPhotoDownloadedCallback>();
		
		for(int i = 0; i < listElements.size(); i++) {
			final ScoreboardListElement element = listElements.get(i);
			if(!element.isHidden()) {
				final String id = element.getUserId();
				if(photoManager.getPhotoFileIfAvailable(id) == null) {
					callbacks.put(id, new OnPhotoDownloadedCallback() {
						public void onPhotoDownloadingFailed(String userId) {
						}
						
						public void onPhotoDownloaded(String userId) {
							if(id.equals(userId) && element.isVisibleOnList()) {
								File photoFile = photoManager.getPhotoFileIfAvailable(id);
								photoTexturesManager.loadPhotoFromFile(photoFile, element.getId());
							}
						}
					});
				}
			}
		}
		
		// Pending downloads from an earlier call are cancelled before the new batch is started.
		photoManager.cancelPhotosDownloading();
		photoManager.downloadPhotosAsync(callbacks, allSocialDataObtainers);
	}
		
	/**
	 * Ładuje tekstury zdjęć dla elementów sąsiadujących z widocznym elementem (do 10 w każdą stronę).
	 *   
	 * @param element element listy, który stał się widoczny
	 */
	public void onListElementVisible(ScoreboardListElement element) {
		// Window of up to 10 rows on each side, clamped to the row range. For row 3 of 50 rows it
		// covers rows 0 to 13; for row 45 it covers rows 35 to 49.
		int first = Math.max(0, element.getId() - 10);
		int last = Math.min(listElements.size() - 1, element.getId() + 10);
		
		for(int index = first; index <= last; index++) {
			ScoreboardListElement elementToLoad = listElements.get(index);
			String elementToLoadUserId = elementToLoad.getUserId();
			
			// Hidden rows and rows that have no user id get no texture.
			if(!elementToLoad.isHidden() && elementToLoadUserId != null) {
				File photoFile = photoManager.getPhotoFileIfAvailable(elementToLoadUserId);
				photoTexturesManager.loadPhotoFromFile(photoFile, index);
			}
		}
	}
	
	/**
	 * Both overloads discard the result value and share one path that stops the animation and
	 * shows a toast.
	 */
	private void onError(SocialResult social) {
		onError();
	}
	
	private void onError(ScoreboardResult scoreboard) {
		onError();
	}
	
	private void onError() {
		loadingAnimation.stop();
		mainActivity.toastOnUIThread(mainActivity.getString("scoreboard_update_error"));
	}
	
	/**
	 * Reads the three filters from the selected elements' extra data, cancels running chains and
	 * starts the animation. A guest first gets user info. ALL then asks the server for a rank for
	 * the local best score, FRIENDS shows an empty list with a toast, and the other filters use
	 * local data. Other users go through the full chain in getPersonsDataGetSocialId.
	 */
	private void updateScoreboardIfNecessary() {
		final TimeFilter timeFilter = (TimeFilter)((ScoreboardComboBoxElement)timeCombobox.getSelectedElement()).getExtraData();
		final PeopleFilter peopleFilter = (PeopleFilter)((ScoreboardComboBoxElement)peopleCombobox.getSelectedElement()).getExtraData();
		final GameFilter gameFilter = (GameFilter)((ScoreboardComboBoxElement)this.gameCombobox.getSelectedElement()).getExtraData();
		
		// Must run before new callbacks are registered, otherwise the new chain would be marked
		// cancelled too.
		cancelAllTasks();
		
		loadingAnimation.start();
		
		//Gość nie jest zarejestrowany - ranking ogólny pobierany jest na podstawie jego lokalnego najlepszego wyniku
		Logger.i("test", "socialDataObtainer=" + this.socialDataObtainer);
		if (this.socialDataObtainer instanceof GuestScoreboardDataObtainer) {
			this.socialDataObtainer.getCurrentUserInfo(new UserInfoCallback() {
				
				@Override
				public void onResult(String id, String name, SocialResult result) {
					// The guest branch does not check the SocialResult; id and name are stored as
					// delivered.
					getScoreboardManager().setCurrentId(id);
					getScoreboardManager().setCurrentName(name);
					final ScoreboardRankingCallback callback = new ScoreboardRankingCallback() {
						public void onResult(List<ScoreboardPerson> scoresToShow,
								ScoreboardResult result) {
							Logger.i("test", "getRanking result=" + result + ", rankingSize=" + (scoresToShow != null ? scoresToShow.size() : 0));
							// A callback missing from cancelMap counts as not cancelled, so the
							// guest ME path, which never registers it, still delivers its result.
							if(!isTaskCancelled(this)) {
								if(result == ScoreboardResult.SUCCESS) {
									updateList(scoresToShow);
								}
								else {
									onError(result);
								}
								cancelMap.remove(this);
							}
						}
					};
					
					// The best local score for the selected game and time range is used as the
					// guest's points for the rank query.
					int personScore = HighscoresManager.getHighestScore(mainActivity, gameFilter.getGameTag(), timeFilter);
					
					getScoreboardManager().setCurrentPoints(personScore);
					
					if (peopleFilter == PeopleFilter.ALL) {
						cancelMap.put(callback, false);
						getScoreboardManager().getGuestRank(personScore, timeFilter, gameFilter, callback);
					} else if (peopleFilter == PeopleFilter.FRIENDS) {
						// An empty list still goes through updateList, which stops the animation,
						// hides the rows and adds only what includeMeInRanking puts in.
						updateList(new ArrayList<ScoreboardPerson>());
						mainActivity.toastOnUIThread(mainActivity.getString("scoreboard_guest_friends_feature"));
					} else {
						getPersonsDataGetScoreboard(timeFilter, peopleFilter, gameFilter, callback);
					}
				}
			});
		} else {		
			// Same handling as the guest callback: results of a cancelled chain are dropped,
			// success fills the list, any other result shows the error, and the callback then
			// removes itself from cancelMap.
			ScoreboardRankingCallback callback = new ScoreboardRankingCallback() {
				public void onResult(List<ScoreboardPerson> scoresToShow,
						ScoreboardResult result) {
					Logger.i("test", "getRanking result=" + result);
					if(!isTaskCancelled(this)) {
						if(result == ScoreboardResult.SUCCESS) {
							updateList(scoresToShow);
						}
						else {
							onError(result);
						}
						cancelMap.remove(this);
					}
				}
			};
			
			getPersonsDataGetSocialId(timeFilter, peopleFilter, gameFilter, callback);
		}
	}
	
	/**
	 * First chain step. The callback is registered as running before the first asynchronous call
	 * so a later cancelAllTasks can mark it. Current points are reset to 0 here, and a failed user
	 * lookup ends the chain with the error toast.
	 */
	private void getPersonsDataGetSocialId(final TimeFilter timeFilter, final PeopleFilter peopleFilter, final GameFilter gameFilter, final ScoreboardRankingCallback callback) {
		cancelMap.put(callback, false);
		socialDataObtainer.getCurrentUserInfo(new UserInfoCallback() {
			public void onResult(String id, String name, SocialResult result) {
				Logger.i("test", "getSocialId result=" + result + ", id=" + id + ", name=" + name);
				if(result == SocialResult.SUCCESS) {
					getScoreboardManager().setCurrentId(id);
					getScoreboardManager().setCurrentName(name);
					getScoreboardManager().setCurrentPoints(0);
					
					getPersonsDataRegisterUser(id, name, timeFilter, peopleFilter, gameFilter, callback);
				}
				else {
					onError(result);
				}
			}
		});
	}
	
	/**
	 * Registers the user only when the name stored for this id differs from the name just
	 * received, so a renamed account is registered again. On success the name and the last
	 * registered id are stored before the chain continues; a failure stops the chain.
	 */
	private void getPersonsDataRegisterUser(final String id, final String name, final TimeFilter timeFilter, final PeopleFilter peopleFilter, final GameFilter gameFilter, final ScoreboardRankingCallback callback) {
		if(!isTaskCancelled(callback)) {
			String previouslyRegisteredUserName = ScoreboardPersistenceManager.getRegisteredName(mainActivity, id);
			if(!previouslyRegisteredUserName.equals(name)) {
				getScoreboardManager().registerUser(getScoreboardManager().getCurrentId(), getScoreboardManager().getCurrentName(), new ScoreboardCallback() {
					public void onResult(ScoreboardResult result) {
						Logger.i("test", "registerId result=" + result);
						if(result == ScoreboardResult.SUCCESS) {
							ScoreboardPersistenceManager.setRegisteredName(mainActivity, id, name);
							ScoreboardPersistenceManager.setLastRegisteredUserID(mainActivity, id);
							getPersonsDataSendNotUploadedHighscores(id, timeFilter, peopleFilter, gameFilter, callback);
						}
						else {
							onError(result);
						}
					}
				});
			}
			else {
				getPersonsDataSendNotUploadedHighscores(id, timeFilter, peopleFilter, gameFilter, callback);
			}
		}
	}
	
	/**
	 * Uploads locally stored highscores not yet sent, keyed by GameFilter. The chain moves on to
	 * the friends step whether the upload succeeded or not, so the ranking is still fetched when
	 * this step fails.
	 */
	private void getPersonsDataSendNotUploadedHighscores(final String id, final TimeFilter timeFilter, final PeopleFilter peopleFilter, final GameFilter gameFilter, final ScoreboardRankingCallback callback) {
		if(!isTaskCancelled(callback)) {
			final Map<?, ?> highscores = HighscoresManager.getNotUploadedHighscores(mainActivity);
			if(!highscores.isEmpty()) {
				//Przygotuj mapę punktów do wysłania
				Map<GameFilter, Integer> pointsToSend = new HashMap<GameFilter, Integer>();
				for(Map.Entry<?, ?> entry : highscores.entrySet()) {
					pointsToSend.put((GameFilter)entry.getKey(), ((Highscore)entry.getValue()).getScore());
				}
				
				getScoreboardManager().addAllPoints(id, pointsToSend, new ScoreboardCallback() {
					public void onResult(ScoreboardResult result) {
						Logger.i("test", "sending not uploaded highscores result=" + result);
						if(result == ScoreboardResult.SUCCESS) {
							Map<Highscore, HighscoreStatus> resultsToUpdate = new HashMap<Highscore, HighscoresManager.HighscoreStatus>();
							
							for(Iterator<? extends Map.Entry<?, ?>> iterator = highscores.entrySet().iterator(); iterator.hasNext();) {
								Map.Entry<?, ?> entry = iterator.next();
								Highscore highscore = (Highscore)entry.getValue();
								// Marking the highscore uploaded and writing it back keeps the
								// next chain from sending it again.
								highscore.setUploaded(true);
								resultsToUpdate.put(highscore, HighscoreStatus.CHANGED);
								mainActivity.getDBHelper().getDBSelect().updateHighscores(resultsToUpdate);
							}
						}
						getPersonsDataGetSocialFriends(timeFilter, peopleFilter, gameFilter, callback);
					}
				});
			}
			else {
				getPersonsDataGetSocialFriends(timeFilter, peopleFilter, gameFilter, callback);
			}
		}
	}
	
	/**
	 * Refreshes friends when the stored last update plus FRIENDS_UPDATE_PERIOD_DAYS is before now.
	 * A last update two days ago triggers a fetch; one five hours ago goes straight to the
	 * ranking. An unparsable stored value throws IllegalArgumentException and forces the refresh.
	 */
	private void getPersonsDataGetSocialFriends(final TimeFilter timeFilter, final PeopleFilter peopleFilter, final GameFilter gameFilter, final ScoreboardRankingCallback callback) {
		if(!isTaskCancelled(callback)) {
			Logger.i("test", "getSocialFriends, currentId=" + getScoreboardManager().getCurrentId());
			String lastUpdate = ScoreboardPersistenceManager.getLastFriendsUpdateDatetime(mainActivity, getScoreboardManager().getCurrentId());
			Logger.i("test", "lastUpdate=" + lastUpdate);
			boolean updateNecessary;
			try {
				Calendar datePlusOneDay = CalendarHelper.dateTimeFromString(lastUpdate);
				datePlusOneDay.add(Calendar.DAY_OF_MONTH, FRIENDS_UPDATE_PERIOD_DAYS);
				updateNecessary = datePlusOneDay.getTimeInMillis() < CalendarHelper.getCurrentDate().getTimeInMillis();
			}
			catch(IllegalArgumentException iae) {
				//Nie ma informacji o ostatniej aktualizacji
				updateNecessary = true;
			}
			Logger.i("test", "updateNecessary=" + updateNecessary);
			
			if(updateNecessary) {
				socialDataObtainer.getFriends(new FriendsCallback() {
					public void onResult(List<String> friends, SocialResult result) {
						Logger.i("test", "getSocialFriends result=" + result);
						if(result == SocialResult.SUCCESS) {
							getPersonsDataSynchronizeFriends(friends, timeFilter, peopleFilter, gameFilter, callback);
						}
						else {
							onError(result);
						}
					}
				});
			}
			else {
				getPersonsDataGetScoreboard(timeFilter, peopleFilter, gameFilter, callback);
			}
		}
	}
	
	/**
	 * Compares the fetched friends with the stored list. If the stored list is [a, b] and the
	 * fetched list is [b, c], then c is registered and a is unregistered. Without any change only
	 * the timestamp is saved.
	 */
	private void getPersonsDataSynchronizeFriends(final List<String> friends, final TimeFilter timeFilter, final PeopleFilter peopleFilter, final GameFilter gameFilter, final ScoreboardRankingCallback callback) {
		if(!isTaskCancelled(callback)) {
			final String currentUserId = getScoreboardManager().getCurrentId();
			List<String> previousFriends = ScoreboardPersistenceManager.getFriends(mainActivity, currentUserId);
			
			final List<String> newFriends = new ArrayList<String>(friends);
			newFriends.removeAll(previousFriends);

			final List<String> deletedFriends = new ArrayList<String>(previousFriends);
			deletedFriends.removeAll(friends);
			
			Logger.i("test", "previousFriends=" + Arrays.toString(previousFriends.toArray()));
			Logger.i("test", "friends=" + Arrays.toString(friends.toArray()));
			Logger.i("test", "newFriends=" + Arrays.toString(newFriends.toArray()));
			Logger.i("test", "deletedFriends=" + Arrays.toString(deletedFriends.toArray()));
			
			if(!newFriends.isEmpty() || !deletedFriends.isEmpty()) {
				final List<Runnable> updateFriendsTasks = new ArrayList<Runnable>();
				
				// Each callback result runs the next queued task. When the queue is empty, the
				// result of the last task decides whether the friend list and timestamp are
				// stored. The ranking is fetched in both cases.
				final ScoreboardCallback updateFriendsCallback = new ScoreboardCallback() {
					public void onResult(ScoreboardResult result) {
						if(updateFriendsTasks.isEmpty()) {
							//Pusta lista oznacza, że to wynik ostatniego zadania
							Logger.i("test", "synchronizeFriends result=" + result);
							if(result == ScoreboardResult.SUCCESS) {
								ScoreboardPersistenceManager.updateFriends(mainActivity, currentUserId, friends);
								ScoreboardPersistenceManager.setLastFriendsUpdateDatetime(mainActivity, currentUserId, 
										CalendarHelper.dateTimeAsString(CalendarHelper.getCurrentDate()));
							}
							getPersonsDataGetScoreboard(timeFilter, peopleFilter, gameFilter, callback);							
						}
						else {
							// With both lists non-empty, the first run registers friends, that
							// callback pops and runs the unregister task, and the unregister
							// callback finds the queue empty.
							updateFriendsTasks.remove(0).run();
						}
					}
				};

				//Zarejestruj nowych znajomych
				if(!newFriends.isEmpty()) {
					updateFriendsTasks.add(new Runnable() {
						@Override
						public void run() {
							getScoreboardManager().registerFriends(currentUserId, newFriends, updateFriendsCallback);
						}
					});
				}
				//Wyrejestruj tych, którzy przestali być znajomymi
				if (!deletedFriends.isEmpty()) {
					// Tasks are added in order, register before unregister. The first task is
					// removed from the queue before it runs, so the queue holds only pending
					// tasks.
					updateFriendsTasks.add(new Runnable() {
						@Override
						public void run() {
							getScoreboardManager().unregisterFriends(currentUserId, deletedFriends, updateFriendsCallback);
						}
					});
				}
				
				//Uruchom
				updateFriendsTasks.remove(0).run();
			}
			else {
				// Saving the time even without changes postpones the next friends fetch by a full
				// period.
				ScoreboardPersistenceManager.setLastFriendsUpdateDatetime(mainActivity, currentUserId, 
						CalendarHelper.dateTimeAsString(CalendarHelper.getCurrentDate()));
				getPersonsDataGetScoreboard(timeFilter, peopleFilter, gameFilter, callback);
			}
		}
	}
	
	/**
	 * ALL and FRIENDS ask the server. ME builds a local ranking and calls the callback
	 * synchronously. With GameFilter.ALL that ranking has one row; with one game and 14 highscores
	 * it has 10 rows, positions 1 to 10. With no highscores it is a single row at position 1 with
	 * 0 points.
	 */
	private void getPersonsDataGetScoreboard(TimeFilter timeFilter, PeopleFilter peopleFilter, GameFilter gameFilter, ScoreboardRankingCallback callback) {
		if(!isTaskCancelled(callback)) {
			if(peopleFilter == PeopleFilter.ALL) {
				getScoreboardManager().getGlobalRank(getScoreboardManager().getCurrentId(), timeFilter, gameFilter, callback);
			}
			else if(peopleFilter == PeopleFilter.FRIENDS) {
				getScoreboardManager().getFriendsRank(getScoreboardManager().getCurrentId(), timeFilter, gameFilter, callback);
			}
			else if(peopleFilter == PeopleFilter.ME) {
				List<Highscore> highscores = HighscoresManager.getHighscores(mainActivity, gameFilter.getGameTag(), timeFilter);
				
				List<ScoreboardPerson> myRanking = new ArrayList<ScoreboardPerson>();
				int position = 1;
				int maxRecords = gameFilter == GameFilter.ALL ? 1 : LOCAL_RANKING_MAX_ENTRIES;
				
				for(int i = 0, j = Math.min(highscores.size(), maxRecords); i < j; i++, position++) {
					Highscore highscore = highscores.get(i);
					myRanking.add(new ScoreboardPerson(position, getScoreboardManager().getCurrentId(), getScoreboardManager().getCurrentName(), highscore.getScore(), true));
				}
				
				if(myRanking.isEmpty()) {
					myRanking.add(new ScoreboardPerson(1, getScoreboardManager().getCurrentId(), getScoreboardManager().getCurrentName(), 0, true));
				}
				
				callback.onResult(myRanking, ScoreboardResult.SUCCESS);
			}
		}
	}
	
	/**
	 * A null entry means the callback is unknown or already removed and counts as not cancelled. A
	 * cancelled entry is removed on the check that finds it.
	 */
	private boolean isTaskCancelled(ScoreboardRankingCallback callback) {
		Boolean cancelled = cancelMap.get(callback);
		boolean result = cancelled == null ? false : cancelled;
		
		if(result) {
			cancelMap.remove(callback);
		}
		
		return result;
	}
	
	/**
	 * Marks every registered chain cancelled; each chain stops at its next check, and its final
	 * callback drops the result. The lock is held while iterating, which iteration over a
	 * synchronized map's key view requires.
	 */
	private void cancelAllTasks() {
		synchronized (cancelMap) {
			for(ScoreboardRankingCallback callback : cancelMap.keySet()) {
				cancelMap.put(callback, true);
			}
		}
		
		loadingAnimation.stop();
	}

	@Override
	public void onOpen(boolean isFromSwipe) {
		// Stops any animation left over from the last visit before the new fetch starts it again.
		loadingAnimation.stop();
		
		//Schowaj comboboxy i wybierz domyślne filtry
		peopleCombobox.setListVisible(false);
		// Each combobox is collapsed and reset to its first filter on every opening.
		peopleCombobox.onElementSelected(peopleComboboxElements.get(0));
		timeCombobox.setListVisible(false);
		timeCombobox.onElementSelected(timeComboboxElements.get(0));
		gameCombobox.setListVisible(false);
		gameCombobox.onElementSelected(gameComboboxElements.get(0));
		
		//Spróbuj zaktualizować
		updateScoreboardIfNecessary();
		
		// The fetch is started first; attaching the menu to the scene and telling the menu host
		// happen later on the update thread.
		mainActivity.runOnUpdateThread(new Runnable() {
			public void run() {
				gameScene.attachChild(ScoreboardMenu.this);
				menuActivity.menuOpened(ScoreboardMenu.this);
			}
		});
	}

	@Override
	public void onClose(boolean isFromSwipe) {
		// Detaching and notifying the host run on the update thread, the same thread onOpen uses
		// to attach.
		mainActivity.runOnUpdateThread(new Runnable() {
			public void run() {
				detachSelf();
				menuActivity.menuClosed();
			}
		});
	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}

	@Override
	public MenuTag getMenuTag() {
		return MenuTag.SCOREBOARD;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		// The strings are read again for the new language; oldLanguage is not used, which is why
		// the constructor can pass null.
		title.setText(mainActivity.getString("scoreboard_menu_title"));
		inviteText.setText(mainActivity.getString("scoreboard_invite"));
		
		rankLabel.setText(mainActivity.getString("scoreboard_rank_label"));
		nameLabel.setText(mainActivity.getString("scoreboard_name_label"));
		pointsLabel.setText(mainActivity.getString("scoreboard_points_label"));
		
		for(ScoreboardComboBoxElement comboboxElement : this.peopleComboboxElements) {
			comboboxElement.setText(mainActivity.getString(((PeopleFilter)comboboxElement.getExtraData()).getTextKey()));
		}
		
		// Refreshes the text on the combobox button after its elements have been translated.
		peopleCombobox.updateButtonText();
		
		for(ScoreboardComboBoxElement comboboxElement : this.timeComboboxElements) {
			comboboxElement.setText(mainActivity.getString(((TimeFilter)comboboxElement.getExtraData()).getTextKey()));
		}
		
		timeCombobox.updateButtonText();
		
		for(ScoreboardComboBoxElement comboboxElement : this.gameComboboxElements) {
			comboboxElement.setText(mainActivity.getString(((GameFilter)comboboxElement.getExtraData()).getTextKey()));
		}
		
		gameCombobox.updateButtonText();
	}

	/**
	 * Returning from another menu leaves the filters and list as they were.
	 */
	@Override
	public void onReturn(IMenu nextMenu) {
	}

}
