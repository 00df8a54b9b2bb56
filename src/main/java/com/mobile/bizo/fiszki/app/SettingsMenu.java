/*
 * Builds the settings screen as one AndEngine entity with a background, a title, a words-per-day
 * slider, a sliding language-flag picker, help and auto-share toggles, music, sound and vibration
 * checkboxes, privacy policy and unlock buttons, and notification controls. The constructor calls
 * the create helpers in a fixed order. Each helper attaches its entities and adds the interactive
 * ones to touchAreas, which the menu system reads through getMenuTouchAreas. Control callbacks
 * write changes straight to the current user's settings, through the database helper or
 * NotificationHelper. onOpen and onClose attach and detach the menu on the engine's update thread,
 * and onLanguageChanged refills every label's text.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.Checkbox;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.NotificationHelper;
import com.mobile.bizo.fiszki.ProgressBar;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class SettingsMenu extends Entity implements IMenu {
    /**
     * Left x shared by the row labels and by the first controls of several rows.
     */
    private static final float LABEL_X = 50.0f;
    private static final float LABEL_FONT_SIZE = 15.0f;

    /**
     * Maximum number of words to be added to list of words to learn in a
     * single day.
     */
    public static final int MAX_WORDS_COUNT = 100;

    /**
     * Minimum number of words to be added to list of words to learn in a
     * single day.
     */
    public static final int MIN_WORDS_COUNT = 10;

    /**
     * Vertical centre of the help and auto-share row; labels align to it and the toggles are
     * offset upward by half their height.
     */
    private static final float HELP_CENTER_Y = 326.0f;
    /**
     * Vertical centre of the notification row, used the same way as HELP_CENTER_Y.
     */
    private static final float NOTIFICATION_CENTER_Y = 456.0f;
    /**
     * Top y of the row holding the sound checkboxes and the privacy and unlock buttons.
     */
    private static final float OPTION_Y = 360.0f;
    /**
     * Horizontal gap between the music, sound and vibration checkboxes, each placed after the
     * previous one's right edge.
     */
    private static final float OPTIONS_HORIZONTAL_SPACING = 25.0f;

    private MainActivity mainActivity;

    private MenuActivity menuActivity;

    private Scene gameScene;

    /**
     * Every interactive entity the helpers create, handed to the menu system by getMenuTouchAreas
     * so the scene can route touches to them.
     */
    private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

    private Sprite background;

    private ClickableRectangle back;

    private AligningLimitedText title;

    private AligningLimitedText wordsCount;

    private AligningLimitedText wordsLabel;

    private ProgressIndicator wordsIndicator;

    private AligningLimitedText languageInstruction;

    private AligningLimitedText helpLabel;

    private AligningLimitedText privacyPolicyText;

    private AligningLimitedText autoShareLabel;

    private AligningLimitedText unlockText;

    private AligningLimitedText notificationLabel;

    private AligningLimitedText notificationDaysLabel;

    private AligningLimitedText notificationDaysText;

    private SettingsBarCheckbox helpCheckbox;

    private SettingsBarCheckbox autoShareCheckbox;

    private SettingsBarCheckbox notificationCheckbox;

    private ProgressIndicator notificationDaysIndicator;

    /**
     * A 1600-wide strip: its left half holds the language instruction and its right half the
     * flags, so sliding it to x = -800 brings the flags into view.
     */
    private LanguageContainer languageContainer;

    /**
     * Marker centred over the flag of the chosen language; hidden until a language is marked.
     */
    private Sprite languageChosenSprite;

    /**
     * A single reusable slide animation for the language strip, re-armed by moveLanguageContainer
     * on each show or hide.
     */
    private MoveXModifier languageContainerMoveModifier;

    /**
     * False while the strip is sliding, so flag clicks, strip taps and new slides are ignored
     * until the animation finishes.
     */
    private boolean languageContainerClickable;

    /**
     * Flag buttons keyed by the same keys as languageRegions, kept in insertion order; each
     * button's user data also holds its key.
     */
    private Map<String, ButtonSprite> languagesButtons = new LinkedHashMap<String, ButtonSprite>();

    private Checkbox musicOption;

    private Checkbox soundOption;

    private Checkbox vibrationOption;

    private ButtonSprite privacyPolicyOption;

    private ButtonSprite unlockOption;

    private static final float LANGUAGE_FLAGS_ANIMATION_DURATION = 1.0f;

    public SettingsMenu(float pX, float pY, VertexBufferObjectManager pVertexBufferObjectManager,
            MainActivity mainActivity,
            MenuActivity menuActivity, Scene gameScene, TextureRegion settingsMenuRegion,
            TextureRegion progressBarBackgroundRegion,
            TextureRegion progressBarFillRegion, TiledTextureRegion progressBarHandleRegion,
            Map<String, TextureRegion> languageRegions, TextureRegion languageChosenRegion,
            TextureRegion helpCheckboxRegion, TiledTextureRegion musicOptionRegion,
            TiledTextureRegion soundOptionRegion, TiledTextureRegion vibrationOptionRegion,
            TextureRegion unlockOptionRegion, TextureRegion privacyPolicyOptionRegion,
            TextureRegion notificationDaysBarBackgroundRegion,
            TextureRegion notificationDaysBarFillRegion) {
        // The helpers below run in order and rely on the fields set just before them.
        // onLanguageChanged runs last because it sets the text of labels that every helper
        // creates.
        super(pX, pY);

        this.mainActivity = mainActivity;
        this.menuActivity = menuActivity;
        this.gameScene = gameScene;

        background = new Sprite(0, 0, settingsMenuRegion, pVertexBufferObjectManager);
        attachChild(background);

        // The title is created with empty text and a 50-character limit; its string is filled in
        // by onLanguageChanged.
        title = new AligningLimitedText(185 + 150, 42, mainActivity.getFont(), 2, "",
                50, HorizontalAlign.LEFT, VerticalAlign.CENTER, pVertexBufferObjectManager);
        title.setMaxSize(250, 40);
        title.setColor(Color.WHITE);
        attachChild(title);

        createWordsLimitSettings(progressBarBackgroundRegion, progressBarFillRegion,
                progressBarHandleRegion, pVertexBufferObjectManager);

        createLanguageChooser(languageRegions, languageChosenRegion, pVertexBufferObjectManager);

        createLabeledOptions(helpCheckboxRegion, progressBarHandleRegion,
                pVertexBufferObjectManager);

        createOptionsButtons(musicOptionRegion, soundOptionRegion, vibrationOptionRegion,
                unlockOptionRegion, privacyPolicyOptionRegion, pVertexBufferObjectManager);

        createNotificationSettings(notificationDaysBarBackgroundRegion,
                notificationDaysBarFillRegion,
                helpCheckboxRegion, progressBarHandleRegion,
                pVertexBufferObjectManager);
        
        // Invisible 75 by 75 tap area at the top-left corner that acts like the device back
        // button.
        back = new ClickableRectangle(0, 0, 75, 75, pVertexBufferObjectManager, new ClickableRectangle.OnClickListener() {

            @Override
            public void onClick(ClickableRectangle aClickableRectangle, float aX, float aY) {
                SettingsMenu.this.menuActivity.onBackPressed();
            }
        });
        attachChild(back);
        touchAreas.add(back);

        // Passing null as the old language only fills in the initial label texts; the method does
        // not read that argument.
        onLanguageChanged(null, mainActivity.getCurrentLanguage());
    }

    /**
     * Builds the words-per-day row: a right-aligned count, a label and a slider whose range 0..90
     * is offset by MIN_WORDS_COUNT to give 10..100 words.
     */
    private void createWordsLimitSettings(TextureRegion progressBarBackgroundRegion,
            TextureRegion progressBarFillRegion, TiledTextureRegion progressBarHandleRegion,
            VertexBufferObjectManager vertexBufferObjectManager) {
        wordsCount = new AligningLimitedText(
                750.0f, 103.0f, mainActivity.getFont(),
                2.0f, "", 5, HorizontalAlign.RIGHT, VerticalAlign.CENTER, vertexBufferObjectManager);
        // Caps the count's height so three digits such as 100 fit beside the slider.
        wordsCount.setMaxHeight(35.0f);
        attachChild(wordsCount);
        
        wordsLabel = new AligningLimitedText(
                LABEL_X, 103.0f, mainActivity.getFont(),
                0.375f, "", 100,
                HorizontalAlign.LEFT, VerticalAlign.CENTER,
                vertexBufferObjectManager);
        attachChild(wordsLabel);

        final ProgressBar wordsBar = new ProgressBar(LABEL_X,
                103.0f + 25.0f, progressBarBackgroundRegion,
                progressBarFillRegion, progressBarHandleRegion, vertexBufferObjectManager);
        // Integer rounding keeps the slider on whole word counts, so the int cast in
        // onWordsBarChange loses nothing.
        wordsBar.setRoundToInt(true);
        wordsIndicator = new ProgressIndicator(wordsBar, mainActivity.getEngine(), gameScene);
        // The slider stores an offset from the minimum: progress 0 means 10 words and progress 90
        // means 100.
        wordsIndicator.setMaxProgress(MAX_WORDS_COUNT - MIN_WORDS_COUNT);
        wordsIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            @Override
            public void onProgressChanged(float aProgress) {
                // While the finger is still on the bar only the shown count changes; the value is
                // saved once the bar is no longer touched, avoiding a database write for every
                // drag step.
                onWordsBarChange(aProgress, !wordsBar.isTouched());
                
                // Flags the word list for an update after each change, whether or not the value
                // was saved.
                SettingsMenu.this.mainActivity.setUpdateWords(true);
            }
            
            @Override
            public void onProgressFilled() {
            }
        });
        // Loads the stored value as an offset; for example 25 words per day gives progress 15,
        // which onWordsBarChange turns back into 25.
        wordsIndicator.setProgress(mainActivity.getWordsPerDay() - MIN_WORDS_COUNT);
        attachChild(wordsBar);
        touchAreas.add(wordsBar);
    }

    /**
     * Lays out the flags in two rows on the right half of the strip and sets up the slide
     * animation and the initial language marker.
     */
    private void createLanguageChooser(Map<String, TextureRegion> languageRegions,
            TextureRegion languageChosenRegion,
            VertexBufferObjectManager vertexBufferObjectManager) {
        languageContainer = new LanguageContainer(0.0f, 170.0f, 1600.0f, 125.0f,
                vertexBufferObjectManager);
        touchAreas.add(languageContainer);
        attachChild(languageContainer);

        // The instruction is centred at x = 400, the middle of the strip's visible left half.
        languageInstruction = new AligningLimitedText(
                400.0f, languageContainer.getHeight() / 2.0f,
                mainActivity.getFont(), 0.375f, "",
                100, HorizontalAlign.CENTER, VerticalAlign.CENTER,
                vertexBufferObjectManager);

        languageContainer.attachChild(languageInstruction);

        // Splits the flags into two rows, with the first row taking the extra one when the count
        // is odd; five languages give rows of 3 and 2.
        int[] columnsPerRow = new int[] {languageRegions.size() - languageRegions.size() / 2, languageRegions.size() / 2};

        // rowNumber starts at -1 so the first entry opens row 0 in the branch below.
        int rowNumber = -1;
        float x = 0.0f;
        float y = -70.0f;
        int column = 0;
        // setNumber counts flags placed so far; it is the index of the first flag of each new row,
        // passed to getLanguageFlagsWidthSum.
        int setNumber = 0;
        float spacing = 0.0f;
        for (Map.Entry<String, TextureRegion> region : languageRegions.entrySet()) {
            // Starts a new row for the first flag and whenever the current row has all its
            // columns.
            if (rowNumber < 0 || columnsPerRow[rowNumber] == column) {
                ++rowNumber;
                float widthSum = getLanguageFlagsWidthSum(languageRegions, setNumber, columnsPerRow[rowNumber]);
                // Spreads the row's free space over its gaps, capped at 150. For three 100-wide
                // flags: widthSum = 300, spacing = min(150, (700 - 300) / 2 = 200) = 150.
                spacing = Math.min(150.0f, (700.0f - widthSum) / (columnsPerRow[rowNumber] - 1));
                // Centres the row in the right half at x >= 800, with at least 50 margin.
                // Continuing the example: x = 800 + max(50, (800 - 300 - 300) * 0.5 = 100) = 900.
                x = 800.0f + Math.max(50, (800.0f - widthSum - spacing * (columnsPerRow[rowNumber] - 1)) * 0.5f);
                // y starts at -70 so the first row lands at 0 and the second at 70.
                y += 70.0f;
                column = 0;
            }
            ButtonSprite sprite = new ButtonSprite(x, y, region.getValue(), vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
                @Override
                public void onClick(ButtonSprite aButtonSprite, float aX, float aY) {
                    // Clicks during the slide animation are dropped so a language cannot be picked
                    // while the strip is moving.
                    if (SettingsMenu.this.languageContainerClickable) {
                        onLanguageButtonClicked(aButtonSprite, true);
                    }
                }
            });
            // The key is stored on the button so onLanguageButtonClicked can read the chosen
            // language back from it.
            sprite.setUserData(region.getKey());
            languagesButtons.put(region.getKey(), sprite);
            languageContainer.attachChild(sprite);
            touchAreas.add(sprite);

            // Moves the next flag past this one plus the row's spacing.
            x += sprite.getWidth() + spacing;
            ++setNumber;
            ++column;
        }

        languageChosenSprite = new Sprite(0.0f, 0.0f, languageChosenRegion, vertexBufferObjectManager);
        languageChosenSprite.setVisible(false);
        // Marks the current language without setting it again (actualSet is false). Here
        // languageContainerClickable is still false and the modifier is still null, so the
        // hideLanguageFlags call inside does nothing.
        if (languagesButtons.containsKey(mainActivity.getCurrentLanguage())) {
            onLanguageButtonClicked(languagesButtons.get(mainActivity.getCurrentLanguage()), false);
        }
        languageContainer.attachChild(languageChosenSprite);

        // Set only now, after the marker setup above, so no slide could start before the modifier
        // exists.
        languageContainerClickable = true;
        // Created with placeholder values of 0; moveLanguageContainer resets duration, start and
        // end before each use. Its listener blocks input for the length of each slide.
        languageContainerMoveModifier = new MoveXModifier(LANGUAGE_FLAGS_ANIMATION_DURATION, 0, 0,
                new IEntityModifier.IEntityModifierListener() {
                    @Override
                    public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                        languageContainerClickable = false;
                    }

                    @Override
                    public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                        languageContainerClickable = true;
                    }
                });
    }

    /**
     * Sums the widths of number flags starting at index startNumber. It copies the map's values
     * into a list in iteration order, which matches the entry order used by the layout loop, so
     * indices line up with setNumber.
     */
    private float getLanguageFlagsWidthSum(Map<String, TextureRegion> languageRegions, int startNumber, int number) {
        List<TextureRegion> list = new ArrayList<TextureRegion>(languageRegions.values());
        float width = 0.0f;
        for (int i = startNumber; i < startNumber + number; ++i) {
            width += list.get(i).getWidth();
        }
        return width;
    }

    /**
     * Builds the help and auto-share toggles. Each is a SettingsBarCheckbox driven by its own
     * ProgressIndicator whose change callback stores the checked state for the current user.
     */
    private void createLabeledOptions(TextureRegion backgroundRegion,
            TiledTextureRegion sliderButton, VertexBufferObjectManager vertexBufferObjectManager) {
        helpLabel = new AligningLimitedText(LABEL_X, HELP_CENTER_Y,
                mainActivity.getFont(), 0.375f, "", 50,
                HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
        helpLabel.setMaxWidth(240.0f);
        attachChild(helpLabel);
        
        // Placed 250 right of the labels' x, and raised by half its height so it is centred on
        // HELP_CENTER_Y.
        helpCheckbox = new SettingsBarCheckbox(LABEL_X + 250.0f, HELP_CENTER_Y
                - backgroundRegion.getHeight() / 2.0f, backgroundRegion, sliderButton, vertexBufferObjectManager);
        ProgressIndicator indicator = new ProgressIndicator(helpCheckbox, mainActivity.getEngine(), gameScene);
        helpCheckbox.setProgressIndicator(indicator);

        indicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            @Override
            public void onProgressChanged(float aProgress) {
                // Saves the checkbox's checked state rather than aProgress, so the database holds
                // a boolean whatever the indicator reports.
                SettingsMenu.this.mainActivity.getDBHelper().getDBSelect()
                        .setHelpEnabled(SettingsMenu.this.mainActivity.getCurrentUserID(), helpCheckbox.isChecked());
            }
            
            @Override
            public void onProgressFilled() {
            }
        });

        // Loads the stored help setting for the current user into the toggle.
        helpCheckbox.setChecked(mainActivity.getDBHelper().getDBSelect()
                .isHelpEnabled(mainActivity.getCurrentUserID()));
        attachChild(helpCheckbox);
        touchAreas.add(helpCheckbox);

        autoShareLabel = new AligningLimitedText(
                420.0f, HELP_CENTER_Y,
                mainActivity.getFont(), 0.375f, "", 50,
                HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
        autoShareLabel.setMaxWidth(250.0f);
        attachChild(autoShareLabel);
        
        // Reuses the help toggle's y so both toggles sit on the same line.
        autoShareCheckbox = new SettingsBarCheckbox(
                680.0f, helpCheckbox.getY(),
                backgroundRegion, sliderButton, vertexBufferObjectManager);
        ProgressIndicator autoShareIndicator = new ProgressIndicator(autoShareCheckbox, mainActivity.getEngine(), gameScene);
        autoShareCheckbox.setProgressIndicator(autoShareIndicator);
        autoShareIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            @Override
            public void onProgressChanged(float aProgress) {
                SettingsMenu.this.mainActivity.getDBHelper().getDBSelect()
                        .setAutoShareEnabled(SettingsMenu.this.mainActivity.getCurrentUserID(), autoShareCheckbox.isChecked());
            }
            
            @Override
            public void onProgressFilled() {
            }
        });

        // Loads the stored auto-share setting for the current user into the toggle.
        autoShareCheckbox.setChecked(mainActivity.getDBHelper().getDBSelect()
                .isAutoShareEnabled(mainActivity.getCurrentUserID()));
        attachChild(autoShareCheckbox);
        touchAreas.add(autoShareCheckbox);
    }

    /**
     * Builds the three sound checkboxes in a left-to-right chain, then the privacy policy and
     * unlock buttons, each with its caption attached as a child.
     */
    private void createOptionsButtons(TiledTextureRegion musicOption, TiledTextureRegion soundOption,
            TiledTextureRegion vibrationOption, TextureRegion unlockOption,
            TextureRegion privacyPolicyOption, VertexBufferObjectManager vertexBufferObjectManager) {
        // On click the callback stores the checkbox's current isChecked value for the user; the
        // same pattern is used for sound and vibration.
        this.musicOption = new Checkbox(LABEL_X, OPTION_Y, musicOption, vertexBufferObjectManager,
                new ClickableRectangle.OnClickListener() {
                    @Override
                    public void onClick(ClickableRectangle aClickableRectangle, float aX, float aY) {
                        SettingsMenu.this.mainActivity.getDBHelper().getDBSelect()
                                .setMusicEnabled(SettingsMenu.this.mainActivity.getCurrentUserID(), SettingsMenu.this.musicOption.isChecked());
                    }
                });
        this.musicOption.setChecked(mainActivity.getDBHelper().getDBSelect().isMusicEnabled(mainActivity.getCurrentUserID()));
        attachChild(this.musicOption);
        touchAreas.add(this.musicOption);

        // Positioned from the music checkbox's right edge plus the spacing, so its x depends on
        // the music texture's width.
        this.soundOption = new Checkbox(this.musicOption.getX()
                + this.musicOption.getWidth() + OPTIONS_HORIZONTAL_SPACING,
                OPTION_Y, soundOption, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
                    @Override
                    public void onClick(ClickableRectangle aClickableRectangle, float aX, float aY) {
                        SettingsMenu.this.mainActivity.getDBHelper().getDBSelect()
                                .setSoundEnabled(SettingsMenu.this.mainActivity.getCurrentUserID(), SettingsMenu.this.soundOption.isChecked());
                    }
                });
        this.soundOption.setChecked(mainActivity.getDBHelper().getDBSelect()
                .isSoundEnabled(mainActivity.getCurrentUserID()));
        attachChild(this.soundOption);
        touchAreas.add(this.soundOption);

        this.vibrationOption = new Checkbox(this.soundOption.getX() + this.soundOption.getWidth()
                + OPTIONS_HORIZONTAL_SPACING, OPTION_Y, vibrationOption,
                vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
                    @Override
                    public void onClick(ClickableRectangle aClickableRectangle, float aX, float aY) {
                        SettingsMenu.this.mainActivity.getDBHelper().getDBSelect()
                                .setVibrationEnabled(SettingsMenu.this.mainActivity.getCurrentUserID(), SettingsMenu.this.vibrationOption.isChecked());
                    }
                });
        this.vibrationOption.setChecked(mainActivity.getDBHelper().getDBSelect()
                .isVibrationEnabled(mainActivity.getCurrentUserID()));
        attachChild(this.vibrationOption);
        touchAreas.add(this.vibrationOption);
        
        // Opens the privacy policy page through mainActivity; the button stores no setting.
        this.privacyPolicyOption = new ButtonSprite(340.0f, OPTION_Y, privacyPolicyOption,
                vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
                    @Override
                    public void onClick(ButtonSprite aButtonSprite, float aX, float aY) {
                        SettingsMenu.this.mainActivity.showPrivacyPolicyPage();
                    }
                });
        attachChild(this.privacyPolicyOption);
        touchAreas.add(this.privacyPolicyOption);

        // Child of the button, so its coordinates are relative to the button; y is half the
        // button's height to centre the caption vertically.
        privacyPolicyText = new AligningLimitedText(
                120.0f, this.privacyPolicyOption.getHeight() / 2.0f,
                mainActivity.getFont(), 0.35f, "", 50,
                HorizontalAlign.CENTER, VerticalAlign.CENTER,
                vertexBufferObjectManager);
        // Wraps the caption by words at a fixed width instead of shrinking it.
        privacyPolicyText.setAutoWrap(AutoWrap.WORDS);
        privacyPolicyText.setAutoWrapWidth(342.85715f);
        this.privacyPolicyOption.attachChild(privacyPolicyText);
        
        this.unlockOption = new ButtonSprite(570.0f, OPTION_Y, unlockOption,
                vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
                    @Override
                    public void onClick(ButtonSprite aButtonSprite, float aX, float aY) {
                        SettingsMenu.this.mainActivity.showUnlockDialog();
                    }
                });
        attachChild(this.unlockOption);
        touchAreas.add(this.unlockOption);

        // Unlike the privacy caption, this one is kept within 110 by 25 by setMaxSize instead of
        // wrapping.
        unlockText = new AligningLimitedText(
                120.0f, this.unlockOption.getHeight() / 2.0f, mainActivity.getFont(),
                2.0f, "", 30, HorizontalAlign.CENTER, VerticalAlign.CENTER,
                vertexBufferObjectManager);
        unlockText.setMaxSize(110.0f, 25.0f);
        this.unlockOption.attachChild(unlockText);
    }
    
    /**
     * Builds the notification row: an on/off toggle, and a days slider whose progress 0..6 maps to
     * 1..7 days. The slider and the days label are dimmed and the slider disabled while
     * notifications are off.
     */
    private void createNotificationSettings(TextureRegion progressBarBackgroundRegion,
            TextureRegion progressBarFillRegion,
            TextureRegion helpCheckboxRegion, TiledTextureRegion progressBarHandleRegion,
            VertexBufferObjectManager vertexBufferObjectManager) {
        notificationDaysLabel = new AligningLimitedText(
                LABEL_X + 240, NOTIFICATION_CENTER_Y, mainActivity.getFont(),
                0.375f, "", 50,
                HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
        notificationDaysLabel.setMaxWidth(150);
        attachChild(notificationDaysLabel);

        notificationDaysText = new AligningLimitedText(
                LABEL_X + 420, NOTIFICATION_CENTER_Y, mainActivity.getFont(),
                2, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
        notificationDaysText.setMaxSize(35, 35);
        attachChild(notificationDaysText);

        final ProgressBar progressBar = new ProgressBar(LABEL_X + 470.0f,
                NOTIFICATION_CENTER_Y - progressBarBackgroundRegion.getHeight() / 2,
                progressBarBackgroundRegion, progressBarFillRegion, progressBarHandleRegion,
                vertexBufferObjectManager);
        progressBar.setRoundToInt(true);
        notificationDaysIndicator = new ProgressIndicator(progressBar, mainActivity.getEngine(), gameScene);
        // Progress is an offset from 1 day: progress 0 means 1 day and progress 6 means 7 days.
        notificationDaysIndicator.setMaxProgress(6);
        notificationDaysIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            @Override
            public void onProgressChanged(float aProgress) {
                // The next alarm is rescheduled only when the bar is not being dragged, so
                // repeated drag steps do not reschedule it each time.
                onNotificationDaysBarChange(aProgress, !progressBar.isTouched());
            }

            @Override
            public void onProgressFilled() {
            }
        });

        // Stored days minus one gives the slider position; for example 3 stored days gives
        // progress 2.
        notificationDaysIndicator.setProgress(NotificationHelper
                .getNotificationDays(mainActivity, mainActivity.getCurrentUserID()) - 1);
        attachChild(progressBar);
        touchAreas.add(progressBar);

        notificationLabel = new AligningLimitedText(
                LABEL_X, NOTIFICATION_CENTER_Y,
                mainActivity.getFont(),
                0.375f, "", 50,
                HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
        notificationLabel.setMaxWidth(145);
        attachChild(notificationLabel);

        // Same toggle type as the help option, placed 155 right of the label and centred on
        // NOTIFICATION_CENTER_Y.
        notificationCheckbox = new SettingsBarCheckbox(LABEL_X + 155.0f,
                NOTIFICATION_CENTER_Y - helpCheckboxRegion.getHeight() / 2.0f,
                helpCheckboxRegion, progressBarHandleRegion, vertexBufferObjectManager);
        ProgressIndicator indicator = new ProgressIndicator(notificationCheckbox, mainActivity.getEngine(), gameScene);
        notificationCheckbox.setProgressIndicator(indicator);
        indicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
            @Override
            public void onProgressChanged(float aProgress) {
                // The days bar is captured here so the toggle can enable or disable it.
                onNotificationStateChange(notificationCheckbox.isChecked(), progressBar);
            }

            @Override
            public void onProgressFilled() {
            }
        });

        notificationCheckbox.setChecked(NotificationHelper.isNotificationEnabled(mainActivity,
                mainActivity.getCurrentUserID()));
        // Applies the loaded state directly: it sets the dimming and the bar's enabled state,
        // stores the flag and schedules or cancels the notification.
        onNotificationStateChange(notificationCheckbox.isChecked(), progressBar);
        attachChild(notificationCheckbox);
        touchAreas.add(notificationCheckbox);
    }

    @Override
    public List<ITouchArea> getMenuTouchAreas() {
        return touchAreas;
    }

    @Override
    public void onOpen(boolean animated) {
        // Attaches to the scene on the engine's update thread, so the scene graph is changed only
        // from the thread that updates it.
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                gameScene.attachChild(SettingsMenu.this);
                menuActivity.menuOpened(SettingsMenu.this);
            }
        });
    }

    @Override
    public void onReturn(IMenu lastMenu) {
    }

    @Override
    public void onClose(boolean animated) {
        // Stops any slide that is still running and snaps the strip back to show the instruction
        // half. It also clears the blocked state that onModifierFinished would otherwise have
        // cleared, so taps work again on the next open.
        languageContainer.unregisterEntityModifier(languageContainerMoveModifier);
        languageContainer.setX(0.0f);
        languageContainerClickable = true;
        languageContainer.setFlagsShown(false);

        // The menu system is told at once; the entity itself is detached later on the update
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
    public MenuActivity.MenuTag getMenuTag() {
        return MenuActivity.MenuTag.SETTINGS;
    }

    private void showLanguageFlags() {
        moveLanguageContainer(true);
    }

    private void hideLanguageFlags() {
        moveLanguageContainer(false);
    }

    /**
     * Slides the strip from its current x to -800 (flags visible) or 0 (instruction visible) over
     * LANGUAGE_FLAGS_ANIMATION_DURATION. The call is ignored while a slide is running or before
     * the modifier exists.
     */
    private void moveLanguageContainer(boolean show) {
        if (languageContainerClickable) {
            final float moveAmount = -800.0f;
            languageContainerMoveModifier.reset(LANGUAGE_FLAGS_ANIMATION_DURATION, languageContainer.getX(), show ? moveAmount : 0.0f);
            languageContainer.registerEntityModifier(languageContainerMoveModifier);
            // flagsShown changes only when a slide is actually started, so it stays in step with
            // the strip's target position.
            languageContainer.setFlagsShown(show);
        }
    }

    /**
     * Saves the value to the database and updates the toggle so the screen matches the stored
     * value.
     */
    public void setAutoShareEnabled(boolean enabled) {
        mainActivity.getDBHelper().getDBSelect().setAutoShareEnabled(mainActivity.getCurrentUserID(), enabled);
        autoShareCheckbox.setChecked(enabled);
    }

    /**
     * Both enabled and visible follow the flag, so the unlock button cannot be tapped while
     * hidden; nothing happens if the button has not been built.
     */
    public void changeUnlockOptionVisibility(boolean unlocked) {
        if (unlockOption != null) {
            unlockOption.setEnabled(unlocked);
            unlockOption.setVisible(unlocked);
        }
    }

    /**
     * Turns a slider offset into a word count: aValue 15 gives 25 words, shown at once and stored
     * for the current user only when saveResult is true.
     */
    private void onWordsBarChange(float aValue, boolean saveResult) {
        int wordsPerDay = (int) (aValue + MIN_WORDS_COUNT);
        wordsCount.setText(wordsPerDay);

        if (saveResult) {
            mainActivity.getDBHelper().getDBSelect()
                    .setWordsPerDay(mainActivity.getCurrentUserID(), wordsPerDay);
        }
    }

    /**
     * Dims the days label and count to 60% alpha when off and restores them to full when on,
     * enables or disables the slider, stores the flag, then reschedules or cancels through
     * updateNotification.
     */
    private void onNotificationStateChange(boolean newState, ProgressBar progressBar) {
        final float alpha = newState ? 1.0f : 0.6f;
        notificationDaysLabel.setAlpha(alpha);
        notificationDaysText.setAlpha(alpha);

        progressBar.setEnabled(newState);

        NotificationHelper.setNotificationEnabled(mainActivity,
                mainActivity.getCurrentUserID(), newState);
        updateNotification();
    }

    /**
     * Maps slider progress to 1..7 days; aValue 2 gives 3 days. The shown count and the stored
     * value always change; the alarm is rescheduled only when setNextAlarm is true.
     */
    private void onNotificationDaysBarChange(float aValue, boolean setNextAlarm) {
        int daysCount = (int) (aValue + 1);
        notificationDaysText.setText(daysCount);
        NotificationHelper.setNotificationDays(mainActivity, mainActivity.getCurrentUserID(), daysCount);

        if (setNextAlarm) {
            updateNotification();
        }
    }

    /**
     * Reads the enabled flag back from NotificationHelper rather than from the toggle, then
     * schedules the default notification or disables it for the current user.
     */
    private void updateNotification() {
        int userID = mainActivity.getCurrentUserID();
        if (NotificationHelper.isNotificationEnabled(mainActivity, userID)) {
            NotificationHelper.scheduleDefaultNotification(mainActivity, userID);
        } else {
            NotificationHelper.disableNotification(mainActivity, userID);
        }
    }

    /**
     * Centres the marker over the given flag. Only when actualSet is true is the language
     * switched, using the key stored on the button. The strip then slides back to the instruction
     * side.
     */
    private void onLanguageButtonClicked(ButtonSprite languageButton, boolean actualSet) {
        languageChosenSprite.setVisible(true);
        languageChosenSprite.setPosition(languageButton.getX() + languageButton.getWidth() / 2.0f - languageChosenSprite.getWidth() / 2.0f,
                languageButton.getY() + languageButton.getHeight() / 2.0f - languageChosenSprite.getHeight() / 2.0f);

        if (actualSet) {
            String language = (String) languageButton.getUserData();
            mainActivity.setCurrentLanguage(language);
        }

        hideLanguageFlags();
    }

    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
        title.setText(mainActivity.getString("settings_menu_title"));
        languageInstruction.setText(String.format(mainActivity.getCurrentLocale(),
                mainActivity.getString("settings_menu_language_instruction"), mainActivity.getCurrentLanguageFullName()));
        wordsLabel.setText(mainActivity.getString("settings_menu_words_label"));
        helpLabel
                .setText(mainActivity.getString("settings_menu_help_label"));
        autoShareLabel.setText(mainActivity.getString("settings_menu_auto_share_label"));
        unlockText.setText(mainActivity.getString("settings_menu_unlock"));
        privacyPolicyText.setText(mainActivity.getString("settings_privacy_policy"));
        notificationLabel.setText(mainActivity.getString("settings_notification_label"));
        notificationDaysLabel.setText(mainActivity.getString("settings_notification_days_label"));
    }

    /**
     * Transparent rectangle holding the instruction and the flags. A tap on it while the flags are
     * hidden starts the slide that shows them.
     */
    private class LanguageContainer extends Rectangle {
        private boolean flagsShown;

        public LanguageContainer(float x, float y, float width, float height, VertexBufferObjectManager vertexBufferObjectManager) {
            super(x, y, width, height, vertexBufferObjectManager);
            // Fully transparent, so only its children are visible while it still receives touches.
            setColor(0.0f, 0.0f, 0.0f, 0.0f);
        }

        @Override
        public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
            // While the flags are hidden and no slide is running, every event is consumed, but
            // only a touch-down starts the show slide. Otherwise events go to the default
            // handling, so taps on the flags themselves reach the flag buttons.
            if (languageContainerClickable && !isFlagsShown()) {
                if (pSceneTouchEvent.isActionDown()) {
                    // Set before the slide starts so further events in this gesture fall through
                    // instead of starting another slide.
                    flagsShown = true;
                    showLanguageFlags();
                }
                return true;
            } else {
                return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
            }
        }

        public boolean isFlagsShown() {
            return flagsShown;
        }

        public void setFlagsShown(boolean flagsShown) {
            this.flagsShown = flagsShown;
        }
    }
}
