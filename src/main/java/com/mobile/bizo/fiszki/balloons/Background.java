/*
 * Draws a backdrop sprite with cloud sprites attached as children, and drifts those clouds
 * leftward in endless loops. The constructor builds one cloud per texture and turns each texture's
 * factor into a pixel speed. startClouds gives every cloud a looping move, and stopClouds removes
 * those moves, so calling start again restarts cleanly.
 */
package com.mobile.bizo.fiszki.balloons;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class Background extends Sprite {

    private static final float MOVING_CLOUDS_BOTTOM_Y = 390f;
    private static final float MOVING_CLOUDS_TOP_Y = 90f;
    private static final float MOVING_CLOUDS_DISTANCE_X = 1600f;
    private static final float MOVING_CLOUDS_SPEED_X = 50f;

    /**
     * Keys are the cloud children and values are speeds in pixels per second, the texture factor
     * times 50, so a factor of 0.5 gives 25.
     */
    private Map<Sprite, Float> movingCloudsWithSpeedX = new HashMap();
    private Random random = new Random();

    public Background(float pX, float pY, ITextureRegion backgroundTexture, Map<TextureRegion, Float> movingCloudsTextures, VertexBufferObjectManager vboManager) {
        super(pX, pY, backgroundTexture, vboManager);

        for (Map.Entry<TextureRegion, Float> entry : movingCloudsTextures.entrySet()) {
            // Clouds begin at x 800, y 0 and stay there until startClouds runs.
            Sprite sprite = new Sprite(800, 0, entry.getKey(), vboManager);
            movingCloudsWithSpeedX.put(sprite, entry.getValue() * MOVING_CLOUDS_SPEED_X);
            attachChild(sprite);
        }
    }

    public void startClouds() {
        // Clearing first keeps a second call from stacking another loop on each cloud.
        stopClouds();
        for (Map.Entry<Sprite, Float> entry : movingCloudsWithSpeedX.entrySet()) {
            // This is the time for one 1600-pixel pass; at 25 pixels per second it is 64 seconds.
            final float duration = MOVING_CLOUDS_DISTANCE_X / entry.getValue();
            entry.getKey().registerEntityModifier(new LoopEntityModifier(new MoveByModifier(duration, -MOVING_CLOUDS_DISTANCE_X, 0, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierFinished(IModifier<IEntity> pDurationEntityModifier, IEntity pItem) {

                }

                @Override
                public void onModifierStarted(IModifier<IEntity> pDurationEntityModifier, IEntity entity) {
                    // At the start of each pass the cloud jumps to a random x in [800, 1000) and a
                    // random y from 90 up to 390 minus its height, so its bottom edge stays above
                    // 390.
                    entity.setX(800f + random.nextFloat() * 200f);
                    entity.setY(MOVING_CLOUDS_TOP_Y + random.nextFloat() * (MOVING_CLOUDS_BOTTOM_Y - MOVING_CLOUDS_TOP_Y - entry.getKey().getHeight()));
                }
            })));
        }
    }

    public void stopClouds() {
        for (Sprite sprite : movingCloudsWithSpeedX.keySet()) {
            sprite.clearEntityModifiers();
        }
    }
}
