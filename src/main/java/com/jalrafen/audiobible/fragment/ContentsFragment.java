/*
 * Base for content card lists that need the download service and its broadcasts. onCreateView
 * binds the service; once it connects, the fragment keeps a reference to it, registers one
 * receiver for download progress, download finished and Bible changed actions, and then calls
 * onDownloadServiceAttached. A subclass can therefore rely on getDownloadService only from that
 * hook onward. onDestroyView unbinds and unregisters, onDestroy disposes the shared subscriptions,
 * and the audio ID list lets subclasses filter broadcasts by product.
 */
package com.jalrafen.audiobible.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContentsFragment extends CardListFragment
{
	/**
	 * Disposed in onDestroy; under RxJava rules, anything added after that is disposed at once.
	 */
	protected final CompositeDisposable _compositeDisposable = new CompositeDisposable();
	private final List<String> _audioIDs = new ArrayList<>();
	private Logger _logger;
	private ServiceConnection _downloadServiceConnection;
	private DownloadService _downloadService;
	private BroadcastReceiver _localBroadcastReceiver;

	protected void addAudioID(String audioID)
	{
		_audioIDs.add(audioID);
	}

	protected boolean hasAudioID(String audioID)
	{
		return _audioIDs.contains(audioID);
	}

	protected Logger getLogger()
	{
		// Created lazily and named after the concrete subclass.
		if (_logger == null)
		{
			_logger = LoggerFactory.getLogger(getClass());
		}
		return _logger;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_downloadServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				_downloadService = ((DownloadService.DownloadServiceBinder)service).getService();
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());
				_localBroadcastReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						switch (intent.getAction())
						{
							case "downloadProgress":
							case "downloadFinished":
								// Download broadcasts are passed on only while the activity is
								// running. A Bible change is passed on unconditionally.
								if (getActivity() != null && !getActivity().isFinishing())
								{
									onDownloadUpdate(intent);
								}
								break;
							case "bibleChanged":
								onBibleChanged();
								break;
						}
					}
				};
				// One receiver serves all three actions, and the switch above tells them apart.
				localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadFinished"));
				localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("downloadProgress"));
				localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
				// Called last so that the service reference and the receiver are both in place
				// before the subclass loads its items.
				onDownloadServiceAttached();
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running. The binding is paired with
		// the unbind in onDestroyView.
		requireActivity().bindService(new Intent(getActivity(), DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		_compositeDisposable.dispose();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		requireActivity().unbindService(_downloadServiceConnection);
		LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver);
	}

	protected boolean isFinished()
	{
		// True once the fragment is detached or its activity is gone, finishing or destroyed.
		// Subclasses use it to skip UI work.
		return isDetached() || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed();
	}

	protected DownloadService getDownloadService()
	{
		return _downloadService;
	}

	protected void onDownloadServiceAttached()
	{
	}

	protected void onDownloadUpdate(Intent intent)
	{
	}

	protected void onBibleChanged()
	{
	}
}
