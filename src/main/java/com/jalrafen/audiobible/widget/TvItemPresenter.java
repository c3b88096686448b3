/*
 * A Leanback presenter that builds image cards for TV rows and fills them from four kinds of item.
 * The style and overlay flag given at construction set each card's size, type and foreground once,
 * in onCreateViewHolder. onBindViewHolder then picks a bind method by the item's runtime type,
 * which sets titles and either loads an image URL through Glide or sets a local drawable.
 * onUnbindViewHolder clears the Glide request so a recycled card is not filled by a late image.
 */
package com.jalrafen.audiobible.widget;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.tv.TvItem;
import com.jalrafen.resourcelib.ExternalResource;

public class TvItemPresenter extends Presenter {

    /**
     * Card layouts passed to the constructor; STYLE_SQUARE and any value not listed here fall to
     * the square branch in onCreateViewHolder.
     */
    public final static int STYLE_NORMAL = 0;
    public final static int STYLE_SMALL = 1;
    public final static int STYLE_SQUARE = 2;
    public final static int STYLE_SCHEDULE = 3;
    public final static int STYLE_ONDEMAND = 4;


    private final int _style;
    private final boolean _showAuthOverlay;
    /**
     * Read only in onCreateViewHolder, so it must be set before cards are created to affect them;
     * the default 0 is fully transparent.
     */
    private int _scheduleBackgroundColor = 0;

    public TvItemPresenter() {
        this(STYLE_NORMAL, false);
    }

    public TvItemPresenter(int style, boolean showAuthOverlay) {
        _style = style;
        _showAuthOverlay = showAuthOverlay;
    }

