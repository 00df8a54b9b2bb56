/*
 * Shows a scene with a pulsing, localized tap-to-start text and reports each touch-down to a
 * listener. The text fades out and back in over one second each, in a loop. hide resets that
 * animation and leaves the scene on the update thread. The text is set at construction and again
 * whenever the language changes.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class TapToStartScene extends Scene implements IOnSceneTouchListener, Localizable {

  public interface TapToStartListener {
    public void onTap();
  }

  private MainActivity mainActivity;
  private AligningLimitedText startText;
  /**
   * One loop instance is shared for the scene's whole life; hide resets it so the next showing
   * starts the cycle from its beginning.
   */
  private IEntityModifier textModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(1),
      new FadeInModifier(1)));
  private TapToStartListener listener;

  public TapToStartScene(Font font, VertexBufferObjectManager vertexBufferObjectManager, MainActivity mainActivity) {
    this.mainActivity = mainActivity;
    // The scene draws no background of its own.
    setBackgroundEnabled(false);

    setOnSceneTouchListener(this);
    // Created with a one-space placeholder, centred at 400, 240 and limited to 100 characters; the
    // real text is set at the end of the constructor.
    startText = new AligningLimitedText(400, 240, font, 1, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER,
        vertexBufferObjectManager);
    startText.setMaxSize(640, 96);
    startText.registerEntityModifier(textModifier);
    attachChild(startText);
    
    // Null is passed as the old language, since onLanguageChanged reads only the activity's
    // current strings.
    onLanguageChanged(null, mainActivity.getCurrentLanguage());
  }
  
  public void setListener(TapToStartListener listener) {
    this.listener = listener;
  }
  
  public void setTextColor(Color color) {
    startText.setColor(color);
  }

  @Override
  public boolean onSceneTouchEvent(Scene pScene, TouchEvent event) {
    if (event.isActionDown()) {
      // The listener is read once into a local, so a concurrent setListener cannot null it between
      // the check and the call.
      TapToStartListener listener = this.listener;
      if (listener != null) {
        listener.onTap();
      }
    }
    // Returns true for every touch, including moves and ups, so the scene consumes them all.
    return true;
  }

  public void hide() {
    // Posted so the modifier reset and the back call run on the engine's update thread rather than
    // the caller's.
    mainActivity.runOnUpdateThread(new Runnable() {
        @Override
        public void run() {
          textModifier.reset();
          TapToStartScene.this.back();
        }
    });
  }

  @Override
  public void onLanguageChanged(String oldLanguage, String newLanguage) {
    startText.setText(mainActivity.getString("tap_to_start_text"));
  }
}
