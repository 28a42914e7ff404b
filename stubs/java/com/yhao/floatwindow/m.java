// Stand-in for the floating-window library com.yhao.floatwindow (no registry serves it).
package com.yhao.floatwindow;

/**
 * Listener for a floating window's state.
 */
public interface m {
    /** The window was hidden. */
    void a();

    /** The window was shown. */
    void b();

    /** The slide to the screen side ended. */
    void c();

    /** The slide to the screen side started. */
    void d();

    /** The window was dragged to (x, y); action is the MotionEvent action of the touch. */
    void a(int x, int y, int action);
}
