/*
 * Builds the sets screen, with a column of level rows on the left and a scrollable list of subject
 * rows plus a select-all checkbox on the right. It keeps three copies of each choice in step: the
 * database, the activity's Level and Subject objects, and the checked state on screen. A level
 * click goes through onLevelSelectionChanged, which saves the choice, recomputes every subject's
 * learnt/total counts for the checked levels in updateWordsCount, and refreshes select-all. A
 * subject click saves only that subject. The constructor order matters: createSubjects reads the
 * list's position, and the select-all checkbox must exist before any row listener can run.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.Checkbox;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.ClickableRectangle.OnClickListener;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ScrollableList;
import com.mobile.bizo.fiszki.app.MenuActivity.MenuTag;
import com.mobile.bizo.fiszki.data.Level;
import com.mobile.bizo.fiszki.data.Subject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class SetsMenu extends AbstractBackgroundMenu implements IMenu {
	
	private static final float DIFFICULTY_WIDTH = 350;
	private static final float DIFFICULTY_HEIGHT = 50;
	
	private static final float LIST_WIDTH = 424;
	private static final float LIST_HEIGHT = 367;
	private static final float LIST_LABELS_CENTER_Y_OFFSET = 42;
	private static final float LIST_LABELS_HEIGHT = 45;
	
	private Sprite icon;
	private AligningLimitedText title;
	
	private Sprite listBackground;
	
	/**
	 * Filled in the iteration order of the activity's levels, so selected-id scans and language
	 * updates walk the rows from top to bottom.
	 */
	private Map<Level, SetsDifficulty> difficulties = new LinkedHashMap<Level, SetsDifficulty>();
	
	/**
	 * Same ordering as difficulties, following the activity's subject collection; each value is
	 * the row shown in the scrollable list.
	 */
	private Map<Subject, SetsSubject> subjects = new LinkedHashMap<Subject, SetsSubject>();
	private ScrollableList list;
	private AligningLimitedText subjectsCategoryLabel;
	private AligningLimitedText subjectsWordsCountLabel;
	
	private Checkbox subjectsSelectAll;
	
	private ButtonSprite buyProButton;
	private AligningLimitedText buyProText;

	public SetsMenu(float centerX, float centerY, VertexBufferObjectManager pVertexBufferObjectManager, MainActivity activity,
			MenuActivity menuActivity, Scene gameScene, TextureRegion background,
			TextureRegion icon, TextureRegion listBackground,
			TiledTextureRegion difficultyItem, TextureRegion separator,
			TiledTextureRegion subjectItem, TiledTextureRegion checkboxItem, TextureRegion buyProItem, TextureRegion buyProItemPressed) {
		super(centerX, centerY, pVertexBufferObjectManager, activity, menuActivity, gameScene, background);
		
		this.icon = new Sprite(90, 25, icon, pVertexBufferObjectManager);
		attachChild(this.icon);
		
		// The title starts 12 units to the right of the icon and is vertically centred on it, so
		// it needs VerticalAlign.CENTER.
		float titleX = this.icon.getX() + this.icon.getWidth() + 12;
		float titleY = this.icon.getY() + this.icon.getHeight()/2;		
		title = new AligningLimitedText(titleX, titleY, activity.getFont(), 2, "", 50,
				HorizontalAlign.LEFT, VerticalAlign.CENTER, pVertexBufferObjectManager);
		title.setMaxSize(175, 40);
		attachChild(title);
		
		createDifficulties(difficultyItem, separator, pVertexBufferObjectManager);
		
		this.listBackground = new Sprite(343, 15, listBackground, pVertexBufferObjectManager);
		attachChild(this.listBackground);
		
		float listX = this.listBackground.getX() + 13;
		// The list's top sits just under the header row: 42 + 45/2 = 64.5 units below the top of
		// the list background.
		float listY = this.listBackground.getY() + LIST_LABELS_CENTER_Y_OFFSET + LIST_LABELS_HEIGHT/2;
		// The list takes the inverse of the activity's width and height ratios, not the ratios
		// themselves.
		float xRatio = 1/activity.getWidthRatio();
		float yRatio = 1/activity.getHeightRatio();
		this.list = new ScrollableList(listX, listY, LIST_WIDTH, LIST_HEIGHT, pVertexBufferObjectManager, xRatio, yRatio);
		
		list.setScrollbarRelX(10);
		
		// The list must be in touchAreas to receive touches, because getMenuTouchAreas hands this
		// same list out.
		touchAreas.add(list);
		attachChild(list);
		
		createSubjects(subjectItem, pVertexBufferObjectManager);
		
		updateWordsCount();
		
		float subjectsCategoryLabelX = this.listBackground.getX() + 155;
		float subjectsCategoryLabelY = this.listBackground.getY() + LIST_LABELS_CENTER_Y_OFFSET;
		subjectsCategoryLabel = new AligningLimitedText(subjectsCategoryLabelX, subjectsCategoryLabelY, activity.getFont(), 2, "", 30,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		subjectsCategoryLabel.setMaxSize(240, LIST_LABELS_HEIGHT * 0.65f);
		attachChild(subjectsCategoryLabel);
		
		float subjectsWordsCountLabelX = this.listBackground.getX() + 335;
		float subjectsWordsCountLabelY = this.listBackground.getY() + LIST_LABELS_CENTER_Y_OFFSET;
		subjectsWordsCountLabel = new AligningLimitedText(subjectsWordsCountLabelX, subjectsWordsCountLabelY, activity.getFont(), 2, "", 30,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		subjectsWordsCountLabel.setMaxSize(65, LIST_LABELS_HEIGHT * 0.65f);
		attachChild(subjectsWordsCountLabel);
		
		// The checkbox is centred at x 404 and y 42 inside the list background by subtracting half
		// the size of tile 0.
		float checkboxX = this.listBackground.getX() + 404 - checkboxItem.getWidth(0) / 2;
		float checkboxY = this.listBackground.getY() + LIST_LABELS_CENTER_Y_OFFSET - checkboxItem.getHeight(0) / 2;
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(ClickableRectangle clickableRectangle, float x, float y) {
				// Applies the select-all checkbox's current checked state to every subject that is
				// not hidden.
				setAllSubjectsSelected(subjectsSelectAll.isChecked());
			}
		};
		subjectsSelectAll = new Checkbox(checkboxX, checkboxY, checkboxItem, pVertexBufferObjectManager, listener);
		subjectsSelectAll.setChecked(isAllSubjectsSelected());
		touchAreas.add(subjectsSelectAll);
		attachChild(subjectsSelectAll);
		
		ButtonSprite.OnClickListener buyListener = new ButtonSprite.OnClickListener() {
			
			@Override
			public void onClick(ButtonSprite buttonSprite, float touchX, float touchY) {
				mainActivity.showBuyOfferDialogIfNecessary();
			}
		};
		buyProButton = new ButtonSprite(40, 375, buyProItem, buyProItemPressed, pVertexBufferObjectManager, buyListener);
		touchAreas.add(buyProButton);
		attachChild(buyProButton);

		// These coordinates are relative to the button, because the text is attached as the
		// button's child.
		buyProText = new AligningLimitedText(173, 46, activity.getFont(), 2, "", 50,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		buyProText.setMaxSize(150, 50);
		buyProButton.attachChild(buyProText);
		
		// Every text is created empty, so this call with no previous language fills in the title,
		// the level and subject names, and the labels.
		onLanguageChanged(null, activity.getCurrentLanguage());
	}

	/**
	 * Stacks one row per subject, starting at the list's top-left. Each row is one tile of
	 * subjectItem high, so with 60-unit tiles the rows sit at y, y+60, y+120 and so on. The
	 * factors give the name and the learnt column about 68% and 19% of the row width.
	 */
	private void createSubjects(TiledTextureRegion subjectItem, VertexBufferObjectManager pVertexBufferObjectManager) {
		float currentY = list.getY();
		float currentX = list.getX();
		for(final Subject subject : mainActivity.getSubjects().values()) {
			final SetsSubject setsSubject = new SetsSubject(currentX, currentY, subjectItem.getWidth(0), subjectItem.getHeight(0),
					0.679f, 0.191f, mainActivity.getFont(), subjectItem, pVertexBufferObjectManager, null);
			setsSubject.setChecked(subject.isSelected());
			setsSubject.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(ClickableRectangle clickableRectangle, float x, float y) {
					// The subject's choice is saved first, then select-all is re-evaluated so it
					// unchecks when a visible subject is cleared.
					onSubjectSelectionChanged(subject.getSubjectID(), setsSubject.isChecked());
					subjectsSelectAll.setChecked(isAllSubjectsSelected());
				}
			});
			subjects.put(subject, setsSubject);
			list.addElement(setsSubject);
			currentY += subjectItem.getHeight(0);
		}
	}

	/**
	 * Lays out the levels from y=125 down. Each row has a separator above it, and one more
	 * separator closes the column, so n levels get n+1 separators. With 2-unit separators, the
	 * first row starts at 127, the next separator at 177 and the next row at 179.
	 */
	private void createDifficulties(TiledTextureRegion difficultyItem, TextureRegion separator, VertexBufferObjectManager pVertexBufferObjectManager) {
		float currentY = 125;
		boolean darker = true;
		for(final Level level : mainActivity.getLevels().values()) {
			createDifficultySeparator(0, currentY, separator, pVertexBufferObjectManager);
			currentY += separator.getHeight();
			final SetsDifficulty difficulty = new SetsDifficulty(0, currentY, DIFFICULTY_WIDTH, DIFFICULTY_HEIGHT, mainActivity.getFont(), difficultyItem, pVertexBufferObjectManager, null);
			difficulty.setChecked(level.isSelected());
			difficulty.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(ClickableRectangle clickableRectangle, float x, float y) {
					// Passes false because the clicked row already shows its new state, so no row
					// needs syncing.
					onLevelSelectionChanged(level.getLevelID(), difficulty.isChecked(), false);
				}
			});
			// Tints the first, third, fifth and later rows to give alternating stripes.
			if(darker) {
				difficulty.setColor(0.588f, 0.941f, 1, 0.3f);
			}
			difficulties.put(level, difficulty);
			touchAreas.add(difficulty);
			attachChild(difficulty);
			currentY += DIFFICULTY_HEIGHT;
			darker = !darker;
		}
		createDifficultySeparator(0, currentY, separator, pVertexBufferObjectManager);
	}

	/**
	 * When itemsUpdateEnabled is true, it first checks or unchecks the row with a matching level
	 * ID and stops at the first match. This step must come before updateWordsCount, because that
	 * method reads the rows' checked state, not the Level objects.
	 */
	public void onLevelSelectionChanged(int levelId, boolean selected, boolean itemsUpdateEnabled) {
		if(itemsUpdateEnabled) {
			for(Entry<Level, SetsDifficulty> difficulty : difficulties.entrySet()) {
				if(difficulty.getKey().getLevelID() == levelId) {
					difficulty.getValue().setChecked(selected);
					break;
				}
			}
		}
		mainActivity.getDBHelper().getDBSelect().setLevelSelected(levelId, selected);
		mainActivity.getLevels().get(levelId).setSelected(selected);
		updateWordsCount();
		// Raises the activity's update-words flag.
		mainActivity.setUpdateWords(true);
		// Select-all is re-evaluated here because new counts can hide or show subjects.
		subjectsSelectAll.setChecked(isAllSubjectsSelected());
	}
	
	/**
	 * Updates only the database and the Subject object. The row and the select-all checkbox are
	 * left to the caller.
	 */
	private void onSubjectSelectionChanged(int subjectId, boolean selected) {
		mainActivity.getDBHelper().getDBSelect().setSubjectSelected(subjectId, selected);
		mainActivity.getSubjects().get(subjectId).setSelected(selected);
		mainActivity.setUpdateWords(true);
	}
	
	/**
	 * Wraps all writes in one database transaction. Hidden subjects, which have no words in the
	 * selected levels, are skipped, so their saved selection stays as it was.
	 */
	private void setAllSubjectsSelected(boolean selected) {
		mainActivity.getDBHelper().getDBSelect().beginTransaction();
		for(Entry<Subject, SetsSubject> subject : subjects.entrySet()) {
			if(!subject.getValue().isHidden()) {
				onSubjectSelectionChanged(subject.getKey().getSubjectID(), selected);
				subject.getValue().setChecked(selected);
			}
		}
        mainActivity.getDBHelper().getDBSelect().endTransaction();
	}

	/**
	 * For each subject, sums word counts and learnt counts over the checked levels. For example,
	 * with levels 1 and 2 checked and counts 10+5 and 4+5, the row shows 9/15 and stays enabled.
	 * At 15/15 it is disabled. With no level checked, the totals are 0, so the row is hidden.
	 */
	public void updateWordsCount() {
		Set<Integer> selectedLevelIds = getSelectedLevelIds();
		for(Entry<Subject, SetsSubject> subject : subjects.entrySet()) {
			int wordsCount = 0;
			int wordsLearnt = 0;
			for(int levelId : selectedLevelIds) {
				wordsCount += subject.getKey().getWordsCount(levelId);
				wordsLearnt += subject.getKey().getLearntWordsCount(levelId);
			}
			subject.getValue().setLearnt(wordsLearnt, wordsCount);
			subject.getValue().setEnabled(wordsLearnt < wordsCount);
			subject.getValue().setHidden(wordsCount == 0);
		}
		// Tells the list that rows changed visibility or state.
		list.notifyElementsStateChanged();
	}
	
	/**
	 * One flag controls both whether the button responds and whether it is drawn.
	 */
	public void updateBuyButtonVisibility(boolean enabled) {
		buyProButton.setEnabled(enabled);
		buyProButton.setVisible(enabled);
	}
	
	private void createDifficultySeparator(float x, float y, TextureRegion separator, VertexBufferObjectManager pVertexBufferObjectManager) {
		attachChild(new Sprite(x, y, separator, pVertexBufferObjectManager));
	}
	
	/**
	 * Reads the rows' checked state, not Level.isSelected.
	 */
	public Set<Integer> getSelectedLevelIds() {
		Set<Integer> ids = new HashSet<Integer>();
		for(Entry<Level, SetsDifficulty> level : difficulties.entrySet()) {
			if(level.getValue().isChecked()) {
				ids.add(level.getKey().getLevelID());
			}
		}
		return ids;
	}
	
	public Set<Integer> getSelectedSubjectIds() {
		Set<Integer> ids = new HashSet<Integer>();
		for(Entry<Subject, SetsSubject> subject : subjects.entrySet()) {
			if(subject.getValue().isChecked()) {
				ids.add(subject.getKey().getSubjectID());
			}
		}
		return ids;
	}

	/**
	 * Hidden rows are ignored. If there are no rows, or every row is hidden, the loop never exits
	 * early and the method returns true.
	 */
	private boolean isAllSubjectsSelected() {
		for(SetsSubject subject : subjects.values()) {
			if(!subject.isHidden() && !subject.isChecked()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onOpen(boolean animate) {
		// Counts are refreshed before the menu is attached. The scene attachment and the
		// menuOpened notice are posted to the update thread.
		updateWordsCount();
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				gameScene.attachChild(SetsMenu.this);
				menuActivity.menuOpened(SetsMenu.this);
			}
		});
	}
	
	@Override
	public void onClose(boolean animate) {
		// menuClosed is called at once, while detaching from the scene is deferred to the update
		// thread.
		menuActivity.menuClosed();
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				detachSelf();
			}
		});
	}
	
	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}
	
	@Override
	public void onReturn(IMenu previousShownMenu) {

	}
	
	@Override
	public MenuTag getMenuTag() {
		return MenuTag.SETS;
	}
	
	@Override
	public void onLanguageChanged(String prevLanguage, String currentLanguage) {
		// Only currentLanguage is used. Names come from each model's localized name, and the fixed
		// labels come from string keys.
		title.setText(mainActivity.getString("sets_menu_title"));
		for(Entry<Level, SetsDifficulty> level : difficulties.entrySet()) {
			level.getValue().setName(level.getKey().getLocalizedName(currentLanguage));
		}
		for(Entry<Subject, SetsSubject> subject : subjects.entrySet()) {
			subject.getValue().setName(subject.getKey().getLocalizedName(currentLanguage));
		}
		subjectsCategoryLabel.setText(mainActivity.getString("sets_subjects_category_label"));
		subjectsWordsCountLabel.setText(mainActivity.getString("sets_subjects_words_label"));
		buyProText.setText(mainActivity.getString("buy_offer_dialog_title"));
	}
}
