package com.jalrafen.audiobible.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Draws a blurred copy of a source drawable
 */
public class BlurredDrawable extends Drawable {

	/**
	 * Needed for RenderScript creation and for the resources of the upscaled bitmap drawable.
	 */
	private final Context _context;
	private Bitmap _blurredBitmap;
	private final Drawable _srcDrawable;
	private BitmapDrawable _bitmapDrawable;

	public BlurredDrawable(Context context, Drawable srcDrawable) {
		_context = context;
		_srcDrawable = srcDrawable;
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn until setBounds has produced a blurred bitmap.
		if (_bitmapDrawable != null) {
			_bitmapDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		// Both setBounds overloads rebuild the bitmap, since the blur size follows the bounds.
		updateBitmap();
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		updateBitmap();
	}

	private void updateBitmap() {
		if (_srcDrawable != null) {

			Rect bounds = getBounds();

			// A quarter-size bitmap is blurred, so bounds of 400x200 give a 100x50 bitmap that is
			// stretched back; bounds under 4 pixels in either side are held to a size of 1, since
			// Bitmap.createBitmap rejects a zero size.
			int width = Math.max(1, bounds.width() / 4);
			int height = Math.max(1, bounds.height() / 4);

			// The source is redrawn and blurred only when the quarter size changes, so a move to
			// bounds of the same size keeps the old bitmap drawable and its old bounds.
			if (_blurredBitmap == null || (_blurredBitmap.getWidth() != width || _blurredBitmap.getHeight() != height)) {
				// Put the drawable into a bitmap of a smaller size (1/4 of the view size) to save cpu
				_blurredBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(_blurredBitmap);
				_srcDrawable.setBounds(0, 0, width, height);
				_srcDrawable.draw(canvas);

				// Blur the bitmap, then upscale to the original view configuration
				blur(_blurredBitmap);
				_bitmapDrawable = new BitmapDrawable(_context.getResources(), _blurredBitmap);
				_bitmapDrawable.setBounds(bounds);
			}
		}
	}

	/**
	 * @param bmp the bitmap to blur.
	 *            NOTE: The blurred bitmap will simply replace the one passed in.
	 */
	private void blur(Bitmap bmp) {
		// ScriptIntrinsicBlur accepts radii only in the range above 0 up to 25.
		final float radius = 20;

		RenderScript rs = RenderScript.create(_context);

		//Create an Intrinsic Blur Script using the Renderscript
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

		//Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
		Allocation allIn = Allocation.createFromBitmap(rs, bmp);

		//Set the radius of the blur
		blurScript.setRadius(radius);

		//Perform the Renderscript
		blurScript.setInput(allIn);
		// The same allocation serves as input and output, so the result overwrites the pixels in
		// place before copyTo writes them back.
		blurScript.forEach(allIn);
		allIn.copyTo(bmp);

		// A new RenderScript context is created and destroyed on every blur.
		rs.destroy();
	}
}
