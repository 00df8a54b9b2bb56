/*
 * A two-state toggle drawn by a tiled sprite attached at the origin of a transparent clickable
 * area. Every listener passed to setOnClickListener, including the one from the constructor, is
 * wrapped. A click on an enabled box first flips the checked flag and sprite tile, then calls the
 * caller's listener, which therefore sees the new state.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Checkbox extends ClickableRectangle {

    protected TiledSprite checkbox;
    protected boolean checked;

    public Checkbox(float x, float y, float width, float height,
            TiledTextureRegion textureRegion, VertexBufferObjectManager mRectangleVertexBufferObjectManager,
            OnClickListener onClickListener) {
        super(x, y, width, height, mRectangleVertexBufferObjectManager, null);
        checkbox = new TiledSprite(0, 0, textureRegion, mRectangleVertexBufferObjectManager);
        attachChild(checkbox);

        // Runs after the sprite exists, so the toggling wrapper is installed even when the given
        // listener is null.
        setOnClickListener(onClickListener);
    }

    public Checkbox(float x, float y, TiledTextureRegion textureRegion, VertexBufferObjectManager vertexBufferObjectManager, OnClickListener onClickListener) {
        // Sizes the clickable area to the first tile of the texture.
        this(x, y, textureRegion.getWidth(0), textureRegion.getHeight(0), textureRegion, vertexBufferObjectManager, onClickListener);
    }

    @Override
    public void setOnClickListener(final OnClickListener onClickListener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(ClickableRectangle pClickableRectangle, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // A disabled box ignores the click entirely: no toggle and no callback.
                if (isEnabled()) {
                    setChecked(!checked);

                    if (onClickListener != null) {
                        onClickListener.onClick(pClickableRectangle, pTouchAreaLocalX, pTouchAreaLocalY);
                    }
                }
            }
        });
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;

        // Tile 0 shows unchecked and tile 1 checked. With a single-tile texture only the flag
        // changes and the look stays the same.
        if (this.checkbox.getTileCount() > 1) {
            this.checkbox.setCurrentTileIndex(checked ? 1 : 0);
        }
    }
}
