/*
 * Moves an entity along Y from fromY to toY while fading it out, both over the same duration, and
 * reports start and finish to the listener passed in.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;

public class FadingEntityModifier extends ParallelEntityModifier {

  public FadingEntityModifier(float fromY, float toY, final float duration, IEntityModifier.IEntityModifierListener listener) {
    super(listener, new MoveYModifier(duration, fromY, toY), new FadeOutModifier(duration));
  }

}
