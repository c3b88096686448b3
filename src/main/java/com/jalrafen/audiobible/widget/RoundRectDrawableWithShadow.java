package com.jalrafen.audiobible.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A rounded rectangle filled with one colour, drawn inside a soft shadow that fades out over
 * shadowSize pixels on every side. The bounds include the shadow, so a view using this as its
 * background should be padded by the shadow size.
 */
class RoundRectDrawableWithShadow extends Drawable
{
    /**
     * ARGB values: the shadow starts as black at alpha 0x37 (55 of 255) and ends fully
     * transparent.
     */
    private static final int SHADOW_START_COLOR = 0x37000000;
    private static final int SHADOW_END_COLOR = 0x00000000;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint _shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF _cardBounds = new RectF();
    private final RectF _shadowBounds = new RectF();
    private final float _cornerRadius;
    private final float _shadowSize;

    /**
     * @param resources not needed: all sizes are passed in pixels
     * @param backgroundColor fill colour of the rectangle
     * @param radius corner radius in pixels
     * @param shadowSize shadow width in pixels
     * @param maxShadowSize the largest shadow this drawable will be asked to draw; the shadow is
     *                      never wider than this
     */
    RoundRectDrawableWithShadow(Resources resources, int backgroundColor, float radius, float shadowSize, float maxShadowSize)
    {
        _cornerRadius = radius;
        // For example, shadowSize 12 with maxShadowSize 8 draws an 8 px shadow.
        _shadowSize = Math.min(shadowSize, maxShadowSize);
        _paint.setColor(backgroundColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        _shadowBounds.set(bounds);
        // The card is inset by the shadow on every side; for example, bounds 0..100 with shadow 8
        // give a card of 8..92.
        _cardBounds.set(bounds.left + _shadowSize, bounds.top + _shadowSize,
                bounds.right - _shadowSize, bounds.bottom - _shadowSize);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // A zero or negative shadow size draws only the card.
        if (_shadowSize > 0)
        {
            drawShadow(canvas);
        }

        // The card is drawn last so that it covers the solid inner part of the shadow.
        canvas.drawRoundRect(_cardBounds, _cornerRadius, _cornerRadius, _paint);
    }

    /**
     * Draws the shadow as a ring of radial gradients at the corners and linear fades along the
     * edges, clipped to stay outside the card itself.
     */
    private void drawShadow(Canvas canvas)
    {
        float outerRadius = _cornerRadius + _shadowSize;
        // The share of the gradient that lies under the card corner. Example: radius 8 and shadow
        // 4 give outer 12 and fraction 0.667, so the colour is solid to 8 px and fades out by 12
        // px. With radius 0 the fade starts right at the card edge.
        float edgeFraction = _cornerRadius / outerRadius;

        // Corners: a quarter of a radial gradient centred on each card corner's arc centre.
        float[][] centres = {
                {_cardBounds.left + _cornerRadius, _cardBounds.top + _cornerRadius},
                {_cardBounds.right - _cornerRadius, _cardBounds.top + _cornerRadius},
                {_cardBounds.right - _cornerRadius, _cardBounds.bottom - _cornerRadius},
                {_cardBounds.left + _cornerRadius, _cardBounds.bottom - _cornerRadius}};
        // Per corner, x is -1 for left and +1 for right, and y is -1 for up and +1 for down. The
        // order matches centres: top-left, top-right, bottom-right, bottom-left.
        float[][] quadrants = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

        for (int i = 0; i < 4; i++)
        {
            float cx = centres[i][0];
            float cy = centres[i][1];
            _shadowPaint.setShader(new RadialGradient(cx, cy, outerRadius,
                    new int[]{SHADOW_START_COLOR, SHADOW_START_COLOR, SHADOW_END_COLOR},
                    new float[]{0f, edgeFraction, 1f}, Shader.TileMode.CLAMP));

            float left = quadrants[i][0] < 0 ? cx - outerRadius : cx;
            float top = quadrants[i][1] < 0 ? cy - outerRadius : cy;
            canvas.save();
            // Clips to the one quarter of the disc that lies outward from that corner, so the
            // corners do not overlap the edge strips.
            canvas.clipRect(left, top, left + outerRadius, top + outerRadius);
            canvas.drawCircle(cx, cy, outerRadius, _shadowPaint);
            canvas.restore();
        }

        // Edges: linear fades between the corners.
        float innerLeft = _cardBounds.left + _cornerRadius;
        float innerTop = _cardBounds.top + _cornerRadius;
        float innerRight = _cardBounds.right - _cornerRadius;
        float innerBottom = _cardBounds.bottom - _cornerRadius;

        // Strips are drawn only where straight card edge lies between the corners; when width
        // equals twice the radius there is none.
        if (innerRight > innerLeft)
        {
            // Each strip starts at the line through the arc centres, so its first radius pixels
            // lie under the card and stay solid, matching the corners.
            drawEdge(canvas, innerLeft, _shadowBounds.top, innerRight, innerTop, 0, innerTop, 0, _shadowBounds.top);
            drawEdge(canvas, innerLeft, innerBottom, innerRight, _shadowBounds.bottom, 0, innerBottom, 0, _shadowBounds.bottom);
        }
        if (innerBottom > innerTop)
        {
            drawEdge(canvas, _shadowBounds.left, innerTop, innerLeft, innerBottom, innerLeft, 0, _shadowBounds.left, 0);
            drawEdge(canvas, innerRight, innerTop, _shadowBounds.right, innerBottom, innerRight, 0, _shadowBounds.right, 0);
        }

        // Gradients are rebuilt on every draw, and none is left on the paint.
        _shadowPaint.setShader(null);
    }

    private void drawEdge(Canvas canvas, float left, float top, float right, float bottom,
                          float fromX, float fromY, float toX, float toY)
    {
        float outerRadius = _cornerRadius + _shadowSize;
        // Must use the same stops as drawShadow so that the edges blend into the corners.
        float edgeFraction = _cornerRadius / outerRadius;

        _shadowPaint.setShader(new LinearGradient(fromX, fromY, toX, toY,
                new int[]{SHADOW_START_COLOR, SHADOW_START_COLOR, SHADOW_END_COLOR},
                new float[]{0f, edgeFraction, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, _shadowPaint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Paint.setAlpha replaces the alpha of the fill colour passed to the constructor.
        _paint.setAlpha(alpha);
        _shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        // Only the card is filtered; the shadow is drawn unfiltered.
        _paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        // The shadow fades to transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
