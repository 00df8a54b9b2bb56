/*
 * Menu of learning games laid out on two swipeable gallery pages, with arrow buttons, a page
 * indicator and a button that opens the casual games menu. The constructor splits gameItems into
 * the two pages, registers every button, the scroll area and each game's click area as touch
 * areas, and wires scroll events to the indicator and the arrow buttons. The casual games button
 * slides one screen height up or back when the casual games menu opens or closes, and opening or
 * closing this menu also notifies the main menu.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ExtendedButtonSprite;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PageIndicator;
import com.mobile.bizo.fiszki.ScrollEntity;

import java.util.Arrays;

import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class LearningGamesMenu extends GamesMenu {

    private static final float GALLERY_HEIGHT = 190f;
    private static final float GALLERY_WIDTH = 680f;

    /**
     * Number of dots in the page indicator; matches the two pages added in the constructor.
     */
    private static final int GALLERIES_COUNT = 2;
    
    private ScrollEntity scrollEntity;
    private GamesGallery firstGallery;
    private GamesGallery secondGallery;
    private ExtendedButtonSprite scrollLeftButton;
    private ExtendedButtonSprite scrollRightButton;

    private PageIndicator scrollIndicator;

    private float defaultCasualGamesButtonY;
    private ButtonSprite casualGamesButton;
    private AligningLimitedText casualGamesText;
    
    public LearningGamesMenu(float x, float y, VertexBufferObjectManager vertexBufferObjectManager, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
            TextureRegion background, TextureRegion casualGamesButtonRegion, TiledTextureRegion scrollLeftButtonRegion, TiledTextureRegion scrollRightButtonRegion, TiledTextureRegion indicatorRegion, float zoomFactor, GameEntity... gameItems) {
        
        super(x, y, vertexBufferObjectManager, mainActivity, menuActivity, gameScene, background);

        // With x = 60 and width 680, the scroll area leaves a 60 px margin on each side of the
        // 800-wide screen for the arrow buttons.
        scrollEntity = new ScrollEntity(60, 85, GALLERY_WIDTH, GALLERY_HEIGHT, vertexBufferObjectManager);
        scrollEntity.setScreenRatios(1f / mainActivity.getWidthRatio(), 1f / mainActivity.getHeightRatio());
        scrollEntity.setOffset(0);
        attachChild(scrollEntity);

        // Zero-sized rectangles serve only as page containers for the galleries.
        Rectangle firstPage = new Rectangle(0, 0, 0, 0, vertexBufferObjectManager);
        // The first page takes games 0 to 3 and the second takes the rest; fewer than four
        // gameItems makes the second copyOfRange throw.
        firstGallery = new GamesGallery(0, 0, GALLERY_WIDTH, GALLERY_HEIGHT, 35, Arrays.copyOfRange(gameItems, 0, 4));
        firstPage.attachChild(firstGallery);
        scrollEntity.addPage(firstPage);
        
        Rectangle secondPage = new Rectangle(0, 0, 0, 0, vertexBufferObjectManager);
        secondGallery = new GamesGallery(0, 0, GALLERY_WIDTH, GALLERY_HEIGHT, 80, Arrays.copyOfRange(gameItems, 4, gameItems.length));
        secondPage.attachChild(secondGallery);
        scrollEntity.addPage(secondPage);

        // X is 60% of the gap between the button and the scroll area; for a 40-wide region that
        // gives (60 - 40) * 0.6 = 12. Y is 45 below the scroll area's top, i.e. 130.
        scrollLeftButton = new ExtendedButtonSprite((60 - scrollLeftButtonRegion.getWidth()) * 0.6f, scrollEntity.getY() + 45, scrollLeftButtonRegion, vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                scrollEntity.moveToPreviousPage();
            }
        });
        // The four values are the distances from the button to the screen's left edge, the scroll
        // area's top, the scroll area's left edge and the scroll area's bottom, so taps anywhere
        // in that margin strip reach the button.
        scrollLeftButton.setClickArea(-scrollLeftButton.getX(), scrollEntity.getY() - scrollLeftButton.getY(), scrollEntity.getX() - scrollLeftButton.getX() - scrollLeftButton.getWidth(), scrollEntity.getY() + scrollEntity.getHeight() - scrollLeftButton.getY() - scrollLeftButton.getHeight());
        touchAreas.add(scrollLeftButton);
        attachChild(scrollLeftButton);

        // Mirrors the left button: its right edge lies as far from x = 800 as the left button's x
        // is from 0.
        scrollRightButton = new ExtendedButtonSprite(800 - scrollLeftButton.getX() - scrollRightButtonRegion.getWidth(), scrollLeftButton.getY(), scrollRightButtonRegion, vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                scrollEntity.moveToNextPage();
            }
        });
        scrollRightButton.setClickArea(scrollEntity.getX() + scrollEntity.getWidth() - scrollRightButton.getX(), scrollEntity.getY() - scrollRightButton.getY(),
                800 - scrollRightButton.getX() - scrollRightButton.getWidth(), scrollEntity.getY() + scrollEntity.getHeight() - scrollRightButton.getY() - scrollRightButton.getHeight());
        touchAreas.add(scrollRightButton);
        attachChild(scrollRightButton);
        
        // Every game's click area is registered, whichever page it sits on.
        touchAreas.add(scrollEntity);
        for (GameEntity gameItem : gameItems) {
            touchAreas.add(gameItem.getClickArea());
        }

        // Centred at x = 400 and placed 72 below the scroll area's bottom, at 85 + 190 + 72 = 347.
        scrollIndicator = new PageIndicator(400, (scrollEntity.getY() + scrollEntity.getHeight()) + 72, GALLERIES_COUNT, 20, indicatorRegion, vertexBufferObjectManager);
        attachChild(scrollIndicator);

        scrollEntity.registerScrollEntityListener(new ScrollEntity.IOnScrollEntityListener() {
            @Override
            public void onScrollingStarted() {
                // Arrows are disabled for the length of a scroll animation and re-enabled when it
                // finishes.
                scrollLeftButton.setEnabled(false);
                scrollRightButton.setEnabled(false);
            }

            @Override
            public void onScrollingFinished() {
                scrollLeftButton.setEnabled(true);
                scrollRightButton.setEnabled(true);
            }

            @Override
            public void onMoveToPageStarted(int pageNumber) {
                // The indicator and arrows switch as soon as a move to the target page begins, not
                // when it ends.
                scrollIndicator.selectPage(pageNumber);
                updateScrollButtonsVisibility();
            }

            @Override
            public void onMoveToPageFinished(int pageNumber) {

            }
        });

        // With two pages, page 0 shows only the right arrow and page 1 only the left.
        updateScrollButtonsVisibility();
        
        title.setColor(1.0f, 0.408f, 0.357f, 1.0f);

        // Resting Y of the casual games button; it is moved to 400 - 480 = -80 while the casual
        // games menu is open.
        defaultCasualGamesButtonY = 400;
        
        casualGamesButton = new ButtonSprite(0, defaultCasualGamesButtonY, casualGamesButtonRegion, vertexBufferObjectManager, new ButtonSprite.OnClickListener() {

            @Override
            public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                LearningGamesMenu.this.menuActivity.openCasualGamesMenu();
            }
        });
        touchAreas.add(casualGamesButton);
        attachChild(casualGamesButton);
        
        // Attached to the button, so the label moves with it.
        casualGamesText = new AligningLimitedText(400, 32, mainActivity.getFont(), 2, "", 50, HorizontalAlign.CENTER, VerticalAlign.TOP, vertexBufferObjectManager);
        casualGamesText.setMaxSize(250, 25);
        casualGamesText.setColor(1.0f, 0.514f, 0.933f, 1.0f);
        casualGamesButton.attachChild(casualGamesText);
        
        // Sets the initial texts through the same path as a language switch; there is no previous
        // language, hence null.
        onLanguageChanged(null, mainActivity.getCurrentLanguage());
    }

    @Override
    protected void createBackground(VertexBufferObjectManager vertexBufferObjectManager) {
        // Seven 800-wide bands, each overlapping the next by 2 px (0 + 87 = 87, next starts at
        // 85), ending at 413 + 67 = 480.
        createRectangle(0, 0, 800, 87, new Color(0.886f, 0.129f, 0.106f, 1.0f), vertexBufferObjectManager);
        createRectangle(0, 85, 800, 123, new Color(0.808f, 0.098f, 0.09f, 1.0f), vertexBufferObjectManager);
        createRectangle(0, 206, 800, 70, new Color(0.843f, 0.11f, 0.094f, 1.0f), vertexBufferObjectManager);
        createRectangle(0, 274, 800, 63, new Color(0.793f, 0.098f, 0.086f, 1.0f), vertexBufferObjectManager);
        createRectangle(0, 335, 800, 26, new Color(0.808f, 0.102f, 0.09f, 1.0f), vertexBufferObjectManager);
        createRectangle(0, 359, 800, 56, new Color(0.902f, 0.086f, 0.071f, 1.0f), vertexBufferObjectManager);
        createRectangle(0, 413, 800, 67, new Color(0.933f, 0.078f, 0.063f, 1.0f), vertexBufferObjectManager);
    }

    /**
     * Both arrows are shown or hidden from the current page number.
     */
    private void updateScrollButtonsVisibility() {
        scrollLeftButton.setVisible(scrollEntity.getCurrentPageNumber() > 0);
        scrollRightButton.setVisible(scrollEntity.getCurrentPageNumber() < scrollEntity.getPagesCount() - 1);
    }

    @Override
    public void updateLockedStatus(int gameNumber, int categoryNumber, boolean locked) {
        // The update is forwarded unchanged to both galleries.
        firstGallery.updateLockedStatus(gameNumber, categoryNumber, locked);
        secondGallery.updateLockedStatus(gameNumber, categoryNumber, locked);
    }
    
    /**
     * Slides the button up by 480, one screen height, out of the way of the casual games menu;
     * instant=true moves it at once.
     */
    public void onCasualGamesMenuOpening(boolean instant) {
        // Clearing first keeps two MoveYModifiers from acting on the button at once.
        casualGamesButton.clearEntityModifiers();
        if(instant) {
            casualGamesButton.setY(defaultCasualGamesButtonY - 480);
        } else {
            casualGamesButton.registerEntityModifier(new MoveYModifier(0.5f, defaultCasualGamesButtonY, defaultCasualGamesButtonY - 480));
        }
    }
    
    /**
     * Slides back from the current Y, so a half-finished opening slide reverses from wherever the
     * button is; opening always starts from the resting Y.
     */
    public void onCasualGamesMenuClosing(boolean instant) {
        casualGamesButton.clearEntityModifiers();
        if(instant) {
            casualGamesButton.setY(defaultCasualGamesButtonY);
        } else {
            casualGamesButton.registerEntityModifier(new MoveYModifier(0.5f, casualGamesButton.getY(), defaultCasualGamesButtonY));
        }
    }
    
    /**
     * The base class opens first, then the main menu is told; onClose notifies the main menu
     * before the base class closes.
     */
    @Override
    public void onOpen(boolean instant) {
        super.onOpen(instant);
        menuActivity.getMainMenu().onGamesMenuOpening(instant);
    }
    
    @Override
    public void onClose(boolean instant) {
        menuActivity.getMainMenu().onGamesMenuClosing(instant);
        super.onClose(instant);
    }
    
    @Override
    public MenuActivity.MenuTag getMenuTag() {
        return MenuActivity.MenuTag.GAMES;
    }

    /**
     * Both texts are re-read from string resources by key.
     */
    @Override
    public void onLanguageChanged(String oldLanguage, String newLanguage) {
        title.setText(mainActivity.getString("learning_games_menu_title"));
        casualGamesText.setText(mainActivity.getString("casual_games_menu_title"));
    }

    /**
     * Nothing to refresh when a child menu returns here.
     */
    @Override
    public void onReturn(IMenu returningFromMenu) {
    }

}
