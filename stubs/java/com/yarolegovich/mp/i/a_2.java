// Stand-in for the MaterialPreference library (com.yarolegovich.mp): its storage module.
package com.yarolegovich.mp.i;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives the SharedPreferences the preference views store into: the default ones.
 */
public class a_2 {

    private final SharedPreferences prefs;

    private a_2(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public SharedPreferences a() {
        return prefs;
    }
}
