/*
 * Stands in for the device in Robolectric recording tests. EncoderShadow replaces MediaRecorder:
 * it creates the output file on prepare and remembers the last recorder that started.
 * createRecordService builds one RecordService and makes binds to it return that instance's
 * binder. deliverServiceIntents then feeds it the start intents the app queued, and grantedCapture
 * supplies the capture screen's result. Call createRecordService first, so there is a service to
 * deliver to. runDelayedStart goes after the start has been asked for.
 */
package com.lantetra.iRecord.record_libs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.lantetra.iRecord.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import lombok.SneakyThrows;

/** The device's part in a recording. */
public final class RecordingStandIns {

    @Implements(MediaRecorder.class)
    public static class EncoderShadow extends ShadowMediaRecorder {
        /**
         * Static, so it is shared across instances and is never reset. After a run in which no
         * recorder started, it still holds a recorder from an earlier run in the same sandbox.
         */
        static EncoderShadow last;

        /** Opens the output file, as a device's recorder does. */
        @Implementation
        @Override
        @SneakyThrows
        protected void prepare() {
            // Creating and closing the file makes the recording appear in the record folder. If
            // the path is a directory, FileOutputStream throws FileNotFoundException, which
            // @SneakyThrows rethrows unchecked before super.prepare runs. That failure is how the
            // test's "cannot open its file" case is produced.
            new FileOutputStream(getOutputPath()).close();
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            // Set only after super.start returns, so a recorder whose prepare threw never becomes
            // last.
            last = this;
        }
    }

    /** RecordService created and bindable, on mounted storage. */
    public static ServiceController<RecordService> createRecordService(Application app) {
        // Without a mounted state, code that checks external storage would see it as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept across tests in one sandbox: FileProvider's roots.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // create() runs onCreate only. onStartCommand runs only when deliverServiceIntents hands
        // it an intent.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        // Any bindService to RecordService's component now gets this instance's binder.
        // Activities, helpers and the returned controller therefore all act on the same service
        // object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecordService.class), service.get().onBind(null));
        return service;
    }

    /** The system's part: this app's started intents that the manifest routes to RecordService. */
    public static void deliverServiceIntents(Application app, ServiceController<RecordService> service) {
        // getNextStartedService removes each intent as it returns it. The loop drains the whole
        // queue, and an intent that resolves elsewhere, or to nothing, is consumed without being
        // delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Resolution goes through the manifest, so the component must be declared there to be
            // reached.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info != null && info.serviceInfo.name.equals(RecordService.class.getName())) {
                service.withIntent(intent).startCommand(0, 0);
            }
        }
        // Runs what the commands posted to the main looper, such as local broadcasts, before the
        // caller makes its assertions.
        shadowOf(getMainLooper()).idle();
    }

    /** What the device's capture screen returns when granted: a projection token. */
    public static Intent grantedCapture() {
        // Every method of this token answers null.
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> null);
        Binder binder = new Binder();
        // With the interface attached, queryLocalInterface returns the token. Code that converts
        // the binder with asInterface therefore gets the proxy directly, without a transaction.
        binder.attachInterface(token, IMediaProjection.class.getName());
        // MediaProjectionManager.getMediaProjection reads the projection binder from this extra.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** The service's start, 500 ms after it is asked for. */
    public static void runDelayedStart() {
        // The start is posted 500 ms later on AppUtils' handler. Idling that looper for 500 ms
        // runs it, and the main-looper idle then runs whatever the start posted there.
        shadowOf(AppUtils.getHandler().getLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(getMainLooper()).idle();
    }
}
