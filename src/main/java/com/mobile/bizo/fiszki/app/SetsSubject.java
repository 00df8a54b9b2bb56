/*
 * One row of the subject list: a checkbox that also shows the subject name, a learnt/total label,
 * and a 6-unit progress bar under the name. The bar's width and colour follow the learnt fraction.
 * A hidden flag lets the menu and list skip rows with no words. A disabled row shows tile 2 and a
 * green label.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.Checkbox;
import com.mobile.bizo.fiszki.ClickableRectangle.OnClickListener;
import com.mobile.bizo.fiszki.ScrollableList.ScrollableListElement;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class SetsSubject extends Checkbox implements ScrollableListElement {
	
	private static final Color LEARNT_DEFAULT_COLOR = new Color(0.714f, 0.714f, 0.714f, 1);
	private static final Color LEARNT_MAX_COLOR = new Color(0.404f, 0.769f, 0.184f, 1);
	
	/**
	 * The progress colour runs from START at 0 through MEDIUM at 0.5 to END at 1.
	 */
	private static final Color PROGRESS_START_COLOR = new Color(0.541f, 0.627f, 0.816f, 0.6f);
	private static final Color PROGRESS_MEDIUM_COLOR = new Color(0.494f, 0.863f, 0.91f, 0.6f);
	private static final Color PROGRESS_END_COLOR = new Color(0.435f, 0.824f, 0.255f, 0.6f);

	private AligningLimitedText nameText;
	private AligningLimitedText learntText;
	
	private Rectangle progressRectangle;
	
	/**
	 * Parts of the row width: with width 400, the name gets 271.6 and the learnt column 76.4. The
	 * learnt text is centred at 271.6 + 38.2 = 309.8.
	 */
	private float nameWidth;
	private float learntWidth;
	
	private boolean hidden;
	
	public SetsSubject(float x, float y, float width, float height, float nameWidthFactor, float learntWidthFactor, Font font, TiledTextureRegion checkbox,
			VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener onClickListener) {
		super(x, y, checkbox, pVertexBufferObjectManager, onClickListener);
		
		nameWidth = width * nameWidthFactor;
		learntWidth = width * learntWidthFactor;
		
		nameText = new AligningLimitedText(nameWidth / 2, height * 0.42f, font, 2, "", 50,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		nameText.setMaxSize(nameWidth * 0.9f, height * 0.6f);
		nameText.setColor(0.165f, 0.235f, 0.541f, 1);
		// A z-index of -1, applied by sortChildren at the end of the constructor, puts both texts
		// ahead of children with a higher z-index in drawing order.
		nameText.setZIndex(-1);
		attachChild(nameText);
		learntText = new AligningLimitedText(nameWidth + learntWidth/2, height / 2, font, 2, "", 15,
				HorizontalAlign.CENTER, VerticalAlign.CENTER, pVertexBufferObjectManager);
		learntText.setMaxSize(learntWidth * 0.9f, height * 0.4f);
		learntText.setColor(LEARNT_DEFAULT_COLOR);
		learntText.setZIndex(-1);
		attachChild(learntText);
		// At full progress the bar spans the name column along the bottom 6 units of the checkbox
		// tile.
		progressRectangle = new Rectangle(0, checkbox.getHeight() - 6, nameWidth, 6, pVertexBufferObjectManager);
		attachChild(progressRectangle);
		setProgress(0);
		sortChildren();
	}
	
	public void setName(String name) {
		nameText.setText(name);
	}
	
	public String getName() {
		return nameText.getText().toString();
	}
	
	public void setLearnt(int learnt, int total) {
		learntText.setText(learnt + "/" + total);
		// For example, 3/12 gives a progress of 0.25.
		setProgress(learnt / (float) total);
	}
	
	/**
	 * The bar's width scales with nameWidth. Below 0.5 the colour blends START into MEDIUM, and
	 * from 0.5 it blends MEDIUM into END. At 0.25 the weights are 0.5/0.5 between START and
	 * MEDIUM; at 1.0 the colour is pure END. The rectangle's own Color object is mixed in place,
	 * then set back.
	 */
	public void setProgress(float progress) {
		progressRectangle.setWidth(nameWidth * progress);
		Color color = progressRectangle.getColor();
		if(progress < 0.5f) {
			color.mix(PROGRESS_START_COLOR, 1 - progress / 0.5f, PROGRESS_MEDIUM_COLOR, progress / 0.5f);
		} else {
			color.mix(PROGRESS_MEDIUM_COLOR, 1 - (progress - 0.5f) / 0.5f, PROGRESS_END_COLOR, (progress - 0.5f) / 0.5f);
		}
		progressRectangle.setColor(color);
	}
	
	/**
	 * Disabling forces tile 2 and the green label. Re-enabling calls setChecked with the current
	 * state so the normal tile comes back.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(!enabled) {
			checkbox.setCurrentTileIndex(2);
			learntText.setColor(LEARNT_MAX_COLOR);
		} else {
			setChecked(isChecked());
			learntText.setColor(LEARNT_DEFAULT_COLOR);
		}
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		// Hiding also turns off visibility, so the row is not drawn.
		this.hidden = hidden;
		setVisible(!hidden);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {}
}
