/*
 * Stacks elements vertically on an inner layer and scrolls them with a ScrollDetector, while a
 * ScrollClickDetector delivers clicks to the element pressed at the down. Visibility changes are
 * reported incrementally by sliding the firstVisibleElementIndex..lastVisibleElementIndex window
 * as the offset changes. An optional scrollbar is sized and placed from the ratio of view height
 * to content height. Drawing is clipped with glScissor to the clip area. After hiding or resizing
 * elements, call notifyElementsStateChanged so the positions, totals and visibility are rebuilt.
 */
package com.mobile.bizo.fiszki;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.mobile.bizo.fiszki.app.ScrollClickDetector;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.transformation.Transformation;

/**
 * Scrollable list. Can display any elements, implementing: ScrollableListElement interface.
 * Drawing is clipped to the list area with scissoring.
 */
public class ScrollableList extends Entity implements ScrollDetector.IScrollDetectorListener, ScrollClickDetector.IClickDetectorListener, ITouchArea {
	
	public interface ScrollableListElement {
		public void setPosition(float x, float y);
		public float getX();
		public float getY();
		public float getWidth();
		public float getHeight();
		public Transformation getSceneToLocalTransformation();
		/**
		 * @param localX x in element's local coordinates. 
		 * @param localY y in element's local coordinates.
		 */
		public boolean onAreaTouched(final TouchEvent pTouchEvent, final float localX, final float localY);
		public boolean contains(float x, float y);
		public void setHidden(boolean value);
		public boolean isHidden();
		public void onVisibilityChanged(boolean visible);
	}
	
	public static abstract class ListScrollbar extends Entity {
		public abstract void setScrollbarHeight(float heightP);
		public abstract void setScrollbarPosX(float posX);
		public abstract void setScrollbarPosY(float posY);
		public abstract float getScrollbarWidth();
	}
	
	/**
	 * Y of the inner layer: 0 at the top, down to height - elementsHeight. For a height of 500 and
	 * content of 1200, the range is -700..0.
	 */
	private float currentY;
	/**
	 * addElement adds every element's height, but notifyElementsStateChanged counts only
	 * non-hidden ones.
	 */
	private float elementsHeight;
	private List<ScrollableListElement> elements = new ArrayList<ScrollableListElement>();
	/**
	 * Parallel to elements; the start y of each, where a hidden element shares the position of the
	 * next one.
	 */
	private List<Float> elementsY = new ArrayList<Float>();

	private float width, height;
	
	private Entity scrollEntity;
	
	private ScrollDetector scrollDetector;
	
	private ScrollClickDetector clickDetector;
	
	/** Element on which user presses currently */ 
	private ScrollableListElement downElement;
	/**
	 * Covers only the list itself, so touches on the scrollbar strip fall outside contains.
	 */
	private RectF touchRect;
	
	
	private ListScrollbar scrollbar;
	private float scrollbarHeight;
	private float scrollbarWidth;
	
	/**
	 * Window of elements currently reported as visible, moved step by step in
	 * notifyAboutVisibilityChange.
	 */
	private int firstVisibleElementIndex, lastVisibleElementIndex;

	private float screenRatioX;
	private float screenRatioY;

	/** Buffer for transforming touch coordinates into the list's local space in contains */
	private float [] coordinates = new float[2];
	/** Buffer for transforming touch coordinates into an element's local space */
	private float [] elementCoordinates = new float[2];

	/**
	 * clipX, clipY, clipWidth and clipHeight form the scissor rectangle in list-local coordinates.
	 * By default it covers the list plus the scrollbar.
	 */
	private float clipX;

	private float clipY;

	private float clipWidth;

	private float clipHeight;
	
	public ScrollableList(float x, float y, float w, float h, VertexBufferObjectManager updatedVertexBufferObjectManager, float screenRatioX, float screenRatioY) {
		this(x, y, w, h, updatedVertexBufferObjectManager, screenRatioX, screenRatioY, new SimpleListScrollbar(h, updatedVertexBufferObjectManager));
	}
	
	/**
	 * The scrollbar sits just right of the list at x = width. Without one, scrollbarWidth stays 0
	 * and the clip is just the list.
	 */
	public ScrollableList(float x, float y, float w, float h, VertexBufferObjectManager updatedVertexBufferObjectManager, float screenRatioX, float screenRatioY, ListScrollbar scbr) {
		super(x, y);
		width = w;
		height = h;
		
		scrollEntity = new Entity();
		attachChild(scrollEntity);
		
		scrollDetector = new ScrollDetector(10, this);
		clickDetector = new ScrollClickDetector(10, this);
		
		if(scbr != null) {
			scrollbar = scbr;
			scrollbarWidth = scrollbar.getScrollbarWidth();
			scrollbar.setScrollbarPosX(width);
			attachChild(scrollbar);
			updateScrollbar();
		}
		
		touchRect = new RectF(0, 0, w, h);
		
		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;
		
		setClippedArea(0, 0, width + scrollbarWidth, height);
	}
	
