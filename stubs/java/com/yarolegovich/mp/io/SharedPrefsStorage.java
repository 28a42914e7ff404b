// Stand-in for the MaterialPreference library (com.yarolegovich.mp): its storage module.
package com.yarolegovich.mp.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives the SharedPreferences the preference views store into: the default ones.
 */
public class SharedPrefsStorage {

    private final SharedPreferences prefs;

    private SharedPrefsStorage(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPrefsStorage of(Context context) {
        return new SharedPrefsStorage(context);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }
}
