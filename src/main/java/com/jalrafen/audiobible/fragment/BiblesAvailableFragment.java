/*
 * Lists the Bibles that can be downloaded and installs the one the user taps. load() shows a
 * spinner and asks the login manager for the Bible content list. loadData drops anything already
 * installed at the same or a newer version, anything that needs a purchase and anything
 * discontinued, then binds the rest to an adapter whose click handler calls downloadBible.
 * downloadBible updates a progress dialog through the download callbacks, installs the file on a
 * background task, reloads the list and offers to make the new Bible current.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment controlling display of downloadable Bibles
 */
public class BiblesAvailableFragment extends BiblesFragment
{
    /**
     * Created by the first showLoadingIndicator call and reused after that; it stays null until
     * then, which hideLoadingIndicator checks.
     */
    private ProgressBar _loadingProgress;   // Loading progress indicator

    /**
     * Called after the fragment view hierarchy is created.
     * Performs initial data load.
     *
     * @param view The fragment view hierarchy
     * @param savedInstanceState The saved state bundle
     */
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // Nothing is loaded when the hosting activity is already finishing.
        if( getActivity().isFinishing() )
            return;

        load();
    }

    /**
     * Loads Bible data
     */
    @Override
    protected void load()
    {
        // The indicator appears before the request; the error path hides it, and loadData hides it
        // after binding.
        showLoadingIndicator();

        // Retrieve the available Bibles
        Managers.get(LoginManager.class).getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>>()
        {
            @Override
            public void onSuccess(List<BibleAppContentItem> result)
            {
                loadData(result);
            }

            @Override
            public void onError(int i, String s)
            {
                // On error only the indicator is hidden, and any adapter set earlier stays in
                // place.
                hideLoadingIndicator();
            }
        } );
    }

    /**
     * Loads downloadable Bible data
     */
    private void loadData( List<BibleAppContentItem> items )
    {
        // The response can arrive after the fragment is detached or the activity starts finishing,
        // and building the adapter needs a live activity context.
        if( getActivity() == null || getActivity().isFinishing() )
            return;

        BiblesOnAvailableAdapter adapter = new BiblesOnAvailableAdapter( getActivity() );
        List<BibleAppContentItem> nonInstalledBibles = new ArrayList<>();
        List<Bible> installedBibles = Managers.get( Library.class ).getBibles();

        // An item counts as installed only if some installed Bible has the same identifier,
        // ignoring case, and a version at least as high; for example, installed version 3 against
        // server version 4 keeps the item listed as an update.
        for (BibleAppContentItem bibleAppContent : items)
        {
            boolean isInstalled = false;
            for (Bible installedBible : installedBibles)
            {
                if (installedBible.getIdentifier().equalsIgnoreCase(bibleAppContent.getId()) &&
                        installedBible.getVersion() >= bibleAppContent.getVersionNumber())
                {
                    isInstalled = true;
                    break;
                }
            }

            // Items that need a purchase or are marked discontinued are never listed here, even
            // when they are not installed.
            if (!isInstalled && !bibleAppContent.requiresPurchaseToDownload() && !bibleAppContent.isDiscontinued() )
            {
                nonInstalledBibles.add(bibleAppContent);
            }
        }

        adapter.setItems( nonInstalledBibles );
        // The click listener receives the bound BibleAppContentItem as object, so the cast matches
        // the adapter's item type.
        adapter.setOnItemClickListener( new BiblesAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick( int sectionIndex, int itemIndex, Object object )
            {
                downloadBible( (BibleAppContentItem)object );
            }
        } );
        setAdapter( adapter );

        hideLoadingIndicator();
    }

    /**
     * Starts the Bible download
     *
     * @param bible The Bible to download
     */
    private void downloadBible( final BibleAppContentItem bible )
    {
        // A non-cancelable dialog scaled 0 to 100 is captured by the callbacks below and dismissed
        // after installation or on error.
        final ProgressDialog _downloadProgressDialog = new ProgressDialog( getActivity() );
        _downloadProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
        _downloadProgressDialog.setMessage(getActivity().getString(R.string.preparing_to_download_bible_msg));
        _downloadProgressDialog.setIndeterminate( false );
        _downloadProgressDialog.setCancelable( false );
        _downloadProgressDialog.setMax( 100 );
        _downloadProgressDialog.show();
        // onStart sets the item name in the message, and onProgress sets the bar from the float
        // percentage truncated to int, so 42.9 becomes 42; onSuccess switches to an indeterminate
        // spinner while installing.
        Managers.get(LoginManager.class).getAppContentItemAsync(bible.getId(), new ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>()
        {
            @Override
            public void onStart(BibleAppContentItem result)
            {
                _downloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_bible_message_format, result.getName()));
            }

            @Override
            public void onProgress(BibleAppContentItem what, float percentage)
            {
                _downloadProgressDialog.setProgress((int)percentage);
            }

            @Override
            public void onSuccess(final BibleAppContentItem result)
            {
                _downloadProgressDialog.setMessage(getActivity().getString(R.string.installing_new_bible_format, result.getName()));
                _downloadProgressDialog.setProgress(100);
                _downloadProgressDialog.setIndeterminate(true);
                _downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                // Installation runs off the UI thread in doInBackground, and onPostExecute returns
                // to the UI thread to close the dialog and continue.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        AnalyticsTracker.Tracker().sendEventWithCategory( "available bibles", "download", result.getName(), 0L );
                        Managers.get(Library.class).installBible(result.getLocalFile());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        // The dialog is dismissed before the activity check, so it closes even
                        // when the screen is going away.
                        _downloadProgressDialog.dismiss();

                        if( getActivity() == null || getActivity().isFinishing() )
                            return;

                        // Reloading fetches the list again, and the newly installed Bible now
                        // passes the installed test and drops out.
                        load();

                        new AlertDialog.Builder( getActivity() )
                                .setTitle( getActivity().getString( R.string.change_bible_title ) )
                                .setMessage( getActivity().getString(R.string.set_this_bible_as_current, bible.getName()))
                                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Change the current Bible to the newly downloaded Bible
                                        Library library = Managers.get( Library.class );
                                        if( library != null )
                                        {
                                            // Looks the Bible up again by id, so selectBible gets
                                            // the library's installed Bible object rather than the
                                            // download item.
                                            selectBible(library.getBible( bible.getId() ) );
                                        }
                                    }
                                } )
                                .setNegativeButton(getActivity().getString(R.string.no), null )
                                .show();
                    }
                }.execute();
            }

            @Override
            public void onError(int errorCode, String errorMessage)
            {
                _downloadProgressDialog.dismiss();
                // The error message from the callback is shown as received.
                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
                        .setTitle( getActivity().getString( R.string.error_downloading_bible ) )
                        .setMessage( errorMessage )
                        .setIcon( android.R.drawable.ic_dialog_alert )
                        .setPositiveButton( getActivity().getString( R.string.ok ), null );
                builder.show();
            }
        } );
    }

    /**
     * Shows the loading indicator
     */
    public void showLoadingIndicator()
    {
        // The bar is added to the fragment's root view, cast to LinearLayout; if the view does not
        // exist yet, the bar is built but not attached.
        if( _loadingProgress == null )
        {
            _loadingProgress = new ProgressBar( getActivity(), null, android.R.attr.progressBarStyleLargeInverse);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            layoutParams.gravity = Gravity.CENTER;
            _loadingProgress.setLayoutParams( layoutParams );
            _loadingProgress.setIndeterminate((true));
            _loadingProgress.setVisibility((View.VISIBLE));

            if( getView() != null )
                ((LinearLayout)getView()).addView( _loadingProgress);
        }

        _loadingProgress.setVisibility((View.VISIBLE));
    }

    /**
     * Hides the loading indicator
     */
    public void hideLoadingIndicator()
    {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        if( _loadingProgress != null )
            _loadingProgress.setVisibility( View.INVISIBLE );
    }

    /**
     * Adapter class used to bind downloadable Bible data in the view
     */
    protected static class BiblesOnAvailableAdapter extends BiblesAdapter<BibleAppContentItem>
    {
        /**
         * Creates the adapter
         *
         * @param context The context
         */
        public BiblesOnAvailableAdapter( Context context )
        {
            super( context );
        }

        /**
         * Binds Bible data in the view
         *
         * @param holder The view holder
         * @param position The position corresponding to the Bible to bind in the view
         */
        @Override
        public void onBindViewHolder( BibleViewHolder holder, int position )
        {
            // The updated label shows when some version of this Bible is already installed, since
            // loadData lists an installed Bible only when its version is older.
            BibleAppContentItem bibleAppContent = getItem( position );
            boolean isInstalled = Managers.get( Library.class ).bibleInstalled( bibleAppContent.getId() );
            // The item's language code becomes a language name shown in the device's default
            // locale.
            Locale locale = new Locale(bibleAppContent.getLanguage());

            holder.titleTextView.setText( bibleAppContent.getName() );
            holder.translationTextView.setText( bibleAppContent.getTranslation() );
            holder.languageTextView.setText( locale.getDisplayLanguage() );
            holder.updatedTextView.setVisibility( isInstalled ? View.VISIBLE : View.GONE );
            holder.descriptionTextView.setText( bibleAppContent.getDescription() );
            holder.purchaseRequiredContainer.setVisibility( bibleAppContent.isPurchasable() ? View.VISIBLE : View.GONE );
            // Delete and select actions are hidden for downloadable items; tapping the row starts
            // the download instead.
            holder.deleteButton.setVisibility(View.GONE);
            holder.selectButton.setVisibility(View.GONE);

            // The image is set only for web URLs; otherwise the image view is not touched.
            if( NetworkUtils.isWebUrl( bibleAppContent.getLargeImageUrl() ) )
                holder.imageView.setImageURL(bibleAppContent.getLargeImageUrl());

            holder.setTag( bibleAppContent );
        }
    }

}
