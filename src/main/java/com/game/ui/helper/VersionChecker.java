/*
 * Reports whether the device runs Android 14 (API 34) or newer.
 */
package com.game.ui.helper;

import android.os.Build;

public class VersionChecker {

    public boolean isBuildSdk34() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
