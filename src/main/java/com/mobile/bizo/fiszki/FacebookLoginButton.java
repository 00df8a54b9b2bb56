/*
 * A Facebook SDK login button whose constructors all set a 14sp text size, and whose login label
 * can be replaced with a translated string.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.facebook.widget.LoginButton;

import java.lang.reflect.Field;

import org.andengine.util.debug.Debug;

public class FacebookLoginButton extends LoginButton {

  private String translatedloginText;

  public FacebookLoginButton(Context context) {
    super(context);

    this.setAppearance();
  }

  public FacebookLoginButton(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.setAppearance();
  }

  public FacebookLoginButton(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);

    this.setAppearance();
  }

  private void setAppearance() {
    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
  }

  public void setLoginText(String translatedloginText) {
    this.translatedloginText = translatedloginText;
    this.changeLoginTextUsingReflection();
  }

  /**
   * Writes the loginText field declared in the superclass through reflection; if the lookup or the
   * write throws, the error is logged and the label stays unchanged.
   */
  private void changeLoginTextUsingReflection() {
    try {
      Field field = this.getClass().getSuperclass().getDeclaredField("loginText");
      field.setAccessible(true);
      field.set(this, this.translatedloginText);
    } catch (Exception e) {
      Debug.e(e);
    }
  }
}
