/*
 * Main screen that hosts two fragments in one container and keeps the tab icons in step with the
 * fragment shown. Fragments are looked up by tag so a restored instance is reused. A local
 * broadcast marks a finished recording: its Uri is kept in pendingResult and shown as a dialog
 * right away, or on the next onResumeFragments if the state is already saved. onCreate also
 * requests the audio permission and starts the floating bar service.
 */
package com.lantetra.iRecord.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.base.BaseActivity;
import com.lantetra.iRecord.fragment.SettingFragment;
import com.lantetra.iRecord.fragment.VideoListFragment;
import com.lantetra.iRecord.fragment.VideoResultDialog;
import com.lantetra.iRecord.record_libs.RecordService;
import com.lantetra.iRecord.util.PermissionHelper;
import com.lantetra.iRecord.util.ViewUtils;
import com.lantetra.iRecord.widgets.CheckedImageLayout;

/**
 * The launcher screen: the recordings tab and the settings tab. The TAB_TYPE extra picks the tab,
 * both at creation and when the running activity gets a new intent.
 */
public class MainActivity extends BaseActivity {
    public static final String TAB_TYPE = "TAB_TYPE";
    public static final String TAB_TYPE_VIDEO_LIST = "TAB_TYPE_VIDEO_LIST";
    public static final String TAB_TYPE_SETTING = "TAB_TYPE_SETTING";
    private static final int REQUEST_RECORD_AUDIO = 1;

    private VideoListFragment videoListFragment;
    private SettingFragment settingFragment;
    private CheckedImageLayout videoListIcon;
    private CheckedImageLayout settingIcon;
    // A recording that stopped while the state was saved waits here for the next resume.
    private Uri pendingResult;

    /**
     * The originating-Uri extra carries the stopped recording; without it only the list refreshes.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(Intent.EXTRA_ORIGINATING_URI);
            if (uri != null) {
                pendingResult = Uri.parse(uri);
                if (!getSupportFragmentManager().isStateSaved()) {
                    showPendingResult();
                }
            }
            refreshList();
        }
    };

    /** Reads the recordings folder again into the list. */
    public void refreshList() {
        // Relies on videoListFragment having been set in onCreate.
        videoListFragment.setFiles(RecordService.listRecordings(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        videoListIcon = findViewById(R.id.tab_video_list_icon);
        settingIcon = findViewById(R.id.tab_setting_icon);

        // After recreation the fragment manager has already restored the fragments, so they are
        // found by tag instead of adding new instances beside them.
        Fragment list = getSupportFragmentManager().findFragmentByTag(TAB_TYPE_VIDEO_LIST);
        Fragment setting = getSupportFragmentManager().findFragmentByTag(TAB_TYPE_SETTING);
        videoListFragment = list != null ? (VideoListFragment) list : new VideoListFragment();
        settingFragment = setting != null ? (SettingFragment) setting : new SettingFragment();

        ViewUtils.setClickListenerById(this, R.id.tab_video_list, v -> showTab(TAB_TYPE_VIDEO_LIST));
        ViewUtils.setClickListenerById(this, R.id.tab_setting, v -> showTab(TAB_TYPE_SETTING));
        // A missing extra gives null, which shows the recordings tab.
        showTab(getIntent().getStringExtra(TAB_TYPE));

        // Registered after the fragments exist, since the receiver calls refreshList; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                new IntentFilter("com.lantetra.notice.record-stopped"));

        // Results come back through onRequestPermissionsResult with request code 1 and are only
        // logged.
        PermissionHelper.getInstance().requestPermissions(this, REQUEST_RECORD_AUDIO,
                Manifest.permission.RECORD_AUDIO);

        // The floating bar reads the setting itself: it shows, or stops when switched off.
        Intent floating = new Intent("com.lantetra.notice.floating-status-changed");
        // Since API 21 startService rejects implicit intents; the package makes this one resolve
        // to a service in this app.
        floating.setPackage(getPackageName());
        startService(floating);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newest extras.
        setIntent(intent);
        showTab(intent.getStringExtra(TAB_TYPE));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Called when fragment transactions are allowed again, so a result that arrived while the
        // state was saved is shown now.
        showPendingResult();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults,
                (code, permission) -> Log.i("MainActivity", "granted: " + permission),
                (code, permission) -> Log.i("MainActivity", "denied: " + permission));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    private void showPendingResult() {
        if (pendingResult != null) {
            VideoResultDialog.showDialog(this, pendingResult);
            // Cleared after showing, so each result opens one dialog.
            pendingResult = null;
        }
    }

    /**
     * Any type but TAB_TYPE_SETTING, a missing extra included, shows the recordings.
     */
    private void showTab(String tabType) {
        boolean setting = TAB_TYPE_SETTING.equals(tabType);
        String tag = setting ? TAB_TYPE_SETTING : TAB_TYPE_VIDEO_LIST;
        // A transaction happens only when the container is empty or the wanted fragment is not
        // added. With the list shown, tapping settings replaces it; tapping settings again finds
        // the tag and only updates the icons.
        if (getSupportFragmentManager().findFragmentById(R.id.main_container) == null
                || getSupportFragmentManager().findFragmentByTag(tag) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, setting ? settingFragment : videoListFragment, tag)
                    .commit();
        }
        videoListIcon.setChecked(!setting);
        settingIcon.setChecked(setting);
    }
}
