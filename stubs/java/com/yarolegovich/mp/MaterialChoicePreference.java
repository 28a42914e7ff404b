// Stand-in for the MaterialPreference library (com.yarolegovich.mp): single-choice preference row.
package com.yarolegovich.mp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * A row storing one of android:entryValues as a string under android:key (default
 * android:defaultValue). The summary shows the matching label from android:entries; tapping
 * the row opens a single-choice dialog.
 */
public class MaterialChoicePreference extends MaterialStandardPreference {

    private final String key;
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private String value;

    public MaterialChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        key = a.getString(KEY);
        entries = a.getTextArray(ENTRIES);
        entryValues = a.getTextArray(ENTRY_VALUES);
        value = prefs.getString(key, a.getString(DEFAULT_VALUE));
        a.recycle();

        showValue();
        setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle(titleView.getText())
                .setSingleChoiceItems(entries, indexOfValue(), (dialog, which) -> {
                    value = entryValues[which].toString();
                    prefs.edit().putString(key, value).apply();
                    showValue();
                    dialog.dismiss();
                })
                .show());
    }

    private int indexOfValue() {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private void showValue() {
        int index = indexOfValue();
        setSummary(index < 0 ? null : entries[index]);
    }
}
