/*
 * Abstract base for a push-message provider that is created by reflection from a class name, plus
 * static helpers that turn message data into a system notification and read it back from the
 * launching intent. A caller creates a subclass with createProvider, registers a
 * MessageProviderEvents listener, and then calls initialize. initialize stores the context
 * statically and then delegates to the subclass's _initialize. Subclasses report back through the
 * protected notify methods, which do nothing while no listener is set. sendNotification puts the
 * data map into an intent for InitActivity, and getNotificationData recovers that map when the
 * activity starts.
 */
package com.jalrafen.audiobible.messaging;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.app.BibleApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FSMessageProvider 
{
	public static class MessageProviderException extends Exception
	{
		public MessageProviderException(String sMessage)
		{
			this(sMessage, null);
		}
		
		public MessageProviderException(String sMessage, Exception ex)
		{
			super(sMessage, ex);
		}
	}

	/**
	 * Action set by sendNotification; for it, getNotificationData reads one serialized map stored
	 * under REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY.
	 */
	public static final String REMOTE_NOTIFICATION_INTENT_ACTION = "remoteNotification";
	public static final String REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY  = "notificationData";
	/**
	 * The other recognized action; its data is rebuilt from the intent's individual extras instead
	 * of a single serialized map.
	 */
	public static final String REMOTE_MESSAGE_OPEN_ACTIVITY = "REMOTE_MESSAGE_OPEN_ACTIVITY";
	/**
	 * Used both to create the channel and to build each notification on Android O and later, so
	 * the two uses must match.
	 */
	private static final String CHANNEL_ID = "notifications_channel";

	private static final Logger _logger = LoggerFactory.getLogger(FSMessageProvider.class);

	private MessageProviderEvents _eventSync;
	
	protected static FSMessageProvider _instance;
	public static FSMessageProvider getProvider()
	{
		return _instance;
	}

	protected static Logger getLogger() 
	{
		return _logger;
	}

	public static FSMessageProvider createProvider(String sClassName) throws MessageProviderException 
	{		
		try
		{
			// Requires a public no-argument constructor. Any failure, such as an unknown class, a
			// class that is not a provider, or an instantiation error, is logged and rethrown
			// wrapped in MessageProviderException.
			Class c = Class.forName(sClassName);
			return (FSMessageProvider) c.newInstance();
		}
		catch(Exception ex)
		{
			getLogger().error("createProvider: " + ex.getLocalizedMessage());
			throw new MessageProviderException("Error creating message provider", ex);
		}
	}
	
	private static Context _context;
	public static Context getContext()
	{
		return _context;
	}
	
	public FSMessageProvider() 
	{
	}

	public boolean initialize(Context context)
	{
		// The context is held in a static field, so all provider instances share it and each
		// initialize call replaces it.
		_context = context;
		return _initialize();
	}
	
	public abstract void shutdown();
	protected abstract boolean _initialize();
	
	public void setEventSync(MessageProviderEvents eventSync)
	{
		_eventSync = eventSync;
	}
	
	protected void notifyProviderInitialized()
	{
		// Each notify method forwards only when a listener is set; events raised before
		// setEventSync are dropped.
		if(_eventSync != null)
		{
			_eventSync.onProviderInitialized(this);
		}
	}
	
	protected void notifyProviderError(final String sError)
	{
		if(_eventSync != null)
		{
			_eventSync.onProviderError(this, sError);
		}
	}
	
	protected void notifyProviderDeviceTokenRefreshed(final String sToken, final boolean bNewToken)
	{
		if(_eventSync != null)
		{
			_eventSync.onProviderDeviceTokenRefreshed(this, sToken, bNewToken);
		}
	}
	
	protected void notifyProviderMessageReceived(final Map<String, String> message)
	{
		if(_eventSync != null)
		{
			_eventSync.onProviderMessageReceived(this, message);
		}
	}

	public abstract void onMessage(final Map<String, String> message);
	public abstract void OnTokenUpdated(final String sToken);
	public abstract void OnRegistrationError(final String sErrorDetail);
	
	public abstract String getToken();
	
	public abstract void applicationEnteredForeground();
	public abstract void applicationEnteredBackground();

	public static boolean isRemoteNotification(Intent intent) 
	{
		boolean bRet = false;

		// A null action gives false instead of throwing.
		String sAction = intent.getAction();
		if(sAction != null)
		{
			if(sAction.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) ||
                    sAction.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION))
			{
				bRet = true;
				getLogger().info("isRemoteNotification = true");
			}
		}

		return bRet;
	}

	public static HashMap<String, String> getNotificationData(Intent intent)
	{
		HashMap<String, String> data = null;
		// Precondition: the intent must have an action, because a null action throws here; call
		// isRemoteNotification first.
		String action = intent.getAction();
		if(action.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY) ||
			action.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION))
		{
			if(action.equalsIgnoreCase(REMOTE_MESSAGE_OPEN_ACTIVITY))
			{
				// Handle user launching application with a notification.
				data = new HashMap<>();
				getLogger().info("Remote notification received from activity intent filter.");
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
				    Set<String> keys = bundle.keySet();
				    for (String key : keys)
				    {
						// Every extra is read with getString, so an extra that is not a string is
						// stored as a null value.
						String sValue = bundle.getString(key);
						data.put(key, sValue);
				    }
				}
			}
			else if(action.equalsIgnoreCase(REMOTE_NOTIFICATION_INTENT_ACTION))
			{
				try 
				{

					getLogger().info("Remote notification received");
					// Any failure, such as an extra of the wrong type, leaves data null; an action
					// not matched above also returns null.
					data = (HashMap<String, String>)intent.getSerializableExtra(REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY);
				} 
				catch (Exception e) 
				{
					data = null;
				}
			}
		}

		return data;
	}

	/**
	 * Runs on every sendNotification; creating an existing channel id again only updates its name
	 * and description, not settings the user changed.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void createChannel(Context context)
	{
		// create android channel
		NotificationChannel mChannel;
		// Get a reference to the NotificationManager:
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null)
		{
			CharSequence name = "Notifications";
			String description = "Application Notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

			// Configure the notification channel.
			mChannel.setDescription(description);
			mChannel.setShowBadge(false);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(mChannel);
		}
	}


	public static Bitmap drawableToBitmap(Drawable drawable) 
	{
		Bitmap bitmap;

		if (drawable == null) 
		{
			// Don't do anything without a proper drawable
			return null;
		} 
		else if (drawable instanceof BitmapDrawable) 
		{
			return ((BitmapDrawable) drawable).getBitmap();
		} 
		else
		{
			// Create Bitmap object out of the drawable
			int nWidth = drawable.getIntrinsicWidth();
			// Drawables with no intrinsic size (a plain color reports -1) are drawn at 1x1 so that
			// createBitmap never gets a zero or negative size.
			if(nWidth <= 0)
			{
				nWidth = 1;
			}

			int nHeight = drawable.getIntrinsicHeight();
			if(nHeight <= 0)
			{
				nHeight = 1;
			}
			bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	public static void sendNotification(Context context, HashMap<String, String> data) 
	{
		// With a fixed id, each new notification replaces the one already shown instead of
		// stacking.
		int nNotificationId = 1492;
		NotificationManager notificationManager = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			createChannel(context);
		}

		String sTitle = data.get("title");
		String sBody = data.get("body");
		String sIcon = data.get("icon");
		String sSound = data.get("sound");

		getLogger().debug("Message Notification title: " + sTitle);
		getLogger().debug("Message Notification body: " + sBody);
		getLogger().debug("Message Notification icon: " + sIcon);
		getLogger().debug("Message Notification sound: " + sSound);

		Resources res = context.getResources();
		// The icon name is resolved as a drawable in the app package; for example, icon "ic_news"
		// looks up "<package>:drawable/ic_news". A null or unknown name gives 0, which falls back
		// to the launcher icon.
		int nId = res.getIdentifier(BibleApplication.getContext().getPackageName() + ":drawable/" + sIcon, null, null);
		if(nId == 0)
		{
			nId = R.mipmap.ic_launcher;
		}

		Intent intent = new Intent(context, InitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(REMOTE_NOTIFICATION_INTENT_ACTION);
		intent.putExtra(REMOTE_NOTIFICATION_INTENT_EXTRAS_KEY, data);
		PendingIntent pendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Request code 0 with FLAG_UPDATE_CURRENT means each new notification's intent
			// replaces the previous extras, and FLAG_ONE_SHOT lets it fire once. FLAG_IMMUTABLE is
			// added only from API 23, where it exists.
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else
		{
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Uri uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// A sound name becomes the literal path "/res/raw/<name>"; a null or empty name keeps the
		// default notification sound.
		if(sSound != null && !sSound.isEmpty())
		{
			try
			{
				String sSoundPath = "/res/raw/" +  sSound;
				uriSound = Uri.parse(sSoundPath);
			}
			catch(Exception ex)
			{

				getLogger().error("Error creating sound link: " + sSound, ex);
			}

		}

		Drawable d = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
		Bitmap largeIcon = drawableToBitmap(d);

		NotificationCompat.Builder notificationBuilder = null;
		// On Android O and later, the channel's settings decide sound and lights; setSound and
		// setLights take effect only on older versions.
		notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setLargeIcon(largeIcon)
				.setSmallIcon(nId)
				.setContentTitle(sTitle)
				.setContentText(sBody)
				.setAutoCancel(true)
				.setLights(Color.BLUE, 1, 1)
				.setSound(uriSound)
				.setContentIntent(pendingIntent)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(sBody));

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(nNotificationId, notificationBuilder.build());
	}
	
	/**
	 * Listener for provider events; each method receives the provider that raised the event.
	 */
	public static abstract class MessageProviderEvents
	{
		public abstract void onProviderInitialized(FSMessageProvider provider);
		public abstract void onProviderError(FSMessageProvider provider, String sError);
		public abstract void onProviderDeviceTokenRefreshed(FSMessageProvider provider, String sToken, boolean bTokenChanged);
		public abstract void onProviderMessageReceived(FSMessageProvider provider, final Map<String, String> message);
	}
}
