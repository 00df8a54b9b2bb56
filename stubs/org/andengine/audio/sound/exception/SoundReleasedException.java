package org.andengine.audio.sound.exception;

/**
 * Stand-in for the AndEngine 2D engine's exception (unchecked) for using an already released sound or
 * music.
 */
public class SoundReleasedException extends RuntimeException {
}
