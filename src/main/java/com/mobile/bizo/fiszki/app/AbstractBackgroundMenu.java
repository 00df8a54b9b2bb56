/*
 * Builds a menu background from six flat-coloured polygons in two bands, an upper band 360 units
 * tall and a lower one 120 units tall, and puts a 75 by 75 back button in the top-left corner. The
 * constructor does all of this work. Subclasses inherit the activity and scene references and the
 * touchAreas list, which starts out holding the back button.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public abstract class AbstractBackgroundMenu extends Entity {
	// Global
	protected MainActivity mainActivity;
	protected MenuActivity menuActivity;
	protected Scene gameScene;
	
	// Back button
	protected ClickableRectangle back;
	/**
	 * Placed at the same origin as the back rectangle and attached after it, so it is drawn on
	 * top; the rectangle supplies the hit area and the sprite supplies the picture.
	 */
	protected Sprite backSprite;
	
	// Touch areas
	protected List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

	public AbstractBackgroundMenu(float x, float y,
			VertexBufferObjectManager pVertexBufferObjectManager,
			MainActivity pMainActivity, MenuActivity pMenuActivity, Scene pGameScene,
			TextureRegion backButtonRegion) {
		super(x, y);
		
		mainActivity = pMainActivity;
		menuActivity = pMenuActivity;
		gameScene = pGameScene;
		
		// Each polygon in a band starts 2 units before its neighbour ends (the first spans 0 to
		// 185 and the next starts at 183), so the shapes overlap slightly and leave no seam.
		createPolygon(0, 0, new float[] { 0, 185, 185, 0 }, new float[] { 0, 0, 360, 360 },
				new Color (0.09f, 0.447f, 0.773f) ,pVertexBufferObjectManager);
		createPolygon(183, 0, new float[] { 0, 529, 554, 0 }, new float[] { 0, 0, 360, 360 },
				new Color (0.008f, 0.396f, 0.749f) ,pVertexBufferObjectManager);
		createPolygon(710, 0, new float[] { 0, 90, 90, 25 }, new float[] { 0, 0, 360, 360 },
				new Color (0.082f, 0.443f, 0.769f) ,pVertexBufferObjectManager);
		
		createPolygon(0, 360, new float[] { 0, 185, 185, 0 }, new float[] { 0, 0, 120, 120 },
				new Color (0.137f, 0.518f, 0.839f) ,pVertexBufferObjectManager);
		createPolygon(183, 360, new float[] { 0, 554, 562, 0 }, new float[] { 0, 0, 120, 120 },
				new Color (0.075f, 0.478f, 0.820f) ,pVertexBufferObjectManager);
		createPolygon(735, 360, new float[] { 0, 65, 65, 8 }, new float[] { 0, 0, 120, 120 },
				new Color (0.133f, 0.514f, 0.835f) ,pVertexBufferObjectManager);
		
		// Back
		back = new ClickableRectangle(0, 0, 75, 75, pVertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clickableRectangle,
					float touchX, float touchY) {
				// Back handling is passed to the menu activity, so this button acts like the
				// device back key.
				menuActivity.onBackPressed();
			}
		});
		// Attaching a child only draws it. The rectangle is listed here so that it can take
		// touches once these areas are registered with a scene.
		touchAreas.add(back);
		attachChild(back);
		
		backSprite = new Sprite(0, 0, backButtonRegion, pVertexBufferObjectManager);
		attachChild(backSprite);
	}
	
	/**
	 * Attaches one filled polygon as a child at x, y, built from the given vertex coordinate
	 * arrays; polygons attached later are painted over earlier ones.
	 */
	private void createPolygon(float x, float y, float[] verticesX, float[] verticesY, Color color, VertexBufferObjectManager vbom) {
		Polygon p = new Polygon(x, y, verticesX, verticesY, vbom);
		p.setColor(color);
		attachChild(p);
	}

}
