/*
 * Shows the bibles held in the Library as cards. load() builds a fresh adapter from
 * Library.getBibles() when the view is created and again, through the inherited receiver, on each
 * "bibleChanged" broadcast. Every forwarded click, on the card body or its select button, goes to
 * selectBible. The adapter marks the current bible with a border and a disabled select button, and
 * hides the views meant for downloads. It offers deletion behind a yes/no dialog, then removes the
 * bible on a background thread.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import java.util.Locale;

/**
 * This card list fragment displays bibles that reside on the device.
 */
public class BiblesOnDeviceFragment extends BiblesFragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The base class has already registered the receiver, so this call fills the list for the
		// new view.
		if (!getActivity().isFinishing()) {
			load();
		}
	}
	
	@Override
	protected void load() {
		FragmentActivity activity = getActivity();
		
		// Each call builds a new adapter, and setAdapter swaps it in for the previous one.
		BiblesOnDeviceAdapter adapter = new BiblesOnDeviceAdapter(activity);
		adapter.setItems(Managers.get(Library.class).getBibles());
		adapter.setOnItemClickListener(new BiblesAdapter.OnItemClickListener<Bible>()
		{
			@Override
			public void onItemClick(int viewId, int position, Bible bible) {
				// viewId is ignored, so a click on the card body and a click on the select button
				// both select the bible.
				selectBible(bible);
			}
		});
		
		setAdapter(adapter);
	}

	protected static class BiblesOnDeviceAdapter extends BiblesFragment.BiblesAdapter<Bible>
	{
		public BiblesOnDeviceAdapter(Context context) {
			super(context);
		}
		
		@Override
		public void onBindViewHolder(BibleViewHolder holder, int position) {
			final Bible bible = getItem(position);
			
			try {
				// Builds a Locale from the bible's language code, and getDisplayLanguage names it
				// in the device's default locale. For example, "en" shows as "English" on an
				// English device. If this throws, the language text is left as it was.
				Locale locale = new Locale(bible.getLanguage());
				holder.languageTextView.setText(locale.getDisplayLanguage());
			} catch (Exception e) { }
			
			// The current bible gets the border and a disabled "selected" button. Every other card
			// has its background cleared and its button re-enabled, because holders are reused
			// across items.
			if (bible.equals(Managers.get(Library.class).getCurrentBible())) {
				Drawable background = getContext().getResources().getDrawable(R.drawable.card_border);
				holder.itemHighlightIndicator.setBackgroundDrawable(background);
				holder.selectButton.setText(R.string.selected);
				holder.selectButton.setEnabled(false);
			} else {
				holder.itemHighlightIndicator.setBackgroundDrawable(null);
				holder.selectButton.setText(R.string.select);
				holder.selectButton.setEnabled(true);
			}
			
			holder.titleTextView.setText(bible.getName());
			holder.translationTextView.setText(bible.getTranslation());
			holder.descriptionTextView.setText(bible.getDescription());
			holder.imageView.setImageDrawable(BitmapDrawable.createFromPath(bible.getLogo()));
			
			// hide views that aren't relative to bibles on this device
			holder.updatedTextView.setVisibility(View.GONE);
			holder.purchaseRequiredContainer.setVisibility(View.GONE);
			holder.downloadButton.setVisibility(View.GONE);
			
			// don't allow deleting the bible if it's the only bible in the library
			if (getItemCount() > 1) {
				// With three bibles, for example, the button gets a confirm-then-delete handler.
				// With one, the button is made invisible but keeps its space in the layout, so
				// this screen offers no way to remove the last bible.
				holder.deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view) {
						bible.getIdentifier();
						new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.ask_to_remove_bible_message, bible.getName())).setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteBible(bible);
							}
						}).setNegativeButton(getContext().getString(R.string.no), null).show();
					}
				});
			} else {
				holder.deleteButton.setVisibility(View.INVISIBLE);
			}
			
			// Tags the card and its buttons with this bible so the inherited onClick can hand it
			// to the listener.
			holder.setTag(bible);
		}
		
		/**
		 * A non-cancelable spinner blocks input while Library.removeBible runs in the background.
		 * onPostExecute only dismisses the dialog; the list is not rebuilt here.
		 */
		private void deleteBible(final Bible bible) {
			final ProgressDialog deleteProgress = new ProgressDialog(getContext());
			deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			deleteProgress.setMessage(getContext().getString(R.string.removing_bible_message_format, bible.getName()));
			deleteProgress.setIndeterminate(true);
			deleteProgress.setCancelable(false);
			deleteProgress.show();
			
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params) {
					Managers.get(Library.class).removeBible(bible);
					return null;
				}
				
				@Override
			    protected void onPostExecute(Void result) {
			        deleteProgress.dismiss();
			    }
			}.execute();
		}
	}
}
