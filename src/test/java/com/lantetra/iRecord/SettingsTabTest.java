package com.lantetra.iRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.activity.MainActivity;
import com.lantetra.iRecord.floating.FloatingBarService;
import com.yhao.floatwindow.FloatWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings tab as MainActivity shows it: its rows, what they store for RecordService and
 * FloatingBarService, and the floating switch's listener.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTabTest {
    private static final String FLOATING_CHANGED = "com.lantetra.notice.floating-status-changed";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private MainActivity launch(String tabType) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher.putExtra(MainActivity.TAB_TYPE, tabType);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static View row(MainActivity activity, int index) {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0);
        return ((ViewGroup) scroll.getChildAt(0)).getChildAt(index);
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(MainActivity activity, int row, int item) {
        tap(row(activity, row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row's visible texts, and a switch's state, as the user reads them. */
    private static List<String> shown(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rows.add(shown(row(activity, i)).trim());
        }
        return rows;
    }

    private static String shown(View view) {
        if (view instanceof Switch) {
            return ((Switch) view).isChecked() ? " on" : " off";
        }
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? " " + ((TextView) view).getText() : "";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** Read as RecordService.configureRecorder reads it. */
    private int recorderReads(int key, int defaultValue) {
        return Integer.valueOf(prefs.getString(app.getString(key), app.getString(defaultValue)));
    }

    @Test
    public void settingsTabShowsEachOptionAndStoresWhatTheNextRecordingReads() throws Exception {
        MainActivity activity = launch(MainActivity.TAB_TYPE_SETTING);
        AppLaunchTest.save(activity.getWindow().getDecorView(), "settings.png");
        assertEquals(Arrays.asList("Floating window on", "Record audio on", "Resolution Full",
                "Video quality Medium (8 Mbps)", "Frame rate 30 fps", "Orientation None",
                "Version V0.3.0"), shown(activity));

        tap(row(activity, 1));
        choose(activity, 2, 2);
        choose(activity, 3, 2);
        choose(activity, 4, 3);
        choose(activity, 5, 2);
        assertEquals(Arrays.asList("Floating window on", "Record audio off", "Resolution 1/3",
                "Video quality High (16 Mbps)", "Frame rate 60 fps", "Orientation 90°",
                "Version V0.3.0"), shown(activity));
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_record_audio), true));
        assertEquals(3, recorderReads(R.string.pref_resolution, R.string.resolution_default_value));
        assertEquals(16, recorderReads(R.string.pref_qualify, R.string.picture_qualify_default_value));
        assertEquals(60, recorderReads(R.string.pref_fps, R.string.video_fps_default_value));
        assertEquals(90, recorderReads(R.string.pref_orientation, R.string.video_orientation_default_value));

        tap(row(activity, 6));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("0.3.0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Version Name copied to clipboard!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheFloatingSwitchStartsOrStopsTheBarAndAsksForOverlayPermissionWhenMissing() {
        MainActivity activity = launch(MainActivity.TAB_TYPE_SETTING);
        tap(row(activity, 1));
        choose(activity, 2, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());

        tap(row(activity, 0));
        assertEquals(FLOATING_CHANGED, shadowOf(app).getNextStoppedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(row(activity, 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FLOATING_CHANGED, started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
        assertEquals(app.getString(R.string.ask_auth), ShadowToast.getTextOfLatestToast());
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());

        // The bar's window is refused until overlays are allowed; the overlay screen answers
        // RESULT_CANCELED either way, and the bar shows on return.
        ServiceController<FloatingBarService> bar =
                Robolectric.buildService(FloatingBarService.class, started).create().startCommand(0, 1);
        assertFalse(windows().contains(FloatWindow.get("op").getView()));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        started = shadowOf(app).getNextStartedService();
        assertEquals(FLOATING_CHANGED, started.getAction());
        bar.withIntent(started).startCommand(0, 2);
        assertTrue(windows().contains(FloatWindow.get("op").getView()));
        bar.destroy();

        tap(row(activity, 0));
        tap(row(activity, 0));
        assertEquals(FLOATING_CHANGED, shadowOf(app).getNextStartedService().getAction());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void afterTheSettingsTabIsLeftTheFloatingKeyNoLongerReachesIt() {
        MainActivity activity = launch(null);
        tap(activity.findViewById(R.id.tab_setting));
        tap(row(activity, 0));
        assertEquals(FLOATING_CHANGED, shadowOf(app).getNextStoppedService().getAction());

        tap(activity.findViewById(R.id.tab_video_list));
        prefs.edit().putBoolean(app.getString(R.string.pref_floating_show), true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
