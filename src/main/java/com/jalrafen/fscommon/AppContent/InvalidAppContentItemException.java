/*
 * Checked exception carrying a message and an optional cause; the one-argument form passes a null
 * cause.
 */
package com.jalrafen.fscommon.AppContent;

public class InvalidAppContentItemException extends Exception {
	public InvalidAppContentItemException(String strMsg) {
		this(strMsg, null);
	}

	public InvalidAppContentItemException(String strMsg, Exception exSrc) {
		super(strMsg, exSrc);
	}
}
