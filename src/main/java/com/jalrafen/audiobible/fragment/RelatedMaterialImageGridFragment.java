/*
 * Reads a JSON list file named by the ARGS_CONTENT_FILE argument and shows its entries as a grid
 * of thumbnail cards. createAdapter turns the "items" array into ImageInfo records, whose thumb
 * and file paths are resolved against the list file's directory. Tapping a card passes its file
 * and name to the inherited push, which either starts the purchase check or opens the content in
 * the parent container or activity. The column count comes from a resource, and the layout manager
 * is rebuilt on configuration changes so the grid picks up the new count.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment is used to display a grid of images read from a related material list file
 *
 */
public class RelatedMaterialImageGridFragment extends RelatedMaterialFragment {

    /*
     * Data
     */

    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialImageGridFragment.class);

    /**
     * Kept so onConfigurationChanged can replace the layout manager of the grid that was created.
     */
    private RecyclerView _recyclerView;

    /*
     * Fragment Overrides
     */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Resources resources = getResources();
        
        _recyclerView = new RecyclerView(getActivity());
        _recyclerView.setBackgroundColor(resources.getColor(R.color.default_background_color));
        // Only horizontal padding is applied; the top and bottom are zero.
        _recyclerView.setPadding(resources.getDimensionPixelSize(R.dimen.image_grid_horizontal_margin), 0,
                getResources().getDimensionPixelSize(R.dimen.image_grid_horizontal_margin), 0);

        // Without arguments the RecyclerView is returned with no layout manager or adapter.
        Bundle args = getArguments();

        if (args != null) {
            _recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), resources.getInteger(R.integer.image_grid_column_count)));
            // createAdapter returns null when the file is missing, unreadable or has no "items"
            // array, which leaves the grid empty.
            _recyclerView.setAdapter(createAdapter(args.getString(ARGS_CONTENT_FILE)));
        }

        return _recyclerView;
    }
    
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (_recyclerView != null) {
            // A new manager is built with the column count resolved for the new configuration,
            // because the existing one keeps its old span count.
            _recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.image_grid_column_count)));
        }
    }

    /*
     * Private Methods
     */

    private RecyclerView.Adapter<?> createAdapter(@Nullable String contentFile) {
        RecyclerView.Adapter<?> result = null;

        if (contentFile != null) {
            try {
                /*
                 * Attempt to read in list file as JSON format. If this fails, no further processing will occur.
                 */

                String contentData = FileUtils.read(contentFile);
                // optJSONArray gives null when "items" is absent or is not an array; in that case
                // no adapter is created.
                JSONArray itemsArray = new JSONObject(contentData).optJSONArray("items");

                // Thumb and file names in the list are relative to this directory.
                String parentDir = FileUtils.getParentDir(contentFile);

                ArrayList<ImageInfo> images = new ArrayList<>();

                if (itemsArray != null) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        // Entries that are not JSON objects are skipped.
                        JSONObject obj = itemsArray.optJSONObject(i);

                        if (obj != null) {
                            ImageInfo image = new ImageInfo();

                            // optString returns an empty string for a missing key, and that empty
                            // value is still combined with the parent directory.
                            image.name = obj.optString("name");
                            image.thumb = FileUtils.combine(parentDir, obj.optString("thumb"));
                            image.file = FileUtils.combine(parentDir, obj.optString("file"));

                            images.add(image);
                        }
                    }

                    // An empty "items" array still gets an adapter, which shows an empty grid.
                    ImagesAdapter adapter = new ImagesAdapter(getActivity());

                    adapter.addItems(images);
                    adapter.setOnItemClickListener((id, index, image) -> {
                        if (image.file != null) {
                            push(image.file, image.name);
                        }
                    });

                    result = adapter;
                }
            } catch (Exception ex) {
                // Any read or parse failure is logged, and the method returns null.
                _logger.error("Failed to read '" + contentFile + "'.", ex);
            }
        }

        return result;
    }

    /*
     * Inner Types
     */

    private static class ImageInfo {
        /**
         * Display name, thumbnail path and full image path of one grid entry.
         */
        public String name;
        public String thumb;
        public String file;
    }

    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView textView;

        public ImageViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.related_material_image_card_image_view);
            textView = itemView.findViewById(R.id.related_material_image_card_text_view);
        }
    }

    /**
     * Binds ImageInfo records to image cards and reports taps as the view id, the entry's adapter
     * index and the entry.
     */
    private static class ImagesAdapter extends AnimatedRecyclerViewAdapter<ImageInfo, ImageViewHolder> implements View.OnClickListener {

        /*
         * Interface
         */

        public interface OnItemClickListener {
            void onItemClick(int id, int index, ImageInfo value);
        }

        /*
         * Data
         */

        private final LayoutInflater _inflater;
        /**
         * While null, taps are ignored.
         */
        private OnItemClickListener _listener;

        /*
         * Constructor
         */

        public ImagesAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
        }

        /*
         * Public Methods
         */

        public void setOnItemClickListener(OnItemClickListener listener) {
            _listener = listener;
        }

        /*
         * AnimatedRecyclerViewAdapter Overrides
         */

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_related_material_image, parent, false);

            ImageViewHolder result = new ImageViewHolder(view);
            // One handler, the adapter, serves every card; the entry is identified by the view
            // tag.
            result.itemView.setOnClickListener(this);

            return result;
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            ImageInfo image = getItem(position);

            // The thumbnail is decoded from its file on every bind; if the file cannot be decoded,
            // createFromPath gives null and the card shows no image.
            holder.imageView.setImageDrawable(BitmapDrawable.createFromPath(image.thumb));
            holder.textView.setText(image.name);

            // Lets onClick recover the bound entry.
            holder.itemView.setTag(image);
        }

        /*
         * Event Handlers
         */

        @Override
        public void onClick(View v) {
            notifyClick(v.getId(), (ImageInfo)v.getTag());
        }
        
        /*
         * Private Methods
         */

        private void notifyClick(int viewId, ImageInfo value) {
            if (_listener != null) {
                // The index is looked up with indexOf on the entry taken from the tag.
                _listener.onItemClick(viewId, indexOf(value), value);
            }
        }
    }
}
