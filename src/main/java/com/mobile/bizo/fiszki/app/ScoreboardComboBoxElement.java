/*
 * One selectable row of a combo box, built on a clickable rectangle. It turns orange while pressed
 * and white otherwise, and shows a marker sprite while the combo box reports it selected. A
 * left-aligned text shows the row's label, and extraData carries an arbitrary caller object
 * alongside it.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.ComboBox;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class ScoreboardComboBoxElement extends ClickableRectangle implements ComboBox.ComboBoxElement {

	private static final Color SELECTED_COLOR = new Color(1.0f, 0.5f, 0.0f, 1.0f);

	private Sprite itemSelection;

	private AligningLimitedText text;

	/**
	 * Any object the caller attaches to this row; it is never read here.
	 */
	private Object extraData;

	public ScoreboardComboBoxElement(float width, float height,
			IFont font, float fontScale, TextureRegion itemSelectionTexture,
			VertexBufferObjectManager vboManager, ClickableRectangle.OnClickListener clickListener) {
		super(0, 0, width, height, vboManager, clickListener);

		// Marker is centered on 90% of the width and centered vertically. For width 300 and a
		// 40-wide texture, X is 270 - 20 = 250.
		itemSelection = new Sprite(0.9f * width - itemSelectionTexture.getWidth() / 2, (height - itemSelectionTexture.getHeight()) / 2, itemSelectionTexture, vboManager);
		itemSelection.setVisible(false);
		attachChild(itemSelection);

		// Text starts at 1/13 of the width and is capped at 70% of the width and 65% of the
		// height.
		text = new AligningLimitedText(getWidth()/13.0f, getHeight()/2.0f, font, fontScale, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		text.setMaxSize(getWidth() * 0.7f, getHeight() * 0.65f);
		text.setColor(new Color(0.09f, 0.47f, 0.77f, 1.0f));
		attachChild(text);

		// Forces the initial NORMAL state through the override, so the row starts white.
		changeState(ClickableRectangle.State.NORMAL);
	}

	public void setText(String value) {
		text.setText(value);
	}

	@Override
	public String getText() {
		return text.getText().toString();
	}

	@Override
	protected void changeState(ClickableRectangle.State state) {
		super.changeState(state);
		// Only PRESSED uses the orange color; every other state resets to white.
		setColor((state == ClickableRectangle.State.PRESSED) ? SELECTED_COLOR : Color.WHITE);
	}

	@Override
	public void onSelectStateChanged(boolean selected) {
		itemSelection.setVisible(selected);
	}

	public Object getExtraData() {
		return extraData;
	}

	public void setExtraData(Object extraData) {
		this.extraData = extraData;
	}

}
