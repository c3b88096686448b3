/*
 * Lists Bible audio purchase options on TV and starts a purchase when one is clicked. onCreate
 * shows a reason text chosen by the mode extra, registers one local broadcast receiver for four
 * billing notifications and then fills the list from BillingManager. If prices are not loaded yet
 * it only asks for a refresh; a later prices-updated or purchases-reset broadcast rebuilds the
 * list, and a purchase or restore broadcast closes the activity.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

public class TvBiblePurchaseActivity extends TvActivity {

	/**
	 * Intent extra key whose value must be MODE_TEXT or MODE_AUDIO; anything else, or no value,
	 * closes the activity.
	 */
	public static final String ARGS_MODE = "mode";
	public static final String MODE_TEXT = "text";	//Use this mode for showing the reason for why audio access is required for accessing the text
	public static final String MODE_AUDIO = "audio";

	private RecyclerView recyclerView;
	/**
	 * Kept so onDestroy can unregister the same instance that was registered for all four actions.
	 */
	private LocalBroadcastReceiver localBroadcastReceiver;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tv_bible_audio_purchase);

		//Initialize the views
		recyclerView = findViewById(R.id.tv_bible_purchase_options_recycler_view);

		//Set up the RecyclerView
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		//Register listeners
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		//Register local broadcast receiver
		localBroadcastManager.registerReceiver(localBroadcastReceiver = new LocalBroadcastReceiver(),
			new IntentFilter("BillingProductRestoredNotification"));
		// One receiver instance serves all four filters; onReceive tells them apart by action.
		localBroadcastManager.registerReceiver(localBroadcastReceiver,
			new IntentFilter("BillingProductPurchasedNotification"));
		localBroadcastManager.registerReceiver(localBroadcastReceiver,
			new IntentFilter("BillingPurchasesReset"));
		localBroadcastManager.registerReceiver(localBroadcastReceiver,
			new IntentFilter("BillingPricesUpdated"));

		// finish inside setReason does not end onCreate, so addOptions still runs afterwards.
		setReason();

		addOptions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Null only if onCreate never reached registration.
		if (localBroadcastReceiver != null) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
		}
	}

	private void setReason() {
		Intent intent = getIntent();
		String reason = null;
		String mode = intent.getStringExtra(ARGS_MODE);
		if (mode != null) {
			// MODE_AUDIO explains that audio must be bought; MODE_TEXT explains that audio access
			// is needed to read the text.
			if (mode.equals(MODE_AUDIO)) {
				reason = getString(R.string.tv_purchase_need_audio);
			} else {
				if (mode.equals(MODE_TEXT)) {
					reason = getString(R.string.tv_purchase_need_audio_for_text);
				}
			}
		}

		if (reason != null) {
			//Show the reason
			TextView reasonTextView = findViewById(R.id.tv_bible_purchase_reason_text_view);
			reasonTextView.setText(reason);
		} else {
			//Invalid reason specified - don't do anything else
			finish();
		}
	}

	private void addOptions() {
		BillingManager billingManager = Managers.get(BillingManager.class);
		// With prices loaded the list is built now; otherwise it is built when
		// BillingPricesUpdated arrives.
		if (billingManager.arePricesLoaded()) {
			//Prices have been loaded - display them
			List<Product> products = new ArrayList<>();
			String[] skus = getResources().getStringArray(R.array.tv_bible_audio_items);
			// Keeps the order of the resource array and skips SKUs BillingManager does not know,
			// so the list can be shorter than the array or empty.
			for (String key : skus) {
				Product product = billingManager.getItem(key);
				if (product != null) {
					products.add(product);
				}
			}

			//Set up the RecyclerView
			OptionsAdapter optionsAdapter = new OptionsAdapter(this, products);
			optionsAdapter.setOnClickListener(this::purchase);
			recyclerView.setAdapter(optionsAdapter);
		} else {
			// No list is shown until the refreshed prices trigger a broadcast that calls
			// addOptions again.
			billingManager.refreshPrices(true);
		}
	}

	private void purchase(Product product) {
		// Passes this activity to the purchase request, whose outcome comes back through the
		// purchased or restored broadcast.
		Managers.get(BillingManager.class).requestPurchase(product.getPurchaseSku(), this);
	}

	private class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions other than these four are ignored.
			switch (intent.getAction()) {
				case "BillingPurchasesReset":
				case "BillingPricesUpdated":
					//Re-add options
					addOptions();
					break;

				case "BillingProductPurchasedNotification":
				case "BillingProductRestoredNotification":
					//A purchase was successful, close this activity
					finish();
					break;
			}
		}

	}

	/**
	 * Binds each product's name, description and price to a row and reports row clicks to the
	 * listener.
	 */
	private static class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {

		private final List<Product> products;
		private final LayoutInflater inflater;

		private OnClickListener listener;

		public OptionsAdapter(Context context, List<Product> products) {
			//Copy list
			this.products = new ArrayList<>(products);

			inflater = LayoutInflater.from(context);
		}

		public void setOnClickListener(OnClickListener listener) {
			this.listener = listener;
		}

		@NonNull
		@Override
		public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
			View view = inflater.inflate(R.layout.tv_bible_purchase_option_item, viewGroup, false);
			return new OptionViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull OptionViewHolder optionViewHolder, int i) {
			final Product product = products.get(i);
			optionViewHolder.titleTextView.setText(product.getName());
			optionViewHolder.descriptionTextView.setText(product.getDescription());
			optionViewHolder.priceTextView.setText(product.getPurchasePrice());

			// The listener is read at click time, so it may be set after binding, and a click with
			// no listener does nothing.
			optionViewHolder.itemView.setOnClickListener(view -> {
				if (listener != null) {
					listener.onClick(product);
				}
			});
		}

		@Override
		public int getItemCount() {
			return products.size();
		}

		public interface OnClickListener {

			void onClick(Product product);
		}
	}

	/**
	 * Holds the three text views looked up once per inflated row.
	 */
	private static class OptionViewHolder extends RecyclerView.ViewHolder {

		public TextView titleTextView;
		public TextView descriptionTextView;
		public TextView priceTextView;

		public OptionViewHolder(View itemView) {
			super(itemView);

			titleTextView = itemView.findViewById(R.id.tv_bible_purchase_option_title_text_view);
			descriptionTextView = itemView.findViewById(R.id.tv_bible_purchase_option_description_text_view);
			priceTextView = itemView.findViewById(R.id.tv_bible_purchase_option_price_text_view);
		}
	}
}
