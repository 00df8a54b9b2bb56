/*
 * Draws a list scrollbar as two AndEngine rectangles: a background strip of fixed height and a
 * thumb above it whose height and vertical position the list sets. Both share one x position and
 * the given width. The thumb starts white and one unit tall, the background transparent.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class SimpleListScrollbar extends ScrollableList.ListScrollbar {

  public static final float DEFAULT_WIDTH = 4f;
  
  private Rectangle scrollbar;
  private Rectangle scrollbarBackground;
  private float width;

  public SimpleListScrollbar(float width, float backgroungHeight, VertexBufferObjectManager manager) {
    super();
    this.width = width;
    scrollbar = new Rectangle(0, 0, width, 1, manager);
    setScrollbarColor(Color.WHITE);

    // The background takes the thumb's width so the two strips line up exactly.
    scrollbarBackground = new Rectangle(0, 0, scrollbar.getWidth(), backgroungHeight, manager);
    setScrollbarBackgroundColor(Color.TRANSPARENT);

    // The background is attached first so that it is drawn beneath the thumb.
    attachChild(scrollbarBackground);
    attachChild(scrollbar);
  }
  
  public SimpleListScrollbar(float backgroungHeight, VertexBufferObjectManager manager) {
    this(DEFAULT_WIDTH, backgroungHeight, manager);
  }

  @Override
  public void setScrollbarHeight(float height) {
    scrollbar.setHeight(height);
  }

  @Override
  public float getScrollbarWidth() {
    return width;
  }

  @Override
  public void setScrollbarPosX(float posX) {
    scrollbar.setX(posX);
    // Only x moves the background; setScrollbarPosY moves the thumb alone, so the background stays
    // at y 0 as the track.
    scrollbarBackground.setX(posX);
  }

  @Override
  public void setScrollbarPosY(float posY) {
    scrollbar.setY(posY);
  }

  public void setScrollbarColor(Color color) {
    scrollbar.setColor(color);
  }

  public void setScrollbarBackgroundColor(Color color) {
    scrollbarBackground.setColor(color);
  }
}
