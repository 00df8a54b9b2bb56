/*
 * A text entity that keeps a fixed anchor point and places its unscaled bounds left, center or
 * right, and top, center or bottom, of that point. It realigns at construction, on every setText
 * while unlocked, and in setConstantPos.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class AligningText extends Text {
   /**
    * Anchor point. The actual position is derived from it in align.
    */
   private float constantX;
   private float constantY;
   protected HorizontalAlign horizontalAlignment;
   protected VerticalAlign verticalAlignment;
   /**
    * When true, setText keeps the current position instead of realigning.
    */
   protected boolean locked;

   public AligningText(float centerX, float centerY, IFont pFont, float pScale, CharSequence pText, int pCharactersMaximum, HorizontalAlign pAlignment, VerticalAlign verticalAlign, VertexBufferObjectManager pVertexBufferObjectManager) {
      // Created at the origin; align below computes the real position once the scale and
      // alignments are set.
      super(0, 0, pFont, pText, pCharactersMaximum, pVertexBufferObjectManager);
      constantX = centerX;
      constantY = centerY;
      this.horizontalAlignment = pAlignment;
      this.verticalAlignment = verticalAlign;
      setScale(pScale);

      align();
   }

   public boolean isLocked() {
      return locked;
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }

   /**
    * Uses unscaled getWidth and getHeight. For example, CENTER with constantX 100 and width 40
    * gives x 80. A null alignment leaves the anchor as the top-left corner on that axis.
    */
   protected void align() {
      float newX = constantX;
      float newY = constantY;

      if(horizontalAlignment != null){
         switch(horizontalAlignment){
         case LEFT:
            newX = constantX;
            break;
         case CENTER:
            newX = constantX - (getWidth() / 2);
            break;
         case RIGHT:
            newX = constantX - getWidth();
            break;
         }
      }
      if(verticalAlignment != null){
         switch(verticalAlignment){
         case TOP:
            newY = constantY;
            break;
         case CENTER:
            newY = constantY - (getHeight() / 2);
            break;
         case BOTTOM:
            newY = constantY - getHeight();
            break;
         }
      }

      setPosition(newX, newY);
   }

   @Override
   public void setText(CharSequence pText) {
      super.setText(pText);
      if(locked == false){
         align();
      }
   }

   public void setText(int number) {
      setText(String.valueOf(number));
   }

   public void setConstantPos(float x, float y) {
      this.constantX = x;
      this.constantY = y;
      align();
   }
}
