/*
 * A TextView that shows strings posted to its handler and holds a Timer with its TimerTask, which
 * stopTimer cancels and clears.
 */
package com.lantetra.iRecord.floating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lantetra.iRecord.MyApplication;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("AppCompatCustomView")
public class TimeRunTextView extends TextView {

	private Timer timer = null;
	private TimerTask timerTask = null;

	public TimeRunTextView(Context context) {
		super(context);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			TimeRunTextView.this.setText((String) msg.obj);
		}
	};

	public TimeRunTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The attribute constructor, used when the view is inflated from XML, also runs stopTimer.
	 */
	public TimeRunTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MyApplication.getInstance().getRecorder();
		stopTimer();
	}

	/**
	 * 停止计时器
	 */
	public void stopTimer() {

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
