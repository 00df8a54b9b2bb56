/*
 * Runs floating point labels such as "+5" or "-3" as reusable pooled text items over a parent
 * entity. showPointsText takes an item from the pool, sets its text, colour and position, and
 * starts a fading modifier on it. When that modifier finishes, the item is handed back to the pool
 * on the update thread. The allocate, obtain and recycle hooks keep each item attached but hidden
 * and not updated while it waits in the pool, and reset its state before reuse.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * Class for generating points text on game
 */
public class PointTextsPool extends AllRecyclableGenericPool<AligningLimitedText>
{
	public static final Color DEFAULT_GOOD_COLOR = Color.BLUE;
	public static final Color DEFAULT_WRONG_COLOR = Color.RED;

	private IEntity parent;
	private IFont font;
	private float fontScale;
	private VertexBufferObjectManager vboManager;
	private MainActivity mainActivity;

	private Color goodColor;
	private Color wrongColor;

	public PointTextsPool(IEntity parent, IFont font, float fontScale, VertexBufferObjectManager vboManager, MainActivity mainActivity)
	{
		this.parent = parent;
		this.font = font;
		this.fontScale = fontScale;
		this.vboManager = vboManager;
		this.mainActivity = mainActivity;
		this.goodColor = DEFAULT_GOOD_COLOR;
		this.wrongColor = DEFAULT_WRONG_COLOR;
	}

	@Override
	protected AligningLimitedText onAllocatePoolItem()
	{
		// New items start hidden with empty text. The engine attaches them to the parent on the
		// update thread, so the item is returned before it is actually attached.
		final AligningLimitedText item = new AligningLimitedText(0, 0, font, fontScale, "", 10, HorizontalAlign.CENTER, VerticalAlign.BOTTOM, vboManager);
		item.setVisible(false);
		mainActivity.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
				parent.attachChild(item);
			}
		});
		return item;
	}

	@Override
	protected void onHandleObtainItem(AligningLimitedText text)
	{
		// Undoes the setIgnoreUpdate(true) from recycling, so an obtained item gets frame updates
		// again and its modifiers can run.
		text.setIgnoreUpdate(false);
		super.onHandleObtainItem(text);
	}

	@Override
	protected void onHandleRecycleItem(AligningLimitedText text)
	{
		text.setVisible(false);
		// Clears any modifier still running and restores alpha to 1, so a reused item does not
		// start from where a previous fade left it.
		text.clearEntityModifiers();
		text.setAlpha(1);
		text.setIgnoreUpdate(true);

		super.onHandleRecycleItem(text);
	}

	public void setGoodColor(Color goodColor)
	{
		this.goodColor = goodColor;
	}

	public void setWrongColor(Color wrongColor)
	{
		this.wrongColor = wrongColor;
	}

	public void showPointsText(float x, float y, int points)
	{
		// Only positive values get a plus sign: 5 gives "+5", 0 gives "0" and -3 gives "-3".
		String pointsString = (points > 0 ? "+" : "") + points;
		final AligningLimitedText text = obtainPoolItem();
		text.setConstantPos(x, y);
		text.setText(pointsString);
		// Negative points use wrongColor, while zero and positive points use goodColor.
		text.setColor(points < 0 ? wrongColor : goodColor);
		text.registerEntityModifier(new FadingEntityModifier(text.getY(), text.getY() - 50, 2f, new IEntityModifier.IEntityModifierListener()
		{
			@Override
			public void onModifierStarted(IModifier<IEntity> entityIModifier, IEntity o)
			{
				
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> entityIModifier, IEntity o)
			{
				// Recycling clears the item's entity modifiers. Posting it to the update thread
				// keeps that from happening inside the finishing modifier's own callback.
				mainActivity.runOnUpdateThread(new Runnable()
				{
					@Override
					public void run()
					{
						recyclePoolItem(text);
					}
				});
			}
		}));
		// The item is shown only after its text, colour, position and modifier are all set.
		text.setVisible(true);
	}
}
