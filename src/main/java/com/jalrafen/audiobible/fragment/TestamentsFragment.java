/*
 * Lists the current Bible's testaments as cards in a grid, where each card can download or delete
 * its chapters' audio or open the testament's books. loadItems builds a fresh TestamentsAdapter
 * whenever the download service attaches or the Bible changes, and registers each testament's
 * audio ID. Download and delete work runs on an io thread inside _compositeDisposable behind a
 * non-cancelable progress dialog, then refreshes the clicked card. onDownloadUpdate runs when a
 * download finishes, finds the visible card that owns the finished file and refreshes only that
 * row. The adapter works out each card's state from which chapter files exist and what the
 * download service reports.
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

import androidx.annotation.NonNull;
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

public class TestamentsFragment extends ContentsFragment {
    @Override
    protected void onDownloadServiceAttached() {
        // The adapter asks the download service about each chapter, so the list is only built once
        // the service is available.
        loadItems();
    }

    private void loadItems() {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        // A new adapter is built on every call, so a Bible change replaces the whole list instead
        // of patching the old items.
        TestamentsAdapter adapter = new TestamentsAdapter(getActivity(), getDownloadService());
        adapter.setItems(bible.getTestaments());
        // Registering the audio IDs lets onDownloadUpdate's hasAudioID check drop broadcasts for
        // products that no card here owns.
        for (Testament testament : bible.getTestaments()) {
            addAudioID(testament.getAudioID());
        }
        // The listener gets the ID of the clicked view: the two card buttons map to download and
        // delete, and any other click, such as on the card itself, opens the testament.
        adapter.setOnItemClickListener((id, position, item) -> {
            if (id == R.id.bible_content_card_download_button) {
                prepareDownloadAudio(item, position);
            } else if (id == R.id.bible_content_card_delete_button) {
                deleteAudio(item, position);
            } else {
                showTestament(item, position);
            }
        });
        setAdapter(adapter);
    }

    @Override
    protected void onBibleChanged() {
        loadItems();
    }

    @Override
    protected void onDownloadUpdate(Intent intent) {
        // Only "downloadFinished" broadcasts are handled, and only while the fragment is not
        // finished.
        if (!isFinished() && intent.getAction().equals("downloadFinished")) {
            String productID = intent.getStringExtra("downloadingProductID");
            String displayName = intent.getStringExtra("downloadingDisplayName");
            if (!hasAudioID(productID)) {
                return;
            }

            String file = intent.getStringExtra("downloadingFile");

            @SuppressWarnings("unchecked")
            TestamentsAdapter adapter = (TestamentsAdapter) getAdapter();
            // The search runs on an io thread and yields the adapter position to refresh, or -1
            // when nothing matched.
            _compositeDisposable.add(Single.fromCallable(() -> {
                Integer result = -1;
                if (adapter != null) {
                    List<Testament> testaments = adapter.getItems();
                    // Only rows that are currently on screen are scanned, because rows that scroll
                    // into view later are bound again from the current file state.
                    GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                        if (isFinished()) {
                            return result;
                        }
                        // findFirstVisibleItemPosition can return -1 when no row is laid out, so
                        // out-of-range indexes are skipped instead of being passed to get.
                        if (i < 0 || i >= testaments.size()) {
                            continue;
                        }
                        Testament testament = testaments.get(i);
                        for (Book book : testament.getBooks()) {
                            // The isFinished checks at each loop level let a long scan stop as
                            // soon as the fragment is finished.
                            if (isFinished()) {
                                return result;
                            }
                            // The book name must appear inside the broadcast's display name, which
                            // narrows the chapters to compare before the exact file match below.
                            if (displayName.contains(book.getName())) {
                                for (Chapter chapter : book.getChapters()) {
                                    if (isFinished()) {
                                        return result;
                                    }
                                    // Chapters without an audio file are skipped, and the first
                                    // exact file match decides the row.
                                    if (chapter.getAudioFile() != null && chapter.getAudioFile().equals(file)) {
                                        result = i;
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
                return result;
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(position -> {
                        // -1 means no visible card owns the file, so no row is refreshed.
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                        }
                    }, e -> {
                        getLogger().error("Error updating download status", e);
                    }));
        }
    }

    private void prepareDownloadAudio(final Testament testament, final int position) {
        // A testament without audio, or one whose audio ID BillingManager does not report as
        // owned, leaves the click with no effect.
        if (testament.hasAudio()) {
            if (Managers.get(BillingManager.class).checkAudioOwned(getActivity(), testament.getAudioID())) {
                if (NetworkUtils.isConnected()) {
                    // On a mobile connection the download starts only after the user confirms the
                    // warning dialog; on other connections it starts at once.
                    if (NetworkUtils.isNetworkMobile()) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.audio_download_warning_title)
                                .setMessage(R.string.audio_download_warning)
                                .setPositiveButton(R.string.download, (dialog, which) -> downloadAudio(testament, position))
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } else {
                        downloadAudio(testament, position);
                    }
                } else {
                    NetworkUtils.displayNetworkNotAvailableDialog(requireContext(),
                            requireActivity().getString(R.string.unable_to_download_audio));
                }
            }
        }
    }

    private void downloadAudio(final Testament testament, final int position) {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Every missing chapter of the testament is handed to the download service off the main
        // thread. Each book is emitted so the dialog can show which book is being queued.
        _compositeDisposable.add(Observable.create(emitter -> {
            // Each book is emitted once, when its first missing chapter is queued
            boolean done;
            for (Book book : testament.getBooks()) {
                if (isFinished()) {
                    emitter.onComplete();
                }
                // done is reset for every book, so each book that has a missing chapter is emitted
                // exactly once.
                done = false;
                for (Chapter chapter : book.getChapters()) {
                    if (isFinished()) {
                        emitter.onComplete();
                    }
                    // Chapters whose file already exists are skipped. For example, a book with 50
                    // chapters and 3 missing files makes 3 download calls and one emission.
                    if (!FileUtils.exists(chapter.getAudioFile())) {
                        // The audio ID is read from the chapter's own testament, and the two
                        // titles give the download a standard description and a full display name.
                        String audioID = chapter.getBook().getTestament().getAudioID();
                        String audioFile = chapter.getAudioFile();
                        String description = bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD);
                        String displayName = bible.getPositionTitle(chapter, Bible.PositionTitleFormat.FULL);
                        getDownloadService().download(audioID, audioFile, description, displayName, bible);
                        if (!done) {
                            done = true;
                            emitter.onNext(book);
                        }
                    }
                }
            }
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> {
                    // The dialog is shown before any work begins and cannot be cancelled, so the
                    // user waits until queueing ends.
                    dialog.setTitle(requireActivity().getString(R.string.preparing_to_download_bible_msg));
                    dialog.setMessage(requireActivity().getString(R.string.please_wait));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.show();
                })
                .doOnComplete(() -> {
                    // Refreshing the clicked card lets onBindViewHolder show the downloading state
                    // now that chapters are queued.
                    getAdapter().notifyItemChanged(position);
                    dialog.dismiss();
                })
                .subscribe(book -> dialog.setMessage(((Book) book).getName()),
                        e -> {
                            // On error the dialog is closed, the failure is logged and the card is
                            // not refreshed.
                            dialog.dismiss();
                            getLogger().error("Error queueing download request", e);
                        }));
    }

    private void deleteAudio(final Testament testament, final int position) {
        // Deletion only starts when a Bible is loaded.
        if (Managers.get(Library.class).getCurrentBible() != null) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            _compositeDisposable.add(
                    Observable.create(emitter -> {
                        // Each book is emitted before its files are deleted, so the dialog names
                        // the book being worked on.
                        for (Book book : testament.getBooks()) {
                            emitter.onNext(book);
                            for (Chapter chapter : book.getChapters()) {
                                // The audio file of every chapter in every book of the testament
                                // is deleted.
                                FileUtils.delete(chapter.getAudioFile());
                            }
                        }
                        emitter.onComplete();
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        dialog.setTitle(requireActivity().getString(R.string.please_wait));
                        dialog.setMessage(requireActivity().getString(R.string.deleting_audio_general_msg));
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);
                        dialog.show();
                    })
                    .doOnComplete(() -> {
                        // Refreshing the card after deletion lets it show the download button and
                        // the new percentage again.
                        getAdapter().notifyItemChanged(position);
                        dialog.dismiss();
                    })
                    .subscribe(item -> {
                        dialog.setMessage(requireActivity().getString(R.string.deleting_audio_with_book_name_format,
                                ((Book) item).getName()));
                    }, e -> {
                        dialog.dismiss();
                        getLogger().error("Error deleting", e);
                    }));
        }
    }

    private void showTestament(Testament testament, int position) {
        // Navigation needs the ContentsActivity push stack, so a click in any other host activity
        // does nothing.
        if (getActivity() instanceof ContentsActivity) {
            ContentsActivity activity = (ContentsActivity) getActivity();
            Bundle params = new Bundle();
            // BooksFragment finds the testament by this index. The adapter's items are the Bible's
            // testament list, so the adapter position equals the testament's index in that list.
            params.putInt("testamentIndex", position);
            BooksFragment fragment = new BooksFragment();
            fragment.setArguments(params);
            activity.push(fragment, testament.getName());
        }
    }

    // Adapters

    private static class TestamentsAdapter extends AnimatedRecyclerViewAdapter<Testament, TestamentViewHolder>
            implements View.OnClickListener {
        /**
         * The inflater is taken from the constructor's context and reused for every card.
         */
        private final LayoutInflater _inflater;
        /**
         * The download service is consulted on every bind to tell queued or running chapters apart
         * from idle ones.
         */
        private final DownloadService _downloadService;
        /**
         * This listener may be null, in which case notifyClick drops the click.
         */
        private OnItemClickListener _itemClickListener;

        public TestamentsAdapter(Context context, DownloadService downloadService) {
            super(context);
            _downloadService = downloadService;
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @NonNull
        @Override
        public TestamentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
            View view = _inflater.inflate(R.layout.card_bible_content, viewGroup, false);
            TestamentViewHolder holder = new TestamentViewHolder(view);
            // The adapter is the single click listener for the card and both buttons, and onClick
            // tells them apart by view ID.
            holder.itemView.setOnClickListener(this);
            holder.titleShortTextView.setVisibility(View.GONE);
            // The bar's range of 0 to 100 matches the percentage returned by getDownloadProgress.
            holder.progressBar.setMax(100);

            holder.deleteButton.setOnClickListener(this);
            holder.downloadButton.setOnClickListener(this);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull TestamentViewHolder holder, int position) {
            Testament item = getItem(position);
            holder.titleTextView.setText(item.getName());
            holder.descriptionTextView.setText(getDownloadProgressString(item));
            // The first testament gets the ot image and every later one gets the nt image.
            holder.imageView.setImageResource((position == 0) ? R.drawable.ot : R.drawable.nt);
            holder.setTag(item);
            // The states are checked in order: fully downloaded, then downloading, then not
            // downloaded. A testament with every file present therefore shows delete even if the
            // service still reports activity for it.
            if (item.hasAudio()) {
                if (isDownloaded(item)) {
                    holder.descriptionTextView.setText(getDownloadProgressString(item));
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setEnabled(true);
                } else if (isDownloading(item)) {
                    holder.descriptionTextView.setText(getContext().getString(R.string.audio_downloading));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(getDownloadProgress(item));
                    holder.downloadButton.setVisibility(View.GONE);
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    // While chapters are downloading, the delete button stays visible but
                    // disabled.
                    holder.deleteButton.setEnabled(false);
                } else {
                    holder.descriptionTextView.setText(getDownloadProgressString(item));
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setVisibility(View.GONE);
                }
            } else {
                holder.descriptionTextView.setText(getContext().getString(R.string.audio_not_available));
                holder.downloadButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }
            holder.setTag(item);
        }

        @Override
        public void onClick(View v) {
            // The tag set by TestamentViewHolder.setTag carries the testament, so the card and
            // both buttons resolve to the same item.
            notifyClick(v.getId(), (Testament) v.getTag());
        }

        private void notifyClick(int id, Testament item) {
            if (_itemClickListener != null) {
                // The position comes from indexOf on the item rather than from the view holder.
                _itemClickListener.onItemClick(id, indexOf(item), item);
            }
        }

        /**
         * The testament counts as downloaded only if every chapter file exists, and the first
         * missing file returns false. A testament with no chapters counts as downloaded.
         */
        private boolean isDownloaded(Testament item) {
            for (Book book : item.getBooks()) {
                for (Chapter chapter : book.getChapters()) {
                    if (!FileUtils.exists(chapter.getAudioFile())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * One chapter that is either downloading or queued in the service is enough to mark the
         * whole testament as downloading.
         */
        private boolean isDownloading(Testament item) {
            for (Book book : item.getBooks()) {
                for (Chapter chapter : book.getChapters()) {
                    if (_downloadService.isDownloading(chapter.getAudioFile()) || _downloadService.isQueued(chapter.getAudioFile())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the share of chapters whose audio file exists, as a whole percentage, or 0 for a
         * testament without audio.
         */
        private int getDownloadProgress(Testament item) {
            int progress = 0;
            int total = 0;
            if (item.hasAudio()) {
                for (Book book : item.getBooks()) {
                    List<Chapter> chapters = book.getChapters();
                    total += chapters.size();
                    for (Chapter chapter : chapters) {
                        if (FileUtils.exists(chapter.getAudioFile())) {
                            progress++;
                        }
                    }
                }
                // The float division keeps the fraction, and the cast truncates it. For example,
                // 300 of 929 chapters present gives 0.3229, which becomes 32.
                return (int) (((float) progress / total) * 100);
            }
            return 0;
        }

        private String getDownloadProgressString(Testament item) {
            if (item.hasAudio()) {
                int progress = getDownloadProgress(item);
                // Testaments with audio show the downloaded percentage, and those without audio
                // show the "not available" text.
                return getContext().getString(R.string.audio_downloaded_percentage_format, progress);
            } else {
                return getContext().getString(R.string.audio_not_available);
            }
        }

        /**
         * The callback receives the clicked view's ID, the item's adapter index and the testament.
         */
        public interface OnItemClickListener {
            void onItemClick(int id, int position, Testament item);
        }
    }

    /**
     * Holds the views of one card_bible_content card so binding does not search the view tree
     * again.
     */
    private static class TestamentViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public ProgressBar progressBar;
        public TextView titleTextView;
        public TextView titleShortTextView;
        public TextView descriptionTextView;
        public Button downloadButton;
        public Button deleteButton;

        public TestamentViewHolder(View view) {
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
         * The same item is tagged on the card and on both buttons, so whichever view is clicked,
         * onClick recovers the same testament.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            downloadButton.setTag(tag);
            deleteButton.setTag(tag);
        }
    }
}
