/*
 * Callback for objects that refresh their shown text when the app language changes.
 */
package com.mobile.bizo.fiszki;

public interface Localizable {
    public void onLanguageChanged(String previousLanguage, String currentLanguage);
}
