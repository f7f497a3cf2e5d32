package com.fentelin.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时器：每隔一段时间在主线程回调一次，直到取消
 */
public class BestTimer {

	/**
	 * 定时器监听接口
	 */
	public interface BestTimerListener {
		/** 时间到（主线程） */
		void timerUp();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BestTimerListener mListener;
	private int mInterval;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// The next tick is queued before the callback, so cancelTimer() called inside
			// timerUp() removes it and the timer stops.
			mHandler.postDelayed(this, mInterval);
			if (mListener != null) {
				mListener.timerUp();
			}
		}
	};

	public void setTimerListener(BestTimerListener listener) {
		mListener = listener;
	}

	/**
	 * 开始计时，已在计时则重新开始
	 * 
	 * @param interval
	 *            间隔，毫秒
	 */
	public void startTimer(int interval) {
		mInterval = interval;
		// Removing first keeps a restart from leaving two repeating chains.
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, interval);
	}

	public void cancelTimer() {
		mHandler.removeCallbacks(mTick);
	}
}
