/*
 * Connects a screen that lists external resources to playback, downloads and app-wide events, and
 * reports the results back through an IResourceUpdater. The constructor registers a local
 * broadcast receiver and asks the billing manager to refresh prices. start re-registers the
 * receiver and connects the audio service, and stop undoes both, so the owner pairs these two
 * calls with its own lifecycle. openContent picks audio, video or eBook handling by resource type.
 * Audio state comes back through the IAudioServiceHelper callbacks, which save each track's
 * playback position under a per-resource settings key before passing the command to the updater.
 */
package com.jalrafen.audiobible.data.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This instance is the audio service listener itself: the AudioServiceHelper is built with it, and
 * start hands it to Connect again.
 */
public class ResourceActivityHelper implements AudioServiceHelper.IAudioServiceHelper
{
    /**
     * Package tag for audio loaded through this helper; onAudioServiceCommand saves positions only
     * for commands whose package name matches it, ignoring case.
     */
    public static final String AUDIO_TYPE = "resourceAudio";

    /**
     * Creates the logger lazily on first use, keyed by the runtime class, so subclasses log under
     * their own name.
     */
    protected Logger getLogger()
    {
        if( _logger == null )
        {
            _logger = LoggerFactory.getLogger( getClass() );
        }

        return _logger;
    }
    private Logger _logger;

	private final AudioServiceHelper _audioServiceHelper;
    private final IResourceUpdater _updater;
    private final Context _context;


    /**
     * The receiver is already registered here, so a start call right after construction finds the
     * field set and registers nothing a second time.
     */
    public ResourceActivityHelper( IResourceUpdater updater, Context ctx )
    {
        _updater = updater;
        _context = ctx;
        _audioServiceHelper = new AudioServiceHelper( this, AUDIO_TYPE );

        initBroadcastReceiver();

        // The billing manager may be null, in which case the price refresh is skipped.
        final BillingManager mgr = BillingManager.manager();
        if ( mgr != null )
            mgr.refreshPrices( false );
	}


    /**
     * The null check keeps repeated start calls from registering the receiver again. One receiver
     * instance is registered under six filters, and the single unregister call in stop removes all
     * of those registrations.
     */
    private void initBroadcastReceiver()
    {
        if ( _localBroadcastReceiver == null )
        {
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance( _context );

            // update after resources are loaded
            bm.registerReceiver( _localBroadcastReceiver, new IntentFilter( "resourcesLoaded" ) );

            // billing events
            bm.registerReceiver( _localBroadcastReceiver, new IntentFilter( "BillingPricesUpdated" ) );
            bm.registerReceiver( _localBroadcastReceiver, new IntentFilter( "BillingProductRestoredNotification" ) );
            bm.registerReceiver( _localBroadcastReceiver, new IntentFilter( "BillingProductPurchasedNotification" ) );
            bm.registerReceiver( _localBroadcastReceiver, new IntentFilter( "BillingPurchasesReset" ) );

            // log in events
            bm.registerReceiver( _localBroadcastReceiver, new IntentFilter( "UserloggedInNotification" ) );
        }
    }


    /**
     * Setting the field back to null lets a later start register a fresh receiver.
     */
    public void stop()
    {
        if ( _localBroadcastReceiver != null )
        {
            LocalBroadcastManager.getInstance( _context ).unregisterReceiver( _localBroadcastReceiver );
            _localBroadcastReceiver = null;
        }

        if ( _audioServiceHelper != null && _context != null )
            _audioServiceHelper.Disconnect( _context );
    }

	
    public void start()
    {
        initBroadcastReceiver();

        if ( _context != null && _audioServiceHelper != null )
            _audioServiceHelper.Connect( _context, this );
    }


