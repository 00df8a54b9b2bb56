package org.andengine.entity.text;

/**
 * Stand-in for the AndEngine 2D engine's AutoWrap (no drawing): NONE breaks lines only at '\n';
 * WORDS also breaks between words so that a line fits the auto-wrap width.
 */
public enum AutoWrap {
	/**
	 * AndEngine also offers a LETTERS mode, which this stub lacks.
	 */
	NONE, WORDS;
}
