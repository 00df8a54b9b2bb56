/*
 * Runs the player's cannon: a fixed base, a rotating top backed by a static Box2D body that
 * collides with nothing, an optional aim indicator, one reusable missile and a muzzle-fire
 * animation. Aiming turns around a global centre point in scene coordinates. update turns a touch
 * point or an angle into a rotation, queues the body rotation on the update thread and moves the
 * direction indicator around a circle at once. launchMissile places the missile at that centre
 * with the current angle, gives it a velocity and a spin and plays the fire; clean hides the
 * missile and resets the aim.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import java.util.Arrays;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Cannon extends Entity {
	/**
	 * Split evenly across the fire tiles by integer division.
	 */
	private static final long FIRE_DURATION_MS = 1000;

	private Body body;
	private Sprite indCenter;
	private Sprite indDisc;
	private Sprite indDir;
	/**
	 * Radius of the indicator's circle; stays zero until setIndicator sets it.
	 */
	private float indDirDistanceFromCenter;
	private Sprite cannonBottom;
	private Sprite cannonTop;
	private Missile missile;
	private AnimatedSprite missileFire;
	private long[] fireFrameDurations;
	
	private Engine engine;
	private IEntity parent;
	private PhysicsWorld physicsWorld;
	
	private float globalCenterX;
	private float globalCenterY;
	private float touchX;
	private float touchY;
	private float angle;

	public Cannon(float x, float y, float globalCenterX, float globalCenterY, ITextureRegion cannonBottomRegion, ITextureRegion cannonTopRegion, ITextureRegion missileRegion, ITiledTextureRegion missileFireRegion,
			VertexBufferObjectManager vertexBufferObjectManager, IEntity parent, Engine engine, PhysicsWorld physicsWorld) {
		this.setPosition(x, y);
		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;
		
		this.globalCenterX = globalCenterX;
		this.globalCenterY = globalCenterY;
		
		cannonBottom = new Sprite(0, 90f, cannonBottomRegion, vertexBufferObjectManager);
		this.attachChild(cannonBottom);

		cannonTop = new Sprite(35, 20f, cannonTopRegion, vertexBufferObjectManager);
		// The top's body is built from the top sprite's position and size, so the sprite must be
		// placed first.
		createBody();
		this.attachChild(cannonTop);
		
		missile = new Missile(this.globalCenterX - missileRegion.getWidth() / 2.0f, this.globalCenterY - missileRegion.getHeight() / 2.0f, missileRegion, vertexBufferObjectManager, parent, engine, physicsWorld);

		parent.attachChild(this);

		// Centres the fire horizontally on the cannon top and puts its bottom edge at the top's
		// vertical centre: a 50 px top at x 35 with a 20 px fire gives x = 50.
		float missileX = cannonTop.getX() + cannonTop.getWidth() / 2.0f  - missileFireRegion.getWidth() / 2.0f;
		float missileY = cannonTop.getY() + cannonTop.getHeight() / 2.0f  - missileFireRegion.getHeight();
		missileFire = new AnimatedSprite(missileX, missileY, missileFireRegion, vertexBufferObjectManager);
		// Pivots the fire around its bottom middle, which sits at the top's centre, so rotating it
		// swings the flame around the barrel.
		missileFire.setRotationCenter(missileFire.getWidth() / 2, missileFire.getHeight());
		
		fireFrameDurations = new long[missileFire.getTileCount()];

		Arrays.fill(fireFrameDurations, FIRE_DURATION_MS / (long) missileFire.getTileCount());
		missileFire.setVisible(false);
		
		this.attachChild(missileFire);
	}

	public void setIndicator(ITextureRegion indCenterRegion, ITextureRegion indDirRegion, ITextureRegion indDiscRegion, VertexBufferObjectManager vertexBufferObjectManager) {
		
		// Converts the global centre into this entity's local coordinates, which child positions
		// use.
		float centerX = (this.globalCenterX - this.getX());
		float centerY = (this.globalCenterY - this.getY());
		
		indDisc = new Sprite(centerX - indDiscRegion.getWidth() / 2.0f, centerY, indDiscRegion, vertexBufferObjectManager);
		this.attachChild(indDisc);
		
		indCenter = new Sprite(centerX - indCenterRegion.getWidth() / 2.0f, centerY - indCenterRegion.getHeight() / 2.0f, indCenterRegion, vertexBufferObjectManager);
		this.attachChild(indCenter);
		
		indDir = new Sprite(centerX - indDirRegion.getWidth() / 2.0f, centerY + 45.0f, indDirRegion, vertexBufferObjectManager);
		indDir.setRotationCenter(indDir.getWidth()/2.0f, indDir.getHeight()/2.0f);
		this.attachChild(indDir);
		
		// Works out to 45 plus half the indicator's height, the distance from the centre to the
		// indicator's own centre.
		indDirDistanceFromCenter = Math.abs((globalCenterY - this.getY()) - (indDir.getY() + (indDir.getHeight() / 2.0f)));
	}
	
	public Body getBody() {
		return this.body;
	}

	public boolean isActive() {
		return !missile.isFired();
	}
	
	private void createBody() {
		final FixtureDef fixDef = PhysicsFactory.createFixtureDef(0, 0.5f, 0.5f);
		fixDef.filter.maskBits = 0;
		this.body = PhysicsFactory.createBoxBody(physicsWorld, this.cannonTop, BodyDef.BodyType.StaticBody, fixDef);
		
		physicsWorld.registerPhysicsConnector(new PhysicsConnector(this.cannonTop, this.body));
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));		
	}
	
	public void update(float touchX, float touchY) {
		this.touchX = touchX;
		this.touchY = touchY;
		// The angle is measured from straight down, positive to the left: with the centre at (400,
		// 300), a touch at (300, 400) gives atan(100 / 100) = π/4 and one at (500, 400) gives
		// -π/4. Clamping the divisor to Float.MIN_NORMAL avoids a zero or negative divisor, so
		// touches level with or above the centre give a huge quotient and an angle near ±π/2.
		angle = (float) Math.atan((globalCenterX - touchX) / Math.max(touchY-globalCenterY, Float.MIN_NORMAL));
		// A touch straight above the centre has a zero numerator and so a zero angle; it is turned
		// sideways by comparing x instead.
		if (angle == 0 && touchY < globalCenterY) {
			if (touchX >= globalCenterX) {
				angle = (float) (-Math.PI / 2f);
			} else {
				angle = (float) (Math.PI / 2f);
			}
		}
		updateCannonRotation(angle);
	}
	
	/**
	 * Takes radians directly, in the same convention as the touch version.
	 */
	public void update(float angle) {
		this.angle = angle;	
		updateCannonRotation(angle);
	}
	
	private void updateCannonRotation(final float angle) {
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				body.setTransform(body.getPosition(), angle);
			}
		}, false);

		// Places the indicator's centre on the circle: angle 0 is straight below the centre, and
		// with radius 60 an angle of π/2 gives dx = 60, dy ≈ 0, moving it 60 px left. The
		// indicator moves at once, while the body turn waits for the update thread.
		float dx = (float) Math.sin(angle) * indDirDistanceFromCenter;
		float dy = (float) Math.cos(angle) * indDirDistanceFromCenter;
		float newX = (globalCenterX - this.getX()) - dx;
		float newY = (globalCenterY - this.getY()) + dy;

		if (indDir != null) {
			indDir.setPosition(newX - indDir.getWidth() / 2.0f, newY  - indDir.getHeight() / 2.0f);
			// Entity rotation is in degrees, so π/4 becomes 45.
			indDir.setRotation((float) (angle * 180 / Math.PI));
		}
	}
	
	public void launchMissile(final float velocityX, final float velocityY) {
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				missile.show();
				// The missile body goes to the centre, converted to meters, turned to the cannon
				// angle; the velocity is set in physics units as given.
				missile.getBody().setTransform(globalCenterX / PIXEL_TO_METER_RATIO_DEFAULT, globalCenterY / PIXEL_TO_METER_RATIO_DEFAULT, angle);
				missile.setVisible(true);
				missile.getBody().setLinearVelocity(velocityX,velocityY);
				setAngularVelocity(missile.getBody(), missile.getBody().getLinearVelocity(), angle);
				
				missileFire.setRotation((float) (angle * 180 / Math.PI));
				missileFire.setVisible(true);
				missileFire.animate(fireFrameDurations, 0, missileFire.getTileCount() - 1, false, new AnimatedSprite.IAnimationListener() {
					
					@Override
					public void onAnimationStarted(AnimatedSprite arg0, int arg1) {
					}
					
					@Override
					public void onAnimationLoopFinished(AnimatedSprite arg0, int arg1, int arg2) {
					}
					
					@Override
					public void onAnimationFrameChanged(AnimatedSprite arg0, int arg1, int arg2) {
					}
					
					@Override
					public void onAnimationFinished(AnimatedSprite arg0) {
						missileFire.setVisible(false);
					}
				});
			}
		});
	}
	
	private void setAngularVelocity(Body body, Vector2 linearVelocity, float cannonAngle) {
		// Heading of the velocity minus π, reduced by Java's remainder, which keeps the sign, so
		// both angles lie within (-2π, 2π).
		float bodyAngleWithPiOffset = normalize_angle((float) (Math.atan2(linearVelocity.y,linearVelocity.x)-Math.PI));
		float bodyAngle = normalize_angle(cannonAngle);
		
		float res = bodyAngleWithPiOffset - bodyAngle;
		float defaultRotation = Math.abs(res);
		
		float fullR = Math.abs(deg2rad(360.0f) +  bodyAngleWithPiOffset - bodyAngle);
		float fullLeft = Math.abs(bodyAngleWithPiOffset - deg2rad(360.0f) - bodyAngle);
		
		float x = linearVelocity.x;
		
		float r = 0.0f;
		// Picks whichever of the plain difference, the difference plus 2π or minus 2π is smallest
		// in size and spins at a quarter of it, with the sign flipped unless x < 0. For velocity
		// (0, 5) at angle 0 the heading is -π/2, the plain difference wins, r = -π/8 and the flip
		// gives π/8. On a tie r stays 0.
		if(defaultRotation < fullR && defaultRotation < fullLeft) {	//default rotation
			r = ((bodyAngleWithPiOffset - bodyAngle) / 4.0f);
		} else if(fullR < defaultRotation && fullR < fullLeft) { // full clockwise
			bodyAngleWithPiOffset += deg2rad(360.0f);
			r = ((bodyAngleWithPiOffset - bodyAngle) / 4.0f);
		} else if(fullLeft < defaultRotation && fullLeft < fullR) { // full counter clockwise
			bodyAngleWithPiOffset -= deg2rad(360.0f);
			r = ((bodyAngleWithPiOffset - bodyAngle) / 4.0f);
		}
		if(x < 0) {
			
		} else {
			r = - r;
		}
		body.setAngularVelocity(r);
	}
	
	public void clean() {
		missile.hide();
		missileFire.stopAnimation();
		missileFire.setVisible(false);
		// Aiming at the centre itself gives a zero numerator without the sideways override, so the
		// cannon returns to angle 0, straight down.
		update(globalCenterX, globalCenterY);
	}
	
	private float deg2rad(float deg) {
		return (float) (deg / (180.0f / Math.PI));
	}

	/**
	 * 5π/2 becomes π/2, while -5π/2 becomes -π/2.
	 */
	private float normalize_angle(float x) {
		return (float) (x % (2 * Math.PI));
	}

}
