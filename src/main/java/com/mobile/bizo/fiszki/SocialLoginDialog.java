/*
 * Shows a title-less alert dialog built from the social_login_dialog layout, holding a Facebook
 * button, a Google sign-in button and a guest button. The button fields are assigned only in
 * onCreate, so the getters and text setters need the dialog to have been created first.
 */
package com.mobile.bizo.fiszki;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

public class SocialLoginDialog extends AlertDialog {

  private FacebookLoginButton facebookButton;
  private SignInButton googlePlusButton;
  private Button guestButton;

  protected SocialLoginDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Create view
    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Inflated with no parent, so the root element's layout parameters are not resolved against a
    // container.
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.social_login_dialog, null);

    facebookButton = (FacebookLoginButton) layout.findViewById(R.id.facebook_button);
    googlePlusButton = (SignInButton) layout.findViewById(R.id.google_plus_button);
    guestButton = (Button) layout.findViewById(R.id.guest_button);

    // The view is set before super.onCreate so the dialog includes this layout when it builds its
    // content.
    this.setView(layout);
    
    // Must come before super.onCreate, since AlertDialog sets its content there and window
    // features cannot be requested after content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
  }

  /**
   * @return the facebookButton
   */
  public FacebookLoginButton getFacebookButton() {
    return facebookButton;
  }

  /**
   * @return the googlePlusButton
   */
  public SignInButton getGooglePlusButton() {
    return googlePlusButton;
  }

  /**
   * @return the guestButton
   */
  public Button getGuestButton() {
    return guestButton;
  }

  public void setFacebookButtonText(String text) {
    facebookButton.setLoginText(text);
  }

  public void setGooglePlusButtonText(String text) {
    // Search through children to find TextView that we can manipulate
    for (int i = 0; i < googlePlusButton.getChildCount(); i++) {
      if (googlePlusButton.getChildAt(i) instanceof TextView) {
        ((TextView) googlePlusButton.getChildAt(i)).setText(text);
        break;
      }
    }
  }

  public void setGuestButtonText(String text) {
    guestButton.setText(text);
  }
}
