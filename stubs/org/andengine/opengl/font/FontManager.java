package org.andengine.opengl.font;

/**
 * Stand-in for the AndEngine 2D engine's font manager: no OpenGL, so fonts have no glyph textures to
 * manage; fonts only carry a reference to it.
 */
public class FontManager {
}
