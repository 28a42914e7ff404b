/*
 * DialogFragment base that keeps the Context it was attached to in a public field, so subclasses
 * can use it from onAttach on.
 */
package com.lantetra.iRecord.fragment;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

public class ContextFragment extends DialogFragment {
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
