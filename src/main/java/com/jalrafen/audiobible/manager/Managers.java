/*
 * Static registry that holds one manager per interface type, keyed by class name, and passes each
 * lifecycle call to every registered manager. Every method synchronizes on the class, so a call
 * from another thread blocks until the running loop returns. Iteration follows HashMap order, so
 * no order between managers is guaranteed.
 */
package com.jalrafen.audiobible.manager;

import java.util.HashMap;
import java.util.Set;

public class Managers 
{
	private static final HashMap<String, IManager> _managers = new HashMap<>();
	
	public synchronized static <T extends IManager, E extends T> void set(Class<T> classType, E impl)
	{
		// Registering the same type again replaces the earlier instance.
		_managers.put(classType.getName(), impl);
	}
	
	public synchronized static <T extends IManager> T get(Class<T> classType)
	{
		// Unchecked cast; returns null when nothing is registered for the type.
		return (T)_managers.get(classType.getName());
	}
	
	public static synchronized void initializeManagers()
	{
		Set<String> keys = _managers.keySet();
		for(String sClass : keys)
		{
			IManager mgr = _managers.get(sClass);
			mgr.initialize();
		}
	}
	
	public synchronized static void shutdownManagers()
	{
		Set<String> keys = _managers.keySet();
		for(String sClass : keys)
		{
			IManager mgr = _managers.get(sClass);
			mgr.shutdown();
		}
	}
	
	public synchronized static boolean isInitialized(Class<? extends IManager> classType)
	{
		if(_managers.size() > 0)
		{
			IManager mgr = _managers.get(classType.getName());
			if(mgr != null)
			{
				return mgr.isInitialized();
			}
		}
		
		return false;
	}
	
	public synchronized static boolean areInitialized()
	{
		// An empty registry counts as not initialized; otherwise the result is true only when
		// every manager reports initialized.
		boolean bInitialized = true;
	
		if(_managers.size() > 0)
		{
			Set<String> keys = _managers.keySet();
			for(String sClass : keys)
			{
				IManager mgr = _managers.get(sClass);
				bInitialized &= mgr.isInitialized();
			}
		}
		else
		{
			bInitialized = false;
		}		
		
		return bInitialized;
	}
	
	public synchronized static void doPostInitialize()
	{
		Set<String> keys = _managers.keySet();
		for(String sClass : keys)
		{
			IManager mgr = _managers.get(sClass);
			mgr.postInitialize();
		}
	}

	public synchronized static void doUpdates()
	{
		Set<String> keys = _managers.keySet();
		for(String sClass : keys)
		{
			IManager mgr = _managers.get(sClass);
			mgr.doUpdate();
		}
	}
}
