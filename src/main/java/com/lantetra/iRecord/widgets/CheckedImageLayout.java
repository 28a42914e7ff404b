/*
 * An image view that implements Checkable by adding the checked state to its drawable state, so
 * state-list drawables can change when it is checked or unchecked.
 */
package com.lantetra.iRecord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckedImageLayout extends AppCompatImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckedImageLayout(Context context) {
        super(context);
        this.checked = false;
    }

    public CheckedImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.checked = false;
    }

    public CheckedImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.checked = false;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room for the checked state.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            ImageView.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Refreshing makes onCreateDrawableState run again with the new flag.
        refreshDrawableState();
    }

    public void toggle() {
        setChecked(!this.checked);
    }
}
