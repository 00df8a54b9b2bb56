/*
 * Models one letter-carrying balloon that travels on a single Y move, reports its progress to a
 * listener, and can be burst with an animation. A balloon is reused: setStartParams fixes its
 * start point, end Y and speed, start shows it and registers the move, and either the move ending
 * or explode leads to stop, which parks it, hides it and marks it available again. Touches reach
 * the listener only while the move is running. save and load carry position and speed across a
 * restart, and load must be followed by start to resume.
 */
package com.mobile.bizo.fiszki.balloons;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.AligningLimitedText;

import java.io.Serializable;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.modifier.IModifier;

public class Balloon extends Entity {

    /**
     * Snapshot written by save and read by load; outside code can only read the letter.
     */
    public static class BalloonSave implements Serializable {
        private boolean available;
        private char letter;
        private float x;
        private float y;
        private float endY;
        private float speedY;

        public char getLetter() {
            return letter;
        }
    }

    /**
     * Holds a balloon's bounding rect in its parent's coordinates together with its speed, as read
     * by the arranger.
     */
    public static class BalloonInfo {
        final RectF pos;
        private float speedY;

        public BalloonInfo(RectF pos) {
            this.pos = pos;
        }

        public BalloonInfo(RectF pos, float speedY) {
            this.pos = pos;
            this.speedY = speedY;
        }

        public float getSpeedY() {
            return speedY;
        }

        public void setSpeedY(float speedY) {
            this.speedY = speedY;
        }

        @Override
        public String toString() {
            return "BalloonInfo, pos=" + pos + ", speedY=" + speedY;
        }
    }

    /**
     * Each color maps to a distinct index from 1 to 10, returned by
     * getCorrespondingAnswerTileIndex.
     */
    public enum BalloonColor {
        GREEN(1), BLUE(3), RED(4), ORANGE(5), YELLOW(6), LEMON(7), TURQUOISE(8), VIOLET(9), MAGENTA(10), PINK(2);

        private int correspondingAnswerTileIndex;

        private BalloonColor(int correspondingAnswerTileIndex) {
            this.correspondingAnswerTileIndex = correspondingAnswerTileIndex;
        }

        public int getCorrespondingAnswerTileIndex() {
            return correspondingAnswerTileIndex;
        }
    };

    public static interface BalloonStateListener {
        void onMoveStarted(Balloon balloon);

        void onMoveFinished(Balloon balloon);

        void onTouched(Balloon balloon);
    }

    /**
     * Start and end Y plus a speed in pixels per second define the move, and start derives the
     * move's duration from them.
     */
    private float startX, startY, endY, speedY;
    private MoveYModifier moveModifier;
    private BalloonColor color;

    private ButtonSprite balloon;
    private AnimatedSprite animation;
    private AnimatedSprite goodAnimation;
    private AnimatedSprite wrongAnimation;
    private AligningLimitedText letterText;

    /**
     * True only between start and stopMoving; it gates touch reports and feeds save.
     */
    private boolean moving;
    private BalloonStateListener listener;
    /**
     * True while the balloon is parked and free for reuse; setStartParams clears it and stop sets
     * it.
     */
    private boolean available;
    private char letter;

    private static final long ANIMATION_FRAME_DURATION = 200;
    private static final long POINTS_ANIMATION_FRAME_DURATION = 50;

    public Balloon(float pX, float pY, TextureRegion balloonTexture, TiledTextureRegion animationTexture, TiledTextureRegion goodAnimationTexture, TiledTextureRegion wrongAnimationTexture,
            IFont font, BalloonColor color, VertexBufferObjectManager vboManager) {
        super(pX, pY);

        this.color = color;

        balloon = new ButtonSprite(0, 0, balloonTexture, vboManager, new ButtonSprite.OnClickListener() {
            @Override
            public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
                // A balloon that is bursting or parked ignores taps because moving is already
                // false.
                if (listener != null && moving) {
                    listener.onTouched(Balloon.this);
                }
            }
        });
        attachChild(balloon);

