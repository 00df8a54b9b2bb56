/*
 * Shows the words learnt on one day and lets the user step back and forth between days on which
 * learning happened. onOpen clears the rows, asks the database for the latest learn date up to
 * today, and slides the menu down before open() fills the list. updateHistory is the shared
 * refresh path: it rewrites the 100 preallocated rows from the database, then retitles the menu
 * and re-queries the neighbouring learn dates that the two day buttons jump to. save and load
 * carry only the displayed date.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.CyclicGenericPool;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ScrollableList;
import com.mobile.bizo.fiszki.data.Word;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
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
import org.andengine.util.modifier.IModifier;

public class LearnHistoryMenu extends Entity implements IMenu {
    /**
     * Alpha starts at 0; onOpen fades the background to 0.5 and a non-instant onClose fades it
     * back to 0.
     */
    private static final Color BACKGROUND_COLOR = new Color(0.172f, 0.625f, 0.164f, 0f);

    private static final float LIST_WIDTH = 606f;
    private static final float LIST_HEIGHT = 375f;
    
    /**
     * Filled in the constructor (back, previous, next, list) and handed out by getMenuTouchAreas.
     */
    private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

    /**
     * Closed position; the open position is defaultY + 480.
     */
    private float defaultY;
    private MainActivity mainActivity;
    private MenuActivity menuActivity;
    private Scene gameScene;

    private Rectangle background;

    private ClickableRectangle back;
    private Sprite backSprite;

    private AligningLimitedText title;

    private Sprite bookSprite;
    private ButtonSprite previousDayButton;
    private ButtonSprite nextDayButton;

    /**
     * The displayed day; previousDate and nextDate are the nearest learn days before and after it,
     * null when there is none, and are recomputed by updateDaysButtons after every updateHistory.
     */
    private Calendar date;
    private Calendar previousDate;
    private Calendar nextDate;

    private ScrollableList list;
    private TextsPool textsPool;

    private List<LearnHistoryListItem> items;

    /**
     * Serializable snapshot holding only the displayed date, which may be null if no history was
     * shown yet.
     */
    public static class LearnHistorySave implements Serializable {
        private Calendar date;
    }

    public LearnHistoryMenu(float x, float defaultY, VertexBufferObjectManager vertexBufferObjectManager, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene, TextureRegion bookSpriteRegion,
            TextureRegion historyItemRegion, TextureRegion historyItemSeenRegion, TiledTextureRegion previousDayButtonRegion, TiledTextureRegion nextDayButtonRegion, TextureRegion backSpriteRegion) {

        super(x, defaultY);

        this.defaultY = defaultY;

        this.mainActivity = mainActivity;
        this.menuActivity = menuActivity;
        this.gameScene = gameScene;

        background = new Rectangle(0, 0, 800, 960, vertexBufferObjectManager);
        background.setColor(BACKGROUND_COLOR);
        attachChild(background);

        // A 75x75 hit area in the top-left corner; backSprite below is drawn separately at the
        // same origin.
        back = new ClickableRectangle(0, 0, 75, 75, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
            @Override
            public void onClick(ClickableRectangle pClickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                LearnHistoryMenu.this.menuActivity.onBackPressed();
            }
        });
        attachChild(back);
        touchAreas.add(back);

        backSprite = new Sprite(0, 0, backSpriteRegion, vertexBufferObjectManager);
        attachChild(backSprite);

        title = new AligningLimitedText(400, 26.4f, mainActivity.getFont(), 2, "", 70, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
        title.setMaxSize(640, 33.6f);
        attachChild(title);

        bookSprite = new Sprite(45, 35, bookSpriteRegion, vertexBufferObjectManager);
        attachChild(bookSprite);

        // Sits at the book's left edge, 347 below its top; nextDayButton mirrors it against the
        // book's right edge at the same Y.
        previousDayButton = new ButtonSprite(bookSprite.getX() + 1, bookSprite.getY() + 347, previousDayButtonRegion, vertexBufferObjectManager,
                new ButtonSprite.OnClickListener() {
                    @Override
                    public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                        // A null previousDate means no earlier learn day, and the button is also
                        // disabled in that case.
                        if (previousDate != null) {
                            date = previousDate;
                            updateHistory();
                        }

                    }
                });
        attachChild(previousDayButton);
        touchAreas.add(previousDayButton);

        nextDayButton = new ButtonSprite(bookSprite.getX() + bookSprite.getWidth() - nextDayButtonRegion.getWidth(0)+6, previousDayButton.getY(), nextDayButtonRegion,
                vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                if (nextDate != null) {
                    date = nextDate;
                    updateHistory();
                }
            }
        });
        attachChild(nextDayButton);
        touchAreas.add(nextDayButton);

        list = new ScrollableList(bookSprite.getX() + 54, bookSprite.getY() + 40, LIST_WIDTH, LIST_HEIGHT, vertexBufferObjectManager, 1f / mainActivity.getWidthRatio(),
                1f / mainActivity.getHeightRatio(), null);
        touchAreas.add(list);
        attachChild(list);

        textsPool = new TextsPool();
        items = new ArrayList<LearnHistoryListItem>();
        // Rows are allocated once and only rewritten later, so a day shows at most 100 words; all
        // rows draw their texts from the shared textsPool.
        for (int i = 0; i < 100; i++) {
            LearnHistoryListItem item = new LearnHistoryListItem(historyItemRegion, historyItemSeenRegion, vertexBufferObjectManager, mainActivity.getFont(), textsPool, mainActivity);
            items.add(item);
            list.addElement(item);
        }
    }

    @Override
    public void onOpen(boolean instant) {
        // Rows are blanked first so words from the previous opening are not visible while the menu
        // slides in.
        clearHistory();
        date = getLatestLearnDate();

        // Hidden until open() has set the text for the chosen date.
        title.setVisible(false);

        // Both buttons stay off until updateDaysButtons has asked the database for neighbouring
        // days.
        setButtonEnabled(previousDayButton, false);
        setButtonEnabled(nextDayButton, false);

        // instant=true snaps into place with no tween, and false runs a 0.5 s slide; onClose
        // follows the same convention.
        if (instant) {
            setY(defaultY + 480);
            background.setAlpha(0.5f);
            open();
        } else {
            // The slide starts from the current Y, and open() runs only when it finishes, so the
            // list is filled after the menu has arrived.
            registerEntityModifier(new MoveYModifier(0.5f, getY(), defaultY + 480, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

                }

                @Override
                public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                    open();
                }
            }));
            background.registerEntityModifier(new AlphaModifier(0.5f, background.getAlpha(), 0.5f));
        }
    }

    private Calendar getLatestLearnDate() {
        // Look up the last learn date before tomorrow, so today is included
        Calendar currentDate = CalendarHelper.getCurrentDate();
        currentDate.add(Calendar.DAY_OF_MONTH, 1);

        String s = mainActivity.getDBHelper().getDBSelect().getPreviousLearnDate(CalendarHelper.dateAsString(currentDate));

        // Returns null when the database reports no learn date; open() then falls back to today.
        return dateFromString(s);
    }

    private void clearHistory() {
        for (LearnHistoryListItem item : items) {
            item.setWord("", "");
        }
    }

    private void open() {
        // Fallback for a fresh history: today is shown with empty rows.
        if (date == null) {
            date = CalendarHelper.getCurrentDate();
        }
        updateHistory();
        title.setVisible(true);
        menuActivity.menuOpened(this);
    }

    private void updateHistory() {
        List<Word> words = mainActivity.getDBHelper().getDBSelect().getLearntWordsFromDay(CalendarHelper.dateAsString(date));

        // Only as many words as there are preallocated rows are shown; any further words of the
        // day are left out.
        for (int i = 0; i < words.size() && i < items.size(); i++) {
            items.get(i).setWord(words.get(i).getWord(), words.get(i).getLocalizedWord(mainActivity.getCurrentLanguage()));
            items.get(i).setHidden(false);
        }

        // Starts right after the last filled row and does nothing when a day has 100 or more
        // words. Rows below index 9 stay visible but blank; with 3 words, rows 3 to 8 show empty
        // and rows 9 to 99 are hidden.
        for (int i = words.size(); i < items.size(); i++) {
            items.get(i).setWord("", "");
            items.get(i).setHidden(i < 9 ? false : true);
        }

        // Called once, after every row has been rewritten.
        list.notifyElementsStateChanged();

        updateTitle();
        updateDaysButtons();
    }

    private void updateTitle() {
        if (date != null) {
            // Two-digit day and month, then the year, separated by dots, using the activity's
            // current locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", mainActivity.getCurrentLocale());
            String dateText = sdf.format(date.getTime());
            title.setText(mainActivity.getString("learned_words_menu_title") + " " + dateText);
        }
    }

    private void updateDaysButtons() {
        // Both lookups are relative to the displayed date; a null result disables and hides the
        // matching button.
        previousDate = dateFromString(mainActivity.getDBHelper().getDBSelect().getPreviousLearnDate(CalendarHelper.dateAsString(date)));
        setButtonEnabled(previousDayButton, previousDate != null);

        nextDate = dateFromString(mainActivity.getDBHelper().getDBSelect().getNextLearnDate(CalendarHelper.dateAsString(date)));
        setButtonEnabled(nextDayButton, nextDate != null);
    }

    /**
     * Enabled and visible always change together, so a disabled day button is never drawn.
     */
    private void setButtonEnabled(ButtonSprite sprite, boolean enabled) {
        sprite.setEnabled(enabled);
        sprite.setVisible(enabled);
    }

    /**
     * Passes a null database result through as null, meaning "no such day".
     */
    private Calendar dateFromString(String date) {
        return date == null ? null : CalendarHelper.dateFromString(date);
    }
    
    @Override
    public void onClose(boolean instant) {
        // Running modifiers are dropped first, so an unfinished opening slide cannot call open()
        // after the menu has closed.
        clearEntityModifiers();
        background.clearEntityModifiers();
        if (instant) {
            setAlpha(1.0f);
            setY(defaultY);
        } else {
            registerEntityModifier(new MoveYModifier(0.5f, getY(), defaultY));
            background.registerEntityModifier(new AlphaModifier(0.5f, background.getAlpha(), 0.0f));
        }
        
        // Reported at once, before a non-instant slide has finished.
        menuActivity.menuClosed();
    }

    @Override
    public List<ITouchArea> getMenuTouchAreas() {
        return touchAreas;
    }

    @Override
    public MenuActivity.MenuTag getMenuTag() {
        return MenuActivity.MenuTag.LEARN_HISTORY;
    }

    @Override
    public void onReturn(IMenu returningFromMenu) {
    }

    /**
     * Only the title is refreshed; the rows keep the translations from their last updateHistory.
     */
    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
        updateTitle();
    }
    
    public LearnHistorySave save() {
        LearnHistorySave save = new LearnHistorySave();
        
        save.date = date;
        
        return save;
    }
    
    public void load(LearnHistorySave save) {
        date = save.date;
        
        // With a null date the rows are left as they are; title visibility is not touched here.
        if(date != null) {
            updateHistory();
        }
    }

    /**
     * Creates row texts on demand for LearnHistoryListItem; the recycle and obtain hooks only
     * defer to the base class.
     */
    class TextsPool extends CyclicGenericPool<AligningLimitedText> {
        @Override
        protected AligningLimitedText onAllocatePoolItem() {
            return new AligningLimitedText(0, 0, mainActivity.getFont(), 2, "", 75, HorizontalAlign.CENTER, VerticalAlign.CENTER, mainActivity.getVertexBufferObjectManager());
        }

        @Override
        protected void onHandleRecycleItem(AligningLimitedText item) {
            super.onHandleRecycleItem(item);
        }

        @Override
        protected void onHandleObtainItem(AligningLimitedText item) {
            super.onHandleObtainItem(item);
        }
    }

}