    public void setScheduleBackgroundColor(int scheduleBackgroundColor) {
        _scheduleBackgroundColor = scheduleBackgroundColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The anonymous subclass only calls super, so it behaves as a plain ImageCardView.
        @SuppressLint("NewApi")
        ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
            }
        };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        cardView.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
        cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
        cardView.setInfoAreaBackgroundColor(Color.parseColor("#FF3B3B3B"));

        if (_style == STYLE_SMALL) {
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_small_image_width),parent.getResources().getDimensionPixelSize(R.dimen.tv_card_small_image_height));
        } else if (_style == STYLE_SCHEDULE || _style == STYLE_ONDEMAND) {
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_schedule_image_width),parent.getResources().getDimensionPixelSize(R.dimen.tv_card_schedule_image_height));
            // Main-only cards show no info area, so schedule and on-demand cards show just the
            // image.
            cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
            cardView.setBackgroundColor(_scheduleBackgroundColor);
        } else if (_style == STYLE_NORMAL) {
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_image_width),parent.getResources().getDimensionPixelSize(R.dimen.tv_card_image_height));
            // The title view is looked up by id and may be absent, hence the null check; when
            // present, titles wrap to at most two lines.
            TextView title = cardView.findViewById(R.id.title_text);
            if (title != null) {
                title.setMaxLines(2);
            }
        } else {
            cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_square_image_width),parent.getResources().getDimensionPixelSize(R.dimen.tv_card_square_image_height));
            TextView title = cardView.findViewById(R.id.title_text);
            if (title != null) {
                title.setMaxLines(2);
            }
        }

        if (_showAuthOverlay) {
            // The cast assumes the resource is a bitmap; gravity START|TOP draws it at its own
            // size in the corner instead of stretching it over the card.
            BitmapDrawable authenticationOverlay = (BitmapDrawable)ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_tv_authentication_required_overlay);
            if (authenticationOverlay != null) {
                authenticationOverlay.setGravity(Gravity.START | Gravity.TOP);
                cardView.setForeground(authenticationOverlay);
            }
        }

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Checks run in this order, so an item matching more than one type is bound by the first
        // match; any other type leaves the card as it was.
        if (item instanceof FeedItem) {
            bindFeedItem(viewHolder, (FeedItem) item);
        } else if (item instanceof ExternalResource) {
            bindResourceItem(viewHolder, (ExternalResource)item);
        } else if (item instanceof TvItem) {
            bindTvItem(viewHolder, (TvItem) item);
        } else if (item instanceof OnDemandSeries) {
            bindOnDemandSeriesItem(viewHolder, (OnDemandSeries) item);
        }
    }

    /**
     * Clears any Glide load started in bind so it cannot finish into a recycled card.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView)viewHolder.view;
        Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
    }

    private void bindFeedItem(ViewHolder viewHolder, FeedItem feedItem) {

        ImageCardView cardView = (ImageCardView)viewHolder.view;

        String imageUrl;
        // Schedule cards show the light image and no title; every other style also gets the feed
        // item's name.
        if (_style == STYLE_SCHEDULE) {
            imageUrl = feedItem.getLightImageURL();
        } else {
            imageUrl = feedItem.getImageURL();
            cardView.setTitleText(feedItem.getName());
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

            RequestBuilder<Drawable> rb = Glide.with(cardView.getContext())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions.withCrossFade(factory));

            // Schedule cards get no placeholder, so their image area stays blank until the load
            // finishes.
            if (_style != STYLE_SCHEDULE) {
                rb = rb.placeholder(R.drawable.ic_tv_thumbnail_placeholder);
            }

            rb.into(cardView.getMainImageView());

        } else {
            // An empty or null URL shows the placeholder without starting any request.
            cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_tv_thumbnail_placeholder));
        }
    }

    private void bindOnDemandSeriesItem(ViewHolder viewHolder, OnDemandSeries item) {

        ImageCardView cardView = (ImageCardView)viewHolder.view;


        // This method sets no title, and a null image URL object would throw here.
        if (!TextUtils.isEmpty(item.getTvImageUrl().toString())) {
            DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

            RequestBuilder<Drawable> rb = Glide.with(cardView.getContext())
                    .load(item.getTvImageUrl().toString())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions.withCrossFade(factory));

            rb.into(cardView.getMainImageView());

        } else {
            cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_tv_thumbnail_placeholder));
        }
    }


    private void bindResourceItem(ViewHolder viewHolder, ExternalResource externalResource) {

        ImageCardView cardView = (ImageCardView)viewHolder.view;

        cardView.setTitleText(externalResource.getName());

        String imageUrl;
        // Prefers the small thumbnail and falls back to the large one; if both are empty the
        // placeholder is used.
        if (!TextUtils.isEmpty(externalResource.getSmallThumbnailUrl())) {
            imageUrl = externalResource.getSmallThumbnailUrl();
        } else {
            imageUrl = externalResource.getLargeThumbnailUrl();
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

            Glide.with(cardView.getContext())
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_tv_thumbnail_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(cardView.getMainImageView());

        } else {
            cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_tv_thumbnail_placeholder));
        }
    }

    private void bindTvItem(ViewHolder viewHolder, TvItem item) {

        ImageCardView cardView = (ImageCardView)viewHolder.view;
        cardView.setTitleText(item.getTitle());
        cardView.setContentText(item.getSubTitle());

        // A positive drawable resource id wins over any image URL; only icon 0 or less with a
        // non-empty URL loads the URL.
        if (item.getIcon() > 0) {
            cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), item.getIcon()));
        } else if (!TextUtils.isEmpty(item.getImageUrl())) {
            DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

            Glide.with(cardView.getContext())
                    .load(item.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_tv_thumbnail_placeholder)
                    .transition(DrawableTransitionOptions.withCrossFade(factory))
                    .into(cardView.getMainImageView());

        } else {
            // No icon and no URL leaves the card with no main image.
            cardView.setMainImage(null);
        }

        // Applied to every TV item card whatever its style, so it replaces the schedule background
        // color set at creation.
        cardView.setBackgroundColor(Color.parseColor("#2E3233"));
    }
}
