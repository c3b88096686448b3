/*
 * Base fragment for lists of bible cards. While its view exists, it listens on the local broadcast
 * bus for the "bibleChanged" action and calls load() to rebuild the list. selectBible makes a
 * bible current on a background thread behind a modal spinner, then starts ContentsActivity and
 * finishes the hosting activity. BibleViewHolder caches a card's views and puts one tag on the
 * card and its buttons. BiblesAdapter reads that tag back on a click and reports the item, its
 * index and the clicked view's id to a listener.
 */
package com.jalrafen.audiobible.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ContentsActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.FSImageView;

public class BiblesFragment extends CardListFragment {
	/**
	 * Non-null only between registration in onViewCreated and removal in onDestroyView. It stays
	 * null when the view was created while the activity was finishing, which is why teardown
	 * checks it first.
	 */
	private LocalBroadcastReceiver _localBroadcastReceiver;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Skips registering when the activity is already closing, so no receiver outlives a screen
		// that is going away.
		if (!getActivity().isFinishing()) {
			_localBroadcastReceiver = new LocalBroadcastReceiver();
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (_localBroadcastReceiver != null) {
			// Unregisters the same instance that was registered, then clears the field so a
			// repeated teardown does nothing.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_localBroadcastReceiver);
			_localBroadcastReceiver = null;
		}
	}
	
	/**
	 * Called by the receiver on each "bibleChanged" action. Here it does nothing, so only
	 * subclasses that override it refresh their list.
	 */
	protected void load() {
		// overridden by subclasses to populate the list
	}

	/**
	 * A non-cancelable spinner keeps the user from acting while Library.setCurrentBible runs off
	 * the UI thread. The parameter is final so the anonymous task can read it.
	 */
	protected void selectBible(final Bible bible) {
		if (!getActivity().isFinishing()) {
			final ProgressDialog loadingProgress = new ProgressDialog(getActivity());
			loadingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingProgress.setMessage(getActivity().getString(R.string.loading_bible_message_format, bible.getName()));
			loadingProgress.setIndeterminate(true);
			loadingProgress.setCancelable(false);
			loadingProgress.show();
			
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params) {
					// Runs on a background thread, and the dialog stays up until onPostExecute
					// dismisses it.
					Managers.get(Library.class).setCurrentBible(bible);
					return null;
				}
				
				@Override
			    protected void onPostExecute(Void result) {
			        // Runs on the UI thread. A fragment detached meanwhile (the screen was
			        // rotated or left) has no activity to relaunch from.
			        loadingProgress.dismiss();
			        if (getActivity() == null) {
			        	return;
			        }
			        
			        // relaunch the contents activity and close the current one
			        startActivity(new Intent(getActivity(), ContentsActivity.class));
			        // Finishing right after startActivity leaves the new contents screen in place
			        // of this one instead of stacking it on top.
			        getActivity().finish();
			    }
			}.execute();
		}
	}
	
	/**
	 * An item view holder for bibles that can be updated, downloaded, and deleted.
	 */
	protected static class BibleViewHolder extends RecyclerView.ViewHolder {
		public View itemHighlightIndicator;
		public FSImageView imageView;
		public TextView titleTextView;
		public TextView translationTextView;
		public TextView languageTextView;
		public TextView updatedTextView;
		public TextView descriptionTextView;
		public Button selectButton;
		public Button downloadButton;
		public ImageButton deleteButton;
		public View purchaseRequiredContainer;
		
		public BibleViewHolder(View view) {
			super(view);
			
			// cache important view references
			itemHighlightIndicator = view.findViewById(R.id.bible_card_layout);
			imageView = (FSImageView)view.findViewById(R.id.bible_card_image_view);
			titleTextView = (TextView)view.findViewById(R.id.bible_card_title_text_view);
			translationTextView = (TextView)view.findViewById(R.id.bible_card_translation_text_view);
			languageTextView = (TextView)view.findViewById(R.id.bible_card_language_text_view);
			updatedTextView = (TextView)view.findViewById(R.id.bible_card_updated_text_view);
			descriptionTextView = (TextView)view.findViewById(R.id.bible_card_description_text_view);
			selectButton = (Button)view.findViewById(R.id.bible_card_select_button);
			downloadButton = (Button)view.findViewById(R.id.bible_card_download_button);
			deleteButton = (ImageButton)view.findViewById(R.id.bible_card_delete_button);
			purchaseRequiredContainer = view.findViewById(R.id.bible_card_purchase_required_container);
		}
		
		/**
		 * Puts the same item on the card and its three buttons, so BiblesAdapter.onClick can
		 * recover the item from whichever of them was clicked.
		 */
		public void setTag(Object tag) {
			itemView.setTag(tag);
			selectButton.setTag(tag);
			downloadButton.setTag(tag);
			deleteButton.setTag(tag);
		}
	}
	
	/**
	 * Card adapter for bibles that reports clicks on the card and its buttons to a listener.
	 */
	protected static class BiblesAdapter<T> extends AnimatedRecyclerViewAdapter<T, BibleViewHolder> implements View.OnClickListener
	{
		private LayoutInflater _inflater;
		private OnItemClickListener _itemClickListener;
		
		public BiblesAdapter(Context context) {
			super(context);

			_inflater = LayoutInflater.from(context);
		}
		
		public void setOnItemClickListener(OnItemClickListener listener) {
			_itemClickListener = listener;
		}
		
		@Override
		public BibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = _inflater.inflate(R.layout.card_bible, parent, false);
			BibleViewHolder holder = new BibleViewHolder(view);
			
			// forward card and button clicks to the item click listener
			holder.itemView.setOnClickListener(this);
			// Only the card, select and download views are wired here. The delete button gets its
			// handler from subclasses.
			holder.selectButton.setOnClickListener(this);
			holder.downloadButton.setOnClickListener(this);
			
			return holder;
		}
		
		@Override
		public void onClick(View view) {
			// The unchecked cast relies on the tag being the item stored through
			// BibleViewHolder.setTag during binding. The view id lets the listener tell a card
			// click from a button click.
			notifyClick(view.getId(), (T)view.getTag());
		}
		
		protected void notifyClick(int viewId, T item) {
			if (_itemClickListener != null) {
				// The position comes from indexOf on the clicked item at click time, not from the
				// holder's bound position.
				_itemClickListener.onItemClick(viewId, indexOf(item), item);
			}
		}
		
		/**
		 * Binds nothing. A subclass has to fill in the card fields and call setTag on the holder,
		 * or clicks report a null item.
		 */
		@Override
		public void onBindViewHolder(BibleViewHolder holder, int position) {
		}
		
		public interface OnItemClickListener<T>
		{
			public void onItemClick(int viewId, int position, T item);
		}
	}
	
	/**
	 * BroadcastReceiver implementation for handling when bibles have changed.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "bibleChanged" is handled, the single action the registering filter admits.
			switch (intent.getAction()) {
			case "bibleChanged":
				load();
				break;
			}
		}
	}
}
