/*
 * Clips this layout's children to a circle and draws a round border on top. Children are first
 * drawn into an offscreen bitmap the size of the view. That bitmap then fills an antialiased
 * circle through a clamped bitmap shader. The bitmap and its canvas are rebuilt on each size
 * change, so nothing is drawn until the view has a positive width and height.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalrafen.audiobible.R;

public class CircleView extends FrameLayout {
    private Bitmap _bitmap;
    private Canvas _bitmapCanvas;
    private Paint _borderPaint;
    private Paint _innerPaint;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CircleView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setup(attributeSet);
    }

    public void setBorderColor(int borderColor) {
        _borderPaint.setColor(borderColor);
    }

    public void setBorderSize(int borderSize) {
        _borderPaint.setStrokeWidth(borderSize);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero or negative size leaves no bitmap, and draw then skips all drawing instead of
        // failing to create one.
        if (width <= 0 || height <= 0) {
            _bitmap = null;
            return;
        }
        _bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        _bitmapCanvas = new Canvas(_bitmap);
        // The shader keeps a reference to this bitmap, so whatever draw renders into it afterwards
        // appears through the inner paint.
        _innerPaint.setShader(new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        // Before the first positive size change, or after a zero size, the view draws nothing at
        // all.
        if (_bitmap == null) {
            return;
        }

        // draw over the bitmap
        _bitmap.eraseColor(Color.TRANSPARENT);
        // The normal view drawing goes into the offscreen bitmap rather than the screen canvas, so
        // only the circle below shows it.
        super.draw(_bitmapCanvas);

        // Half the shorter side, using integer division: a 100 by 60 view gives a radius of 30
        // centred at (50, 30).
        float radius = Math.min(_bitmap.getWidth() / 2, _bitmap.getHeight() / 2);
        canvas.drawCircle(_bitmap.getWidth() / 2, _bitmap.getHeight() / 2, radius, _innerPaint);
        
        // The stroke is centred on the path, so pulling the radius in by half its width keeps the
        // border inside the circle. A 4 pixel stroke on radius 30 draws at 28 and spans 26 to 30.
        radius -= (_borderPaint.getStrokeWidth() / 2);
        canvas.drawCircle(_bitmap.getWidth() / 2, _bitmap.getHeight() / 2, radius, _borderPaint);
    }

    private void setup(AttributeSet attributeSet) {
        int borderColor;
        int borderSize;

        // The paints must exist before the border setters below write to them.
        createPaint();

        // attribute indices: 0 = border color, 1 = border width
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attributeSet, R.styleable.CircleView, 0, 0);
        try {
            borderColor = typedArray.getColor(0, Color.TRANSPARENT);
            borderSize = typedArray.getDimensionPixelSize(1, 0);
        }
        finally {
            typedArray.recycle();
        }

        setBorderColor(borderColor);
        setBorderSize(borderSize);

        // make sure we have a background (need to default it to transparent if there's not already a color wrapper)
        if (!(getBackground() instanceof ColorDrawable)) {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void createPaint() {
        // antialias the circular borders
        _innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _borderPaint.setStyle(Paint.Style.STROKE);
    }
}
