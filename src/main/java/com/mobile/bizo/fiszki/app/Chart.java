package com.mobile.bizo.fiszki.app;

import android.graphics.PointF;

import com.mobile.bizo.fiszki.AligningLimitedText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.adt.pool.GenericPool;
import org.andengine.util.color.Color;

/**
 * Class representing chart on which points can be added over time. With axles range setting and points
 * selection(so user can view nearest point value on the chart)
 */
public class Chart extends Entity {
	// Entities layers
	private static final int GRID_LAYER = 0;
	private static final int BORDER_LAYER = 1;
	private static final int DATA_LAYER = 2;
	private static final int POINT_LAYER = 3;
	private static final int SENTINEL_LAYER = 4;
	
	// Chart display values
	private float width;
	private float height;
	private Color color;
	private final float borderLineWidth;
	private final float gridLineWidth;
	private final float dataLineWidth;
	
	// Title text, must be set outside chart
	private AligningLimitedText title;
	
	// Lines
	private Line leftLine;
	private Line topLine;
	private Line rightLine;
	private Line bottomLine;
	
	// Grid lines
	private List<Line> gridVerticalLines = new ArrayList<Line>();
	private List<Line> gridHorizontalLines = new ArrayList<Line>();

	// Ranges of X and Y axles
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	// Data points. ID is X coordinate value
	private TreeMap<Integer, DataItem> data = new TreeMap<Integer, DataItem>();
	// Pool of data point items
	private DataItemPool dataItemPool;
	
	// Point sprite used to indicate selected point on chart
	private Sprite point;
	
	private VertexBufferObjectManager vboManager;

