/*
 * A text that shrinks itself to fit a maximum box while staying anchored at its constant point.
 * When unlocked, setText restores the base scale, sets the text and measures the scaled size. If
 * either dimension exceeds its limit, it scales down by the smaller ratio, never below baseScale
 * times minScale, and realigns. Limits start unbounded, so nothing shrinks until setMaxSize or a
 * max setter is used.
 */
package com.mobile.bizo.fiszki;

import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class AligningLimitedText extends AligningText {
   /**
    * Float.MIN_NORMAL makes the lower bound effectively zero until setMinScale is called.
    */
   protected float minScale = Float.MIN_NORMAL;
   protected float maxWidth = Float.MAX_VALUE;
   protected float maxHeight = Float.MAX_VALUE;
   /**
    * Restored before each measurement, so shrinking does not compound across successive setText
    * calls.
    */
   protected float baseScale;

   public AligningLimitedText(float centerX, float centerY, IFont pFont, float baseScale, CharSequence pText, int pCharactersMaximum, HorizontalAlign pAlignment, VerticalAlign verticalAlign, VertexBufferObjectManager pVertexBufferObjectManager) {
      super(centerX, centerY, pFont, baseScale, pText, pCharactersMaximum, pAlignment, verticalAlign, pVertexBufferObjectManager);

      this.baseScale = baseScale;
   }

   public float getDefaultScale() {
      return baseScale;
   }

   public void setDefaultScale(float defaultScale) {
      this.baseScale = defaultScale;
   }

   public float getMinScale() {
      return minScale;
   }

   public void setMinScale(float minScale) {
      this.minScale = minScale;
   }

   public float getMaxWidth() {
      return maxWidth;
   }

   public void setMaxWidth(float maxWidth) {
      // Changing a limit only realigns. The current scale is rechecked only at the next setText.
      setMaxSize(maxWidth, maxHeight);
   }

   public float getMaxHeight() {
      return maxHeight;
   }

   public void setMaxHeight(float maxHeight) {
      setMaxSize(maxWidth, maxHeight);
   }

   public void setMaxSize(float maxWidth, float maxHeight) {
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      align();
   }

   /**
    * Puts the scale center on the aligned edge or middle, so shrinking keeps the anchored side in
    * place. For example, RIGHT uses the full width, so the right edge stays fixed.
    */
   private void setProperScaleCenter() {
      if(horizontalAlignment != null){
         switch(horizontalAlignment){
         case LEFT:
            setScaleCenterX(0);
            break;
         case CENTER:
            setScaleCenterX(getWidth() / 2);
            break;
         case RIGHT:
            setScaleCenterX(getWidth());
            break;
         }
      }
      if(verticalAlignment != null){
         switch(verticalAlignment){
         case TOP:
            setScaleCenterY(0);
            break;
         case CENTER:
            setScaleCenterY(getHeight() / 2);
            break;
         case BOTTOM:
            setScaleCenterY(getHeight());
            break;
         }
      }
   }

   @Override
	public void setText(CharSequence pText){
	   if(locked == false) {
         setScale(baseScale);
     
         super.setText(pText);
     
         // Example: maxWidth 200, scaled width 400, height within its limit gives ratioX 0.5 and
         // scale baseScale × 0.5. With minScale 0.6, 0.6 is used instead and the text still
         // overflows.
         float ratioY = maxHeight / getHeightScaled();
         float ratioX = maxWidth / getWidthScaled();
     
         final float minRatio = Math.min(ratioY, ratioX);
         
         setProperScaleCenter();
         // A ratio of 1 or more means the text fits; it is never enlarged past baseScale.
         if(minRatio < 1) {
             setScale(baseScale * Math.max(minScale, minRatio));
             align();
         }
	   }
	   else {
	      // While locked, the text changes without resetting the scale or realigning.
	      super.setText(pText);
	   }
   }
}
