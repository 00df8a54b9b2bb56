package com.mobile.bizo.fiszki.snake;

/**
 * A move direction on the board (y grows downwards). The index is the direction's tile in each
 * group of four snake tiles (up, right, down, left); the values are chosen so that the sum for two
 * perpendicular directions names the corner: 1 up-left, 3 up-right, 6 down-right, 4 down-left.
 */
public enum Direction {
	/**
	 * Examples: UP + LEFT = 1 + 0 = 1 and DOWN + RIGHT = 4 + 2 = 6. Opposite pairs give 5 and 2,
	 * which match no corner.
	 */
	UP(0, 1),
	RIGHT(1, 2),
	DOWN(2, 4),
	LEFT(3, 0);

	private final int index;
	private final int value;

	private Direction(int index, int value) {
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}

	public static Direction opposite(Direction d) {
		switch(d) {
			case UP:
				return DOWN;
			case DOWN:
				return UP;
			case LEFT:
				return RIGHT;
			// Covers RIGHT. A null d throws NullPointerException at the switch.
			default:
				return LEFT;
		}
	}

	/**
	 * UP, DOWN and null leave x unchanged.
	 */
	public static int addToX(Direction d, int x) {
		if(d == LEFT) {
			return x - 1;
		} else if(d == RIGHT) {
			return x + 1;
		}
		return x;
	}

	public static int addToY(Direction d, int y) {
		if(d == UP) {
			return y - 1;
		} else if(d == DOWN) {
			return y + 1;
		}
		return y;
	}
}
