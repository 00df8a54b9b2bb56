/*
 * Runs one question round over a fixed set of marmots. showQuestion gives the answer words to a
 * shuffled subset of marmots and queues them; each queued marmot rises into its own slot from left
 * to right and speaks its word. The next one rises only when that sound ends, or at once if it
 * could not play. When the queue is empty, the speakers of the shown marmots are revealed and
 * enabled for replays. onAnswer sets the answered flag, empties the queue, stops sound, marks each
 * marmot by outcome and disables all speakers. The queue, lastShowedMarmot and the answered flag
 * are shared by the callbacks and the synchronized methods.
 */
package com.mobile.bizo.fiszki.marmots;

import android.graphics.RectF;
import android.media.MediaPlayer;

import com.mobile.bizo.fiszki.Logger;
import com.mobile.bizo.fiszki.WordsSoundMediaPlayer;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class MarmotManager
{
	public interface MarmotManagerListener
	{
		public void onMarmotShowing(ExtendedMarmot marmot);
		public void onMarmotClicked(ExtendedMarmot marmot);
	}

	private MarmotManagerListener listener;

	private RectF spawnArea;

	private ExtendedMarmot[] marmots;

	private ExtendedMarmot lastShowedMarmot;
	private List<ExtendedMarmot> marmotsToShow;

	private MediaPlayer.OnCompletionListener soundListener;
	private WordsSoundMediaPlayer soundsPlayer;
	
	private Random random;

	private boolean answered;

	public MarmotManager(IEntity entityToAttachMarmots, RectF spawnArea, TiledTextureRegion[] marmotTextures, TiledTextureRegion holeTextureRegion,
			TiledTextureRegion speakerTextureRegion, TiledTextureRegion answersAnimationTileSet, VertexBufferObjectManager manager, final WordsSoundMediaPlayer soundsPlayer)
	{
		this.spawnArea = spawnArea;
		this.soundsPlayer = soundsPlayer;
		

		random = new Random();

		// One marmot per texture; this count also fixes how many slots the spawn area is split
		// into.
		marmots = new ExtendedMarmot[marmotTextures.length];

		// Link in the show chain: when a marmot's word ends, it is put on its standing tile and
		// the next queued marmot rises.
		soundListener = new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				lastShowedMarmot.setStandingTile();
				showNextMarmotIfPossible();
			}
		};

		Marmot.OnMarmotMoveListener moveListener = new Marmot.OnMarmotMoveListener()
		{
			@Override
			public void onShowCompleted(Marmot marmot)
			{
				// After an answer, a marmot that finishes rising neither plays its word nor moves
				// the chain on.
				if (!answered) {
					lastShowedMarmot = (ExtendedMarmot) marmot;
					if (soundsPlayer.loadAndPlay(lastShowedMarmot.getWord(), soundListener)) {
						lastShowedMarmot.startTalking();
					} else {
						// If the sound cannot start, the completion runs at once so the chain
						// still goes on.
						soundListener.onCompletion(null);
					}
				}
			}
			
			@Override
			public void onHideCompleted(Marmot marmot)
			{
				// nothing
			}
		};
		
		for (int i = 0; i < marmots.length; i++) {

			Hole hole = new Hole(0, 0, holeTextureRegion.deepCopy(), manager);
			Speaker speaker = new Speaker(0, 0, speakerTextureRegion.deepCopy(), manager);
			marmots[i] = new ExtendedMarmot(0, 0, marmotTextures[i], manager, hole, speaker, answersAnimationTileSet.deepCopy());

			marmots[i].setOnMarmotClickedListener(new ExtendedMarmot.OnClickedListener()
			{
				@Override
				public void onMarmotClicked(ExtendedMarmot marmot)
				{
					// Clicks on a marmot down on tile 0 are dropped, though its click area stays
					// registered.
					if(marmot.isShowed())
					{
						if(listener != null)
						{
							listener.onMarmotClicked(marmot);
						}
					}
				}

				@Override
				public void onSpeakerClicked(final ExtendedMarmot marmot, Speaker speaker)
				{
					// Replays are allowed only before the answer, and each one first stops any
					// other marmot still talking.
					if (marmot.isShowed() && !answered) {
						// stop other marmots (that are talking) before playing another word
						for (ExtendedMarmot m : marmots) {
							if (m.isShowed() && m.isTalking()) {
								m.setStandingTile();
							}
						}

						MediaPlayer.OnCompletionListener standingTileSettingListener = new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mediaPlayer)
							{
								// Checked again because the marmot may have been hidden while its
								// word was playing.
								if (marmot.isShowed()) {
									marmot.setStandingTile();
								}
							}
						};

						if (soundsPlayer.loadAndPlay(marmot.getWord(), standingTileSettingListener)) {
							marmot.startTalking();
						}
					}
				}
			});

			entityToAttachMarmots.attachChild(marmots[i]);
			
			// Must come after construction, since setListener rebuilds the show and hide listeners
			// around the shared move listener.
			marmots[i].setListener(moveListener);
		}
	}

	public int getMarmotsCount()
	{
		return marmots.length;
	}
	
	/**
	 * Gives two touch areas per marmot, in order: body rectangle, then speaker.
	 */
	public List<ITouchArea> getClickAreas()
	{
		List<ITouchArea> result = new ArrayList<ITouchArea>();
		for(ExtendedMarmot marmot : marmots)
		{
			result.add(marmot.getClickArea());
			result.add(marmot.getSpeaker());
		}
		return result;
	}

	public void setMarmotManagerListener(MarmotManagerListener listener){
		this.listener = listener;
	}

	/**
	 * Estimates the round's length as 0.5 s plus each word's sound length plus 0.75 s per word;
	 * e.g. sounds of 1200 ms and 800 ms give 0.5 + 1.95 + 1.55 = 4.0 s.
	 */
	public float getShowQuestionDuration(Question question)
	{
		long startTime = System.nanoTime();
		float duration = 0.5f;
		for (Word word : question.getShuffledAnswersWords())
		{
			float wordDuration = soundsPlayer.getDuration(word) / 1000.0f;
			Logger.i("test", "word " + word.getWord() + " duration is " + wordDuration + " s");
			duration += wordDuration + ExtendedMarmot.SHOW_ANIMATION_DURATION;
		}
		Logger.i("test", "total duration is " + duration + " s obtained in " + ((System.nanoTime() - startTime) / 1000L) + " microseconds");
		return duration;
	}

	public synchronized void showQuestion(Question question)
	{
		// Empties the previous queue, stops sound and resets every marmot before the new round.
		hideAllInstantly();
		List<Word> answers = question.getShuffledAnswersWords();
		int i = 0;
		// drop wrong answers until they fit the marmots, always keeping the correct one
		while (answers.size() > marmots.length && i < answers.size()) {
			if (!answers.get(i).getWord().equals(question.getCorrectAnswer())) {
				answers.remove(i);
			} else {
				i++;
			}
		}
		// Only as many marmots as there are answers are queued, so each queued marmot gets a word
		// from this round.
		marmotsToShow = new ArrayList<ExtendedMarmot>(Arrays.asList(marmots));
		Collections.shuffle(marmotsToShow);
		if (answers.size() < marmotsToShow.size()) {
			marmotsToShow.subList(answers.size(), marmotsToShow.size()).clear();
		}
		// The i-th queued marmot takes the i-th remaining answer.
		for (i = 0; i < Math.min(answers.size(), marmotsToShow.size()); i++) {
			marmotsToShow.get(i).setWord(answers.get(i));
		}
		answered = false;
		showNextMarmotIfPossible();
	}

	public synchronized void onAnswer(ExtendedMarmot clickedMarmot, String answer)
	{
		// Set first so a show completion that arrives late does not start a sound or continue the
		// chain.
		answered = true;

		stopMarmots();

		for(ExtendedMarmot marmot : marmots)
		{
			if (marmot.isShowed())
			{
				// Outcomes: correct and clicked is GOOD, correct but not clicked is CORRECTED,
				// wrong and clicked is WRONG, any other wrong marmot sinks.
				if (isMarmotWithCorrectAnswer(marmot, answer))
				{
					if (marmot.equals(clickedMarmot))
					{
						marmot.setAnswerTile(Marmot.MarmotAnswerState.GOOD);
					}
					else
					{
						marmot.setAnswerTile(Marmot.MarmotAnswerState.CORRECTED);
					}
				}
				else
				{
					if (marmot.equals(clickedMarmot))
					{
						marmot.setAnswerTile(Marmot.MarmotAnswerState.WRONG);
					}
					else
					{
						marmot.hide();
					}
				}
			}
			
			// Runs for every marmot, shown or not, so no speaker can be replayed after the answer.
			marmot.getSpeaker().setEnabled(false);
		}
	}

	public synchronized void eliminateRandomWrongAnswer(String correctAnswer)
	{
		// Starts at a random index and wraps around, hiding the first shown marmot whose word is
		// wrong; at most one is hidden, and none if no shown marmot has a wrong word.
		int startIndex = random.nextInt(marmots.length);
		for (int i = 0; i < marmots.length; i++) {
			final ExtendedMarmot examinedMarmot = marmots[(startIndex + i) % marmots.length];
			if (examinedMarmot.isShowed() && !isMarmotWithCorrectAnswer(examinedMarmot, correctAnswer)) {
				examinedMarmot.hide();
				examinedMarmot.getSpeaker().setEnabled(false);
				break;
			}
		}
	}

	private boolean isMarmotWithCorrectAnswer(ExtendedMarmot marmot, String answer)
	{
		// Compares the word's text with the answer, so the marmot must already have a word;
		// callers check isShowed first.
		return marmot.getWord().getWord().equals(answer);
	}

	private void stopMarmots()
	{
		// Null before the first round.
		if (marmotsToShow != null) {
			marmotsToShow.clear();
		}
		soundsPlayer.stopPlaying();
	}

	public synchronized void hideAll()
	{
		for(ExtendedMarmot marmot : marmots)
		{
			if(marmot.isShowed())
			{
				marmot.hide();
			}
		}
	}

	public synchronized void hideAllInstantly()
	{
		stopMarmots();

		for(int i = 0; i < marmots.length; i++)
		{
			marmots[i].hideInstantly();
		}
	}

	private synchronized void showNextMarmotIfPossible()
	{
		// Empty queue: every marmot is up, so the speakers of the shown ones are enabled and
		// shown.
		if(marmotsToShow.isEmpty())
		{
			for (ExtendedMarmot marmot : marmots)
			{
				if (marmot.isShowed())
				{
					marmot.getSpeaker().setEnabled(true);
					marmot.getSpeaker().show(Marmot.SHOW_ANIMATION_DURATION);
				}
			}
		}
		else
		{
			// The slot index counts the marmots not in the queue, so with a full queue the first
			// marmot goes in slot 0 at the left.
			int shownMarmots = marmots.length - marmotsToShow.size();
			ExtendedMarmot nextMarmot = marmotsToShow.remove(0);

			// Splits the width into one slot per marmot; e.g. 800 px and 4 marmots give 200 px
			// slots, and with 2 already shown the next starts at left + 400 and is moved right by
			// a random share of (200 - its width).
			float slotWidth = (spawnArea.right - spawnArea.left) / marmots.length;
			float allowedHeight = spawnArea.bottom - spawnArea.top;
			// The vertical offset is drawn so the marmot's full height stays inside the spawn
			// area.
			nextMarmot.setPosition(spawnArea.left + shownMarmots * slotWidth + random.nextFloat() * (slotWidth - nextMarmot.getWidth()), spawnArea.top +
					random.nextFloat() * (allowedHeight - nextMarmot.getHeight()));
			nextMarmot.show();
			if (listener != null)
				listener.onMarmotShowing(nextMarmot);
		}
	}
}
