/*
 * Shared OpenGL ES 2.0 program that draws a textured sprite as a flat white shape, keeping only
 * its alpha; Puzzle.preDraw selects it when its colour shader is on. The fragment stage multiplies
 * the texture by the vertex colour, then forces red, green and blue to 1.0, so only the combined
 * alpha survives. getInstance creates the single program lazily. link binds the vertex attributes
 * to the engine's fixed locations and records the uniform locations in static fields. bind reads
 * those fields each time the program is made current, so link has to run before bind for the
 * locations to be valid.
 */
package com.mobile.bizo.fiszki.quiz;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.constants.ShaderProgramConstants;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

/**
 * Shader for drawing all vertices of the ShaderProgram in white color.
 * 
 * Shader ignores color set by setColor method, alpha value is taken into account.
 */
public class ColorWhiteShader extends ShaderProgram {

	/**
	 * Passes the vertex colour and texture coordinates through unchanged and transforms only the
	 * position by the combined matrix.
	 */
	private static final String VERTEXSHADER =
	// @formatter:off
	"uniform mat4 u_modelViewProjectionMatrix;\n" +
	"attribute vec4 a_position;\n" +
	"attribute vec4 a_color;\n" +
	"attribute vec2 a_textureCoordinates;\n" + 
	"varying vec4 v_color;\n" +
	"varying vec2 v_textureCoordinates;\n" +
	"void main() {\n" +
	"  v_color = a_color;\n" +
	"  v_textureCoordinates = a_textureCoordinates;\n" +
	"  gl_Position = u_modelViewProjectionMatrix * a_position;\n" +
	"}\n";
	// @formatter:on

	private static final String FRAGMENTSHADER =
	// @formatter:off 
	"precision mediump float; \n" +
	"uniform sampler2D u_texture_0;\n" +
	"varying lowp vec4 v_color;\n" +
	"varying mediump vec2 v_textureCoordinates;\n" +
	"void main() { \n" +
	"gl_FragColor = v_color * texture2D(u_texture_0,v_textureCoordinates); \n" +
	"gl_FragColor.x = 1.0; \n" +
	"gl_FragColor.y = 1.0; \n" +
	"gl_FragColor.z = 1.0; \n" +
	"}";
	// @formatter:on
	
	public static int sUniformModelViewPositionMatrixLocation = -1;
	/**
	 * Like the matrix location above, this holds -1 until link looks it up, and it is static, so
	 * every use of the singleton shares it.
	 */
	public static int sUniformTexture0Location = -1;
	public static int sUniformForceColorLocation = -1;

	// ===========================================================
	// Fields
	// ===========================================================

	private static ColorWhiteShader INSTANCE;

	// ===========================================================
	// Constructors
	// ===========================================================

	private ColorWhiteShader(final String vertexShaderSource, final String fragmentShaderSource) {
		super(vertexShaderSource, fragmentShaderSource);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public static ColorWhiteShader getInstance() {
		// Created on the first request; later calls return the same program object.
		if (INSTANCE == null) {
			INSTANCE = new ColorWhiteShader(VERTEXSHADER, FRAGMENTSHADER);
		}

		return INSTANCE;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void link(final GLState pGLState) throws ShaderProgramLinkException {
		// Attribute bindings take effect only at link time, so they are set before super.link;
		// this routes the engine's vertex buffer streams to a_position, a_color and
		// a_textureCoordinates.
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_POSITION_LOCATION, ShaderProgramConstants.ATTRIBUTE_POSITION);
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_COLOR_LOCATION, ShaderProgramConstants.ATTRIBUTE_COLOR);
		GLES20.glBindAttribLocation(this.mProgramID, ShaderProgramConstants.ATTRIBUTE_TEXTURECOORDINATES_LOCATION,
				ShaderProgramConstants.ATTRIBUTE_TEXTURECOORDINATES);

		super.link(pGLState);

		// Uniform locations exist only after a successful link.
		sUniformModelViewPositionMatrixLocation = this.getUniformLocation(ShaderProgramConstants.UNIFORM_MODELVIEWPROJECTIONMATRIX);
		sUniformTexture0Location = this.getUniformLocation(ShaderProgramConstants.UNIFORM_TEXTURE_0);
	}

	@Override
	public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
		super.bind(pGLState, pVertexBufferObjectAttributes);

		// Uploaded on every bind because the matrix changes with each entity's transform.
		GLES20.glUniformMatrix4fv(sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);

		// Points u_texture_0 at texture unit 0.
		GLES20.glUniform1i(sUniformTexture0Location, 0);
	}
}
