/*
 * A checkbox row with a text label. The check graphic sits at the right edge, and the label fills
 * the space to its left, limited in width so it cannot overlap the check graphic.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.Checkbox;
import com.mobile.bizo.fiszki.ClickableRectangle;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class SetsDifficulty extends Checkbox {

    private AligningLimitedText nameText;

    public SetsDifficulty(float x, float y, float width, float height, Font font, TiledTextureRegion textureRegion, VertexBufferObjectManager vertexBufferObjectManager, ClickableRectangle.OnClickListener listener) {
        super(x, y, width, height, textureRegion, vertexBufferObjectManager, listener);

        float checkboxMargin = 0.05f;

        // Right-aligns the check graphic with a 5% margin and centers it vertically. For example,
        // width 200 and tile width 40 give x = 200 − 10 − 40 = 150.
        checkbox.setPosition(width - checkboxMargin * width - textureRegion.getWidth(0), (height - textureRegion.getHeight(0)) / 2);

        float nameTextMargin = 0.1f;

        nameText = new AligningLimitedText(nameTextMargin * width, height / 2, font, 2, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
        // The label may span from its 10% left margin to the checkbox less a 5% gap: 150 − 10 − 20
        // = 120 in the example above, with at most 67% of the row height.
        nameText.setMaxSize(checkbox.getX() - checkboxMargin * width - nameTextMargin * width, 0.67f * height);

        attachChild(nameText);
    }

    public void setName(String name) {
        this.nameText.setText(name);
    }

    public String getName() {
        return this.nameText.getText().toString();
    }
}
