package com.jalrafen.audiobible.data.resources;

import com.jalrafen.resourcelib.ExternalResource;

/**
 * Callbacks from ResourceActivityHelper to the screen that owns it; the helper checks for a null
 * updater before every call, so an implementation is optional.
 */
public interface IResourceUpdater
{
    // delegate to inform the updater of a load
    //
    void onLoad();

    // delegate to inform the updater of a refresh
    void onRefresh();

    // delegate to inform that a resource has been downloaded
    //
    void onResourceDownloaded( ExternalResource resource );

    // delegate to inform that a resource download error has occurred
    //
    void onResourceDownloadError( ExternalResource resource, int nErrorCode, String error );

    // delegate to inform tha audio service is ready
    //
    void onAudioServiceConnected();
    // delegate to process audio service commands
    void onAudioCommand( String action, String packageName, String trackName, String audioID );
}
