/*
 * Keeps a fixed pool of small bitmap atlases, each holding the photo of one scoreboard element,
 * and maps element ids to pool slots by modulo. A slot remembers which element it holds. A repeat
 * request for that element returns the cached region, and a request for a different element with
 * the same modulo evicts the old photo. Results reach the shared PhotoTextureStateListener either
 * at once, on a cache hit, or through each atlas's state listener when AndEngine loads the atlas
 * source.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.source.FileBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TextureRegion;

/**
 * Manager for players photos textures. They are loaded into atlases in fixed 
 * range and provide special access to each texture. 
 */
public class ScoreboardPhotoTexturesManager {

    /**
     * Listener which will be notified when taking texture is finished or with
     * error (i.e. texture could not be loaded).     
     *
     */
    public static interface PhotoTextureStateListener {
        /**
         * Fires synchronously on a cache hit, or later from the atlas state listener after a fresh
         * load.
         */
        public void onLoaded(int elementId, TextureRegion phototexture);
        public void onException(int elementId, Throwable throwable);
    }
    
    /**
     * Texture state listener dedicated for each photoTexture atlas
     */
    private class PhotoAtlasTextureStateListener implements ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource> {
        private PhotoTextureAtlas photoAtlas;

        public PhotoAtlasTextureStateListener(PhotoTextureAtlas photoAtlas) {
            this.photoAtlas = photoAtlas;
        }
        
        @Override
        public void onLoadedToHardware(ITexture texture) {
        }
        @Override
        public void onTextureAtlasSourceLoaded(ITextureAtlas<IBitmapTextureAtlasSource> textureAtlas, IBitmapTextureAtlasSource textureAtlasSource) {
            if(listener != null) {
                // Reads usingElementId at callback time; loadTextureFromFile sets it right after
                // atlas.load(), before the source is loaded.
                listener.onLoaded(photoAtlas.getUsingElementId(), photoAtlas.getLoadedTextureRegion());
            }
        }
        @Override
        public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> textureAtlas, IBitmapTextureAtlasSource textureAtlasSource, Throwable throwable) {
            if(listener != null) {
                // Nothing resets the slot here, so it still records the element id even though its
                // texture failed.
                listener.onException(photoAtlas.getUsingElementId(), throwable);
            }
            
            Logger.e("ScoreboardPhotoTexturesManager", "Texture could not be loaded, throwable: " + throwable);
        }
        @Override
        public void onUnloadedFromHardware(ITexture texture) {
        }
    }
    
    /**
     * Class which is responsible for loading texture region from bitmap and
     * holding information about it
     *
     */
    private class PhotoTextureAtlas {
        // ---------------------------------------------------
        // VARIABLES
        // ---------------------------------------------------
        
        /**
         * Atlas with loaded texture photo
         */
        private BitmapTextureAtlas atlas;
        
        /**
         * Texture region related to loaded atlas texture. Only one AtlasTextureRegion available in atlas. 
         */
        private TextureRegion loadedTextureRegion;
        
        /**
         * Identifier of element from which the texture region has been taken
         */
        private int usingElementId;
        
        // ---------------------------------------------------
        // CONSTRUCTORS
        // ---------------------------------------------------
        
        public PhotoTextureAtlas(TextureManager textureManager) {
            // Each atlas is 52×52 pixels and holds at most one photo region.
            atlas = new BitmapTextureAtlas(textureManager, 52, 52);
            atlas.setTextureAtlasStateListener(new PhotoAtlasTextureStateListener(this));
            
            // -1 marks an empty slot.
            usingElementId = -1;
        }
        
        // ---------------------------------------------------
        // GETTERS
        // ---------------------------------------------------
        
        public TextureRegion getLoadedTextureRegion() {
            return loadedTextureRegion;
        }
        
        public int getUsingElementId() {
            return usingElementId;
        }
        
        // ---------------------------------------------------
        // METHODS
        // ---------------------------------------------------
        
        public TextureRegion loadTextureFromFile(File avatarFile, int elementId) {
            // Cache hit: the element is already in this slot, so no reload happens and the
            // listener is told at once.
            if(elementId == usingElementId) {
                if(listener != null) {
                    listener.onLoaded(usingElementId, loadedTextureRegion);
                }                
                
                return loadedTextureRegion;
            }

            // When the file is missing, the method returns null without unloading the slot and
            // without calling the listener, so the previous photo stays cached.
            if(avatarFile != null && avatarFile.exists()) {
                try {
                    // Clearing first keeps at most one source and region in the atlas.
                    unloadTexture();
                    
                    // Loading user photo from file
                    FileBitmapTextureAtlasSource source = FileBitmapTextureAtlasSource.create(avatarFile);
                    // Places the photo at pixel offset (1,1) inside the atlas.
                    loadedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromSource(atlas, source, 1, 1);
                    atlas.load();
                    
                    usingElementId = elementId;
                    
                    return loadedTextureRegion;
                } catch (Exception e) {
                    // Unloading already ran, so after a failure the slot is empty, null is
                    // returned and the listener is not called from here.
                    Logger.i("ScoreboardPhotoTexturesManager", "Texture could not be loaded for photoFile="+avatarFile);
                }
            }
            return null;
        }
        
        public void unloadTexture() {
            atlas.clearTextureAtlasSources();
            loadedTextureRegion = null;
            usingElementId = -1;
        }
    }
    
    // ---------------------------------------------------
    // VARIABLES
    // ---------------------------------------------------

    private List<PhotoTextureAtlas> photoTextureAtlases;
    
    /**
     * Must be positive, since loadPhotoFromFile divides element ids by it.
     */
    private int atlasesCount;
    
    private PhotoTextureStateListener listener;
    
    // ---------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------
    
    public ScoreboardPhotoTexturesManager(int atlasesCount, TextureManager textureManager, PhotoTextureStateListener listener) {
        this.atlasesCount = atlasesCount;
        this.listener = listener;
        
        this.photoTextureAtlases = new ArrayList<PhotoTextureAtlas>(atlasesCount);
        for(int i=0; i < atlasesCount; i++) {
            photoTextureAtlases.add(new PhotoTextureAtlas(textureManager));
        }
    }

    // ---------------------------------------------------
    // METHODS
    // ---------------------------------------------------
    
    public TextureRegion loadPhotoFromFile(File avatarFile, int elementId) {
        // Example: with 5 atlases, element 7 goes to slot 2, and a later load of element 12 also
        // uses slot 2 and evicts 7. elementId must be non-negative so the modulo gives a valid
        // index.
        return photoTextureAtlases.get(elementId % atlasesCount).loadTextureFromFile(avatarFile, elementId);
    }
 
    /**
     * Empties every slot, so the next request for any element reloads its file.
     */
    public void unloadAllTextures() {
        for(PhotoTextureAtlas atlas : photoTextureAtlases) {
            atlas.unloadTexture();
        }
    }
    
}
