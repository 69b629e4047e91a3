package com.elravex.android.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.elravex.android.managers.PreferencesManager;
import com.elravex.android.managers.StartupManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * The Application class.
 * 
 * @see {@link android.app.Application}
 */
public class Application extends android.app.Application
{
    /**
     * Set in onCreate. Until then it is null, and getStartupManager and registerStartupTask use
     * that to tell whether startup has begun.
     */
    private static Application INSTANCE;
    /**
     * Exists only from the first getStartupManager call before onCreate until the manager reports
     * FINISHED.
     */
    private static StartupManager sStartupManager;
    
    public Handler mUiHandler;
    private String mApplicationId;
    private Collection<ApplicationVisibilityListener> mVisibilityListeners;
    public String packageName;
    public String versionName;
    public int versionCode;

    /**
     * Constructs a new {@link Application} instance.
     */
    public Application()
    {
        super();
        mVisibilityListeners = new ArrayList<ApplicationVisibilityListener>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onCreate()
     */
    public void onCreate()
    {
        super.onCreate();
        INSTANCE = this;

        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            packageName = packageInfo.packageName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(getClass().getName(), e.getMessage(), e);
            // Rethrown unchecked, so onCreate never continues without the version fields.
            throw new RuntimeException(e);
        }

        PreferencesManager pm = PreferencesManager.getInstance();
        
        // Integer.MIN_VALUE is taken as no stored version, meaning a first run. An equal or lower
        // stored version runs neither hook and keeps the stored value.
        int lastVersionCode = pm.getApplicationVersionCode();
        if (lastVersionCode == Integer.MIN_VALUE)
        {
            // The version is stored before the hook runs. If onFirstRun or onUpdate throws, it
            // will not run again on the next launch.
            pm.setApplicationVersionCode(versionCode);
            onFirstRun();
        }
        else if (lastVersionCode < versionCode)
        {
            pm.setApplicationVersionCode(versionCode);
            onUpdate();
        }

        mApplicationId = pm.getApplicationId();
        if (mApplicationId == null)
        {
            UUID uuid = UUID.randomUUID();
            // Generated once and persisted: a random UUID in upper case, 36 characters with
            // hyphens. Later launches reuse the stored value.
            mApplicationId = uuid.toString().toUpperCase();
            pm.setApplicationId(mApplicationId);
        }

        // Handler() binds to the calling thread's Looper. Application.onCreate runs on the main
        // thread, so posts land on the UI thread.
        mUiHandler = new Handler();
        // Registered only after mUiHandler exists, because the listener posts to getUiHandler().
        Activity.addLifecycleListener(new ApplicationForegroundStateListener(this));

        // A startup manager exists here only if something called getStartupManager before
        // onCreate.
        if (sStartupManager != null)
        {
            sStartupManager.start();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Application#onTerminate()
     */
    public void onTerminate()
    {
        super.onTerminate();
    }

    /**
     * Invoked when Application is launched for the first time.<br>
     * This will be invoked after Application.onCreate().
     * 
     * @see {@link Application#onCreate()}
     */
    protected void onFirstRun()
    {
    }

    /**
     * Invoked when Application version is updated.<br>
     * This will be invoked after Application.onCreate().
     * 
     * @see {@link Application#onCreate()}
     */
    protected void onUpdate()
    {
    }

    /**
     * Invoked when application goes in foreground.
     */
    private final void onForegroundInternal()
    {
        // The subclass hook runs before the registered visibility listeners.
        onForeground();
        notifyApplicationInForeground();
    }

    /**
     * Invoked when application goes in background.
     */
    private final void onBackgroundInternal()
    {
        onBackground();
        notifyApplicationInBackground();
    }

    /**
     * Invoked when application goes in background.<br>
     * This will be invoked after Application.onCreate().
     * 
     * @see {@link Application#onCreate()}
     */
    protected void onBackground()
    {
    }

    /**
     * Invoked when application goes in foreground.<br>
     * This will be invoked after Application.onCreate().
     * 
     * @see {@link Application#onCreate()}
     */
    protected void onForeground()
    {
    }

    /**
     * Gets the application instance.
     * 
     * @return {@link Application} The application instance.
     */
    public static final Application getInstance()
    {
        return INSTANCE;
    }

    /**
     * Gets application identifier.
     * 
     * @return String The application identifier, or {@code null} if not set.
     */
    public final String getApplicationId()
    {
        return mApplicationId;
    }

    /**
     * Gets application UI thread {@link Handler} object.
     * 
     * @return {@link Handler} object registered on main thread.
     */
    public final Handler getUiHandler()
    {
        return mUiHandler;
    }

    /**
     * Gets application registered {@link StartupManager} object.
     * 
     * @return {@link StartupManager} instance, {@code null} or Application
     *         already started.
     */
    public static final synchronized StartupManager getStartupManager()
    {
        // After onCreate no manager is created. The call returns the current one, or null once it
        // has finished.
        if (INSTANCE != null)
        {
            return sStartupManager;
        }

        if (sStartupManager == null)
        {
            sStartupManager = new StartupManager();

            sStartupManager.addListener(new StartupManager.ListenerAdapter()
                {
                    /*
                     * (non-Javadoc)
                     * 
                     * @see
                     * com.elravex.android.managers.StartupManager.ListenerAdapter
                     * #onStateChanged
                     * (com.elravex.android.managers.StartupManager
                     * .State, com.elravex.android.managers.StartupManager.State)
                     */
                    public void onStateChanged(StartupManager.State oldState, StartupManager.State newState)
                    {
                        if (newState == StartupManager.State.FINISHED)
                        {
                            // Dropping the manager on FINISHED makes later getStartupManager calls
                            // return null.
                            sStartupManager = null;
                        }
                    }
                });
        }

        return sStartupManager;
    }

    /**
     * Registers a task to the application {@link StartupManager} object.
     * <br><b>Note: Task must be registered before Application.onCreate() is called.</b>
     * @param task
     *     {@link StartupManager.StartupTask} instance to be registered
     * @return
     *     {@code true} if task registered successfully, {@code false} otherwise.
     * @throws RuntimeException
     */
    public static synchronized boolean registerStartupTask(StartupManager.StartupTask task)
    {
        // Registering after onCreate throws rather than returning false. Before onCreate it
        // returns false if no manager has been created yet.
        if(INSTANCE != null)
        {
            throw new RuntimeException(String.format("Startup task '%1$s' was rejected! Please register task before Application.onCreate() is invoked!", task.getName()));
        }
        
        return sStartupManager != null ? sStartupManager.registerTask(task) : false;
    }

    /**
     * Adds a listener to the application {@link StartupManager} object.
     * <br><b>Note: Listener must be registered before Application.onCreate() is called.</b>
     * @param listener
     *     {@link StartupManager.Listener} instance to be registered
     * @return
     *     {@code true} if successfully registered, {@code false} otherwise.
     */
    public static synchronized boolean addStartupTasksListener(StartupManager.Listener listener)
    {
        // Unlike registerStartupTask, there is no onCreate check here; it works whenever a manager
        // exists.
        return sStartupManager != null ? sStartupManager.addListener(listener) : false;
    }

    /**
     * Adds the specified {@link ApplicationVisibilityListener} object to the internal
     * collection of listeners.
     * 
     * @param visibilityListener
     *            {@link ApplicationVisibilityListener} object to add.
     */
    public final void addVisibilityListener(ApplicationVisibilityListener visibilityListener)
    {
        // The list itself is the lock. The notify methods copy it under this lock and call
        // listeners outside it.
        synchronized (mVisibilityListeners)
        {
            mVisibilityListeners.add(visibilityListener);
        }
    }

    /**
     * Removes the specified {@link ApplicationVisibilityListener} object from the internal
     * collection of listeners.
     * 
     * @param visibilityListener
     *            {@link ApplicationVisibilityListener} object to remove.
     */
    public final void removeVisibilityListener(ApplicationVisibilityListener visibilityListener)
    {
        synchronized (mVisibilityListeners)
        {
            mVisibilityListeners.remove(visibilityListener);
        }
    }

    /**
     * Notifies all listeners that application is in foreground.
     */
    private final void notifyApplicationInForeground()
    {
        Collection<ApplicationVisibilityListener> listeners;

        // Snapshot, so listeners may (un)register while being notified
        synchronized (mVisibilityListeners)
        {
            listeners = new ArrayList<ApplicationVisibilityListener>(mVisibilityListeners);
        }

        for (ApplicationVisibilityListener lsnr : listeners)
        {
            lsnr.onApplicationInForeground();
        }
    }

    /**
     * Notifies all listeners that application is in background.
     */
    private final void notifyApplicationInBackground()
    {
        Collection<ApplicationVisibilityListener> listeners;

        // Snapshot, so listeners may (un)register while being notified
        synchronized (mVisibilityListeners)
        {
            listeners = new ArrayList<ApplicationVisibilityListener>(mVisibilityListeners);
        }

        for (ApplicationVisibilityListener lsnr : listeners)
        {
            lsnr.onApplicationInBackground();
        }
    }

    // =====================================================================+
    // Application visibility listeners

    /**
     * This abstract class represents a 'Application visibility' event listener.<br>
     * Used for notifying if application is visible to the user or not.
     * 
     * @see {@link Activity}
     * @see {@link Application#addVisibilityListener(ApplicationVisibilityListener)}
     */
    public static interface ApplicationVisibilityListener
    {
        /**
         * Invoked when an Activity in current application is foremost to the
         * user.
         * 
         * @see {@link Activity#onResume()}
         */
        void onApplicationInForeground();

        /**
         * Invoked when an Activity in current application is no longer
         * foremost to the user.
         * 
         * @see {@link Activity#onPause()}
         */
        void onApplicationInBackground();
    }

    /**
     * Application visibility listener adapter (with empty methods body).
     * 
     * @see {@link Application.ApplicationVisibilityListener}
     */
    public static abstract class ApplicationVisibilityAdapter implements ApplicationVisibilityListener
    {
        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Application.ApplicationVisibilityListener
         * #onApplicationInForeground()
         */
        public void onApplicationInForeground()
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Application.ApplicationVisibilityListener
         * #onApplicationInBackground()
         */
        public void onApplicationInBackground()
        {
        }
    }

    /**
     * This class listens for activity lifecycle events and notifies the
     * Application if is in foreground or in background and all registered
     * listeners.
     */
    private static final class ApplicationForegroundStateListener extends Activity.LifecycleAdapter
    {
        /**
         * Activity visible state. {@link ApplicationForegroundStateListener}
         * uses this enumeration to take decision if it should notify
         * application registered listeners.
         */
        private enum State
        {
            /** Application has at least one visible (foreground) Activity */
            FOREGROUND,
            /**
             * Last visible Activity paused. Wait for a while before sending
             * notification to check if new Activity goes in foreground
             */
            TO_BACKGROUND,
            /** Application has no visible Activity */
            BACKGROUND
        }

        /**
         * Static lock; the lifecycle callbacks and the posted runnables all change mState under
         * it.
         */
        private static final Object BACKGROUND_WAIT_SYNC = new Object();
        /**
         * Milliseconds. A pause followed by a resume within 2000 ms, such as moving from one
         * activity to the next, sends no background or foreground notification.
         */
        private static final int BACKGROUND_WAIT_DELAY = 2000;

        private Runnable mStateRunnable = null;
        /**
         * Null until the first resume. That resume goes straight to FOREGROUND without any
         * notification; onForeground only reports a return from BACKGROUND.
         */
        private State mState = null;

        private final Application mApplication;

        /**
         * Creates a new {@link ApplicationForegroundStateListener} instance
         */
        public ApplicationForegroundStateListener(Application application)
        {
            mApplication = application;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener
         * #onResume()
         */
        public void onResume()
        {
            synchronized (BACKGROUND_WAIT_SYNC)
            {
                // Pause of one activity then resume of another: TO_BACKGROUND goes back to
                // FOREGROUND, and the pending background runnable is removed.
                if (mState == State.TO_BACKGROUND)
                {
                    // Cancel sending background notification
                    mState = State.FOREGROUND;

                    if (mStateRunnable != null)
                    {
                        mApplication.getUiHandler().removeCallbacks(mStateRunnable);
                    }
                }
                else if (mState == State.BACKGROUND)
                {
                    // FOREGROUND is set at once, so a pause before the posted notification runs
                    // still schedules the background one.
                    mState = State.FOREGROUND;

                    // Notify foreground state only for first visible
                    // activity
                    mStateRunnable = new Runnable()
                        {
                            public void run()
                            {
                                synchronized (BACKGROUND_WAIT_SYNC)
                                {
                                    mApplication.onForegroundInternal();
                                }
                            }
                        };

                    mApplication.getUiHandler().post(mStateRunnable);
                }
                else
                {
                    // First resume, or already in foreground
                    mState = State.FOREGROUND;
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener
         * #onPause()
         */
        public void onPause()
        {
            // Only a pause from FOREGROUND schedules the timer. A second pause while TO_BACKGROUND
            // keeps the first timer and its original deadline.
            synchronized (BACKGROUND_WAIT_SYNC)
            {
                // Prepare for sending background notification
                if (mState == State.FOREGROUND)
                {
                    mStateRunnable = new Runnable()
                        {
                            public void run()
                            {
                                synchronized (BACKGROUND_WAIT_SYNC)
                                {
                                    mStateRunnable = null;

                                    // Rechecked under the lock: if a resume has already set
                                    // FOREGROUND, this runnable does nothing.
                                    if (mState == State.TO_BACKGROUND)
                                    {
                                        mState = State.BACKGROUND;
                                        mApplication.onBackgroundInternal();
                                    }
                                }
                            }
                        };

                    mState = State.TO_BACKGROUND;
                    mApplication.getUiHandler().postDelayed(mStateRunnable, BACKGROUND_WAIT_DELAY);
                }
            }
        }
    }
}
// EOF