	/**
	 * Asks for confirmation first. Only the downloaded local file is removed; the resource entry
	 * itself stays, and the updater's onLoad runs whether or not there was a file to delete.
	 */
	public void deleteResource( final ExternalResource resource, final Activity activity )
	{
        new AlertDialog.Builder( activity )
        .setTitle( "Delete Item" )
        .setMessage(String.format("Do you to want delete %s?", resource.getName()))
        .setPositiveButton( "Delete", ( dialog, which ) ->
        {
            if( resource.getContent().isDownloaded() )
            {
                // stop audio if the track is currently playing
                if( _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying(resource.getId() ) )
                {
                    _audioServiceHelper.stopPlaying();
                }
                // The result of delete is not checked; onLoad runs either way.
                new File( resource.getContent().getLocalFilePath() ).delete();
            }

            if( _updater != null )
            {
                _updater.onLoad();
            }
        }
        )
        .setNegativeButton( activity.getString( R.string.cancel ), null )
        .show();
    }


    /**
     * Shows a non-cancelable horizontal progress dialog scaled from 0 to 100 and hands the
     * download to the ResourceManager. The callbacks update that dialog, and both onSuccess and
     * onError dismiss it before the updater hears anything.
     */
    public void downloadResource( final ExternalResource resource, final Activity activity )
    {
        final ProgressDialog _downloadProgressDialog = new ProgressDialog(activity);
        _downloadProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
        _downloadProgressDialog.setMessage( "Preparing download." );
        _downloadProgressDialog.setIndeterminate( false );
        _downloadProgressDialog.setCancelable( false );
        _downloadProgressDialog.setMax( 100 );
        _downloadProgressDialog.show();

        Managers.get( ResourceManager.class )
                .downloadResourceContent( resource, new ManagerHelper.CallbackUIWithProgressAndResult<ExternalResource>()
                {
                    @Override
                    public void onStart( ExternalResource resource ){
                        _downloadProgressDialog.setMessage( activity.getString( R.string.downloading_bible_message_format, resource.getName() ) );
                    }

                    @Override
                    public void onProgress( ExternalResource object, float progress ){
                        // The float progress is truncated to an int against the dialog maximum of
                        // 100; for example, 42.9 shows as 42.
                        _downloadProgressDialog.setProgress( (int) progress );
                    }

                    @Override
                    public void onSuccess( ExternalResource result )
                    {
                        _downloadProgressDialog.dismiss();

                        if ( _updater != null )
                            _updater.onResourceDownloaded( result );
                    }

                    @Override
                    public void onError( final int nErrorCode, final String error )
                    {
                        _downloadProgressDialog.dismiss();

                        // The updater's onResourceDownloadError is held back until the user taps
                        // OK on this alert. It receives the resource passed to downloadResource,
                        // because the error callback carries no resource.
                        new AlertDialog.Builder( activity )
                                .setTitle( activity.getString( R.string.error_downloading_bible ) )
                                .setMessage( error )
                                .setIcon( android.R.drawable.ic_dialog_alert )
                                .setPositiveButton( activity.getString( R.string.ok ), ( dialog, which ) ->
                                {
                                    if ( _updater != null )
                                        _updater.onResourceDownloadError( resource, nErrorCode, error );

                                } )
                                .show();
                    }
                } );
    }


	/**
	 * Types are matched exactly and case-sensitively, so any other value, such as "audio", does
	 * nothing.
	 */
	public void openContent( final ExternalResource resource, Product product, Activity activity )
	{
		switch( resource.getResourceType() )
		{
			case "Audio": playAudio( resource ); break;
			case "Video": playVideo( resource, product, activity); break;
			case "eBook": openEBook( resource, activity );break;
		}
	}


	private void playVideo( final ExternalResource resource, final Product product, final Activity activity )
	{
		ExternalResource.ContentLink content = resource.getContent();
		// A non-empty streaming link wins over the local file. It is resolved through the
		// ResourceManager for the given product; if that lookup fails, the error is swallowed and
		// no video opens.
		if( content.getStreamingLink().length() > 0 )
		{
			// streaming link
            ResourceManager.manager().getStreamingLink( product, resource, new ManagerHelper.CallbackUIWithResult<String>()
            {
                @Override
                public void onSuccess( String result ) {
                    _playVideo( result, resource, product, activity );
                }

                @Override
                public void onError( int nErrorCode, String error ) {}
            });
		}
		else
		{
			// local file
			_playVideo( content.getLocalFilePath(), resource, product, activity );
		}
	}

