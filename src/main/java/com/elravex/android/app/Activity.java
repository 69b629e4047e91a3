package com.elravex.android.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The base activity class.
 * 
 * @see {@link android.app.Activity}
 */
public abstract class Activity extends android.app.Activity
{
    /** The activity log tag. */
    protected static final String LOG_TAG = "InZonaTa.roApp";

    /**
     * Static lock shared by every Activity subclass; registration and all notifications serialize
     * on it.
     */
    private static final Object LIFECYCLE_SYNC = new Object();
    /**
     * Null while no listener is registered. It is created by the first add and dropped when the
     * last one is removed. Because it is static, every activity's lifecycle callbacks reach every
     * listener, with no indication of which activity raised them.
     */
    private static Collection<LifecycleListener> sLifecycleListeners;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        // Listeners run from within super.onCreate. A subclass that calls super first therefore
        // runs its own setup after the listeners. Each callback below has the same ordering.
        super.onCreate(savedInstanceState);
        notifyLifecycleCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    protected void onStart()
    {
        super.onStart();
        notifyLifecycleStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
        super.onResume();
        notifyLifecycleResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    protected void onPause()
    {
        super.onPause();
        notifyLifecyclePause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    protected void onStop()
    {
        super.onStop();
        notifyLifecycleStop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy()
    {
        super.onDestroy();
        notifyLifecycleDestroy();
    }

    // ---------------------------------------------------------------------+
    // Lifecycle listeners

    /**
     * Adds an application lifecycle listener object into internal listeners
     * collection.
     * 
     * @param lifecycleListener
     *            The {@link LifecycleListener} object to add.
     */
    public static final void addLifecycleListener(LifecycleListener lifecycleListener)
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners == null)
            {
                // ArrayList keeps registration order and allows duplicates. Adding the same
                // listener twice notifies it twice, and one remove drops one occurrence.
                sLifecycleListeners = new ArrayList<LifecycleListener>();
            }

            sLifecycleListeners.add(lifecycleListener);
        }
    }

    /**
     * Removes a previously added application lifecycle listener object from
     * internal listeners collection.
     * 
     * @param lifecycleListener
     *            The {@link LifecycleListener} object to remove.
     */
    public static final void removeLifecycleListener(LifecycleListener lifecycleListener)
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                // Resetting to null lets the notify methods skip all work when nothing is
                // registered.
                if (sLifecycleListeners.remove(lifecycleListener) && sLifecycleListeners.size() == 0)
                {
                    sLifecycleListeners = null;
                }
            }
        }
    }

    /**
     * Notifies all registered application lifecycle listeners the activity
     * 'onCreate' event.
     * 
     * @param savedInstanceState
     *            The saved instance state or {@code null}.
     */
    private static final void notifyLifecycleCreate(Bundle savedInstanceState)
    {
        // Callbacks run while holding LIFECYCLE_SYNC on the calling thread, so a slow listener
        // delays every other activity's lifecycle notification. The lock is reentrant and a copy
        // of the list is iterated, so a callback may add or remove lifecycle listeners; the change
        // takes effect from the next notification.
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                Collection<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>(sLifecycleListeners);
                for (LifecycleListener lifecycleListener : lifecycleListeners)
                {
                    lifecycleListener.onCreate(savedInstanceState);
                }
            }
        }
    }

    /**
     * Notifies all registered application lifecycle listeners the activity
     * 'onStart' event.
     */
    private static final void notifyLifecycleStart()
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                Collection<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>(sLifecycleListeners);
                for (LifecycleListener lifecycleListener : lifecycleListeners)
                {
                    lifecycleListener.onStart();
                }
            }
        }
    }

    /**
     * Notifies all registered application lifecycle listeners the activity
     * 'onResume' event.
     */
    private static final void notifyLifecycleResume()
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                Collection<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>(sLifecycleListeners);
                for (LifecycleListener lifecycleListener : lifecycleListeners)
                {
                    lifecycleListener.onResume();
                }
            }
        }
    }

    /**
     * Notifies all registered application lifecycle listeners the activity
     * 'onPause' event.
     */
    private static final void notifyLifecyclePause()
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                Collection<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>(sLifecycleListeners);
                for (LifecycleListener lifecycleListener : lifecycleListeners)
                {
                    lifecycleListener.onPause();
                }
            }
        }
    }

    /**
     * Notifies all registered application lifecycle listeners the activity
     * 'onStop' event.
     */
    private static final void notifyLifecycleStop()
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                Collection<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>(sLifecycleListeners);
                for (LifecycleListener lifecycleListener : lifecycleListeners)
                {
                    lifecycleListener.onStop();
                }
            }
        }
    }

    /**
     * Notifies all registered application lifecycle listeners the activity
     * 'onDestroy' event.
     */
    private static final void notifyLifecycleDestroy()
    {
        synchronized (LIFECYCLE_SYNC)
        {
            if (sLifecycleListeners != null)
            {
                Collection<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>(sLifecycleListeners);
                for (LifecycleListener lifecycleListener : lifecycleListeners)
                {
                    lifecycleListener.onDestroy();
                }
            }
        }
    }

    // =====================================================================+
    // Inner classes
    // =====================================================================+
    // ---------------------------------------------------------------------+
    /**
     * The listener interface related to the 'Activity lifecycle'. Classes
     * interested in being notified about 'Activity lifecycle' events may
     * implement this interface and register as a listener of this type via
     * Activity.addLifecycleListener(lifecycleListener) method to receive
     * notifications.
     * 
     * @see {@link Activity#addLifecycleListener(LifecycleListener)}
     */
    public interface LifecycleListener
    {
        /**
         * Invoked when the Activity is created.
         * 
         * @see {@link Activity#onCreate(Bundle)}
         */
        void onCreate(Bundle savedInstanceState);

        /**
         * Invoked when the Activity has become visible to the user.
         * 
         * @see {@link Activity#onStart()}
         */
        void onStart();

        /**
         * Invoked when the Activity starts interacting with the user.
         * 
         * @see {@link Activity#onResume()}
         */
        void onResume();

        /**
         * Invoked when the Activity is no longer the foremost to the user.
         * 
         * @see {@link Activity#onPause()}
         */
        void onPause();

        /**
         * Invoked when the Activity is no longer visible to the user.
         * 
         * @see {@link Activity#onStop()}
         */
        void onStop();

        /**
         * Invoked when the Activity is destroyed.
         * 
         * @see {@link Activity#onDestroy()}
         */
        void onDestroy();
    }

    /**
     * Class implementation of the {@link LifecycleListener} interface with
     * empty body methods.
     */
    public static abstract class LifecycleAdapter implements LifecycleListener
    {
        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener#onCreate(android.os
         * .Bundle)
         */
        public void onCreate(Bundle savedInstanceState)
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener#onStart()
         */
        public void onStart()
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener#onResume()
         */
        public void onResume()
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener#onPause()
         */
        public void onPause()
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener#onStop()
         */
        public void onStop()
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.elravex.android.app.Activity.LifecycleListener#onDestroy()
         */
        public void onDestroy()
        {
        }
    }
}
// EOF
