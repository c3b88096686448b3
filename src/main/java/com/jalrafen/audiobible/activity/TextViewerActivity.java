/*
 * Shows a titled block of text passed in the launching intent, either inline under TEXT or read
 * from a file path under TEXT_FILE. When both are present, TEXT_FILE wins.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

public class TextViewerActivity extends BaseActivity
{
    /**
     * Intent extra keys that callers use to fill this screen; TEXT_ALIGNMENT_CENTER is a boolean
     * flag.
     */
    public static final String TITLE = "title";
    public static final String TEXT_ALIGNMENT_CENTER = "textAlignmentCenter";
    public static final String TEXT = "text";
    public static final String TEXT_FILE = "textFile";

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_viewer);

        setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        setTitle(intent.getStringExtra(TITLE));

        // When the flag is absent it defaults to false, so the text is start-aligned unless
        // centering is asked for.
        int gravity = (intent.getBooleanExtra(TEXT_ALIGNMENT_CENTER, false))
                ? Gravity.CENTER_HORIZONTAL : Gravity.START;

        if (intent.hasExtra(TEXT_FILE))
            loadTextFile(intent.getStringExtra(TEXT_FILE), gravity);
        else
            loadText(intent.getStringExtra(TEXT), gravity);
    }

    private void loadTextFile(final String filePath, final int gravity)
    {
        try
        {
            loadText(FileUtils.read(filePath), gravity);
        }
        catch (IOException e) {}
    }

    private void loadText(final String text, final int gravity)
    {
        TextView textView = findViewById(R.id.text_viewer_text_view);

        textView.setText(text);
        textView.setGravity(gravity);
    }
}
