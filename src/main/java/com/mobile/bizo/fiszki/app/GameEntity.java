/*
 * Builds one game tile: a colored icon area with a centered icon sprite, a name area stacked below
 * it, a lock badge, a thin progress bar along the bottom, a translucent gray overlay and a
 * full-size click area. Children are attached in that order, so later ones draw over earlier ones:
 * the overlay tints the icon and name, and the click area sits on top of everything. The locked
 * and blocked-on-repetitions flags are stored and mirrored into the visibility of the badge and
 * the overlay. Progress is shown or hidden on its own through showProgress and hideProgress. The
 * colored constructor delegates to the basic one and then applies the colors.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class GameEntity extends Entity {
	/**
	 * Fraction of the whole tile height (icon plus name) given to the progress bar; with
	 * iconHeight 100 and nameHeight 50 the bar is 9 high and starts at y 141.
	 */
	private static final float PROGRESS_HEIGHT_PART = 0.06f;

	private Sprite icon;
	private Sprite lockedIcon;
	private Rectangle iconRectangle;
	private Rectangle nameRectangle;
	private AligningLimitedText nameText;
	
	private Rectangle progressRectangle;
	private Rectangle progressBackgroundRectangle;
	
	private Rectangle whenBlockedOnRepetitionsRectangle;
	private ClickableRectangle clickArea;
	private boolean locked;
	private boolean blockedOnRepetitions;
	private float width;
	private float height;
	/**
	 * GamesGallery compares the learnt-word count against this threshold and also divides by it to
	 * get the progress fraction.
	 */
	private int wordsLearntCountToUnlock;
	/**
	 * Only stored here; GamesGallery reads it to decide whether the repetitions overlay applies to
	 * this tile.
	 */
	private boolean isCasualGame;

	public GameEntity(float x, float y, float width, float iconHeight, float nameHeight, 
						TextureRegion iconTextureRegion, TextureRegion lockedIconTextureRegion, 
						Font font, String name,
						VertexBufferObjectManager vertexBufferObjectManager, ClickableRectangle.OnClickListener onClickListener) {
		super(x, y);
		
		this.width = width;
		// Covers both stacked areas; the progress bar, overlay and click area are all sized from
		// this combined height.
		this.height = iconHeight + nameHeight;
		
		// Game icon background
		iconRectangle = new Rectangle(0, 0, width, iconHeight, vertexBufferObjectManager);
		attachChild(iconRectangle);
		
		// Game icon
		icon = new Sprite((width - iconTextureRegion.getWidth()) / 2.0f, 
						(iconHeight - iconTextureRegion.getHeight()) / 2.0f, 
						iconTextureRegion, vertexBufferObjectManager);
		// The icon is centered in the icon area using its texture region size; a region larger
		// than the area gets negative offsets and spills outside it.
		attachChild(icon);
		
		// Lock icon
		lockedIcon = new Sprite(0.85f * width - lockedIconTextureRegion.getWidth() / 2.0f, 
								0.85f * iconHeight - lockedIconTextureRegion.getHeight() / 2.0f, 
								lockedIconTextureRegion, vertexBufferObjectManager);
		// The badge is centered at 85% of the width and of the icon height, near the lower right
		// of the icon area; width 200 and iconHeight 100 put its center at (170, 85).
		attachChild(lockedIcon);
		
		// Game name background
		nameRectangle = new Rectangle(0, iconHeight, width, nameHeight, vertexBufferObjectManager);
		attachChild(nameRectangle);
		
		// Game name
		nameText = new AligningLimitedText(width / 2.0f, iconHeight + nameHeight / 2.0f, font, 2.0f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		// Text is limited to 80% of the tile width and half the name-area height, centered on the
		// name area's midpoint.
		nameText.setMaxSize(width * 0.8f, nameHeight * 0.5f);
		attachChild(nameText);
		
		nameText.setText(name);
		
		// The bar spans the full width at the very bottom of the tile, so it overlaps the lower
		// part of the name area.
		progressBackgroundRectangle = new Rectangle(0, this.height * (1.0f - PROGRESS_HEIGHT_PART), width, this.height * PROGRESS_HEIGHT_PART, vertexBufferObjectManager);
		attachChild(progressBackgroundRectangle);
		
		// The foreground bar starts as a copy of the background's bounds; showProgress changes
		// only its width, so it fills from the left edge.
		progressRectangle = new Rectangle(progressBackgroundRectangle.getX(), progressBackgroundRectangle.getY(), 
											progressBackgroundRectangle.getWidth(), progressBackgroundRectangle.getHeight(), 
											vertexBufferObjectManager);
		attachChild(progressRectangle);
		// Hidden by default; GamesGallery shows it only for locked games.
		hideProgress();
		
		// Attached after the icon and name so that, when visible, it tints the whole tile while
		// keeping the content visible beneath it.
		whenBlockedOnRepetitionsRectangle = new Rectangle(0, 0, width, this.height, vertexBufferObjectManager);
		whenBlockedOnRepetitionsRectangle.setColor(0.3f, 0.3f, 0.3f, 0.4f); // set lighter gray so it looks grayer but still allows viewing icon added below it
		attachChild(whenBlockedOnRepetitionsRectangle);
		
		// Attached last so it lies above every other child; neither flag touches it, so the tile
		// still receives clicks while locked or blocked.
		clickArea = new ClickableRectangle(0, 0, width, this.height, vertexBufferObjectManager, onClickListener);
		attachChild(clickArea);
		
		// Starts unlocked and unblocked, which hides both the badge and the overlay.
		setLocked(false);
		setBlockedOnRepetitions(false);
	}
	
	public GameEntity(float x, float y, float width, float iconHeight, float nameHeight, 
						TextureRegion iconTextureRegion, TextureRegion lockedIconTextureRegion,
						Font font, String nameText, 
						Color iconColor, Color nameColor, Color progressColor, Color progressBackgroundColor, 
						VertexBufferObjectManager vertexBufferObjectManager, ClickableRectangle.OnClickListener onClickListener) {
		this(x, y, width, iconHeight, nameHeight, iconTextureRegion, lockedIconTextureRegion, font, nameText, vertexBufferObjectManager, onClickListener);
		
		setColor(iconColor, nameColor);
		setProgressColor(progressColor, progressBackgroundColor);
	}
	
	/**
	 * Recolors only the two background rectangles; the text, icon and progress bar keep their
	 * colors.
	 */
	public void setColor(Color iconColor, Color nameColor) {
		iconRectangle.setColor(iconColor);
		nameRectangle.setColor(nameColor);
	}
	
	public boolean isCasualGame() {
		return isCasualGame;
	}

	public void setCasualGame(boolean isCasualGame) {
		this.isCasualGame = isCasualGame;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public ClickableRectangle getClickArea() {
		return clickArea;
	}
	
	public void setActionDownRequiredToClick(boolean actionDown) {
		clickArea.setActionDownRequiredToClick(actionDown);
	}

	public int getWordsLearntCountToUnlock() {
		return wordsLearntCountToUnlock;
	}

	public void setWordsLearntCountToUnlock(int wordsLearntCountToUnlock) {
		this.wordsLearntCountToUnlock = wordsLearntCountToUnlock;
	}
	
	public void setOnClickListener(ClickableRectangle.OnClickListener listener) {
		clickArea.setOnClickListener(listener);
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
		lockedIcon.setVisible(locked);
	}
	
	public boolean isBlockedOnRepetitions() {
		return blockedOnRepetitions;
	}
	
	public void setBlockedOnRepetitions(boolean blockedOnRepetitions) {
		this.blockedOnRepetitions = blockedOnRepetitions;
		whenBlockedOnRepetitionsRectangle.setVisible(blockedOnRepetitions);
	}
	
	/**
	 * The argument is a fraction, not a percent: 0.25 with a 200-wide background gives a 50-wide
	 * bar. Nothing limits it to 1, so a larger value draws past the background.
	 */
	public void showProgress(float progressValuePercent) {
		progressRectangle.setWidth(progressValuePercent * progressBackgroundRectangle.getWidth());
		progressBackgroundRectangle.setVisible(true);
		progressRectangle.setVisible(true);
	}
	
	public void hideProgress() {
		progressBackgroundRectangle.setVisible(false);
		progressRectangle.setVisible(false);
	}
	
	/**
	 * Both colors apply while the bar is hidden and take effect the next time showProgress makes
	 * it visible.
	 */
	public void setProgressColor(Color progressColor, Color progressBackgroundColor) {
		progressRectangle.setColor(progressColor);
		progressBackgroundRectangle.setColor(progressBackgroundColor);
	}
	
}
