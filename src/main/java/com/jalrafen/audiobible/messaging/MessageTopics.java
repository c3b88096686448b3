/*
 * Holds the push-notification topics read from an XML file in the app's messaging folder. It
 * remembers each topic's subscription ARN in private shared preferences, keyed by topic ARN. load
 * parses the file, builds a new list of Topic objects with their stored subscription ARNs
 * attached, and only on success puts it into the shared list along with the package ID and
 * version. saveTopic writes a topic's current subscription ARN back so the next load restores it.
 * Lookups scan the list in order and return the first case-insensitive match, or null.
 */
package com.jalrafen.audiobible.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageTopics 
{
	public static final String SNS_MESSAGES_FOLDER = "messaging";
	public static final String SNS_TOPICS_FILE = "topics";

	/**
	 * The topic ARN is appended to this prefix; for example, ARN "abc" is stored under
	 * "sns_topic_arn_subscription_keyabc".
	 */
	protected static final String SNS_TOPIC_ARN_SUBSCRIPTION_ARN_KEY_ROOT = "sns_topic_arn_subscription_key";
	/**
	 * Static but assigned in every constructor, so all instances share one preferences handle
	 * opened from the application context.
	 */
	private static SharedPreferences _TopicSettings;

	public static class Topic
	{
		private String _topicName;
		public void setTopicName(String sTopicName)
		{
			_topicName = sTopicName;
		}
		
		public String getTopicName()
		{
			return _topicName;
		}

		private String _topicARN;
		public void setTopicARN(String sTopicARN)
		{
			_topicARN = sTopicARN;
		}
		
		public String getTopicARN()
		{
			return _topicARN;
		}
		
		private String _topicLanguage;
		public void setTopicLanguage(String sTopicLanguage)
		{
			_topicLanguage = sTopicLanguage;
		}
		
		public String getTopicLanguage()
		{
			return _topicLanguage;
		}
		
		private String _topicLanguageCode;
		public void setTopicLanguageCode(String sTopicLanguageCode)
		{
			_topicLanguageCode = sTopicLanguageCode;
		}
		
		public String getTopicLanguageCode()
		{
		    return _topicLanguageCode;
		}
		
		private String _topicSubscrptionARN;
		public void setSubscriptionARN(String sSubscriptionARN)
		{
			_topicSubscrptionARN = sSubscriptionARN;
		}
		
		public String getSubscriptionARN()
		{
			return _topicSubscrptionARN;
		}
				
		private String _topicDisplayName;
		public void setTopicDisplayName(String sDisplayName)
		{
			_topicDisplayName = sDisplayName;
		}
		
		public String getTopicDisplayName()
		{
			return _topicDisplayName;
		}		
		
		private String _topicDescription;
		public void setTopicDescription(String sDescription)
		{
			_topicDescription = sDescription;
		}
		
		public String getTopicDescription()
		{
			return _topicDescription;
		}

		private boolean _subscribeToByDefault;
		public void setSubscribeToByDefault(boolean bOnByDefault)
		{
			_subscribeToByDefault = bOnByDefault;
		}
		public boolean isSubscribeToByDefault()
		{
			return _subscribeToByDefault;
		}
		
	}
	
	private Logger _logger;
	protected Logger getLogger() 
	{
		if (_logger == null) 
		{
			_logger = LoggerFactory.getLogger(getClass());
		}
		return _logger;
	}

	public MessageTopics() 
	{
		_TopicSettings = BibleApplication.getContext().getSharedPreferences("sns_topic_settings", Context.MODE_PRIVATE);
	}

	private String _version = "";
	public synchronized String getVersion()
	{
		return _version;
	}

	private synchronized void setVersion(String sVersion)
	{
		_version = sVersion;
	}

	private String _packageID = "";
	public synchronized String getPackageID()
	{
		return _packageID;
	}

	private synchronized void setPackageID(String sPackageID)
	{
		_packageID = sPackageID;
	}

	/**
	 * Copy-on-write so readers can iterate while load replaces the contents; getTopics hands out
	 * this same list, not a copy.
	 */
	private final CopyOnWriteArrayList<Topic> _topics = new CopyOnWriteArrayList<>();

	public Topic createTopic()
	{
		return new Topic();
	}

	public CopyOnWriteArrayList<Topic> getTopics()
	{
		return _topics;
	}

	public Topic getTopicByName(String sTopicName)
	{
		Topic topic = null;
		CopyOnWriteArrayList<Topic> list = getTopics();
		for(Topic item : list)
		{
			// Topics built by load always have non-null names, since getTagValue returns an empty
			// string for a missing tag; a null argument matches nothing.
			if(item.getTopicName().equalsIgnoreCase(sTopicName))
			{
				topic = item;
				break;
			}
		}

		return topic;
	}

	public Topic getTopicByARN(String sTopicARN)
	{
		Topic topic = null;
		CopyOnWriteArrayList<Topic> list = getTopics();
		for(Topic item : list)
		{
			if(item.getTopicARN().equalsIgnoreCase(sTopicARN))
			{
				topic = item;
				break;
			}
		}

		return topic;
	}

	public Topic getTopicBySubscriptionARN(String sSubscriptionTopicARN)
	{
		Topic topic = null;
		CopyOnWriteArrayList<Topic> list = getTopics();
		for(Topic item : list)
		{
			String sSubscriptionARN = item.getSubscriptionARN();
			// The subscription ARN stays null until one is saved, so topics without a subscription
			// are skipped.
			if(sSubscriptionARN != null)
			{
				if(sSubscriptionARN.equalsIgnoreCase(sSubscriptionTopicARN))
				{
					topic = item;
					break;
				}
			}
		}

		return topic;
	}

	public void addTopic(Topic topic)
	{
		getTopics().add(topic);
	}

	public void saveTopic(Topic topic)
	{
		String sKey = SNS_TOPIC_ARN_SUBSCRIPTION_ARN_KEY_ROOT + topic.getTopicARN();
		// A null subscription ARN removes the key, because SharedPreferences treats putString with
		// null as a remove.
		putSetting(sKey, topic.getSubscriptionARN());
	}


	private void putSetting(final String key, final String value) 
	{

		// apply writes to disk in the background, but getSetting sees the new value at once.
		_TopicSettings.edit().putString(key, value).apply();
	}

	private String getSetting(final String key, final String defaultValue) 
	{

		return _TopicSettings.getString(key, defaultValue);
	}

	public boolean load() 
	{
		return load(getMessageTopicsFilename());
	}

	public boolean load(String sSourceFile) 
	{
		boolean bLoaded = false;

		File f = new File(sSourceFile);
		// A missing file only logs a warning and returns false; the current topics stay unchanged.
		if (!f.exists()) 
		{
			getLogger().warn("Topics file does not exist: " + f.getAbsolutePath());
		} 
		else 
		{
			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setIgnoringElementContentWhitespace(true);
				// Reject DOCTYPE declarations where the parser supports it
				try
				{
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception ignored)
				{
				}
				DocumentBuilder dBuilder = null;
				dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(f);
				doc.getDocumentElement().normalize();
				Element packageNode = doc.getDocumentElement();
				// ID and Version are taken from the first matching element anywhere below the
				// root, because getTagValue searches all descendants.
				String sPackageID = getTagValue("ID", packageNode);
				NodeList nodeList = doc.getElementsByTagName("Topic");
				int nTopics = nodeList.getLength();
				if(nTopics > 0) 
				{
					getLogger().info("Processing new topics : " + sPackageID);
					String sVersion = getTagValue("Version", packageNode);

					ArrayList<Topic> list = new ArrayList<Topic>(nTopics);
					for (int i = 0; i < nodeList.getLength(); i++) 
					{
						Node nNode = nodeList.item(i);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) 
						{
							Element eElement = (Element) nNode;

							Topic topic = new Topic();
							topic.setTopicName(getTagValue("TopicName", eElement));
							topic.setTopicARN(getTagValue("ARN", eElement));
							topic.setTopicDisplayName(getTagValue("Title", eElement));
							topic.setTopicDescription(getTagValue("Description", eElement));

							String sOnByDefault = getTagValue("OnByDefault", eElement);
							// Only "true" or "yes", in any case, turns the default on; any other
							// value, including an empty string from a missing tag, leaves it
							// false.
							if (sOnByDefault.compareToIgnoreCase("true") == 0 || 
									sOnByDefault.compareToIgnoreCase("yes") == 0) 
							{
								topic.setSubscribeToByDefault(true);
							}							

							String sLanguage = getTagValue("Language", eElement);
							// The code is shown as a language name in the device locale, for
							// example "fr" becomes "French" on an English device; an empty code
							// gives an empty name.
							Locale locale = new Locale(sLanguage);
							topic.setTopicLanguage(locale.getDisplayLanguage());
							topic.setTopicLanguageCode(sLanguage);

							String sKey = SNS_TOPIC_ARN_SUBSCRIPTION_ARN_KEY_ROOT + topic.getTopicARN();
							// Restores any subscription saved earlier for this topic ARN, or null
							// if none exists.
							String sSubscriptionArn = getSetting(sKey, null);
							topic.setSubscriptionARN(sSubscriptionArn);

							list.add(topic);
							getLogger().info("Available topic: " + topic.getTopicARN());
						}
					}

					// Shared state changes only after every topic has parsed; an exception before
					// this point leaves the old list, version and ID in place.
					setVersion(sVersion);
					setPackageID(sPackageID);
					_topics.clear();
					_topics.addAll(list);

					bLoaded = true;
				}
				else
				{
					getLogger().warn("Package %s doesn't have any topics.");
				}
			} 
			catch (Exception ex) 
			{

				getLogger().error("Error loading " + sSourceFile + " : ", ex);
			}
		}

		return bLoaded;
	}

	/**
	 * Uses the first element with the tag anywhere below eElement and joins the trimmed text of
	 * each child node. For example, "<Title> Hello <b>World</b> </Title>" gives "HelloWorld". A
	 * missing tag gives an empty string, never null.
	 */
	private String getTagValue(String sTag, Element eElement) 
	{
		StringBuilder sb = new StringBuilder();

		NodeList nodelist = eElement.getElementsByTagName(sTag);
		if (nodelist != null) 
		{
			Node node = nodelist.item(0);
			if (node != null) 
			{
				NodeList nl = node.getChildNodes();
				if (nl != null) 
				{
					int nNodes = nl.getLength();
					if (nNodes > 0) {
						for (int i = 0; i < nl.getLength(); i++)
						{
							Node n = nl.item(i);
							String sValue = n.getTextContent().trim();
							sb.append(sValue);
						}
					}
				}
			}
		}

		return sb.toString();
	}

	public static String getMessageTopicsFilename() 
	{
		StorageManager sm = StorageManager.manager();
		String sMessagesFolder = sm.getAbsolutePath(SNS_MESSAGES_FOLDER);
		// Makes sure the messaging folder exists before returning the path of the topics file
		// inside it.
		new File(sMessagesFolder).mkdirs();

		return FileUtils.combine(sMessagesFolder, SNS_TOPICS_FILE);
	}
}
