package com.mobile.bizo.fiszki.quiz;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Puzzle sprite which has the ability of setting color shader or default texture shader
 */
public class Puzzle extends Sprite {
	/**
	 * False by default, so a new puzzle draws with its own texture shader.
	 */
	private boolean colorShaderEnabled;
	private ShaderProgram defaultShaderProgram;

	public Puzzle(final float pX, final float pY, final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
		
		// Keeps the shader set by the Sprite constructor so it can be restored after the white
		// shader.
		this.defaultShaderProgram = this.getShaderProgram();
	}

	/**
	 * If true then puzzle has color shader applied, if false normal texture shader is applied
	 * @return color shader active/inactive
	 */
	public boolean isColorShaderEnabled() {
		return colorShaderEnabled;
	}

	/**
	 * If true then puzzle has color shader applied, if false normal texture shader is applied
	 */
	public void setColorShaderEnabled(boolean colorShaderEnabled) {
		this.colorShaderEnabled = colorShaderEnabled;
		
		// color shader have to be drawn behind default shaders
		if(colorShaderEnabled) {
			this.setZIndex(-1);
		}
		else {
			this.setZIndex(0);
		}
		
		// Requires the puzzle to be attached; a detached puzzle has no parent and this call fails.
		// Sorting applies the new Z index at once.
		this.getParent().sortChildren();
	}
	
	@Override
	protected void preDraw(GLState pGLState, Camera pCamera) {
		if(colorShaderEnabled) {
			// Chosen every frame, so toggling takes effect on the next draw without touching the
			// shader elsewhere.
			this.setShaderProgram(ColorWhiteShader.getInstance());
		}
		else {
			this.setShaderProgram(this.defaultShaderProgram);
		}
		
		super.preDraw(pGLState, pCamera);
	}
}
