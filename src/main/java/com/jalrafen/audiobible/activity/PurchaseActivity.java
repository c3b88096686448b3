/*
 * Shows the products in a list; tapping one asks BillingManager to start the store purchase. A
 * receiver registered in onCreate and removed in onDestroy hears four billing events. A purchase
 * or a restore runs onPurchased. A price update or a purchase reset runs addOptions again, which
 * rebuilds the list and replaces the adapter.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists what can be bought and starts the store purchase. With the "SKU" extra only that product
 * is offered; without it, every product visible for purchase. A study-note gate also passes
 * "biblePosition" (and "noteURL"); once the purchase or a restore goes through, the reader is
 * taken back to that position. The screen closes when the purchase or a restore succeeds.
 */
public class PurchaseActivity extends BaseActivity
{
    public static final String SKU = "SKU";
    public static final String BIBLE_POSITION = "biblePosition";

    private RecyclerView _recyclerView;
    private TextView _emptyTextView;
    /**
     * Stays null when onCreate stopped early; onDestroy checks for that.
     */
    private LocalBroadcastReceiver _receiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setContentView(R.layout.activity_purchase);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.purchase_activity_title);

            _recyclerView = findViewById(R.id.purchase_items_recycler_view);
            _recyclerView.setLayoutManager(new LinearLayoutManager(this));
            _emptyTextView = findViewById(R.id.purchase_empty_text_view);

            // The result of a restore arrives later as a broadcast, not from this call.
            findViewById(R.id.purchase_restore_button).setOnClickListener(v ->
                    Managers.get(BillingManager.class).restorePurchases(true));

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            _receiver = new LocalBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BillingManager.BillingManagerEventSync.BILLING_PRODUCT_PURCHASED);
            filter.addAction(BillingManager.BillingManagerEventSync.BILLING_PRODUCT_RESTORED);
            filter.addAction(BillingManager.BillingManagerEventSync.BILLING_PRICES_UPDATED);
            filter.addAction(BillingManager.BillingManagerEventSync.BILLING_PURCHASES_RESET);
            // Registered before addOptions so a broadcast from the price refresh it may start can
            // be heard.
            lbm.registerReceiver(_receiver, filter);

            addOptions();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (_receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
    }

    private void addOptions()
    {
        BillingManager billingManager = Managers.get(BillingManager.class);
        List<Product> products = new ArrayList<>();
        String sku = getIntent().getStringExtra(SKU);

        // A missing or empty SKU offers all visible products. With a SKU, an unknown or already
        // owned product leaves the list empty.
        if (!TextUtils.isEmpty(sku))
        {
            Product product = billingManager.getItem(sku);
            if (product != null && !product.isOwned())
                products.add(product);
        }
        else
        {
            products.addAll(billingManager.getVisibleItemsForPurchase(false));
        }

        // Prices come from the store; until they are loaded a refresh is started and the list is
        // filled again by the BillingPricesUpdated broadcast.
        if (!billingManager.arePricesLoaded())
            billingManager.refreshPrices(true);

        // Each call builds a new adapter, so a broadcast that triggers a rebuild replaces the
        // whole list.
        _recyclerView.setAdapter(new ProductsAdapter(this, products, this::purchase));
        // The empty text depends on whether prices are loaded: "loading" while a refresh is
        // pending, "nothing to buy" after it. It is visible only when the list is empty.
        _emptyTextView.setText(billingManager.arePricesLoaded() ? R.string.purchase_nothing_to_buy : R.string.purchase_loading_prices);
        _emptyTextView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void purchase(Product product)
    {
        // Completion comes back as a broadcast, handled by the receiver below.
        Managers.get(BillingManager.class).requestPurchase(product.getPurchaseSku(), this);
    }

    /**
     * After a purchase for a gated study note, the reader goes back to the note's position.
     */
    private void onPurchased()
    {
        BiblePosition position = getIntent().getParcelableExtra(BIBLE_POSITION);
        // Navigation happens only if the note at that position can now be shown; the screen closes
        // in every case.
        if (position != null && Managers.get(BillingManager.class).canDisplayStudyText(position))
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("newPosition");
            intent.putExtra("positionStart", position);
            startActivity(intent);
        }

        finish();
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any action other than purchased or restored, that is prices updated or purchases
            // reset, rebuilds the list.
            if (BillingManager.BillingManagerEventSync.BILLING_PRODUCT_PURCHASED.equals(action) ||
                BillingManager.BillingManagerEventSync.BILLING_PRODUCT_RESTORED.equals(action))
            {
                onPurchased();
            }
            else
            {
                addOptions();
            }
        }
    }

    private static class ProductsAdapter extends RecyclerView.Adapter<ProductViewHolder>
    {
        interface OnProductClickListener
        {
            void onProductClick(Product product);
        }

        private final List<Product> _products;
        private final LayoutInflater _inflater;
        private final OnProductClickListener _listener;

        ProductsAdapter(Context context, List<Product> products, OnProductClickListener listener)
        {
            // Copied so later changes to the caller's list do not alter what the adapter shows.
            _products = new ArrayList<>(products);
            _inflater = LayoutInflater.from(context);
            _listener = listener;
        }

        @NonNull
        @Override
        public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new ProductViewHolder(_inflater.inflate(R.layout.purchase_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProductViewHolder holder, int position)
        {
            final Product product = _products.get(position);
            holder.titleTextView.setText(product.getName());
            holder.descriptionTextView.setText(product.getDescription());
            holder.priceTextView.setText(product.getPurchasePrice());
            // Set at every bind because holders are recycled for other products; a tap always
            // reports the product bound last.
            holder.itemView.setOnClickListener(v -> _listener.onProductClick(product));
        }

        @Override
        public int getItemCount()
        {
            return _products.size();
        }
    }

    private static class ProductViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleTextView;
        final TextView descriptionTextView;
        final TextView priceTextView;

        ProductViewHolder(View itemView)
        {
            super(itemView);
            // The views are found once per holder and reused on every bind.
            titleTextView = itemView.findViewById(R.id.purchase_item_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.purchase_item_description_text_view);
            priceTextView = itemView.findViewById(R.id.purchase_item_price_text_view);
        }
    }
}
