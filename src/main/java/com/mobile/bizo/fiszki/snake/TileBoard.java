/*
 * Shows one word centred in a row of Tile cells and tracks how far the player has revealed it.
 * placeWord hides every tile and covers the word. uncoverNextLetter then compares each guessed
 * letter with the next covered one: a match reveals that tile, and a miss exposes the whole word
 * as wrong. animateAnswer replays the tile animation along the word on a timer. save and load
 * capture and restore the word, the progress and every tile's face frame.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TileBoard extends Entity {
	private Tile[] tiles;
	private String word;
	
	/**
	 * currentTile is the index of the next covered tile and lastTile is the word's final tile.
	 * When currentTile is greater than lastTile, the word is fully revealed.
	 */
	private int currentTile;
	private int lastTile;
	
	private TimerHandler animateAnswerTimerHandler;
	
	public TileBoard(float pX, float pY, float tileWidth, int tiles,
			ITextureRegion tileBackground,
			TextureRegion tileCovered,
			TiledTextureRegion tileUncovered,
			TextureRegion tileUncoveredWrong,
			TiledTextureRegion animation,
			Font letterFont,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		
		// Tiles sit on one row starting at x = 0, each placed tileWidth further right than the one
		// before.
		this.tiles = new Tile[tiles];
		
		float x = 0;
		for(int i=0; i<this.tiles.length; ++i) {
			this.tiles[i] = new Tile(x, 0,
					tileBackground,
					tileCovered,
					tileUncovered,
					tileUncoveredWrong,
					animation,
					letterFont,
					pVertexBufferObjectManager);
			x += tileWidth;
			
			this.attachChild(this.tiles[i]);
		}
	}
	
	public void setTilesTextsPos(float relXPos, float relYPos) {
		for(Tile tile : tiles) {
			tile.getLetterText().setConstantPos(tile.getWidth() * relXPos, tile.getHeight() * relYPos);
		}
	}
	
	public void setTilesTextsMaxSize(float maxRelWidth, float maxRelHeight) {
		for(Tile tile : tiles) {
			tile.getLetterText().setMaxSize(tile.getWidth() * maxRelWidth, tile.getHeight() * maxRelHeight);
		}
	}
	
	public void placeWord(String word) {
		if(word.length() > tiles.length) {
			throw new IllegalArgumentException("Too long word");
		}
		
		this.word = word;
		
		hide();
		
		// Centres the word. With 10 tiles and a 4-letter word, currentTile is 3 and lastTile is 6.
		// With an odd gap, such as 10 tiles and 3 letters, integer division puts the extra empty
		// tile on the right, so the word uses tiles 3 to 5.
		currentTile = (tiles.length - word.length()) / 2;
		lastTile = currentTile + word.length() - 1;
		
		for(int i=0; i<word.length(); ++i) {
			Tile tile = tiles[currentTile + i];
			tile.placeLetter(word.charAt(i));
		}
	}
	
	public boolean uncoverNextLetter(char letter, boolean withAnimation) {
		return uncoverNextLetter(letter, withAnimation, 0);
	}
	
	/**
	 * Returns true when the letter matches or the word is already revealed, and false on a
	 * mismatch. uncoveredTileIndex picks the frame of the correct face for the revealed tile.
	 */
	public boolean uncoverNextLetter(char letter, boolean withAnimation, int uncoveredTileIndex) {
		if(currentTile <= lastTile) {
			// getNextLetter is non-null inside this branch because currentTile <= lastTile, so
			// unboxing it for the comparison cannot fail.
			if(getNextLetter() == letter) {
				tiles[currentTile].setUncoveredTileIndex(uncoveredTileIndex);
				tiles[currentTile].uncoverLetter(true, withAnimation);
				currentTile += 1;
				
				return true;
			} else {
				// A wrong guess reveals the whole word as wrong and leaves currentTile past
				// lastTile. After that, isWordUncovered is true and later calls return true.
				uncoverAllLetters(false, withAnimation);
			}
		} else {
			// Already done
			return true;
		}
		
		return false;
	}
	
	public void uncoverAllLetters(boolean correct, boolean withAnimation) {
		// Restarts at the word's first tile, derived from lastTile and the word length, so tiles
		// already revealed are uncovered again too. Correct reveals reset the face frame to 0.
		currentTile = lastTile - word.length() + 1;
		while(currentTile <= lastTile) {
			if(correct) {
				tiles[currentTile].setUncoveredTileIndex(0);
			}
			tiles[currentTile].uncoverLetter(correct, withAnimation);
			
			currentTile += 1;
		}
	}

	public void uncoverAllLetters(boolean correct) {
		uncoverAllLetters(correct, true);
	}
	
	public void animateAnswer(float delaySec, float intervalSec) {
		// The timer first fires after delaySec. The callback then re-arms it every intervalSec
		// until it has passed lastTile.
		int animationTile = lastTile - word.length() + 1;
		animateAnswerTimerHandler = new TimerHandler(delaySec, new AnimationTimerCallback(animationTile, lastTile, intervalSec));
		registerUpdateHandler(animateAnswerTimerHandler);
	}
	
	public Character getNextLetter() {
		if(currentTile <= lastTile) {
			return tiles[currentTile].getLetter();
		} else {
			return null;
		}
	}
	
	public String getWordCoveredPart() {
		// Returns the covered suffix. For "CAT" on tiles 3 to 5 with currentTile 4, firstTile is 3
		// and the result is "AT".
		if(word != null && currentTile <= lastTile) {
			int firstTile = lastTile - word.length() + 1;
			return word.substring(currentTile - firstTile);
		} else {
			return "";
		}
	}
	
	public boolean isWordUncovered() {
		return currentTile > lastTile;
	}
	
	public String getWord() {
		return word;
	}

	public void hide() {
		// Dropping a pending answer animation first keeps its timer from replaying animations on
		// the cleared tiles.
		unregisterUpdateHandler(animateAnswerTimerHandler);
		
		for(Tile tile : tiles) {
			tile.hide();
		}
	}

	/**
	 * Animates one tile per firing and advances its own index from the word's first tile to
	 * lastTile. It re-arms the same TimerHandler with the interval between firings.
	 */
	private class AnimationTimerCallback implements ITimerCallback {
		private int tile;
		private int lastTile;
		private float interval;
		
		public AnimationTimerCallback(int tile, int lastTile, float interval) {
			super();
			this.tile = tile;
			this.lastTile = lastTile;
			this.interval = interval;
		}

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			tiles[tile].showAnimation();
			tile += 1;
			
			if(tile <= lastTile) {
				pTimerHandler.setTimerSeconds(interval);
				pTimerHandler.reset();
			}
		}
	}
	
	/**
	 * Face frames are stored for every tile, not only the word's tiles, so load can restore all of
	 * them in index order.
	 */
	public static class TileBoardSave implements Serializable {
		private String word;
		private int currentTile;
		private List<Integer> uncoveredTilesIndices;
	}

	public TileBoardSave save() {
		TileBoardSave save = new TileBoardSave();
		save.word = word;
		save.currentTile = currentTile;
		save.uncoveredTilesIndices = new ArrayList<Integer>(tiles.length);
		for(Tile tile : tiles) {
			save.uncoveredTilesIndices.add(tile.getUncoveredTileIndex());
		}
		
		return save;
	}
	
	/**
	 * Rebuilds the board: placeWord hides the tiles and covers the word again with currentTile at
	 * its first tile, then the saved frames are reapplied. Tiles up to the saved currentTile are
	 * then revealed as correct without animation. The save must hold at least one frame per tile,
	 * and a save without a word leaves the board unchanged.
	 */
	public void load(TileBoardSave save) {
		if(save.word != null) {
			placeWord(save.word);
			for(int i=0; i<tiles.length; ++i) {
				tiles[i].setUncoveredTileIndex(save.uncoveredTilesIndices.get(i));
			}
			
			for(int i=currentTile; i<save.currentTile; ++i) {
				tiles[i].uncoverLetter(true, false);
			}
			
			currentTile = save.currentTile;
		}
	}
}
