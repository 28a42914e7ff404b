/*
 * Shows a countdown screen that requests capture permission through RecordServiceProxy, then
 * starts recording. onCreate binds the service, and the bind callback asks for projection. The
 * resulting activity answer either starts a one-second countdown that ends in startRecording, or
 * closes the screen. onDestroy cancels pending ticks and unbinds.
 */
package com.lantetra.iRecord.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.base.BaseActivity;
import com.lantetra.iRecord.record_libs.RecordServiceProxy;
import com.lantetra.iRecord.util.AppUtils;

/**
 * Asks for screen capture once RecordService is bound, then counts 3, 2, 1 and starts recording.
 */
public class CountDownActivity extends BaseActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordServiceProxy proxy;
    private TextView countText;

    /**
     * Callers may pass the application context, so the activity starts in a new task.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, CountDownActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_down);
        countText = findViewById(R.id.tv_count_down);
        proxy = RecordServiceProxy.getInstance(this);
        // Projection is requested only after a successful bind; if binding fails nothing happens
        // and the screen stays open.
        proxy.bind(this, connected -> {
            if (connected) {
                proxy.requestProjection(this);
            }
            return null;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the proxy accepts the capture result, the countdown starts; a refusal or an
        // unrelated result shows a toast and closes the screen.
        if (proxy.handleActivityResult(requestCode, resultCode, data)) {
            countDown(3);
        } else {
            AppUtils.showToast(this, R.string.capture_refused);
            finish();
        }
    }

    /**
     * countDown(3) shows 3, then 2 and 1 at one-second intervals, and about three seconds later
     * reaches 0, which starts recording and finishes the activity.
     */
    private void countDown(int seconds) {
        if (seconds == 0) {
            proxy.startRecording();
            finish();
            return;
        }
        countText.setText(String.valueOf(seconds));
        handler.postDelayed(() -> countDown(seconds - 1), 1000);
    }

    @Override
    protected void onDestroy() {
        // Dropping queued ticks keeps a countdown from calling startRecording after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        proxy.unbind(this);
        super.onDestroy();
    }
}
