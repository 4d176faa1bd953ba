package com.torvito.sdk.core;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {

    public HeadlessFragment mFragment;

    /**
     * The pool size comes from this fixed count, not the device's real cores: 9 core threads, up
     * to 17 in total.
     */
    public static final int CPU_COUNT = 8;
    public static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    public static final int KEEP_ALIVE = 1;
    public static final ThreadFactory sThreadFactory = new ThreadFactory() {
        public final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
        }
    };
    /**
     * New threads past the core count only start once the 128-slot queue is full; after that,
     * submits are rejected with RejectedExecutionException.
     */
    public static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    public interface Callbacks {
        Result executeTaskInBackground(String tag, Bundle arguments);
        void onBackgroundTaskCompleted(String tag, Result result);
    }

    /**
     * Tasks live in a retained headless fragment keyed by activity class name, so they survive
     * configuration changes.
     */
    public BackgroundWorker(FragmentActivity activity) {
        // fragment tag
        String fragmentTag = activity.getClass().getName() + "_torvito";
        // check to see if we have retained the fragment which handles
        // asyncTask processing
        FragmentManager fm = activity.getSupportFragmentManager();
        HeadlessFragment fragment = (HeadlessFragment)fm.findFragmentByTag(fragmentTag);
        // if not retained (or first time running), we need to create it.
        if (fragment == null && !activity.isFinishing()) {
            fragment = new HeadlessFragment();

            // adding the fragment may fail with IllegalStateException, which is ignored
            try {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // The fragment is added without a container id; a commit after the state was
                // saved throws IllegalStateException, which leaves mFragment unattached.
                fragmentTransaction.add(fragment, fragmentTag);
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
            }
        }

        mFragment = fragment;
    }

    public void executeTask(String taskId, Bundle taskArgs, Callbacks callbacks) {
        mFragment.executeTask(taskId, taskArgs, callbacks);
    }

    public void executeNewTask(String taskId, Bundle taskArgs, Callbacks callbacks) {
        mFragment.executeNewTask(taskId, taskArgs, callbacks);
    }

    /**
     * Return an object by key
     *
     * @param key A key to query
     * @return An object, null if not found.
     */
    public Object get(String key) {
        if (mFragment != null) {
            return mFragment.get(key);
        }

        return null;
    }

    /**
     * Save an object for later queries or updates
     *
     * @param key A key to query
     * @param obj An object to be save for later queries or updates
     */
    public void put(String key, Object obj) {
        mFragment.put(key, obj);
    }

    public void remove(String key) {
        mFragment.remove(key);
    }

    public static class HeadlessFragment extends Fragment {

        public Map<String, BackgroundTask> mTasks;
        public Map<String, Object> mObjects;

        public HeadlessFragment() {
            super();

            mTasks = new HashMap<>();
            mObjects = new HashMap<>();
        }

        public void executeTask(String taskId, Bundle taskArgs, Callbacks callbacks) {
            // do not execute the task if we are already running it.
            BackgroundTask task = mTasks.get(taskId);
            // For an id that is already running, only its args and callbacks are replaced and
            // nothing restarts; a task that is already inside doInBackground keeps the args it
            // read.
            if (task != null) {
                task.update(taskArgs, callbacks);
            } else {
                // create new task and execute it.
                task = new BackgroundTask(this, taskId, taskArgs, callbacks);
                mTasks.put(taskId, task);
                task.executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        }

        public void executeNewTask(String taskId, Bundle taskArgs, Callbacks callbacks) {
            // The old task is removed before it is cancelled, so its onCancelled release removes
            // nothing under this id and cannot drop the replacement.
            BackgroundTask task = mTasks.remove(taskId);
            if (task != null) {
                task.cancel(true);
            }

            executeTask(taskId, taskArgs, callbacks);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment across configuration changes
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // cancel executing tasks, clear memory
            for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
            mTasks.clear();
            mObjects.clear();
        }

        public void taskCompleted(String taskId) {
            mTasks.remove(taskId);
        }

        /**
         * Save an object for later queries or updates
         *
         * @param key A key to query
         * @param obj An object to be save for later queries or updates
         */
        public void put(String key, Object obj) {
            mObjects.put(key, obj);
        }

        /**
         * Return an object by key
         *
         * @param key A key to query
         * @return An object, null if not found.
         */
        public Object get(String key) {
            return mObjects.get(key);
        }

        public void remove(String key) {
            mObjects.remove(key);
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {

        public HeadlessFragment mFragment;
        public String mId;
        public Bundle mArgs;
        public Callbacks mCallbacks;

        public BackgroundTask(HeadlessFragment fragment, String id, Bundle args, Callbacks callbacks) {
            super();
            mFragment = fragment;
            mId = id;
            mArgs = args;
            mCallbacks = callbacks;
        }

        public void update(Bundle args, Callbacks callbacks) {
            mArgs = args;
            mCallbacks = callbacks;
        }

        @Override
        public Result doInBackground(Void... params) {
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        public void onPostExecute(Result result) {
            // mCallbacks is null once released, so a late completion delivers nothing.
            if (mCallbacks != null) {
                mCallbacks.onBackgroundTaskCompleted(mId, result);
            }
            release();
        }

        @Override
        public void onCancelled() {
            release();
        }

        /**
         * Drops the fragment and callback references so a finished task holds no activity.
         */
        private void release() {
            if (mFragment.mTasks.get(mId) == this) {
                mFragment.taskCompleted(mId);
            }
            mFragment = null;
            mCallbacks = null;
        }

    }

}
