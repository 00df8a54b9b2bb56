/*
 * Builds a GLES2 shader program that blurs a texture along lines toward a centre point given in
 * texture coordinates. The blur grows with distance from that point. The vertex shader only
 * transforms positions and passes texture coordinates through. The fragment shader does the blur.
 * getInstance returns one lazily created program. link fixes attribute locations and caches
 * uniform locations in static fields. bind and unbind switch off the colour attribute array while
 * the program is in use and switch it back on afterwards.
 */
package com.mobile.bizo.fiszki;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class RadialBlurShaderProgram extends ShaderProgram
{
	public static final String VERTEXSHADER =
	// @formatter:off
		""
		+ "uniform mat4 u_modelViewProjectionMatrix;\n"
		+ "attribute vec4 a_position;\n"
		+ "attribute vec2 a_textureCoordinates;\n"
		+ "varying vec2 v_textureCoordinates;\n"
		+ "void main() {\n"
		+ "\tv_textureCoordinates = a_textureCoordinates;\n"
		+ "\tgl_Position = u_modelViewProjectionMatrix * a_position;\n"
		+ "}"
		
	// @formatter:on
	;

	/**
	 * Each fragment averages eleven texels with weight 1/11 each. These are its own texel plus ten
	 * more taken along the unit direction to the centre, at ±0.01, 0.02, 0.03, 0.05 and 0.08 times
	 * a step of 0.06. The result is blended with the sharp texel by t = sqrt(distance) * 0.5,
	 * clamped to 0..1. At distance 0.25, t = 0.25, and at distance 1, t = 0.5. The original alpha
	 * is kept, so only colour is blurred.
	 */
	public static final String FRAGMENTSHADER =
	// @formatter:off
		""
		+ "precision lowp float;\n"
		+ "uniform sampler2D u_texture_0;\n"
		+ "varying mediump vec2 v_textureCoordinates;\n"
		+ "uniform vec2 u_radialblur_center;\n"
		+ "const float sampleShare = (1.0 / 11.0);\n"
		+ "const float sampleDist = 0.06;\n"
		+ "const float sampleStrength = 0.5;\n"
		+ "void main() {\n"
		+ "\tvec4 color = texture2D(u_texture_0, v_textureCoordinates);\n"
		+ "   vec4 alpha = color.aaaa;\n"
		+ "\tvec2 direction = u_radialblur_center - v_textureCoordinates;\n"
		+ "\tfloat distance = sqrt(direction.x * direction.x + direction.y * direction.y);\n"
		+ "\tdirection = direction / distance;\n"
		+ "\tvec4 sum = color * sampleShare;\n"
		+ "\tvec2 directionSampleDist = direction * sampleDist;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.08 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.05 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.03 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.02 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates - 0.01 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.01 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.02 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.03 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.05 * directionSampleDist) * sampleShare;\n"
		+ "\tsum += texture2D(u_texture_0, v_textureCoordinates + 0.08 * directionSampleDist) * sampleShare;\n"
		+ "\tfloat t = sqrt(distance) * sampleStrength;\n"
		+ "\tt = clamp(t, 0.0, 1.0);\n"
		+ "\tgl_FragColor = mix(color, sum, t);\n"
		+ "   gl_FragColor.a = color.a;\n"
		+ "}"
	// @formatter:on
	;

	private static RadialBlurShaderProgram INSTANCE;

	private static final String UNIFORM_RADIALBLUR_CENTER = "u_radialblur_center";
	/**
	 * All three locations stay -1 until the program is linked. bind does not set the centre
	 * uniform, so its location is left here for code that sets u_radialblur_center.
	 */
	public static int sUniformRadialBlurCenterLocation = -1;

	public static int sUniformModelViewPositionMatrixLocation = -1;
	public static int sUniformTexture0Location = -1;

	private RadialBlurShaderProgram()
	{
		super(VERTEXSHADER, FRAGMENTSHADER);
	}

	public static RadialBlurShaderProgram getInstance()
	{
		if (RadialBlurShaderProgram.INSTANCE == null)
		{
			RadialBlurShaderProgram.INSTANCE = new RadialBlurShaderProgram();
		}
		return RadialBlurShaderProgram.INSTANCE;
	}

	@Override
	protected void link(final GLState pGLState) throws ShaderProgramLinkException
	{
		// Attribute bindings only take effect at link time, so they must come before super.link. 0
		// and 3 are the locations AndEngine's vertex buffers use for position and texture
		// coordinates.
		GLES20.glBindAttribLocation(this.mProgramID, 0, "a_position");
		GLES20.glBindAttribLocation(this.mProgramID, 3, "a_textureCoordinates");

		super.link(pGLState);

		RadialBlurShaderProgram.sUniformModelViewPositionMatrixLocation = this.getUniformLocation("u_modelViewProjectionMatrix");
		RadialBlurShaderProgram.sUniformTexture0Location = this.getUniformLocation("u_texture_0");
		RadialBlurShaderProgram.sUniformRadialBlurCenterLocation = this.getUniformLocation(UNIFORM_RADIALBLUR_CENTER);
	}

	@Override
	public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes)
	{
		// the color attribute is not used by this shader
		GLES20.glDisableVertexAttribArray(1);

		super.bind(pGLState, pVertexBufferObjectAttributes);

		GLES20.glUniformMatrix4fv(RadialBlurShaderProgram.sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
		// The sampler reads texture unit 0.
		GLES20.glUniform1i(RadialBlurShaderProgram.sUniformTexture0Location, 0);
	}

	@Override
	public void unbind(final GLState pGLState) throws ShaderProgramException
	{
		// Re-enables the colour attribute array disabled in bind, so shaders drawn afterwards that
		// read colour still receive it.
		GLES20.glEnableVertexAttribArray(1);

		super.unbind(pGLState);
	}
}
