package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.PixelUtils;

/**
 * Popup with a rounded, shadowed content box and a small triangular pointer aimed at an anchor
 * rectangle, placed above the anchor when it fits and below otherwise.
 */
public class AutoPositioningPopup
{
    private static final int SHADOW_SIZE = PixelUtils.fromDip(4);
    private static final int CORNER_RADIUS = PixelUtils.fromDip(4);
    private static final int POINTER_WIDTH = PixelUtils.fromDip(12);
    private static final int POINTER_HEIGHT = PixelUtils.fromDip(6);

    private RelativeLayout _layout;
    private PopupWindow _popupWindow;
    private View _pointer;
    private ViewGroup _contentView;

    private final Context _context;

    /**
     * Creates a new AutoPositioningPopup
     * @param context The application context
     */
    public AutoPositioningPopup(Context context)
    {
        _context = context;

        initPopup();
    }

    /**
     * Configure the popup window.  Should be called once from the class constructor.
     */
    private void initPopup()
    {
        _popupWindow = new PopupWindow(_context);

        // No window background, so only the drawn card and pointer show.
        _popupWindow.setBackgroundDrawable(null);

        _layout = new RelativeLayout(_context);
        _pointer = createPointerDrawable(_context);

        RelativeLayout.LayoutParams pointerLayoutParams = new RelativeLayout.LayoutParams(POINTER_WIDTH, POINTER_HEIGHT);
        _layout.addView(_pointer, pointerLayoutParams);

        _popupWindow.setContentView(_layout);
    }

    /**
     * Sets the content view for the popup. Pass null to remove the current content view.
     * @param contentView The content view.
     */
    public void setContentView(View contentView)
    {
        // Remove the old content view, if any.
        if (_contentView != null)
        {
            _contentView.removeAllViews();
            _layout.removeView(_contentView);
            _contentView = null;
        }

        // If a new content view is provided, configure it and add it to the layout.
        if (contentView != null)
        {
            Context context = _context;
            int shadowSize = SHADOW_SIZE;

            _contentView = new FrameLayout(context);

            Resources resources = context.getResources();
            RoundRectDrawableWithShadow backgroundDrawable = new RoundRectDrawableWithShadow(resources,
                    resources.getColor(R.color.note_popup_background_color),
                    CORNER_RADIUS,
                    shadowSize,
                    shadowSize);

            _contentView.setBackgroundDrawable(backgroundDrawable);
            _contentView.setPadding(shadowSize, shadowSize, shadowSize, shadowSize);
            _contentView.addView(contentView);

            _layout.addView(_contentView);
            // The pointer is drawn over the content's shadow padding.
            _layout.bringChildToFront(_pointer);
        }
    }

    /**
     * Shows the popup anchored at the provided window coordinates, which will be used as the 'point' to point the arrow to.
     * @param parent The view to use as the parent of the popup.
     * @param anchorRect A Rect describing the window location to anchor the popup.
     */
    public void showAtLocation(View parent, Rect anchorRect)
    {
        int margin = PixelUtils.fromDip(8);
        int maxContentWidth = parent.getMeasuredWidth() - margin * 2;
        int maxContentHeight = parent.getMeasuredHeight() - margin * 2;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxContentWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxContentHeight, View.MeasureSpec.AT_MOST);
        // setContentView must have been given a view first, or this throws.
        _contentView.measure(widthMeasureSpec, heightMeasureSpec);

        int contentWidth = _contentView.getMeasuredWidth();
        int contentHeight = _contentView.getMeasuredHeight();

        // Set the width and height of the popup window to match the content view, plus the pointer height.
        _popupWindow.setWidth(contentWidth);
        // One shadow size is taken off because the pointer overlaps the content's shadow padding.
        _popupWindow.setHeight((contentHeight + POINTER_HEIGHT) - SHADOW_SIZE);

        int popupWindowLeft = anchorRect.centerX() - (contentWidth / 2);
        int popupWindowTop = anchorRect.top - contentHeight;

