/*
 * Registers the device for push messages and manages its topic subscriptions through Amazon SNS.
 * initialize creates a platform messaging provider, adds an event sync that auto-subscribes when
 * the topic list changes, creates or reuses an SNS platform endpoint for the device token, and
 * listens for foreground, background and language broadcasts. postInitialize and those broadcasts
 * trigger topic-list refreshes in the helper, which notify back into localMessagingSync. Token
 * refreshes from the provider recreate the endpoint on a worker and then report the old and new
 * endpoint ARNs to the server. The endpoint ARN, token and application ARN are kept in the
 * helper's settings between runs.
 */
package com.jalrafen.audiobible.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MessagingManager extends MessagingManagerHelper implements IManager
{
	/**
	 * Set only when initialize found a provider; cleared by shutdown, so initialize can run again
	 * afterwards.
	 */
	private boolean _bInitialized;
	/**
	 * Becomes true when a provider was created from the configured class; provider-dependent paths
	 * check it through isProviderAvailable.
	 */
	private boolean _bProviderAvailable;
	private FSMessageProvider _messageProvider;
	private LocalBroadcastReceiver _localBroadcastReceiver;
	private MessagingManagerEventSync _messageSync;
	/**
	 * Three states: null means the platform has not been probed yet. It is also forced to false
	 * when provider creation throws, so getMessagingProvider stops trying.
	 */
	private Boolean _bMessagingSupportedByPlatform = null;
	/**
	 * Created lazily by getSNSClient; it stays null after a failed creation, and the next call
	 * tries again.
	 */
	AmazonSNSClient _snsClient = null;

	public static MessagingManager manager()
	{
		return Managers.get(MessagingManager.class);
	}


	/**
	 * Logs a warning on every call while no provider exists, including each broadcast the receiver
	 * handles.
	 */
	public boolean isProviderAvailable()
	{
		if (!_bProviderAvailable)
		{
			getLogger().warn("Messaging provider not available.");
		}
		return _bProviderAvailable;
	}


	@Override
	public void initialize()
	{
		// getMessagingProvider creates and initializes the provider as a side effect. When it
		// returns null, nothing is registered and the manager stays uninitialized.
		if (!isInitialized() && getMessagingProvider() != null)
		{
			// Listen for our own events and handle them
			addEventSync(new localMessagingSync());
			// Passing false means a new endpoint is created only if the token or application ARN
			// changed or no endpoint ARN is stored.
			createSNSEndpoint(false);

			// register for activity and application events
			_localBroadcastReceiver = new LocalBroadcastReceiver();
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());

			// All three filters use one receiver instance, so the single unregisterReceiver call
			// in shutdown removes every registration.
			localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
			localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
			localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("app_language_changed"));

			_bInitialized = true;
			getLogger().info("Message manager initialized.");
		}
	}


	public ArrayList<MessageTopics.Topic> getMessageTopics()
	{
		// Returns a copy, so callers can iterate while subscriptions or a downloaded topic list
		// change the manager's list.
		return new ArrayList<>(getMessageTopicsManager().getTopics());
	}


	@Override
	public boolean isInitialized() { return _bInitialized; }


	@Override
	public void postInitialize()
	{
		// Forced, so the topic list is fetched regardless of the two-minute throttle or the stored
		// version.
		checkForNewTopics(true);
	}


	@Override
	public void doUpdate()
	{

	}


	@Override
	public void shutdown()
	{
		// The null check lets shutdown be called more than once.
		if (_localBroadcastReceiver != null)
		{
			LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
			_localBroadcastReceiver = null;
		}

		if (isProviderAvailable())
		{
			getMessagingProvider().shutdown();
		}

		_bInitialized = false;
	}


	/**
	 * Creates the provider at most once, and only when the platform supports messaging and a
	 * provider class name is configured. The event sync is set before initialize, so callbacks
	 * raised during initialization reach ProviderEvents.
	 */
	private FSMessageProvider getMessagingProvider()
	{
		if (_messageProvider == null && platformSupportsMessaging())
		{
			try
			{
				String sProviderClassName = AppSettings.getString("messaging_provider_class");

				// An empty class name yields no provider and null is returned; nothing is cached,
				// so the setting is read again on the next call.
				if (sProviderClassName.length() > 0)
				{
					_messageProvider = FSMessageProvider.createProvider(sProviderClassName);
					_bProviderAvailable = true;
					_messageProvider.setEventSync(new ProviderEvents());
					_messageProvider.initialize(BibleApplication.getContext());
				}
			}
			catch (Exception ex)
			{
				getLogger().error("getResourceProvider(): " + ex.getLocalizedMessage());
				// Marking the platform unsupported makes platformSupportsMessaging return false
				// from now on, so creation is not retried.
				_bMessagingSupportedByPlatform = false;
			}
		}

		return _messageProvider;
	}


	/**
	 * Probes once and caches the answer. Google Play services is checked first; ADM is tried only
	 * when that fails, and it counts as supported if its class can be loaded.
	 */
	private boolean platformSupportsMessaging()
	{
		if (_bMessagingSupportedByPlatform == null)
		{
			boolean bFirebaseSupported = true;
			boolean bADMSupported = true;

			bFirebaseSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BibleApplication.getContext()) == ConnectionResult.SUCCESS;

			if (!bFirebaseSupported)
			{
				bADMSupported = false;
				getLogger().info("Firebase messaging not available, checking for ADM support.");

				try
				{
					Class.forName("com.amazon.device.messaging.ADM");
					bADMSupported = true;
					getLogger().info("ADM messaging supported.");
				}
				catch (ClassNotFoundException ex)
				{ }
			}
			else
			{
				getLogger().info("Firebase messaging supported.");
				bADMSupported = false;
			}

			// Either mechanism is enough; for example, no Play services but a loadable ADM class
			// gives true.
			_bMessagingSupportedByPlatform = (bFirebaseSupported || bADMSupported);

			if (!_bMessagingSupportedByPlatform)
			{
				getLogger().error("No messaging support for this platform.");
			}
		}

		return _bMessagingSupportedByPlatform;
	}


	/**
	 * Synchronized so concurrent worker calls build a single client. Credentials come from a
	 * Cognito identity pool in US_EAST_1, while SNS requests are sent to US_WEST_2.
	 */
	private synchronized AmazonSNSClient getSNSClient()
	{
		if (_snsClient == null)
		{
			try
			{
				String snsIdentityPoolId = BibleApplication.getContext().getString(R.string.sns_identity_pool_id);

				// Create a Credentials Provider
				CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(BibleApplication.getContext(), snsIdentityPoolId, Regions.US_EAST_1);

				// Create a client to send messages to the Amazon SNS platform
				_snsClient = new AmazonSNSClient(provider);
				_snsClient.setRegion(Region.getRegion(Regions.US_WEST_2));
			}
			catch (Exception ex)
			{
				getLogger().error("getSNSClient", ex);
			}
		}

		return _snsClient;
	}


	/**
	 * Synchronized, so token refreshes and initialization run one at a time. A true bNewToken
	 * forces a new endpoint even when the stored token matches.
	 */
	private synchronized void createSNSEndpoint(boolean bNewToken)
	{
		getLogger().info("createSNSEndpoint called");

		if (!isProviderAvailable())
		{
			return;
		}

		String msgDeviceToken = getMessagingProvider().getToken();

		if (msgDeviceToken == null)
		{
			getLogger().info("createSNSEndpoint : token not available");
			return;
		}

		/*
         Make sure we have a endpoint ARN. A new endpoint ARN is created when there is none stored,
         when the device token has changed, or when the application ARN has changed.
         */

		if (!msgDeviceToken.equalsIgnoreCase(getSetting(SNS_DEVICE_TOKEN_KEY, null)))
		{
			// The comparison ignores case, and a missing stored token also counts as a change. For
			// example, stored "abc" and current "ABC" reuse the endpoint, but stored null creates
			// a new one.
			bNewToken = true;
		}

		String sEndpointArn = getSetting(SNS_ENDPOINT_ARN_KEY, null);
		String appArn = BibleApplication.getContext().getString(R.string.sns_application_arn);

		// A stored endpoint belongs to the application ARN saved with it, so a different
		// configured application ARN discards it.
		if (!appArn.equalsIgnoreCase(getSetting(SNS_APP_ARN_KEY, null)))
		{
			sEndpointArn = null;
		}

		if (sEndpointArn == null || bNewToken)
		{
			// only create the endpoint when there is a token.
			if (!msgDeviceToken.isEmpty())
			{
				// create the endpoint with the Amazon SNS.
				try
				{
					String arnApp = appArn;
					// SNS pairs the device token with the platform application and returns the
					// endpoint ARN.
					CreatePlatformEndpointRequest createPlatformEndpointRequest = new CreatePlatformEndpointRequest();
					createPlatformEndpointRequest.setToken(msgDeviceToken);
					createPlatformEndpointRequest.setPlatformApplicationArn(arnApp);

					// A failure here ends in the catch below and leaves all three stored settings
					// as they were.
					CreatePlatformEndpointResult createPlatformEndpointResult = getSNSClient().createPlatformEndpoint(createPlatformEndpointRequest);

					// got the endpoint. store it.
					sEndpointArn = createPlatformEndpointResult.getEndpointArn();

					// The endpoint ARN, the app ARN and the token are saved only together and
					// only on success, so a failed call is retried the next time this runs.
					if (sEndpointArn != null && !sEndpointArn.isEmpty())
					{
						// save it
						putSetting(SNS_ENDPOINT_ARN_KEY, sEndpointArn);
						putSetting(SNS_DEVICE_TOKEN_KEY, msgDeviceToken);

						getLogger().info("SNS endpoint ARN: " + sEndpointArn);

						putSetting(SNS_APP_ARN_KEY, appArn);
					}
				}
				catch (Exception exp)
				{
					getLogger().error("createSNSEndpoint", exp);
				}
			}
			else
			{
				getLogger().error("unable to create endpoint arn because there isn't a client token (id).");
			}
		}

		// Reads the stored value, so this also logs when an existing endpoint was reused without
		// any SNS call.
		if (isSNSEndpointCreated())
		{
			getLogger().info("SNS Endpoint exists.");
		}
	}


	private boolean isSNSEndpointCreated()
	{
		return (getSNSEndpointARN() != null && !getSNSEndpointARN().isEmpty());
	}


	public String getSNSEndpointARN()
	{
		return getSetting(SNS_ENDPOINT_ARN_KEY, null);
	}


	public String getDeviceToken()
	{
		return getMessagingProvider().getToken();
	}


	/**
	 * Runs subscribeToTopicByName on a worker through doWork, keeping the SNS network calls off
	 * the calling thread.
	 */
	public void subscribeToTopicByNameAsync(final String topicName)
	{
		doWork(() ->
               {
                  subscribeToTopicByName(topicName);
               }, "subscribeToTopicByNameAsync", true);
	}

	/**
	 * Uses the topic's stored ARN when the name is known. Otherwise it gets the ARN from
	 * CreateTopic, records the topic in the list, and then subscribes.
	 */
	public void subscribeToTopicByName(String topicName)
	{
		getLogger().info("Subscribing to topic by name: " + topicName);

		String sTopicArn = null;

		try
		{
			MessageTopics.Topic topic = getMessageTopicsManager().getTopicByName(topicName);

			if (topic != null)
			{
				sTopicArn = topic.getTopicARN();
			}

			if (sTopicArn == null || sTopicArn.isEmpty())
			{
				// - Create the Topic -
				// CreateTopic returns the ARN of the topic, creating the topic if it does not exist yet.
				CreateTopicRequest createTopicRequest = new CreateTopicRequest().withName(topicName);
				CreateTopicResult createTopicResult = getSNSClient().createTopic(createTopicRequest);

				sTopicArn = createTopicResult.getTopicArn();
				getLogger().info("Topic " + topicName + " mapped to ARN: " + sTopicArn);

				if (topic == null)
				{
					// The name is unknown locally, so a fresh topic entry is made to hold the name
					// and ARN.
					topic = getMessageTopicsManager().createTopic();
				}

				topic.setTopicName(topicName);
				topic.setTopicARN(sTopicArn);
				// Must happen before subscribeToTopic, which looks topics up by ARN and refuses
				// unknown ones.
				getMessageTopicsManager().addTopic(topic);
			}

			subscribeToTopic(sTopicArn);
		}
		catch (Exception ex)
		{
			getLogger().error("subscribeToTopicByName", ex);
		}
	}


	public void subscribeToTopicAsync(final String topicARN)
	{
		doWork(() ->
	       {
		       subscribeToTopic(topicARN);
	       }, "subscribeToTopicAsync", true);
	}

	/**
	 * Subscribes the stored device endpoint with protocol "application". It then records the
	 * returned subscription ARN on the topic, saves it and notifies listeners.
	 */
	public void subscribeToTopic(String topicARN)
	{
		getLogger().info("Subscribing to topic: " + topicARN);

		MessageTopics.Topic topic = getMessageTopicsManager().getTopicByARN(topicARN);

		if (topic != null)
		{
			try
			{
				SubscribeRequest subscribeRequest = new SubscribeRequest(topicARN,
						"application", getSNSEndpointARN());
				SubscribeResult subscribeResult = getSNSClient().subscribe(subscribeRequest);
				String subscriptionARN = subscribeResult.getSubscriptionArn();
				getLogger().info("Subscribed to topic: " + subscriptionARN);
				topic.setSubscriptionARN(subscriptionARN);
				getMessageTopicsManager().saveTopic(topic);
				// Sends a local broadcast and calls onMessagingTopicsSubscribed on every
				// registered sync.
				getNotifier().notifyTopicSubscribed(topicARN);
			}
			catch (Exception ex)
			{
				getLogger().error("subscribeToTopic", ex);
			}
		}
		else
		{
			getLogger().warn("Not able to subscribe to topic, topic not found: " + topicARN);
		}
	}


	public void unsubscribeFromTopicAsync(final String topicARN)
	{
		doWork(() ->
			{
				unsubscribeFromTopic(topicARN);
        	}, "subsribeToTopicAsync", true);
	}


	/**
	 * Maps the topic ARN to its stored subscription ARN and delegates to unsubscribe.
	 */
	public void unsubscribeFromTopic(String topicARN)
	{
		getLogger().info("unsubscribeFromTopic: " + topicARN);

		MessageTopics.Topic topic = getMessageTopicsManager().getTopicByARN(topicARN);

		if (topic != null)
		{
			unsubscribe(topic.getSubscriptionARN());
		}
		else
		{
			getLogger().error("unsubscribeFromTopic: Unknown topic arn: " + topicARN);
		}
	}


	/**
	 * Finds the topic by subscription ARN. Local state is changed only after the SNS call
	 * succeeds.
	 */
	public void unsubscribe(String subscriptionARN)
	{
		getLogger().info("unsubscribe: " + subscriptionARN);

		MessageTopics.Topic topic = getMessageTopicsManager().getTopicBySubscriptionARN(subscriptionARN);
		if (topic != null)
		{
			try
			{
				getSNSClient().unsubscribe(subscriptionARN);
				// An empty string rather than null, so onMessagingTopicsUpdated, which
				// auto-subscribes only when the ARN is null, does not re-subscribe topics the user
				// left.
				topic.setSubscriptionARN("");
				getLogger().info(String.format("unsubscribed from topic: %s : %s", topic.getTopicARN(), subscriptionARN));
				getMessageTopicsManager().saveTopic(topic);
				getNotifier().notifyTopicUnsubscribed(topic.getTopicARN());
			}
			catch (Exception ex)
			{
				getLogger().error("unSubscribe", ex);
			}
		}
		else
		{
			getLogger().warn("Can't unsubscribe from topic, topic not found: " + subscriptionARN);
		}
	}


	/**
	 * Receives callbacks from the messaging provider; most of them only log.
	 */
	private class ProviderEvents extends FSMessageProvider.MessageProviderEvents
	{
		@Override
		public void onProviderInitialized(FSMessageProvider provider)
		{
			getLogger().info("provider initialized");
		}


		@Override
		public void onProviderError(FSMessageProvider provider, String errorMessage)
		{
			getLogger().info("provider error: " + errorMessage);
		}


		@Override
		public void onProviderDeviceTokenRefreshed(FSMessageProvider provider, final String token, final boolean bNewToken)
		{
			getLogger().info("provider token refresh: " + token);

			// Captured before the endpoint is recreated, so the server gets both the old and the
			// new ARN.
			final String oldSNSendpoint = getSNSEndpointARN();

			// The server is told once createSNSEndpoint has stored the new endpoint ARN.
			doWork(() ->
               {
	               // Runs before the server update on the same worker, so the getSNSEndpointARN
	               // call below reads the new ARN; if creation failed, it reads the old one.
	               createSNSEndpoint(bNewToken);

			// send the new token and/or endpoint arn to our server
			LoginManager.manager().updateRemoteMessagingEndpoint(token, getSNSEndpointARN(), oldSNSendpoint, new ManagerHelper.Callback()
			{
				@Override
				public void onSuccess()
				{
					getLogger().info("Server updated with token.");
				}


				@Override
				public void onError(int nErrorCode, String errorMessage)
				{
					getLogger().error("Error updating server with token: " + errorMessage);
				}
			});
               }, "onProviderDeviceTokenRefreshed");
		}


		@Override
		public void onProviderMessageReceived(FSMessageProvider provider, Map<String, String> data)
		{
			// Messages from the provider are not handled here.
		}
	}


	/**
	 * Added as an event sync in initialize, so it receives this manager's own notifier events.
	 */
	class localMessagingSync extends MessagingManagerEventSync
	{
		@Override
		public void onMessagingTopicsUpdated()
		{
			// Subscribe to any new topics that should auto subscribe
			for (MessageTopics.Topic topic : getMessageTopicsManager().getTopics())
			{
				try
				{
					// Compares the normalized tag of the device's default locale with the topic's
					// language code, so only topics in the current language are auto-subscribed.
					boolean bTopicMatchesApp = LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()).equals(topic.getTopicLanguageCode());

					// All three must hold: the topic was never subscribed (null ARN), it is marked
					// subscribe-by-default, and its language matches.
					if (topic.getSubscriptionARN() == null && topic.isSubscribeToByDefault() && bTopicMatchesApp)
					{
						getLogger().info("Subscribing to new topic: " + topic.getTopicARN());
						// Asynchronous, so each SNS subscribe call runs on a worker rather than
						// inside this notification.
						subscribeToTopicAsync(topic.getTopicARN());
					}
				}
				catch (Exception ex)
				{
					// Catching per topic keeps one failing topic from stopping the remaining ones.
					getLogger().error("onMessagingTopicsUpdated: Error subscribing to a topic by default", ex);
				}
			}
		}


		@Override
		public void onMessagingTopicsSubscribed(String topicARN)
		{
			getLogger().info("Notified of topic subscription: " + topicARN);
		}


		@Override
		public void onMessagingTopicsUnsubscribed(String topicARN)
		{
			getLogger().info("Notified of topic unsubscribe " + topicARN);
		}
	}


	/**
	 * Receives app foreground, background and language change broadcasts.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the action string of the three registered broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			switch (action)
			{
				case "enteredForeground":
				{
					if (isProviderAvailable())
					{
						getMessagingProvider().applicationEnteredForeground();
						// Not forced, so the check runs at most once every two minutes while the
						// app moves to the foreground.
						checkForNewTopics(false);
					}
					break;
				}

				case "enteredBackground":
				{
					if (isProviderAvailable())
					{
						getMessagingProvider().applicationEnteredBackground();
					}
					break;
				}

				case "app_language_changed":
				{
					intent.getStringExtra("new_app_language");
					if (isProviderAvailable())
					{
						// Forced: the download triggers notifyTopicsUpdated, and
						// localMessagingSync then re-evaluates the language match. For example,
						// after switching the app language, default topics in the new language get
						// subscribed.
						checkForNewTopics(true);
					}
					break;
				}
			}
		}
	}
}
