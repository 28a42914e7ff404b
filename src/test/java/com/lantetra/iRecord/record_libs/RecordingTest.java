/*
 * Drives recording end to end under Robolectric, through MainActivity, CountDownActivity,
 * RecordStatusHelper and RecordService. setUp clears the helper singleton and builds the service
 * with RecordingStandIns. It also registers a local receiver that collects notices in order and
 * tick durations separately. The helper's commands become start intents that reach the service
 * only when deliverServiceIntents runs. The main looper's clock moves only through idle().
 * tearDown stops recording so the static recording state does not carry into the next test.
 */
package com.lantetra.iRecord.record_libs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.MyApplication;
import com.lantetra.iRecord.activity.CountDownActivity;
import com.lantetra.iRecord.activity.MainActivity;
import com.lantetra.iRecord.fragment.VideoResultDialog;
import com.lantetra.iRecord.record_libs.RecordingStandIns.EncoderShadow;
import com.lantetra.iRecord.widgets.StopWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Recording from the app's entry points, with RecordingStandIns in the device's place. StopWatch is
 * instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncoderShadow.class,
        instrumentedPackages = "com.lantetra.iRecord.widgets.StopWatch")
public class RecordingTest {

    private Application app;
    private ServiceController<RecordService> service;
    private MainActivity main;
    private ActivityController<CountDownActivity> countDown;
    /**
     * Action names with the "com.lantetra.notice." prefix removed, in arrival order, ticks
     * excluded.
     */
    private final List<String> notices = new ArrayList<>();
    /**
     * The "duration" extra of each tick, or -1 when a tick lacks it.
     */
    private final List<Long> ticks = new ArrayList<>();
    /**
     * Overwritten by every non-tick notice, so it holds the last notice's originating URI, or null
     * if that notice had none.
     */
    private String stoppedUri;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept across tests in one sandbox: the helper's first Application.
        ReflectionHelpers.setStaticField(RecordStatusHelper.class, "instance", null);
        // Rebuilt for every test, so each test binds to a fresh service.
        service = RecordingStandIns.createRecordService(app);
        IntentFilter filter = new IntentFilter();
        // ".resumed" joins with a dot while the rest use a dash. The action becomes
        // "record.resumed", and the expected lists below must spell it the same way.
        for (String notice : new String[]{"-pre-started", "-started", "-paused", ".resumed", "-stopped", "-tick"}) {
            filter.addAction("com.lantetra.notice.record" + notice);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, "com.lantetra.notice.record-paused" becomes "record-paused".
                String notice = intent.getAction().substring("com.lantetra.notice.".length());
                if (notice.equals("record-tick")) {
                    ticks.add(intent.getLongExtra("duration", -1));
                } else {
                    notices.add(notice);
                    stoppedUri = intent.getStringExtra(Intent.EXTRA_ORIGINATING_URI);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // RecordService.isRecording() is static. Leaving a recording running would make the next
        // test's start checks see it.
        service.get().stopRecording();
    }

    /**
     * Moves only the main looper's fake clock forward and runs the tasks that come due. Other
     * loopers and real threads do not advance.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void deliverServiceIntents() {
        RecordingStandIns.deliverServiceIntents(app, service);
    }

    /** Launcher, main screen, the empty view's start button, then the capture screen's answer. */
    private void answerCaptureFromMainScreen(int resultCode, Intent data) {
        // Built from the launcher intent, then setup() runs create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Runs tasks posted during setup before the click.
        idle(0);
        // Clears earlier starts, so the next started activity is the one the click opened.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.start_btn_in_empty_view).performClick();
        // The countdown screen is built from the exact intent the main screen started.
        countDown = Robolectric.buildActivity(CountDownActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The click may have asked the service to start. That intent has to arrive before the
        // capture result is handled.
        deliverServiceIntents();
        Intent capture = shadowOf(countDown.get()).getNextStartedActivityForResult().intent;
        // Checks the countdown screen asked for the system's screen-capture screen, by comparing
        // components.
        assertEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                capture.getComponent());
        // Hands resultCode and data back as if the capture screen had answered.
        shadowOf(countDown.get()).receiveResult(capture, resultCode, data);
    }

    private void startFromMainScreen() {
        answerCaptureFromMainScreen(Activity.RESULT_OK, RecordingStandIns.grantedCapture());
        // The countdown shows 3, 2 and 1 for 1000 ms each, so 3000 ms lets it finish before the
        // delayed start runs.
        idle(3000);
        RecordingStandIns.runDelayedStart();
    }

    private String[] recordFolder() {
        // Names only, in no guaranteed order. File.list returns null when the directory is
        // missing.
        return new File(RecordService.getRecordDirectory(app)).list();
    }

    @Test
    public void startButtonCountsDownThenRecordsToATmpFile() {
        answerCaptureFromMainScreen(Activity.RESULT_OK, RecordingStandIns.grantedCapture());
        TextView count = countDown.get().findViewById(R.id.tv_count_down);
        for (String shown : new String[]{"3", "2", "1"}) {
            assertEquals(shown, count.getText().toString());
            // After the three 1000 ms steps the countdown has ended, and the activity finishes.
            idle(1000);
        }
        assertTrue(countDown.get().isFinishing());
        // its binding ends once, however often unbind is called
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        countDown.destroy();
        // Unbinding again after destroy must not add a second unbound connection.
        RecordServiceProxy.getInstance(app).unbind(countDown.get());
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(View.GONE, main.findViewById(R.id.start_btn_in_empty_view).getVisibility());
        // Finishing the countdown does not start recording on its own. Recording begins only after
        // the 500 ms delayed start.
        assertFalse(RecordService.isRecording());

        RecordingStandIns.runDelayedStart();
        assertTrue(RecordService.isRecording());
        assertEquals(Arrays.asList("record-pre-started", "record-started"), notices);
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        assertEquals(1, recordFolder().length);
        // Names the file as four, two and two digits joined by dashes, an underscore, then 7 to 9
        // digits, ending in .tmp while recording.
        assertTrue(recordFolder()[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d{7,9}\\.tmp"));
    }

    @Test
    public void refusedCaptureFinishesWithoutRecording() {
        answerCaptureFromMainScreen(Activity.RESULT_CANCELED, null);
        // Running the delay shows that no start is pending even later.
        RecordingStandIns.runDelayedStart();
        assertTrue(countDown.get().isFinishing());
        assertEquals(app.getString(R.string.capture_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(RecordService.isRecording());
        // A sum of zero means there were no notices and no files.
        assertEquals(0, notices.size() + recordFolder().length);
    }

    @Test
    public void pauseAndResumeFromTheHelperHoldAndContinueTheElapsedTime() {
        startFromMainScreen();
        RecordStatusHelper recorder = MyApplication.getInstance().getRecorder();
        idle(2000);
        recorder.pauseRecording();
        // pauseRecording only sends an intent, so the service acts only once it is delivered.
        deliverServiceIntents();
        long paused = RecordService.getElapsedTime();
        idle(5000);
        assertEquals(RecordStatusHelper.STATUS_PAUSED, recorder.getStatus());
        assertEquals(paused, RecordService.getElapsedTime());
        // At least the 2000 ms idled after the start have been counted.
        assertTrue(paused >= 2000);

        recorder.resumeRecording();
        deliverServiceIntents();
        // Cleared after resuming, so the first tick seen comes from the resumed watch.
        ticks.clear();
        // The resumed StopWatch ticks at once on its Timer thread, which no fake clock drives.
        for (long end = System.nanoTime() + 10_000_000_000L; ticks.isEmpty() && System.nanoTime() < end; ) {
            idle(0);
        }
        // The first tick lies in the range from paused up to, but not including, paused + 1000. So
        // the count continues from the paused value rather than restarting at 0 or adding the 5 s
        // pause.
        assertTrue(ticks.get(0) >= paused && ticks.get(0) < paused + 1000);
        idle(1000);
        assertEquals(RecordStatusHelper.STATUS_REC, recorder.getStatus());
        // Frames move the clock a little on their own, never by the 5 s paused.
        assertTrue(RecordService.getElapsedTime() >= paused + 1000);
        // An elapsed time below paused + 5000 shows the paused interval was not counted.
        assertTrue(RecordService.getElapsedTime() < paused + 5000);
        assertEquals(Arrays.asList("record-pre-started", "record-started", "record-paused", "record.resumed"),
                notices);
    }

    @Test
    public void stopLeavesAnMp4ThatTheMainScreenShowsAndLists() {
        startFromMainScreen();
        // Read while recording. Stopping keeps the stem and changes .tmp to .mp4.
        String name = recordFolder()[0].replace(".tmp", ".mp4");
        MyApplication.getInstance().getRecorder().stopRecording();
        deliverServiceIntents();

        assertEquals(RecordStatusHelper.STATUS_NO_REC, MyApplication.getInstance().getRecorder().getStatus());
        // Exactly one file is left: the .tmp has been renamed, not copied.
        assertArrayEquals(new String[]{name}, recordFolder());
        assertEquals("record-stopped", notices.get(notices.size() - 1));
        // The URI uses the app's FileProvider authority and the "record" path.
        assertEquals("content://com.lantetra.apps.irecord.fileProvider/record/" + name, stoppedUri);
        // The main screen opens the result dialog under the tag "v-dialog" when it gets the stop
        // notice.
        VideoResultDialog dialog = (VideoResultDialog) main.getSupportFragmentManager().findFragmentByTag("v-dialog");
        assertEquals(stoppedUri, dialog.getArguments().getString(Intent.EXTRA_ORIGINATING_URI));
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(name, RecordService.listRecordings(app)[0].getName());
        RecyclerView list = main.findViewById(R.id.video_list);
        assertEquals(1, list.getAdapter().getItemCount());

        // Deleted from its row's menu: the empty view shows its start button again.
        list.getChildAt(0).performClick();
        // Picks "remove" in the popup menu that the row's click opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_remove).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_btn_in_empty_view).getVisibility());
    }

    /** What the proxy does once capture is granted, then the delayed start. */
    private void startWithGrantedCapture() {
        // Supplies width 1080, height 1920 and density 480. These become the default video size in
        // the preference test.
        service.get().setDisplayMetrics(1080, 1920, 480);
        service.get().setMediaProjection(app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, RecordingStandIns.grantedCapture()));
        // The first call returns true. A second call while a start is pending returns false, so
        // only one recording begins.
        assertTrue(service.get().startRecording());
        assertFalse(service.get().startRecording());
        RecordingStandIns.runDelayedStart();
    }

    @Test
    public void recorderThatCannotOpenItsFileStartsNothing() {
        // The fourth argument names the output, as "clip.tmp" below shows.
        service.get().configureOutput(0, 0, null, "clip");
        // A directory in the file's place makes EncoderShadow.prepare throw.
        assertTrue(new File(RecordService.getRecordDirectory(app), "clip.tmp").mkdir());
        startWithGrantedCapture();
        assertFalse(RecordService.isRecording());
        // Both notices are still sent, though no recording is running.
        assertEquals(Arrays.asList("record-pre-started", "record-started"), notices);
    }

    /** Records once with the given preferences and returns what the recorder was set to. */
    private EncoderShadow recordWith(String... preferences) {
        // clear() wipes the last call's preferences, so keys left out fall back to their defaults.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit().clear();
        // Arguments are key/value pairs. An odd count fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < preferences.length; i += 2) {
            editor.putString(preferences[i], preferences[i + 1]);
        }
        // Audio is on only for the call with no preferences, so only the defaults check audio.
        editor.putBoolean("pref_record_audio", preferences.length == 0).commit();
        startWithGrantedCapture();
        assertTrue(service.get().stopRecording());
        // The recorder started in this run: startWithGrantedCapture has just asserted a successful
        // start.
        return EncoderShadow.last;
    }

    @Test
    public void recorderTakesTheNumericPreferencesWithZeroAsTheDefault() {
        EncoderShadow defaults = recordWith();
        assertEquals(MediaRecorder.AudioSource.MIC, defaults.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AAC, defaults.getAudioEncoder());
        for (EncoderShadow recorder : new EncoderShadow[]{defaults,
                recordWith("pref_resolution", "0", "pref_qualify", "0", "pref_fps", "0")}) {
            assertEquals(1080, recorder.getVideoWidth());
            assertEquals(1920, recorder.getVideoHeight());
            // The default bit rate is 8 MiB per second, 8 × 1024 × 1024 = 8388608.
            assertEquals(8 * 1024 * 1024, recorder.getVideoEncodingBitRate());
            assertEquals(30, recorder.getVideoFrameRate());
        }
        EncoderShadow recorder = recordWith("pref_resolution", "2", "pref_qualify", "16", "pref_fps", "60",
                "pref_orientation", "90");
        // A resolution of "2" halves the display: 1080 / 2 = 540 and 1920 / 2 = 960. An
        // orientation of "90" does not swap width and height.
        assertEquals(540, recorder.getVideoWidth());
        assertEquals(960, recorder.getVideoHeight());
        assertEquals(16 * 1024 * 1024, recorder.getVideoEncodingBitRate());
        assertEquals(60, recorder.getVideoFrameRate());
        // With audio off, both source and encoder are left at 0.
        assertEquals(0, recorder.getAudioSource() + recorder.getAudioEncoder());
    }

    @Test
    public void commandsOnlyActWhenTheStatusFits() {
        RecordStatusHelper recorder = RecordStatusHelper.getInstance(app);
        // With nothing recording, pause, resume and stop change nothing and leave no notice or
        // file.
        recorder.pauseRecording();
        recorder.resumeRecording();
        recorder.stopRecording();
        deliverServiceIntents();
        assertEquals(RecordStatusHelper.STATUS_NO_REC, recorder.getStatus());
        assertEquals(0, notices.size() + recordFolder().length);
        startWithGrantedCapture();
        // While recording, another start is refused.
        assertFalse(service.get().startRecording());
        // Resume while recording is ignored, and the second pause while paused is ignored. So
        // exactly one "record-paused" arrives.
        recorder.resumeRecording();
        recorder.pauseRecording();
        recorder.pauseRecording();
        deliverServiceIntents();
        assertEquals(RecordStatusHelper.STATUS_PAUSED, recorder.getStatus());
        recorder.stopRecording();
        deliverServiceIntents();
        assertEquals(RecordStatusHelper.STATUS_NO_REC, recorder.getStatus());
        // After stop, both the paused flag and the ability to start are cleared.
        assertFalse(RecordService.isPaused());
        assertFalse(service.get().canStartRecording());
        assertEquals(Arrays.asList("record-pre-started", "record-started", "record-paused", "record-stopped"),
                notices);
    }

    @Test
    public void stopWatchCountsOnlyTheRunningTime() {
        // Frames of earlier tests' views would move the clock on their own.
        ShadowChoreographer.setPaused(true);
        // Its clock is Robolectric's, so idle() alone moves it.
        StopWatch watch = new StopWatch(app);
        watch.start();
        idle(2000);
        watch.pause();
        idle(5000);
        // A second pause while paused leaves the 2000 ms unchanged, and the 5000 ms paused are not
        // counted.
        watch.pause();
        assertEquals(2000, watch.getElapsedMillis());
        watch.resume();
        idle(1000);
        assertEquals(3000, watch.getElapsedMillis());
        // After stop the value stays frozen: 3000, even after another 1000 ms.
        watch.stop();
        idle(1000);
        assertEquals(3000, watch.getElapsedMillis());
        // Starting again counts from 0. Running 500 ms, then pause and stop, gives 500.
        watch.start();
        idle(500);
        watch.pause();
        watch.stop();
        assertEquals(500, watch.getElapsedMillis());
    }
}
