// Stand-in for the floating-window library com.yhao.floatwindow (no registry serves it).
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of overlay windows, one per tag. Windows outlive the component that built them.
 */
public class FloatWindow {
    private static final Map<String, IFloatWindow> windows = new HashMap<>();

    /** The window built under the tag, or null. */
    public static IFloatWindow get(String tag) {
        return windows.get(tag);
    }

    /** A builder for a new window. */
    public static B with(Context context) {
        return new B(context);
    }

    /**
     * Builds one window (the library names its builder B). Sizes and positions are in px, or a
     * share of the screen width (type 0) or height (type 1).
     */
    public static class B {
        private final Context context;
        private final IFloatWindow window;

        B(Context context) {
            this.context = context;
            this.window = new IFloatWindow(context);
        }

        private int share(int type, float ratio) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return (int) ((type == 0 ? dm.widthPixels : dm.heightPixels) * ratio);
        }

        public B setView(View view) {
            window.view = view;
            return this;
        }

        /** Width in px. */
        public B setWidth(int width) {
            window.params.width = width;
            return this;
        }

        /** Height in px. */
        public B setHeight(int height) {
            window.params.height = height;
            return this;
        }

        /** X in px. */
        public B setX(int x) {
            window.params.x = x;
            return this;
        }

        /** Width as a share of the screen. */
        public B setWidth(int type, float ratio) {
            window.params.width = share(type, ratio);
            return this;
        }

        /** Height as a share of the screen. */
        public B setHeight(int type, float ratio) {
            window.params.height = share(type, ratio);
            return this;
        }

        /** X as a share of the screen. */
        public B setX(int type, float ratio) {
            window.params.x = share(type, ratio);
            return this;
        }

        /** Y as a share of the screen. */
        public B setY(int type, float ratio) {
            window.params.y = share(type, ratio);
            return this;
        }

        /** Move type (0 fixed, 3 slides to the nearer side after a drag) and the side margins. */
        public B setMoveType(int moveType, int leftMargin, int rightMargin) {
            window.moveType = moveType;
            window.leftMargin = leftMargin;
            window.rightMargin = rightMargin;
            return this;
        }

        /** Duration and interpolator of the slide to the side. */
        public B setMoveStyle(long duration, TimeInterpolator interpolator) {
            window.duration = duration;
            window.interpolator = interpolator;
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            window.listener = listener;
            return this;
        }

        public B setPermissionListener(PermissionListener callback) {
            window.callback = callback;
            return this;
        }

        /** Whether the window is shown on the desktop as soon as it is built. */
        public B setDesktopShow(boolean show) {
            window.showOnBuild = show;
            return this;
        }

        public B setTag(String tag) {
            // Without a setTag call, this stub registers the window under a null key, whereas the
            // library falls back to a default tag of its own.
            window.tag = tag;
            return this;
        }

        /** Window animation style (WindowManager.LayoutParams.windowAnimations). */
        public B setAnimationStyle(int style) {
            window.params.windowAnimations = style;
            return this;
        }

        /** Registers the window under its tag, replacing an older one, and shows it if asked. */
        public void build() {
            // Reusing a tag here silently replaces the older window and removes it from the
            // screen, while the library's build() throws IllegalArgumentException when the tag is
            // already registered.
            IFloatWindow old = windows.put(window.tag, window);
            if (old != null) {
                old.remove();
            }
            if (window.showOnBuild) {
                window.show();
            }
        }
    }
}
