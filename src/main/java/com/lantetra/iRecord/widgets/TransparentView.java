/*
 * A LinearLayout that neither consumes nor intercepts touches. Touches on its empty areas are
 * declined, so they can pass to views behind it, while its children still get their events because
 * nothing is intercepted.
 */
package com.lantetra.iRecord.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TransparentView extends LinearLayout {
    public TransparentView(Context context) {
        super(context);
    }

    public TransparentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TransparentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
