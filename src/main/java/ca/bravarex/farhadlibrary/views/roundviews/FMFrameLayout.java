/*
 * A FrameLayout that clips itself and its children to rounded corners and draws an inner border,
 * all through an FMCanvasRounder built from its layout attributes. onSizeChanged keeps the
 * rounder's path at the current size and reports old and new sizes to an optional listener. On
 * Lollipop and later an outline provider with the same radius is also set, so the outline follows
 * the corners.
 */
package ca.bravarex.farhadlibrary.views.roundviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.R;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;

public class FMFrameLayout extends FrameLayout
{
	private FMCanvasRounder canvasRounder;
	private FMListenerGeneral mSizeChangeListener = null;

	public FMFrameLayout(@NonNull Context context)
	{
		super(context);

		initValues(context, null);
	}

	public FMFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		initValues(context, attrs);
	}

	public FMFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initValues(context, attrs);
	}

	public FMFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		initValues(context, attrs);
	}

	private void initValues(Context context, AttributeSet attrs)
	{
		// With null attributes every value falls back to 0, giving square corners and no border
		// stroke.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FMFrameLayout, 0, 0);

		try
		{
			float cornerRadius = ta.getDimension(R.styleable.FMFrameLayout_fm_corner_radius, 0);
			float borderWidth = ta.getDimension(R.styleable.FMFrameLayout_fm_border_width, 0);
			int borderColor = ta.getColor(R.styleable.FMFrameLayout_fm_border_color, 0);
			int borderCap = ta.getInt(R.styleable.FMFrameLayout_fm_border_cap, 0);
			int borderJoin = ta.getInt(R.styleable.FMFrameLayout_fm_border_join, 0);

			canvasRounder = new FMCanvasRounder(cornerRadius, borderWidth, borderColor, borderCap, borderJoin);

			updateOutlineProvider(cornerRadius);

			// Before API 18 clipPath is not supported on a hardware-accelerated canvas, so drawing
			// is moved to software.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		finally
		{
			ta.recycle();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		canvasRounder.updateSize(w, h);

		if (mSizeChangeListener != null)
		{
			// The listener gets the new and old width and height under the keys nw, nh, ow and oh.
			FMDictionary result = new FMDictionary("{}");
			result.setObjectForKey("nw", w);
			result.setObjectForKey("nh", h);
			result.setObjectForKey("ow", oldw);
			result.setObjectForKey("oh", oldh);

			if (mSizeChangeListener != null)
				mSizeChangeListener.onRun(result);
		}
	}

	/**
	 * The clip is applied before super.draw so the background is rounded too, and the save and
	 * restore keep it from affecting drawing after this view.
	 */
	@Override
	public void draw(Canvas canvas)
	{
		int count = canvas.save();
		canvasRounder.round(canvas);
		super.draw(canvas);
		canvas.restoreToCount(count);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		int count = canvas.save();
		canvasRounder.round(canvas);
		super.dispatchDraw(canvas);
		// Stroked again over the children, so a child that fills the layout does not hide it.
		canvasRounder.round(canvas);
		canvas.restoreToCount(count);
	}

	/**
	 * Changes the radius of both the clip path and the outline, then redraws; the border width set
	 * from attributes stays as it was.
	 */
	public void setCornerRadius(float cornerRadius)
	{
		canvasRounder.setmCornerRadius(cornerRadius);

		updateOutlineProvider(cornerRadius);

		invalidate();
	}

	public void setOnSizeChangedListener(FMListenerGeneral listener)
	{
		mSizeChangeListener = listener;
	}

	private void updateOutlineProvider(float radius)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			setOutlineProvider(new FMRoundOutlineProvider(radius));
		}
	}
}
