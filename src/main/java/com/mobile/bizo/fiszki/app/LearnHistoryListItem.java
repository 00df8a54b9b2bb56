/*
 * A fixed 604 by 39 row for a scrolling list that shows a pair of words, left and right, each
 * between two horizontal line sprites. The strings are kept in fields. While the row is visible,
 * two text entities are borrowed from a shared pool and show those strings; when it is hidden, the
 * texts are detached and given back. Off-screen rows therefore hold no text entity, and setWord
 * only pushes strings to texts that are present.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ScrollableList;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class LearnHistoryListItem extends Rectangle implements ScrollableList.ScrollableListElement {
    private static final float UPPER_LINE_HEIGHT_PERCENTAGE = 1.f / 4;
    private static final float LOWER_LINE_HEIGHT_PERCENTAGE = 3.f / 4;

    private static final float LEFT_LINE_X = 0;
    private static final float RIGHT_LINE_X = 316f;

    private static final float WIDTH = 604f;
    private static final float HEIGHT = 39f;

    private LearnHistoryMenu.TextsPool textsPool;

    private Sprite leftUpperLine;
    private Sprite leftLowerLine;

    private Sprite rightUpperLine;
    private Sprite rightLowerLine;

    private String leftTextStr;
    private String rightTextStr;

    private AligningLimitedText leftText;
    private AligningLimitedText rightText;

    private MainActivity mainActivity;

    private boolean hidden = false;

    public LearnHistoryListItem(TextureRegion leftLineTextureRegion, TextureRegion rightLineTextureRegion,
            VertexBufferObjectManager verVBOM, Font font, LearnHistoryMenu.TextsPool textsPool, MainActivity mainActivity) {
        super(0, 0, WIDTH, HEIGHT, verVBOM);

        // The rectangle itself is transparent, so only the line sprites and texts are seen.
        setColor(Color.TRANSPARENT);

        this.textsPool = textsPool;
        this.mainActivity = mainActivity;

        // Lines sit at a quarter and three quarters of the height, 9.75 and 29.25.
        leftUpperLine = new Sprite(LEFT_LINE_X, HEIGHT * UPPER_LINE_HEIGHT_PERCENTAGE, leftLineTextureRegion, verVBOM);
        this.attachChild(leftUpperLine);

        leftLowerLine = new Sprite(LEFT_LINE_X, HEIGHT * LOWER_LINE_HEIGHT_PERCENTAGE, leftLineTextureRegion, verVBOM);
        this.attachChild(leftLowerLine);

        rightUpperLine = new Sprite(RIGHT_LINE_X, HEIGHT * UPPER_LINE_HEIGHT_PERCENTAGE, rightLineTextureRegion, verVBOM);
        this.attachChild(rightUpperLine);

        rightLowerLine = new Sprite(RIGHT_LINE_X, HEIGHT * LOWER_LINE_HEIGHT_PERCENTAGE, rightLineTextureRegion, verVBOM);
        this.attachChild(rightLowerLine);

        this.leftTextStr = "";
        this.rightTextStr = "";
    }

    /**
     * The strings are stored even when no text is attached, so onVisibilityChanged can apply them
     * later.
     */
    public void setWord(String left, String right) {
        leftTextStr = left;
        rightTextStr = right;

        if (leftText != null) {
            leftText.setText(left);
        }

        if (rightText != null) {
            rightText.setText(right);
        }
    }

    @Override
    public float getHeight() {
        return HEIGHT;
    }

    @Override
    public float getWidth() {
        return WIDTH;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        // Visibility and the hidden flag are set together, so isHidden matches what setVisible was
        // last given.
        setVisible(!hidden);

        this.hidden = hidden;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (isVisible) {
            if (leftText == null) {
                leftText = textsPool.obtainPoolItem();
            }

            if (rightText == null) {
                rightText = textsPool.obtainPoolItem();
            }

            // A pooled text may come with another row's settings, so position, size, colour and
            // string are set again every time. y 19.5 is half the 39 row height, and the 31.2 max
            // height is 80 percent of it.
            leftText.setConstantPos(leftLowerLine.getWidth() / 2f, 19.5f);
            leftText.setMaxSize(leftLowerLine.getWidth() * 0.9f, 31.2f);
            leftText.setColor(Color.WHITE);
            leftText.setText(leftTextStr);

            // Attach only when not already a child, so a repeat visible call does not attach
            // twice.
            if (leftText.getParent() != this) {
                this.attachChild(leftText);
            }

            // The x centre is half the right line's width in from the row's right edge.
            rightText.setConstantPos(WIDTH - rightLowerLine.getWidth() / 2f, 19.5f);
            rightText.setMaxSize(rightLowerLine.getWidth() * 0.9f, 31.2f);
            rightText.setColor(0.21f, 0.29f, 0.64f);
            rightText.setText(rightTextStr);

            if (rightText.getParent() != this) {
                this.attachChild(rightText);
            }

        } else {
            if (leftText != null) {
                // Detached before recycling, so the pool never holds a text still attached to this
                // row. The field is cleared so the next visible call obtains a text again.
                leftText.detachSelf();
                textsPool.recyclePoolItem(leftText);
                leftText = null;
            }

            if (rightText != null) {
                rightText.detachSelf();
                textsPool.recyclePoolItem(rightText);
                rightText = null;
            }
        }
    }

}
