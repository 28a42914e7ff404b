// Stand-in for the MaterialPreference library (com.yarolegovich.mp): on/off preference row.
package com.yarolegovich.mp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A row with a switch storing a boolean under android:key (default android:defaultValue).
 * Tapping the row or the switch toggles it and stores the new value.
 */
public class MaterialSwitchPreference extends MaterialStandardPreference {

    private final Switch switchView;

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:key and android:defaultValue, where the library uses its own mp_key and
        // mp_default_value attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        String key = a.getString(KEY);
        boolean defaultValue = a.getBoolean(DEFAULT_VALUE, false);
        a.recycle();

        switchView = new Switch(context);
        switchView.setChecked(prefs.getBoolean(key, defaultValue));
        switchView.setOnCheckedChangeListener(
                (button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        addView(switchView);
        setOnClickListener(v -> switchView.toggle());
    }
}
