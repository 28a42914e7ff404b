/*
 * Switches the status bar to dark icons by trying setMiuiStatusBarDark, then
 * setMeizuStatusBarDark, then the platform light-status-bar flag on API 23 and later, and the
 * first that succeeds sets the mode setStatusBarMode returns. When none applies, the window is
 * made translucent and a view as tall as the status bar is added to the content root so content
 * does not sit directly behind the bar. The vendor helpers report failure by returning false,
 * which is what lets setStatusBarMode fall through to the next option.
 */
package com.lantetra.iRecord.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarHelper {

    // 设置状态栏icon为，亮色 或 暗色 模式，返回参数mode 1 小米，2 魅族，3 6.0 默认， 0 透明模式
    public static int setStatusBarMode(AppCompatActivity activity) {
        int mode = 0;
        // Each helper is tried only when the one before it returned false, and the mode (1, 2, 3
        // or 0) records which branch applied.
        if (setMiuiStatusBarDark(activity.getWindow(), true)) {
             mode = 1;
        } else if (setMeizuStatusBarDark(activity.getWindow(), true)) {
             mode = 2;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//适配android M
            // setSystemUiVisibility replaces the whole flag set: LIGHT_STATUS_BAR makes the icons
            // dark and LAYOUT_STABLE keeps the layout insets steady.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            mode = 3;
        } else { // 透明状态栏
            // 低版本缺少导航栏透明，需要手动设置
            activity.getWindow().setFlags
                    (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Only in translucent mode does content extend under the status bar, so only then is a
        // spacer of getStatusBarHeight pixels added to the android.R.id.content container; at a
        // height of 0 it takes no space.
        if (mode == 0) {
            //添加一个假的状态栏,高度与系统状态栏高度相同
            View statusBarView = new View(activity);
            int height = getStatusBarHeight(activity);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            ((ViewGroup)activity.findViewById(android.R.id.content)).addView(statusBarView, params);
            // On API 17 and below the spacer gets no background and shows whatever lies behind it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                statusBarView.setBackgroundResource(android.R.color.black);
            }
        }
        return mode;
    }

    public static boolean isXiaomi() {
        // Case-insensitive match on Build.MANUFACTURER; PermissionHelper.isPermissionAllowed also
        // relies on it to decide whether to query its app-op.
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }
    /**
     * 判断miui版本是否大于等于指定版本
     */
    private static boolean isMiuiVersionAtLeast(int major, int minor, int revision) {
        // Expects exactly three dot-separated integers: "7.6.21" against (7, 6, 21) is true,
        // "7.6.3" is false since 3 < 21, and "7.7.0" is true on the minor number; any other shape
        // or a non-numeric part returns false.
        String version = Build.VERSION.INCREMENTAL;
        String[] splits = TextUtils.split(version, "\\.");
        if (splits != null && splits.length == 3) {
            try {
                int mainVersion = Integer.valueOf(splits[0]);
                int secondVersion = Integer.valueOf(splits[1]);
                int thirdVersion = Integer.valueOf(splits[2]);
                if ((mainVersion > major)
                        || (mainVersion == major && secondVersion > minor)
                        || (mainVersion == major && secondVersion == minor && thirdVersion >= revision)) {
                    return true;
                }
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    public static boolean setMiuiStatusBarDark(Window window, boolean isDark) {
        //use reflect
        if(isXiaomi() && window!=null){
            if (TextUtils.isEmpty(Build.VERSION.INCREMENTAL)) {
                return false;
            }
            boolean supportStatusBarDarkFont = isMiuiVersionAtLeast(7, 6, 21);
            // On API 23 and later with a version of at least 7.6.21, the platform flag is used and
            // reflection is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && supportStatusBarDarkFont) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                return true;
            }

            @SuppressLint("PrivateApi") Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag;
                // Reads the static flag value from the vendor LayoutParams class and calls
                // setExtraFlags(value, mask) on the window: passing the flag as both value and
                // mask sets the bit, while value 0 with the same mask clears it. A missing class,
                // field or method lands in the catch, and the method returns false.
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (isDark) {
                    //状态栏透明且黑色字体
                    setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //清除黑色字体
                    setExtraFlags.invoke(window, 0, darkModeFlag);
                }
                return true;
            } catch (Exception ignore) {

            }
        }
        return false;
    }

    /**
     * 设置魅族系统状态栏
     * isDark 将状态栏图标和字体置为黑色，false即为白色
     */
    public static boolean setMeizuStatusBarDark(Window window, boolean isDark) {
        boolean result = false;
        if (window != null) {
            try {
                // Reads both fields by reflection, the static bit value and the per-window flags
                // int; where they don't exist getDeclaredField throws and the method returns
                // false.
                WindowManager.LayoutParams lp = window.getAttributes();
                @SuppressLint("PrivateApi") Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                @SuppressLint("PrivateApi") Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                // Sets or clears only that bit and leaves the other bits of meizuFlags unchanged.
                if (isDark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // Writing the changed params back through setAttributes is what makes the window
                // apply them.
                window.setAttributes(lp);
                result = true;
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    /**
     * 获取状态栏高度
     *
     * @param activity activity
     * @return status bar height (px)
     */
    public static int getStatusBarHeight(AppCompatActivity activity) {
        int result = 0;
        // 获得状态栏高度
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
