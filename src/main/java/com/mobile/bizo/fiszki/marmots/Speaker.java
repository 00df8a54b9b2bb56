/*
 * Speaker button that stays invisible, at scale and alpha 0, until show sets both to 1; hiding
 * sets both back to 0 and removes any scale and alpha modifier that is still registered.
 */
package com.mobile.bizo.fiszki.marmots;

import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Speaker extends ButtonSprite
{
	private ScaleModifier scaleModifier = new ScaleModifier(1, 1, 0);
	private AlphaModifier alphaModifier = new AlphaModifier(1, 1, 0);
	private ParallelEntityModifier modifier = new ParallelEntityModifier(scaleModifier, alphaModifier);

	public Speaker(float x, float y, ITiledTextureRegion tiledTextureRegion, VertexBufferObjectManager vertexBufferObjectManager)
	{
		super(x, y, tiledTextureRegion, vertexBufferObjectManager);
		modifier.setAutoUnregisterWhenFinished(true);
		// Created hidden, so a speaker appears only when the manager shows it after every queued
		// marmot has risen.
		hideInstantly();
	};

	public void show(float duration)
	{
		setScale(1);
		setAlpha(1);
	}

	public void hide(float duration)
	{
		hideInstantly();
	}

	public void hideInstantly()
	{
		// Removes any running modifier first so it cannot overwrite the zeroed scale and alpha.
		unregisterEntityModifier(modifier);
		setScale(0);
		setAlpha(0);
	}
}
