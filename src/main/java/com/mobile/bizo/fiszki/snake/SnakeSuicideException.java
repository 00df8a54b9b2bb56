/*
 * Thrown by Snake.move when the head's new cell is off the grid or already occupied.
 */
package com.mobile.bizo.fiszki.snake;

public class SnakeSuicideException extends Exception {

	private static final long serialVersionUID = -4008723747610431268L;

}
