/*
 * Runs a 6-row by 9-column match-the-colour board. A touch on a block removes its connected group
 * of same-texture neighbours, or a whole column or row for the two special block types, but only
 * when at least three cells go. blockTouched locates the block and collects the cells with
 * checkBlock. It empties them by setting their x to the sentinel -1000, then adjusts the timer and
 * score, notifies the listener and calls checkBoard. checkBoard drops blocks into the gaps,
 * refills the top with random blocks and re-rolls those new blocks until isBoardBlocked finds a
 * possible move. The grid and texture regions are static, so every Board shares one grid, and
 * generateBlocks must run before any other grid method.
 */
package com.mobile.bizo.fiszki.blocks;

import android.graphics.Point;

import com.mobile.bizo.fiszki.ProgressIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.LoopModifier;

public class Board extends Entity {

	/**
	 * Receives, after every touch, whether the touch removed a group of at least three cells.
	 */
	interface OnBlockTouchedListener {
		public void onBlockTouched(boolean goodToDelete);
	}

	/**
	 * Board origin truncated to whole pixels; block positions are computed from it.
	 */
	private Integer pX;
	private Integer pY;
	private ProgressIndicator timer;
	
	/**
	 * Cells collected by the current touch as Point(row, column); cleared at the end of each
	 * blockTouched.
	 */
	private Set<Point> toDelete;

	/**
	 * Pixel spacing between neighbouring blocks in both directions.
	 */
	private final int BLOCK_SIZE = 68;
	private final int BLOCKS_IN_ROW = 9;
	private final int BLOCKS_IN_COLUMN = 6;

	private static List<TextureRegion> blockTextureRegion;
	private static TextureRegion blockVerTextureRegion;
	private static TextureRegion blockHorTextureRegion;

	/**
	 * How many normal textures returnTextureRegion picks from; it must be at least 1 and no more
	 * than the list size.
	 */
	private static int textureNumber = 4;
	private Scene gameScene;
	private OnBlockTouchedListener listener;

	private VertexBufferObjectManager pVertexBufferObjectManager;
	/**
	 * Grid indexed blocks.get(row).get(column); a cell whose block has x -1000 counts as empty.
	 */
	private static List<List<Block>> blocks;
	/**
	 * While true, showBlocks does nothing; each touch resets it to false.
	 */
	private boolean isBlockShowed = false;
	/**
	 * Cells currently flashing as a hint, kept so stopShowingBlocks can restore them.
	 */
	private Set<Point> foundBlocks;

	/**
	 * Cells filled by the latest refill, the only ones changeNewBlocks may re-roll.
	 */
	private Set<Point> addedBlocks;

	public static int getTextureNumber() {
		return textureNumber;
	}

	public static void setTextureMaxNumber(int textureNumber) {
		Board.textureNumber = textureNumber;
	}

	/* 6 rows of 9 blocks */
	public Board(final float pX, final float pY,
			final TextureRegion pBoardTextureRegion,
			final List<TextureRegion> pTextureRegion,
			final TextureRegion pBlockVerTextureRegion,
			final TextureRegion pBlockHorTextureRegion,
			final ProgressIndicator timer,
			final VertexBufferObjectManager pVertexBufferObjectManager,
			final Scene gameScene) {
		// Only the background is drawn here; the grid is left to generateBlocks.
		super();
		this.pX = (int) pX;
		this.pY = (int) pY;
		this.gameScene = gameScene;
		this.timer = timer;
		Board.blockTextureRegion = pTextureRegion;
		Board.blockVerTextureRegion = pBlockVerTextureRegion;
		Board.blockHorTextureRegion = pBlockHorTextureRegion;
		this.pVertexBufferObjectManager = pVertexBufferObjectManager;

		this.setPosition(pX, pY);
		final Sprite background = new Sprite(0, 0, pBoardTextureRegion,
				pVertexBufferObjectManager);
		this.attachChild(background);
		toDelete = new HashSet<Point>();
		addedBlocks = new HashSet<Point>();
		foundBlocks = new HashSet<Point>();
	}

