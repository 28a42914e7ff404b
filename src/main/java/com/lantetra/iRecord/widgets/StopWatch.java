/*
 * Measures elapsed time over one or more run segments. accumulatedMillis holds closed segments and
 * startTime marks the start of the open one. While running and not paused, a Timer fires TickTask
 * every 800 ms, which broadcasts the current elapsed time within the app. Calls go start, then any
 * pause/resume pairs, then stop.
 */
package com.lantetra.iRecord.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class StopWatch implements Timed {

    private long startTime = 0;         // 当前计时段开始的时间戳
    private long accumulatedMillis = 0; // 之前各计时段累积的时间
    private boolean running = false;
    private boolean paused = false;
    private Timer timer;
    private Context context;

    /**
     * Runs on the Timer's background thread and reads the elapsed time when each tick fires.
     */
    private class TickTask extends TimerTask {
        private void broadcastTick(String action, long duration) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra("duration", duration);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void run() {
            broadcastTick("com.lantetra.notice.record-tick", getElapsedMillis());
        }
    }

    public StopWatch(Context context) {
        timer = new Timer();
        this.context = context;
    }

    /**
     * Adds the open segment only while it is running, so 3000 ms accumulated plus a segment
     * started 1200 ms ago gives 4200.
     */
    public long getElapsedMillis() {
        if (running && !paused) {
            return accumulatedMillis + System.currentTimeMillis() - startTime;
        } else {
            return accumulatedMillis;
        }
    }

    public void pause() {
        if (!running || paused) {
            Log.w("StopWatch", "cannot pause");
            return;
        }

        long current = System.currentTimeMillis();
        // Folds the open segment into the total so that the paused value stays frozen.
        accumulatedMillis += current - startTime;
        startTime = 0;
        paused = true;

        // A cancelled Timer cannot be scheduled again, so resume builds a new one.
        timer.cancel();
        timer.purge();
    }

    public void resume() {
        if (!running || !paused) {
            Log.w("StopWatch", "cannot resume");
            return;
        }

        startTime = System.currentTimeMillis();
        paused = false;

        timer = new Timer();
        // A delay of 0 sends a tick at once, then one every 800 ms.
        timer.scheduleAtFixedRate(new TickTask(), 0, 800);
    }

    public void start() {
        // Calling start while paused resets the time to zero rather than resuming.
        if (running && !paused) {
            Log.w("StopWatch", "started already");
            return;
        }

        // NOTE: timer instance can only use once; the one it replaces is ended with it.
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TickTask(), 0, 800);
        accumulatedMillis = 0;
        startTime = System.currentTimeMillis();
        running = true;
        paused = false;
    }

    public void stop() {
        long current = System.currentTimeMillis();
        // 暂停或未运行时没有正在计时的时间段
        if (running && !paused) {
            accumulatedMillis += current - startTime;
        }
        // With running false, getElapsedMillis returns the final total after stop.
        startTime = 0;
        running = false;

        timer.cancel();
    }
}
