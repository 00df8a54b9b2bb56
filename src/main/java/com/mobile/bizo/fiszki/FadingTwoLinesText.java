/*
 * Two centred text lines shown as a moving, fading message that can be reused. setFadingParameters
 * must be called first. show then re-attaches the entity under the given parent on the update
 * thread, keeps it invisible until the fade modifier starts, and detaches it again when the
 * modifier finishes. The caller's listener receives both the start and the finish event.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class FadingTwoLinesText extends Entity {

  /**
   * Both lines are centred on this x, whatever pX and pWidth are.
   */
  private static final float TEXTS_CENTER_X = 400;

  private AligningLimitedText firstText;
  private AligningLimitedText secondText;

  private MainActivity mainActivity;

  private FadingEntityModifier fadingEntityModifier;
  private IEntityModifier.IEntityModifierListener listener;

  public FadingTwoLinesText(float pX, float pY, float pWidth, float secondTextPaddingTop, int color, MainActivity mainActivity) {
    super(pX, pY);

    this.mainActivity = mainActivity;
    // The font size scales with width: pWidth 800 gives 20.
    float fontSize = pWidth / 40;

    this.firstText = new AligningLimitedText(TEXTS_CENTER_X,
                                             240f,
                                             mainActivity.getFont(),
                                             fontSize,
                                             " ",
                                             color,
                                             HorizontalAlign.CENTER,
                                             VerticalAlign.CENTER,
                                             mainActivity.getVertexBufferObjectManager());
    this.attachChild(this.firstText);

    // The second line sits secondTextPaddingTop below the first, which is fixed at y 240.
    this.secondText = new AligningLimitedText(TEXTS_CENTER_X,
                                              240f + secondTextPaddingTop,
                                              mainActivity.getFont(),
                                              fontSize,
                                              " ",
                                              color,
                                              HorizontalAlign.CENTER,
                                              VerticalAlign.CENTER,
                                              mainActivity.getVertexBufferObjectManager());
    this.attachChild(this.secondText);
  }

  public void setFadingParameters(float fromY, float toY, final float duration) {
    // Replaces any earlier modifier; listeners are added in each show call, so none is given here.
    this.fadingEntityModifier = new FadingEntityModifier(fromY, toY, duration, null);
  }

  public void setFirstText(String text) {
    this.firstText.setText(text);
  }

  public void setSecondText(String text) {
    this.secondText.setText(text);
  }

  public void setFirstTextColor(Color color) {
    this.firstText.setColor(color);
  }

  public void setSecondTextColor(Color color) {
    this.secondText.setColor(color);
  }

  public void setTextsColor(Color color) {
    this.setFirstTextColor(color);
    this.setSecondTextColor(color);
  }

  // remember to set fading parameters before show
  public void show(final IEntity parent, final IEntityModifier.IEntityModifierListener listener) {
    // Without fading parameters, show does nothing.
    if (this.fadingEntityModifier != null) {
      // The previous wrapper is removed so repeated shows don't stack listeners; reset
      // lets the same modifier run again from the start.
      this.fadingEntityModifier.removeModifierListener(this.listener);
      this.fadingEntityModifier.reset();
      this.listener = new IEntityModifier.IEntityModifierListener() {
        @Override
        public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
          // Inside this wrapper, listener is the show parameter, which shadows the field holding
          // the wrapper itself.
          if (listener != null) {
            listener.onModifierStarted(pModifier, pItem);
          }
          
          FadingTwoLinesText.this.setVisible(true);
        }

        @Override
        public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
          if (listener != null) {
            listener.onModifierFinished(pModifier, pItem);
          }
          
          FadingTwoLinesText.this.hide();
        }
      };
      this.fadingEntityModifier.addModifierListener(this.listener);

      // The entity stays invisible until onModifierStarted, so it is not seen before the
      // reparenting and the fade begin.
      this.setVisible(false);
      this.mainActivity.runOnUpdateThread(new Runnable() {
        @Override
        public void run() {
          // Detaching first lets the same entity be shown under a different parent each time.
          FadingTwoLinesText.this.detachSelf();
          parent.attachChild(FadingTwoLinesText.this);
        }
      });
      this.registerEntityModifier(this.fadingEntityModifier);
    }
  }

  /**
   * On the update thread, detaches the entity and drops its modifiers; the field still holds the
   * fade, so the next show resets it and registers it again.
   */
  public void hide() {
    this.mainActivity.runOnUpdateThread(new Runnable() {
      @Override
      public void run() {
        FadingTwoLinesText.this.detachSelf();
        FadingTwoLinesText.this.clearEntityModifiers();
      }
    }, false);
  }

}
