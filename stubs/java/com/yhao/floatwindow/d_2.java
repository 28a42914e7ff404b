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
public class d_2 {
    private static final Map<String, e_2> windows = new HashMap<>();

    /** The window built under the tag, or null. */
    public static e_2 a(String tag) {
        return windows.get(tag);
    }

    /** A builder for a new window. */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /**
     * Builds one window. Sizes and positions are in px, or a share of the screen width (type 0)
     * or height (type 1).
     */
    public static class a_2 {
        private final Context context;
        private final e_2 window;

        a_2(Context context) {
            this.context = context;
            this.window = new e_2(context);
        }

        private int share(int type, float ratio) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return (int) ((type == 0 ? dm.widthPixels : dm.heightPixels) * ratio);
        }

        public a_2 a(View view) {
            window.view = view;
            return this;
        }

        /** Width in px. */
        public a_2 b(int width) {
            window.params.width = width;
            return this;
        }

        /** Height in px. */
        public a_2 a(int height) {
            window.params.height = height;
            return this;
        }

        /** X in px. */
        public a_2 d(int x) {
            window.params.x = x;
            return this;
        }

        /** Width as a share of the screen. */
        public a_2 b(int type, float ratio) {
            window.params.width = share(type, ratio);
            return this;
        }

        /** Height as a share of the screen. */
        public a_2 a(int type, float ratio) {
            window.params.height = share(type, ratio);
            return this;
        }

        /** X as a share of the screen. */
        public a_2 c(int type, float ratio) {
            window.params.x = share(type, ratio);
            return this;
        }

        /** Y as a share of the screen. */
        public a_2 d(int type, float ratio) {
            window.params.y = share(type, ratio);
            return this;
        }

        /** Move type (0 fixed, 3 slides to the nearer side after a drag) and the side margins. */
        public a_2 a(int moveType, int leftMargin, int rightMargin) {
            window.moveType = moveType;
            window.leftMargin = leftMargin;
            window.rightMargin = rightMargin;
            return this;
        }

        /** Duration and interpolator of the slide to the side. */
        public a_2 a(long duration, TimeInterpolator interpolator) {
            window.duration = duration;
            window.interpolator = interpolator;
            return this;
        }

        public a_2 a(m listener) {
            window.listener = listener;
            return this;
        }

        public a_2 a(i callback) {
            window.callback = callback;
            return this;
        }

        /** Whether the window is shown on the desktop as soon as it is built. */
        public a_2 a(boolean show) {
            window.showOnBuild = show;
            return this;
        }

        public a_2 a(String tag) {
            window.tag = tag;
            return this;
        }

        /** Window animation style (WindowManager.LayoutParams.windowAnimations). */
        public a_2 c(int style) {
            window.params.windowAnimations = style;
            return this;
        }

        /** Registers the window under its tag, replacing an older one, and shows it if asked. */
        public void a() {
            e_2 old = windows.put(window.tag, window);
            if (old != null) {
                old.remove();
            }
            if (window.showOnBuild) {
                window.e();
            }
        }
    }
}
