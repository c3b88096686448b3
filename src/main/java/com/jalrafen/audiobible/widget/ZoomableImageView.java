package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image to the view and lets the user zoom it with two fingers and pan
 * it with one. The image never shrinks below the fitted size and never leaves a gap at an edge
 * it could cover. A single tap is reported as a click.
 */
public class ZoomableImageView extends AppCompatImageView
{
    /**
     * The limit is relative to the fitted scale, not absolute: with a fit of 0.5 the image can
     * grow to at most 2.0.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix _matrix = new Matrix();
    /**
     * Scratch array reused by getCurrentScale, so a touch event does not allocate a new array.
     */
    private final float[] _values = new float[9];
    /**
     * Stays 1 until fitImage has run with a drawable and a non-zero view size.
     */
    private float _fitScale = 1f;

    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    public ZoomableImageView(Context context)
    {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Only the MATRIX scale type makes the view draw with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float scale = getCurrentScale();
                float factor = detector.getScaleFactor();
                // Keep the result between the fitted size and MAX_ZOOM times it.
                float target = Math.max(_fitScale, Math.min(scale * factor, _fitScale * MAX_ZOOM));
                // Turn the clamped target back into a step. With fit 0.5, current 1.8 and a pinch
                // of 1.5, the target 2.7 is cut to 2.0 and the step becomes 2.0 / 1.8 ≈ 1.11.
                factor = target / scale;

                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning false here would make GestureDetector ignore the rest of the gesture,
                // so no scroll or tap would follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // The distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                _matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Fires only once the tap cannot become a double tap, and goes through
                // performClick so click listeners see it.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // Any zoom and pan is lost whenever a new image is set.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change also refits and drops the current zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (getDrawable() == null)
        {
            return super.onTouchEvent(event);
        }

        _scaleDetector.onTouchEvent(event);
        // Panning is skipped during a pinch, so two-finger movement does not also shift the image.
        if (!_scaleDetector.isInProgress())
        {
            _gestureDetector.onTouchEvent(event);
        }

        // While zoomed in, panning belongs to this view rather than to a scrolling parent.
        if (getCurrentScale() > _fitScale && getParent() != null)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always consumes the event, so the later events of the gesture keep arriving here.
        return true;
    }

    /**
     * Scales the image to fit inside the view and centres it.
     */
    private void fitImage()
    {
        Drawable drawable = getDrawable();
        // Called from the super constructor before _matrix exists.
        if (_matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, which cannot be fitted.
        if (imageWidth <= 0 || imageHeight <= 0)
        {
            return;
        }

        // A 2000 x 1000 image in a 1080 x 1920 view gives min(0.54, 1.92) = 0.54. The image then
        // covers 1080 x 540 and is moved down by (1920 - 540) / 2 = 690.
        _fitScale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight);

        _matrix.reset();
        _matrix.postScale(_fitScale, _fitScale);
        _matrix.postTranslate((getWidth() - imageWidth * _fitScale) / 2f, (getHeight() - imageHeight * _fitScale) / 2f);
        setImageMatrix(_matrix);
    }

    private float getCurrentScale()
    {
        _matrix.getValues(_values);
        // Reading only the X scale holds because every scale here is the same on both axes and
        // nothing rotates.
        return _values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image against the view's edges (or centred, on an axis where it is smaller than
     * the view) and shows the result.
     */
    private void applyMatrix()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return;
        }

        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The rectangle now gives the image's current bounds in view coordinates.
        _matrix.mapRect(rect);

        float dx = 0;
        float dy = 0;
        int width = getWidth();
        int height = getHeight();

        if (rect.width() <= width)
        {
            // A 540-wide image at left 100 in a 1080-wide view moves by 270 - 100 = 170.
            dx = (width - rect.width()) / 2f - rect.left;
        }
        else if (rect.left > 0)
        {
            dx = -rect.left;
        }
        else if (rect.right < width)
        {
            dx = width - rect.right;
        }

        if (rect.height() <= height)
        {
            dy = (height - rect.height()) / 2f - rect.top;
        }
        else if (rect.top > 0)
        {
            dy = -rect.top;
        }
        else if (rect.bottom < height)
        {
            dy = height - rect.bottom;
        }

        // The correction is added after the gesture's own change, so both show in the same frame.
        _matrix.postTranslate(dx, dy);
        setImageMatrix(_matrix);
    }
}
