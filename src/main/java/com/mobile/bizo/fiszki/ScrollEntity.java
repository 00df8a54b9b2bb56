/*
 * Shows pages side by side on an inner layer that the user drags horizontally with one pointer,
 * then animates the layer to a page when the pointer is released, clipping drawing to the page
 * rectangle with GL scissoring. A down gesture enters initScrolling. A move beyond
 * minimumTouchLengthToSlide switches to sliding, and the layer then follows the finger. An up or
 * cancel goes through finishScrolling, which picks the current, next or previous page and hands it
 * to moveToPage. moveToPage drives a single reused MoveXModifier and reports progress to the
 * optional listener. setScreenRatios must be called before drawing so the scissor box is sized in
 * pixels.
 */
package com.mobile.bizo.fiszki;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.view.MotionEvent;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.list.SmartList;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public class ScrollEntity extends Rectangle {

	private Entity movableLayer;

	/**
	 * Page order is page numbering. Each page's x is set by updatePages, not by the caller.
	 */
	private SmartList<IAreaShape> pages = new SmartList<IAreaShape>();
	private int currentPage;
	/**
	 * Set by setEaseFunction so the next moveToPage rebuilds the modifier, because
	 * MoveXModifier.reset here takes only duration and start and end values.
	 */
	private boolean isEaseFunctionDirty = false;
	private static final float SLIDE_DURATION_DEFAULT = 0.3f;
	private float pageWidth;
	private float pageHeight;

	private IModifier.IModifierListener<IEntity> moveXModifierListener;
	/**
	 * Subtracted from pageWidth to get the step between pages, so a positive offset makes
	 * neighbouring pages overlap.
	 */
	private float offset;
	/**
	 * X where the current measurement starts. It is moved to the finger when sliding begins, so
	 * the slide threshold is not added as a jump.
	 */
	private float startSwipe;
	private float minimumTouchLengthToSlide;
	private float minimumTouchLengthToChagePage;
	private static final float MINIMUM_TOUCH_LENGTH_TO_SLIDE_DEFAULT = 30;
	private static final float MINIMUM_TOUCH_LENGTH_TO_CHANGE_PAGE_DEFAULT = 100;

	/** Determines if the element is moved by the user */
	private enum ScrollState {
		IDLE, SLIDING, NONE
	}

	/**
	 * Both stay 0 until setScreenRatios, which makes the scissor box zero-sized.
	 */
	private float screenRatioX;
	private float screenRatioY;

	private IOnScrollEntityListener onScrollEntityListener;

	private MoveXModifier moveXModifier;

	private ScrollState scrollState;

	/**
	 * -1 means no pointer currently owns the gesture.
	 */
	private int touchPointerID = -1;

	/**
	 * Layer x when the gesture started; while sliding, the layer sits at lastX plus the finger
	 * movement.
	 */
	private float lastX;

	private IEaseFunction easeFunction;

	/**
	 * The rectangle is transparent, so only pages show. Pages are children of movableLayer, so
	 * moving that one entity scrolls all of them.
	 */
	public ScrollEntity(float pX, float pY, float pWidth, float pHeight,
			float minimumTouchLengthToSlide, float minimumTouchLengthToChagePage, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pVertexBufferObjectManager);
		setColor(Color.TRANSPARENT);

		pageWidth = pWidth;
		pageHeight = pHeight;
		this.minimumTouchLengthToSlide = minimumTouchLengthToSlide;
		this.minimumTouchLengthToChagePage  = minimumTouchLengthToChagePage;
		easeFunction = EaseLinear.getInstance();
		movableLayer = new Entity();
		attachChild(movableLayer);
		currentPage = 0;
	}

	public ScrollEntity(float pX, float pY, float pWidth, float pHeight,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY,pWidth, pHeight, MINIMUM_TOUCH_LENGTH_TO_SLIDE_DEFAULT, MINIMUM_TOUCH_LENGTH_TO_CHANGE_PAGE_DEFAULT, pVertexBufferObjectManager);
	}

	/**
	 * Must be set otherwise scissoring is not started correctly.
	 */
	public void setScreenRatios(float screenRatioX, float screenRatioY) {
		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;
	}

	public int getPagesCount() {
		return pages.size();
	}

	public float getPageWidth() {
		return pageWidth;
	}

	public float getPageHeight() {
		return pageHeight;
	}

	public void registerScrollEntityListener(
			IOnScrollEntityListener onScrollEntityListener) {
		this.onScrollEntityListener = onScrollEntityListener;
	}

	/**
	 * Sets type of easing function which is applied on slide motion.
	 */
	public void setEaseFunction(IEaseFunction easeFunction) {
		this.easeFunction = easeFunction;
		isEaseFunctionDirty = true;
	}

	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}

	public void setPageHeight(float pageHeight) {
		this.pageHeight = pageHeight;
	}

	public void setOffset(float offset) {
		this.offset = offset;
	}

	public void setMinimumLengthToSlide(float minimumLength) {
		minimumTouchLengthToSlide = minimumLength;
	}

	public void setMinimumLengthToChangePage(float minimumLength) {
		minimumTouchLengthToChagePage = minimumLength;
	}
	
	public boolean isFirstPage(IAreaShape page) {
		if(pages.getFirst().equals(page)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isLastPage(IAreaShape page) {
		if(pages.getLast().equals(page)) {
			return true;
		} else {
			return false;
		}
	}

	public IAreaShape getCurrentPage() {
		return pages.get(currentPage);
	}
	
	public int getCurrentPageNumber() {
		return currentPage;
	}

	/**
	 * Only one pointer drives the gesture. An up or cancel from the owner (or when no one owns it)
	 * releases ownership. A down or move from another pointer is swallowed. Any other action also
	 * returns true early.
	 */
	@Override
	public boolean onAreaTouched(TouchEvent pTouchEvent,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {

		final int pointerID = pTouchEvent.getPointerID();

		if ((pointerID == touchPointerID || touchPointerID == -1)
				&& (pTouchEvent.isActionCancel() || pTouchEvent.isActionUp())) {
			touchPointerID = -1;
		} else if (pTouchEvent.isActionDown() || pTouchEvent.isActionMove()) {
			if(touchPointerID != -1 && touchPointerID != pointerID) {
				// Second pointer - ignore
				return true;
			}
			
			touchPointerID = pointerID;
		} else {
			return true;
		}

		switch (pTouchEvent.getAction()) {

		case MotionEvent.ACTION_DOWN:
			initScrolling(pTouchAreaLocalX);
			return true;

		case MotionEvent.ACTION_MOVE:

			// Threshold example with the default 30: down at x=100; a move to 125 stays IDLE, a
			// move to 131 starts SLIDING and resets startSwipe to 131.
			if (scrollState == ScrollState.IDLE) {
				if (Math.abs(pTouchAreaLocalX - startSwipe) >= minimumTouchLengthToSlide) {
					scrollState = ScrollState.SLIDING;
					startSwipe = pTouchAreaLocalX;
				}

				return true;
			} else if (scrollState == ScrollState.SLIDING) {

				final float movement = pTouchAreaLocalX - startSwipe;

				// Lets the layer overshoot by half a page at each end. With width 400, offset 0
				// and 3 pages, x is clamped to [-1000, 200].
				movableLayer.setX(Math.max(
						positionForPageWithNumber(getPagesCount() - 1) - pageWidth / 2,
						Math.min(pageWidth / 2, lastX + movement)));

				return true;

			} else if (scrollState == ScrollState.NONE) {

				// A move after finishScrolling without a new down starts a fresh gesture here.
				initScrolling(pTouchAreaLocalX);
				return true;
			} else {
				return false;
			}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Returns true only if a slide happened, so a plain tap is reported as not handled.
			return finishScrolling(pTouchAreaLocalX);
		default:
			return false;
		}
	}

	
	private void initScrolling(float pTouchAreaLocalX) {
		startSwipe = pTouchAreaLocalX;
		lastX = movableLayer.getX();
		scrollState = ScrollState.IDLE;
		
		if(onScrollEntityListener != null) {
			onScrollEntityListener.onScrollingStarted();
		}
	}

	/**
	 * Movement is counted from where sliding began, not from the down point. With the default 100,
	 * a movement of -120 on page 0 of 3 goes to page 1. A movement of -80 keeps page 0, but
	 * moveToPage still animates the layer back into place.
	 */
	private boolean finishScrolling(float pTouchAreaLocalX) {
		boolean wasSliding = scrollState == ScrollState.SLIDING;
		int nextPage;
		if(wasSliding) {
			nextPage = currentPage;
			final float movement = pTouchAreaLocalX - startSwipe;
			
			if (Math.abs(movement) >= minimumTouchLengthToChagePage) {
			
				if (movement < 0 && nextPage < pages.size() - 1) {
					nextPage++;
				} else if (movement > 0 && nextPage > 0) {
					nextPage--;
				}
			}
			
			moveToPage(nextPage);
		}
		// Runs for taps too, so onScrollingFinished always pairs with the onScrollingStarted from
		// initScrolling.
		scrollState = ScrollState.NONE;
		
		if(onScrollEntityListener != null) {
			onScrollEntityListener.onScrollingFinished();
		}
		
		return wasSliding;
	}

	/**
	 * Checks if pointer taps this element.
	 */
	public boolean isTouched() {
		return touchPointerID != -1;
	}

	/**
	 * Page i goes to x = i * (pageWidth - offset); with width 400 and offset 20 that gives 0, 380,
	 * 760. setPageWidth and setOffset do not call this, so call it after changing them.
	 */
	public void updatePages() {
		int counter = 0;

		for (IAreaShape element : pages) {

			element.setPosition(counter * (pageWidth - offset), 0);
			counter++;
		}
	}

	public void addPage(IAreaShape pPage) {
		pages.add(pPage);

		movableLayer.attachChild(pPage);
		updatePages();
	}
	
	public void addPage(IAreaShape pPage, int pPosition) {
		pages.add(pPosition, pPage);

		movableLayer.attachChild(pPage);
		updatePages();
	}
	
	public void removePage(IAreaShape pPage) {
		movableLayer.detachChild(pPage);
		pages.remove(pPage);
		
		updatePages();
		// Keeps currentPage within the shrunken list, then animates the layer there.
		currentPage = Math.min(currentPage, pages.size() - 1);
		moveToPage(currentPage);
	}
	
	/**
	 * Numbers at or beyond the page count are ignored.
	 */
	void removePageWithNumber(IAreaShape pPage, int pPageNumber) {
		if(pPageNumber < pages.size()) {
			removePage(pages.get(pPageNumber));
		}
	}

	/**
	 * Only numbers at or above the page count throw. The modifier is not auto-unregistered, so one
	 * instance can be reset for every move, sliding from the layer's current x to the target over
	 * 0.3 s.
	 */
	private void moveToPage(int pPageNumber) {
		if(pPageNumber >= pages.size()) {
			throw new IndexOutOfBoundsException("moveToPage: " + pPageNumber + " - wrong page number, out of bounds.");
		}
		currentPage = pPageNumber;

		final float futureX = positionForPageWithNumber(pPageNumber);

		if (isEaseFunctionDirty) {
			if (moveXModifier != null) {
				if (moveXModifierListener != null) {
					moveXModifier.removeModifierListener(moveXModifierListener);
				}
				unregisterEntityModifier(moveXModifier);
				moveXModifierListener = null;
				moveXModifier = null;
			}
			isEaseFunctionDirty = false;
		}
		if (moveXModifier == null) {
			moveXModifier = new MoveXModifier(SLIDE_DURATION_DEFAULT,
					movableLayer.getX(), futureX, easeFunction);
			moveXModifier.setAutoUnregisterWhenFinished(false);
			movableLayer.registerEntityModifier(moveXModifier);
		} else {
			moveXModifier.reset(SLIDE_DURATION_DEFAULT, movableLayer.getX(),
					futureX);
		}

		// The modifier listener is created only once a scroll listener exists. It reads
		// currentPage when each callback fires, not when the move was requested.
		if (onScrollEntityListener == null) {
			return;
		}
		if (moveXModifierListener == null) {
			moveXModifierListener = new IModifier.IModifierListener<IEntity>() {

				@Override
				public void onModifierStarted(
						IModifier<IEntity> pModifier, IEntity pItem) {
					onScrollEntityListener.onMoveToPageStarted(currentPage);

				}

				@Override
				public void onModifierFinished(
						IModifier<IEntity> pModifier, IEntity pItem) {
					onScrollEntityListener.onMoveToPageFinished(currentPage);
				}
			};
			moveXModifier.addModifierListener(moveXModifierListener);
		}
	}
	
	/**
	 * Jumps without animation and without listener callbacks. A modifier still running would keep
	 * setting x afterwards.
	 */
	public void selectPage(int pPageNumber) {
		if(pPageNumber >= pages.size()) {
			throw new IndexOutOfBoundsException("selectPage: " + pPageNumber + " - wrong page number, out of bounds.");
		}
		movableLayer.setX(positionForPageWithNumber(pPageNumber));
		currentPage = pPageNumber;
	}
	
	/**
	 * @return Position of movableLayer when currentPage == pPageNumber.
	 */
	public float positionForPageWithNumber(int pPageNumber) {
		// Example: page 2 with width 400 and offset 20 gives -760.
		return pPageNumber * (pageWidth - offset) * -1;
	}
	
	/**
	 * @return pageNumber, where pPosition is between beginning and end of page, or the least one if between pages.
	 */
	public int pageNumberForPosition(float pPosition) {
		// Rounds to the nearest page, with exact halves going down. With step 400: -500 → 1.25,
		// ceil 2, diff .75, page 1. -700 → 1.75, diff .25, page 2. -600 → 1.5, diff .5, page 1.
		// The result is then clamped to 0..count-1.
		float pagePositionFloat = -1.0f * pPosition / (pageWidth - offset); //pageNumber is determined with offset, so remove them first
		int pageLowerPos = (int)Math.ceil(pagePositionFloat);
		float diff = pageLowerPos - pagePositionFloat;
		pageLowerPos = Math.max(0, (diff >= 0.5f) ? pageLowerPos - 1 : pageLowerPos);
		pageLowerPos = Math.min(pages.size() - 1, pageLowerPos);
		
		return pageLowerPos;
	}

	public void moveToNextPage() {
		final int pagesSize = pages.size();
		if (currentPage + 1 < pagesSize) {
			// The pre-increment is redundant but harmless, since moveToPage sets currentPage
			// again.
			moveToPage(++currentPage);
		}
	}

	public void moveToPreviousPage() {
		if (currentPage > 0) {
			moveToPage(--currentPage);
		}
	}

	/**
	 * Removes from the end so the indices still to be removed stay valid. currentPage and the
	 * layer position are left unchanged.
	 */
	public void clearPages() {
		for (int i = pages.size() - 1; i >= 0; --i) {
			movableLayer.detachChild(pages.remove(i));
		}
	}

	/**
	 * Adds up the offsets of the entity and its ancestors, skipping the root ancestor's own
	 * offset. Scale and rotation are ignored.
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

		// glScissor counts y from the bottom in pixels while scene y grows downward, hence
		// CAMERA_HEIGHT - y - pageHeight. With a camera height of 800, y 100, page height 300 and
		// ratio 1, the box starts at 400.
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);

		final PointF pos = localToGlobal(this);

		GLES20.glScissor(Math.round(pos.x * screenRatioX), Math.round((PausableGameActivity.CAMERA_HEIGHT - pos.y - pageHeight) * screenRatioY), Math
				.round(pageWidth * screenRatioX), Math
				.round(pageHeight * screenRatioY));
		super.onManagedDraw(pGLState, pCamera);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	public interface IOnScrollEntityListener {
		public void onMoveToPageStarted(int currentPage);

		public void onMoveToPageFinished(int currentPage);
		public void onScrollingStarted();
		public void onScrollingFinished();
	}
}
