/*
 * Builds the grid of memory-pair cards for one level, tracks the two cards turned face up, and
 * moves to the next level once every card is matched. The level index picks a grid size from
 * levelsInfo and a time limit from levelsTime, each clamped to its last entry. Cards call back
 * into onCardFlipping, fillPairedCardsWithQuestion and informBoard. informBoard compares the cards
 * held in clickedCards, counts matched cards in showedCards and calls showNextLevel when that
 * count reaches the grid size. saveCardsInfos and saveShowedCards capture the layout and face-up
 * state, and loadCards rebuilds it; level must first be set to the level the lists came from, so
 * that their sizes match the grid.
 */
package com.mobile.bizo.fiszki.pairs;

import android.graphics.Point;

import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.pairs.Card.CardInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Board extends Entity {
		
	/**
	 * Outer index is one horizontal line of cards, drawn top to bottom; the inner index runs left
	 * to right along it.
	 */
	private List<List<Card>> cards;
	
	private float boardWidth;
	private float boardHeight;
	
	/**
	 * cardsInColumn counts the outer lists (levelsInfo x) and cardsInRow counts the cards in each
	 * (levelsInfo y); their product is the number of cards on the board.
	 */
	private int cardsInRow;
	private int cardsInColumn;
	
	private TextureRegion hiddenCardTextureRegion;
	private TiledTextureRegion showedCardTextureRegion;
	
	
	
	private IFont font;
	
	private PairsActivity pairsActivity;
	private ProgressIndicator timeIndicator;
	private VertexBufferObjectManager pVertexBufferObjectManager;
	private Scene gameScene;
	/**
	 * Holds at most one card between informBoard calls, the first card of a pending comparison.
	 */
	private List<Card> clickedCards;
	/**
	 * Counts cards left face up as matched pairs, so it grows by 2 per match.
	 */
	private int showedCards = 0;
	private OnBoardStateChangedListener listener;
	private int level = 0;
	
	private static final int CARD_WIDTH = 265;
	private static final int CARD_HEIGHT = 72;
	
	private List<Point> levelsInfo;
	private List<Float> levelsTime;
	
	public Board(float boardWidth, float boardHeight,
			TextureRegion hiddenCardTextureRegion,
			TiledTextureRegion showedCardTextureRegion,
			ProgressIndicator timeIndicator, IFont font,
			Scene gameScene, VertexBufferObjectManager pVertexBufferObjectManager, PairsActivity pActivity)
	{
		super();
		this.pVertexBufferObjectManager = pVertexBufferObjectManager;
		this.hiddenCardTextureRegion = hiddenCardTextureRegion;
		this.showedCardTextureRegion = showedCardTextureRegion;
		this.gameScene = gameScene;
		this.timeIndicator = timeIndicator;
		this.pairsActivity = pActivity;
		this.font = font;
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		clickedCards = new LinkedList<Card>();
		
		// Each entry gives outer lines and cards per line; all products (8, 10, 12, 12, 18) are
		// even, so every card has exactly one partner.
		levelsInfo = new ArrayList<Point>();
		levelsInfo.add(new Point(4,2));
		levelsInfo.add(new Point(5,2));
		levelsInfo.add(new Point(6,2));
		levelsInfo.add(new Point(4,3));
		levelsInfo.add(new Point(6,3));
		
		// Seconds per level; from level 10 on, every level gets the last value, 20.
		levelsTime = new ArrayList<Float>();
		levelsTime.add(50f);
		levelsTime.add(50f);
		levelsTime.add(50f);
		levelsTime.add(50f);
		levelsTime.add(50f);
		levelsTime.add(45f);
		levelsTime.add(40f);
		levelsTime.add(35f);
		levelsTime.add(30f);
		levelsTime.add(25f);
		levelsTime.add(20f);
	}
	
	public void setOnBoardStateChangedListener(OnBoardStateChangedListener listener) {
		this.listener = listener;
	}
	
	private float getMaxTimerProgressForLevel(int level) {
		return levelsTime.get(Math.min(level, levelsTime.size()-1));
	}
	
	public void generateRandomCards()
	{
		generateCards(null);
	}
	
	/**
	 * Makes columns*rows/2 ids, each with a plain card and a translation card, shuffles them and
	 * cuts the list into columns lists of rows items. With 4 and 2 this gives ids 0 to 3, eight
	 * infos and four lists of two.
	 */
	private List<List<CardInfo>> getRandomCardsInfos(int columns, int rows) {
		List<CardInfo> infos = new LinkedList<CardInfo>();
		for(int id = 0; id < columns * rows / 2; id++) {
			infos.add(new CardInfo(id, false));
			infos.add(new CardInfo(id, true));
		}
		
		Collections.shuffle(infos);
		
		List<List<CardInfo>> refCards = new ArrayList<List<CardInfo>>();
		int i = 0;
		for(int x = 0; x < columns; x++) {
			refCards.add(new ArrayList<CardInfo>());
			for(int y = 0; y < rows; y++) {
				refCards.get(x).add(infos.get(i));
				i++;
			}
		}
		
		return refCards;
	}
	
	/**
	 * Passing null deals a fresh random layout; otherwise refCards must have the shape levelsInfo
	 * gives for the current level, or the get calls throw.
	 */
	private void generateCards(List<List<CardInfo>> refCards) {
		Point levelInfo = levelsInfo.get(Math.min(level, levelsInfo.size()-1));
		cardsInColumn = levelInfo.x;
		cardsInRow = levelInfo.y;
		
		if(refCards == null) {
			refCards = getRandomCardsInfos(cardsInColumn, cardsInRow);
		}
		
		pairsActivity.setMaxProgress(getMaxTimerProgressForLevel(level));
		
		cards = new ArrayList<List<Card>>();
		
		// Spreads the leftover width evenly over the gaps on both sides and between cards; for
		// example, a width of 800 with 2 cards of 265 gives (800-530)/3 = 90.
		float hpadding = (boardWidth - cardsInRow * CARD_WIDTH) / (cardsInRow + 1);
		float vpadding = (boardHeight - cardsInColumn * CARD_HEIGHT) / (cardsInColumn + 1);
		float x0 = hpadding;
		float y = vpadding;
		
		for(int x = 0; x < cardsInColumn; x++) {
			cards.add(new ArrayList<Card>());
			float xx = x0;
			for(int y2 = 0; y2 < cardsInRow; y2++) {
				Card card = new Card(xx, y, hiddenCardTextureRegion, showedCardTextureRegion, this, font, pVertexBufferObjectManager, gameScene, refCards.get(x).get(y2));
				cards.get(x).add(card);
				
				gameScene.attachChild(card);
				xx += CARD_WIDTH;
				xx += hpadding;
			}
			y += CARD_HEIGHT;
			y += vpadding;
		}
	}
	
	/**
	 * Clears every touch area of the scene, then each card schedules its own removal on the update
	 * thread; the cards list itself is left in place until generateCards replaces it.
	 */
	public void deleteCards() {
		gameScene.clearTouchAreas();
		
		for(int x = 0; x < cards.size(); x++) {
			for(int y = 0; y < cards.get(x).size(); y++) {
				cards.get(x).get(y).deleteCard();
			}
		}
	}
	
	public void onCardFlipping(Card card) {
		if(listener != null) {
			listener.onCardFlipping();
		}
	}
	
	/**
	 * Finds the one card that pairs with the given card and gives both the same question. It
	 * reuses a question either card already has, and draws a new one from the activity only if
	 * neither has one, so the two cards always show the two sides of one question.
	 */
	public void fillPairedCardsWithQuestion(Card card) {
		for(int x = 0; x < cards.size(); x++) {
			for(int y = 0; y < cards.get(x).size(); y++) {
				Card c = cards.get(x).get(y);
				if(c.isPairedWithOtherCard(card)) {
					Question question = null;
					if(c.getQuestion() != null) {
						question = c.getQuestion();
					} else if(card.getQuestion() != null) {
						question = card.getQuestion();
					}
					if(question == null) {
						question = pairsActivity.getNextQuestion();
					}
					card.setQuestion(question);
					c.setQuestion(question);
					return;
				}
			}
		}
	}
	
	/**
	 * The first call only stores the card. The second compares it with the stored card: a mismatch
	 * flips both back, and a match leaves both face up, adds 2 to showedCards and records a
	 * correct repetition.
	 */
	public void informBoard(Card card) {
		if(clickedCards.size() == 0) {
			clickedCards.add(card);
		} else {
			if(!clickedCards.get(0).isPairedWithOtherCard(card)) {
				clickedCards.get(0).changeToFirstSprite();
				card.changeToFirstSprite();
			} else {
				// Matched cards stay face up, so the shared count of active cards goes back to
				// zero and new clicks are allowed at once.
				Card.setActiveCards(0);
				this.showedCards += 2;
				pairsActivity.updateRepetitionInDB(card.getQuestion(), true);
				
				if(listener != null) {
					// Listeners hear whether this match completed the board before showNextLevel
					// replaces the cards.
					listener.onPairFound(isAllPairsFound(showedCards));
				}
			}
			clickedCards.clear();
			
			if(isAllPairsFound(showedCards)) {
				showNextLevel();
			}
		}
	}
	
	/**
	 * The level is increased before the cards are generated, so generateCards reads the new
	 * level's size and time. Counters are reset last, after the old cards are scheduled for
	 * removal.
	 */
	private void showNextLevel() {
		level++;
		if(listener != null) {
			listener.onNextLevel();
		}
		deleteCards();
		generateRandomCards();
		showedCards = 0;
		clickedCards.clear();
	}
	
	/**
	 * The count is compared with the current grid size, so it must be checked before showNextLevel
	 * changes that size.
	 */
	private boolean isAllPairsFound(int shownCount) {
		return shownCount == cardsInRow * cardsInColumn;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
	
	public void setShowedCards(int showedCards) {
		this.showedCards = showedCards;
	}

	public void clearClickedCards() {
		clickedCards.clear();
	}
	
	/**
	 * The CardInfo objects are passed on as they are, not copied, together with any question each
	 * one already holds.
	 */
	public List<List<CardInfo>> saveCardsInfos() {
		List<List<CardInfo>> refCards = new ArrayList<List<CardInfo>>();
		
		for(int x = 0; x < cards.size(); x++) {
			refCards.add(new ArrayList<CardInfo>());
			for(int y = 0; y < cards.get(x).size(); y++) {
				refCards.get(x).add(cards.get(x).get(y).getInfo());
			}
		}
		
		return refCards;
	}
	
	/**
	 * A card counts as shown when its face sprite is visible, which also holds while it is still
	 * waiting for informBoard.
	 */
	public List<List<Boolean>> saveShowedCards() {
		List<List<Boolean>> showed = new ArrayList<List<Boolean>>();
		
		for(int x = 0; x < cards.size(); x++) {
			showed.add(new ArrayList<Boolean>());
			for(int y = 0; y < cards.get(x).size(); y++) {
				showed.get(x).add(cards.get(x).get(y).isCardShowed());
			}
		}
		
		return showed;
	}
	
	/**
	 * Rebuilds a saved board and returns true if every card was already matched, in which case the
	 * next level has been dealt. showedCards is only added to here, not reset.
	 */
	public boolean loadCards(List<List<CardInfo>> refCards, List<List<Boolean>> showed) {
		deleteCards();
		
		generateCards(refCards);
		// Changes the caller's showed lists in place, so an unmatched card saved face up comes
		// back face down.
		findPairs(refCards, showed);
		
		for(int x = 0; x < cards.size(); x++) {
			for(int y = 0; y < cards.get(x).size(); y++) {
				Card card = cards.get(x).get(y);
				if(refCards.get(x).get(y).getQuestion() != null) {
					// Question set before setSecond, so pair filling is not needed when the face
					// sprite is shown.
					card.setQuestion(refCards.get(x).get(y).getQuestion()); // we set question first, so there is no need to fill pair cards when we set second spr
				}
				if(showed.get(x).get(y)) {
					card.setSecond();
					showedCards++;
				}
			}
		}
		
		if(isAllPairsFound(showedCards)) {
			showNextLevel();
			return true;
		}
		
		return false;
	}
	
	// Hides showed cards whose pair is not showed as well
	private void findPairs(List<List<CardInfo>> refCards, List<List<Boolean>> showed) {
		// Every shown card is checked against every other shown card, in quadratic time; a card
		// shown alone is set to false. The inner loops do not stop at the first hit.
		boolean pairFound = false;
		
		for(int x1 = 0; x1 < refCards.size(); x1++) {
			for(int y1 = 0; y1 < refCards.get(x1).size(); y1++) {
				if(showed.get(x1).get(y1)) {
					pairFound = false;
					for(int x2 = 0; x2 < refCards.size(); x2++) {
						for(int y2 = 0; y2 < refCards.get(x2).size(); y2++) {
							if(showed.get(x2).get(y2)) {
								if(refCards.get(x1).get(y1).isPairedWith(refCards.get(x2).get(y2))) {
									pairFound = true;
								}
							}
						}
					}
					if(!pairFound) {
						showed.get(x1).set(y1, false);
					}
				}
			}
		}
	}

	/**
	 * Card flips, matches and level changes are reported through these three callbacks; the Board
	 * works without a listener.
	 */
	interface OnBoardStateChangedListener {
		public void onCardFlipping();
		public void onPairFound(boolean isAllPairsFound);
		public void onNextLevel();
	}
	
}
