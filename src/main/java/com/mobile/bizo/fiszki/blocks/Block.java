package com.mobile.bizo.fiszki.blocks;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.ease.EaseBounceOut;

/**
 * Class represents Block in Board
 */
public class Block extends Entity {

    /**
     * types of Blocks
     */
    public enum BlockType {
        NORMAL,
        VERTICAL,
        HORIZONTAL
    };

    protected BlockType type;

    // position X
    private Integer px;
    // position Y
    private Integer py;
    // gameScene
    private Scene gameScene;
    // block sprite for scene
    private Sprite blockSprite;
    // texture region for sprite
    private TextureRegion blockTextureRegion;
    // vertex buffer manager for sprites
    private VertexBufferObjectManager pVertexBufferObjectManager;
    // board for communication
    private Board board;

    public Block(float pX, float pY, VertexBufferObjectManager pVertexBufferObjectManager, Scene gameScene, Board board, BlockType type) {
        // The incoming position is shifted by 13 right and 22 down, so a block passed (0, 0) draws
        // its sprite at (13, 22); getPx/getPy return these shifted values.
        px = (int) pX + 13;
        py = (int) pY + 22;
        this.gameScene = gameScene;
        this.blockTextureRegion = board.returnTextureRegion(type);
        this.pVertexBufferObjectManager = pVertexBufferObjectManager;
        this.board = board;
        this.type = type;



        blockSprite = new Sprite(px, py, blockTextureRegion, pVertexBufferObjectManager) {


            /**
             * when block is touched we tell the board.
             *
             * @param pSceneTouchEvent - touch event
             * @param pTouchAreaLocalX - local X
             * @param pTouchAreaLocalY - local Y
             * @return always true
             */
            @Override
            public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
                                         final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                // Only the press reports to the board, so one tap counts once even though move and
                // up events are also consumed.
                if (pSceneTouchEvent.isActionDown()) {
                    informBoard();
                }
                return true; // we consumed the touch
            }
        };
        blockSprite.setBlendingEnabled(true);
        gameScene.attachChild(blockSprite);
        gameScene.registerTouchArea(blockSprite);
        // With binding on, moves and ups after an action down still go to the touched sprite; only
        // action down reports to the board.
        gameScene.setTouchAreaBindingOnActionDownEnabled(true);
    }

    /**
     * tell board that we touched block
     */
    public void informBoard() {
        board.blockTouched(this);
    }

    /**
     * we deleting block from board
     */
    public void deleteBlock() {

        // The null check makes a second call harmless and lets refreshSprite call this even when
        // no sprite exists.
        if (blockSprite != null) {
            blockSprite.detachSelf();
            gameScene.unregisterTouchArea(blockSprite);
            blockSprite.dispose();
            gameScene.detachChild(blockSprite);
            blockSprite = null;
        }
    }

    /**
     * refresh texture (so block will change color)
     */
    public void refreshSprite() {
        // The old sprite has to be unregistered before the new one is made, or two touch areas
        // would both report this block to the board.
        deleteBlock();
        // The sprite is rebuilt from the current blockTextureRegion, so call setBlockTextureRegion
        // before this to change the look; blending is enabled here as in the constructor.
        blockSprite = new Sprite(px, py, blockTextureRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
                                         final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                if (pSceneTouchEvent.isActionDown()) {
                    informBoard();
                }
                return true; // we consumed the touch
            }
        };
        blockSprite.setBlendingEnabled(true);
        gameScene.attachChild(blockSprite);
        gameScene.registerTouchArea(blockSprite);
    }


    public Integer getPx() {
        return px;
    }

    public void setPx(Integer px) {
        this.px = px;
    }

    public Integer getPy() {
        return py;
    }

    /**
     * move modifier for block.
     */
    public void setPy(Integer py) {
        // Clearing first stops an unfinished drop from still running against the new target; the
        // move starts from the old py, so py is only overwritten afterwards.
        blockSprite.clearEntityModifiers();
        blockSprite.registerEntityModifier(new MoveModifier(0.5f, px, px,
                this.py, py, EaseBounceOut.getInstance()));
        this.py = py;
    }

    /**
     * return block in normal position.
     */
    public void resetPy() {
        // Passing the current py makes the move start and end at the same height, which cancels
        // any running move and leaves the sprite at its stored position.
        setPy(py);
    }

    public TextureRegion getBlockTextureRegion() {
        return blockTextureRegion;
    }

    public void setBlockTextureRegion(TextureRegion blockTextureRegion) {
        this.blockTextureRegion = blockTextureRegion;
    }

    public BlockType getType() {
        return type;
    }

    public void setType(BlockType type) {
        this.type = type;
    }

    public Sprite getBlockSprite() {
        return blockSprite;
    }

    public void setBlockSprite(Sprite blockSprite) {
        this.blockSprite = blockSprite;
    }
}
