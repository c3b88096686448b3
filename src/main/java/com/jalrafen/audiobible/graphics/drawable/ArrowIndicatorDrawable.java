package com.jalrafen.audiobible.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Simplified drawable for drawing arrow shapes.
 */

public class ArrowIndicatorDrawable extends Drawable {

	private final Paint _paint = new Paint();
	private final boolean _reversed;

	/**
	 * Fills a triangle spanning the bounds, tip pointing right, or pointing left when reversed.
	 */
	public ArrowIndicatorDrawable(int color, boolean reversed) {
		_paint.setColor(color);
		_paint.setStyle(Paint.Style.FILL);
		_reversed = reversed;
	}

	@Override
	public void setAlpha(int alpha) {
		_paint.setAlpha(alpha);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bnds = getBounds();
		Path p = new Path();
		// The x offsets use only the width, so with a non-zero bounds.left the tip lands at
		// left+width when not reversed.
		int startX = (_reversed) ? bnds.width() : 0;

		int mult = (_reversed) ? -1 : 1;
		p.moveTo(bnds.left + startX, bnds.top);
		// The tip sits at half the height measured from bounds.top; with width 40
		// reversed, startX is 40 and the tip x is left + 40 - 40 = left.
		p.lineTo(bnds.left + startX + bnds.width() * mult, (float) (bnds.top + bnds.height() / 2.0));
		p.lineTo(bnds.left + startX, bnds.bottom);
		p.close();
		canvas.drawPath(p, _paint);
	}
}
