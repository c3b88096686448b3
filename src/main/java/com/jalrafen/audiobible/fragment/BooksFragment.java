/*
 * Shows the books of one testament of the current Bible as a grid of cards, and lets the user open
 * a book, queue its chapter audio for download, or delete that audio. loadItems builds a
 * BooksAdapter from the testament chosen by the fragment arguments. It runs again when the
 * download service attaches or the Bible changes. Card clicks come back through the adapter's
 * listener, keyed by the clicked view's id, and each action ends by refreshing that book's card.
 * Download-finished broadcasts are matched to a visible book off the main thread, and that card is
 * redrawn on the main thread.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.jalrafen.audiobible.activity.ContentsActivity;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class BooksFragment extends ContentsFragment {
    /**
     * Argument key holding the testament's index in the current Bible's testament list; loadItems
     * treats a missing key as -1 and shows nothing.
     */
    public static final String ARG_TESTAMENT_INDEX = "testamentIndex";

    @Override
    protected void onDownloadServiceAttached() {
        // Loading waits for this callback because the adapter is built with getDownloadService(),
        // which it uses to decide each card's downloading state.
        loadItems();
    }

    private void loadItems() {
        Bundle args = getArguments();

        if (args != null) {
            // -1 is the default when the key is absent, and the next check uses it to skip loading
            // entirely.
            int testamentIndex = args.getInt(ARG_TESTAMENT_INDEX, -1);

            if (testamentIndex != -1) {
                Testament testament = Managers.get(Library.class).getCurrentBible().getTestaments().get(testamentIndex);

                // Records the testament's audio product ID; onDownloadUpdate later checks finished
                // downloads against it through hasAudioID.
                addAudioID(testament.getAudioID());

                List<Book> books = testament.getBooks();
                BooksAdapter adapter = new BooksAdapter(getActivity(), getDownloadService());
                adapter.setItems(books);
                // The listener receives the id of the clicked view: the download and delete
                // buttons map to their actions, and any other view, the card itself, opens the
                // book.
                adapter.setOnItemClickListener((viewId, position, book) -> {
                    if (viewId == R.id.bible_content_card_download_button) {
                        prepareDownloadAudio(book, position);
                    } else if (viewId == R.id.bible_content_card_delete_button) {
                        deleteAudio(book, position);
                    } else {
                        showBook(book, position);
                    }
                });
                // setAdapter replaces any previous adapter, so a rerun after a Bible change
                // rebuilds the whole list.
                setAdapter(adapter);
            }
        }
    }

    @Override
    protected void onBibleChanged() {
        loadItems();
    }

    @Override
    protected void onDownloadUpdate(Intent intent) {
        // Returns early when isFinished() reports true; the search below repeats this check inside
        // its loops so a long scan can stop partway.
        if (isFinished()) {
            return;
        }

        // Only the "downloadFinished" action is handled here; other download updates are ignored.
        if (intent.getAction().equals("downloadFinished")) {
            String downloadingProductID = intent.getStringExtra("downloadingProductID");

            // Broadcasts whose product ID was not recorded through addAudioID in loadItems are
            // dropped.
            if (! hasAudioID(downloadingProductID)) {
                return;
            }

            String downloadingFile = intent.getStringExtra("downloadingFile");
            String downloadingDisplayName = intent.getStringExtra("downloadingDisplayName");

            BooksAdapter adapter = (BooksAdapter)getAdapter();

            // The search runs on the io scheduler, the result is delivered on the main thread, and
            // the subscription is kept in _compositeDisposable.
            _compositeDisposable.add(Single.fromCallable(() -> {
                List<Book> books = adapter.getItems();
                GridLayoutManager layoutManager = (GridLayoutManager)getLayoutManager();
                // Only rows currently on screen are searched; off-screen cards are bound afresh
                // when they scroll back into view.
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                int lastPosition = layoutManager.findLastVisibleItemPosition();

                // Find the first visible book containing the finished chapter
                for (int i = firstPosition; i <= lastPosition; i++) {
                    if (isFinished()) {
                        return -1;
                    }

                    Book book = books.get(i);
                    // The book name must appear in the display name before any chapter's file path
                    // is compared. For example, if the finished file belongs to chapter 3 of the
                    // visible book at position 5, the scan returns 5.
                    if (downloadingDisplayName.contains(book.getName())) {
                        for (Chapter chapter : book.getChapters()) {
                            if (isFinished()) {
                                return -1;
                            }
                            
                            if (chapter.getAudioFile().equals(downloadingFile)) {
                                return i;
                            }
                        }
                    }
                }

                // -1 means no visible book owns the file, and the subscriber then refreshes
                // nothing.
                return -1;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(pos -> {
                // A non-negative position rebinds just that card, so its state and percentage are
                // recomputed from disk and the download service.
                if (pos >= 0) {
                    adapter.notifyItemChanged(pos);
                }
            }, e -> getLogger().error("Error updating download status", e)));
        }
    }

    /**
     * Checks run in order: the testament has audio, the book is free or its testament's audio is
     * owned, a network is connected, and on a mobile network the user confirms. Any failed check
     * returns without downloading.
     */
    private void prepareDownloadAudio(final Book book, final int bookIndex) {
        if (! book.getTestament().hasAudio()) {
            return;
        }

        BillingManager billingManager = Managers.get(BillingManager.class);

        if (! billingManager.isFree(book) && ! billingManager.checkAudioOwned(getActivity(), book.getTestament().getAudioID())) {
            return;
        }

        if (! NetworkUtils.isConnected()) {
            // Without a connection, a dialog says the audio cannot be downloaded.
            NetworkUtils.displayNetworkNotAvailableDialog(requireContext(), requireActivity().getString(R.string.unable_to_download_audio));
            return;
        }

        // On a mobile connection, the download starts only after the user confirms the warning
        // dialog; Cancel does nothing.
        if (NetworkUtils.isNetworkMobile()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.audio_download_warning_title)
                    .setMessage(R.string.audio_download_warning)
                    .setPositiveButton(R.string.download, (d, which) -> downloadAudio(book, bookIndex))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        else {
            downloadAudio(book, bookIndex);
        }
    }

    /**
     * Queues one download for each chapter of the book whose audio file does not exist yet. A
     * non-cancelable progress dialog shows each queued chapter's title as it goes.
     */
    private void downloadAudio(final Book book, final int bookIndex) {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        ProgressDialog dialog = new ProgressDialog(getActivity());

        _compositeDisposable.add(Observable.create(e -> {
            for (Chapter chapter : book.getChapters()) {
                // Chapters already on disk are skipped, so a partly downloaded book queues only
                // its missing chapters.
                if (FileUtils.exists(chapter.getAudioFile())) {
                    continue;
                }

                String productID = chapter.getBook().getTestament().getAudioID();
                String filePath = chapter.getAudioFile();
                // itemName uses the FULL_STANDARD title format, and displayName uses FULL;
                // displayName is also emitted below as the dialog message.
                String itemName = bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD);
                String displayName = bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL);

                getDownloadService().download(productID, filePath, itemName, displayName, bible);

                e.onNext(displayName);
            }
            e.onComplete();
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(d -> {
            dialog.setTitle(requireActivity().getString(R.string.preparing_to_download_bible_msg));
            dialog.setMessage(requireActivity().getString(R.string.please_wait));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        })
        .doOnComplete(() -> {
            // Rebinds the book's card once every missing chapter is queued, so the card can switch
            // to its downloading state.
            getAdapter().notifyItemChanged(bookIndex);
            dialog.dismiss();
        })
        .subscribe(msg -> dialog.setMessage((String)msg),
        e -> {
            // On error the dialog is dismissed and the failure is logged; the card is not
            // refreshed.
            dialog.dismiss();
            getLogger().error("Error queueing download request", e);
        }));
    }

    /**
     * Deletes the audio file of every chapter on the io scheduler, updates the dialog for each
     * chapter, and refreshes the card when done. A null current Bible aborts before any dialog is
     * shown.
     */
    private void deleteAudio(final Book book, final int bookIndex) {
        Bible bible = Managers.get(Library.class).getCurrentBible();

        if (bible == null) {
            return;
        }

        ProgressDialog dialog = new ProgressDialog(getActivity());

        _compositeDisposable.add(Observable.create(e -> {
            for (Chapter chapter : book.getChapters()) {
                // FileUtils.delete is called for each chapter whether or not its file exists.
                FileUtils.delete(chapter.getAudioFile());
                e.onNext(bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL));
            }
            e.onComplete();
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(d -> {
            dialog.setTitle(requireActivity().getString(R.string.please_wait));
            dialog.setMessage(requireActivity().getString(R.string.deleting_audio_general_msg));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
        })
        .doOnComplete(() -> {
            getAdapter().notifyItemChanged(bookIndex);
            dialog.dismiss();
        })
        .subscribe(msg -> dialog.setMessage((String)msg),
        e -> {
            dialog.dismiss();
            getLogger().error("Error deleting audio", e);
        }));
    }

    private void showBook(final Book book, final int bookIndex) {
        // Navigation happens only inside a ContentsActivity; other hosts ignore the click.
        if (getActivity() instanceof ContentsActivity) {
            ContentsActivity activity = (ContentsActivity)getActivity();
            Bible bible = Managers.get(Library.class).getCurrentBible();

            Bundle args = new Bundle();
            // The book's position in the current Bible is passed as a Parcelable under "bookIndex"
            // for ChaptersFragment.
            args.putParcelable("bookIndex", bible.getPosition(book));

            ChaptersFragment fragment = new ChaptersFragment();
            fragment.setArguments(args);

            // The book name is passed to push along with the new fragment.
            activity.push(fragment, book.getName());
        }
    }

    /**
     * Holds the card's views. setTag stamps the bound Book on the card and on both buttons, so a
     * click on any of them can recover the book.
     */
    private static class BookViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public TextView titleShortTextView;
        public TextView descriptionTextView;
        public ImageView imageView;
        public Button downloadButton;
        public Button deleteButton;
        public ProgressBar progressBar;

        public BookViewHolder(View itemView) {
            super(itemView);
            titleShortTextView = (TextView)itemView.findViewById(R.id.bible_content_card_title_short_text_view);
            titleTextView = (TextView)itemView.findViewById(R.id.bible_content_card_title_text_view);
            descriptionTextView = (TextView)itemView.findViewById(R.id.bible_content_card_description_text_view);
            progressBar = (ProgressBar)itemView.findViewById(R.id.bible_content_card_download_progress);
            imageView = (ImageView)itemView.findViewById(R.id.bible_content_card_image_view);
            downloadButton = (Button)itemView.findViewById(R.id.bible_content_card_download_button);
            deleteButton = (Button)itemView.findViewById(R.id.bible_content_card_delete_button);
        }

        public void setTag(Object tag) {
            itemView.setTag(tag);
            downloadButton.setTag(tag);
            deleteButton.setTag(tag);
        }
    }

    /**
     * Binds books to cards and works out each card's audio state from files on disk and from the
     * download service. Clicks on the card and its two buttons all go to one OnItemClickListener.
     */
    private static class BooksAdapter extends AnimatedRecyclerViewAdapter<Book, BookViewHolder> implements View.OnClickListener {
        public interface OnItemClickListener {
            void onItemClick(int viewID, int position, Book book);
        }

        private final LayoutInflater _inflater;
        private OnItemClickListener _itemClickListener;
        private final DownloadService _downloadService;

        public BooksAdapter(Context context, DownloadService downloadService) {
            super(context);
            _downloadService = downloadService;
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_bible_content, parent, false);
            BookViewHolder holder = new BookViewHolder(view);
            // The adapter itself listens to the card and both buttons; onClick tells them apart
            // only by view id.
            holder.itemView.setOnClickListener(this);
            // The image view is hidden on every book card.
            holder.imageView.setVisibility(View.GONE);
            // A maximum of 100 matches the percentage scale that getDownloadProgress returns.
            holder.progressBar.setMax(100);
            holder.deleteButton.setOnClickListener(this);
            holder.downloadButton.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder, int position) {
            Book item = getItem(position);

            holder.titleTextView.setText(item.getName());
            holder.titleShortTextView.setText(item.getShortName());
            holder.titleShortTextView.setBackgroundColor(item.getColor());

            // States are tested in this order: fully downloaded, then downloading or queued,
            // otherwise not downloaded. A testament without audio hides every audio control.
            if (item.getTestament().hasAudio()) {
                if (isDownloaded(item)) {
                    holder.descriptionTextView.setText(getDownloadProgressString(item));
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setEnabled(true);
                }
                else if (isDownloading(item)) {
                    holder.descriptionTextView.setText(getContext().getString(R.string.audio_downloading));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(getDownloadProgress(item));
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    // Delete stays visible but disabled while any chapter is downloading or
                    // queued.
                    holder.deleteButton.setEnabled(false);
                }
                else {
                    holder.descriptionTextView.setText(getDownloadProgressString(item));
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
            else {
                holder.descriptionTextView.setText(getContext().getString(R.string.audio_not_available));
                holder.downloadButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }

            // The tag is set on every bind because holders are reused for other books.
            holder.setTag(item);
        }

        @Override
        public void onClick(View view) {
            notifyClick(view.getId(), (Book)view.getTag());
        }

        private void notifyClick(int viewID, Book book) {
            if (_itemClickListener != null) {
                // The position comes from indexOf(book) on the adapter's items, not from the
                // holder.
                _itemClickListener.onItemClick(viewID, indexOf(book), book);
            }
        }

        /**
         * True only if every chapter file exists, so a book with no chapters counts as downloaded.
         */
        private boolean isDownloaded(Book book) {
            for (Chapter chapter : book.getChapters()) {
                if (! FileUtils.exists(chapter.getAudioFile())) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True as soon as any chapter is downloading or queued in the download service.
         */
        private boolean isDownloading(Book book) {
            for (Chapter chapter : book.getChapters()) {
                if (_downloadService.isDownloading(chapter.getAudioFile()) || _downloadService.isQueued(chapter.getAudioFile())) {
                    return true;
                }
            }
            return false;
        }

        private int getDownloadProgress(Book book) {
            if (! book.getTestament().hasAudio()) {
                return 0;
            }

            List<Chapter> chapters = book.getChapters();

            int downloaded = 0;

            for (Chapter chapter : chapters) {
                if (FileUtils.exists(chapter.getAudioFile())) {
                    downloaded++;
                }
            }

            // Gives the percentage of chapters present on disk, truncated. For example, 1 of 3
            // gives 0.333 * 100 = 33.3, cast to 33. With no chapters, 0/0.0f is NaN, which the int
            // cast turns into 0.
            return (int) (downloaded / (float) chapters.size() * 100.0f);
        }

        /**
         * Formats the percentage with audio_downloaded_percentage_format, or returns the
         * not-available text when the testament has no audio.
         */
        private String getDownloadProgressString(Book book) {
            if (book.getTestament().hasAudio()) {
                int percent = getDownloadProgress(book);
                return getContext().getString(R.string.audio_downloaded_percentage_format, percent);
            }
            else {
                return getContext().getString(R.string.audio_not_available);
            }
        }
    }
}
