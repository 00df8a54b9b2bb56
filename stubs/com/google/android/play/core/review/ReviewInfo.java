// Stand-in for Play Core's ReviewInfo (never obtained here: there is no Play Store).
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
