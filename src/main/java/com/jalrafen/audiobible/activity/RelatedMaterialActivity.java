package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ImageViewerFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialImageGridFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialListFragment;
import com.jalrafen.audiobible.fragment.RelatedMaterialNoteFragment;
import com.jalrafen.audiobible.util.FileUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a related material file (extras "title" and "file") and any file it links to, each on
 * its own back stack level: images in the image viewer, ".list" files as a text list or an image
 * grid, anything else as a note.
 */
public class RelatedMaterialActivity extends BaseFragmentActivity
{
    private static final Logger _logger = LoggerFactory.getLogger(RelatedMaterialActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_related_material);
            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            setTitle(intent.getStringExtra("title"));

            if (savedInstanceState == null)
            {
                // Built only on first creation; after recreation the fragment manager restores the
                // back stack itself.
                Fragment fragment = createFragment(intent.getStringExtra("file"), null);
                // A null fragment means there was no file, the list file could not be read or
                // parsed, or its type is unknown. The screen then closes rather than stay empty.
                if (fragment != null)
                    push(fragment, null, false);
                else
                    finish();
            }
        }
    }

    /**
     * Opens a file on top of the current one.
     */
    public void push(String file, String title)
    {
        // When no fragment can be made, nothing is pushed and the current level stays on screen.
        Fragment fragment = createFragment(file, title);
        if (fragment != null)
            push(fragment, title);
    }

    /**
     * Returns null for a null file, an unreadable or unparsable list file, or a list type other
     * than text_list and image_grid. The title is used only as the image description.
     */
    private Fragment createFragment(String file, String title)
    {
        Fragment fragment = null;

        if (file != null)
        {
            Bundle args = new Bundle();

            // Only the suffix decides, and endsWith is case-sensitive, so a file ending in ".JPG"
            // opens as a note.
            if (file.endsWith(".jpg") || file.endsWith(".png"))
            {
                fragment = new ImageViewerFragment();
                args.putString("imageFile", file);
                args.putString("imageDescription", title);
            }
            else
            {
                if (file.endsWith(".list"))
                {
                    // A list file is either a text list or an image grid; its "type" tells which.
                    try
                    {
                        // A missing "type" key gives an empty string, which falls into the
                        // unknown-type branch and is logged.
                        String type = new JSONObject(FileUtils.read(file)).optString("type");
                        if ("text_list".equals(type))
                            fragment = new RelatedMaterialListFragment();
                        else if ("image_grid".equals(type))
                            fragment = new RelatedMaterialImageGridFragment();
                        else
                            _logger.error("Unknown list type '{}' for file '{}'.", type, file);
                    }
                    catch (Exception e)
                    {
                        _logger.error("Failed to read '{}'.", file, e);
                    }
                }
                else
                {
                    fragment = new RelatedMaterialNoteFragment();
                }

                // This is set even when the list type was unknown; the args are simply dropped
                // below when no fragment was made.
                args.putString(RelatedMaterialFragment.ARGS_CONTENT_FILE, file);
            }

            if (fragment != null)
                fragment.setArguments(args);
        }

        return fragment;
    }
}
