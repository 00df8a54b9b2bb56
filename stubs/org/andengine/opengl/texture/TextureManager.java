package org.andengine.opengl.texture;

/**
 * Stand-in for the AndEngine 2D engine's texture manager: no OpenGL, so textures are not uploaded
 * anywhere; atlases only carry a reference to it.
 */
public class TextureManager {
}
