/*
 * Immutable pairing of an arbitrary object with a GameActivity game tag.
 */
package com.mobile.bizo.fiszki;

public class Tag {
  public final Object obj;
  public final GameActivity.GameTag gameTag;

  public Tag(Object obj, GameActivity.GameTag gameTag) {
    this.obj = obj;
    this.gameTag = gameTag;
  }
}