	/**
	 * Passes the resource id as startTimeKey and adds the rental SKU only for rented products. The
	 * analytics event is labeled "stream" even when a local file is played.
	 */
	private void _playVideo( String videoUrl, ExternalResource resource, Product product, Activity activity )
	{
		Intent intent = new Intent(activity, MediaPlayerActivity.class);
		intent.putExtra("videoURL", videoUrl);
		intent.putExtra("startTimeKey", resource.getId());
		intent.putExtra( "mediaTitle", resource.getName());
		if( product.isRented() )
		{
			intent.putExtra( "rentalId", product.getRentalSku() );
		}
		if( resource.getArtwork() != null )
		{
			intent.putExtra( "placeHolderImageURL", resource.getArtwork().getDownloadLink() );
		}
		activity.startActivity( intent );

		AnalyticsTracker.Tracker().sendEventWithCategory( "media", "stream", resource.getName(), 0L );
	}


	/**
	 * Shares the local file through a FileProvider whose authority is the application's package
	 * name plus ".fileprovider", and grants the chosen reader read permission on that URI. Any
	 * exception in this block, including a path the provider does not cover, leads to the offer to
	 * install an eBook reader.
	 */
	private void openEBook( ExternalResource resource, final Activity activity )
	{
		try
		{
            Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri localUri = FileProvider.getUriForFile( _context,
						String.format("%s.fileprovider", BibleApplication.getContext().getPackageName() ),
						new File( resource.getContent().getLocalFilePath() ) );
			intent.setDataAndType( localUri, resource.getContent().getMimeType());
			intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			activity.startActivity( Intent.createChooser( intent, "Choose an eBook reader..." ) );

			AnalyticsTracker.Tracker().sendEventWithCategory( "media", "read", resource.getName(), 0L );
		}
		catch( Exception e )
		{
			new AlertDialog.Builder( activity )
					.setTitle( "eBook reader not found" )
					.setMessage( "You need to install an eBook reader (like FBReader) to view this content.\n" +
							"Would you like to install a reader now?" )
					.setPositiveButton( "Yes", ( dialogInterface, i )->{

						try
						{
							// Searches the device's app store through a market URI; if no app can
							// handle it, the exception is ignored.
							Intent marketIntent = new Intent( Intent.ACTION_VIEW )
									.setData( Uri.parse( "market://search?q=ebook%20reader%20app" ) );
							activity.startActivity( marketIntent );
						}
						catch( Exception anf )
						{
							// no store available; ignore
						}
					} )
					.setNegativeButton( "No",  null )
					.create()
					.show();
		}
	}


	/**
	 * Pauses whatever is playing, loads this resource's local file, and, only if the load
	 * succeeds, plays from the position saved under the resource's settings key.
	 */
	public void playAudio( final ExternalResource resource )
	{
		if( _audioServiceHelper != null )
		{
			// stop current audio playback (pause it)
            if( _audioServiceHelper.isPlaying() )
            {
                _audioServiceHelper.pausePlaying();
            }

            // A resource with source "library" and id "42" uses the key "library_42". The same key
            // is given to load, and the service sends it back to onAudioServiceCommand, where
            // positions are saved.
            String userSettingsName = String.format("%s_%s", resource.getSource(), resource.getId() );
            if ( _audioServiceHelper.load( resource.getContent().getLocalFilePath(),
                                           resource.getId(),
                                           userSettingsName,
                                           "media player",
                                           resource.getName(),
                                           null,
                                           true) ) {

                // Defaults to 0, so a track never played, or one reset after finishing, starts at
                // the beginning.
                int nCurrentPosition = UserSettings.getInt( userSettingsName, 0 );
                _audioServiceHelper.play(nCurrentPosition, resource.getName());
                AnalyticsTracker.Tracker().sendEventWithCategory("media", "play", resource.getName(), 0L);
            }
		}
	}


    /**
     * Uses pause(true) instead of pausePlaying, and acts on whatever track is playing, not on a
     * particular resource.
     */
    public void stopAudio()
    {
        if( _audioServiceHelper != null )
        {
            if( _audioServiceHelper.isPlaying() )
            {
                _audioServiceHelper.pause( true );
            }
        }
    }


