package org.andengine.opengl.shader;

/**
 * Stand-in for the AndEngine 2D engine's shader program manager: no OpenGL, so loading a program
 * compiles and links nothing.
 */
public class ShaderProgramManager {
	public void loadShaderProgram(final ShaderProgram pShaderProgram) {
	}
}
