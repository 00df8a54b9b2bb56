/*
 * Grid size used by Snake's bounds checks, 17 columns by 8 rows, plus cell size and overlap
 * values.
 */
package com.mobile.bizo.fiszki.snake;

public interface SnakeConstants {

	public static final int CELL_WIDTH = 42;
	public static final int CELL_HEIGHT = 42;

	public static final int OVERLAPPING_WIDTH = 1;
	public static final int OVERLAPPING_HEIGHT = 1;

	public static final int CELLS_HORIZONTAL = 17;
	public static final int CELLS_VERTICAL = 8;

}