    /**
     * Pauses only when the given resource's track is the one loaded; the loaded check does not
     * require it to be playing.
     */
    public void stopAudio( final ExternalResource resource )
    {
        if( _audioServiceHelper != null )
        {
            // stop current audio playback (pause it)
            if( _audioServiceHelper.isMyAudioLoaded( resource.getId() ) )
            {
                _audioServiceHelper.pausePlaying();
            }
        }
    }


	/**
	 * False when there is no helper; otherwise true only while this resource's id is the audio
	 * that is playing.
	 */
	public boolean isPlaying( ExternalResource resource)
    {
        return ( _audioServiceHelper != null && _audioServiceHelper.isMyAudioPlaying( resource.getId() ) );
    }


    //region - Audio Service Commands / AudioServiceHelper.IAudioServiceHelper interface methods
    @Override
    public void onAudioServiceConnected()
    {
        // synchronize the activity UI with any current/global audio service status and commands
        if ( _updater != null )
            _updater.onAudioServiceConnected();
    }


    /**
     * The updater has no disconnected callback, so nothing is forwarded here.
     */
    @Override
    public void onAudioServiceDisconnected()
    {
        // nothing to do here
    }


    /*
        handle incoming audio service commands
     */
    @Override
    public void onAudioServiceCommand( String action, String packageName, String trackName, String audioId, String userSettingsName, int nLastPosition )
	{
		// pass the message on to the activity if possible
		if ( _updater != null )
        {
            // update user settings
            if (packageName.equalsIgnoreCase(AUDIO_TYPE) && (userSettingsName != null && userSettingsName.length() > 0)
                && (action.equalsIgnoreCase("audioPause")
                    || action.equalsIgnoreCase("audioPaused")
                    || action.equalsIgnoreCase("audioStop")
                    || action.equalsIgnoreCase("audioStopping")
                    || action.equalsIgnoreCase("audioFinished"))) {
                // Finishing resets the saved position to 0 so the next playAudio starts over; the
                // pause and stop variants store the last position the service reported. Saving
                // needs the AUDIO_TYPE package tag and a non-empty settings key. Nothing is saved
                // or forwarded when there is no updater.
                if (action.equalsIgnoreCase("audioFinished"))
                    UserSettings.setInt(userSettingsName, 0);
                else
                    UserSettings.setInt(userSettingsName, nLastPosition);
            }

            // Every command reaches the updater, including those from other packages and those
            // that were not saved.
            _updater.onAudioCommand( action, packageName, trackName, audioId );
		}
	}


    /**
     * Returns 0 when there is no helper.
     */
    public int getMediaDuration()
    {
        if ( _audioServiceHelper != null )
            return _audioServiceHelper.getDuration();

        return 0;
    }


    /**
     * Returns 0 when there is no helper.
     */
    public int getMediaCurrentPosition()
    {
        if ( _audioServiceHelper != null )
            return _audioServiceHelper.getCurrentPosition();

        return 0;
    }


    public void setMediaCurrentPosition( int nPosition )
    {
        if ( _audioServiceHelper != null )
            _audioServiceHelper.setCurrentPosition( nPosition );
    }


    /*
        return the mediaId of the loaded audio stream
     */
    public String getMediaId()
    {
        // Returns null when there is no helper.
        if ( _audioServiceHelper != null )
            return _audioServiceHelper.getCurrentAudioID();

        return null;
    }
	//endregion


    //region - Local Broadcast Receiver
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Turns app-wide local broadcasts into updater calls: a finished resource load triggers
     * onLoad, and billing or login events trigger onRefresh. Any other action falls through the
     * switch and is ignored.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context ctx, Intent intent )
        {
            String action = intent.getAction();
            switch ( action )
            {
                case "resourcesLoaded":
                    if ( _updater != null )
                        _updater.onLoad();
                    break;

                case "BillingPricesUpdated":
                case "BillingProductRestoredNotification":
                case "BillingProductPurchasedNotification":
                case "BillingPurchasesReset":
                case "UserloggedInNotification":
                    // The action is logged even when there is no updater to refresh.
                    getLogger().info( String.format( "updating items: %s", action ) );
                    if ( _updater != null )
                        _updater.onRefresh();
                    break;
            }
        }
    }
    //endregion
}
