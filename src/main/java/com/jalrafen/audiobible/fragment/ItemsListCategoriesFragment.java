/*
 * Shows a feed's categories in a RecyclerView grid. They appear either as one flat run of cards or
 * as titled sections built from the subcategories of each top-level category. createAdapter
 * chooses the shape by looking only at the first item, fills a CategoriesAdapter and routes clicks
 * to push the tapped category. setAdapter then sizes the grid: one column for new-style
 * categories, otherwise a column count read from resources. A SpanLookup lets header rows span the
 * whole width. Each row's view type comes from the class of its element and the category's
 * always-show-title flag.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

public class ItemsListCategoriesFragment extends ItemsListAbsFragment
                                            implements Parser.ParserListener {

    /** Constructors **/

    public ItemsListCategoriesFragment() {
        super();
    }

    /** Overridden methods **/
    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
        CategoryItem categoryItem = null;

        // An empty list leaves categoryItem null, so it falls through to an empty single-section
        // adapter.
        if (items.size() > 0) {
            categoryItem = (CategoryItem)items.get(0);
        }

        CategoriesAdapter adapter;

        // Only the first item decides the shape. In the multi-section path, later items without
        // subcategories are dropped.
        if (categoryItem != null && categoryItem.getSubCategories() != null) {
            adapter = createMultiSectionAdapter(items);
        } else {
            adapter = createSingleSectionAdapter(items);
        }

        // The index argument is ignored; only the tapped category is pushed.
        adapter.setOnItemClickListener((id, index, category) -> {
            push(category);
        });

        return adapter;
    }

    @Override
    protected void setAdapter(RecyclerView.Adapter adapter) {
        int spanCount;

        // With one column every span is 1, so SpanLookup has no effect for new-style categories.
        if (displayAsNewStyleCategory()) {
            //This is a "new style" category
            spanCount = 1;
        } else {
            //This is the "old style" category
            spanCount = getActivity().getResources().getInteger(
                    getFeedType() == FeedType.SCHEDULE_CATEGORY ?
                            R.integer.card_column_count :
                            R.integer.items_list_categories_column_count);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // SpanLookup asks this same adapter for view types, so header positions match the rows
        // actually shown.
        SpanLookup spanLookup = new SpanLookup((CategoriesAdapter)adapter, spanCount);
        layoutManager.setSpanSizeLookup(spanLookup);
        setLayoutManager(layoutManager);
        super.setAdapter(adapter);
    }

    @Override
    public void onError(Parser parser, String errorMessage) {

    }

    /** Helper methods **/

    private CategoriesAdapter createMultiSectionAdapter(ArrayList<FeedItem> items) {
        // Each category that has subcategories adds its name as a header, then its subcategories.
        // For example, A(a1,a2), B(no subcategories), C(c1) becomes ["A", a1, a2, "C", c1], and B
        // itself is never shown.
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity(), getFeedType(), displayAsNewStyleCategory());

        for (FeedItem item : items) {
            if (item instanceof CategoryItem) {
                CategoryItem category = (CategoryItem)item;
                ArrayList<CategoryItem> subCategories = category.getSubCategories();

                if (subCategories != null) {
                    adapter.addSectionHeader(category.getName());
                    adapter.addCategories(subCategories);
                }
            }
        }

        return adapter;
    }

    private CategoriesAdapter createSingleSectionAdapter(ArrayList<FeedItem> items) {
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity(), getFeedType(), displayAsNewStyleCategory());

        // Collections2.transform is a lazy view, so the casts run when the view is copied into the
        // ArrayList below. Any item that is not a CategoryItem throws ClassCastException at that
        // point.
        Collection<CategoryItem> categories = Collections2.transform(items, input -> (CategoryItem)input);
        adapter.addCategories(new ArrayList<>(categories));

        return adapter;
    }

    /** Helper classes **/
    private static class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        /**
         * _maxSpan is the grid's column count; a header takes all of it.
         */
        private final CategoriesAdapter _adapter;
        int _maxSpan;

        public SpanLookup(CategoriesAdapter adapter, int maxSpan) {
            _adapter = adapter;
            _maxSpan = maxSpan;
        }

        @Override
        public int getSpanSize(int position) {
            // For example, with maxSpan 3 a header row returns 3 and fills a line, while a
            // category returns 1. With maxSpan 1 everything returns 1 without checking the view
            // type.
            return ((_maxSpan > 1) && (_adapter.getItemViewType(position) == CategoriesAdapter
                                    .VIEW_TYPE_HEADER))? _maxSpan : 1;
        }

        /**
         * Changes the span returned by later lookups; the adapter is not re-read.
         */
        public void setMaxSpan(int maxSpan) {
            this._maxSpan = maxSpan;
        }

    }

    /**
     * Holds one list whose elements are either String section titles or CategoryItem cells, in
     * display order. The view type, binding and click index are all derived from each element's
     * class and position in that list.
     */
    private static class CategoriesAdapter
            extends RecyclerView.Adapter<CategoryViewHolder>
            implements View.OnClickListener {
        /** Interfaces **/
        public interface OnItemClickListener {
            void onItemClick(int viewId, int index, CategoryItem item);
        }

        /** Ivars **/
        private final ArrayList<Object> _items = new ArrayList<>();
        private final LayoutInflater _inflater;
        private final FeedType _feedType;
        private OnItemClickListener _itemClickListener;
        private boolean _displayAsNewStyleCategory;

        /**
         * VIEW_TYPE_HEADER is also read by SpanLookup to give headers the full row.
         */
        public static final int VIEW_TYPE_HEADER = 0;
        public static final int VIEW_TYPE_ITEM = 1;
        public static final int VIEW_TYPE_ITEM_LARGE = 2;

        /** Constructors **/
        public CategoriesAdapter(Context context, FeedType feedType, boolean displayAsNewStyleCategory) {

            _inflater = LayoutInflater.from(context);
            _feedType = feedType;
            _displayAsNewStyleCategory = displayAsNewStyleCategory;
        }

        /** Public methods **/
        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        /**
         * Appends without notifying the RecyclerView, so both add methods are called while the
         * adapter is built, before it is attached.
         */
        public void addCategories(ArrayList<CategoryItem> categories) {
            _items.addAll(categories);
        }

        public void addSectionHeader(String title) {
            _items.add(title);
        }

        /** RecyclerView.Adapter **/
        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // Normal cards get a wide 2.8 ratio for new-style or schedule feeds and 4:3 otherwise.
            // Large cards use a tall 6:7 ratio.
            if (viewType == VIEW_TYPE_HEADER) {
                view = _inflater.inflate(R.layout.list_section_header, parent, false);
            } else if (viewType == VIEW_TYPE_ITEM) {
                view = _inflater.inflate(R.layout.card_items_list_category, parent, false);
                ((AspectRatioCardView)view).setAspectRatio(
                        (_displayAsNewStyleCategory || _feedType == FeedType.SCHEDULE_CATEGORY) ? 2.8f : 4/3.f);
            } else {
                view = _inflater.inflate(R.layout.card_items_list_category_large, parent, false);
                ((AspectRatioCardView)view).setAspectRatio(6/7.f);
            }

            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == VIEW_TYPE_HEADER) {
                String title = (String)_items.get(position);
                holder.textView.setText(title);
                // The first header hides its divider, so the list does not open with a line; later
                // headers show one to separate sections.
                holder.dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            } else {
                CategoryItem category = (CategoryItem)_items.get(position);
                holder.textView.setText(category.getName());
                // The tag carries the category so onClick can recover it from the clicked view.
                holder.itemView.setTag(category);
                // Clears any image left over from a recycled view before the new one loads.
                holder.imageView.setImageDrawable(null);

                // The condition uses only adapter-wide fields, so every card in this adapter gets
                // the same flat, transparent look and recycled views need no reset.
                if (_displayAsNewStyleCategory || _feedType == FeedType.SCHEDULE_CATEGORY) {
                    ((AspectRatioCardView)holder.itemView).setCardBackgroundColor(Color.TRANSPARENT);
                    ((AspectRatioCardView)holder.itemView).setCardElevation(0f);
                }

                String imageUrl = getAppropriateImage(category);

                // A null or empty URL keeps the title visible. With an image, only normal cards
                // hide their title; large cards always keep it.
                if (!TextUtils.isEmpty(imageUrl)) {
                    holder.imageView.setImageURI(Uri.parse(imageUrl), null);

                    if (viewType == VIEW_TYPE_ITEM) {
                        holder.textView.setVisibility(View.GONE);
                    }
                } else {
                    holder.textView.setVisibility(View.VISIBLE);
                }

                // Disabled categories are dimmed to 25% opacity and their listener is removed. A
                // recycled view that was once enabled therefore stops responding.
                if (category.getEnabled()) {
                    holder.itemView.setAlpha(1.f);
                    holder.itemView.setOnClickListener(this);
                } else {
                    holder.itemView.setAlpha(0.25f);
                    holder.itemView.setOnClickListener(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Strings become headers; categories become large or normal cards depending on
            // useLargeCell.
            if (_items.get(position) instanceof CategoryItem) {
                return useLargeCell((CategoryItem)_items.get(position)) ? VIEW_TYPE_ITEM_LARGE : VIEW_TYPE_ITEM;
            }

            return VIEW_TYPE_HEADER;
        }

        @Override
        public void onClick(View v) {
            notifyClick(v.getId(), (CategoryItem)v.getTag());
        }

        /** Helper methods **/
        private void notifyClick(int viewId, CategoryItem category) {
            if (_itemClickListener != null) {
                // indexOf counts header strings too, so in ["A", a1, a2] tapping a2 reports index
                // 2.
                _itemClickListener.onItemClick(viewId, _items.indexOf(category), category);
            }
        }

        private boolean useLargeCell(CategoryItem item) {
            // Schedule feeds never use large cells, even when the title is set to always show.
            return (_feedType != FeedType.SCHEDULE_CATEGORY && item.getAlwaysShowTitle());
        }

        private String getAppropriateImage(CategoryItem category) {
            // Prefers the dark image in dark mode, then the light image, then the generic URL,
            // which may itself be null.
            if (DeviceUtils.isDarkMode() && category.getDarkImageURL() != null) {
                return category.getDarkImageURL();
            }

            if (category.getLightImageURL() != null) {
                return category.getLightImageURL();
            }

            return category.getImageURL();
        }
    }

    /**
     * Serves both the card and header layouts. textView is first looked up by the card id and, if
     * absent, by the header ids. dividerView is therefore set only for headers.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public View contentView;
        public FSImageView imageView;
        public TextView textView;
        public View dividerView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.items_list_category_card_content_view);
            imageView = itemView.findViewById(R.id.items_list_category_card_image_view);
            textView = itemView.findViewById(R.id.items_list_category_card_text_view);

            if (textView == null) {
                textView = itemView.findViewById(R.id.list_section_header_text_view);
                dividerView = itemView.findViewById(R.id.list_section_header_divider);
            }
        }
    }
}
