/*
 * Keeps a rounded-rectangle path matching a view's size and uses it to clip a canvas and stroke a
 * border inside the clipped area. Setting the radius, border width or size rebuilds the path at
 * once, and the path stays empty until updateSize is called with the view's size.
 */
package ca.bravarex.farhadlibrary.views.roundviews;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class FMCanvasRounder
{
	private float mCornerRadius;

	private float mBorderWidth;

	/**
	 * Cap and join are stored as codes 0, 1 and 2, the values read from the layout attributes.
	 */
	int mBorderColor;
	int mBorderCap;
	int mBorderJoin;

	private RectF rectF = new RectF();
	private Path path = new Path();

	FMCanvasRounder(float cornerRadius, float borderWidth, int borderColor, int borderCap, int borderJoin)
	{
		mBorderColor = borderColor;
		mBorderCap = borderCap;
		mBorderJoin = borderJoin;

		setmCornerRadius(cornerRadius);
		setmBorderWidth(borderWidth);
	}

	public void setmCornerRadius(float cornerRadius)
	{
		mCornerRadius = cornerRadius;

		resetPath();
	}

	void setmBorderWidth(float borderWidth)
	{
		mBorderWidth = borderWidth;

		resetPath();
	}

	/**
	 * Clips the canvas for the rest of the caller's drawing, so callers must save and restore the
	 * canvas around this call.
	 */
	public void round(Canvas canvas)
	{
		canvas.clipPath(path);

		// Try hacky trick to make border inner! ;)
		if (mBorderWidth > 0)
		{
			Paint borderPaint = new Paint();
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(mBorderColor);
			// The stroke is centered on the path and its outer half falls outside the clip, so
			// doubling the width leaves exactly mBorderWidth visible inside; a width of 4 draws an
			// 8-pixel stroke showing 4.
			borderPaint.setStrokeWidth(mBorderWidth * 2);

			switch (mBorderCap)
			{
				case 0:
					borderPaint.setStrokeCap(Paint.Cap.ROUND);
					break;
				case 1:
					borderPaint.setStrokeCap(Paint.Cap.SQUARE);
					break;
				case 2:
					borderPaint.setStrokeCap(Paint.Cap.BUTT);
					break;
				// Codes outside 0 to 2 fall back to round, the same as code 0.
				default:
					borderPaint.setStrokeCap(Paint.Cap.ROUND);
					break;
			}

			switch (mBorderJoin)
			{
				case 0:
					borderPaint.setStrokeJoin(Paint.Join.ROUND);
					break;
				case 1:
					borderPaint.setStrokeJoin(Paint.Join.BEVEL);
					break;
				case 2:
					borderPaint.setStrokeJoin(Paint.Join.MITER);
					break;
				default:
					borderPaint.setStrokeJoin(Paint.Join.ROUND);
					break;
			}

			canvas.drawPath(path, borderPaint);
		}
	}

	public void updateSize(int nw, int nh)
	{
		// A new rectangle from the origin is used because the canvas passed to round is in the
		// view's own coordinates.
		rectF = new RectF(0, 0, nw, nh);

		resetPath();
	}

	private void resetPath()
	{
		path.reset();
		path.addRoundRect(rectF, mCornerRadius, mCornerRadius, Path.Direction.CW);
		path.close();
	}
}
