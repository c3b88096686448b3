/*
 * Marks the server content item that carries the messaging topics file; the helper registers it
 * with the content factory under this type.
 */
package com.jalrafen.audiobible.messaging;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * An AppContentItem for the messaging topics file.
 */
public class MessagingTopicAppContentItem extends AppContentItem
{
	/**
	 * The type used both to register the class and to request the topic list from the server.
	 */
	public static final String MESSAGING_TOPICS_CONTENT_TYPE = "application/fs.messaging.topic";
	@Override
	public String getType()
	{
		return MESSAGING_TOPICS_CONTENT_TYPE;
	}

	public MessagingTopicAppContentItem() { super(); }
	public MessagingTopicAppContentItem(JSONObject json) throws InvalidAppContentItemException
	{
		super(json);
	}
}
