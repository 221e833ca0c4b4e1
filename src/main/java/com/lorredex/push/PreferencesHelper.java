/*
 * Opens the private SharedPreferences file of this SDK, where PushConnectionManager stores
 * dataCache when the connection stops.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesHelper {

    private static final String PREFERENCES_NAME = "com.lorredex.push";

    private PreferencesHelper() {

    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
