/*
 * Mirrors app content (an HTML page, style sheets, text and one media item) onto a Cast device
 * through a remote display presentation service. Each setter stores its values in fields and
 * forwards them only while a presentation service is held. Values set before a session starts are
 * therefore replayed once the remote display session begins. While no session exists, playback
 * controls do nothing and queries return 0 or false. The media router is created lazily, on the
 * first call to isCasting or startCasting.
 */
package com.jalrafen.audiobible.cast;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.IManager;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class CastManager implements IManager
{
	/**
	 * Application context, used for the Play Services check, the media router, starting the
	 * service and reading the cast app id string.
	 */
	private final Context _context;
	private MediaRouter _mediaRouter;
	/**
	 * Non-null only from onRemoteDisplaySessionStarted until stopCasting, so every forwarding
	 * method checks it for null first.
	 */
	private PresentationService _presentationService;
	/**
	 * Cached content that is replayed into each new session; stopCasting keeps it, so the next
	 * session shows the same content.
	 */
	private String _htmlPath, _title, _text, _textPosition, _mediaPlaceholderUrl;
	private MediaItem _media;
	private long _mediaStartTime;
	private MediaCastCallbacks _mediaCallbacks;
	private boolean _isMediaLive;
	private List<String> _styleSheets;

	public CastManager(Context applicationContext)
	{
		_context = applicationContext;
	}


	@Override
	public void initialize()
	{
	}

	@Override
	public void postInitialize()
	{
	}

	@Override
	public boolean isInitialized()
	{
		return true;
	}

	@Override
	public void doUpdate()
	{
	}

	@Override
	public void shutdown()
	{
	}

	/**
	 * Support depends only on Google Play Services; any result other than SUCCESS counts as
	 * unsupported.
	 */
	public boolean isCastingSupported()
	{
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(_context);
		return (resultCode == ConnectionResult.SUCCESS);
	}

	public boolean isCasting()
	{
		checkMediaRouter();
		// Counts as casting when the selected route is neither the device's default route nor a
		// Bluetooth route.
		return !_mediaRouter.getSelectedRoute().isDefault() && !_mediaRouter.getSelectedRoute().isBluetooth();
	}

	public void startCasting(CastDevice device, Activity parent)
	{
		checkMediaRouter();

		// Tapping the service notification reopens an activity of the parent's own class.
		Intent intent = new Intent(parent, parent.getClass());
		PendingIntent notificationPendingIntent;
		// From API 23 on the notification intent is created immutable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			notificationPendingIntent = PendingIntent.getActivity(parent, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			notificationPendingIntent = PendingIntent.getActivity(parent, 0, intent, 0);
		}

		Class<PresentationService> presentationClass = PresentationService.class;
		CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings.Builder().setNotificationPendingIntent(notificationPendingIntent).build();

		// The service instance is not returned here; it arrives later through
		// onRemoteDisplaySessionStarted.
		CastRemoteDisplayLocalService.startService(_context, presentationClass, _context.getString(R.string.google_cast_id), device, settings, new CastRemoteDisplayLocalService.Callbacks()
		{
			@Override
			public void onServiceCreated(CastRemoteDisplayLocalService service)
			{
			}

			@Override
			public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service)
			{
				// Replays the cached state in a fixed order: HTML path, then style sheets, then
				// text, then media.
				_presentationService = (PresentationService)service;
				setHtmlPath(_htmlPath);
				setStyleSheets(_styleSheets);
				setText(_title, _text, _textPosition);

				// The live flag is replayed only together with media, so it has no effect while no
				// media is cached.
				if (_media != null)
				{
					setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
					setMediaIsLive(_isMediaLive);
				}
			}

			@Override
			public void onRemoteDisplaySessionError(Status status)
			{
			}

			@Override
			public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service)
			{
			}

			@Override
			public void onRemoteDisplayMuteStateChanged(boolean muted)
			{
			}
		});
	}

	public void stopCasting()
	{
		CastRemoteDisplayLocalService.stopService();
		// After this, setters only cache their values until startCasting runs again and a new
		// session starts.
		_presentationService = null;
	}

	public void setHtmlPath(String htmlPath)
	{
		_htmlPath = htmlPath;
		if (_presentationService != null)
		{
			_presentationService.setHtmlPath(_htmlPath);
		}
	}

	public void setStyleSheets(List<String> styleSheets)
	{
		_styleSheets = styleSheets;
		if (_presentationService != null)
		{
			_presentationService.setStyleSheets(_styleSheets);
		}
	}

	public void setText(String title, String text, String textPosition)
	{
		_title = title;
		_text = text;
		_textPosition = textPosition;
		if (_presentationService != null)
		{
			_presentationService.setText(_title, _text, _textPosition);
		}
	}

	public void setMedia(MediaItem mediaItem, long startTime, String placeholderUrl, MediaCastCallbacks mediaCallbacks)
	{
		_media = mediaItem;
		_mediaStartTime = startTime;
		_mediaPlaceholderUrl = placeholderUrl;
		_mediaCallbacks = mediaCallbacks;
		if (_presentationService != null)
		{
			// The callbacks object is handed to the service together with the media item.
			_presentationService.setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
		}
	}

	public void setMediaIsLive(boolean isMediaLive)
	{
		_isMediaLive = isMediaLive;
		if (_presentationService != null)
		{
			_presentationService.setMediaIsLive(_isMediaLive);
		}
	}

	public void playMedia()
	{
		if (_presentationService != null)
		{
			_presentationService.playMedia();
		}
	}

	public void pauseMedia()
	{
		if (_presentationService != null)
		{
			_presentationService.pauseMedia();
		}
	}

	public void stopMedia()
	{
		// Clearing the media stops a later session start from replaying it. The placeholder URL
		// and live flag stay cached, but they are replayed only when media is set.
		_media = null;
		_mediaStartTime = 0;
		_mediaCallbacks = null;
		if (_presentationService != null)
		{
			_presentationService.stopMedia();
		}
	}

	public long getMediaDuration()
	{
		if (_presentationService != null)
		{
			return _presentationService.getMediaDuration();
		}
		// 0 when no session exists, for example before the first session start or after
		// stopCasting.
		return 0;
	}

	public long getMediaPosition()
	{
		if (_presentationService != null)
		{
			return _presentationService.getMediaPosition();
		}
		return 0;
	}

	public void setMediaPosition(long position)
	{
		if (_presentationService != null)
		{
			_presentationService.setMediaPosition(position);
		}
	}

	public boolean hasClosedCaption()
	{
		// Returns false when no session exists.
		return (_presentationService != null && _presentationService.hasClosedCaption());
	}

	public boolean isClosedCaptionEnabled()
	{
		return (_presentationService != null && _presentationService.isClosedCaptionEnabled());
	}

	public void setClosedCaptionEnabled(boolean closedCaptionEnabled)
	{
		if (_presentationService != null)
		{
			_presentationService.setClosedCaptionEnabled(closedCaptionEnabled);
		}
	}

	/**
	 * Registered with the router in checkMediaRouter. Each override only calls the base
	 * implementation.
	 */
	private final MediaRouter.Callback _mediaRouterCallback = new MediaRouter.Callback()
	{
		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route)
		{
			super.onRouteSelected(router, route);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason)
		{
			super.onRouteUnselected(router, route, reason);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route)
		{
			super.onRouteUnselected(router, route);
		}
	};

	private void checkMediaRouter()
	{
		// The router and its callback registration are created once, on the first call, and reused
		// after that.
		if (_mediaRouter == null)
		{
			// Configure Android media router to support using Cast.
			MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845")).build();
			_mediaRouter = MediaRouter.getInstance(_context);
			_mediaRouter.addCallback(mediaRouteSelector, _mediaRouterCallback);
		}
	}
}
