package org.andengine.opengl.vbo.attribute;

/**
 * Stand-in for the AndEngine 2D engine's vertex attribute layout: no OpenGL, so it is only a type that
 * shader bind calls pass along.
 */
public class VertexBufferObjectAttributes {
}
