/*
 * Launches the app with overlay permission so MainActivity starts FloatingBarService, then drives
 * its floating bar in the FloatWindow "op" and the close target "opClose". The tests cover arc
 * item taps, drags that slide the bar to a side or drop it on the target, the timer that replaces
 * the main button while recording, the record-tick broadcast, the settings switch and the
 * background-start check. RecordingStandIns creates the RecordService, delivers the intents the
 * app sends and runs the delayed start. The before and after hooks clear static state that would
 * otherwise carry between tests.
 */
package com.lantetra.iRecord.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.activity.CountDownActivity;
import com.lantetra.iRecord.activity.MainActivity;
import com.lantetra.iRecord.record_libs.RecordService;
import com.lantetra.iRecord.record_libs.RecordStatusHelper;
import com.lantetra.iRecord.record_libs.RecordingStandIns;
import com.lantetra.iRecord.widgets.XCArcMenuView;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The floating bar as MainActivity starts it at launch, with overlay permission granted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingStandIns.EncoderShadow.class,
        instrumentedPackages = "com.lantetra.iRecord.widgets.StopWatch")
public class FloatingBarServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from Robolectric's display for each test; px and the right-edge checks depend on these
     * values.
     */
    private final float density = app.getResources().getDisplayMetrics().density;
    private final int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
    private MainActivity activity;
    private ServiceController<RecordService> recordService;

    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        // the helper singleton outlives Robolectric's per-test application; start each test afresh
        ReflectionHelpers.setStaticField(RecordStatusHelper.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void forgetWindows() {
        if (recordService != null) {
            // Ends any recording a test started, before the windows are forgotten.
            recordService.get().stopRecording();
        }
        // the stand-in keeps its windows for the process, as the library does; each test is a new app
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FloatWindow.class, "windows")).clear();
    }

    private ServiceController<FloatingBarService> launchApp() {
        // The launcher intent makes MainActivity run its launch path.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        // The launch must start the service with the floating-status-changed action, and that
        // intent is then used to build the service.
        assertEquals("com.lantetra.notice.floating-status-changed", started.getAction());
        ServiceController<FloatingBarService> service =
                Robolectric.buildService(FloatingBarService.class, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow records every view added to the window manager, so membership tells whether a
        // window is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static XCArcMenuView bar() {
        return (XCArcMenuView) FloatWindow.get("op").getView();
    }

    private static void tap(int id) {
        bar().findViewById(id).performClick();
        idle();
    }

    private static boolean touch(int action, float x, float y) {
        View main = bar().findViewById(R.id.id_button);
        // While recording the main button is INVISIBLE and the timer takes its place, so touches
        // go to whichever one shows.
        View touched = main.getVisibility() == View.VISIBLE ? main : bar().findViewById(R.id.id_tv_timer);
        // Down, move and up all use event time 0; only the action and position vary.
        return touched.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The start item, the count-down, the capture granted, the delayed start. */
    private void recordFromTheBar() {
        // Order matters. The service exists before the start item is tapped, the count-down is
        // built from the intent that tap started, and its service intents are delivered. Then the
        // capture request is answered OK, and three seconds pass on the main looper before the
        // delayed start runs.
        recordService = RecordingStandIns.createRecordService(app);
        tap(R.id.id_button);
        tap(R.id.id_button_1);
        Activity countDown = Robolectric.buildActivity(CountDownActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecordingStandIns.deliverServiceIntents(app, recordService);
        shadowOf(countDown).receiveResult(shadowOf(countDown).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, RecordingStandIns.grantedCapture());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecordingStandIns.runDelayedStart();
    }

    /** The timer, in the main button's place while recording, opens the arc. */
    private void tapWhileRecording(int id) {
        // Tapping the timer opens the arc. The item tap then sends intents, which reach the
        // service only when delivered.
        tap(R.id.id_tv_timer);
        tap(id);
        RecordingStandIns.deliverServiceIntents(app, recordService);
    }

    private static void assertIcons(int startOrStop, int homeOrPauseResume) {
        // Compares the resource each drawable was created from, not the image.
        assertEquals(startOrStop, shadowOf(((ImageView) bar().findViewById(R.id.id_button_1)).getDrawable())
                .getCreatedFromResId());
        assertEquals(homeOrPauseResume, shadowOf(((ImageView) bar().findViewById(R.id.id_button_2)).getDrawable())
                .getCreatedFromResId());
    }

    private int px(int dp) {
        // Adds 0.5 before truncating, so it rounds to the nearest pixel: 130 dp at density 1.5 is
        // 195 px.
        return (int) (dp * density + 0.5f);
    }

    @Test
    public void barOpensAtTheRightEdgeAndStartsTheCountDown() {
        launchApp();
        IFloatWindow window = FloatWindow.get("op");
        assertTrue(windows().contains(bar()));
        // Whether the bar is closed or opened, its right edge stays on the screen's right edge.
        assertEquals(screenWidth, window.getX() + bar().getWidth());

        tap(R.id.id_button);
        assertTrue(bar().isOpened());
        assertEquals(View.VISIBLE, bar().findViewById(R.id.id_button_1).getVisibility());
        tap(R.id.id_button);
        assertFalse(bar().isOpened());
        assertEquals(View.GONE, bar().findViewById(R.id.id_button_1).getVisibility());
        // Closed, the bar is 50 dp wide; opened, it is 100 × 130 dp.
        assertEquals(px(50), bar().getWidth());
        assertEquals(screenWidth, window.getX() + bar().getWidth());
        tap(R.id.id_button);
        assertEquals(px(100), bar().getWidth());
        assertEquals(px(130), bar().getHeight());
        assertEquals(screenWidth, window.getX() + bar().getWidth());

        tap(R.id.id_button_1);
        assertEquals(CountDownActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Tapping an item closes the arc as well as starting the count-down.
        assertFalse(bar().isOpened());
    }

    @Test
    public void itemTagsOpenTheirTabs() {
        launchApp();
        tap(R.id.id_button);
        tap(R.id.id_button_2);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home item opens the video list tab and the setting item opens the setting tab. Since
        // that start comes from outside an activity, the intent carries FLAG_ACTIVITY_NEW_TASK.
        assertEquals(MainActivity.TAB_TYPE_VIDEO_LIST, home.getStringExtra(MainActivity.TAB_TYPE));
        tap(R.id.id_button);
        tap(R.id.id_button_3);
        Intent setting = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.TAB_TYPE_SETTING, setting.getStringExtra(MainActivity.TAB_TYPE));
        assertTrue((setting.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void droppingOnTheCloseTargetHidesTheBarAndElsewhereItSlidesToTheNearerSide() {
        launchApp();
        IFloatWindow window = FloatWindow.get("op");
        IFloatWindow close = FloatWindow.get("opClose");
        int x = window.getX() + 10;
        int y = window.getY() + 10;
        // a tap opens and closes the arc and shows no close target
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // A down and up with no wait between them count as a tap and toggle the arc. The close
        // target shows only after a held touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(bar().isOpened());
        assertFalse(windows().contains(close.getView()));
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
        assertFalse(bar().isOpened());
        x = window.getX() + 10;
        y = window.getY() + 10;

        // held and dragged into the left half, off the target: left side, slid to the edge
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Held for 400 ms of main-looper time, the touch becomes a drag and the close target
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(windows().contains(close.getView()));
        // The move is consumed, and landing in the left half turns the bar to the left side.
        assertTrue(touch(MotionEvent.ACTION_MOVE, x - window.getX() + 20, y - 100));
        assertEquals(XCArcMenuView.Position.LEFT, bar().getPosition());
        touch(MotionEvent.ACTION_UP, x - window.getX() + 20, y - 100);
        assertFalse(windows().contains(close.getView()));
        // 600 ms lets the bar slide fully to x 0. Opened there, it keeps x 0 and is 100 dp wide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, window.getX());
        assertTrue(windows().contains(bar()));
        tap(R.id.id_button);
        assertEquals(0, window.getX());
        assertEquals(px(100), bar().getWidth());
        tap(R.id.id_button);

        // back to the right half
        x = window.getX() + 10;
        y = window.getY() + 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A move of half a screen plus 20 px lands in the right half, and the slide then ends
        // flush with the right edge.
        touch(MotionEvent.ACTION_MOVE, x + screenWidth / 2f + 20, y);
        assertEquals(XCArcMenuView.Position.RIGHT, bar().getPosition());
        touch(MotionEvent.ACTION_UP, x + screenWidth / 2f + 20, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(screenWidth, window.getX() + bar().getWidth());

        // dropped overlapping the target by one pixel
        x = window.getX() + 10;
        y = window.getY() + 10;
        // dx and dy place the bar over the target's right edge by one pixel; one pixel further
        // right it misses the target.
        float dx = close.getX() + close.getView().getWidth() - 1 - window.getX();
        float dy = close.getY() - window.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(MotionEvent.ACTION_MOVE, x + dx + 1, y + dy);
        // The target shows pressed only while overlapped, and a release on it removes both
        // windows.
        assertFalse(close.getView().findViewById(R.drawable.$avd_hide_password__1).isPressed());
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        assertTrue(close.getView().findViewById(R.drawable.$avd_hide_password__1).isPressed());
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        assertFalse(windows().contains(bar()));
        assertFalse(windows().contains(close.getView()));
    }

    @Test
    public void whileRecordingTheBarPausesResumesAndStopsWithTheTimerInPlaceOfTheButton() {
        launchApp();
        recordFromTheBar();
        assertIcons(R.drawable.floating_stop, R.drawable.floating_pause);
        TextView timer = bar().findViewById(R.id.id_tv_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(View.INVISIBLE, bar().findViewById(R.id.id_button).getVisibility());

        // 65.5 s of main-looper time pass before the pause, so after resume the timer should read
        // 01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65_500));
        tapWhileRecording(R.id.id_button_2);
        assertTrue(RecordService.isPaused());
        assertIcons(R.drawable.floating_stop, R.drawable.floating_resume);
        tapWhileRecording(R.id.id_button_2);
        assertFalse(RecordService.isPaused());
        assertIcons(R.drawable.floating_stop, R.drawable.floating_pause);
        // The resumed StopWatch ticks at once, on its own Timer thread.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end
                && !timer.getText().toString().equals("01:05"); ) {
            idle();
        }
        assertEquals("01:05", timer.getText().toString());

        // Stop brings back the start and home icons, restores the main button and closes the arc.
        tapWhileRecording(R.id.id_button_1);
        assertFalse(RecordService.isRecording());
        assertIcons(R.drawable.floating_start, R.drawable.floating_home);
        assertEquals(View.INVISIBLE, timer.getVisibility());
        assertEquals(View.VISIBLE, bar().findViewById(R.id.id_button).getVisibility());
        assertFalse(bar().isOpened());
    }

    @Test
    public void whileRecordingTheCloseTargetNeitherShowsNorHidesTheBar() {
        launchApp();
        IFloatWindow window = FloatWindow.get("op");
        IFloatWindow close = FloatWindow.get("opClose");
        int x = window.getX() + 10;
        int y = window.getY() + 10;
        // held once while idle: the target gets its size
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(MotionEvent.ACTION_CANCEL, x, y);
        recordFromTheBar();
        float dx = close.getX() + close.getView().getWidth() - 1 - window.getX();
        float dy = close.getY() - window.getY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // While recording, the hold shows no target, the move over it does not press it, and the
        // release leaves the bar on screen.
        assertFalse(windows().contains(close.getView()));
        assertTrue(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        assertFalse(close.getView().findViewById(R.drawable.$avd_hide_password__1).isPressed());
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        assertTrue(windows().contains(bar()));
        assertFalse(windows().contains(close.getView()));
    }

    @Test
    public void timerShowsTheRecordTickInSeconds() {
        launchApp();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.lantetra.notice.record-tick").putExtra("duration", 65432L));
        idle();
        TextView timer = bar().findViewById(R.id.id_tv_timer);
        assertTrue(timer instanceof TimeRunTextView);
        assertEquals("01:05", timer.getText().toString());
    }

    @Test
    public void settingSwitchStopsTheServiceAndHidesTheBar() {
        ServiceController<FloatingBarService> service = launchApp();
        activity.findViewById(R.id.tab_setting).performClick();
        idle();
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_TYPE_SETTING).getView()).getChildAt(0);
        // The first row of the settings fragment is the floating-bar switch. Turning it off stops
        // the service with the same action.
        rows.getChildAt(0).performClick();
        idle();
        assertEquals("com.lantetra.notice.floating-status-changed", shadowOf(app).getNextStoppedService().getAction());
        // Destroying the service takes the bar's window down.
        service.destroy();
        assertFalse(windows().contains(bar()));

        // started again with the setting off, it stops itself
        FloatingBarService again = Robolectric.buildService(FloatingBarService.class,
                new Intent("com.lantetra.notice.floating-status-changed")).create().startCommand(0, 2).get();
        // With the setting now off, a fresh start stops itself and adds no bar.
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertFalse(windows().contains(bar()));
    }

    @Test
    public void refusedBackgroundStartOpensThePermissionSettingsInsteadOfTheItem() {
        ShadowBuild.setManufacturer("Xiaomi");
        launchApp();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With this app op set to ignored, the setting item opens the app's details settings page
        // instead of MainActivity, shows a toast and starts nothing else.
        shadowOf(appOps).setMode(10021, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        tap(R.id.id_button);
        tap(R.id.id_button_3);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("请授权 后台启动权限", ShadowToast.getTextOfLatestToast());

        // Once the op is allowed, the same taps open MainActivity.
        shadowOf(appOps).setMode(10021, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(R.id.id_button);
        tap(R.id.id_button_3);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
