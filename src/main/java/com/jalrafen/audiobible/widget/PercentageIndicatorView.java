/*
 * Draws a circular progress ring: a grey full-circle track, with a coloured arc on top whose sweep
 * is the stored fraction of 360 degrees starting from the top, and an optional centred percentage
 * label. The paints are built once at construction from the theme and the view's styled
 * attributes. The oval bounds are recomputed on every size change, and onDraw relies on both. The
 * setters store a value and invalidate the view so the next draw uses it.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.PixelUtils;

public class PercentageIndicatorView
        extends View
{
///////////////////////////////////////////////////////////////////////
///  Data Members
///////////////////////////////////////////////////////////////////////

    Paint   _bottomPaint;
    /**
     * Bounding oval shared by both arcs; it stays null until the first onSizeChanged, which layout
     * performs before drawing.
     */
    RectF   _paintRect;
    /**
     * A fraction where 1.0 is a full ring, e.g. 0.25 sweeps 90 degrees and shows "25%"; no
     * clamping is applied.
     */
    float   _percentage;
    boolean _showText;
    Paint   _textPaint;
    Paint   _topPaint;

///////////////////////////////////////////////////////////////////////
///  Constructor(s)
///////////////////////////////////////////////////////////////////////

    public PercentageIndicatorView( Context context )
    {
        this( context, null );
    }

    public PercentageIndicatorView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public PercentageIndicatorView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        setup( attrs );
    }

///////////////////////////////////////////////////////////////////////
///  Public Methods
///////////////////////////////////////////////////////////////////////

    public void setPercentage( float percentage )
    {
        // Unlike setShowPercentageText there is no equality check, so each call triggers a redraw.
        _percentage = percentage;
        invalidate();
    }

    public float getPercentage()
    {
        return _percentage;
    }

    public void setShowPercentageText( boolean showText )
    {
        if( _showText != showText )
        {
            _showText = showText;
            invalidate();
        }
    }

    public boolean getShowPercentageText()
    {
        return _showText;
    }

///////////////////////////////////////////////////////////////////////
///  Protected Methods
///////////////////////////////////////////////////////////////////////

    @Override
    protected void onSizeChanged( int newWidth, int newHeight, int oldWidth, int oldHeight )
    {
        super.onSizeChanged( newWidth, newHeight, oldWidth, oldHeight );

        // Center a square of the smaller dimension inside the view.
        int size = Math.min( newWidth, newHeight );

        int left = ( newWidth - size ) / 2;
        int top = ( newHeight - size ) / 2;

        // Worked example for a 200x100 view with a 6 px stroke: size 100, left 50, top 0, so the
        // rect is (53, 3, 144, 94); the left and top edges are inset by half the stroke width and
        // the right and bottom edges by the full width.
        _paintRect = new RectF( left + _topPaint.getStrokeWidth() / 2f, top + _topPaint.getStrokeWidth() / 2f,
                                newWidth - left - _topPaint.getStrokeWidth(), newHeight - top - _topPaint.getStrokeWidth() );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // 270 is where we want it.
        canvas.drawArc( _paintRect, 270f, 360f, false, _bottomPaint );
        // Canvas angles run clockwise from 3 o'clock, so the coloured arc starts at 12 o'clock and
        // grows clockwise in proportion to _percentage.
        canvas.drawArc( _paintRect, 270f, _percentage * 360f, false, _topPaint );

        if( _showText )
        {
            // The int cast truncates, so 0.999 shows "99%" and only 1.0 or more shows "100%".
            String str = (int) ( _percentage * 100f ) + "%";
            // X is the centre because the text paint aligns to CENTER; ascent is negative, so
            // subtracting half of (descent + ascent) moves the baseline down to centre the glyphs
            // vertically.
            canvas.drawText( str, (float) ( getWidth() / 2.0 ), (float) ( ( getHeight() / 2.0 ) - ( (double) ( _textPaint.descent() + _textPaint.ascent() ) / 2.0 ) ), _textPaint );
        }

        super.onDraw( canvas );
    }

///////////////////////////////////////////////////////////////////////
///  Private Methods
///////////////////////////////////////////////////////////////////////

    private void setup( AttributeSet attrs )
    {
        // Created before the try block, so the track paint exists even if attribute loading fails.
        _bottomPaint = createPaint( Color.GRAY );
        _percentage = 0f;

        // If anything here throws, the catch below gives _topPaint and _textPaint default colours
        // if they are still unset; _showText then stays false.
        try
        {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute( android.R.attr.textColorPrimary, typedValue, true );
            _textPaint = createTextPaint( ContextCompat.getColor( getContext(), typedValue.resourceId ) );

            TypedArray a = getContext().getTheme().obtainStyledAttributes( attrs, R.styleable.PercentageIndicatorView, 0, 0 );

            // Index 0 is the progress color, index 1 whether the percentage text is shown.
            _topPaint = createPaint( a.getColor( 0, Color.BLUE ) );
            _showText = a.getBoolean( 1, true );
        }
        catch( Exception e )
        {
            if( _textPaint == null )
            {
                _textPaint = createTextPaint( Color.BLACK );
            }
            if( _topPaint == null )
            {
                _topPaint = createPaint( Color.BLUE );
            }
        }
    }

    private Paint createPaint( int color )
    {
        // In the layout editor a fixed 6 px stroke is used instead of converting 2 dp through
        // PixelUtils.
        int strokeWidth = isInEditMode() ? 6 : PixelUtils.fromDip( 2 );

        Paint paint = new Paint();
        paint.setAntiAlias( true );
        paint.setColor( color );
        paint.setStrokeWidth( strokeWidth );
        paint.setStyle( Paint.Style.STROKE );

        return paint;
    }

    private Paint createTextPaint( int color )
    {
        // As with createPaint, edit mode uses a fixed 6 px size instead of converting 14 sp.
        int textSize = isInEditMode() ? 6 : PixelUtils.fromSp( 14 );

        Paint paint = new Paint();
        paint.setAntiAlias( true );
        paint.setColor( color );
        paint.setStyle( Paint.Style.FILL );
        paint.setTextAlign( Paint.Align.CENTER );
        paint.setTextSize( textSize );

        return paint;
    }
}
