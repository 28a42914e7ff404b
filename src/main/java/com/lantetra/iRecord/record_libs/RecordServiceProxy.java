/*
 * Connects activities to RecordService as one process-wide instance. getInstance starts the
 * service; bind connects through the application context and, on connection, hands the activity's
 * screen metrics to the service. requestProjection sets the output size and opens the system
 * screen-capture consent screen under request code 101. handleActivityResult turns that result
 * into a MediaProjection for the service. The service field is null until the binding connects,
 * and projectionManager is set by bind, so the order is getInstance, bind, requestProjection,
 * handleActivityResult, then startRecording.
 */
package com.lantetra.iRecord.record_libs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.arch.core.util.Function;

public class RecordServiceProxy {
    private MediaProjectionManager projectionManager;
    private ServiceConnection serviceConnection;

    /**
     * The service's result is discarded; callers learn the outcome from the record-started
     * broadcast.
     */
    public void startRecording() {
        service.startRecording();
    }

    /**
     * The binding is the application's, so any activity may end it, and only once.
     */
    public void unbind(Activity activity) {
        if (serviceConnection != null) {
            activity.getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * The callback receives true once the service is connected and set up, and false if the
     * connection is lost.
     */
    public void bind(final Activity activity, final Function<Boolean, Void> callback) {
        // A binding still held by an earlier activity is ended before it is replaced.
        unbind(activity);
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {

                // Metrics come from the binding activity's default display; the service receives
                // width, height and density.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(metrics);

                // The cast is valid only because the service runs in this process and returns its
                // LocalBinder.
                RecordService.LocalBinder localBinder = (RecordService.LocalBinder) binder;
                service = localBinder.getService();
                service.setDisplayMetrics(metrics.widthPixels,
                        metrics.heightPixels,
                        metrics.densityDpi);
                if (callback != null){
                    callback.apply(true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i("SRProxy", className.toString());
                if (callback != null){
                    callback.apply(false);
                }
            }
        };

        activity.getApplicationContext().bindService(new Intent(activity, RecordService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * The projection is created and passed to the service before any check. The result is true
     * only for request code 101, RESULT_OK, and a service that now holds a projection and is not
     * recording.
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                     Intent data) {
        MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
        service.setMediaProjection(projection);
        return requestCode == 101 && resultCode == Activity.RESULT_OK && service.canStartRecording();
    }

    /**
     * A recording already under way is stopped first, because each new consent produces a new
     * projection.
     */
    public void requestProjection(Activity activity) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            Log.e("SRProxy", "projectionManager is null");
            return;
        }
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        Log.d("SRProxy", "width = " + width + ",height = " + height);
        // Null folder and file name leave the service's earlier values unchanged.
        service.configureOutput(width, height,null,null);
        if (RecordService.isRecording()) {
            service.stopRecording();
        }
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                101);
    }

    /**
     * Null until onServiceConnected; the public methods above dereference it without a check.
     */
    private RecordService service;
    private static volatile RecordServiceProxy instance;
    private RecordServiceProxy(Context context) {
        context = context.getApplicationContext();
    }

    /**
     * Uses double-checked locking on a volatile field so that only one instance is created. Every
     * call also starts the service; from Android 8 on that uses startForegroundService, which
     * RecordService.onStartCommand satisfies by entering the foreground.
     */
    public static RecordServiceProxy getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordServiceProxy.class) {
                if (instance == null) {
                    instance = new RecordServiceProxy(context);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, RecordService.class));
        } else {
            context.startService(new Intent(context, RecordService.class));
        }
        return instance;
    }
}
