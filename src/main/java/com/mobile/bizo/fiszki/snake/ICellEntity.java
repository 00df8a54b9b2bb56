/*
 * Contract for entities placed on a grid cell addressed by layer, column and row.
 */
package com.mobile.bizo.fiszki.snake;

public interface ICellEntity {
	
	public boolean isInSameCell(ICellEntity obj);
	
	public int getLayer();
	public int getCellX();
	public int getCellY();
	
	public void setCell(ICellEntity cellEntityObj);
	public void setCell(int x, int y, int layer);
}
