/*
 * Shows one book's chapters as a grid of cards, each offering download, delete or open actions for
 * that chapter's audio. After the base class binds the download service, loadItems reads the book
 * position from the arguments and builds a ChaptersAdapter, whose click listener routes each tap
 * to downloadAudio, deleteAudio or jump. Download broadcasts reach onDownloadUpdate, which
 * searches the visible cards off the main thread for the matching file and refreshes only that
 * card. The adapter works out each card's state from the file system and the download service at
 * bind time, so every action ends by asking the adapter to rebind the affected card.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class ChaptersFragment extends ContentsFragment
{
	/**
	 * The value stored under this key is read as a parcelable BiblePosition, not as a number.
	 */
	public static final String ARG_BOOK_INDEX = "bookIndex";
	/**
	 * Set by loadItems; onDownloadUpdate ignores broadcasts whose display name does not contain
	 * it.
	 */
	private String _bookName = "";
	/**
	 * jump copies this position for every chapter click, so it must be loaded before the adapter
	 * exists.
	 */
	private BiblePosition _position;

	public ChaptersFragment()
	{
	}

	@Override
	protected void onDownloadServiceAttached()
	{
		loadItems();
	}

	/**
	 * Runs both when the service attaches and when the Bible changes, and builds a new adapter
	 * each time rather than updating the old one. It returns without setting an adapter when the
	 * arguments or the position are missing. Each call appends the audio ID again, which is
	 * harmless because hasAudioID only tests membership.
	 */
	private void loadItems()
	{
		Bundle arguments = getArguments();
		if (arguments == null)
		{
			return;
		}
		_position = arguments.getParcelable(ARG_BOOK_INDEX);
		if (_position == null)
		{
			return;
		}
		Book book = Managers.get(Library.class).getCurrentBible().getBook(_position);
		addAudioID(book.getTestament().getAudioID());
		_bookName = book.getName();
		// The download service is already bound here, because both callers run only after the
		// service connection has been made.
		ChaptersAdapter adapter = new ChaptersAdapter(getActivity(), getDownloadService());
		adapter.setItems(book.getChapters());
		// The position given to the listener is the chapter's index in the adapter list, and jump
		// uses that same index as the chapter number.
		adapter.setOnItemClickListener((id, position, item) ->
		{
			if (id == R.id.bible_content_card_download_button)
			{
				downloadAudio(item, position);
			}
			else if (id == R.id.bible_content_card_delete_button)
			{
				deleteAudio(item, position);
			}
			else
			{
				// Any other view id means the card itself was tapped, not one of its buttons.
				jump(position);
			}
		});
		setAdapter(adapter);
	}

	@Override
	protected void onBibleChanged()
	{
		loadItems();
	}

	@Override
	protected void onDownloadUpdate(Intent intent)
	{
		String action = intent.getAction();
		// Progress broadcasts are handled only while the fragment is still live. Finish broadcasts
		// always pass this test because of how the || groups.
		if ((!isFinished() && action.equals("downloadProgress")) || action.equals("downloadFinished"))
		{
			int progressValue = intent.getIntExtra("downloadProgressValue", 0);
			// Limits refreshes to progress values that are multiples of ten, so 37 is skipped and
			// 40 refreshes. A broadcast without the extra defaults to 0 and always passes.
			if (progressValue % 10 == 0)
			{
				String productId = intent.getStringExtra("downloadingProductID");
				// Drops broadcasts for other testaments' audio products and for other books.
				if (!hasAudioID(productId))
				{
					return;
				}
				String displayName = intent.getStringExtra("downloadingDisplayName");
				if (!displayName.contains(_bookName))
				{
					return;
				}
				String file = intent.getStringExtra("downloadingFile");
				final ChaptersAdapter adapter = (ChaptersAdapter)getAdapter();
				// The search runs on an io thread and the card refresh runs on the main thread.
				// Adding the subscription to the shared container lets onDestroy dispose it.
				_compositeDisposable.add(Single.fromCallable(() ->
				{
					List<Chapter> items = adapter.getItems();
					GridLayoutManager layoutManager = (GridLayoutManager)getLayoutManager();
					// Only visible cards are scanned. A card that is off-screen is not refreshed
					// here, and it picks up its current state when it is bound on scrolling in.
					for (int i = layoutManager.findFirstVisibleItemPosition(), iEnd = layoutManager.findLastVisibleItemPosition(); i <= iEnd; i++)
					{
						// Stops the search if the fragment finished meanwhile; returning -1 makes
						// the subscriber skip the refresh.
						if (isFinished())
						{
							return -1;
						}
						Chapter item = items.get(i);
						if (item.getAudioFile().equals(file))
						{
							return i;
						}
					}
					return -1;
				})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe
					(
						index -> { if (index >= 0) { adapter.notifyItemChanged(index); } },
						e -> getLogger().error("Error updating download status", e)
					)
				);
			}

		}
	}

	/**
	 * Starts a download only when the chapter is free or its testament's audio product is owned;
	 * otherwise this method does nothing more.
	 */
	private void downloadAudio(Chapter item, int cardPosition)
	{
		// If the Bible is free, or if the product is owned, check if the network is connected, and if not, display an error.
		BillingManager billingManager = Managers.get(BillingManager.class);
		if (billingManager.isFree(item) || billingManager.checkAudioOwned(getActivity(), item.getBook().getTestament().getAudioID()))
		{
			if (NetworkUtils.isConnected())
			{
				Bible bible = Managers.get(Library.class).getCurrentBible();
				String productID = item.getBook().getTestament().getAudioID();
				String file = item.getAudioFile();
				// The FULL_STANDARD title is passed as the Bible name and the FULL title as the
				// display name.
				String bibleName = bible.getPositionTitle(item, Bible.PositionTitleFormat.FULL_STANDARD);
				String displayName = bible.getPositionTitle(item, Bible.PositionTitleFormat.FULL);
				getDownloadService().download(productID, file, bibleName, displayName, bible);
				// Rebinding lets the card show the downloading state reported by the service.
				getAdapter().notifyItemChanged(cardPosition);
			}
			else
			{
				NetworkUtils.displayNetworkNotAvailableDialog(requireContext(), requireActivity().getString(R.string.unable_to_download_audio));
			}
		}
	}

	private void deleteAudio(Chapter item, int cardPosition)
	{
		String file = item.getAudioFile();
		FileUtils.delete(file);
		// After the delete, the rebind finds no file and shows the download button again.
		getAdapter().notifyItemChanged(cardPosition);
	}

	/**
	 * chapter is the zero-based index from the adapter. The stored position is copied so that it
	 * stays unchanged for later clicks.
	 */
	private void jump(int chapter)
	{
		BiblePosition position = _position.copy();
		position.chapter = chapter;
		// Resets the verse so playback starts at the beginning of the chapter.
		position.verse = 0;
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.setAction("newPosition");
		intent.putExtra("positionStart", position);
		startActivity(intent);
		AnalyticsTracker.Tracker().sendEventWithCategory("bible", "contents", position.toFormalName(), 0L);
	}

	private static class ChapterViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView imageView;
		public TextView titleTextView;
		public TextView titleShortTextView;
		public TextView descriptionTextView;
		public ProgressBar progressBar;
		public Button downloadButton;
		public Button deleteButton;

		public ChapterViewHolder(View view)
		{
			super(view);
			titleShortTextView = view.findViewById(R.id.bible_content_card_title_short_text_view);
			titleTextView = view.findViewById(R.id.bible_content_card_title_text_view);
			descriptionTextView = view.findViewById(R.id.bible_content_card_description_text_view);
			progressBar = view.findViewById(R.id.bible_content_card_download_progress);
			imageView = view.findViewById(R.id.bible_content_card_image_view);
			downloadButton = view.findViewById(R.id.bible_content_card_download_button);
			deleteButton = view.findViewById(R.id.bible_content_card_delete_button);
		}

		/**
		 * Tags every clickable view with the bound Chapter, so the shared onClick can recover it
		 * from whichever view was tapped.
		 */
		public void setTag(Object tag)
		{
			itemView.setTag(tag);
			downloadButton.setTag(tag);
			deleteButton.setTag(tag);
		}
	}

	private static class ChaptersAdapter extends AnimatedRecyclerViewAdapter<Chapter, ChapterViewHolder> implements View.OnClickListener
	{
		private final DownloadService _downloadService;
		private final LayoutInflater _inflater;
		private OnItemClickListener _itemClickListener;

		public ChaptersAdapter(Context context, DownloadService downloadService)
		{
			super(context);
			_downloadService = downloadService;
			_inflater = LayoutInflater.from(context);
		}

		public void setOnItemClickListener(OnItemClickListener listener)
		{
			_itemClickListener = listener;
		}

		@Override
		public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = _inflater.inflate(R.layout.card_bible_content, parent, false);
			ChapterViewHolder holder = new ChapterViewHolder(view);
			// The adapter itself listens to the card and both buttons, and the view id tells them
			// apart.
			holder.itemView.setOnClickListener(this);
			holder.imageView.setVisibility(View.GONE);
			// Download progress is shown on a 0 to 100 scale.
			holder.progressBar.setMax(100);
			holder.deleteButton.setOnClickListener(this);
			holder.downloadButton.setOnClickListener(this);
			return holder;
		}

		@Override
		public void onBindViewHolder(ChapterViewHolder holder, int position)
		{
			Chapter item = getItem(position);
			// The chapter number comes from the list index, so index 0 shows as chapter 1.
			holder.titleTextView.setText(getContext().getString(R.string.chapter) + ' ' + (position + 1));
			holder.titleShortTextView.setText(item.getBook().getShortName() + '\n' + (position + 1));
			holder.titleShortTextView.setBackgroundColor(item.getBook().getColor());
			// When the testament has audio, being downloaded takes priority over downloading, and
			// downloading over not downloaded.
			if (item.getBook().getTestament().hasAudio())
			{
				boolean downloaded = FileUtils.exists(item.getAudioFile());
				// A queued file counts as downloading, and the service supplies its progress.
				boolean downloading = _downloadService.isDownloading(item.getAudioFile()) || _downloadService.isQueued(item.getAudioFile());
				int downloadProgress = downloading ? _downloadService.getDownloadProgress(item.getAudioFile()) : 0;
				if (downloaded)
				{
					holder.descriptionTextView.setText(getContext().getString(R.string.audio_downloaded));
					holder.progressBar.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(View.GONE);
					holder.deleteButton.setVisibility(View.VISIBLE);
					holder.deleteButton.setEnabled(true);
				}
				else if (downloading)
				{
					holder.descriptionTextView.setText(getContext().getString(R.string.audio_downloading));
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(downloadProgress);
					holder.downloadButton.setVisibility(View.GONE);
					holder.deleteButton.setVisibility(View.VISIBLE);
					// Delete stays visible but disabled while the file is downloading.
					holder.deleteButton.setEnabled(false);
				}
				else
				{
					holder.descriptionTextView.setText(getContext().getString(R.string.audio_not_downloaded));
					holder.progressBar.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.deleteButton.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.descriptionTextView.setText(getContext().getString(R.string.audio_not_available));
				holder.downloadButton.setVisibility(View.GONE);
				holder.deleteButton.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
			}
			// The tag is reset on every bind because recycled holders still carry the previous
			// item.
			holder.setTag(item);
		}

		@Override
		public void onClick(View view)
		{
			Chapter item = (Chapter)view.getTag();
			notifyClick(view.getId(), item);
		}

		public interface OnItemClickListener
		{
			void onItemClick(int id, int position, Chapter item);
		}

		private void notifyClick(int id, Chapter item)
		{
			if (_itemClickListener != null)
			{
				// indexOf gives the chapter's index, which the fragment's listener uses as the
				// chapter number.
				_itemClickListener.onItemClick(id, indexOf(item), item);
			}
		}
	}
}
