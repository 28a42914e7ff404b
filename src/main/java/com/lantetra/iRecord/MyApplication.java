/*
 * Stores the running Application in a static field so code without a Context can reach it;
 * getInstance returns null until onCreate has run.
 */
package com.lantetra.iRecord;

import android.app.Application;

import com.lantetra.iRecord.record_libs.RecordStatusHelper;

/**
 * The application named in the manifest; getInstance() is the running one once onCreate has run.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Each call asks RecordStatusHelper.getInstance for the helper bound to this application.
     */
    public RecordStatusHelper getRecorder() {
        return RecordStatusHelper.getInstance(this);
    }
}
