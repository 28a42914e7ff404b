package com.lantetra.iRecord.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.record_libs.RecordService;
import com.lantetra.iRecord.widgets.CheckedImageLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots across tests, and each test has its own files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private Uri recording(String name, int bytes, long modified, long durationMs) throws Exception {
        File file = new File(RecordService.getRecordDirectory(app), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(modified);
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", file);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return uri;
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    @Test
    public void listShowsRecordingsNewestFirstAndTheMenuActsOnTheTappedRow() throws Exception {
        recording("older.mp4", 1536, 1_000_000L, 75_000);
        Uri newer = recording("newer.mp4", 3 * 1048576, 2_000_000L, 3_725_000);
        recording("busy.tmp", 10, 3_000_000L, 1000);
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();

        RecyclerView list = activity.findViewById(R.id.video_list);
        layout(list);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("newer.mp4", text(first, R.id.tv_name));
        assertEquals("01:02:05", text(first, R.id.tv_duration));
        assertEquals("3.00MB", text(first, R.id.tv_size));
        assertEquals("older.mp4", text(list.getChildAt(1), R.id.tv_name));
        assertEquals("01:15", text(list.getChildAt(1), R.id.tv_duration));
        assertEquals("1.50KB", text(list.getChildAt(1), R.id.tv_size));

        first.performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.menu_play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newer, play.getData());

        first.performClick();
        menu.findViewById(R.id.menu_edit).performClick();
        assertEquals(newer.toString(), shadowOf(app).getNextStartedActivity().getStringExtra("file_uri"));

        first.performClick();
        menu.findViewById(R.id.menu_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(newer, send.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getChildAt(1).performClick();
        menu.findViewById(R.id.menu_remove).performClick();
        assertFalse(new File(RecordService.getRecordDirectory(app), "older.mp4").exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyFolderShowsTheStartButtonAndTheTabExtraPicksTheTab() {
        ActivityController<MainActivity> controller = launch(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.TAB_TYPE, MainActivity.TAB_TYPE_SETTING));
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.pref_version));
        assertTrue(((CheckedImageLayout) activity.findViewById(R.id.tab_setting_icon)).isChecked());

        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra(MainActivity.TAB_TYPE, MainActivity.TAB_TYPE_VIDEO_LIST));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_list).getVisibility());
        assertFalse(((CheckedImageLayout) activity.findViewById(R.id.tab_setting_icon)).isChecked());
    }

    private DialogFragment resultDialogFor(MainActivity activity, Uri uri) {
        Intent stopped = new Intent("com.lantetra.notice.record-stopped");
        stopped.putExtra(Intent.EXTRA_ORIGINATING_URI, uri.toString());
        LocalBroadcastManager.getInstance(app).sendBroadcast(stopped);
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("v-dialog");
    }

    @Test
    public void recordStoppedOpensTheResultDialogWhoseRemoveDeletesOnlyAfterOk() throws Exception {
        recording("other.mp4", 100, 2_000L, 5_000);
        Uri uri = recording("done.mp4", 100, 1_000L, 5_000);
        File file = new File(RecordService.getRecordDirectory(app), "done.mp4");
        MainActivity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        RecyclerView.Adapter<?> list = ((RecyclerView) activity.findViewById(R.id.video_list)).getAdapter();

        DialogFragment dialog = resultDialogFor(activity, uri);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(2, list.getItemCount());
        dialog.getDialog().findViewById(R.id.op_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertEquals(2, list.getItemCount());

        dialog = resultDialogFor(activity, uri);
        dialog.getDialog().findViewById(R.id.op_remove).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(1, list.getItemCount());
    }

    @Test
    public void resultDialogPlaysEditsSharesAndCloses() throws Exception {
        Uri uri = recording("clip.mp4", 100, 1_000L, 5_000);
        MainActivity activity = launch(new Intent(app, MainActivity.class)).get();

        resultDialogFor(activity, uri).getDialog().findViewById(R.id.dialog_play_btn).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(uri, play.getData());

        resultDialogFor(activity, uri).getDialog().findViewById(R.id.op_edit).performClick();
        assertEquals(uri.toString(), shadowOf(app).getNextStartedActivity().getStringExtra("file_uri"));

        resultDialogFor(activity, uri).getDialog().findViewById(R.id.op_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        DialogFragment dialog = resultDialogFor(activity, uri);
        dialog.getDialog().findViewById(R.id.dialog_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, dialog.getDialog());
    }
}
