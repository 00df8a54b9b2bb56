package com.mobile.bizo.fiszki;

/**
 * The level between MainActivity and the social-login activities. It adds nothing of its own.
 */
public abstract class BatchActivity extends GooglePlusActivity {
}
