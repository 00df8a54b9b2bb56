/*
 * Keeps one line's destruction stages as Buildings objects, one per texture, all bottom-aligned at
 * the same point, and shows only the current stage. destroyBuildings steps forward one stage until
 * the last, setCurrentBuildingsNumber jumps to any stage, and getHealth turns the stage index into
 * a value from 1 down to 0.
 */
package com.mobile.bizo.fiszki.bomber;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class DestroyableBuildings {						
	private List<Buildings> buildings;
	private int lineId;
	private int currentBuildingsNumber;
	
	public DestroyableBuildings(int lineId, float x, float y, List<TextureRegion> buildingsTexture, VertexBufferObjectManager vertexBufferObjectManager, 
			IEntity parent, Engine engine, PhysicsWorld physicsWorld) {
		this.lineId = lineId;
		currentBuildingsNumber = 0;
		buildings = new ArrayList<Buildings>();
		
		for(ITextureRegion texture : buildingsTexture) {			
			// Each stage gets its own copy of the region, and y minus the texture height puts
			// every stage's bottom edge at y.
			buildings.add(new Buildings(x,y-texture.getHeight(),texture.deepCopy(), vertexBufferObjectManager,this, parent, engine, physicsWorld));
		}
		
		// Needs at least one texture; the first stage starts visible.
		buildings.get(0).show();
	}	

	public int getLineId() {
		return lineId;
	}

	public int getCurrentBuildingsNumber() {
		return currentBuildingsNumber;
	}

	public void setCurrentBuildingsNumber(int currentBuildingsNumber) {
		// The new stage is shown at once and the old one hidden later on the update thread;
		// choosing the current index only shows it again.
		buildings.get(currentBuildingsNumber).show();
		
		if(this.currentBuildingsNumber != currentBuildingsNumber) {
			buildings.get(this.currentBuildingsNumber).hide();
		}
		
		
		this.currentBuildingsNumber = currentBuildingsNumber;
	}

	public void destroyBuildings() {
		if(currentBuildingsNumber + 1 < buildings.size()) {
			buildings.get(++currentBuildingsNumber).show();
			buildings.get(currentBuildingsNumber-1).hide();
		}
	}
	
	public void resetBuildings(){
		setCurrentBuildingsNumber(0);
	}
	
	public float getHealth() {
		// With 5 stages, stage 2 gives 1 - 2 * 0.25 = 0.5 and the last stage gives 0.
		return 1.0f - (float)currentBuildingsNumber * (1.0f / (float)(buildings.size()-1));
	}
}