	public void setOnBlockTouchedListener(final OnBlockTouchedListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills a fresh grid row by row, starting 13 px right of and 33 px below the origin and
	 * stepping 68 px, so column 2 of row 1 sits at (pX+149, pY+101).
	 */
	public void generateBlocks() {
		blocks = new ArrayList<List<Block>>();
		Random randomBlock = new Random();
		float currentPX = pX + 13;
		float currentPY = pY + 33;
		for (int i = 0; i < BLOCKS_IN_COLUMN; i++) {
			blocks.add(new ArrayList<Block>());
			for (int j = 0; j < BLOCKS_IN_ROW; j++) {
				// Values 0 and 1 out of 0..99 give a 1% chance each of a vertical or horizontal
				// block; the other 98 values give a normal block.
				int number = randomBlock.nextInt(100);
				Block.BlockType type;
				switch (number) {
				case 0:
					type = Block.BlockType.VERTICAL;
					break;
				case 1:
					type = Block.BlockType.HORIZONTAL;
					break;
				default:
					type = Block.BlockType.NORMAL;
				}
				blocks.get(i).add(
						new Block(currentPX, currentPY,
								pVertexBufferObjectManager, gameScene, this,
								type));
				currentPX += BLOCK_SIZE;
			}
			currentPY += BLOCK_SIZE;
			currentPX = pX + 13;
		}
		// A board with no move is thrown away and rebuilt, repeating until a move exists.
		if (isBoardBlocked()) {
			deleteBlocks();
			generateBlocks();
		}
	}

	public void deleteBlocks() {
		for (int i = 0; i < blocks.size(); i++) {
			for (int j = 0; j < blocks.get(i).size(); j++) {
				blocks.get(i).get(j).deleteBlock();
			}
		}
	}

	public void blockTouched(Block block) {

		isBlockShowed = false;

		int posX = -1;
		int posY = -1;

		// posX ends as the row index and posY as the column, matching Point(row, column) below.
		for (int i = 0; i < blocks.size(); i++) {
			posY = blocks.get(i).indexOf(block);
			if (posY != -1) {
				posX = i;
				break;
			}
		}

		if (posX != -1 && posY != -1) {
			// A vertical block yields all 6 cells of its column and a horizontal one all 9 cells
			// of its row, so both pass the three-cell test.
			if (block.getType().equals(Block.BlockType.VERTICAL)) {
				for (int r = 0; r < BLOCKS_IN_COLUMN; r++) {
					toDelete.add(new Point(r, posY));
				}
			} else if (block.getType().equals(Block.BlockType.HORIZONTAL)) {
				for (int c = 0; c < BLOCKS_IN_ROW; c++) {
					toDelete.add(new Point(posX, c));
				}
			} else {
				// checkBlock does not add its start cell, so it is added here first.
				toDelete.add(new Point(posX, posY));
				checkBlock(posX, posY, toDelete);
			}
		}

		// Fewer than three cells removes nothing, but the touch still costs time below.
		if (isBlockGoodToDelete(toDelete)) {
			stopShowingBlocks();
			BlocksActivity.resetClickTime();
			for (Point point : toDelete) {
				blocks.get(point.x).get(point.y).deleteBlock();
				// Setting x to -1000 is how later code recognises the cell as empty.
				blocks.get(point.x).get(point.y).setPx(-1000);
			}
		}

		// These read toDelete, so they must run before it is cleared.
		updateTimer(toDelete);
		updateScore(toDelete);

		if (listener != null)
			listener.onBlockTouched(isBlockGoodToDelete(toDelete));

		toDelete.clear();

		checkBoard();
	}

	private boolean isBlockGoodToDelete(Set<Point> toDelete) {
		/* Minimum three blocks */
		if (toDelete.size() >= 3) {
			return true;
		}
		return false;
	}

	/**
	 * Awards one unit per three removed cells by integer division, so 5 cells give 1 and 6 give 2;
	 * a failed touch subtracts 10.
	 */
	private void updateTimer(Set<Point> toDelete2) {
		if (isBlockGoodToDelete(toDelete)) {
			timer.changeProgress(toDelete.size() / 3);
		} else {
			timer.changeProgress(-10);
		}
	}

	/**
	 * The score gain is the square of the removed count, so 4 cells add 16 and a 9-cell row adds
	 * 81.
	 */
	private void updateScore(Set<Point> toDelete2) {
		if (isBlockGoodToDelete(toDelete)) {
			BlocksActivity.addScore((int) Math.pow(toDelete.size(), 2));
		}
	}

	/**
	 * Recursive flood fill that adds each neighbour above, below, right or left that is not yet
	 * collected, not empty and shares the exact texture region, then continues from it. The start
	 * cell enters the set only if a matching neighbour leads back to it, so a lone cell yields an
	 * empty set and a pair yields both cells. The set doubles as the visited list, which stops the
	 * recursion from looping.
	 */
	public void checkBlock(int posX, int posY, Set<Point> toDelete) {

		/* Below */
		if (posX + 1 < blocks.size()
				&& !toDelete.contains(new Point(posX + 1, posY))
				&& blocks.get(posX).get(posY).getBlockTextureRegion()
						.equals(blocks.get(posX + 1).get(posY)
								.getBlockTextureRegion())
				&& !blocks.get(posX + 1).get(posY).getPx()
						.equals(-1000)) {
			toDelete.add(new Point(posX + 1, posY));
			checkBlock(posX + 1, posY, toDelete);
		}

		/* Above */
		if (posX - 1 >= 0
				&& !toDelete.contains(new Point(posX - 1, posY))
				&& blocks.get(posX).get(posY).getBlockTextureRegion()
						.equals(blocks.get(posX - 1).get(posY)
								.getBlockTextureRegion())
				&& !blocks.get(posX - 1).get(posY).getPx()
						.equals(-1000)) {
			toDelete.add(new Point(posX - 1, posY));
			checkBlock(posX - 1, posY, toDelete);
		}

		/* Right */
		if (posY + 1 < blocks.get(posX).size()
				&& !toDelete.contains(new Point(posX, posY + 1))
				&& blocks.get(posX).get(posY).getBlockTextureRegion()
						.equals(blocks.get(posX).get(posY + 1)
								.getBlockTextureRegion())
				&& !blocks.get(posX).get(posY + 1).getPx()
						.equals(-1000)) {
			toDelete.add(new Point(posX, posY + 1));
			checkBlock(posX, posY + 1, toDelete);
		}

		/* Left */
		if (posY - 1 >= 0
				&& !toDelete.contains(new Point(posX, posY - 1))
				&& blocks.get(posX).get(posY).getBlockTextureRegion()
						.equals(blocks.get(posX).get(posY - 1)
								.getBlockTextureRegion())
				&& !blocks.get(posX).get(posY - 1).getPx()
						.equals(-1000)) {
			toDelete.add(new Point(posX, posY - 1));
			checkBlock(posX, posY - 1, toDelete);
		}
	}

	/**
	 * Gravity pass: each column is scanned from the bottom row up, counting empty cells, and a
	 * block above them swaps into the lowest empty cell while its y grows by that count times 68.
	 * With rows 4 and 5 empty, the block in row 3 moves to row 5, 136 px lower, and the block in
	 * row 2 moves to row 4.
	 */
	void checkBoard() {
		Boolean checkBoard = false;
		/* Shift blocks to empty places */
		int emptyPlaces;
		for (int posY = 0; posY < blocks.get(0).size(); posY++) {
			emptyPlaces = 0;
			for (int posX = blocks.size() - 1; posX >= 0; posX--) {
				if (blocks.get(posX).get(posY).getPx()
						.equals(-1000)) {
					emptyPlaces++;
				} else if (emptyPlaces > 0) {
					blocks.get(posX).get(posY)
							.setPy(blocks.get(posX).get(posY).getPy()
									+ emptyPlaces * BLOCK_SIZE);
					Block tempBlock = blocks.get(posX + emptyPlaces)
							.get(posY);
					blocks.get(posX + emptyPlaces).set(posY,
							blocks.get(posX).get(posY));
					blocks.get(posX).set(posY, tempBlock);
					checkBoard = true;
				}
			}
		}

		// Repeats until a pass moves nothing; only that last call creates new blocks, since
		// refilling assumes the gaps sit at the top.
		if (checkBoard.equals(true)) {
			checkBoard();
		} else {
			createNewBlocks();
		}

		/* Check if board is blocked */
		while (isBoardBlocked()) {
			changeNewBlocks();
		}

		addedBlocks.clear();
	}

	/**
	 * Returns false as soon as any flood-filled group reaches three cells. Cells of smaller groups
	 * go into usedBlocks so they are not used as a start again. If any of those cells is a
	 * vertical or horizontal block, the board also counts as playable; a special block with no
	 * matching neighbour never enters a group and is not checked.
	 */
	public boolean isBoardBlocked() {
		Set<Point> usedBlocks = new HashSet<Point>();
		Set<Point> smallGroups = new HashSet<Point>();

		for (int i = 0; i < BLOCKS_IN_COLUMN; i++) {
			for (int j = 0; j < BLOCKS_IN_ROW; j++) {
				if (!usedBlocks.contains(new Point(i, j))
						&& !blocks.get(i).get(j).getPx()
								.equals(-1000)) {
					checkBlock(i, j, smallGroups);
				}
				if (smallGroups.size() >= 3) {
					return false;
				}
				for (Point point : smallGroups) {
					if (!usedBlocks.contains(point)) {
						usedBlocks.add(point);
					}
				}
				smallGroups.clear();
			}
		}

		for (Point point : usedBlocks) {
			if (!blocks.get(point.x).get(point.y).getType()
					.equals(Block.BlockType.NORMAL)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Refills each column's empty cells, which checkBoard has left at rows 0 to emptyPlaces-1,
	 * with random blocks. Each block is created above the board and then given its target y of
	 * row*68+55. With 2 empty cells, row 1 starts at y -136 and is sent to 123, while row 0 starts
	 * at -204 and is sent to 55.
	 */
	public void createNewBlocks() {
		int emptyPlaces;
		int currentPX;
		int currentPY;

		Random random = new Random();
		for (int posY = 0; posY < blocks.get(0).size(); posY++) {
			emptyPlaces = 0;
			for (int posX = blocks.size() - 1; posX >= 0; posX--) {
				if (blocks.get(posX).get(posY).getPx()
						.equals(-1000)) {
					emptyPlaces++;
				}
			}
			for (int posX = emptyPlaces; posX > 0; posX--) {
				int number = random.nextInt(100);
				Block.BlockType type;
				switch (number) {
				case 0:
					type = Block.BlockType.VERTICAL;
					break;
				case 1:
					type = Block.BlockType.HORIZONTAL;
					break;
				default:
					type = Block.BlockType.NORMAL;
				}
				currentPX = (pX + 13 + posY * BLOCK_SIZE);
				currentPY = (-BLOCK_SIZE - (emptyPlaces - (posX - 1)) * BLOCK_SIZE);
				blocks.get(posX - 1).set(
						posY,
						new Block(currentPX, currentPY,
								pVertexBufferObjectManager, gameScene, this,
								type));
				blocks.get(posX - 1).get(posY).setPy((posX - 1) * BLOCK_SIZE + 55);
				addedBlocks.add(new Point(posX - 1, posY));
			}
		}
	}

	/**
	 * Empties every recorded new cell with the same delete-and-sentinel step a touch uses, so
	 * createNewBlocks refills exactly those cells.
	 */
	public void changeNewBlocks() {
		Random random = new Random();
		for (Point point : addedBlocks) {
			blocks.get(point.x).get(point.y).deleteBlock();
			blocks.get(point.x).get(point.y).setPx(-1000);
		}
		createNewBlocks();
	}

	/**
	 * Special types have a fixed texture; a normal block gets a random one of the first
	 * textureNumber textures.
	 */
	public TextureRegion returnTextureRegion(Block.BlockType type) {
		if (type.equals(Block.BlockType.VERTICAL)) {
			return blockVerTextureRegion;
		} else if (type.equals(Block.BlockType.HORIZONTAL)) {
			return blockHorTextureRegion;
		} else {
			Random random = new Random();
			return blockTextureRegion.get(random.nextInt(textureNumber));
		}
	}

	/**
	 * Hint: finds the first group of three or more cells in row-major order and sets each of its
	 * sprites flashing; if no such group exists, nothing flashes.
	 */
	public void showBlocks() {
		if (!isBlockShowed) {
			foundBlocks.clear();
			boolean brk = false;
			for (int i = 0; i < blocks.size(); i++) {
				for (int j = 0; j < blocks.get(i).size(); j++) {
					foundBlocks.add(new Point(i, j));
					checkBlock(i, j, foundBlocks);
					if (foundBlocks.size() >= 3) {
						brk = true;
						break;
					} else {
						foundBlocks.clear();
					}
				}
				if (brk) {
					break;
				}
			}

			for (Point point : foundBlocks) {
				// Each sprite gets its own copy of the modifier so the flashes run independently.
				blocks.get(point.x).get(point.y).getBlockSprite()
						.registerEntityModifier(showBlocksModifier.deepCopy());
			}
		}
	}

	/**
	 * Alpha is reset to 1 because the flash can be stopped mid-fade.
	 */
	public void stopShowingBlocks() {
		for (Point point : foundBlocks) {
			blocks.get(point.x).get(point.y).getBlockSprite()
					.clearEntityModifiers();
			blocks.get(point.x).get(point.y).getBlockSprite().setAlpha(1);
		}
		foundBlocks.clear();
	}

	/**
	 * Flashes a sprite 100 times, each loop fading alpha from 1 to 0.3 over one second and back
	 * over another, about 200 seconds in all; its listeners do nothing.
	 */
	final LoopEntityModifier showBlocksModifier = new LoopEntityModifier(
			new IEntityModifier.IEntityModifierListener() {

				@Override
				public void onModifierStarted(
						IModifier<IEntity> pModifier, IEntity pItem) {
				}

				@Override
				public void onModifierFinished(
						IModifier<IEntity> pModifier, IEntity pItem) {
				}
			}, 100, new LoopEntityModifier.ILoopEntityModifierListener() {

				@Override
				public void onLoopStarted(
						LoopModifier<IEntity> pLoopModifier,
						int pLoop, int pLoopCount) {
				}

				@Override
				public void onLoopFinished(
						LoopModifier<IEntity> pLoopModifier,
						int pLoop, int pLoopCount) {
				}
			}, new SequenceEntityModifier(new AlphaModifier(1f,1f, 0.3f), new AlphaModifier(
					1f,0.3f, 1f)));

	/**
	 * Makes every block redraw after its texture region or type was changed.
	 */
	private static void updateTextures() {
		for (int i = 0; i < blocks.size(); i++) {
			for (int j = 0; j < blocks.get(i).size(); j++) {
				blocks.get(i).get(j).refreshSprite();
			}
		}
	}
	
	/**
	 * Encodes the grid row by row as 100 for horizontal, 101 for vertical and otherwise the
	 * block's index in the normal texture list, which loadColorNumbers turns back into blocks.
	 */
	public static List<List<Integer>> saveTextureNumbers() {
		List<List<Integer>> list = new ArrayList<List<Integer>>();
		for (int i = 0; i < blocks.size(); i++) {
			list.add(new ArrayList<Integer>());
			for (int j = 0; j < blocks.get(i).size(); j++) {
				if (blocks.get(i).get(j).type.equals(Block.BlockType.HORIZONTAL)) {
					list.get(i).add(100);
				} else if (blocks.get(i).get(j).type.equals(Block.BlockType.VERTICAL)) {
					list.get(i).add(101);
				} else {
					// indexOf gives -1 if the region is not in the list.
					list.get(i).add(blockTextureRegion.indexOf(blocks.get(i).get(j).getBlockTextureRegion()));
				}
			}
		}
		return list;
	}

	public boolean isBlockShowed() {
		return isBlockShowed;
	}

	public void setBlockShowed(boolean isBlockShowed) {
		this.isBlockShowed = isBlockShowed;
	}

	/**
	 * savedList must have the same 6 by 9 shape as blocks. Normal blocks are set to the normal type,
	 * and their texture is replaced.
	 */
	public static void loadColorNumbers(List<List<Integer>> savedList) {
		for (int i = 0; i < blocks.size(); i++) {
			for (int j = 0; j < blocks.get(i).size(); j++) {
				// Codes 100 and 101 are tested first, so a saved normal index can only be told
				// apart from them while the texture list stays under 100 entries.
				if (savedList.get(i).get(j) == 100) {
					blocks.get(i).get(j).setBlockTextureRegion(blockHorTextureRegion);
					blocks.get(i).get(j).setType(Block.BlockType.HORIZONTAL);
				} else if (savedList.get(i).get(j) == 101) {
					blocks.get(i).get(j).setBlockTextureRegion(blockVerTextureRegion);
					blocks.get(i).get(j).setType(Block.BlockType.VERTICAL);
				} else {
					blocks.get(i).get(j).setBlockTextureRegion(blockTextureRegion.get(savedList.get(i).get(j)));
					blocks.get(i).get(j).setType(Block.BlockType.NORMAL);
				}
			}
		}
		// Sprites are refreshed once, after the whole grid is set.
		updateTextures();
	}

}
