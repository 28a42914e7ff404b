// Stand-in for the MaterialPreference library (com.yarolegovich.mp): plain preference row.
package com.yarolegovich.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yarolegovich.mp.io.SharedPrefsStorage;

/**
 * A row with a title and a summary, read from android:title and android:summary. Base of the
 * switch and choice rows, which add android:key and android:defaultValue.
 */
public class MaterialStandardPreference extends LinearLayout {

    /** Framework attributes read by the rows; kept in ascending id order as obtainStyledAttributes needs. */
    static final int[] ATTRS = {
            android.R.attr.entries, android.R.attr.title, android.R.attr.key,
            android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};
    static final int ENTRIES = 0, TITLE = 1, KEY = 2, SUMMARY = 3, DEFAULT_VALUE = 4, ENTRY_VALUES = 5;

    protected final TextView titleView;
    protected final TextView summaryView;
    protected final SharedPreferences prefs;

    public MaterialStandardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        prefs = SharedPrefsStorage.of(context).getPreferences();

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(16);
        summaryView = new TextView(context);
        texts.addView(titleView);
        texts.addView(summaryView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The library's rows take their title and summary from its own mp_title and mp_summary
        // attributes, while this stub reads the framework android:title and android:summary
        // instead.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        titleView.setText(a.getText(TITLE));
        setSummary(a.getText(SUMMARY));
        a.recycle();
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }
}
