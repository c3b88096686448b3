/*
 * Shows a feed's items as cards in an animated list adapter and pushes the tapped item. Normal
 * mode uses the item card layout with an image and type-based placeholder, title, date and time,
 * and an optional summary. New-style mode reuses the category card layout with a wide 2.8 ratio, a
 * transparent flat background and only the image bound. ItemViewHolder looks up views by the ids
 * of both layouts, and only the normal branch touches the text views.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.ArrayList;
import java.util.Date;

public class ItemsListFragment extends ItemsListAbsFragment
                                implements Parser.ParserListener {
    /** Constructors **/
    public ItemsListFragment() {
        super();
    }

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
        ItemsAdapter adapter = new ItemsAdapter(getActivity(), displayAsNewStyleCategory());
        adapter.setItems(items);

        // The index argument is ignored; only the tapped item is pushed.
        adapter.setOnItemClickListener((id, index, item) -> {
            push(item);
        });

        return adapter;
    }

    /** Helper classes **/
    private static class ItemsAdapter extends AnimatedRecyclerViewAdapter<FeedItem, ItemViewHolder>
                                        implements View.OnClickListener {
        /** Interfaces **/
        public interface OnItemClickListener {
            void onItemClick(int viewId, int index, FeedItem item);
        }

        /** Ivars **/
        private final LayoutInflater _inflater;
        private OnItemClickListener _listener;
        private final boolean _displayAsNewStyleCategory;

        /** Constructors **/
        public ItemsAdapter(Context context, boolean displayAsNewStyleCategory) {
            super(context);
            _inflater = LayoutInflater.from(context);
            _displayAsNewStyleCategory = displayAsNewStyleCategory;
        }

        /** Public methods **/
        public void setOnItemClickListener(OnItemClickListener listener) {
            _listener = listener;
        }

        /** RecyclerView.Adapter **/
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout depends only on the adapter-wide flag, so viewType is not consulted and
            // every card has the same shape.
            int layout = _displayAsNewStyleCategory ? R.layout.card_items_list_category : R.layout.card_items_list_item;
            View view = _inflater.inflate(layout, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            // The listener is attached once per holder; the item is read from the view's tag when
            // clicked, so rebinding needs no new listener.
            holder.itemView.setOnClickListener(this);

            if (_displayAsNewStyleCategory) {
                ((AspectRatioCardView)view).setAspectRatio(2.8f);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            FeedItem item = getItem(position);
            String imageUrl = getAppropriateImage(item);

            if (_displayAsNewStyleCategory) {
                holder.imageView.setImageURL(imageUrl);
                ((AspectRatioCardView)holder.itemView).setCardBackgroundColor(Color.TRANSPARENT);
                ((AspectRatioCardView)holder.itemView).setCardElevation(0f);
            } else {
                // Loads at 112dp square with a placeholder chosen by item type. When no
                // placeholder applies, 0 is passed.
                holder.imageView.setImageURL(imageUrl, getPlaceholderResource(item),
                        PixelUtils.fromDip(112), PixelUtils.fromDip(112),
                        null);
                holder.titleTextView.setText(item.getName());
                holder.pubDateTextView.setText(dateToString(item.getPubDate()));

                // A missing summary uses INVISIBLE, not GONE, so the space it takes stays reserved
                // and cards keep the same layout.
                if (item.getSummary() != null) {
                    holder.descriptionTextView.setVisibility(View.VISIBLE);
                    holder.descriptionTextView.setText(item.getSummary());
                } else {
                    holder.descriptionTextView.setVisibility(View.INVISIBLE);
                }
            }

            // The tag is refreshed on every bind so a recycled view reports the item it currently
            // shows.
            holder.itemView.setTag(item);
        }

        /** View.OnClickListener **/
        @Override
        public void onClick(View v) {
            notifyClick(v.getId(), (FeedItem)v.getTag());
        }

        /** Helper methods **/
        private void notifyClick(int viewId, FeedItem item) {
            if (_listener != null) {
                _listener.onItemClick(viewId, indexOf(item), item);
            }
        }

        /**
         * Formats the date and time on two lines in the device's locale formats. A null date
         * returns null, which clears the text.
         */
        private String dateToString(Date date) {
            if (date != null) {
                java.text.DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(getContext());
                java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getContext());
                String dateString = dateFormatter.format(date) + "\n" + timeFormatter.format(date);

                return dateString;
            }

            return null;
        }

        private int getPlaceholderResource(FeedItem item) {
            // Stays 0 for items that are neither news nor media, and for media types other than
            // audio or video.
            int resource = 0;

            if (item instanceof NewsItem) {
                resource = R.drawable.ic_news_placeholder;
            } else if (item instanceof MediaItem) {
                MediaItem mediaItem = (MediaItem)item;

                if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
                    resource = R.drawable.ic_audio_placeholder;
                } else if (mediaItem.getType() == MediaItem.MediaType.VIDEO) {
                    resource = R.drawable.ic_video_placeholder;
                }
            }

            return resource;
        }

        /**
         * Same order as for categories: the dark image in dark mode, then the light image, then
         * the generic URL.
         */
        private String getAppropriateImage(FeedItem item) {
            if (DeviceUtils.isDarkMode() && item.getDarkImageURL() != null) {
                return item.getDarkImageURL();
            }

            if (item.getLightImageURL() != null) {
                return item.getLightImageURL();
            }

            return item.getImageURL();
        }
    }

    private static class ItemViewHolder  extends RecyclerView.ViewHolder {
        public FSImageView imageView;
        public TextView titleTextView;
        public TextView pubDateTextView;
        public TextView descriptionTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // The new-style layout uses the category card's image id, so the lookup falls back to
            // it.
            imageView = itemView.findViewById(R.id.items_list_item_card_image_view);

            if (imageView == null ) {
                imageView = itemView.findViewById(R.id.items_list_category_card_image_view);
            }

            titleTextView = itemView.findViewById(R.id.items_list_item_card_title_text_view);
            pubDateTextView = itemView.findViewById(R.id.items_list_item_card_pub_date_text_view);
            descriptionTextView = itemView.findViewById(R.id.items_list_item_card_description_text_view);
        }
    }
}
