/*
 * Bundles a question word, its repetition record and the candidate answers, the first of which is
 * taken as the correct one. The answers can be read back in random order, as strings or as Word
 * objects, without disturbing the stored array.
 */
package com.mobile.bizo.fiszki.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Question implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts null; set it before getQuestion so that the lookup uses a real language code.
	 */
	private String currentLanguage;
	
	public String getCurrentLanguage()
	{
		return currentLanguage;
	}

	public void setCurrentLanguage(String currentLanguage)
	{
		this.currentLanguage = currentLanguage;
	}

	private Word question;
	private Repetition repetition;

	public Question(Word question, Repetition repetition, Word ... answers)
	{
		super();
		this.question = question;
		this.repetition = repetition;
		// At least one answer must be passed, because the first one becomes the correct answer.
		this.correctAnswer = answers[0];
		this.answers = answers;
	}

	public Word getQuestionWord()
	{
		return question;
	}
	public String getQuestion()
	{
		return question.getLocalizedWord(currentLanguage);
	}
	public Repetition getRepetition()
	{
		return repetition;
	}
	
	private Word correctAnswer;
	private Word[] answers;

	public String getCorrectAnswer()
	{
		return correctAnswer.getWord();
	}

	/**
	 * Each call shuffles a fresh list, so the order can differ between calls.
	 */
	public List<String> getShuffledAnswers()
	{
		List<String> list = new ArrayList<String>();
		for(Word word : answers)
			list.add(word.getWord());
		
		Collections.shuffle(list);
		return list;
	}
	public List<Word> getShuffledAnswersWords()
	{
		
		// Copied into a new ArrayList because a list from Arrays.asList is backed by the array,
		// and shuffling it directly would reorder answers, moving the correct answer out of slot
		// 0.
		List<Word> list = new ArrayList<Word>(Arrays.asList(answers));
		Collections.shuffle(list);
		return list;
	}
}
