package org.andengine.opengl.shader.exception;

/**
 * Stand-in for the AndEngine 2D engine's shader link exception (unchecked). Shaders are never linked
 * here, so nothing throws it.
 */
public class ShaderProgramLinkException extends ShaderProgramException {
	public ShaderProgramLinkException(final String pMessage) {
		super(pMessage);
	}
}
