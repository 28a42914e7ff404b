/*
 * Gives UI code the recording state and control without binding to the service. Status and elapsed
 * time come from RecordService's static fields, while pause, resume and stop go out as service
 * intents whose actions RecordService.onStartCommand handles. Commands are delivered through
 * startService, so their effect shows up only after the service processes them. One instance
 * exists per process and keeps only the application context.
 */
package com.lantetra.iRecord.record_libs;

import android.content.Context;
import android.content.Intent;

import com.lantetra.iRecord.activity.CountDownActivity;

public class RecordStatusHelper {
    /*
    录制状态
     */
    public static final String STATUS_REC = "RECORDING";
    public static final String STATUS_PAUSED = "PAUSED";
    public static final String STATUS_NO_REC = "NO_RECORDING";

    private Context appContext;

    /**
     * Setting the package confines the intent to this app; since Android 5, startService rejects
     * an intent that names neither a component nor a package.
     */
    private void sendCommand(Context context, String command) {
        Intent intent = new Intent(command);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }
    private static volatile RecordStatusHelper instance;

    private RecordStatusHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates only one instance; later context
     * arguments are ignored.
     */
    public static RecordStatusHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordStatusHelper.class) {
                if (instance == null) {
                    instance = new RecordStatusHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Paused is reported only while a recording exists; otherwise the answer is NO_RECORDING.
     */
    public String getStatus() {
        if (RecordService.isRecording()) {
            return RecordService.isPaused() ? STATUS_PAUSED : STATUS_REC;
        }
        return STATUS_NO_REC;
    }

    /**
     * Integer division truncates, so 1,999 ms reads as 1 second; 0 is returned when no recording
     * is running.
     */
    public long getElapsedSeconds() {
        if (!RecordService.isRecording()) {
            return 0;
        }
        return RecordService.getElapsedTime() / 1000;
    }

    public boolean isRecording() {
        return RecordService.isRecording();
    }

    public void pauseRecording() {
        sendCommand(appContext, "com.lantetra.op.pause_record");
    }

    public void resumeRecording() {
        sendCommand(appContext, "com.lantetra.op.resume_record");
    }

    /**
     * Launches through the application context, so no activity reference is needed.
     */
    public void showCountDown() {
        CountDownActivity.launch(appContext);
    }

    public void stopRecording() {
        sendCommand(appContext, "com.lantetra.op.stop_record");
    }
}