	/**
	 * @param relX relative scrollbar position X relative to width of list.
	 */
	public void setScrollbarRelX(float relX){
		// relX is the gap between the list and the bar; the clip is widened to keep the bar
		// visible.
		scrollbar.setScrollbarPosX(width + relX);
		setClippedArea(0, 0, width + relX + scrollbar.getScrollbarWidth(), height);
	}
	
	/**
	 * Tests overlap with the viewport [-currentY, -currentY + height]. With currentY -300 and
	 * height 500 that is 300..800, so an element at 250 with height 60 counts as visible.
	 */
	private boolean isElementVisible(ScrollableListElement element) {
		return element.getY() + element.getHeight() >= Math.abs(currentY) && element.getY() <= Math.abs(currentY) + height;
	}
	
	/**
	 * Appends at the bottom regardless of the hidden flag. Elements must be Entity subclasses,
	 * otherwise the cast throws.
	 */
	public void addElement(ScrollableListElement element) {
		elements.add(element);
		element.setPosition(0, elementsHeight);
		elementsY.add(elementsHeight);
		if(isElementVisible(element)) {			
			element.onVisibilityChanged(true);
			lastVisibleElementIndex = elements.size() - 1;
		}
		scrollEntity.attachChild((Entity)element);
		elementsHeight+=element.getHeight();
		
		if(scrollbar != null) {
			updateScrollbar();
		}
	}
	
	/**
	 * Changes positions of elements after state of elements changed,
	 * e.g.: element is hidden.
	 * 
	 */
	public void notifyElementsStateChanged() {
		elementsY.clear();
		firstVisibleElementIndex = 0;
		float yPos = 0;
		for(int i=0;i<elements.size(); i++) {
			final ScrollableListElement element = elements.get(i);
			elementsY.add(yPos);
			if(!element.isHidden()) {
				element.setPosition(0, yPos);
				if(yPos <= height) {
					element.onVisibilityChanged(true);
					lastVisibleElementIndex = i;
				} else {
					element.onVisibilityChanged(false);
				}
								
				yPos+=element.getHeight();
			} else {				
				element.onVisibilityChanged(false);
			}
		}
		elementsHeight = yPos;
		currentY = 0;
		// Passes false because the loop above already reported visibility for the reset position.
		updateScrollPosition(0, false);
		
		if(scrollbar != null) {
			updateScrollbar();
		}
	}
	
	/**
	 * Bar height is proportional to the visible fraction: a height of 500 over content of 1250
	 * gives 200. The bar is hidden when the content fits.
	 */
	private void updateScrollbar() {
		if(height >= elementsHeight) {
			scrollbar.setVisible(false);
		} else {
			scrollbarHeight = height * height / elementsHeight;
			scrollbar.setScrollbarHeight(scrollbarHeight);
			updateScrollbarPosition();
			scrollbar.setVisible(true);
		}
	}
	
	private void updateScrollbarPosition() {
		if(height < elementsHeight) {
			// The scroll fraction 0..1 times the free track. For currentY -375, 375/750 = .5,
			// which gives .5 * (500 - 200) = 150.
			float scrollbarY = currentY / (height - elementsHeight) * (height - scrollbarHeight);
			scrollbar.setY(scrollbarY);
		}
	}
	
	/**
	 * Converts y to content space, then subtracts the heights of non-hidden elements until the
	 * value reaches 0. With currentY -300 and y 100 → 400, and heights of 200, the second element
	 * is returned. Past the end, it returns null.
	 */
	private ScrollableListElement findClickedElement(float x, float y) {
		float calculateY = y - currentY;
		for(ScrollableListElement element : elements) {
			if(!element.isHidden()) {
				calculateY-=element.getHeight();
				if(calculateY <= 0) {
					return element;
				}
			}
		}
		return null;
	}
	
	private void delegateTouchEvent(ScrollableListElement element, TouchEvent touchEvent) {
		if(element != null && !element.isHidden()) {
			// Scene coordinates are mapped into the element's own space before delegating.
			elementCoordinates[0] = touchEvent.getX();
			elementCoordinates[1] = touchEvent.getY();
			element.getSceneToLocalTransformation().transform(elementCoordinates);
			element.onAreaTouched(touchEvent, elementCoordinates[0], elementCoordinates[1]);
		}
	}

	@Override
	public boolean contains(float pX, float pY) {
		coordinates[0] = pX;
		coordinates[1] = pY;

		getSceneToLocalTransformation().transform(coordinates);

		return touchRect.contains(coordinates[0],
				coordinates[1]);
	}
	
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// The detectors get the event before downElement changes, so a click reported while
		// handling an up still finds the pressed element. Every event is consumed.
		scrollDetector.onTouchEvent(pSceneTouchEvent);
		clickDetector.onTouchEvent(pSceneTouchEvent);
		
