// Stand-in for the floating-window library com.yhao.floatwindow (no registry serves it).
package com.yhao.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * One overlay window. Hiding removes it from the WindowManager so it no longer takes touches.
 */
public class IFloatWindow {
    final Context context;
    final WindowManager windowManager;
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    View view;
    String tag;
    int moveType;
    int leftMargin;
    int rightMargin;
    long duration = 300;
    TimeInterpolator interpolator;
    ViewStateListener listener;
    PermissionListener callback;
    boolean showOnBuild;

    private boolean added;
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private boolean dragging;
    private ValueAnimator slide;

    IFloatWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /** The window's view. */
    public View getView() {
        return view;
    }

    /** The window's x in px. */
    public int getX() {
        return params.x;
    }

    /** The window's y in px. */
    public int getY() {
        return params.y;
    }

    /** Hides the window. */
    public void hide() {
        // The library hides a window by making its view invisible while it stays attached; this
        // stub removes the view from the WindowManager instead, so a later show() adds it again.
        if (remove() && listener != null) {
            listener.onHide();
        }
    }

    /** Shows the window. Without overlay permission the callback's onFail() is called instead. */
    public void show() {
        if (added) {
            return;
        }
        if (!Settings.canDrawOverlays(context)) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        windowManager.addView(view, params);
        added = true;
        if (callback != null) {
            callback.onSuccess();
        }
        if (listener != null) {
            listener.onShow();
        }
    }

    /** Moves the window to (x, y) and resizes it to w × h px. */
    public void update(int x, int y, int w, int h) {
        params.x = x;
        params.y = y;
        params.width = w;
        params.height = h;
        updateLayout();
    }

    /**
     * Drags the window by a touch on the given view. A touch that stays within the touch slop
     * returns false so the view still handles it as a click; once it moves further, the view's
     * own handling is cancelled and the touch is consumed.
     */
    public boolean onTouch(View touched, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (slide != null) {
                    slide.cancel();
                }
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    touched.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    params.x = downX + (int) dx;
                    params.y = downY + (int) dy;
                    updateLayout();
                }
                break;
        }
        if (listener != null) {
            listener.onPositionUpdate(params.x, params.y, action);
        }
        // The slide starts after the listener has seen the release, unless it hid the window.
        boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (released && dragging && moveType == 3 && added) {
            slideToSide();
        }
        return dragging;
    }

    private void slideToSide() {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int width = view.getWidth();
        int target = params.x + width / 2 <= screenWidth / 2
                ? leftMargin : screenWidth - width - rightMargin;
        slide = ValueAnimator.ofInt(params.x, target);
        slide.setDuration(duration);
        if (interpolator != null) {
            slide.setInterpolator(interpolator);
        }
        slide.addUpdateListener(animation -> {
            params.x = (int) animation.getAnimatedValue();
            updateLayout();
        });
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onMoveAnimStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onMoveAnimEnd();
                }
            }
        });
        slide.start();
    }

    private void updateLayout() {
        if (added) {
            windowManager.updateViewLayout(view, params);
        }
    }

    /** Takes the view off the screen; returns whether it was on it. */
    boolean remove() {
        if (!added) {
            return false;
        }
        if (slide != null) {
            slide.cancel();
        }
        windowManager.removeView(view);
        added = false;
        return true;
    }
}
