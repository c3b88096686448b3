/*
 * Shows one image file full screen with an optional description and fades the toolbar and
 * description in or out on each tap. The file path and text arrive as intent extras, and onCreate
 * decodes and shows the image only when the file exists. onClick drives a ValueAnimator whose
 * listener keeps _hidden and _isAnimating in step with the fade.
 */
package com.jalrafen.audiobible.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.ZoomableImageView;

public class ImageViewerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys for the image's file path and the text shown under it.
     */
    public static final String IMAGE_FILE = "imageFile";
    public static final String IMAGE_DESCRIPTION = "imageDescription";

    private View _topBar;
    private View _bottomBar;
    private boolean _hidden;
    /**
     * True while a fade runs, so taps during it are ignored.
     */
    private boolean _isAnimating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String imageFile = intent.getStringExtra(IMAGE_FILE);
        String imageDescription = intent.getStringExtra(IMAGE_DESCRIPTION);

        // When the path is missing or the file doesn't exist, the bars stay null and taps do
        // nothing.
        if (imageFile != null && FileUtils.exists(imageFile)) {

            ZoomableImageView imageView = findViewById(R.id.image_viewer_image_view);
            imageView.setImageBitmap(BitmapFactory.decodeFile(imageFile));
            imageView.setOnClickListener(this);

            TextView textView = findViewById(R.id.image_viewer_description_text_view);
            textView.setText(imageDescription);

            _topBar = findViewById(R.id.toolbar);
            _bottomBar = textView;

        }

        // Runs in every case, so the toolbar never shows a title here.
        setTitle("");

    }

    @Override
    public void onClick(View view) {
        if (_topBar != null && _bottomBar != null && !_isAnimating) {

            final boolean hiddenOnFinish = !_hidden;
            // Fades from 1 to 0 when the bars are visible and from 0 to 1 when hidden, over 250
            // ms, giving both bars the same alpha.
            ValueAnimator animator = ValueAnimator.ofFloat(_hidden ? 0f : 1f, _hidden ? 1f : 0f);
            animator.setDuration(250);
            animator.addUpdateListener((animation) -> {
                _topBar.setAlpha((float)animation.getAnimatedValue());
                _bottomBar.setAlpha((float)animation.getAnimatedValue());
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    _isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    _isAnimating = false;
                    // The state flips only when a fade completes; a cancelled fade leaves _hidden
                    // unchanged.
                    _hidden = hiddenOnFinish;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    _isAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // n/a
                }
            });

            animator.start();
        }

    }

}
