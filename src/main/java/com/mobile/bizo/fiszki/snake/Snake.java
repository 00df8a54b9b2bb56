/*
 * Keeps a grid snake made of a head, a tail and a list of pooled middle pieces, and advances it
 * one cell per move() call. A move first stages each changed piece's new cell, direction and layer
 * in updatedParts, then checks the head's new cell for collisions, and only then applies the
 * staged values, recycles dropped pieces and reattaches pieces to the layer entity for their
 * layer. Passing a tunnel takes an entry call, a move that switches the head to the other layer,
 * and an advance that lays a tunnel piece. FreeCells is told which cells are freed and used, and
 * save() and load() snapshot and rebuild the whole state.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import com.mobile.bizo.fiszki.snake.CellObject.Cell;
import com.mobile.bizo.fiszki.snake.SnakePart.SnakePartSave;
import com.mobile.bizo.fiszki.snake.SnakePart.SnakePartType;

public class Snake extends Entity implements SnakeConstants {

	/**
	 * mDirection is used by the next move. mLastMoveDirection is the direction of the last
	 * completed move, and setDirection checks requests against it.
	 */
	private Direction mDirection;
	private Direction mLastMoveDirection;

	/**
	 * Middle pieces, ordered from the head side (first) to the tail side (last). updateHeadCell
	 * adds at the front and move removes from the back.
	 */
	private final LinkedList<SnakePart> bodies = new LinkedList<SnakePart>();
	private SnakeHead head;
	private SnakePart tail;
	/**
	 * Set by grow() and consumed by the next normal move, which then leaves the tail in place and
	 * adds one piece.
	 */
	private boolean mGrow;

	/**
	 * Layout that clear() and restoreSnakeFromTutorial() rebuild.
	 */
	private int defaultCellX;
	private int defaultCellY;
	private Direction defaultDirection;
	private int defaultLayer;

	private static final int START_BODY_PARTS = 2;

	/**
	 * Changes staged by the current move. Insertion order is kept, so the apply loop runs in
	 * staging order. Entries flagged recycle are pieces already removed from bodies but not yet
	 * returned to a pool.
	 */
	private Map<SnakePart, SnakePartSave> updatedParts = new LinkedHashMap<SnakePart, SnakePart.SnakePartSave>();

	private FreeCells freeCells;

	private SnakePartPool bodyPool;
	private SnakePartPool snakeLowerTunnelPool;
	private SnakePartPool snakeUpperTunnelPool;
	private SnakeTurnPartPool turnPool;

	private int currentLayer;
	/**
	 * Maps a layer number to the entity that pieces on that layer are attached to. getNextCells
	 * and move only switch between layers 0 and 1.
	 */
	private HashMap<Integer, IEntity> layers;

	/**
	 * Set by startMovingThroughTunnel and consumed by the next move, which in turn sets
	 * exitingTunnel so that the following advance lays a tunnel piece.
	 */
	private boolean movingThroughTunnel = false;
	private boolean movingThroughUpperTunnel;

	private boolean exitingTunnel;

	public Snake(Direction direction, int defX, int defY, HashMap<Integer, IEntity> layers, int defaultLayer, TiledTextureRegion headTexture, TiledTextureRegion bodyTexture,
			TiledTextureRegion tailTexture, TiledTextureRegion turnTexture, TiledTextureRegion lowerTunnelTexture, TiledTextureRegion upperTunnelTexture,
			VertexBufferObjectManager vbo, FreeCells freeCells) {
		super(0, 0);

		this.defaultCellX = defX;
		this.defaultCellY = defY;
		this.defaultDirection = direction;
		this.defaultLayer = defaultLayer;

		this.layers = layers;
		this.freeCells = freeCells;

		this.currentLayer = defaultLayer;

		bodyPool = new SnakePartPool(bodyTexture, vbo, SnakePartType.BODY);
		turnPool = new SnakeTurnPartPool(turnTexture, vbo, SnakePartType.TURN);
		snakeLowerTunnelPool = new SnakePartPool(lowerTunnelTexture, vbo, SnakePartType.LOWER_TUNNEL);
		snakeUpperTunnelPool = new SnakePartPool(upperTunnelTexture, vbo, SnakePartType.UPPER_TUNNEL);

		head = new SnakeHead(defX, defY, defaultLayer, headTexture, vbo, SnakePartType.HEAD);
		// Head and tail are created once and reused. init moves the tail to its real start cell.
		tail = new SnakePart(defX - 1, defY, defaultLayer, tailTexture, vbo, SnakePartType.TAIL);

		// Builds the four-piece start snake and marks its cells used in freeCells.
		this.clear(true);

	}

	public void clear(boolean markUsedCells) {
		mGrow = false;
		mDirection = defaultDirection;
		mLastMoveDirection = defaultDirection;

		currentLayer = defaultLayer;

		movingThroughTunnel = false;
		exitingTunnel = false;

		// Only middle pieces go back to pools; head and tail are kept.
		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}

		// After a move that threw SnakeSuicideException, the removed last piece is no longer in
		// bodies but is still in updatedParts with recycle set, so it is returned to its pool
		// here.
		for (Entry<SnakePart, SnakePartSave> entry : updatedParts.entrySet()) {
			SnakePartSave save = entry.getValue();

			if (save.isRecycle()) {
				SnakePart part = entry.getKey();
				recycleSnakePart(part);
			}
		}

		bodies.clear();
		updatedParts.clear();

		// Offset (-1, 0) lays the snake along one row, e.g. head at column defaultCellX, then two
		// bodies and the tail at columns x-1, x-2 and x-3.
		init(markUsedCells, defaultCellX, defaultCellY, -1, 0, defaultDirection);
	}

	private void init(boolean markUsedCells, int startX, int startY, int offsetX, int offsetY, Direction direction) {
		// Index i is both the position along the snake and the offset multiplier. The array has
		// room for exactly two bodies, so START_BODY_PARTS must stay 2.
		SnakePart[] parts = new SnakePart[] { head, null, null, tail };

		for (int i = 1; i < START_BODY_PARTS + 1; i++) {
			parts[i] = bodyPool.obtainPoolItem();
			bodies.add(parts[i]);
		}

		head.setHeadType(SnakeHead.SnakeHeadType.NORMAL);

		for (int i = 0; i < parts.length; i++) {
			// Every piece goes on defaultLayer, whatever currentLayer is. Example: startX 4 with
			// offsetX -1 puts head, bodies and tail at columns 4, 3, 2 and 1.
			parts[i].setCell(startX + (offsetX * i), startY + (offsetY * i), defaultLayer);
			parts[i].setDirection(direction);
			// Removes fade modifiers and restores full alpha left over from a previous
			// onSnakeDeath.
			parts[i].clear();

			placeSnakePart(parts[i], markUsedCells);
		}
	}

	// Tutorial partial cleaning
	public void setSnakeForTutorial1() {
		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}

		bodies.clear();

		int offsetX = -1;
		int offsetY = 0;
		// Rebuilds the pieces only, with the head at column 4. Old cells are not freed, new cells
		// are not marked, and updatedParts, grow and tunnel state are left as they are.
		init(false, 4, defaultCellY, offsetX, offsetY, defaultDirection);
	}

	// tutorial
	public void setSnakeForTutorial2() {
		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}

		bodies.clear();

		int offsetX = 0;
		int offsetY = 1;
		// Head at (2,2) facing UP, with the bodies and tail at rows 3, 4 and 5 of column 2. Cells
		// are not marked.
		init(false, 2, 2, offsetX, offsetY, Direction.UP);
	}

	public void restoreSnakeFromTutorial() {

		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}

		bodies.clear();

		int offsetX = -1;
		int offsetY = 0;
		// Same layout as clear(), but direction, grow, layer and tunnel flags are kept, and
		// freeCells is not touched.
		init(false, defaultCellX, defaultCellY, offsetX, offsetY, defaultDirection);

	}

	/**
	 * The pool is chosen by type. HEAD and TAIL match no branch, so the shared head and tail are
	 * never pooled.
	 */
	private void recycleSnakePart(SnakePart part) {
		if (part.getType() == SnakePartType.BODY) {
			bodyPool.recyclePoolItem(part);
		} else if (part.getType() == SnakePartType.TURN) {
			turnPool.recyclePoolItem((SnakeTurnPart) part);
		} else if (part.getType() == SnakePartType.LOWER_TUNNEL) {
			snakeLowerTunnelPool.recyclePoolItem(part);
		} else if (part.getType() == SnakePartType.UPPER_TUNNEL) {
			snakeUpperTunnelPool.recyclePoolItem(part);
		}
	}

	public int getCurrentLayer() {
		return currentLayer;
	}

	public void startMovingThroughTunnel(boolean up) {
		movingThroughTunnel = true;
		movingThroughUpperTunnel = up;

		head.setHeadType(up ? SnakeHead.SnakeHeadType.UPPER_TUNNEL_ENTER : SnakeHead.SnakeHeadType.LOWER_TUNNEL_ENTER);
	}

	public void setHeadBeforeEating() {
		head.setHeadType(SnakeHead.SnakeHeadType.BEFORE_EATING);
	}

	private void setSnakeParent(int layer) {
		// Only the head changes layer here. Bodies laid after the switch get the new currentLayer
		// through updateHeadCell.
		if (layer != currentLayer) {
			currentLayer = layer;
			head.setCell(head.getCellX(), head.getCellY(), currentLayer); // make sure head cell is good
			// make sure head is a child of correct layer (layer should be set before that)
			head.detachSelf();
			layers.get(layer).attachChild(head);
		}
	}

	public Direction getDirection() {
		return mDirection;
	}

	public void setDirection(Direction direction) {
		// The check is against the last completed move, not the pending one. After a move in
		// direction D, a request for D or for Direction.opposite(D) is dropped.
		if (mLastMoveDirection == direction || mLastMoveDirection == Direction.opposite(direction))
			return; // disable turning 180 deg and doing it twice in one move
		mDirection = direction;
	}

	public int getSize() {
		// Head and tail are counted on top of bodies, e.g. 2 + 2 = 4 for a fresh snake.
		return bodies.size() + 2;
	}

	public SnakePart getHead() {
		return head;
	}

	public void grow() {
		mGrow = true;
	}

	public int getNextX() {
		return Direction.addToX(mDirection, head.getCellX());
	}

	public int getNextY() {
		return Direction.addToY(mDirection, head.getCellY());
	}

	/**
	 * Walks up to howMany cells ahead of the head along mDirection and stops early at the grid
	 * edge. From the (ignoreX, ignoreY) cell onward the cells are reported on the other layer. For
	 * example, with howMany 3 and the ignore cell being the second cell ahead, the first cell is
	 * on currentLayer and the second and third are on the other layer.
	 */
	public List<Cell> getNextCells(int howMany, int ignoreX, int ignoreY) {
		List<Cell> cells = new ArrayList<Cell>();
		int lastLayer = currentLayer;
		// Only layers 0 and 1 are considered; any currentLayer other than 0 maps to 0.
		int otherLayer = currentLayer == 0 ? 1 : 0;

		int x = head.getCellX();
		int y = head.getCellY();

		for (int i = 0; i < howMany; i++) {
			int nextX = Direction.addToX(mDirection, x);
			int nextY = Direction.addToY(mDirection, y);

			if (nextX < 0 || nextX >= CELLS_HORIZONTAL || nextY < 0 || nextY >= CELLS_VERTICAL)
				break;

			if (nextX == ignoreX && nextY == ignoreY) {
				// switch layer from that cell on
				lastLayer = otherLayer;
			}

			Cell cell = new Cell(lastLayer, nextX, nextY);
			cells.add(cell);

			x = nextX;
			y = nextY;

		}

		return cells;
	}

	private void placeSnakePart(SnakePart part, boolean markCellUsed) {
		// A piece whose layer changed, or a piece just taken from a pool (which is detached on
		// recycle), is attached to its layer's entity.
		if (part.getParent() != layers.get(part.getLayer())) {
			part.detachSelf();
			layers.get(part.getLayer()).attachChild(part);
		}

		if (markCellUsed)
			freeCells.setUsed(part.getLayer(), part.getCellX(), part.getCellY());
	}

	/**
	 * Creates the piece that fills the cell the head is about to leave and puts it at the front of
	 * bodies. At this point the head still holds the previous move's direction, while mDirection
	 * is the new one.
	 */
	private void updateHeadCell() {
		SnakePart part;
		SnakePartSave save;

		Direction headDirection = head.getDirection();

		if (exitingTunnel) {
			exitingTunnel = false;

			head.setHeadType(SnakeHead.SnakeHeadType.NORMAL);

			// The first advance after a layer switch lays a tunnel piece: the lower pool when on
			// layer 0, otherwise the upper pool.
			part = currentLayer == 0 ? snakeLowerTunnelPool.obtainPoolItem() : snakeUpperTunnelPool.obtainPoolItem();
			save = new SnakePartSave();
			save.setDirection(mDirection);

		} else if (headDirection == mDirection) {
			part = bodyPool.obtainPoolItem();
			save = new SnakePartSave();
			save.setDirection(mDirection);
		} else {
			part = turnPool.obtainPoolItem();
			save = new SnakePartSave();
			save.setDirection(mDirection);
			// The turn records the side it is entered from as the opposite of the head's old
			// direction, plus the new direction it leaves by.
			save.setFromDirection(Direction.opposite(headDirection));
		}

		// Copies the head's current cell into both the new piece and its save.
		part.setCell(head, save);
		// Overrides the layer copied from the head with currentLayer.
		save.setLayer(currentLayer);

		bodies.addFirst(part);

		updatedParts.put(part, save);
	}

	private boolean isSnakeSafe() {
		// This runs after the staging step. The four-argument setCell has already written the
		// tail's and head's new cells, so the head may enter the cell the tail just left. The
		// removed last piece is out of bodies, so its cell does not count.
		if (head.getCellX() < 0 || head.getCellX() >= CELLS_HORIZONTAL || head.getCellY() < 0 || head.getCellY() >= CELLS_VERTICAL) {
			return false;
		}

		if (head.isInSameCell(tail))
			return false;

		// check if head is in the same cell as any other part within bodies
		for (int i = bodies.size() - 1; i >= 0; i--) {
			SnakePart part = bodies.get(i);
			if (head.isInSameCell(part)) {
				return false;
			}
		}
		return true;
	}

	public void move() throws SnakeSuicideException {
		// Drops anything left over from a previous move that threw.
		updatedParts.clear();

		// On the move after startMovingThroughTunnel, the head does not change cell. It only
		// switches layer and frame, and exitingTunnel makes the next advance lay a tunnel piece.
		if (movingThroughTunnel) {
			movingThroughTunnel = false;
			exitingTunnel = true;
			head.setDirection(mDirection);
			head.setHeadType(movingThroughUpperTunnel ? SnakeHead.SnakeHeadType.LOWER_TUNNEL_EXIT : SnakeHead.SnakeHeadType.UPPER_TUNNEL_EXIT);

			// move snake to other layer
			setSnakeParent(movingThroughUpperTunnel == false ? 1 : 0);
		} else {
			head.setHeadType(SnakeHead.SnakeHeadType.NORMAL);

			// Growing keeps the tail and every body in place and adds one piece in the head's old
			// cell, so the length rises by one.
			if (mGrow) {
				mGrow = false;
				updateHeadCell();
			} else {
				// Normal step: the tail moves into the last body's cell (or the head's cell when
				// there are no bodies), that body is recycled, and a new piece fills the head's
				// old cell. Example: head (5,3), bodies (4,3) and (3,3), tail (2,3), with
				// mDirection adding 1 to x. The tail goes to (3,3), the piece at (3,3) is
				// recycled, a new piece is added at (5,3), and the head goes to (6,3).
				SnakePart cellPart = null;

				if (bodies.isEmpty()) {
					cellPart = head;
				} else {
					cellPart = bodies.getLast();
				}

				SnakePartSave save = new SnakePartSave();

				// The tail takes the direction of the piece whose cell it takes over.
				Direction direction = bodies.isEmpty() ? mDirection : cellPart.getDirection();

				int layer = tail.getLayer();
				// The tail's old cell is freed now, before the safety check.
				freeCells.setFree(layer, tail.getCellX(), tail.getCellY());

				tail.setCell(cellPart, save);
				save.setDirection(direction);

				updatedParts.put(tail, save);

				if (!bodies.isEmpty()) {
					SnakePart lastPart = bodies.removeLast();
					save = new SnakePartSave();
					save.setRecycle(true);

					updatedParts.put(lastPart, save);

					updateHeadCell();
				}
			}

			SnakePartSave save = new SnakePartSave();
			save.setDirection(mDirection);

			// The head's cell fields change at once. Attaching and marking the cell wait for the
			// apply loop.
			head.setCell(getNextX(), getNextY(), currentLayer, save);
			save.setLayer(currentLayer);

			updatedParts.put(head, save);

			// Throwing here skips the apply loop, so staged entries stay in updatedParts for
			// onSnakeDeath and clear().
			if (!isSnakeSafe()) {
				throw new SnakeSuicideException();
			}

			// rebind all changed parts to their new positions in cells

			for (Entry<SnakePart, SnakePartSave> entry : updatedParts.entrySet()) {
				SnakePartSave partSave = entry.getValue();
				if (partSave.isRecycle()) {
					recycleSnakePart(entry.getKey());
				} else {
					entry.getKey().setCell(partSave.getCellX(), partSave.getCellY(), partSave.getLayer());
					if (entry.getKey() instanceof SnakeTurnPart) {
						((SnakeTurnPart) entry.getKey()).setDirection(partSave.getFromDirection(), partSave.getDirection());
					} else {
						entry.getKey().setDirection(partSave.getDirection());
					}

					placeSnakePart(entry.getKey(), entry.getKey() == head);
				}
			}

			updatedParts.clear();

		}

		// Recorded even on a tunnel move, so setDirection compares against it next time.
		mLastMoveDirection = mDirection;

	}

	public void onSnakeDeath(int loops) {
		// The piece removed by a failed move is still attached and still listed in updatedParts,
		// so it blinks too.
		head.onDeath(loops);
		for (SnakePart part : bodies) {
			part.onDeath(loops);
		}

		for (Entry<SnakePart, SnakePartSave> part : updatedParts.entrySet()) {
			if (part.getValue().isRecycle()) {
				part.getKey().onDeath(loops);
			}
		}

		tail.onDeath(loops);
	}

	// ---------------------------------------------------
	// S A V E
	// ---------------------------------------------------

	public SnakeSave save() {
		// Bodies are saved head side first, and load rebuilds them in the same order. updatedParts
		// is not part of the snapshot.
		SnakeSave save = new SnakeSave();

		save.mDirection = mDirection;
		save.mGrow = mGrow;
		save.mLastMoveDirection = mLastMoveDirection;

		save.tail = tail.save();
		save.head = head.save();

		for (SnakePart part : bodies) {
			save.bodies.add(part.save());
		}

		save.currentLayer = currentLayer;
		save.movingThroughTunnel = movingThroughTunnel;
		save.movingThroughUpperTunnel = movingThroughUpperTunnel;
		save.exitingTunnel = exitingTunnel;

		return save;
	}

	public void load(SnakeSave save) {

		mDirection = save.mDirection;
		mGrow = save.mGrow;
		mLastMoveDirection = save.mLastMoveDirection;

		currentLayer = save.currentLayer;
		movingThroughTunnel = save.movingThroughTunnel;
		movingThroughUpperTunnel = save.movingThroughUpperTunnel;
		exitingTunnel = save.exitingTunnel;

		// Head and tail free their current cells before taking the saved ones.
		loadSnakePart(tail, save.tail, true);
		loadSnakePart(head, save.head, true);

		// Each old body frees its cell before being recycled.
		for (SnakePart part : bodies) {
			// free the cells from old body
			freeCells.setFree(part.getLayer(), part.getCellX(), part.getCellY());

			recycleSnakePart(part);
		}

		bodies.clear();

		for (SnakePartSave bodySave : save.bodies) {
			SnakePart part = null;
			if (bodySave.getType() == SnakePartType.BODY) {
				part = bodyPool.obtainPoolItem();
			} else if (bodySave.getType() == SnakePartType.TURN) {
				part = turnPool.obtainPoolItem();
			} else if (bodySave.getType() == SnakePartType.LOWER_TUNNEL) {
				part = snakeLowerTunnelPool.obtainPoolItem();
			} else if (bodySave.getType() == SnakePartType.UPPER_TUNNEL) {
				part = snakeUpperTunnelPool.obtainPoolItem();
			}

			// free is false because a pooled piece's cell fields are left over from earlier use,
			// not cells this piece holds now.
			loadSnakePart(part, bodySave, false);

			bodies.add(part);
		}
	}

	private void loadSnakePart(SnakePart part, SnakePartSave save, boolean free) {
		if (free) {
			freeCells.setFree(part.getLayer(), part.getCellX(), part.getCellY());
		}

		part.load(save);
		placeSnakePart(part, true);

		freeCells.setUsed(part.getLayer(), part.getCellX(), part.getCellY());
	}

	/**
	 * Snapshot written by save() and read by load(). Its fields are private, but Snake can reach
	 * them because this class is nested in it.
	 */
	public static class SnakeSave implements Serializable {
		private Direction mDirection;
		private Direction mLastMoveDirection;

		private boolean mGrow;

		private SnakePartSave tail;
		private SnakePartSave head;
		private LinkedList<SnakePartSave> bodies = new LinkedList<SnakePart.SnakePartSave>();

		private int currentLayer;
		private boolean movingThroughTunnel;
		private boolean movingThroughUpperTunnel;
		private boolean exitingTunnel;

	}

}