        // The letter sits near the balloon's centre and is limited to 60 percent of the body's
        // width and height.
        letterText = new AligningLimitedText(balloon.getWidth() * 0.47f, balloon.getHeight() * 0.42f, font, 2f, "", 2, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
        letterText.setMaxSize(balloon.getWidth() * 0.6f, balloon.getHeight() * 0.6f);
        attachChild(letterText);

        // Each animation is centred on the body by offsetting half the size difference; a 100-wide
        // body and a 60-wide animation give x 20.
        animation = new AnimatedSprite((balloon.getWidth() - animationTexture.getWidth()) / 2f, (balloon.getHeight() - animationTexture.getHeight()) / 2f, animationTexture, vboManager);
        attachChild(animation);

        goodAnimation = new AnimatedSprite((balloon.getWidth() - goodAnimationTexture.getWidth()) / 2f, (balloon.getHeight() - goodAnimationTexture.getHeight()) / 2f, goodAnimationTexture, vboManager);
        attachChild(goodAnimation);
        wrongAnimation = new AnimatedSprite((balloon.getWidth() - wrongAnimationTexture.getWidth()) / 2f, (balloon.getHeight() - wrongAnimationTexture.getHeight()) / 2f, wrongAnimationTexture,
                vboManager);
        attachChild(wrongAnimation);

        // Duration and range here are placeholders; start resets the modifier with the real values
        // before every registration.
        moveModifier = new MoveYModifier(1, 0, 1, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pDurationEntityModifier, IEntity pItem) {
                if (listener != null) {
                    listener.onMoveStarted(Balloon.this);
                }
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pDurationEntityModifier, IEntity pItem) {
                if (listener != null) {
                    listener.onMoveFinished(Balloon.this);
                }
                // This runs after the listener, so the listener still sees the balloon in place;
                // inside stop, stopMoving skips the unregister because the modifier reports
                // finished.
                stop();
            }
        });

        // A new balloon begins hidden, parked and available.
        stop();
    }

    public float getWidth() {
        return balloon.getWidth();
    }

    public float getHeight() {
        return balloon.getHeight();
    }

    public ITouchArea getTouchArea() {
        return balloon;
    }

    public char getLetter() {
        return letter;
    }

    public boolean isAvailable() {
        return available;
    }

    public BalloonColor getBalloonColor() {
        return color;
    }

    public BalloonInfo getBalloonInfo() {
        // Builds a fresh rect on each call from the current position and the body sprite's size.
        return new BalloonInfo(new RectF(getX(), getY(), getX() + balloon.getWidth(), getY() + balloon.getHeight()), speedY);
    }

    public void setStartParams(float startX, float startY, float endY, float speedY) {
        // Marking it unavailable here makes the arranger count it as in flight from this point,
        // even before start runs.
        available = false;
        this.startX = startX;
        this.startY = startY;
        this.endY = endY;
        this.speedY = speedY;
    }

    public void start(char letter, BalloonStateListener listener) {
        // Removes a still-running move first so the shared modifier is not registered twice.
        stopMoving();

        // Duration is distance over speed: from y 800 to -100 at 150 pixels per second it is 6
        // seconds, so startY must exceed endY and speedY must be nonzero for a positive duration.
        moveModifier.reset(((startY - endY) / speedY), startY, endY);

        resetBalloon();
        letterText.setText(String.valueOf(letter));

        setPosition(startX, startY);

        setVisible(true);
        setIgnoreUpdate(false);

        // The listener is set before registration so the started callback reaches the new
        // listener.
        this.listener = listener;
        this.letter = letter;

        registerEntityModifier(moveModifier);
        moving = true;
    }

    public void start(char letter, float startX, float startY, float endY, float speedY, BalloonStateListener listener) {
        setStartParams(startX, startY, endY, speedY);
        start(letter, listener);
    }

    public void explode(boolean good) {
        stopMoving();

        // Run time is tile count times frame time: a 5-tile burst at 200 ms takes 1000 ms and a
        // 12-tile overlay at 50 ms takes 600 ms, so the burst is the one waited on; on a tie the
        // overlay is chosen.
        final AnimatedSprite goodAnim = (good ? goodAnimation : wrongAnimation);
        // wybieramy wolniejszą animację, żeby miec pewnosc, ze obie sie skonczyly
        final AnimatedSprite slowerAnimation = (animation.getTileCount() * ANIMATION_FRAME_DURATION > goodAnim.getTileCount() * POINTS_ANIMATION_FRAME_DURATION ? animation : goodAnim);

        AnimatedSprite.IAnimationListener animationListener = new AnimatedSprite.IAnimationListener() {
            @Override
            public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
            }

            @Override
            public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
            }

            // Both animations share this listener: each hides itself when done, and only the
            // slower one calls stop, so the balloon is parked once, after both have played.
            @Override
            public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                pAnimatedSprite.setVisible(false);

                if (pAnimatedSprite == slowerAnimation) {
                    stop();
                }
            }

            @Override
            public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

            }
        };

        goodAnim.animate(POINTS_ANIMATION_FRAME_DURATION, false, animationListener);
        goodAnim.setVisible(true);

        animation.animate(ANIMATION_FRAME_DURATION, false, animationListener);
        animation.setVisible(true);

        // The body and letter vanish at once while the burst plays over the empty spot.
        balloon.setVisible(false);
        letterText.setText("");
    }

    public void stop() {
        stopMoving();
        hide();
        resetBalloon();

        available = true;
    }

    private void stopMoving() {
        moving = false;
        // If the move already ran out, unregistering is skipped; this is the path taken when stop
        // is reached from the modifier's own finished callback.
        if (!moveModifier.isFinished()) {
            unregisterEntityModifier(moveModifier);
        }
    }

    private void hide() {
        // The balloon is parked at (0, 960), invisible and skipped by updates until the next
        // start.
        setPosition(0, 960);
        setVisible(false);
        setIgnoreUpdate(true);
    }

    /**
     * Restores the unburst look: body and letter are shown, and every animation is rewound to
     * frame 0 and hidden.
     */
    private void resetBalloon() {
        balloon.setVisible(true);
        letterText.setVisible(true);

        animation.stopAnimation(0);
        animation.setVisible(false);
        goodAnimation.stopAnimation(0);
        goodAnimation.setVisible(false);
        wrongAnimation.stopAnimation(0);
        wrongAnimation.setVisible(false);
    }

    public BalloonSave save() {
        BalloonSave out = new BalloonSave();
        // A balloon that is bursting or already stopped is saved as available, so only balloons
        // still moving are restored as in flight.
        out.available = available || !moving;
        out.letter = letter;
        out.x = getX();
        out.y = getY();
        out.endY = endY;
        out.speedY = speedY;
        return out;
    }

    public void load(BalloonSave save) {
        available = save.available;
        letter = save.letter;
        // The saved current position becomes the new start, so the next start resumes from there
        // with a duration recomputed from the remaining distance.
        startX = save.x;
        startY = save.y;
        endY = save.endY;
        speedY = save.speedY;
    }
}
