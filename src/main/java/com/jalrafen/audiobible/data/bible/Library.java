/*
 * Keeps the list of installed Bibles found under a root directory, the currently selected Bible,
 * and a map from Bible identifier to licence ID. initialize scans each subdirectory for an
 * info.def and bible.def pair, installs bundled zip archives from the app assets, then broadcasts
 * ACTION_BIBLES_LOADED. Any install or removal rebuilds the list through reinitialize, which keeps
 * the selection by identifier. Selecting a Bible loads it, saves the choice in user settings,
 * refreshes licence state, registers it with the login server and installs its default tracker
 * before broadcasting ACTION_BIBLE_CHANGED. isInitialized only checks that the Bible list is
 * non-null, so after shutdown or a failed directory listing initialize runs again.
 */
package com.jalrafen.audiobible.data.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.login.AppContent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Library extends ManagerHelper implements IManager
{
	public static final String ACTION_BIBLES_LOADED = "biblesLoaded";
	public static final String ACTION_BIBLE_CHANGED = "bibleChanged";

	private final Logger _logger = LoggerFactory.getLogger(Library.class);
	/**
	 * Maps a Bible identifier to a licence ID. It is seeded from the build config map on
	 * initialize and extended by setBibleLicense, and only Bibles with an entry here are sent for
	 * a licence check.
	 */
	private final HashMap<String, String> _licenses = new HashMap<>();
	private final String _path;
	private ArrayList<Bible> _bibles;
	private Bible _currentBible;
	private boolean _updatingLicenseInfo = false;
	private LocalBroadcastReceiver _localBroadcastReceiver;

	public static Library manager()
	{
		return Managers.get(Library.class);
	}

	@Override
	protected EventNotifier createNotifier()
	{
		return null;
	}

	public Library(String rootPath)
	{
		_path = rootPath;
	}

	@Override
	public boolean isInitialized()
	{
		return (_bibles != null);
	}

	@Override
	public void postInitialize()
	{
	}

	@Override
	public void doUpdate()
	{
	}

	@Override
	public void initialize()
	{
		initialize(true);
	}

	@Override
	public void shutdown()
	{
		if (_localBroadcastReceiver != null)
		{
			LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
			_localBroadcastReceiver = null;
		}

		_bibles = null;
	}

	private void initialize(boolean loadAssetBibles)
	{
		// A second call does nothing while a list exists, which is why reinitialize clears _bibles
		// before calling in.
		if (!isInitialized())
		{
			_logger.info("Initializing Library.");
			_logger.info("Library path set to '" + _path + "'.");

			try
			{
				_licenses.putAll(BuildConfig.BIBLE_LICENSE_MAP);

				updateLicenseInfo(null);

				String[] files = FileUtils.list(_path);

				_bibles = new ArrayList<>();

				if (files != null)
				{
					for (String file : files)
					{
						// Directories ending in _tmp are leftovers from an interrupted
						// installBible, so they are deleted instead of loaded.
						if (!file.endsWith("_tmp"))
						{
							String definitionRelPath = FileUtils.combine(file, "info.def");
							String definitionPath = FileUtils.combine(_path, definitionRelPath);
							String biblePath = FileUtils.combine(file, "bible.def");
							String bibleFullPath = FileUtils.combine(_path, biblePath);

							// A directory missing either file is skipped without a log entry. A
							// Bible whose files fail to parse is logged and left out, and the scan
							// goes on with the next directory.
							if (FileUtils.exists(definitionPath) && FileUtils.exists(bibleFullPath))
							{
								try
								{
									_logger.info("Loading definition: '" + definitionRelPath + "'.");

									Bible bible = new Bible(definitionPath, bibleFullPath);

									_bibles.add(bible);

									_logger.info("Loaded definition: '" + definitionRelPath + "'.\n" + bible);
								}
								catch (java.io.IOException ex)
								{
									_logger.error("Failed to read definition: '" + definitionRelPath + "'.", ex);
								}
								catch (MissingPropertyException ex)
								{
									_logger.error("Incomplete definition: '" + definitionRelPath + "'.", ex);
								}
								catch (Exception ex)
								{
									_logger.error("Failed to parse definition: '" + definitionRelPath + "'.", ex);
								}
							}
						}
						else
							FileUtils.delete(FileUtils.combine(_path, file));
					}
				}

				// reinitialize passes false here, so the asset check, which can itself call
				// reinitialize, runs only on the first pass.
				if (loadAssetBibles)
					checkForUpdates();

				Intent intent = new Intent(ACTION_BIBLES_LOADED);

				LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

				_localBroadcastReceiver = new LocalBroadcastReceiver();

				LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("TrackerReadyNotification"));
			}
			catch (java.io.IOException ex)
			{
				// If the directory listing fails, _bibles is never assigned and the library stays
				// uninitialized.
				_logger.error("Failed to get dir list.", ex);
			}
		}
	}

	private void checkForUpdates()
	{
		boolean installed = false;

		try
		{
			String[] assetPaths = FileUtils.list("/android_asset/bibles");

			for (String path : assetPaths)
			{
				if (path.endsWith(".zip"))
				{
					// There is one flag per archive name, for example previous_install:foo.zip, so
					// each bundled archive is offered once. An empty library offers every archive
					// again.
					String settingName = String.format("previous_install:%s", path);
					boolean installedKey = UserSettings.getBoolean(settingName);

					if (_bibles.size() == 0 || installedKey == false)
					{
						// installBible is told not to reinitialize, so several new archives lead
						// to a single rebuild after the loop rather than one rebuild each.
						installed |= installBible(FileUtils.combine("/android_asset/bibles", path), false);

						UserSettings.setBoolean(settingName, true);
					}
				}
			}
		}
		catch (IOException ex)
		{
			_logger.error("Failed to read " + "/android_asset/bibles" + ".", ex);
		}

		if (installed)
			reinitialize();
	}

	private void reinitialize()
	{
		_logger.info("1 or more bibles installed, updated or removed. Re-initializing.");

		// Clearing the list lets initialize rescan. The old Bible objects are discarded, so the
		// selection is looked up again by identifier.
		_bibles = null;

		this.initialize(false);

		if (_currentBible != null)
		{
			Bible bible = getBible(_currentBible.getIdentifier());

			// Cleared so that setCurrentBible does not return early on an equal identifier and
			// instead loads the new Bible object. If the old identifier has disappeared, the first
			// Bible in the list is selected.
			_currentBible = null;

			if (bible != null)
				setCurrentBible(bible);
			else if ((_bibles.size() > 0))
				setCurrentBible(_bibles.get(0));
		}
	}

	public boolean removeBible(Bible bible)
	{
		_logger.info("Removing " + bible.getName() + ".");

		getCurrentBible();
		// On success the library is rescanned rather than the entry being removed from the list.
		boolean success = FileUtils.delete(bible.getBiblePath());

		if (success)
		{
			reinitialize();
		}
		else
		{
			_logger.error("Failed to remove " + bible.getName() + ".");
		}

		return success;
	}

	public boolean installBible(String path)
	{
		return installBible(path, true);
	}

	private boolean installBible(String path, boolean doReinitialize)
	{
		boolean installed = false;
		String filename = FileUtils.getFilename(path);
		// The archive name must be translation.identifier.version.zip. For abc.xyz.3.zip the parts
		// are abc, xyz and 3, and the archive is installed only if no Bible xyz exists or the
		// existing one has a version below 3. It is unpacked to root/abc_tmp, the old root/abc is
		// deleted and the temp copy is copied into place. A name with other than three
		// dot-separated parts is ignored and returns false.
		String[] nameParts = filename.replace(".zip", "").split("\\.");

		if (nameParts.length == 3)
		{
			String translation = nameParts[0];
			String identifier = nameParts[1];
			int version = Integer.parseInt(nameParts[2]);
			Bible bible = getBible(identifier);
			boolean addBible = (bible == null || (bible.getVersion() < version));

			if (addBible)
			{
				String finalDir = FileUtils.combine(_path, translation);
				String tmpDir = FileUtils.combine(_path, translation + "_tmp");
				boolean replacing = false;

				try
				{
					if (bible == null)
						_logger.info("Adding new bible " + path + ".");
					else
						_logger.info("Applying update for " + bible.getName() + " (" + bible.getVersion() + " -> " + version + ").");

					FileUtils.unzip(path, tmpDir);

					// From this point the old directory may already be gone, so a failure deletes
					// the partly copied directory as well.
					replacing = true;
					FileUtils.delete(finalDir);

					FileUtils.copy(tmpDir, finalDir, true);
					installed = true;
				}
				catch (IOException ex)
				{
					_logger.error("Failed to unzip " + path + ".", ex);
					if (replacing)
						FileUtils.delete(finalDir);
				}
				finally
				{
					// Runs on success and on failure: both the temp directory and the source
					// archive are removed.
					FileUtils.delete(tmpDir);
					FileUtils.delete(path);
				}

			}
		}

		if (installed && doReinitialize)
			reinitialize();

		return installed;
	}

	public Bible getCurrentBible()
	{
		return _currentBible;
	}


	public boolean setCurrentBible(String identifier)
	{
		// Selecting the identifier that is already current does nothing and returns true.
		if (_currentBible == null || !_currentBible.getIdentifier().equals(identifier))
		{
			Bible bible = getBible(identifier);

			if (bible != null)
			{
				try
				{
					AnalyticsTracker.Tracker().sendEventWithCategory("bible", "selected bible", bible.getName(), 0L);
					// The new Bible is loaded before the old one is unloaded, so if loading
					// throws, the previous selection stays current. The exception is only logged,
					// and the method still returns true.
					bible.loadBible();

					if (_currentBible != null)
						_currentBible.unloadBible();

					// Assigned before the steps below because registerSelectedBible reads
					// _currentBible.
					_currentBible = bible;

					_logger.info("Current bible set to '" + bible.getName() + " (" + identifier + ")'.");

					UserSettings.setString("currentBible", identifier);

					updateLicenseInfo(null);

					registerSelectedBible();

					installDefaultTracker(bible);

					notifyUpdate();
				}
				catch (Exception ex)
				{
					_logger.error("Failed to set bible.", ex);
				}
			}
			else
			{
				_logger.error("Failed to set bible: Invalid bible identifier '" + identifier + "'.");

				return false;
			}
		}

		return true;
	}

	private void installDefaultTracker(Bible bible)
	{
		TrackerManager.installDefaultTracker(bible);
	}

	private void registerSelectedBible()
	{
		// Runs only when a user is logged in. The product ID uses the Bible type, or the
		// translation when there is no type, in lowercase: type NIV gives Bible_niv_ followed by
		// the platform string. The receipt joins translation and identifier with an underscore.
		if (LoginManager.manager() != null && LoginManager.manager().isLoggedIn())
		{
			String bibleType = (_currentBible.getBibleType() != null ? _currentBible.getBibleType() : _currentBible.getTranslation());
			String productID = String.format("Bible_%s_%s", bibleType.toLowerCase(), BibleApplication.getPlatform());
			Product product = new Product();

			product.setName(_currentBible.getName());
			product.setDescription(_currentBible.getDescription());
			product.setId(productID);
			product.setReceipt(String.format("%s_%s", _currentBible.getTranslation(), _currentBible.getIdentifier()));

			try
			{
				LoginManager.manager().registerAppItem(product, productID, null);
			}
			catch (UserNotLoggedInException e)
			{
				e.printStackTrace();
			}
		}
	}

	public boolean setCurrentBible(Bible bible)
	{
		return setCurrentBible(bible.getIdentifier());
	}

	public List<Bible> getBibles()
	{
		// Wraps the list that exists at call time. reinitialize assigns a new list, so a view
		// taken earlier keeps showing the old Bibles.
		return Collections.unmodifiableList(_bibles);
	}

	public Bible getBible(String identifier)
	{
		// Linear search that returns the first Bible with an equal identifier, or null if none
		// matches.
		for (Bible bible : _bibles)
		{
			if (bible.getIdentifier().equals(identifier))
				return bible;
		}

		return null;
	}

	private void notifyUpdate()
	{
		Intent intent = new Intent(ACTION_BIBLE_CHANGED);

		LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
	}

	public boolean bibleInstalled(String id)
	{
		return (getBible(id) != null);
	}

	/**
	 * Asks the sign-in server about each Bible that requires a licence and has a licence ID; an answer
	 * that changes hasLicense is broadcast. Before the bibles are loaded there is nothing to ask.
	 */
	public void updateLicenseInfo(@Nullable final ManagerHelper.Callback callback)
	{
		final ArrayList<Bible> bibles = new ArrayList<>();

		if (isInitialized())
		{
			for (Bible bible : _bibles)
			{
				if (bible.requiresLicense() && _licenses.containsKey(bible.getIdentifier()))
					bibles.add(bible);
			}
		}

		// With nothing to check, the callback runs at once.
		if (bibles.isEmpty())
			handleCallback(callback);

		// The counter is held in an array so the anonymous callbacks can increment it. The
		// callback fires once, after every Bible has answered, whether by success or by error.
		final int[] answers = {0};

		for (final Bible bible : bibles)
		{
			LoginManager.manager().checkForAvailableLicense(_licenses.get(bible.getIdentifier()), new CallbackUIWithResult<Pair<String, Boolean>>()
			{
				@Override
				public void onSuccess(Pair<String, Boolean> result)
				{
					// Only a changed value is stored and broadcast, so a repeated check with the
					// same answer sends no ACTION_BIBLE_CHANGED.
					if (!result.second.equals(bible.hasLicense()))
					{
						bible.setHasLicense(result.second);
						notifyUpdate();
					}

					answered();
				}

				@Override
				public void onError(int nErrorCode, String errorText)
				{
					_logger.error("Failed to check the licence of '" + bible.getIdentifier() + "': " + errorText);

					answered();
				}

				private void answered()
				{
					if (++answers[0] == bibles.size())
						handleCallback(callback);
				}
			});
		}
	}


	private class LocalBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The tracker may become ready after a Bible was selected, so this repeats the
			// default-tracker install for the current Bible.
			if (isInitialized())
			{
				String action = intent.getAction();

				if ("TrackerReadyNotification".equals(action))
					installDefaultTracker(getCurrentBible());
			}
		}
	}

	public void refreshLicenses(@Nullable final ManagerHelper.Callback callback)
	{
		LoginManager.manager();
	}

	public void clearLicenses()
	{
		for (Bible bible : _bibles)
			bible.setHasLicense(false);
	}

	public void setBibleLicense(String identifier, BibleAppContentItem licenseInfo)
	{
		// Picks the first licence entry that starts with the login server ID and splits into
		// exactly two parts on "=". For ABC=123 with server ID ABC, the licence ID is 123; it is
		// stored on the Bible and in _licenses, so the next updateLicenseInfo checks it. The Bible
		// is marked as requiring a licence even if no entry matched. When licenseInfo needs no
		// licence, or the identifier is unknown, nothing changes.
		Bible bible = getBible(identifier);
		String bibleIDBase = LoginManager.getAppLoginServerID();

		if (bible != null)
		{
			final boolean requiresLicense = licenseInfo.getRequiresLicense();

			if (requiresLicense)
			{
				for (String licenseIDValue : licenseInfo.getLicenseIds())
				{
					if (licenseIDValue.startsWith(bibleIDBase))
					{
						String[] values = licenseIDValue.split("=");

						if (values.length == 2)
						{
							String licenseID = values[1];

							bible.setLicenseID(licenseID);
							_licenses.put(identifier, licenseID);

							break;
						}
					}
				}

				bible.setRequiresLicense(true);
			}
		}
	}
}
