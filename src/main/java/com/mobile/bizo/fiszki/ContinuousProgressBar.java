/*
 * A progress bar whose fill rectangle is resized to a fraction of the bar's full size, either in
 * height (vertical mode) or in width. The fill is rotated 180 degrees about its full-size centre,
 * so it grows from the bottom or right edge. Inverse mode removes the rotation, so it grows from
 * the top or left. An optional black border of four lines is drawn over the fill.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class ContinuousProgressBar extends IProgressEntity {
	private static final float BORDER_THICKNESS = 2f;
	private float width;
	private float height;
	private Rectangle progressRect;
	private Line leftLine;
	private Line rightLine;
	private Line topLine;
	private Line bottomLine;

	/**
	 * Mode is read only in updateProgress, so a change shows on the next update.
	 */
	private ProgressBarMode mode = ProgressBarMode.VERTICAL;

	public enum ProgressBarMode {
		VERTICAL, HORIZONTAL
	}

	public ContinuousProgressBar(float x, float y, float width, float height, VertexBufferObjectManager vbo) {
		this(x, y, width, height, vbo, true);
	}

	public ContinuousProgressBar(float x, float y, float width, float height, VertexBufferObjectManager vbo, boolean addBorder) {
		setPosition(x, y);
		this.width = width;
		this.height = height;
		progressRect = new Rectangle(0, 0, width, height, vbo);
		// The rotation centre stays at the full-size centre when the fill shrinks. With height 100
		// and progress 0.3, the 30-pixel fill at 0..30 is mirrored to 70..100.
		progressRect.setRotationCenter(width / 2, height / 2);
		progressRect.setRotation(180);
		// The fill defaults to opaque red.
		setProgressColor(1, 0, 0, 1);
		attachChild(progressRect);
		if (addBorder)
			createBorder(vbo);
	}

	private void createBorder(VertexBufferObjectManager vbo) {
		// Each line runs along one edge of the bar, from the corners at 0 and width or height.
		leftLine = new Line(0, 0, 0, height, BORDER_THICKNESS, vbo);
		rightLine = new Line(width, 0, width, height, BORDER_THICKNESS, vbo);
		topLine = new Line(0, 0, width, 0, BORDER_THICKNESS, vbo);
		bottomLine = new Line(0, height, width, height, BORDER_THICKNESS, vbo);

		for (Line line : new Line[] { leftLine, rightLine, topLine, bottomLine }) {
			line.setColor(0, 0, 0, 1);
			attachChild(line);
		}
	}

	public void setMode(ProgressBarMode mode) {
		this.mode = mode;
	}

	public ProgressBarMode getMode() {
		return mode;
	}

	/**
	 * Rotation 0 anchors the fill at the top-left corner, so it grows down or right.
	 */
	public void setInverseMode(boolean on) {
		progressRect.setRotation(on ? 180 : 0);
	}

	public void setProgressColor(float r, float g, float b, float a) {
		progressRect.setColor(r, g, b, a);
	}

	public void setProgressColor(Color color) {
		setProgressColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	public Color getProgressColor() {
		return progressRect.getColor();
	}

	@Override
	public void updateProgress(float progress) {
		// progress is a fraction of the full size: 0 gives an empty fill and 1 a full one.
		if (mode == ProgressBarMode.VERTICAL)
			progressRect.setSize(width, height * progress);
		else
			progressRect.setSize(width * progress, height);
	}

	public void setBorderColor(float r, float g, float b, float a) {
		for (Line line : new Line[] { leftLine, rightLine, topLine, bottomLine }) {
			// The lines are null when the bar was built without a border, so they are skipped.
			if (line != null)
				line.setColor(r, g, b, a);
		}
	}

}
