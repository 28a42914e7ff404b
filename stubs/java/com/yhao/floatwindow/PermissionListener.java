// Stand-in for the floating-window library com.yhao.floatwindow (no registry serves it).
package com.yhao.floatwindow;

/**
 * Result of adding a floating window to the screen.
 */
public interface PermissionListener {
    /** The window could not be added: no overlay permission. */
    void onFail();

    /** The window was added. */
    void onSuccess();
}
