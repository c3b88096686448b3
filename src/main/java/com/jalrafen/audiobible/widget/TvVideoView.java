package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * Video view which scales to the video content.
 */
public class TvVideoView extends VideoView
{
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public TvVideoView(Context context)
    {
        this(context, null);
    }

    public TvVideoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TvVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mVideoWidth > 0 && mVideoHeight > 0)
        {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            int width = View.MeasureSpec.getSize(widthMeasureSpec);

            // These are the ratios of video size to available size. The larger ratio decides the
            // limiting side, and both dimensions are divided by it so the aspect ratio is kept.
            float heightAspect = (float)mVideoHeight / height;
            float widthAspect = (float)mVideoWidth / width;

            if (heightAspect > widthAspect)
            {
                // the size is fixed by the height of the image with black bars at the sides
                height = (int)Math.ceil(mVideoHeight / heightAspect);
                width = (int)Math.ceil(mVideoWidth / heightAspect);
            }
            else
            {
                // the size is fixed by the width of the image with the black bars at top and bottom
                height = (int)Math.ceil(mVideoHeight / widthAspect);
                width = (int)Math.ceil(mVideoWidth / widthAspect);
            }

            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * A width or height of 0 makes onMeasure fall back to the default VideoView measuring.
     */
    public void setVideoSize(int width, int height)
    {
        mVideoWidth = width;
        mVideoHeight = height;
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }
}
