/*
 * Drives one falling bomb: a sprite bound to a Box2D dynamic box body, with a trail sprite hanging
 * above it and a separate fade animation sprite in the same parent. The constructor builds
 * everything hidden and inactive. startFalling then shows the bomb and gives its body a vertical
 * velocity, changeFallingSpeed rescales that velocity and stopFalling halts the body, each queuing
 * its body changes on the engine's update thread. fade and stopFading switch what is visible from
 * the bomb to the fade animation and back, and setPosition keeps the fade sprite bottom-aligned
 * with the bomb.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import android.opengl.GLES20;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import java.util.Arrays;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Bomb extends Sprite {
	/**
	 * Total fade time, split evenly over the fade tiles by integer division: 10 tiles give 150 ms
	 * each, while 7 tiles give 214 ms each, 1498 ms in all.
	 */
	public static final long FADE_DURATION_MS = 1500;
	
	private Body body;

	private class BombTrail extends Sprite {
		private ShaderProgram defaultShaderProgram;

		public BombTrail(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
			super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
			this.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			this.defaultShaderProgram = this.getShaderProgram();
		}

		@Override
		protected void preDraw(GLState pGLState, Camera pCamera) {
			super.preDraw(pGLState, pCamera);

		}
	}

	private Sprite trail;
	/**
	 * Set true only when the queued startFalling task runs, but cleared at once by stopFalling,
	 * before the body is actually stopped.
	 */
	private boolean active;
	private AnimatedSprite bombFade;
	private long[] fadeFrameDurations;
	/**
	 * Stops fade from restarting an animation in progress; cleared when the animation finishes or
	 * by stopFading.
	 */
	private boolean fadeActivated;
	private int lineId;
	private Engine engine;
	private IEntity parent;
	private PhysicsWorld physicsWorld;
	private ShaderProgram defaultShaderProgram;

	public Bomb(int lineId, float x, float y, ITextureRegion bombRegion, ITextureRegion trailRegion, ITiledTextureRegion fadeRegion,
			VertexBufferObjectManager vertexBufferObjectManager, short categoryId, IEntity parent, Engine engine, PhysicsWorld physicsWorld) {
		super(x, y, bombRegion, vertexBufferObjectManager);
		this.lineId = lineId;
		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;
		this.defaultShaderProgram = getShaderProgram();
		this.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Runs before the trail exists, so the body's box is sized from the bomb sprite alone;
		// create also attaches the bomb to the parent.
		create(categoryId);

		float trailOffset = 8.0f;
		// Centres the trail horizontally: a 40 px bomb and a 20 px trail give x = 10.
		float trailX = (bombRegion.getWidth() - trailRegion.getWidth()) / 2;
		// Puts the trail above the bomb, overlapping it by 8 px, so a 30 px tall trail sits at y =
		// -22.
		trail = new BombTrail(trailX, -trailRegion.getHeight() + trailOffset, trailRegion, vertexBufferObjectManager);
		trail.setZIndex(-1);
		this.attachChild(trail);

		// A sibling in the parent rather than a child, so it can still be drawn after fade hides
		// the bomb, which would also hide the bomb's children.
		bombFade = new AnimatedSprite(x, y, fadeRegion, vertexBufferObjectManager);

		fadeFrameDurations = new long[bombFade.getTileCount()];

		Arrays.fill(fadeFrameDurations, FADE_DURATION_MS / (long) bombFade.getTileCount());
		bombFade.setVisible(false);
		parent.attachChild(bombFade);
	}

	private void create(short categoryId) {
		// Density 1, elasticity 0.5, friction 0.5; the category bits let collision filters tell
		// bombs from other bodies.
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(1.0F, 0.5F, 0.5F);
		fixtureDef.filter.categoryBits = categoryId;

		this.body = PhysicsFactory.createBoxBody(physicsWorld, this, BodyDef.BodyType.DynamicBody, fixtureDef);
		this.body.setActive(false);

		this.setVisible(false);
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this, this.body));
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));
		active = false;
		parent.attachChild(this);
	}

	public int getLineId() {
		return lineId;
	}

	public Body getBody() {
		return body;
	}

	public void startFalling(final float x, final float y, final float velocityY) {

		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				setVisible(true);
				body.setActive(true);
				// x becomes the body centre unchanged, while y is the sprite's top edge shifted by
				// half the height, since a body's position is its centre; both are divided by the
				// pixel-to-meter ratio. With y = 100 and a 40 px bomb the centre goes to 120 px.
				body.setTransform(x / PIXEL_TO_METER_RATIO_DEFAULT, (y + getHeight() / 2.0f) / PIXEL_TO_METER_RATIO_DEFAULT, 0);
				body.setAngularVelocity(0);
				body.setLinearVelocity(0,velocityY);
				
				active = true;
			}
		});
	}

	/**
	 * Skipped while the bomb is detached. The speed is read when the queued task runs, so a factor
	 * of 0.5 turns a vertical speed of 6 into 3, and any horizontal speed is cleared.
	 */
	public void changeFallingSpeed(final float factor) {
		if(hasParent()) {
			engine.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {			
					float previousSpeedY = body.getLinearVelocity().y;
					body.setLinearVelocity(0,factor*previousSpeedY);
				}
			});
		}
	}
	
	public void stopFalling(final boolean hide) {
		// With hide false the bomb stays visible where it stopped.
		active = false;
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				if(hide) {
					Bomb.this.setVisible(false);
				}
				body.setLinearVelocity(0, 0);
				body.setActive(false);
			}
		});
	}
	
	public void fade() {
		if(!fadeActivated){
			fadeActivated = true;
			bombFade.setVisible(true);
			this.setVisible(false);
			// Plays every tile once without looping; the listener then hides the fade sprite and
			// allows the next fade.
			bombFade.animate(fadeFrameDurations, 0, bombFade.getTileCount() - 1, false, new AnimatedSprite.IAnimationListener() {
	
				@Override
				public void onAnimationFinished(AnimatedSprite arg0) {
					bombFade.setVisible(false);
					fadeActivated = false;
				}
	
				@Override
				public void onAnimationFrameChanged(AnimatedSprite arg0, int arg1, int arg2) {
				}
	
				@Override
				public void onAnimationLoopFinished(AnimatedSprite arg0, int arg1, int arg2) {
				}
	
				@Override
				public void onAnimationStarted(AnimatedSprite arg0, int arg1) {
				}
			});
		}
	}

	public void stopFading() {
		bombFade.stopAnimation(0);
		bombFade.setVisible(false);
		fadeActivated = false;
	}

	@Override
	public void setPosition(float pX, float pY) {
		super.setPosition(pX, pY);
		// Matches the fade sprite's x and bottom edge to the bomb's: a 40 px bomb and a 60 px fade
		// sprite put the fade 20 px higher.
		bombFade.setPosition(pX, pY + this.getHeight() - bombFade.getHeight());
	}

	public boolean isActive() {
		return active;
	}	
	
    @Override
    protected void preDraw(final GLState pGLState, final Camera pCamera) {
            super.preDraw(pGLState, pCamera);
            
    }
 
}
