/*
 * A drop-down entity: a tiled button toggles a white list panel, and the elements are stacked
 * inside that panel with separators between them. Choosing an element deselects the previous one,
 * shows the new element's text on the button and closes the list. Elements are enabled only while
 * the list is open. The owner can call hideIfNotClicked on touches so that a touch outside the
 * button and the open elements closes the list. The first element added becomes the selection by
 * itself.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class ComboBox extends Entity {
	private ComboBoxButtonSprite button;
	private AligningLimitedText buttonText;
	private Rectangle listBackground;
	/**
	 * List order is display order, from top to bottom.
	 */
	private List<ComboBoxElement> elements = new ArrayList<ComboBoxElement>();
	/**
	 * Holds every separator passed to addElement, including the first one, which is stored but
	 * never positioned or attached.
	 */
	private List<RectangularShape> separators = new ArrayList<RectangularShape>();
	private boolean isListShown;
	/**
	 * Running height of the list content, used as the y of the next child. It starts at 3, so the
	 * first element sits 3 pixels below the top of the background.
	 */
	private float elementsHeight;
	private ComboBoxElement selectedElement;

	public ComboBox(float x, float y, ITiledTextureRegion buttonTexture, IFont buttonTextFont, final VertexBufferObjectManager vbom) {
		super(x, y);
		button = new ComboBoxButtonSprite(0, 0, buttonTexture, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				// A click on the button toggles the list open or closed.
				setListVisible(!isListShown);
			}
		});
		attachChild(button);

		// The label starts at 1/13 of the button width from the left and is centred vertically. It
		// holds up to 50 characters.
		buttonText = new AligningLimitedText(button.getWidth() / 13, button.getHeight() / 2, buttonTextFont, 2, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
		// The text is kept within 70% of the button width and 40% of its height.
		buttonText.setMaxSize(button.getWidth() * 0.7f, button.getHeight() * 0.4f);
		attachChild(buttonText);

		elementsHeight = 3;

		// The panel starts 5 pixels above the button's bottom edge and is 5 pixels narrower than
		// the button. Its height grows as elements are added.
		listBackground = new Rectangle(3, button.getHeight() - 5, button.getWidth() - 5, elementsHeight, vbom);
		listBackground.setColor(Color.WHITE);
		attachChild(listBackground);

		// The list starts closed, which also puts the button on tile 0.
		setListVisible(false);
	}

	public ButtonSprite getButton() {
		return button;
	}

	public void setListVisible(boolean visible) {
		isListShown = visible;
		// This calls the boolean overload, which picks tile 1 only when the list is open and the
		// texture has more than one tile.
		button.setCurrentTileIndex(visible);
		listBackground.setVisible(visible);

		// hideIfNotClicked ignores disabled elements, so elements of a closed list never count as
		// touched.
		for (ComboBoxElement element : elements)
			element.setEnabled(visible);
	}

	/**
	 * Example: the first element, 40 high, goes at y 3, giving a total of 43. A second element
	 * with a 2-high separator puts the separator at 43 and the element at 45, and the panel height
	 * becomes 85.
	 */
	public void addElement(ComboBoxElement element, RectangularShape separator) {
		separators.add(separator);

		// No separator goes above the first element.
		if (!elements.isEmpty()) {
			separator.setPosition(0, elementsHeight);
			listBackground.attachChild(separator);
			elementsHeight += separator.getHeight();
		}

		elements.add(element);
		element.setPosition(0, elementsHeight);
		elementsHeight += element.getHeight();
		listBackground.setHeight(elementsHeight);
		// The element must be an Entity subclass, or the cast throws ClassCastException.
		listBackground.attachChild((Entity) element);

		// Selecting the first element also closes the list and sets the button text.
		if (elements.size() == 1) {
			selectedElement = elements.get(0);
			onElementSelected(selectedElement);
		}
	}

	public void onElementSelected(ComboBoxElement element) {
		// The old selection is cleared first. If the same element is chosen again, it receives
		// false and then true.
		if (selectedElement != null)
			selectedElement.onSelectStateChanged(false);
		selectedElement = element;
		// element must not be null, or this line throws.
		selectedElement.onSelectStateChanged(true);
		updateButtonText();
		setListVisible(false);
	}

	public void updateButtonText() {
		buttonText.setText(selectedElement != null ? selectedElement.getText() : "");
	}

	public ComboBoxElement getSelectedElement() {
		return selectedElement;
	}

	/**
	 * The list closes unless the point hits the button or an enabled element. Touches on
	 * separators or the panel background also close it.
	 */
	public void hideIfNotClicked(float x, float y) {
		if (isListShown) {
			boolean wasClicked = false;

			if (button.contains(x, y)) {
				wasClicked = true;
			} else {
				for (ComboBoxElement element : elements) {
					if (element.isEnabled() && element.contains(x, y)) {
						wasClicked = true;
						break;
					}
				}
			}

			if (!wasClicked)
				setListVisible(false);
		}
	}

	public interface ComboBoxElement {
		public float getWidth();

		public float getHeight();

		public void setPosition(float x, float y);

		public boolean contains(float x, float y);

		public String getText();

		public void onSelectStateChanged(boolean selected);

		public boolean isEnabled();

		public void setEnabled(boolean enabled);
	}

	private static class ComboBoxButtonSprite extends ButtonSprite {

		public ComboBoxButtonSprite(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, OnClickListener pOnClickListener) {
			super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, pOnClickListener);
		}

		public void setCurrentTileIndex(boolean selected) {
			// Falls back to tile 0 when the texture has a single tile, so the open state shows no
			// separate image.
			super.setCurrentTileIndex(selected && getTileCount() > 1 ? 1 : 0);
		}

		@Override
		public void setCurrentTileIndex(int pTileIndex) {
			// Ignores the button's own state-driven tile changes; the tile follows the list state only
		}

	}

}
