// Stand-in for the Facebook SDK 3.x's LoginButton widget: a plain Button that shows its private loginText label once attached.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Clicking starts no login, unlike the SDK's button.
 */
public class LoginButton extends Button {
    private String loginText;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loginText != null) setText(loginText);
    }
}
