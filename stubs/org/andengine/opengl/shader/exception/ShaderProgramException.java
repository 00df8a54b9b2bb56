package org.andengine.opengl.shader.exception;

/**
 * Stand-in for the AndEngine 2D engine's shader exception (unchecked). Shaders are never compiled
 * here, so nothing throws it.
 */
public class ShaderProgramException extends RuntimeException {
	public ShaderProgramException(final String pMessage) {
		super(pMessage);
	}
}
