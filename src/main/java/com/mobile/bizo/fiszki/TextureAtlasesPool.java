/*
 * Preallocates AndEngine bitmap atlases and hands them out for reuse: lists of small 1024x256,
 * medium 1024x512 and large 1024x1024 atlases, two of each by default, plus four single atlases of
 * fixed sizes for splash, games wheel, result dialog and tutorial. Every atlas is loaded at
 * construction. Obtaining an atlas clears its sources so the caller fills and builds it afresh.
 * Only pooled atlases report obtain and hardware-load events to the optional listener. Callers
 * choose atlases by index, so two users of the same index share, and clear, one atlas.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class TextureAtlasesPool {

  /**
   * Callbacks for pooled atlases only: onObtainAtlas as an atlas is handed out,
   * onAtlasLoadedToHardware when its texture is loaded to hardware.
   */
  public interface ITextureAtlasesPoolListener {
    void onObtainAtlas(BuildableBitmapTextureAtlas atlas);

    void onAtlasLoadedToHardware(BuildableBitmapTextureAtlas atlas);
  }

  private List<BuildableBitmapTextureAtlas> smallAtlases, mediumAtlases, largeAtlases;
  private BuildableBitmapTextureAtlas splashAtlas, gamesWheelAtlas, resultDialogAtlas, tutorialAtlas;
  private TextureManager textureManager;
  private ITextureAtlasesPoolListener listener;

  public TextureAtlasesPool(TextureManager textureManager) {
    // Two atlases of each pooled size.
    this(textureManager, 2, 2, 2);
  }

  public TextureAtlasesPool(TextureManager textureManager, int smallCount, int mediumCount, int largeCount) {
    this.textureManager = textureManager;
    this.smallAtlases = new ArrayList<BuildableBitmapTextureAtlas>();
    loadAtlases(smallAtlases, 1024, 256, smallCount);
    this.mediumAtlases = new ArrayList<BuildableBitmapTextureAtlas>();
    loadAtlases(mediumAtlases, 1024, 512, mediumCount);
    this.largeAtlases = new ArrayList<BuildableBitmapTextureAtlas>();
    loadAtlases(largeAtlases, 1024, 1024, largeCount);
    // Single-purpose atlases exist once each and are not part of the pooled lists.
    this.splashAtlas = new BuildableBitmapTextureAtlas(textureManager, 280, 140);
    splashAtlas.load();
    this.gamesWheelAtlas = new BuildableBitmapTextureAtlas(textureManager, 1024, 320);
    gamesWheelAtlas.load();
    this.resultDialogAtlas = new BuildableBitmapTextureAtlas(textureManager, 768, 570);
    resultDialogAtlas.load();
    this.tutorialAtlas = new BuildableBitmapTextureAtlas(textureManager, 440, 300);
    tutorialAtlas.load();
  }

  /**
   * Sets on every pooled atlas a state listener that forwards only hardware-load events; source
   * loads, load failures and unloads are ignored, and the four single atlases get none. The
   * forwarder uses the argument captured here while obtainAtlas reads the field, so both follow
   * the most recent call.
   */
  public void setTextureAtlasesPoolListener(final ITextureAtlasesPoolListener listener) {
    this.listener = listener;
    Collection<List<BuildableBitmapTextureAtlas>> allAtlas = new ArrayList<List<BuildableBitmapTextureAtlas>>();
    Collections.addAll(allAtlas, smallAtlases, mediumAtlases, largeAtlases);
    for (List<BuildableBitmapTextureAtlas> atlases : allAtlas) {
      for (final BuildableBitmapTextureAtlas atlas : atlases) {
        atlas.setTextureAtlasStateListener(new ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource>() {

          @Override
          public void onTextureAtlasSourceLoaded(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas,
              IBitmapTextureAtlasSource pTextureAtlasSource) {
          }

          @Override
          public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas,
              IBitmapTextureAtlasSource pTextureAtlasSource, Throwable pThrowable) {
          }

          @Override
          public void onUnloadedFromHardware(ITexture pTexture) {
          }

          @Override
          public void onLoadedToHardware(ITexture pTexture) {
            listener.onAtlasLoadedToHardware(atlas);
          }
        });
      }
    }
  }

  /**
   * Each atlas is loaded right after creation; a count of 0 leaves the list empty and every index
   * for that size invalid.
   */
  private void loadAtlases(List<BuildableBitmapTextureAtlas> atlases, int width, int height, int count) {
    for (int i = 0; i < count; i++) {
      BuildableBitmapTextureAtlas atlas = new BuildableBitmapTextureAtlas(textureManager, width, height);
      atlases.add(atlas);
      atlas.load();
    }
  }

  public int getSmallCount() {
    return smallAtlases.size();
  }

  public int getMediumCount() {
    return mediumAtlases.size();
  }

  public int getLargeCount() {
    return largeAtlases.size();
  }

  /**
   * An index at or past the size throws IllegalArgumentException, and a negative one throws
   * IndexOutOfBoundsException from ArrayList.get. Clearing sources drops what the previous holder
   * added, so the caller adds its own sources and builds again.
   */
  private BuildableBitmapTextureAtlas obtainAtlas(List<BuildableBitmapTextureAtlas> atlases, int index) {
    if (index >= atlases.size()) {
      throw new IllegalArgumentException("Atlas out of range");
    } else {
      BuildableBitmapTextureAtlas atlas = atlases.get(index);
      atlas.clearTextureAtlasSources();
      // The listener is read once into a local, so a concurrent change cannot null it between the
      // check and the call.
      ITextureAtlasesPoolListener listener = this.listener;
      if (listener != null) {
        listener.onObtainAtlas(atlas);
      }
      return atlas;
    }
  }

  public BuildableBitmapTextureAtlas obtainSmallAtlas(int index) {
    return obtainAtlas(smallAtlases, index);
  }

  public BuildableBitmapTextureAtlas obtainMediumAtlas(int index) {
    return obtainAtlas(mediumAtlases, index);
  }

  public BuildableBitmapTextureAtlas obtainLargeAtlas(int index) {
    return obtainAtlas(largeAtlases, index);
  }

  public BuildableBitmapTextureAtlas obtainSplashAtlas() {
    // Cleared like a pooled atlas, but with no listener call.
    splashAtlas.clearTextureAtlasSources();
    return splashAtlas;
  }

  public BuildableBitmapTextureAtlas obtainGamesWheelAtlas() {
    gamesWheelAtlas.clearTextureAtlasSources();
    return gamesWheelAtlas;
  }

  public BuildableBitmapTextureAtlas obtainResultDialogAtlas() {
    resultDialogAtlas.clearTextureAtlasSources();
    return resultDialogAtlas;
  }

  public BuildableBitmapTextureAtlas obtainTutorialAtlas() {
    tutorialAtlas.clearTextureAtlasSources();
    return tutorialAtlas;
  }
}
