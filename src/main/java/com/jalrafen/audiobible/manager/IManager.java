/*
 * Lifecycle contract the Managers registry calls on every registered manager.
 */
package com.jalrafen.audiobible.manager;

public interface IManager
{
	void initialize();
	
	boolean isInitialized();
	
	void postInitialize();
	
	void shutdown();

	void doUpdate();
}
