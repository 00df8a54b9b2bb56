/*
 * One scoreboard row: rank, photo, name and points on a blue background with a 3-unit separator
 * along the bottom edge. setData fills all fields, and rows for the current user draw their texts
 * in gold. A placeholder photo shows until showPhoto receives a texture. The hidden flag and
 * on-list visibility are driven by ScrollableList through the element interface. Each time the row
 * becomes visible, the owning ScoreboardMenu is notified.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ScrollableList;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class ScoreboardListElement extends Rectangle implements ScrollableList.ScrollableListElement {

	public static final Color TEXT_COLOR = Color.WHITE;
	public static final Color ME_TEXT_COLOR = new Color(1.0f, 0.847f, 0.31f, 1.0f);

	public static final Color SEPARATOR_COLOR = new Color(0.14f, 0.52f, 0.84f, 1.0f);

	/*
	 * All X's below means left X.
	 */
	public static final int PHOTO_SIZE = 50;
	public static final float PHOTO_X = 110;
	public static final float RANK_TEXT_X = 10;
	public static final float NAME_TEXT_X = 190;
	public static final float POINTS_TEXT_X = 600;

	public static final float RANK_TEXT_WIDTH = 70;
	public static final float NAME_TEXT_WIDTH = 360;
	public static final float POINTS_TEXT_WIDTH = 130;

	private static final int NAME_MAX_LENGTH = 50;

	/**
	 * Fixed at construction; the text fields can be reused for different users through setData.
	 */
	private int id;
	private String userId;
	private boolean me;
	private boolean hidden;
	private boolean visibleOnList;

	private ScoreboardMenu scoreboardMenu;

	private AligningLimitedText rank;
	private Sprite defaultPhoto;
	private AligningLimitedText name;
	private AligningLimitedText points;
	private Sprite photo;

	private Rectangle separator;

	public ScoreboardListElement(int id, float width, float height, IFont font, TextureRegion noPhotoTexture, TextureManager textureManager,
			ScoreboardMenu scoreboardMenu, VertexBufferObjectManager vboManager) {
		super(0, 0, width, height, vboManager);
		this.id = id;
		this.scoreboardMenu = scoreboardMenu;
		setColor(0, 0.34f, 0.65f, 1.0f);

		float textHeight = 0.7f * height;
		float centerY = height / 2;

		// The rank is centered in its 70-wide slot, at X 10 + 35 = 45.
		rank = new AligningLimitedText(RANK_TEXT_X + RANK_TEXT_WIDTH / 2, centerY, font, 2, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		rank.setMaxSize(RANK_TEXT_WIDTH, textHeight);
		attachChild(rank);

		defaultPhoto = new Sprite(PHOTO_X, (height - noPhotoTexture.getHeight()) / 2, noPhotoTexture, vboManager);
		attachChild(defaultPhoto);

		name = new AligningLimitedText(NAME_TEXT_X, centerY, font, 2, "", NAME_MAX_LENGTH, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		name.setMaxSize(NAME_TEXT_WIDTH, textHeight);
		attachChild(name);

		points = new AligningLimitedText(POINTS_TEXT_X, centerY, font, 2, "", 12, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		points.setMaxSize(POINTS_TEXT_WIDTH, textHeight);
		attachChild(points);

		// Sits on the bottom 3 units of the row and spans its full width.
		separator = new Rectangle(0, height - 3, width, 3, vboManager);
		separator.setColor(SEPARATOR_COLOR);
		attachChild(separator);
	}

	public int getId() {
		return id;
	}

	public void setRank(int rank) {
		this.rank.setText(rank);
	}

	public void setName(String name) {
		this.name.setText(shortenName(name));
	}

	private String shortenName(String name) {
		// Names of 50 characters or more become the first 47 characters plus "...", so the result
		// is exactly 50. A null name throws on length().
		if (name.length() >= NAME_MAX_LENGTH) {
			return name.substring(0, NAME_MAX_LENGTH - 3) + "...";
		} else {
			return name;
		}
	}

	public void setPoints(int points) {
		this.points.setText(points);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		// The text color is updated with the flag, so the two always agree.
		this.me = me;
		updateTextColor(me);
	}

	private void updateTextColor(boolean me) {
		Color color = me ? ME_TEXT_COLOR : TEXT_COLOR;
		rank.setColor(color);
		name.setColor(color);
		points.setColor(color);
	}

	public void setData(int rank, String name, int points, String userId, boolean me) {
		setRank(rank);
		setName(name);
		setPoints(points);
		setUserId(userId);
		setMe(me);
	}

	public void showDefaultPhoto() {
		if (photo != null) {
			// A custom photo is hidden rather than detached, so a later showPhoto with the same
			// texture reuses it.
			photo.setVisible(false);
		}
		defaultPhoto.setVisible(true);
	}

	/**
	 * @return True if the photo is shown. False if photoTexture is null.
	 */
	public boolean showPhoto(TextureRegion photoTexture) {
		// The photo sprite is created on the first non-null texture and reused afterwards; a
		// different texture replaces the previous sprite.
		if (photoTexture != null) {
			// Textures are compared by reference, not content. The replacement sprite takes the
			// placeholder's position.
			if (photo == null || photo.getTextureRegion() != photoTexture) {
				if (photo != null) {
					photo.detachSelf();
				}
				photo = new Sprite(defaultPhoto.getX(), defaultPhoto.getY(), photoTexture, getVertexBufferObjectManager());
				attachChild(photo);
			}
			photo.setVisible(true);
			defaultPhoto.setVisible(false);
			return true;
		} else {
			// A null texture leaves whichever photo is currently shown unchanged.
			return false;
		}
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		// Entity visibility is the inverse of the hidden flag, and both change together.
		this.setVisible(!hidden);
		this.hidden = hidden;
	}

	@Override
	public void onVisibilityChanged(boolean visibleOnList) {
		// Stored on every call, but only the change to visible is reported to the menu.
		this.visibleOnList = visibleOnList;
		if (visibleOnList) {
			scoreboardMenu.onListElementVisible(this);
		}
	}

	public boolean isVisibleOnList() {
		return visibleOnList;
	}
}
