package com.elravex.android.util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A worker object. Be aware that instances of this class hold a worker threads
 * pool active as long as upon the call to {@link Worker#stop} or
 * {@link Worker#start(int)}. So consider this object like any other resource
 * (like e.g. a database connection) that needs to be released upon being no
 * more used in order to avoid to waste resources by keeping threads alive when
 * unnecessary. You can use {@link Worker#start()} and {@link Worker#stop} to
 * explicitly start and stop this object as you need, or you can use it only
 * when completing a particular operation to avoid keeping it active in the
 * interim.
 */
public final class Worker {
	private static final int THREAD_POOL_SIZE = 5;
	
	private volatile boolean mRunning;
	private volatile List<Runnable> mActiveJobs;
	private volatile Object mSync;
	private ThreadPoolExecutor mExecutor;
	private WorkerRunnable mWorkerRunnable; 	
	
	/**
	 * Creates a worker object using a default internally managed {@link List}
	 * to store the pending {@link Runnable}s in.
	 */
	public Worker() {
		this(new LinkedList<Runnable>());
	}
	
	/**
	 * Creates a worker object using the given {@link List} to store the pending
	 * {@link Runnable}s in.
	 * 
	 * @param jobs
	 *         A {@link List} to be used to store the pending
	 *         {@link Runnable}s in.
	 */
	public Worker(final List<Runnable> jobs) {
		mActiveJobs = jobs;
		mSync = new Object();
		mWorkerRunnable = null;
		mRunning = false;
	}
	
	/**
	 * Explicitly start this worker using a default pool of five threads.
	 */
	public final synchronized void start() {
		start(THREAD_POOL_SIZE);
	}
	
	/**
	 * Explicitly start this worker using the specified number of worker threads.
	 * 
	 * @param threadPoolSize
	 *         The number of worker threads to use in the thread pool managed
	 *         via the internal {@link ThreadPoolExecutor}.
	 */
	public final synchronized void start(final int threadPoolSize) {
		if (!mRunning) {
			mRunning = true;
			
			mWorkerRunnable = new WorkerRunnable();	
			// Fixed pool with a bounded queue of the same size. Extra submissions are discarded
			// without error, which is harmless because every task is the same drainer of
			// mActiveJobs. Core threads do not time out by default.
			mExecutor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(threadPoolSize), new ThreadPoolExecutor.DiscardPolicy());
		}
	}
	
	/**
	 * Explicitly stops this worker, releasing any underlying resources. Any
	 * pending {@link Runnable} in the queue will be discarded.
	 */
	public final synchronized void stop() {
		if (mRunning) {
			mRunning = false;
			mWorkerRunnable = null;
			
			mExecutor.shutdown();
			mExecutor = null;
		}
	}
	
	/**
	 * Enqueues a runnable to this worker. The runnable will be executed by a worker 
	 * thread. If all the available worker threads are busy at the moment of the call,
	 * it is guaranteed that this runnable will start to execute after the currently
	 * executing runnables have completed.
	 * @param job The {@link Runnable} to execute.
	 */
	public final void post(final Runnable job) {
		// The job waits in mActiveJobs, not in the executor. Requires start(), since mExecutor is
		// otherwise null.
		synchronized (mSync) {
			mActiveJobs.add(job);
		}
		
		// When all threads are busy, no drainer is submitted. A running drainer picks the job up
		// after its current one.
		if (mExecutor.getActiveCount() < mExecutor.getMaximumPoolSize()) {
			mExecutor.submit(mWorkerRunnable);
		}		
	}
		
	/**
	 * Enqueues a runnable for immediate execution to this worker. The runnable will
	 * be inserted at the beginning of the queue in order to be executed as soon as
	 * possible. If all the available execution threads are busy, it is guaranteed
	 * that the given {@link Runnable} will start to execute right after the already
	 * executing runnables have completed, before all the other ones waiting in queue.
	 * @param job The {@link Runnable} to execute.
	 */
	public final void postAtFront(final Runnable job) {
		synchronized (mSync) {
			// Index 0 is the next job a drainer takes.
			mActiveJobs.add(0, job);
		}	
		
		if (mExecutor.getActiveCount() < mExecutor.getMaximumPoolSize()) {
			mExecutor.submit(mWorkerRunnable);
		}	
	}
	
	/**
	 * Removes the given runnable from this worker pending jobs list. This method takes 
	 * effect iff the given {@link Runnable} has not yet started to execute.
	 * @param job The {@link Runnable} to remove.
	 */
	public final void cancel(final Runnable job) {
		synchronized (mSync) { 
			// Removal uses equals(). A job already taken by a drainer is unaffected.
			mActiveJobs.remove(job);
		}
	}
	
	private final class WorkerRunnable implements Runnable {
		@Override
		public void run() {
			// mRunning is checked only between jobs, so a job already running finishes after
			// stop(). The loop also ends once the list is empty.
			while (mRunning) {
				Runnable processingJob;
				
				synchronized (mSync) { 
					if (mActiveJobs.size() == 0) {
						break;
					}
					
					// Taken under mSync so two drainers never take the same job.
					processingJob = mActiveJobs.remove(0);
				}

				try {
					// Runs outside the lock so posting and taking continue while the job executes.
					processingJob.run();
				}
				catch (Throwable throwable) {
					// A failing job must not stop the processing of the other jobs
				}
			}
		}
		
	}
}
