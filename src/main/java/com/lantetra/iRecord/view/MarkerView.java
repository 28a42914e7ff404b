/*
 * An image view that acts as a marker and passes its drawing, focus, D-pad and single-touch input
 * to one MarkerListener. Key-down events add to pressCount, so a held arrow key reports a growing
 * step, and any key release sets the count back to zero. Touch positions go to the listener as raw
 * screen X values, and a press asks for focus before onPress is called.
 */
package com.lantetra.iRecord.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class MarkerView extends AppCompatImageView {
    private MarkerListener listener;
    /**
     * Number of key-down events since the last key-up. Repeat events from a held key keep raising
     * it, which makes the step passed to moveLeft and moveRight larger.
     */
    private int pressCount;

    public interface MarkerListener {
        void moveLeft(MarkerView markerView, int key);

        void moveRight(MarkerView markerView, int key);

        void onDrag(MarkerView markerView, float x);

        void onMarkerDrawn();

        void onFocused(MarkerView markerView);

        void onKeyReleased();

        void onPress(MarkerView markerView, float x);

        void onRelease(MarkerView markerView);

        void onSelect(MarkerView markerView);
    }

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pressCount = 0;
        this.listener = null;
        // The view is focusable so that it can get D-pad key events and focus callbacks.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.listener != null) {
            this.listener.onMarkerDrawn();
        }
    }

    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && this.listener != null) {
            this.listener.onFocused(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.pressCount++;
        // The step grows with the square root of half the press count. A count of 1 gives
        // sqrt(0+1)=1, a count of 6 gives sqrt(3+1)=2, and a count of 16 gives sqrt(8+1)=3.
        int speedup = (int) Math.sqrt((this.pressCount / 2) + 1);
        if (this.listener != null) {
            // Other keys, or any key with no listener, go to the superclass.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                this.listener.moveLeft(this, speedup);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                this.listener.moveRight(this, speedup);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                this.listener.onSelect(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key sets the step for the next press back to 1.
        this.pressCount = 0;
        if (this.listener != null) {
            this.listener.onKeyReleased();
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed and never reach the listener.
        if (event.getPointerCount() >= 2) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fully transparent marker declines the down event, so the touch can reach views
                // below it and the rest of the gesture is not sent here.
                if (getAlpha() == 0.0f) {
                    return false;
                }
                requestFocus();
                // Raw X is in screen coordinates, so it does not shift when the listener moves
                // this view.
                this.listener.onPress(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                this.listener.onRelease(this);
                break;
            case MotionEvent.ACTION_MOVE:
                this.listener.onDrag(this, event.getRawX());
                break;
        }
        return true;
    }
}
