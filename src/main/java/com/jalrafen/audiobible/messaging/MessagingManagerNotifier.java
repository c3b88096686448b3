/*
 * Sends each topic event two ways: first a local broadcast without extras, whose action is the
 * matching MessagingManagerEventSync constant, and then a call to the matching method on every
 * registered event sync through notifyEvent. Views can listen for the broadcast action, while
 * managers such as MessagingManager react through their event syncs.
 */
package com.jalrafen.audiobible.messaging;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class MessagingManagerNotifier extends EventNotifier<MessagingManagerHelper.MessagingManagerEventSync>
{
	public void notifyTopicsUpdated()
	{
		// Broadcast for views
		Intent intent = new Intent(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UPDATED);
		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

		// Reaches MessagingManager's localMessagingSync, which starts the default subscriptions.
		notifyEvent(sync ->
		{
			sync.onMessagingTopicsUpdated();
		});
	}

	public void notifyTopicSubscribed(final String topicARN)
	{
		// Broadcast for views
		Intent intent = new Intent(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_SUBSCRIBED);
		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

		notifyEvent(sync ->
		{
			sync.onMessagingTopicsSubscribed(topicARN);
		});
	}

	public void notifyTopicUnsubscribed(final String topicARN)
	{
		// Broadcast for views
		Intent intent = new Intent(MessagingManagerHelper.MessagingManagerEventSync.MESSAGE_TOPICS_UNSUBSCRIBED);
		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

		notifyEvent(sync ->
		{
			sync.onMessagingTopicsUnsubscribed(topicARN);
		});
	}
}
