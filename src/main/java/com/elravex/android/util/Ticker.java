package com.elravex.android.util;

/**
 * Calls the listener at a fixed interval on its own thread. States go STOPPED, STARTING, RUNNING,
 * STOPPING, then STOPPED again.
 */
public class Ticker {
	public static enum State {
		STOPPED, STARTING, RUNNING, STOPPING
	};
	public static interface Listener {
		void onTick();
	}
	
	
	private final class TickerRunnable implements Runnable {
		private final long mInterval;
		
		TickerRunnable(final int interval) {
			super();
			
			mInterval = interval;
		}
		
		@Override
		public void run() {
			// The ticker thread holds SYNC for the whole loop and releases it only inside wait().
			// The listener therefore runs while holding SYNC.
			synchronized (SYNC) {
				// A stop() made before this thread got SYNC has already set STOPPING, which stays.
				if (mState == State.STARTING) {
					mState = State.RUNNING;
				}

				final long startTs = System.currentTimeMillis();
				// Deadlines advance from the start time, not from the end of each tick, so slow
				// ticks cause no drift. With 100 ms, ticks run at 0, 100, 200 ms.
				long nextTickTimestamp = startTs + mInterval;

				do {
					onTick();

					final long currentTs = System.currentTimeMillis();
					// An overrunning tick, or a zero interval, still waits 1 ms, so the next tick
					// runs almost at once and stop() and setListener() can take SYNC meanwhile.
					// wait(0) would block with no time limit.
					long timeout = Math.max(nextTickTimestamp - currentTs, 1);

					nextTickTimestamp += mInterval;

					// Once stopped (e.g. before this thread got SYNC), nothing is left to wait for.
					if (mState == State.RUNNING) {
						try {
							SYNC.wait(timeout);
						} 
						catch (InterruptedException e) {
							break;
						}
					}
				} while (mState == State.RUNNING);

				mState = State.STOPPED;
			}			
		}
	}
	
	private static int sThreadIdGenerator;
	
	private final Object SYNC;
	private State mState;
	private Thread mTickerThread;
	private Listener mListener;
	
	
	public Ticker() {		
		SYNC = new Object();
		
		mState = State.STOPPED;
	}
	
	
	public final State getState() {
		return mState;
	}
	
	public boolean start(final int interval) {
		synchronized (SYNC) {
			boolean started = false;
			
			// Start is only possible from STOPPED. While STOPPING, it returns false until the
			// thread has finished.
			if (mState == State.STOPPED) {
				mState = State.STARTING;
				
				mTickerThread = new Thread(
						new TickerRunnable(interval),
						String.format("%1$s-%2$d", Ticker.class.getSimpleName(), ++sThreadIdGenerator));
				mTickerThread.start();
				
				started = true;
			}
			
			return started;
		}
	}
	
	public boolean stop() {
		synchronized (SYNC) {
			boolean stopped = false;
			
			if (mState != State.STOPPED) {
				mState = State.STOPPING;
				
				// Wakes the ticker thread so it exits without waiting out the rest of the
				// interval.
				SYNC.notify();
				
				stopped = true;
			}
			
			return stopped;
		}
	}

	public void setListener(final Listener listener) {
		synchronized (SYNC) {
			mListener = listener;
		}
	}
	
	private final void onTick() {
		synchronized (SYNC) {
			if (mListener != null) {
				mListener.onTick();
			}
		}
	}
}
