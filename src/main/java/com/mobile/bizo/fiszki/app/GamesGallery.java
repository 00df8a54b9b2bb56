/*
 * Lays out game tiles in one centered, evenly spaced row and refreshes each tile's lock state,
 * progress bar and repetitions overlay from learning counts.
 */
package com.mobile.bizo.fiszki.app;

import org.andengine.entity.Entity;

public class GamesGallery extends Entity {
	private GameEntity[] games;
	
	public GamesGallery(float x, float y, float width, float height, float spaceBetween, GameEntity... games) {
		super(x, y);
		this.games = games;
		
		// Place games horizontally so they're all centered vertically and horizontally, and have same space between
		// Start X
		float currentX = width;
		// Spaces between
		currentX = currentX - (games.length - 1) * spaceBetween;
		// Games
		for(GameEntity game : games) {
			currentX = currentX - game.getWidth();
		}
		// Start X centered
		currentX /= 2.0f;
		
		// Tiles start at half the leftover width: width 800 with three 200-wide tiles spaced 20
		// leaves 800 − 40 − 600 = 160, so the first tile sits at x 80.
		for(GameEntity game : games) {
			game.setPosition(currentX, (height - game.getHeight()) / 2.0f);
			attachChild(game);
			
			currentX = currentX + game.getWidth() + spaceBetween;
		}
	}
	
	public void updateLockedStatus(int allCardsLearntWords, int cardsCount, boolean unlockGames) {
		for(GameEntity game : games) {
			if(unlockGames || allCardsLearntWords >= game.getWordsLearntCountToUnlock()) {
				game.setLocked(false);
				game.hideProgress();
			}
			else {
				game.setLocked(true);
				// Only reached while the count is below the threshold, so the fraction stays under
				// 1; 30 of 120 words gives 0.25.
				game.showProgress((float)allCardsLearntWords / game.getWordsLearntCountToUnlock());
			}
			
			if(game.isCasualGame()) {
				// Only casual games get the overlay, shown while fewer than 100 cards exist and
				// unlockGames is false.
				game.setBlockedOnRepetitions(!unlockGames && cardsCount < 100);
			}
		}
	}
	
}
