/*
 * Draws a fixed-size, dark, translucent rectangle with left- and top-aligned, word-wrapped text
 * over it, both at the entity's own origin. getWidth and getHeight report the box size, not the
 * text's.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.text.AutoWrap;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class TextBox extends Entity {

  private Rectangle box;
  private AligningLimitedText text;
  private float width;
  private float height;

  public TextBox(float x, float y, float width, float height, Font textFont, float textScaling,
      int maxTextLenght,
      VertexBufferObjectManager vbo) {
    super(x, y);

    this.width = width;
    this.height = height;

    box = new Rectangle(0, 0, width, height, vbo);
    // RGB 0.165 each with alpha 0.75: dark grey, three quarters opaque.
    box.setColor(0.165f, 0.165f, 0.165f, 0.75f);

    attachChild(box);

    text = new AligningLimitedText(0, 0, textFont, textScaling, " ", maxTextLenght, HorizontalAlign.LEFT,
        VerticalAlign.TOP, vbo);
    text.setAutoWrap(AutoWrap.WORDS);
    // The wrap width is the box width divided by textScaling; for example, width 300 at scaling
    // 1.5 gives a wrap width of 200.
    text.setAutoWrapWidth(width / textScaling);

    attachChild(text);

  }

  public void setText(String textString) {
    text.setText(textString);
  }

  public void setText(int textValue) {
    text.setText(String.valueOf(textValue));
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }
}
