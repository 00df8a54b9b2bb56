/*
 * Abstract base for menus that slide between a rest position and an open position. Subclasses draw
 * their background in createBackground, which the constructor calls before the title and back
 * button are attached, so the background draws beneath them. Because this call happens in the
 * superclass constructor, subclass fields are not yet initialized when it runs. onOpen moves the
 * menu to the rest position plus the slide offset and then calls menuActivity.menuOpened; onClose
 * moves it back to rest and calls menuClosed. Clickable areas collected in touchAreas are handed
 * out through getMenuTouchAreas.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public abstract class GamesMenu extends Entity implements IMenu {
	protected Scene gameScene;
	/**
	 * The rest position comes from the constructor arguments; onClose always returns the menu
	 * here.
	 */
	protected float defaultX;
	protected float defaultY;
	/**
	 * Offset added to the rest position when the menu opens; it stays zero until setSlideRelPos is
	 * called, so until then onOpen leaves the menu where it rests.
	 */
	protected float slideX;
	protected float slideY;
	
	/**
	 * Subclasses add their own clickable areas here; getMenuTouchAreas returns this same list
	 * rather than a copy.
	 */
	protected List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();
	
	protected MainActivity mainActivity;
	protected MenuActivity menuActivity;

	protected ClickableRectangle backRect;
	protected Sprite backSprite;
	protected AligningLimitedText title;
	
	public GamesMenu(float x, float y, VertexBufferObjectManager vertexBufferObjectManager, 
						MainActivity mainActivity, MenuActivity menuActivity, 
						Scene gameScene, 
						TextureRegion backTextureRegion) {
		super(x, y);
		this.defaultX = x;
		this.defaultY = y;
		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;
		this.gameScene = gameScene;
		
		// Called before title and back button exist; subclass code run here cannot rely on those
		// fields or on its own field initializers.
		createBackground(vertexBufferObjectManager);
		
		// The title is centered at x 400 and limited to 400 by 40.
		title = new AligningLimitedText(400, 40, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		title.setMaxSize(400, 40);
		attachChild(title);

		// Used to go back to main menu
		backRect = new ClickableRectangle(0, 0, 75, 75, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle rect, float localX, float localY) {
				// The back button closes this menu by delegating to the activity's back handling.
				GamesMenu.this.menuActivity.onBackPressed();
			}
		});
		// Registered so that callers of getMenuTouchAreas receive it; it is attached before the
		// sprite, so the sprite draws over it.
		touchAreas.add(backRect);
		attachChild(backRect);
		
		// The sprite shares the button's top-left corner, but its size comes from the texture
		// region, not from the 75 by 75 click area.
		backSprite = new Sprite(backRect.getX(), backRect.getY(), backTextureRegion, vertexBufferObjectManager);
		attachChild(backSprite);
	}
	
	/**
	 * Helper method creating rectangle
	 */
	protected void createRectangle(float x, float y, float width, float height, Color color, VertexBufferObjectManager vertexBufferObjectManager) {
		Rectangle rectangle = new Rectangle(x, y, width, height, vertexBufferObjectManager);
		rectangle.setColor(color);
		attachChild(rectangle);
	}
	
	abstract protected void createBackground(VertexBufferObjectManager vertexBufferObjectManager);
	
	/**
	 * Sets relative position to caller menu at which this current menu is visible. Note: position is relative to default menu position, 
	 * so if default position of current menu is (20, 20) then position of (300, 0) sets actual visible position to (320, 20).   
	 */
	public void setSlideRelPos(float x, float y) {
		slideX = x;
		slideY = y;
	}

	@Override
	public void onOpen(boolean instant) {
		// Cancels any slide still in progress so its finished callback does not run, and the new
		// move starts from wherever the menu currently is.
		clearEntityModifiers();
		
		if(instant) {
			// The instant path jumps to the open position and notifies the activity immediately,
			// before returning.
			setPosition(defaultX + slideX, defaultY + slideY);
			menuActivity.menuOpened(this);
		}
		else {
			// The animated path moves over 0.5 seconds from the current position; menuOpened is
			// called only when the move finishes.
			registerEntityModifier(new MoveModifier(0.5f, getX(), defaultX + slideX, getY(), defaultY + slideY, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
					menuActivity.menuOpened(GamesMenu.this); 
				}
			}));
		}
	}

	@Override
	public void onClose(boolean instant) {
		clearEntityModifiers();
		
		if(instant) {
			setPosition(defaultX, defaultY);
			// Mirrors the instant path of onOpen: the menu jumps back to rest and the close is
			// reported right away.
			menuActivity.menuClosed();
		}
		else {
			// Slides back to the rest position over 0.5 seconds and reports the close only when
			// the move finishes.
			registerEntityModifier(new MoveModifier(0.5f, getX(), defaultX, getY(), defaultY, new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> arg0, IEntity arg1) {
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> arg0, IEntity arg1) {
					menuActivity.menuClosed(); 
				}
			}));
		}
	}
	
	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}
	
	/**
	 * Each subclass maps these counts onto its own game tiles.
	 */
	abstract public void updateLockedStatus(int cardsToUnlock, int cardsCount, boolean unlockGames);
}
