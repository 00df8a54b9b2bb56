/*
 * Runs the memory-game board: it picks a grid size and time limit per level, deals shuffled pairs
 * of face textures as Card objects, and judges matches as cards report their flips. Cards call
 * informBoard after flipping. The first card is held and the second is compared with it; a match
 * adds two to showedCards, while a miss flips both back. When every card is shown, the board
 * scores the level, advances it, rebuilds the grid and notifies the listener. Save and load turn
 * the grid into texture indexes and shown flags and back, and loadCards needs the level set first
 * so the grid size matches.
 */
package com.mobile.bizo.fiszki.memory;

import android.graphics.Point;

import com.mobile.bizo.fiszki.ProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Board extends Entity {
	private final int CARD_WIDTH = 98;
	private final int CARD_HEIGHT = 96;
	private int CARDS_IN_ROW = 6;
	private int CARDS_IN_COLUMN = 2;
	/**
	 * Count of cards left face up as matched pairs; a level is complete when it equals the grid
	 * size.
	 */
	private int showedCards = 0;
	private int level = 0;
	private VertexBufferObjectManager pVertexBufferObjectManager;
	private List<TextureRegion> cardsTextureRegions;
	/**
	 * Holds at most the first card of the current turn until its partner reports.
	 */
	private List<Card> clickedCards;
	/**
	 * Per-level grid sizes, where x is the number of rows and y the cards per row. Levels past the
	 * last entry reuse it, so level 0 is 2 by 3 and level 6 onward is 4 by 5.
	 */
	private List<Point> levelsInfo;
	/**
	 * Per-level time limits, also clamped to the last entry; this list holds one more entry than
	 * levelsInfo.
	 */
	private List<Float> levelsTime;
	private List<List<Card>> cards;
	private Scene gameScene;
	private Sprite boardSprite;
	private Integer pX;
	private Integer pY;
	private ProgressIndicator timeIndicator;
	private OnBoardStateChangedListener listener;
	private MemoryActivity memory;

	interface OnBoardStateChangedListener {
		public void onNextLevel();

		public void onCardFlipping();

		public void onPairFound(boolean isAllPairsFound);
	}

	public void setOnBoardStateChangedListener(
			OnBoardStateChangedListener listener) {
		this.listener = listener;
	}

	private float getMaxTimerProgressForLevel(int level) {
		return levelsTime.get(Math.min(level, levelsTime.size() - 1));
	}

	public Board(TextureRegion pTextureRegion,
			List<TextureRegion> List_cardsTextureRegions,
			ProgressIndicator timer, Scene pScene, Integer pX, Integer pY,
			VertexBufferObjectManager pVertexBufferObjectManager,
			MemoryActivity memoryActivity) {
		super();
		this.pVertexBufferObjectManager = pVertexBufferObjectManager;
		this.cardsTextureRegions = List_cardsTextureRegions;
		this.gameScene = pScene;
		this.pX = pX;
		this.pY = pY;
		this.timeIndicator = timer;
		this.memory = memoryActivity;
		clickedCards = new LinkedList<Card>();

		levelsInfo = new ArrayList<Point>();
		levelsInfo.add(new Point(2, 3));
		levelsInfo.add(new Point(2, 4));
		levelsInfo.add(new Point(2, 5));
		levelsInfo.add(new Point(3, 4));
		levelsInfo.add(new Point(4, 4));
		levelsInfo.add(new Point(3, 6));
		levelsInfo.add(new Point(4, 5));

		levelsTime = new ArrayList<Float>();
		levelsTime.add(15.0f);
		levelsTime.add(20.0f);
		levelsTime.add(25.0f);
		levelsTime.add(30.0f);
		levelsTime.add(35.0f);
		levelsTime.add(40.0f);
		levelsTime.add(45.0f);
		levelsTime.add(50.0f);
		

		this.setPosition(pX, pY);
		boardSprite = new Sprite(0, 0, pTextureRegion,
				pVertexBufferObjectManager);
		this.attachChild(boardSprite);
	}

	public void generateRandomCards() {
		generateCards(null);
	}

	/**
	 * Builds a rows-by-columns grid of face indexes where pair i uses index (i + 1) modulo the
	 * region count, assuming an even card count. Indexes start at 1 because region 0 serves as the
	 * card back. For a 2 by 3 grid, indexes 1, 2 and 3 are each added twice, shuffled, then cut
	 * into two rows of three.
	 */
	private List<List<Integer>> getRandomCardsTextures(int numberRows, int numberColumn) {
		List<Integer> numberBuffer = new LinkedList<Integer>();
		for (int i = 0; i < (numberRows * numberColumn) / 2; i++) {
			int number = (i + 1) % cardsTextureRegions.size();
			numberBuffer.add(number);
			numberBuffer.add(number);
		}
		Collections.shuffle(numberBuffer);
		List<List<Integer>> tempNumberBuffer = new ArrayList<List<Integer>>();

		int k = 0;
		for (int i = 0; i < numberRows; i++) {
			tempNumberBuffer.add(new ArrayList<Integer>());
			for (int j = 0; j < numberColumn; j++) {
				tempNumberBuffer.get(i).add(numberBuffer.get(k));
				k++;
			}
		}
		return tempNumberBuffer;
	}
	
	/**
	 * A null buffer deals a fresh random layout. Otherwise the saved layout is used, and it must
	 * have at least as many rows and columns as the current level's grid.
	 */
	private void generateCards(List<List<Integer>> numberBuffer){
		Point levelInfo = levelsInfo.get(Math.min(level, levelsInfo.size() - 1));
		CARDS_IN_COLUMN = levelInfo.x;
		CARDS_IN_ROW = levelInfo.y;
		
		if (numberBuffer == null) {
			numberBuffer = getRandomCardsTextures(CARDS_IN_COLUMN, CARDS_IN_ROW);
		}
		memory.setMaxProgress(getMaxTimerProgressForLevel(level));
		int boardWidth = 682;
		int boardHeight = 448;
		// Cards are centred in a 682 by 448 area. At level 0 with three per row, 682 - 3*98 = 388
		// leaves 194 on the left, and two rows give 448 - 2*100 = 248, so the first row starts at
		// y 124 + 32 = 156.
		int horizontalSpace = boardWidth - (CARDS_IN_ROW * (CARD_WIDTH));
		int verticalSpace = boardHeight - (CARDS_IN_COLUMN * (CARD_HEIGHT + 4));
		cards = new ArrayList<List<Card>>();
		// Initial position
		int cardX = pX + horizontalSpace / 2;
		int cardY = verticalSpace / 2 + 32;

		// Each Card attaches its sprites straight to the scene, which is why x includes pX. Cards
		// step 100 across and 98 down, and every card gets region 0 as its back.
		for (int i = 0; i < CARDS_IN_COLUMN; i++) {
			cards.add(new ArrayList<Card>());
			for (int j = 0; j < CARDS_IN_ROW; j++) {
				cards.get(i).add(
						new Card(cardX, cardY, cardsTextureRegions.get(0),
								cardsTextureRegions.get(numberBuffer.get(i)
										.get(j)), this,
								pVertexBufferObjectManager, gameScene));
				cardX += CARD_WIDTH + 2;
			}
			cardX = pX + horizontalSpace / 2;
			cardY += CARD_HEIGHT + 2;
		}
	}

	/**
	 * Clears every touch area of the scene at once, not only the cards', while each card's sprite
	 * removal is queued on the update thread.
	 */
	public void deleteCards() {
		gameScene.clearTouchAreas();
		for (int i = 0; i < cards.size(); i++) {
			for (int j = 0; j < cards.get(i).size(); j++) {
				cards.get(i).get(j).deleteCard();
			}
		}
	}

	private void updateTimerAfterFindingCardsPair(int level) {
		
		timeIndicator.changeProgress(1f);		
	}

	/**
	 * Score is the ratio of memory's current progress to the level's time limit, times 500 and
	 * truncated: 10 out of 20 earns 250.
	 */
	private void updateScoreAfterCompletingLevel(int level) {
		float progress = levelsTime.get(Math.min(levelsTime.size() - 1,level));
		memory.addScore( (int) ( (memory.getProgress()/(progress)) *500) );
	}

	public void onCardFlipping(Card movingCard) {
		if (listener != null) {
			listener.onCardFlipping();
		}
	}
	
	/**
	 * Called by a card once its flip has finished, and matching compares the face regions. On a
	 * miss, both cards flip back and each lowers the active count. On a match, the count is zeroed
	 * directly because neither card turns back.
	 */
	public void informBoard(Card card) {
		if(clickedCards.size() == 0) {
			clickedCards.add(card);
		} else {
			if(clickedCards.get(0).getSecondTextureRegion().equals(card.getSecondTextureRegion()) == false) {
				clickedCards.get(0).changeToFirstSprite();
				card.changeToFirstSprite();
				
				
			} else {
				Card.setActiveCards(0);
				updateTimerAfterFindingCardsPair(level);
				showedCards += 2;
				if (listener != null) {
					listener.onPairFound(isAllPairsFound(showedCards));
				}
			}
			// Cleared after every second card so the next touch starts a new turn.
			clickedCards.clear();
			if(isAllPairsFound(showedCards)){
				showNextLevel();
			}
		}
	}
	
	private void showNextLevel(){
		// Scored before level is raised, so the completed level's time limit is used.
		updateScoreAfterCompletingLevel(level);
		++level;
		if (listener != null) {
			listener.onNextLevel();
		}
		// Old cards are removed before new ones are dealt, because the synchronous clearTouchAreas
		// would otherwise wipe the touch areas the new cards register.
		deleteCards();
		generateRandomCards();
		showedCards = 0;
		clickedCards.clear();
	}
	
	private boolean isAllPairsFound(int found_cards){
		if(found_cards == CARDS_IN_ROW * CARDS_IN_COLUMN) {
			return true;
		} else return false;
	}
	
	public void setLevel(int level){
		this.level = level;
	}
	
	public int getLevel(){
		return this.level;
	}
	
	public void setShowedCards(int showedCards){
		this.showedCards = showedCards;
	}
	
	public void clearClickedCards(){
		this.clickedCards.clear();
	}
	
	/**
	 * Records each card's face as its index in the region list, row by row, in the form
	 * generateCards accepts back as a layout.
	 */
	public List<List<Integer>> saveCardsTextures(){
		List<List<Integer>> gameSaved = new ArrayList<List<Integer>>();
		for (int i = 0; i < cards.size(); i++) {
			gameSaved.add(new ArrayList<Integer>());
			for (int j = 0; j < cards.get(i).size(); j++) {
				gameSaved.get(i).add(cardsTextureRegions.indexOf(cards.get(i).get(j).getSecondTextureRegion()));
			}
		}
		
		return gameSaved;
		
	}
	
	/**
	 * Records for each card whether its face sprite is visible, so a card mid-flip is judged by
	 * its visibility at save time.
	 */
	public List<List<Boolean>> saveShowedCards(){
		List<List<Boolean>> gameSaved = new ArrayList<List<Boolean>>();
		for (int i = 0; i < cards.size(); i++) {
			gameSaved.add(new ArrayList<Boolean>());
			for (int j = 0; j < cards.get(i).size(); j++) {
				gameSaved.get(i).add(cards.get(i).get(j).isCardShowed());
			}
		}
		
		return gameSaved;
		
	}
	
	/**
	 * Rebuilds the board from a saved layout for the current level, then shows the kept cards
	 * without animation. showedCards is added to rather than reset, so it is expected to be zero
	 * beforehand. Returns true when the loaded board was already complete and has moved on to the
	 * next level.
	 */
	public boolean loadCards(List<List<Integer>> gameSaved, List<List<Boolean>> showed){
		deleteCards();
		generateCards(gameSaved);
		findPairs(gameSaved, showed);
		for (int i = 0; i < cards.size(); i++) {
			for (int j = 0; j < cards.get(i).size(); j++) {
				if(showed.get(i).get(j)){
					cards.get(i).get(j).setSecond();
					showedCards++;
				}
			}
		}	
		if(isAllPairsFound(showedCards)){
			showNextLevel();
			return true;
		} else return false;
	}
	
	/**
	 * Turns off the shown flag of any card that has no other shown card with a matching saved
	 * entry, so a lone card face up mid-turn comes back face down. The showed lists are changed in
	 * place.
	 */
	private void findPairs(List<List<Integer>> gameSaved, List<List<Boolean>> showed){
		Boolean found = Boolean.valueOf(false);
		for (int i = 0; i < gameSaved.size(); i++) {
			for (int j = 0; j < gameSaved.get(i).size(); j++) {
				if(showed.get(i).get(j)){
				found = false;
				for (int z = 0; z < gameSaved.size(); z++) {
					for (int w = 0; w < gameSaved.get(z).size(); w++) {
						if(showed.get(z).get(w) && gameSaved.get(i).get(j) == gameSaved.get(z).get(w)){
							if(i != z || j != w)
								found = true;
						}
					}
				}
				if(!found) showed.get(i).set(j, Boolean.valueOf(false));
				}
			}
		}
	}
}