	public Chart(float x, float y, float width, float height, Color color, TextureRegion selectPointTextureRegion, float borderLineWidth, float gridLineWidth, float dataLineWidth, Font titleFont, VertexBufferObjectManager vboManager) {
		super(x, y);

		this.width = width;
		this.height = height;
		this.color = color;

		this.borderLineWidth = borderLineWidth;
		this.gridLineWidth = gridLineWidth;
		this.dataLineWidth = dataLineWidth;

		this.vboManager = vboManager;

		this.dataItemPool = new DataItemPool();
		
		// Empty layers entities
		for(int i = 0; i < SENTINEL_LAYER; i++) {
			Entity layer = new Entity();
			attachChild(layer);
		}
		
		// Title label
		title = new AligningLimitedText(width / 2.0f, -15, titleFont, 2.0f, " ", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		title.setMaxSize(width * 0.9f, 20.0f);
		title.setColor(color);
		attachChild(title);

		createBorder();

		point = new Sprite(0, 0, selectPointTextureRegion, vboManager);
		// The selector sits on the point layer, above the data lines, and starts hidden until
		// selectPoint finds an item.
		getChildByIndex(POINT_LAYER).attachChild(point);
		hideSelection();
		
		// Initial range of 0..100 on both axles. Nothing depends on it while no data exists.
		setRange(0, 100, 0, 100);
	}

	/**
	 * Creates line object that requires some boilerplate code to create
	 */
	private Line createLine(float x1, float y1, float x2, float y2, float lineWidth, VertexBufferObjectManager vertexBufferObjectManager) {
		Line line = new Line(x1, y1, x2, y2, lineWidth, vertexBufferObjectManager);
		line.setColor(color);
		return line;
	}

	private void createBorder() {
		leftLine = createLine(0, 0, 0, height, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(leftLine);

		topLine = createLine(0, 0, width, 0, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(topLine);

		rightLine = createLine(width, 0, width, height, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(rightLine);

		bottomLine = createLine(0, height, width, height, borderLineWidth, vboManager);
		getChildByIndex(BORDER_LAYER).attachChild(bottomLine);
	}

	/**
	 * Deletes current grid and creates new one with given size
	 */
	public void setGridSize(int vCount, int hCount) {
		createGridVerticalLines(vCount);
		createGridHorizontalLines(hCount);
	}

	private void createGridVerticalLines(int count) {
		for(Line line : gridVerticalLines) {
			line.detachSelf();
		}
		gridVerticalLines.clear();

		// With count lines there are count+1 equal gaps; e.g. width 300 and count 2 gives lines at
		// 100 and 200, so no line lies on the border.
		float space = width / (count + 1.0f);

		for(int i = 0; i < count; i++) {
			Line line = createLine(space * (i + 1.0f), 0, space * (i + 1.0f), height, gridLineWidth, vboManager);
			getChildByIndex(GRID_LAYER).attachChild(line);
			gridVerticalLines.add(line);
		}
	}

	private void createGridHorizontalLines(int count) {
		for(Line line : gridHorizontalLines) {
			line.detachSelf();
		}
		gridHorizontalLines.clear();
		float space = height / (count + 1.0f);

		for(int i = 0; i < count; i++) {
			Line line = createLine(0, space * (i + 1.0f), width, space * (i + 1.0f), gridLineWidth, vboManager);
			getChildByIndex(GRID_LAYER).attachChild(line);
			gridHorizontalLines.add(line);
		}
	}

	@Override
	public void setColor(Color pColor) {
		leftLine.setColor(pColor);
		topLine.setColor(pColor);
		rightLine.setColor(pColor);
		bottomLine.setColor(pColor);

		for(Line line : gridVerticalLines) {
			line.setColor(pColor);
		}

		for(Line line : gridHorizontalLines) {
			line.setColor(pColor);
		}
		
		title.setColor(pColor);
	}

	/**
	 * Set axles range and attempt to refresh all points on chart with new values using new range
	 */
	public void setRange(int minX, int maxX, int minY, int maxY) {
		// Equal bounds would make getPointCoords divide by zero, so empty and inverted ranges are
		// rejected before any field changes.
		if(minX >= maxX || minY >= maxY) {
			throw new IllegalArgumentException("Bad range");
		}
		
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		
		// Recomputes every stored point so the lines follow the new scale. updatePoint only
		// rewrites values already in the map here, so no entry is added during the loop.
		for(Map.Entry<Integer, DataItem> item : data.entrySet()) {
			updatePoint(item.getKey(), item.getValue().getValue());
		}
	}

	private PointF getPointCoords(int x, int y) {
		// Maps values to local pixels with Y flipped, because screen Y grows downward. For
		// example, range 0..100 with height 200 puts y=25 at 150. Values outside the range land
		// outside the border; they are not clamped.
		return new PointF(width * (x - minX) / (maxX - minX), height - (y - minY) * height / (maxY - minY));
	}
	
	/**
	 * Each X holds at most one value; calling again for the same X overwrites it. The line stored
	 * on an item always joins the previous point to that item, so the first point never shows a
	 * line.
	 */
	public void updatePoint(int x, int y) {
		DataItem item = data.get(x);
		if(item == null) {
			item = dataItemPool.obtainPoolItem();
			data.put(x, item);
		}
		item.setValue(y);
		
		PointF coords = getPointCoords(x, y);
		
		// Do we have data point lying next to this one for X axle?
		Map.Entry<Integer, DataItem> prevItemEntry = data.lowerEntry(x);
		if(prevItemEntry != null) {
			int prevItemX = prevItemEntry.getKey();
			int prevItemY = prevItemEntry.getValue().getValue();
			PointF prevItemCoords = getPointCoords(prevItemX, prevItemY);
			
			// Yes, line between this and previous point must be drawn
			item.showLine(prevItemCoords, coords);
		}
		
		// Do we have data point lying next to this one for X axle?
		Map.Entry<Integer, DataItem> nextItemEntry = data.higherEntry(x);
		if(nextItemEntry != null) {
			// Yes, line between this and next point must be drawn
			int nextItemX = nextItemEntry.getKey();
			int nextItemY = nextItemEntry.getValue().getValue();
			PointF nextItemCoords = getPointCoords(nextItemX, nextItemY);
			
			// The next item owns the segment that ends at it, so its line is redrawn when this
			// point moves or is inserted before it.
			nextItemEntry.getValue().showLine(getPointCoords(x, y), nextItemCoords);
		}
	}
	
	/**
	 * Remove all points and lines between points
	 */
	public void clearData() {
		Collection<DataItem> items = data.values();
		// Lines are hidden before being returned to the pool, so recycled items stay invisible
		// until a neighbour makes updatePoint draw them again.
		for(DataItem item : items) {
			item.hideLine();
			dataItemPool.recyclePoolItem(item);
		}
		data.clear();
	}
	
	/**
	 * Select and indicate point of given X axle value. Hide selector if point doesn't exist.
	 */
	public void selectPoint(int x) {
		DataItem item = data.get(x);
		if(item != null) {
			PointF coords = getPointCoords(x, item.getValue());
			// Centres the sprite on the point, because setPosition places the top-left corner.
			point.setPosition(coords.x - point.getWidth() / 2.0f, coords.y - point.getHeight() / 2.0f);
			point.setVisible(true);
		}
		else {
			hideSelection();
		}
	}
	
	public void hideSelection() {
		point.setVisible(false);
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	/**
	 * Pool of data points (these of which might be visible on screen) as there is plenty of them, and
	 * creation of new one each time one is needed would have been pretty expensive
	 */
	private class DataItemPool extends GenericPool<DataItem> {
		@Override
		protected DataItem onAllocatePoolItem() {
			// Each pooled item creates its line once and keeps it on the data layer. Recycling
			// only hides the line and never detaches it.
			Line line = createLine(0, 0, 0, 0, dataLineWidth, vboManager);
			getChildByIndex(DATA_LAYER).attachChild(line);
			return new DataItem(line);
		}
	}

	/**
	 * Single data point attributes
	 */
	private static class DataItem {
		private Line line;
		private int value;
		
		public DataItem(Line line) {
			this.line = line;
			// A new item starts with its line hidden, until updatePoint finds a neighbour for it.
			hideLine();
		}
		
		/**
		 * Shows line between the two given coordinates
		 */
		public void showLine(PointF prevItemCoords, PointF nextItemCoords) {
			line.setPosition(prevItemCoords.x, prevItemCoords.y, nextItemCoords.x, nextItemCoords.y);
			line.setVisible(true);
		}
		
		/**
		 * Hides line of data point
		 */
		public void hideLine() {
			line.setVisible(false);
		}
		
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
	}
}
