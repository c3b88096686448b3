/*
 * Shared base for MessagingManager. It keeps SNS settings in the private "sns_settings"
 * preferences and owns the local MessageTopics list. checkForNewTopics asks LoginManager for the
 * messaging-topic content items and downloads each one whose version differs from the loaded list.
 * getNewTopics then parses the downloaded file, copies it over the local topics file, swaps in the
 * new list and fires notifyTopicsUpdated through the notifier.
 */
package com.jalrafen.audiobible.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MessagingManagerHelper extends ManagerHelper<MessagingManagerNotifier>
{
	protected static final String SNS_DEVICE_TOKEN_KEY = "sns_device_token_key";
	protected static final String SNS_ENDPOINT_ARN_KEY = "sns_endpoint_arn_key";
	protected static final String SNS_APP_ARN_KEY = "sns_app_arn_key";
	/**
	 * Static, but reassigned by every constructor call.
	 */
	private static SharedPreferences _SNSSettings;
	private MessageTopics _messageTopics;
	static
	{
		// Runs when the class loads, so the content factory can build server items of this type as
		// MessagingTopicAppContentItem before any topic check.
		AppContentItem.AppContentFactory.registerClass(MessagingTopicAppContentItem.class, MessagingTopicAppContentItem.MESSAGING_TOPICS_CONTENT_TYPE);
	}
	/**
	 * Prevents overlapping topic checks; it is cleared in the finally block of both callbacks.
	 */
	boolean _bCheckingForNewContent;
	/**
	 * Static, so the throttle spans instances; 0 means no check has run yet.
	 */
	static long nLastCheck = 0;

	protected MessageTopics getMessageTopicsManager()
	{
		return _messageTopics;
	}

	@Override
	protected MessagingManagerNotifier createNotifier()
	{
		return new MessagingManagerNotifier();
	}

	/**
	 * Loads the saved topic list right away, so lookups by name or ARN work before any server
	 * check.
	 */
	protected MessagingManagerHelper()
	{
		_SNSSettings = BibleApplication.getContext().getSharedPreferences("sns_settings", Context.MODE_PRIVATE);
		_messageTopics = new MessageTopics();
		_messageTopics.load();
	}


	protected void putSetting(String sKey, String sValue)
	{
		// apply writes to disk in the background, but the new value is readable through getSetting
		// immediately.
		_SNSSettings.edit().putString(sKey, sValue).apply();
	}


	protected String getSetting(String sKey, String sDefValue)
	{
		return _SNSSettings.getString(sKey, sDefValue);
	}


	/**
	 * Synchronized, so the flag test and set cannot interleave. For example, a non-forced call
	 * 60000 ms after the last check gives 60000 < 120000, and it returns without checking.
	 */
	protected synchronized void checkForNewTopics(final boolean bForceUpdate)
	{
		long nCurrentTime = System.currentTimeMillis();

		if (!_bCheckingForNewContent)
		{
			// check at most every two minutes unless forced
			if (!bForceUpdate && nLastCheck != 0 && nCurrentTime - nLastCheck < 120000L)
			{
				return;
			}

			// Set before the work is queued, so a second call arriving meanwhile is ignored until
			// a callback clears it.
			_bCheckingForNewContent = true;
			nLastCheck = nCurrentTime;

			getLogger().info("checking for new messaging topics");
			doWork(() -> LoginManager.manager().getAppContentList(MessagingTopicAppContentItem.MESSAGING_TOPICS_CONTENT_TYPE, null, new CallbackWithResult<List<MessagingTopicAppContentItem>>()
	        {
	           @Override
	           public void onSuccess(List<MessagingTopicAppContentItem> result)
	           {
		           try
		           {
			           List<MessagingTopicAppContentItem> topics = result;

			           for (MessagingTopicAppContentItem topic : topics)
			           {
				           String currentVersion = getMessageTopicsManager().getVersion();

				           // A null local version always downloads; otherwise the versions are
				           // compared ignoring case. Forced checks download regardless of version.
				           if (bForceUpdate || currentVersion == null || !currentVersion.equalsIgnoreCase(topic.getVersionString()))
				           {
					           // It is a different version, get it.
					           getNewTopics(topic);
				           }
				           else
				           {
					           getLogger().info(String.format("Messaging topics are up to date: %s : version %s : %s", topic.getName(), topic.getVersionString(), topic.getId()));
				           }
			           }
		           }
		           finally
		           {
			           _bCheckingForNewContent = false;
		           }
	           }


	           @Override
	           public void onError(int nErrorCode, final String errorMessage)
	           {
		           try
		           {
			           getLogger().info("Error checking new messaging topics: " + errorMessage);
		           }
		           finally
		           {
			           _bCheckingForNewContent = false;
		           }
	           }
           }), "messaging topics check");
		}
	}

	private void getNewTopics(MessagingTopicAppContentItem topic)
	{
		// Downloads the item. On success the file is parsed into a separate MessageTopics, so a
		// bad file never touches the current list.
		LoginManager.manager().getAppContentItem(topic, new CallbackWithProgressAndResult<MessagingTopicAppContentItem>()
		{
		   @Override
		   public void onStart(MessagingTopicAppContentItem result)
		   {

		   }


		   @Override
		   public void onProgress(MessagingTopicAppContentItem result, float fProgress)
		   {

		   }


		   @Override
		   public void onSuccess(final MessagingTopicAppContentItem result)
		   {
			   getLogger().info("Processing new message topics file.");

			   // Process the file
			   File newTopicFile = new File(result.getLocalFile());

			   if (newTopicFile.exists())
			   {
				   try
				   {
					   MessageTopics newTopics = new MessageTopics();
					   // Only a file that loads successfully replaces anything; otherwise the
					   // current file and list stay as they are.
					   if (newTopics.load(newTopicFile.getAbsolutePath()))
					   {

						   String localTopicsFile = MessageTopics.getMessageTopicsFilename();

						   // Replace the old topics file with the newly downloaded file
						   try
						   {
							   // The list is swapped only after the copy succeeds, so the file on
							   // disk and the list in memory stay in step.
							   FileUtils.copy(newTopicFile.getAbsolutePath(), localTopicsFile, true);
							   _messageTopics = newTopics;
							   getLogger().info("Message topics updated.");
							   // This reaches localMessagingSync, which auto-subscribes matching
							   // default topics.
							   getNotifier().notifyTopicsUpdated();
						   }
						   catch (IOException ex)
						   {
							   getLogger().error("Failed to replace messaging topics file", ex);
						   }
					   }

				   }
				   finally
				   {
					   // The downloaded file is removed whether parsing or copying succeeded or
					   // not.
					   newTopicFile.delete();
				   }
			   }
		   }


		   @Override
		   public void onError(int nErrorCode, String errorMessage)
		   {
				getLogger().error("Error getting new message topics from server: " + errorMessage);
		   }
		});
	}

	/**
	 * Listener base whose methods all do nothing by default. The three constants double as the
	 * local broadcast actions sent by MessagingManagerNotifier.
	 */
	public static abstract class MessagingManagerEventSync extends EventSync
	{
		public static final String MESSAGE_TOPICS_UPDATED = "messagingTopicsUpdated";
		public static final String MESSAGE_TOPICS_SUBSCRIBED = "messagingTopicsSubscribed";
		public static final String MESSAGE_TOPICS_UNSUBSCRIBED = "messagingTopicsUnsubscribed";

		// Callback interface
		public void onMessagingTopicsUpdated(){}
		public void onMessagingTopicsSubscribed(String topicARN){}
		public void onMessagingTopicsUnsubscribed(String topicARN){}
	}

}
