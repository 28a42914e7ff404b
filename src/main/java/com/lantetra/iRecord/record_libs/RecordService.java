/*
 * Records the screen to an MP4 file. A bound client supplies the display size and a
 * MediaProjection; startRecording schedules a task that builds and configures a MediaRecorder,
 * whose input surface a mirroring virtual display feeds; stopRecording ends capture, renames the
 * file and broadcasts its content URI. The recording, paused and timer fields are static, so
 * status helpers can read them without a binding. Each stop stops and drops the projection, so
 * setMediaProjection must be called again before every new recording. Results go out as local
 * broadcasts, and onStartCommand also accepts pause, resume and stop actions sent as intents.
 */
package com.lantetra.iRecord.record_libs;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.util.AppUtils;
import com.lantetra.iRecord.widgets.StopWatch;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * 录屏服务，通过单例模式获取实例，bind 方式绑定服务
 */
public class RecordService extends Service {

    /**
     * Same-process clients cast the binder to this class and call the service's methods directly
     * through getService.
     */
    public class LocalBinder extends Binder {
        RecordService getService() {
            return RecordService.this;
        }
    }

    /**
     * Defaults until setDisplayMetrics or configureOutput replaces them with the real screen size.
     */
    private int videoWidth = 720;
    private int videoHeight = 1080;
    /**
     * Empty means configureRecorder names the file from the current time instead.
     */
    private String customFileName = "";
    private static String outputFolder = "";
    /**
     * Stays 0 until setDisplayMetrics runs; it is passed to the virtual display as its density.
     */
    private int screenDensity;

    /**
     * Path of the recording in progress, ending in .tmp; stopRecording turns it into the .mp4
     * path.
     */
    private String outputFilePath = "";
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;

    private LocalBroadcastManager broadcastManager;
    private HandlerThread serviceThread;

    /**
     * Static so the static getters and RecordStatusHelper see the state without holding a service
     * reference.
     */
    private static boolean recording;
    private static boolean paused;
    /**
     * Set between a startRecording call and its delayed task, so a second call in that window is
     * refused.
     */
    private boolean starting;
    /**
     * Created in onCreate; until then getElapsedTime reports 0.
     */
    private static StopWatch timer;

