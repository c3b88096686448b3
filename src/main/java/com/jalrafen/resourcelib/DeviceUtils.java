/*
 * Static checks of the running device: its manufacturer, and whether the UI mode is television.
 */
package com.jalrafen.resourcelib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class DeviceUtils {
	// Amazon devices are identified by their manufacturer.
	static public boolean isKindleDevice() {
		return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
	}
	
	static public boolean isTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Needs a non-null context that can supply the UI mode service.
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
	}
}
