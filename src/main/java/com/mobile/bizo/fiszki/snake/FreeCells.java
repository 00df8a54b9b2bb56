/*
 * Tracks, per layer, which grid cells are free and how many claims each used cell has. Free cells
 * are held as layer, then column, then a set of rows; used cells as layer, column, row and a
 * count. setUsed adds a claim and takes the cell out of the free set, while setFree removes one
 * claim and returns the cell only when its count reaches zero. getRandomFreeCell picks a random
 * eligible free cell and claims it in the same synchronized call.
 */
package com.mobile.bizo.fiszki.snake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FreeCells  implements SnakeConstants {
	private Map<Integer, Map<Integer, Set<Integer>>> freeCells = new HashMap<Integer, Map<Integer, Set<Integer>>>();
	private Map<Integer, Map<Integer, Map<Integer, Integer>>> usedCells = new HashMap<Integer, Map<Integer,Map<Integer, Integer>>>();
	/**
	 * Only these layers are built by reset and summed by getFreeCellsCount.
	 */
	private int[] defaultLayers;

	public FreeCells(int[] layers) {
		this.defaultLayers = layers;

		reset();
	}

	/**
	 * Marks every column and row of each default layer free and clears all claims on them.
	 */
	public synchronized void reset() {
		for(Integer layer : defaultLayers) {
			usedCells.put(layer, new HashMap<Integer, Map<Integer,Integer>>());
			freeCells.put(layer, new HashMap<Integer, Set<Integer>>());
			for(int x = 0; x < CELLS_HORIZONTAL; x++) {
				freeCells.get(layer).put(x, new HashSet<Integer>());
				for(int y = 0; y < CELLS_VERTICAL; y++) {
					freeCells.get(layer).get(x).add(y);
				}
			}
		}
	}

	/**
	 * Expects a count recorded by setUsed. For example, two setUsed calls give a count of 2; the
	 * first setFree leaves 1 and the cell stays taken, and the second removes the entry and adds
	 * the row back to the free set.
	 */
	public synchronized void setFree(int layer, int x, int y) {
		int usedCount = usedCells.get(layer).get(x).get(y);
		if(usedCount > 1) {
			usedCells.get(layer).get(x).put(y, usedCount - 1);
		} else {
			usedCells.get(layer).get(x).remove(y);
			// Emptied column maps are removed, so usedCells holds only columns that still have
			// claims.
			if(usedCells.get(layer).get(x).isEmpty()) {
				usedCells.get(layer).remove(x);
			}
			if(freeCells.get(layer).get(x) == null) {
				freeCells.get(layer).put(x, new HashSet<Integer>());
			}
			freeCells.get(layer).get(x).add(y);
		}
	}

	public synchronized void setUsed(int layer, int x, int y) {
		// The row is removed but an emptied column set stays, so getRandomFreeCell can meet
		// columns with no rows.
		if(freeCells.get(layer).get(x) != null) {
			freeCells.get(layer).get(x).remove(y);
		} 
		if(usedCells.get(layer).get(x) == null) {
			usedCells.get(layer).put(x, new HashMap<Integer, Integer>());
		}

		Integer hasCount = usedCells.get(layer).get(x).get(y);
		if(hasCount != null) {
			usedCells.get(layer).get(x).put(y, hasCount + 1);
		} else {			
			usedCells.get(layer).get(x).put(y, 1);
		}

	}

	private Map<Integer, Map<Integer, Set<Integer>>> convertExcludedCells(List<CellObject.Cell> excludedCells) {
		Map<Integer, Map<Integer, Set<Integer>>> converted = new HashMap<Integer, Map<Integer, Set<Integer>>>();
		for(CellObject.Cell excClell : excludedCells) {
			if(!converted.containsKey(excClell.layer)) {
				converted.put(excClell.layer, new HashMap<Integer, Set<Integer>>());
			}

			if(!converted.get(excClell.layer).containsKey(excClell.x)) {
				converted.get(excClell.layer).put(excClell.x, new HashSet<Integer>());
			}

			converted.get(excClell.layer).get(excClell.x).add(excClell.y);			
		}

		return converted;
	}

	private boolean isCellExcluded(int layer, int x, int y, Map<Integer, Map<Integer, Set<Integer>>> excluded) {
		if(!excluded.containsKey(layer)) {
			return false;
		}

		if(!excluded.get(layer).containsKey(x)) {
			return false;
		}

		if(!excluded.get(layer).get(x).contains(y)) {
			return false;
		}

		return true;
	}

	public synchronized CellObject.Cell getRandomFreeCell(int layer, boolean skipBorders, List<CellObject.Cell> excludedCells) {
		Map<Integer, Map<Integer, Set<Integer>>> excluded = convertExcludedCells(excludedCells);
		List<Integer> freeX = new ArrayList<Integer>();
		for(Integer x : freeCells.get(layer).keySet()) {
			// Columns 0 and 16 count as borders here, and rows 0 and 7 below.
			if(!skipBorders || (x != 0 && x != 16)) {
				freeX.add(x);
			}
		}

		if(freeX.isEmpty()) {
			return null;
		}

		Collections.shuffle(freeX);

		List<Integer> freeY = new ArrayList<Integer>();
		for(int x : freeX) {
			freeY.clear();
			for(int y : freeCells.get(layer).get(x)) {
				if((!skipBorders || (y != 0 && y != 7)) && !isCellExcluded(layer, x, y, excluded)) {
					freeY.add(y);
				}
			}

			// A column whose rows are all excluded, on a border or taken is skipped, and the next
			// shuffled column is tried.
			if(freeY.isEmpty()) {
				continue;
			}

			Collections.shuffle(freeY);
			
			// Claiming inside this synchronized method keeps two callers from receiving the same
			// cell.
			setUsed(layer, x, freeY.get(0));

			return new CellObject.Cell(layer, x, freeY.get(0));
		}

		return null;
	}

	public synchronized CellObject.Cell getRandomFreeCell(int layer, boolean skipBorders) {
		return getRandomFreeCell(layer, skipBorders, new ArrayList<CellObject.Cell>());
	}

	public synchronized int getFreeCellsCount() {
		int result = 0;
		for(Integer layer : defaultLayers) {
			for(int x = 0; x < CELLS_HORIZONTAL; x++) {
				if(freeCells.get(layer).get(x) != null) {
					result += freeCells.get(layer).get(x).size();
				}
			}
		}

		return result;
	}
}