		// The element pressed on down receives the later moves of that touch, even when the finger
		// leaves it. The up reaches it only through onClick, when the touch was a click, so a
		// scroll never clicks it.
		if(pSceneTouchEvent.isActionDown()) {
			downElement = findClickedElement(pTouchAreaLocalX, pTouchAreaLocalY);
		} else if(pSceneTouchEvent.isActionUp()) {
			downElement = null;
		}
		delegateTouchEvent(downElement, pSceneTouchEvent);
		
		return true;
	}
	
	@Override
	public void onClick(ScrollClickDetector pClickDetector, TouchEvent pSceneTouchEvent) {
		delegateTouchEvent(downElement, pSceneTouchEvent);
    }

	@Override
	public void onScrollStarted(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
	}

	@Override
	public void onScroll(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) {
		// Only the vertical distance scrolls; the start callback is empty, so only these deltas
		// move the list.
		updateScrollPosition(pDistanceY, true);
	}
	
	private void updateScrollPosition(float pDistance, boolean notifyAboutChange) {
		float prevY = currentY;
		// Clamps to [min(0, height - elementsHeight), 0]. For a height of 500 and content of 1200,
		// -650 plus -100 becomes -700. Content shorter than the view stays at 0.
		currentY = Math.max(Math.min(0, height-elementsHeight), Math.min(0, currentY + pDistance));
		if(notifyAboutChange) {
			notifyAboutVisibilityChange(-prevY, -currentY);
		}
		scrollEntity.setPosition(0, currentY);
		
		if(scrollbar != null) {
			updateScrollbarPosition();
		}
	}
	
	/**
	 * prevY and newY are top-of-viewport offsets into the content. Scrolling further into the
	 * content drops elements whose bottom is above newY and adds elements whose top is within newY
	 * + height; scrolling back reverses this. Neither index moves past the list bounds.
	 */
	private void notifyAboutVisibilityChange(float prevY, float newY) {
		if(prevY < newY) {			
			while(firstVisibleElementIndex + 1 < elements.size() &&
					elements.get(firstVisibleElementIndex).getY() + elements.get(firstVisibleElementIndex).getHeight() < newY) {
				elements.get(firstVisibleElementIndex).onVisibilityChanged(false);
				firstVisibleElementIndex++;
			}
			while(lastVisibleElementIndex + 1 < elements.size() &&
					elements.get(lastVisibleElementIndex + 1).getY() <= newY + height) {
				elements.get(lastVisibleElementIndex + 1).onVisibilityChanged(true);
				lastVisibleElementIndex++;
			}
		} else if(prevY > newY) {			
			while(lastVisibleElementIndex > 0 && 
					elements.get(lastVisibleElementIndex).getY() > newY + height) {
				elements.get(lastVisibleElementIndex).onVisibilityChanged(false);
				lastVisibleElementIndex--;
			}
			
			while(firstVisibleElementIndex > 0 &&
					elements.get(firstVisibleElementIndex - 1).getY() + elements.get(firstVisibleElementIndex - 1).getHeight() >= newY) {
				elements.get(firstVisibleElementIndex - 1).onVisibilityChanged(true);
				firstVisibleElementIndex--;
			}
		}
	}

	@Override
	public void onScrollFinished(ScrollDetector pScollDetector,	int pPointerID, float pDistanceX, float pDistanceY) {
	}

	/**
	 * Coordinates are list-local; onManagedDraw adds the list's position.
	 */
	public void setClippedArea(float clipX, float clipY, float clipWidth, float clipHeight) {
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
	}
	
	/**
	 * Adds up the offsets of the entity and its ancestors, skipping the root ancestor's own
	 * offset.
	 */
	private PointF localToGlobal(IEntity pEntity){
			
		float x = pEntity.getX();
		float y = pEntity.getY();
		IEntity parent = pEntity.getParent();
		while(parent != null && parent.getParent() != null){
			x+=parent.getX();
			y+=parent.getY();
			parent = parent.getParent();
		}
		return new PointF(x, y);
    }
	
	@Override
	protected void onManagedDraw(GLState pGLState, Camera pCamera) {

		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

		final PointF pos = localToGlobal(this);

		// Flips to glScissor's bottom-origin pixel space: bottom = CAMERA_HEIGHT - y - clipY -
		// clipHeight, scaled by the screen ratios.
		GLES20.glScissor(Math.round((clipX + pos.x) * screenRatioX), Math.round((PausableGameActivity.CAMERA_HEIGHT - pos.y - clipY - clipHeight) * screenRatioY), Math
				.round(clipWidth * screenRatioX), Math
				.round(clipHeight * screenRatioY));
		super.onManagedDraw(pGLState, pCamera);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}
