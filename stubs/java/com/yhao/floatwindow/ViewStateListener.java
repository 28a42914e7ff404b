// Stand-in for the floating-window library com.yhao.floatwindow (no registry serves it).
package com.yhao.floatwindow;

/**
 * Listener for a floating window's state.
 */
public interface ViewStateListener {
    /** The window was hidden. */
    void onHide();

    /** The window was shown. */
    void onShow();

    /** The slide to the screen side ended. */
    void onMoveAnimEnd();

    /** The slide to the screen side started. */
    void onMoveAnimStart();

    /** The window was dragged to (x, y); action is the MotionEvent action of the touch. */
    void onPositionUpdate(int x, int y, int action);
}
