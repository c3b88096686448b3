/*
 * Runs the Cast remote display and shows a text presentation and, on demand, a media presentation
 * on it. Every setter stores its arguments and forwards them only if the matching presentation
 * exists, so values set before the display is ready are replayed by onCreatePresentation. Once the
 * service is ready, each setMedia call replaces the media presentation. stopMedia clears the
 * stored item and dismisses it, and the remaining media methods delegate to it, returning 0 or
 * false when there is none.
 */
package com.jalrafen.audiobible.cast;

import android.view.Display;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import java.util.List;

public class PresentationService extends CastRemoteDisplayLocalService {
    private String _htmlPath;
    private List<String> _styleSheets;
    private String _title;
    private String _text;
    private String _textPosition;
    private TextPresentation _textPresentation;

    /**
     * Gates only setMedia; the text setters just check whether the text presentation exists.
     */
    private boolean _isReady;
    private MediaItem _media;
    private long _mediaStartTime;
    private String _mediaPlaceholderUrl;
    private MediaCastCallbacks _mediaCallbacks;
    private boolean _isMediaLive;
    private MediaPresentation _mediaPresentation;

    @Override
    public void onCreatePresentation(Display display) {
        // Show the text presentation and apply any pending state.
        createTextPresentation(display);

        // Replays text state stored before the display existed; null values are passed on as they
        // are.
        setHtmlPath(_htmlPath);
        setStyleSheets(_styleSheets);
        setText(_title, _text, _textPosition);

        _isReady = true;

        // setMedia builds the media presentation, so the live flag is applied after it, when there
        // is a presentation to receive it.
        if (_media != null) {
            setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
            setMediaIsLive(_isMediaLive);
        }
    }

    @Override
    public void onDismissPresentation() {
        // Both presentations are dismissed here. Media state is kept, so onCreatePresentation can
        // replay it when the display is created again.
        _isReady = false;
        // Dismissing the media presentation releases its player.
        dismissMediaPresentation();
        dismissTextPresentation();
    }

    public void setHtmlPath(String path) {
        _htmlPath = path;
        if (_textPresentation != null) {
            _textPresentation.setHtmlPath(_htmlPath);
        }
    }

    public void setStyleSheets(List<String> styleSheets) {
        _styleSheets = styleSheets;
        if (_textPresentation != null) {
            _textPresentation.setStyleSheets(_styleSheets);
        }
    }

    public void setText(String title, String text, String position) {
        _title = title;
        _text = text;
        _textPosition = position;
        if (_textPresentation != null) {
            _textPresentation.setText(title, text, position);
        }
    }

    public void setMedia(MediaItem media, long startTime, String placeHolderUrl, MediaCastCallbacks callbacks) {
        _media = media;
        _mediaStartTime = startTime;
        _mediaPlaceholderUrl = placeHolderUrl;
        _mediaCallbacks = callbacks;

        // While ready, every call dismisses the previous media presentation and builds a new one,
        // so no player state carries over between items.
        if (_isReady) {
            createMediaPresentation(getCastRemoteDisplay());
            _mediaPresentation.setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
        }
    }

    public void setMediaIsLive(boolean isLive) {
        _isMediaLive = isLive;
        if (_mediaPresentation != null) {
            _mediaPresentation.setMediaIsLive(_isMediaLive);
        }
    }

    public void playMedia() {
        if (_mediaPresentation != null) {
            _mediaPresentation.playMedia();
        }
    }

    public void pauseMedia() {
        if (_mediaPresentation != null) {
            _mediaPresentation.pauseMedia();
        }
    }

    public void stopMedia() {
        // The placeholder URL and live flag are kept; clearing the item is what stops
        // onCreatePresentation from replaying it.
        _media = null;
        _mediaStartTime = 0;
        _mediaCallbacks = null;

        dismissMediaPresentation();
    }

    public long getMediaDuration() {
        return _mediaPresentation != null
            ? _mediaPresentation.getDuration()
            : 0;
    }

    public long getMediaPosition() {
        return _mediaPresentation != null
            ? _mediaPresentation.getCurrentPosition()
            : 0;
    }

    public void setMediaPosition(long millis) {
        if (_mediaPresentation != null) {
            _mediaPresentation.setPosition(millis);
        }
    }

    public boolean hasClosedCaption() {
        return _mediaPresentation != null && _mediaPresentation.hasClosedCaption();
    }

    public boolean isClosedCaptionEnabled() {
        return _mediaPresentation != null && _mediaPresentation.isClosedCaptionEnabled();
    }

    public void setClosedCaptionEnabled(boolean isEnabled) {
        if (_mediaPresentation != null) {
            _mediaPresentation.setClosedCaptionEnabled(isEnabled);
        }
    }

    private void createTextPresentation(Display display) {
        // Only one presentation can be shown at a time.
        dismissTextPresentation();

        _textPresentation = new TextPresentation(this, display);
        _textPresentation.show();
    }

    private void dismissTextPresentation() {
        if (_textPresentation != null) {
            _textPresentation.dismiss();
            _textPresentation = null;
        }
    }

    private void createMediaPresentation(Display display) {
        // Only one presentation can be shown at a time.
        dismissMediaPresentation();

        _mediaPresentation = new MediaPresentation(this, display);
        _mediaPresentation.show();
    }

    private void dismissMediaPresentation() {
        if (_mediaPresentation != null) {
            // Setting the field to null makes the delegating methods fall back to their defaults.
            _mediaPresentation.dismiss();
            _mediaPresentation = null;
        }
    }
}
