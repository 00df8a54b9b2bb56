package org.andengine.opengl.vbo;

/**
 * Stand-in for the AndEngine 2D engine's vertex buffer manager: no OpenGL, so there are no buffers to
 * manage; entities only carry a reference to it.
 */
public class VertexBufferObjectManager {
}
