/*
 * Base for manager helpers that run work on new threads and deliver results to callbacks.
 * Callbacks that also implement the private BaseUICallback marker have each call posted to the
 * main looper, and any exception they throw is logged. All other callbacks are called directly on
 * the current thread, so their exceptions reach the caller. The event notifier, logger and
 * main-thread handler are each created on first use and then reused.
 */
package com.jalrafen.audiobible.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManagerHelper<N extends EventNotifier>
{
	public static interface Worker
	{
		public void run();
	}
	
	public static interface CallbackUIWithProgressAndResult<T> extends BaseUICallback, CallbackWithProgressAndResult<T>
	{}
	
	public static interface CallbackWithProgressAndResult<T> extends CallbackWithResult<T>
	{
		public abstract void onProgress(T o, float fProgress);
		public abstract void onStart(T o);
	}
	
	public static interface CallbackUIWithResult<T> extends BaseUICallback, CallbackWithResult<T>
	{}

	public static interface CallbackWithResult<T> extends BaseCallback
	{
		public abstract void onSuccess(T o);
	}
	
	public static interface CallbackUI extends BaseUICallback, Callback
	{}
	
	public static interface Callback extends BaseCallback
	{
		public abstract void onSuccess();
	}
	
	/**
	 * Empty marker: each handleCallback method checks for it to decide between posting to the main
	 * thread and calling directly.
	 */
	private interface BaseUICallback {}	

	private interface BaseCallback
	{
		public abstract void onError(int nErrorCode, String errorText);
	}

	protected ManagerHelper()
	{
	}

	protected N getNotifier()
	{
		// If createNotifier throws, the stack trace is printed and null is returned; the next call
		// tries to create it again.
		if(_notifier == null)
		{
			try 
			{
				_notifier = createNotifier();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return _notifier;		
	}

	public void addEventSync(EventSync sync)
	{
		getNotifier().addSync(sync);
	}

	public void removeEventSync(EventSync sync)
	{
		getNotifier().removeSync(sync);
	}

	protected abstract N createNotifier();

	
	protected Logger getLogger()
	{
		if(_logger == null)
		{
			_logger = LoggerFactory.getLogger(getClass());
		}

		return _logger;
	}

	
	/**
	 * Uses the concrete class name as the thread tag and runs at background priority.
	 */
	protected void doWork(final Worker worker)
	{
		doWork(worker, getClass().getName(), false);
	}
	
	protected void doWork(final Worker worker, String tag)
	{
		doWork(worker, tag, false);
	}
	
	protected void doWork(final Worker worker, String tag, final boolean bHigherPriority)
	{
		if(worker != null)
		{
			// Each call starts a new thread, with no pool, queue or join; a null worker is
			// ignored.
			Thread thread = new Thread(() -> {
				// Priority is set inside the new thread because Process.setThreadPriority applies
				// to the calling thread; the higher-priority option only raises it to the default
				// priority instead of background.
				if(bHigherPriority) 
				{
					Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
				}
				else
				{
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				}

				worker.run();
			}, 
								 String.format("doWork(%s) thread.", tag));
			thread.start();
		}
	}

	private Handler getCallbackHandler()
	{
		if(_callbackHandler == null)
		{
			_callbackHandler = new Handler(Looper.getMainLooper());
		}

		return _callbackHandler;
	}

	protected void handleCallback(final Callback callback)
	{
		if(callback != null)
		{
			if(callback instanceof BaseUICallback)
			{
				// The callback runs later on the main thread, so this method returns before it
				// fires and the caller never sees its exceptions.
				getCallbackHandler().post(() -> {
                    try {
                        callback.onSuccess();
                    } catch (Exception e) {
                        getLogger().error("handleCallback", e);
                    }
                });
			}
			else
			{
				// Non-UI callbacks run synchronously on the current thread, typically a doWork
				// thread.
				callback.onSuccess();
			}
		}
	}
	
	protected void handleCallbackProgressStart(final CallbackWithProgressAndResult callback, final Object object)
	{
		if(callback != null)
		{
			if(callback instanceof BaseUICallback)
			{
				getCallbackHandler().post(() -> {
                    try {
                        callback.onStart(object);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackProgressStart", e);
                    }
                });
			}
			else
			{
				callback.onStart(object);
			}
		}
	}
	
	protected void handleCallbackWithProgress(final CallbackWithProgressAndResult callback, final Object object, final float fProgress)
	{
		if(callback != null)
		{
			if(callback instanceof BaseUICallback)
			{
				getCallbackHandler().post(() -> {
					try {
						callback.onProgress(object, fProgress);
					} catch (Exception e) {
						getLogger().error("handleCallbackWithProgress", e);
					}
				});
			}
			else
			{
                callback.onProgress(object, fProgress);
			}
		}
	}
	
	protected void handleCallbackWithResult(final CallbackWithResult callback, final Object result)
	{
		if(callback != null)
		{
			if(callback instanceof BaseUICallback)
			{
				getCallbackHandler().post(() -> {
                    try {
                        callback.onSuccess(result);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackWithResult", e);
                    }
                });
			}
			else
			{
                callback.onSuccess(result);
			}
		}
	}
    
    protected void handleCallbackError(final BaseCallback callback, final int nErrorCode, final String error)
    {
        if(callback != null)
        {
        	// The raw text is first mapped through the login helper using the error code, so both
        	// branches pass that mapped message to onError, not the original string.
        	String msg = LoginManagerHelper.getMessageFromServerCode(nErrorCode, error);
	        if(callback instanceof BaseUICallback)
			{
				getCallbackHandler().post(() -> {
                    try {
                        callback.onError(nErrorCode, msg);
                    } catch (Exception e) {
                        getLogger().error("handleCallbackError", e);
                    }
                });
			}
			else
			{
                callback.onError(nErrorCode, msg);
			}
        }
    }
	
	private Logger _logger;
	private Handler _callbackHandler;
	private N _notifier;
}
