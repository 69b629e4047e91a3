package com.elravex.android.managers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Startup tasks executor and manager class.
 * 
 */
public final class StartupManager
{
	/**
	 * Generic startup task exception.
	 */
	public static class StartupTaskException extends RuntimeException
	{
		/**
		 * Initializer.
		 */
		public StartupTaskException()
		{
			super();
		}

		/**
		 * Initializer.
		 * 
		 * @param detailMessage Details message
		 */
		public StartupTaskException(String detailMessage)
		{
			super(detailMessage);
		}

		/**
		 * Initializer.
		 * 
		 * @param throwable Cause throwable
		 */
		public StartupTaskException(Throwable throwable)
		{
			super(throwable);
		}

		/**
		 * Initializer.
		 * 
		 * @param detailMessage Details message
		 * @param throwable Cause throwable
		 */
		public StartupTaskException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}
	}
	
	/**
	 * Startup manager possible states.
	 */
	public static enum State
	{
		IDLE,
		RUNNING,
		STOPPING,
		FINISHED;
	}

	/**
	 * Startup manager task.
	 */
	public static abstract class StartupTask implements Runnable
	{
		/**
		 * Get startup task readable name (for debugging purposes).
		 * 
		 * @return The name of the startup task. 
		 */
		public String getName()
		{
			return this.getClass().getSimpleName();
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() throws StartupTaskException
		{
			try
			{
				execute();
			}
			catch (Throwable t)
			{
				Log.e(this.getClass().getName(), t.getMessage(), t);
				
				// Any Throwable, Errors included, becomes this unchecked exception, and it is the
				// only type the worker loop catches.
				throw new StartupTaskException(t);
			}
		}
		
		/**
		 * Core execution task method. Decedents should implement this method if they wish to support startup task execution.
		 * 
		 * @throws Throwable if this method fails
		 */
		public abstract void execute() throws Throwable;
	}
	
	/**
	 * Startup manager events listener.
	 */
	public static interface Listener
	{
		/**
		 * State changed callback method.
		 * 
		 * @param oldState Old state
		 * @param newState New state
		 */
		public void onStateChanged(State oldState, State newState);
		
		/**
		 * Called before a startup task is executed.
		 * 
		 * @param startupTask Startup task.
		 */
		public void onBeforeStartupTask(StartupTask startupTask);
		
		/**
		 * Called after a startup task is executed.
		 * 
		 * @param startupTask Startup task.
		 */
		public void onAfterStartupTask(StartupTask startupTask);
		
		/**
		 * Called if a startup task has failed.
		 * 
		 * @param startupTask Startup task.
		 * @param ex Exception across.
		 */
		public void onStartupTaskError(StartupTask startupTask, StartupTaskException ex);
	}
	
	/**
	 * Empty listener adapter.
	 */
	public static abstract class ListenerAdapter implements Listener
	{
		/**
		 * Default initializer.
		 */
		public ListenerAdapter()
		{
			super();
		}
		
		@Override
		public void onStateChanged(State oldState, State newState) 
		{
			//empty interface adapter
		}
		
		@Override
		public void onBeforeStartupTask(StartupTask startupTask) 
		{
			//empty interface adapter			
		}

		@Override
		public void onAfterStartupTask(StartupTask startupTask) 
		{
			//empty interface adapter
		}

		@Override
		public void onStartupTaskError(StartupTask startupTask, StartupTaskException ex) 
		{
			//empty interface adapter
		}
	}
	
	private volatile State mState = State.IDLE;
	
	private final List<Listener> mListeners = new ArrayList<Listener>();
	private final List<StartupTask> mTasks = new ArrayList<StartupTask>();
	
	private Thread mWorkerThread = null;
	
	/**
	 * Default initializer.
	 */
	public StartupManager()
	{
		super();
	}

	/**
	 * Register a new startup task.
	 * 
	 * @param st Startup task.
	 * @return Registration success/failure
	 */
	public final synchronized boolean registerTask(StartupTask st)
	{
		if (mState == State.FINISHED)
			return false;
		
		// Duplicates are allowed: a task added twice runs twice, and unregister removes one
		// occurrence.
		return mTasks.add(st);
	}

	/**
	 * Unregister a registered startup task.
	 * 
	 * @param st Startup task.
	 * @return Un-registration success/failure.
	 */
	public final synchronized boolean unregisterTask(StartupTask st)
	{
		if (mState == State.FINISHED)
			return false;
		
		return mTasks.remove(st);
	}
	
	/**
	 * Add a startup manager events listener.
	 * 
	 * @param l Listener interface
	 * @return If the listener was added successfully.
	 */
	public final boolean addListener(Listener l)
	{
		synchronized (mListeners)
		{
			synchronized (this)
			{
				if (mState == State.FINISHED)
					return false;
			}
			
			// Null listeners are refused.
			return (l != null ? mListeners.add(l) : false);
		}
	}
	
	/**
	 * Remove a startup manager events listener. 
	 * 
	 * @param l Listener interface
	 * @return If the listener was remove successfully.
	 */
	public final boolean removeListener(Listener l)
	{
		synchronized (mListeners)
		{
			synchronized (this)
			{
				if (mState == State.FINISHED)
					return false;
			}
			
			return (l != null ? mListeners.remove(l) : false);
		}
	}
	
	/**
	 * Start processing registered startup tasks.
	 * 
	 * @return Operation success/failure.
	 */
	public final synchronized boolean start()
	{
		// The state turns RUNNING only on the worker thread, so a thread already started also
		// refuses a second start.
		if (mState != State.IDLE || mWorkerThread != null)
			return false;
		
		// Tasks and all listener callbacks run on this worker thread, except the STOPPING change,
		// which is notified on the thread calling stop.
		mWorkerThread = new Thread(new Runnable() { @Override public void run() { StartupManager.this.run(); } });
		mWorkerThread.start();
		
		return true;
	}
	
	/**
	 * Stop processing startup tasks.
	 * 
	 * @return Operation success/failure
	 */
	public final synchronized boolean stop()
	{
		if (mState != State.RUNNING)
			return false;
		
		// Queued tasks are dropped so nothing else starts, even if the loop checks the list before
		// the state.
		mTasks.clear();
		setState(State.STOPPING);
		
		return true;
	}
	
	/**
	 * Actual processing of startup tasks.
	 */
	private final void run()
	{
		StartupTask st;
		
		// With no tasks, listeners still see RUNNING and then FINISHED.
		setState(State.RUNNING);

		// mState is volatile, so a stop from another thread ends the loop before the next task.
		// The task already running is not interrupted.
		while (mState == State.RUNNING)
		{
			synchronized (this)
			{
				if (mTasks.size() == 0)
					break;
				
				// Tasks run in registration order. A task registered while running joins the queue
				// if the loop has not yet ended.
				st = mTasks.remove(0);
			}
			
			try
			{
				notifyBeforeStartupTask(st); //before run notification call
				
				st.run(); //actual startup task run call
				
				notifyAfterStartupTask(st); //after run notification call
			}
			catch (StartupTaskException ex)
			{				
				Log.e(getClass().getName(), ex.getMessage(), ex);
				
				notifyStartupTaskError(st, ex); //run failure notification call
			}
		}
		
		// Reached with an empty queue or after stop. FINISHED closes registration, and the
		// listeners are then cleared.
		setState(State.FINISHED);
		
		mListeners.clear(); //cleanup listeners
		mWorkerThread = null;
	}
	
	/**
	 * Get the startup manager current state.
	 * 
	 * @return Current task manager state
	 */
	public final State getState()
	{
		return mState;
	}
	
	/**
	 * Set a new manager state.
	 * 
	 * @param newState New manager state
	 */
	private final void setState(State newState)
	{
		// State only moves forward in declaration order: IDLE, RUNNING, STOPPING, FINISHED.
		// Reordering the enum changes which transitions happen, and FINISHED is final.
		if (newState.ordinal() > mState.ordinal())
		{
			final State oldState = mState;
			mState = newState;
			notifyStateChanged(oldState, newState);
		}
	}
	
	/**
	 * Notify all startup manager listeners about manager's new state.
	 * 
	 * @param oldState Old manager state
	 * @param newState New manager state
	 */
	private final void notifyStateChanged(State oldState, State newState)
	{		
		synchronized (mListeners)
		{
			// Listeners are called while holding the list lock, so an add or remove from another
			// thread waits until the callback returns.
			for (Listener l : mListeners)
				l.onStateChanged(oldState, newState); //state changed notify call
		}
	}
	
	/**
	 * Notify all startup manager listeners about an startup task run.
	 * 
	 * @param startupTask Started startup task
	 */
	private final void notifyBeforeStartupTask(StartupTask startupTask)
	{	
		synchronized (mListeners)
		{
			for (Listener l : mListeners)
				l.onBeforeStartupTask(startupTask); //run started notify call
		}
	}
	
	/**
	 * Notify all startup manager listeners about an startup task run.
	 * 
	 * @param workTask Finished work task
	 */
	private final void notifyAfterStartupTask(StartupTask workTask)
	{	
		synchronized (mListeners)
		{
			for (Listener l : mListeners)
				l.onAfterStartupTask(workTask); //run finished notify call
		}
	}
	
	/**
	 * Failed startup task run callback method.
	 * 
	 * @param startupTask Startup task.
	 * @param ex Exception throwed
	 */
	private final void notifyStartupTaskError(StartupTask startupTask, StartupTaskException ex)
	{
		synchronized (mListeners)
		{
			for (Listener l : mListeners)
				l.onStartupTaskError(startupTask, ex); //run failed notify call
		}
	}
}
