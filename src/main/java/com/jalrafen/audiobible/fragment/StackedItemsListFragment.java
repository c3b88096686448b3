/*
 * Renders feed items as a stack of image cards whose list never scrolls on its own; tapping a card
 * pushes that category. createAdapter casts each item to CategoryItem and wires clicks to push.
 * setAdapter installs a LinearLayoutManager with vertical scrolling off before handing the adapter
 * to the base class. Each card's background comes from the dynamic menu colors when a dynamic menu
 * is present, and its picture comes from the category's image URL.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

public class StackedItemsListFragment extends ItemsListAbsFragment {

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity());

        // Collections2.transform gives a lazy view, so the casts run when the new ArrayList copies
        // it. Every item must be a CategoryItem or the copy throws ClassCastException.
        Collection<CategoryItem> categories = Collections2.transform(items, feedItem -> (CategoryItem)feedItem);
        adapter.addCategories(new ArrayList<>(categories));

        // Hands the clicked category to push; the id and index are not used.
        adapter.setOnItemClickListener((id, index, category) -> push(category));

        return adapter;
    }

    @Override
    protected void setAdapter(RecyclerView.Adapter adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                // Don't have the RecyclerView manage scrolling
                return false;
            }
        };
        // The layout manager is set before super.setAdapter, so the adapter is attached to a list
        // that already has scrolling disabled.
        setLayoutManager(layoutManager);

        super.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_stacked_card_list;
    }

    private static class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener{
        private final LayoutInflater _inflater;
        /**
         * Holds only the categories passed to addCategories; onBindViewHolder and onClick cast
         * entries back to CategoryItem.
         */
        private final ArrayList<Object> _items;

        public interface OnItemClickListener {
            void onItemClick(int id, int index, CategoryItem category);
        }
        private OnItemClickListener _itemClickListener;

        public CategoriesAdapter(Context context) {
            _items = new ArrayList<Object>();

            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        public void addCategories(ArrayList<CategoryItem> categories) {
            // Appends with no change notification, so categories must be added before the
            // RecyclerView gets the adapter, as createAdapter does.
            _items.addAll(categories);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = _inflater.inflate(R.layout.card_stacked_items_list_item, parent, false);

            return new CategoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            CategoryItem category = (CategoryItem)_items.get(position);

            // Sets the background only when a dynamic menu exists; otherwise the holder keeps
            // whatever background it already had.
            if (OrganizationSettings.getDynamicMenu() != null) {
                holder.imageView.setBackground(OrganizationSettings.getDynamicMenu().getColors());
            }
            // Clears any image left by an earlier binding, so a recycled card without a URL shows
            // no stale picture.
            holder.imageView.setImageDrawable(null);

            // The adapter itself is the click listener; the tag tells onClick which category was
            // tapped.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(category);

            if (!TextUtils.isEmpty(category.getImageURL())) {
                // Load image
                holder.imageView.setImageURI(Uri.parse(category.getImageURL()), null);
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onClick(View v) {
            notifyClick(v.getId(), (CategoryItem)v.getTag());
        }

        private void notifyClick(int id, CategoryItem category) {
            if (_itemClickListener != null) {
                // indexOf matches with equals, so if a category appears twice the index is that of
                // its first occurrence.
                _itemClickListener.onItemClick(id, _items.indexOf(category), category);
            }
        }
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public FSImageView imageView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            imageView= (FSImageView) itemView.findViewById(R.id.card_stacked_items_list_item_image_view);
        }
    }
}
