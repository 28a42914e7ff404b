/*
 * Runs a floating recorder control made of two overlay windows from the FloatWindow library: the
 * draggable arc menu tagged "op" and a drop target tagged "opClose". onCreate builds the menu,
 * then the close target, and only then registers StatusReceiver, because the receiver writes to
 * the views those builders look up. Local record-status broadcasts swap the button images and the
 * timer text. Dragging the menu onto the close target hides it while nothing is recording. Windows
 * are looked up by tag and reused, so a restarted service picks up views it hid in onDestroy.
 */
package com.lantetra.iRecord.floating;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.activity.MainActivity;
import com.lantetra.iRecord.record_libs.RecordStatusHelper;
import com.lantetra.iRecord.util.AppUtils;
import com.lantetra.iRecord.util.MediaUtils;
import com.lantetra.iRecord.util.PermissionHelper;
import com.lantetra.iRecord.util.ViewUtils;
import com.lantetra.iRecord.widgets.XCArcMenuView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;
import com.yhao.floatwindow.PermissionListener;
import com.yhao.floatwindow.ViewStateListener;

public class FloatingBarService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so other code can check whether the service is
     * alive without binding to it.
     */
    static public boolean isRunning = false;
    private SharedPreferences preferences = null;
    private int buttonSize;
    private int arcHeight;
    private int arcWidth;
    private DisplayMetrics displayMetrics;

    private StatusReceiver statusReceiver;
    class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are handed to the main handler so every view change runs on the UI
            // thread.
            AppUtils.getMainHandler().post(() -> {
                if ("com.lantetra.notice.record-tick".equals(intent.getAction())) {
                    // The extra is in milliseconds and is shown in whole seconds, so 65000 becomes
                    // 65 before formatting; a missing extra gives 0.
                    long duration = intent.getLongExtra("duration", 0) / 1000;
                    FloatingBarService.this.timerText.setText(MediaUtils.formatDuration(duration));
                } else {
                    // 状态更新
                    // While recording, the timer replaces the main button and the second slot
                    // toggles between pause and resume. When idle, that slot shows the home icon,
                    // matching the "home_or_pause_resume" click branch.
                    if (recorder.isRecording()) {
                        mainButton.setVisibility(View.INVISIBLE);
                        timerText.setVisibility(View.VISIBLE);
                        startStopButton.setImageResource(R.drawable.floating_stop);

                        // The pause state is read as the status string "PAUSED"; any other status
                        // while recording shows the pause icon.
                        if (recorder.getStatus().equals("PAUSED")) {
                            pauseResumeButton.setImageResource(R.drawable.floating_resume);
                        } else {
                            pauseResumeButton.setImageResource(R.drawable.floating_pause);
                        }
                    } else {
                        mainButton.setVisibility(View.VISIBLE);
                        timerText.setVisibility(View.INVISIBLE);
                        mainButton.setBackgroundResource(R.drawable.floating_origin);
                        startStopButton.setImageResource(R.drawable.floating_start);
                        pauseResumeButton.setImageResource(R.drawable.floating_home);
                    }
                }
            });
        }
    }
    private LocalBroadcastManager broadcastManager;
    private RecordStatusHelper recorder;

    private ImageView closeButton;
    private XCArcMenuView arcMenu;
    private ImageView startStopButton;
    private ImageView pauseResumeButton;
    private ImageView mainButton;
    private TextView timerText;

    private FirebaseAnalytics analytics;

    /**
     * Only logs the overlay-permission result; the menu window is built the same way either way.
     */
    private PermissionListener createCallback = new PermissionListener() {
        @Override
        public void onFail() {
            Log.d("FloatingBarService", "onFail");
        }

        @Override
        public void onSuccess() {
            Log.d("FloatingBarService", "onSuccess");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        analytics = FirebaseAnalytics.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sizes are turned into pixels once: a collapsed menu is a 50dp square, and an open one is
        // 100dp wide and 130dp high.
        buttonSize = ViewUtils.dpToPx(FloatingBarService.this, 50);
        arcHeight = ViewUtils.dpToPx(FloatingBarService.this, 130);
        arcWidth = ViewUtils.dpToPx(FloatingBarService.this, 100);
        displayMetrics = getResources().getDisplayMetrics();
        recorder = RecordStatusHelper.getInstance(this);
        createMenu();
        createCloseButton();
        registerStatusReceiver();
    }

    /**
     * Builds the window's on-screen bounds from its position plus its view's size, for the overlap
     * test in isOverCloseButton.
     */
    private Rect getWindowRect(String tag) {
        IFloatWindow view = FloatWindow.get(tag);
        assert view != null;
        View menuView = view.getView();
        return new Rect(view.getX(), view.getY(), view.getX() + menuView.getWidth(), view.getY() + menuView.getBottom());
    }

    private void hideMenu() {
        IFloatWindow menu = FloatWindow.get("op");
        assert menu != null;
        menu.hide();
    }

    private ViewStateListener windowListener = new ViewStateListener() {

        // Kept across the events of one drag: isCancelled tells the delayed show at ACTION_DOWN
        // that the finger has already lifted.
        boolean isPressed = false;
        boolean isCancelled = false;

        @Override
        public void onHide() {
            Log.d("FloatingBarService", "onHide");
        }

        @Override
        public void onShow() {
            Log.d("FloatingBarService", "onShow");
        }

        @Override
        public void onMoveAnimEnd() {
            Log.d("FloatingBarService", "onMoveAnimEnd");
            // After the snap animation ends, the menu is redrawn and told its new position so the
            // arc opens toward the right side.
            FloatingBarService.this.arcMenu.postInvalidate();
            FloatingBarService.this.arcMenu.refreshPosition();
        }

        @Override
        public void onMoveAnimStart() {
            Log.d("FloatingBarService", "onMoveAnimStart");
        }

        @Override
        public void onPositionUpdate(int x, int y, int state) {
            IFloatWindow floatWindow = FloatWindow.get("op");
            assert floatWindow != null;

            // The menu counts as left-docked when its left edge is at or before the point that
            // would centre it. With a 1080px screen and a 140px view the cut is 470: x=400 gives
            // LEFT and x=600 gives RIGHT.
            if (floatWindow.getX() <= (FloatingBarService.this.displayMetrics.widthPixels - floatWindow.getView().getMeasuredWidth()) / 2) {
                FloatingBarService.this.arcMenu.setPositionType(XCArcMenuView.Position.LEFT);
            } else {
                FloatingBarService.this.arcMenu.setPositionType(XCArcMenuView.Position.RIGHT);
            }

            switch (state) {
                case MotionEvent.ACTION_DOWN:
                    isCancelled = false;
                    // The close target shows only after a 300ms hold, and only if no UP or CANCEL
                    // came in between and nothing is recording.
                    AppUtils.getMainHandler().postDelayed(() -> {
                        if (!isCancelled && !recorder.isRecording()) {
                            FloatWindow.get("opClose").show();
                            isPressed = isOverCloseButton();
                            closeButton.setPressed(isPressed);
                        }
                    }, 300);
                    break;
                case MotionEvent.ACTION_MOVE:
                    isPressed = isOverCloseButton();
                    closeButton.setPressed(isPressed);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Marks the gesture as ended so a pending delayed show does nothing. A drop
                    // over the target hides the menu window, but the service keeps running.
                    isCancelled = true;
                    if (isOverCloseButton()) {
                        FloatWindow.get("op").hide();
                    }
                    FloatWindow.get("opClose").hide();
                    closeButton.setPressed(false);
                    isPressed = false;
                    break;
            }
        }
    };

    /**
     * Always false while recording, so the menu can't be dismissed then.
     */
    private boolean isOverCloseButton() {
        if (recorder.isRecording())
            return false;
        Rect closeRect = getWindowRect("opClose");       // Rect(left, top, right, bottom)
        Rect rect = getWindowRect("op");
        // Rect.intersect returns true when the two rectangles overlap and shrinks rect to the
        // overlap, which is harmless because rect is a local copy.
        return rect.intersect(closeRect); // 判断两者是否相交
    }

    private void createCloseButton() {
        // If the window already exists, the button is found again by the id it was given when
        // first built.
        IFloatWindow view = FloatWindow.get("opClose");
        if (view != null) {
            RelativeLayout layout = (RelativeLayout)view.getView();
            closeButton = layout.findViewById(R.drawable.$avd_hide_password__1);
            return;
        }

        RelativeLayout mainLayout = new RelativeLayout(getApplicationContext());
        closeButton = new ImageView(getApplicationContext());

        closeButton.setBackgroundResource(R.drawable.floating_close_btn);
        closeButton.setImageResource(R.drawable.floating_close);

        closeButton.setId(R.drawable.$avd_hide_password__1);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(closeButton, rp);

        // The state-list animator animates the button when the drag code calls setPressed on it.
        StateListAnimator stateListAnimator = AnimatorInflater.loadStateListAnimator(this, R.animator.anim_state);
        closeButton.setStateListAnimator(stateListAnimator);

        int padding = ViewUtils.dpToPx(this, 20);
        closeButton.setPadding(padding, padding, padding, padding);

        FloatWindow.B builder = FloatWindow.with(getApplicationContext());
        builder.setView(mainLayout);
        // Size and place are given as fractions of the screen rather than in pixels.
        builder.setWidth(0, 0.20f);
        builder.setHeight(0, 0.2f);
        builder.setX(0, 0.4f);
        builder.setY(1, 0.66f);
        builder.setMoveType(0, 0, 0);

        // Built hidden; the drag listener shows and hides it.
        builder.setDesktopShow(false);
        builder.setTag("opClose");
        builder.setAnimationStyle(R.style.AnimationSlideUpOut);
        builder.build();
    }

    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Any action other than the tick goes to the state-refresh branch of StatusReceiver, which
        // rereads the recorder instead of trusting the action name.
        intentFilter.addAction("com.lantetra.notice.record-stopped");
        intentFilter.addAction("com.lantetra.notice.record-started");
        intentFilter.addAction("com.lantetra.notice.record-paused");
        intentFilter.addAction("com.lantetra.notice.record.resumed");
        intentFilter.addAction("com.lantetra.notice.record-tick");

        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        statusReceiver = new StatusReceiver();
        broadcastManager.registerReceiver(statusReceiver, intentFilter);
    }

    private void updateVisibility() {
        // The preference falls back to a resource default when the user never set it.
        if (preferences.getBoolean(getString(R.string.pref_floating_show), getResources().getBoolean(R.bool.default_floating_window_switch))) {
            FloatWindow.get("op").show();
        } else {
            FloatWindow.get("op").hide();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other start intents, including a null one after a sticky restart, leave the windows
        // alone and keep the service sticky.
        if (intent != null && "com.lantetra.notice.floating-status-changed".equals(intent.getAction())) {
            if (!preferences.getBoolean(getString(R.string.pref_floating_show), getResources().getBoolean(R.bool.default_floating_window_switch))) {
                // With the preference off the service stops itself, and START_NOT_STICKY keeps the
                // system from restarting it.
                stopSelf();
                return START_NOT_STICKY;
            }
            // Reached only with the preference on.
            updateVisibility();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isRunning = false;

        // The menu window is hidden, not destroyed, so the next onCreate finds it by tag and
        // reuses it.
        hideMenu();
        stopForeground(true);

        // Pairs with registerStatusReceiver, so a destroyed service gets no further status
        // updates.
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void createMenu() {
        View menu;
        // Reuses an existing "op" window's view, so listeners and fields are rebound to the view
        // already on screen.
        IFloatWindow view = FloatWindow.get("op");
        if (view != null) {
            menu = view.getView();
        } else {
            menu = LayoutInflater.from(this).inflate(R.layout.floating_buttons, null);
        }

        // The root of the floating_buttons layout has to be an XCArcMenuView, or this cast throws.
        arcMenu = (XCArcMenuView) menu;

        mainButton = arcMenu.findViewById(R.id.id_button);
        timerText = arcMenu.findViewById(R.id.id_tv_timer);
        startStopButton = arcMenu.findViewById(R.id.id_button_1);
        pauseResumeButton = arcMenu.findViewById(R.id.id_button_2);
        ImageView settingButton = arcMenu.findViewById(R.id.id_button_3);

        arcMenu.setMoveHandler(new XCArcMenuView.MoveHandler() {
            @Override
            public void onMenuStateChanged(boolean isOpened) {
                IFloatWindow floatWindow = FloatWindow.get("op");
                assert floatWindow != null;

                View menuView = floatWindow.getView();
                int width = menuView.getMeasuredWidth();
                int height = menuView.getMeasuredHeight();
                // Resizes the window when the menu opens or closes, keeping its vertical centre.
                // At density 1, opening from 50x50 to 100x130 gives dx=50 and dy=40, so the window
                // moves up 40px.
                int w = isOpened ? arcWidth : buttonSize;
                int h = isOpened ? arcHeight : buttonSize;
                int dx = w - width;
                int dy = (h - height) / 2;
                if (FloatingBarService.this.arcMenu.getPosition() == XCArcMenuView.Position.LEFT) {
                    // 左边的菜单, dX 不需要调整
                    floatWindow.update(floatWindow.getX(), floatWindow.getY() - dy, w, h);
                } else if (FloatingBarService.this.arcMenu.getPosition() == XCArcMenuView.Position.RIGHT) {
                    // On the right side the window also moves left by dx so its right edge stays
                    // put; left-side menus keep their x.
                    floatWindow.update(floatWindow.getX() - dx, floatWindow.getY() - dy, w, h);
                }
            }

            @Override
            public boolean onTouch(View button, MotionEvent motionEvent) {
                IFloatWindow floatWindow = FloatWindow.get("op");
                assert floatWindow != null;
                // Touches on the menu buttons are passed to the window so it can be dragged.
                return floatWindow.onTouch(button, motionEvent);
            }
        });

        arcMenu.setOnMenuItemClickListener((item, pos) -> {
            // The tag set on each item in the layout picks the action.
            switch (item.getTag().toString()) {
                case "home_or_pause_resume": {
                    Log.i("FloatingBarService", "onClick: home_or_pause_resume");
                    // Each action first goes through the permission check and does nothing if it
                    // fails.
                    if (!PermissionHelper.checkOrRequestPermission(getBaseContext())) {
                        return;
                    }

                    // While recording, this slot toggles pause and resume; when idle, it opens the
                    // video list tab, matching the icons StatusReceiver sets.
                    if (recorder.isRecording()) {
                        if (recorder.getStatus().equals("PAUSED")) {
                            recorder.resumeRecording();
                        } else {
                            recorder.pauseRecording();
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setPackage(getPackageName());
                        intent.putExtra("TAB_TYPE", "TAB_TYPE_VIDEO_LIST");
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                        // context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                }
                case "start_or_stop": {
                    Log.i("FloatingBarService", "onClick: start_or_stop");
                    if (!PermissionHelper.checkOrRequestPermission(getBaseContext())) {
                        return;
                    }

                    if (recorder.isRecording()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "floatingBarStop");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "floating bar stop record");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                        // The analytics event is logged before the stop call.
                        analytics.logEvent("悬浮框点击停止录制", bundle);
                        recorder.stopRecording();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "floatingBarStart");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "floating bar start record");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                        analytics.logEvent("悬浮框点击开始录制", bundle);
                        // Starting goes through the countdown instead of starting the recording
                        // directly.
                        recorder.showCountDown();
                    }
                    break;
                }
                case "setting": {
                    Log.i("FloatingBarService", "onClick: 设置");
                    if (!PermissionHelper.checkOrRequestPermission(getBaseContext())) {
                        return;
                    }

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("TAB_TYPE", "TAB_TYPE_SETTING");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
            }
        });

        // The window is built only the first time; later calls only rebind the view.
        if (FloatWindow.get("op") == null) {
            FloatWindow.B builder = FloatWindow.with(getApplicationContext());
            builder.setView(arcMenu);
            builder.setWidth(arcWidth);
            builder.setHeight(arcHeight);
            // Starts with its right edge at the right side of the screen, at the open-menu size.
            builder.setX(displayMetrics.widthPixels - arcWidth);
            builder.setY(1, 0.30f);
            builder.setMoveType(3, 0, 0);
            // The 500ms bounce sets the snap animation whose end calls onMoveAnimEnd.
            builder.setMoveStyle(500L, new BounceInterpolator());
            builder.setViewStateListener(windowListener);
            builder.setPermissionListener(createCallback);
            builder.setDesktopShow(true);
            builder.setTag("op");
            builder.build();
        }
    }
}