    /**
     * Must run after mediaRecorder.prepare, because only a prepared recorder has a surface;
     * AUTO_MIRROR copies the default display's contents into that surface at the given size.
     */
    private void createVirtualDisplay(int width, int height) {
        // Android 14 and later refuse capture from a projection that has no callback registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    /**
     * The URI travels as a string under EXTRA_ORIGINATING_URI; if onCreate has not yet set
     * broadcastManager, the broadcast is dropped without error.
     */
    private void sendUriBroadcast(String action, Uri uri) {
        Intent intent = new Intent(action);
        intent.putExtra(Intent.EXTRA_ORIGINATING_URI, uri.toString());
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Receivers read the outcome from the boolean extra "result".
     */
    private void sendResultBroadcast(String action, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra("result", result);
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns null when storage is unavailable or the folder cannot be made; otherwise listFiles's
     * result. Only .mp4 names pass, so a .tmp file still being written is never listed.
     */
    public static File[] listRecordings(Context context) {
        String directory = getRecordDirectory(context);
        if (TextUtils.isEmpty(directory)) {
            return null;
        }

        FilenameFilter filenameFilter = (dir, name) -> name.endsWith(".mp4");
        File dir = new File(directory);
        return dir.listFiles(filenameFilter);
    }

    /**
     * Uses the app's external files subfolder "record", creating it if needed, and returns it with
     * a trailing slash so a file name can be appended directly.
     */
    public static String getRecordDirectory(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // requireNonNull turns a null from getExternalFilesDir into a NullPointerException
            // rather than a null return.
            @SuppressWarnings("ConstantConditions") String folder = Objects.requireNonNull(context.getExternalFilesDir("record"))
                    .getAbsolutePath();
            File f = new File(folder);

            if (!f.exists()) {
                if (!f.mkdirs()) {
                    return null;
                }
            }
            return folder + "/";
        }
        return null;
    }

    /*
     * 创建通知渠道并以前台服务运行
     */
    private void startForegroundNotification() {
        // Runs on every start command; creating a channel whose id already exists does not add a
        // second channel.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = getString(R.string.app_name);
        String desc = getString(R.string.channel_description);
        NotificationChannel notificationChannel = new NotificationChannel("sr_channel_01",
                name, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setDescription(desc);
        notificationChannel.enableVibration(false);
        //noinspection ConstantConditions
        manager.createNotificationChannel(notificationChannel);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setContentTitle(name)
                    .setContentText(desc)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setChannelId("sr_channel_01")
                    .build();
            // The fixed id 1 means repeated calls update one notification rather than posting new
            // ones.
            startForeground(1, notification);
        }
    }

    public static long getElapsedTime() {
        if (timer == null) {
            return 0L;
        } else {
            return timer.getElapsedMillis();
        }
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then file, size and encoders,
     * then prepare. reset returns a reused recorder to its initial state first. Audio source and
     * audio encoder are both gated on the same preference, defaulting to true, so they are always
     * set together.
     */
    @SuppressWarnings("all")
    private void configureRecorder() {
        mediaRecorder.reset();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean(getString(R.string.pref_record_audio), true)) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        String fileName;
        if (TextUtils.isEmpty(customFileName)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HHmmssS", Locale.getDefault());
            fileName = getRecordDirectory(getBaseContext()) + format.format(new Date());
        } else {
            fileName = getRecordDirectory(getBaseContext()) + customFileName;
        }
        // The unfinished file ends in .tmp so listRecordings skips it until stopRecording renames
        // it.
        outputFilePath = fileName + ".tmp";
        mediaRecorder.setOutputFile(outputFilePath);

        String resolutionPref = sp.getString(getString(R.string.pref_resolution), getString(R.string.resolution_default_value));
        // The preference is a divisor of the screen size, with 0 read as 1; with 1080x1920 and 2,
        // integer division gives 540x960. The stored value must parse as an integer.
        int resolution = Integer.valueOf(resolutionPref);
        if (resolution == 0) {
            resolution = 1;
        }
        int width, height;
        width = videoWidth / resolution;
        height = videoHeight / resolution;
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (sp.getBoolean(getString(R.string.pref_record_audio), true)) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        int quality = Integer.valueOf(sp.getString(getString(R.string.pref_qualify), getString(R.string.picture_qualify_default_value)));
        if (quality == 0) {
            quality = 8;
        }
        // The preference counts megabits: the fallback 8 gives 8 * 1024 * 1024 = 8,388,608 bits
        // per second.
        mediaRecorder.setVideoEncodingBitRate(quality * 1024 * 1024);
        int fps = Integer.valueOf(sp.getString(getString(R.string.pref_fps), getString(R.string.video_fps_default_value)));
        if (fps == 0) {
            fps = 30;
        }
        // A stored 0 falls back to 30 frames per second.
        mediaRecorder.setVideoFrameRate(fps);

        int orientation = Integer.valueOf(sp.getString(getString(R.string.pref_orientation), getString(R.string.video_orientation_default_value)));
        // -1 means no rotation hint is written; any other value is passed through as degrees.
        if (orientation != -1) {
            mediaRecorder.setOrientationHint(orientation);
        }

        // An IOException is rethrown as IllegalStateException so startRecording's single catch
        // covers both a failed prepare and a failed start.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            // An unprepared recorder cannot start: the caller gives the start up.
            throw new IllegalStateException(e);
        }
        // Uses the same scaled size as the encoder, so the mirrored image fills the recorded
        // frame.
        createVirtualDisplay(width, height);
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * Called by RecordServiceProxy when the binding connects, with the activity's display metrics.
     */
    public void setDisplayMetrics(int widthPixels, int heightPixels, int densityDpi) {
        videoWidth = widthPixels;
        videoHeight = heightPixels;
        screenDensity = densityDpi;
    }

    /**
     * Zero or negative sizes and empty names are ignored and the earlier values kept. A custom
     * file name, once set, stays for every later recording.
     */
    public void configureOutput(int width ,int height, String folder, String fileName) {
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
        }
        if (!TextUtils.isEmpty(folder)) {
            outputFolder = folder;
        }
        if (!TextUtils.isEmpty(fileName)) {
            customFileName = fileName;
        }
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    /**
     * False once a recording is under way or after stopRecording has cleared the projection.
     */
    public boolean canStartRecording() {
        return mediaProjection != null && !recording;
    }

    /**
     * Acts only on a running, unpaused recording. paused is set before the recorder call, and the
     * timer is paused together with the recorder.
     */
    public boolean pauseRecording() {
        if (recording && !paused) {
            paused = true;
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.pause();
                    timer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // Receivers learn of the pause through this broadcast, not only through the return
            // value.
            sendResultBroadcast("com.lantetra.notice.record-paused", true);
            return true;
        }
        return false;
    }

    /**
     * The mirror of pauseRecording: acts only on a paused recording and resumes the recorder and
     * the timer together.
     */
    public boolean resumeRecording() {
        if (recording && paused){
            paused = false;
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.resume();
                    timer.resume();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            sendResultBroadcast("com.lantetra.notice.record.resumed", true);
            return true;
        }
        return false;
    }

    /**
     * True means the start was scheduled, not that it started. recording becomes true only after
     * the 500 ms delay, on the handler's thread; a second call before then is refused. A recorder
     * that cannot be prepared or started sends record-started with a false result.
     */
    public boolean startRecording() {
        if (mediaProjection != null && !recording && !starting) {
            starting = true;
            sendResultBroadcast("com.lantetra.notice.record-pre-started", true);

            // The task runs 500 ms later on the handler from AppUtils; starting is cleared first
            // so that a failed attempt still leaves the service ready to try again.
            AppUtils.getHandler().postDelayed(() -> {
                starting = false;
                mediaRecorder = new MediaRecorder();
                try {
                    configureRecorder();
                    mediaRecorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    sendResultBroadcast("com.lantetra.notice.record-started", false);
                    return;
                }
                // Reached only after start succeeds, so a failed start leaves recording false and
                // the timer untouched.
                recording = true;
                timer.start();
                sendResultBroadcast("com.lantetra.notice.record-started", true);
            }, 500);
            return true;
        }
        return false;
    }

    /**
     * Returns false, touching nothing, if no recording has started; a start that is still pending
     * is not cancelled.
     */
    public boolean stopRecording() {
        if (!recording) {
            return false;
        }
        paused = false;
        recording = false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                mediaProjection.stop();
                mediaRecorder.stop();
                mediaRecorder.release();
            } catch (RuntimeException e) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // Leaves an idle recorder in place, which is why onDestroy expects its stop call may
            // fail.
            mediaRecorder = new MediaRecorder();
        }
        virtualDisplay.release();
        mediaProjection.stop();
        // A stopped projection cannot capture again: the next start asks for a new one.
        mediaProjection = null;

        // Renames the file from .tmp to .mp4, for example record/name.tmp becomes record/name.mp4,
        // so listRecordings now finds it.
        File src = new File(outputFilePath);
        String mp4FilePath = outputFilePath.replace(".tmp", ".mp4");
        File mp4File = new File(mp4FilePath);
        src.renameTo(mp4File);
        src.delete();

        // The authority packageName + ".fileProvider" must match the FileProvider declared for
        // this app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileProvider",
                mp4File);
        sendUriBroadcast("com.lantetra.notice.record-stopped", uri);