        // Determine whether to point up or down and adjust the popup window top coordinate and pointer direction if needed.
        int pointerDirection = PointerDrawable.DIRECTION_DOWN;
        // Not enough room above the anchor inside the margin, so the popup goes below it and
        // points up.
        if (popupWindowTop < margin)
        {
            popupWindowTop = anchorRect.bottom;
            pointerDirection = PointerDrawable.DIRECTION_UP;
        }

        // Keeps the popup inside the parent's margins, e.g. with margin 8 and max width 284 its
        // right edge stays at or left of 292.
        if (popupWindowLeft < margin)
        {
            popupWindowLeft = margin;
        }
        else if (popupWindowLeft + contentWidth > (margin + maxContentWidth))
        {
            popupWindowLeft = (margin + maxContentWidth) - contentWidth;
        }

        // Centres the pointer on the anchor relative to the clamped popup left edge.
        int pointerLeftMargin = anchorRect.centerX() - popupWindowLeft - POINTER_WIDTH / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_pointer.getLayoutParams();
        params.setMargins(pointerLeftMargin, SHADOW_SIZE, 0, SHADOW_SIZE);
        // -1 turns the bottom alignment on, as RelativeLayout.TRUE, for a downward pointer; 0
        // clears it.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, pointerDirection == PointerDrawable.DIRECTION_DOWN ? -1 : 0);
        _pointer.setLayoutParams(params);

        PointerDrawable pointerDrawable = (PointerDrawable)_pointer.getBackground();
        pointerDrawable.setDirection(pointerDirection);

        // Show the popup window at the final position.
        int popupContentPosition[] = {0, 0};
        parent.getLocationInWindow(popupContentPosition);

        // anchorRect is relative to the parent, so the parent's window offset is added.
        int left = popupContentPosition[0] + popupWindowLeft;
        int top = popupContentPosition[1] + popupWindowTop;

        _popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, left, top);
    }

    /**
     * Dismisses the popup.
     */
    public void dismiss()
    {
        _popupWindow.dismiss();
    }

    /**
     * Creates a pointer drawable
     * @param context The application context
     * @return A reference to the pointer's View
     */
    private View createPointerDrawable(Context context)
    {
        int backgroundColor = context.getResources().getColor(R.color.note_popup_background_color);

        PointerDrawable pointerDrawable = new PointerDrawable();
        pointerDrawable.setColor(backgroundColor);

        View pointer = new View(context);
        pointer.setBackgroundDrawable(pointerDrawable);

        return pointer;
    }

    /**
     * Helper class that draws a pointer, pointing up or down.
     */
    private static class PointerDrawable extends Drawable
    {
        public static final int DIRECTION_DOWN = 0;
        public static final int DIRECTION_UP = 1;

        private final Paint _paint = new Paint();
        private int _direction;

        public PointerDrawable()
        {
            _paint.setColor(Color.WHITE);
        }

        public void setDirection(int direction)
        {
            _direction = direction;
            invalidateSelf();
        }

        public int getDirection()
        {
            return _direction;
        }

        /**
         * Sets the background color for the pointer.
         * @param color The background color.
         */
        public void setColor(int color)
        {
            _paint.setColor(color);
            invalidateSelf();
        }

        /**
         * Returns the current background color for the pointer.
         */
        public int getColor() { return _paint.getColor(); }

        @Override
        public void draw(Canvas canvas)
        {
            Path path = new Path();
            int width = getBounds().width();
            int height = getBounds().height();

            if (_direction == DIRECTION_UP)
            {
                path.moveTo(0, height);
                path.lineTo((float)(width / 2.0), 0);
                path.lineTo(width, height);
            }
            else
            {
                // The path starts at the origin, top left, so the triangle points down to the
                // bottom centre.
                path.lineTo((float)(width / 2.0), height);
                path.lineTo(width, 0);
            }

            path.close();

            canvas.drawPath(path, _paint);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public int getOpacity()
        {
            // Returns 0, PixelFormat.UNKNOWN.
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}
    }
}
