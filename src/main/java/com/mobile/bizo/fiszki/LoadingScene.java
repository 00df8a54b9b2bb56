/*
 * Full-screen black loading scene with a centred, localized caption and a horizontal progress bar.
 * Callers size the bar by counting steps: resetLoadingProgress zeroes it, incLoadingMaxProgress
 * adds one expected step and incLoadingProgress marks one step done, so the fill shows steps done
 * out of steps announced.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class LoadingScene extends Scene implements Localizable {

    private static final float LOADING_TEXT_FONT_SIZE = 30f;

    private MainActivity mainActivity;

    private AligningLimitedText loadingText;
    private ProgressIndicator loadingIndicator;

    public LoadingScene(Font font, VertexBufferObjectManager vbom, MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        this.setBackgroundEnabled(true);
        this.setBackground(new Background(Color.BLACK));

        // Caption centred on the point (400, 240) and limited to 720 wide; the font is scaled
        // relative to the base font size.
        loadingText = new AligningLimitedText(400f, 240f, font, LOADING_TEXT_FONT_SIZE / MainActivity.BASE_FONT_SIZE, " ", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
        loadingText.setMaxWidth(720f);
        this.attachChild(loadingText);

        // The bar spans x 160 to 640, centred on the same x of 400 as the caption.
        float barWidth = 480.00003f;
        float barHeight = 50f;
        float barLeft = 160f;
        float barTop = 360f;
        
        ContinuousProgressBar loadingIndicatorBar = new ContinuousProgressBar(barLeft, barTop, barWidth, barHeight, vbom);
        loadingIndicatorBar.setMode(ContinuousProgressBar.ProgressBarMode.HORIZONTAL);
        loadingIndicatorBar.setProgressColor(Color.WHITE);
        loadingIndicator = new ProgressIndicator(loadingIndicatorBar, mainActivity.getEngine(), this);
        
        this.attachChild(loadingIndicatorBar);
        
        // Sets the initial caption; onLanguageChanged ignores both language arguments.
        onLanguageChanged(mainActivity.getCurrentLanguage(), null);
    }
    
    public void resetLoadingProgress(){
        loadingIndicator.setMaxProgress(0f);
        loadingIndicator.setProgress(0f);
    }
    
    public void incLoadingMaxProgress() {
        loadingIndicator.setMaxProgress(loadingIndicator.getMaxProgress() + 1);
    }

    public void incLoadingProgress() {
        loadingIndicator.changeProgress(1f);
    }

    /**
     * True only while this scene is the engine's current scene.
     */
    public boolean isShowing(){
        return mainActivity.getEngine().getScene() == this;
    }

    @Override
    public void onLanguageChanged(String previousLanguage, String currentLanguage) {
        loadingText.setText(mainActivity.getString("loading_text"));
    }
}