        // The timer stops only after the stopped broadcast has gone out.
        timer.stop();
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder, but all of them return this same service.
        return new LocalBinder();
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        // The flags below are static, so they can outlive an earlier instance in the same process;
        // recording is cleared here for that reason.
        super.onCreate();

        serviceThread = new HandlerThread("service_thread",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        recording = false;

        // Each new service instance replaces the shared timer, which resets elapsed time.
        timer = new StopWatch(this);
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Releases the virtual display before the recorder whose surface it draws into, then stops
        // the projection.
        super.onDestroy();

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            // the recorder may be idle (a fresh one is created after each stop)
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // Ends the background thread and removes the foreground notification along with the
        // service.
        serviceThread.quitSafely();
        stopForeground(true);
    }

    /**
     * Enters the foreground on every call from Android 8 on, as a service launched with
     * startForegroundService must. A null intent comes from a sticky restart and is ignored.
     * Unknown actions fall through and are only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        if (intent == null) {
            return START_STICKY;
        }

        if (!TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case "com.lantetra.op.pause_record":
                    pauseRecording();
                    break;
                case "com.lantetra.op.resume_record":
                    resumeRecording();
                    break;
                case "com.lantetra.op.stop_record":
                    stopRecording();
                    break;
            }
        }

        Log.i("recordService", "recv cmd: " + intent.getAction());
        return START_STICKY;
    }

}
