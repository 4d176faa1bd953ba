package mobile9.core;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks off the main thread for a screen. Tasks and stored objects live in a retained
 * headless fragment of the activity, so they survive configuration changes; each result is
 * delivered on the main thread to the callbacks last given for its task id.
 */
public class BackgroundWorker {
	public HeadlessFragment mFragment;

	/**
	 * Sized like AsyncTask's own pool. With 4 CPUs: 5 core threads, at most 9, and a queue of 128.
	 */
	public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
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
	 * Threads beyond the core size start only once 128 tasks are queued. With the queue full and
	 * every thread busy, execute throws RejectedExecutionException.
	 */
	public static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(128);
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
			KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	public interface Callbacks {
		Result executeTaskInBackground(String id, Bundle args);

		void onBackgroundTaskCompleted(String id, Result result);
	}

	public BackgroundWorker(FragmentActivity activity) {
		// One retained fragment per activity class, so a recreated activity finds the fragment of
		// the one before it.
		String fragmentTag = activity.getClass().getName() + "_worker";
		FragmentManager fm = activity.getSupportFragmentManager();
		HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(fragmentTag);
		if (fragment == null) {
			fragment = new HeadlessFragment();
			// If the commit throws because state has already been saved, the fragment is still
			// used but is never added, so it is not retained.
			try {
				fm.beginTransaction().add(fragment, fragmentTag).commit();
			} catch (IllegalStateException e) {
			}
		}

		mFragment = fragment;
	}

	public void executeTask(String id, Bundle args, Callbacks callbacks) {
		mFragment.executeTask(id, args, callbacks);
	}

	public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
		mFragment.executeNewTask(id, args, callbacks);
	}

	public void cancel(String id) {
		mFragment.cancel(id);
	}

	public Object get(String key) {
		return mFragment.get(key);
	}

	public void put(String key, Object obj) {
		mFragment.put(key, obj);
	}

	public void remove(String key) {
		mFragment.remove(key);
	}

	public static class HeadlessFragment extends Fragment {
		public Map<String, BackgroundTask> mTasks = new HashMap<>();
		public Map<String, Object> mObjects = new HashMap<>();

		public void executeTask(String id, Bundle args, Callbacks callbacks) {
			BackgroundTask task = mTasks.get(id);
			// A task already running under this id keeps running; only its args and callbacks
			// are replaced.
			if (task != null) {
				task.update(args, callbacks);
			} else {
				task = new BackgroundTask(this, id, args, callbacks);
				mTasks.put(id, task);
				task.executeOnExecutor(THREAD_POOL_EXECUTOR);
			}
		}

		public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
			// Removing the old task from the map first makes executeTask start a fresh one.
			cancel(id);
			executeTask(id, args, callbacks);
		}

		public void cancel(String id) {
			BackgroundTask task = mTasks.remove(id);
			if (task != null) {
				// cancel(true) interrupts the work. onPostExecute is then skipped, and onCancelled
				// releases the task.
				task.cancel(true);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment, with its tasks and objects, across configuration changes.
			setRetainInstance(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// A retained fragment is destroyed only when its activity finishes for good, so
			// everything is dropped here.
			for (BackgroundTask task : mTasks.values()) {
				task.cancel(true);
			}
			mTasks.clear();
			mObjects.clear();
		}

		public void taskCompleted(BackgroundTask task) {
			// A task replaced by executeNewTask must not drop its replacement.
			if (mTasks.get(task.mId) == task) {
				mTasks.remove(task.mId);
			}
		}

		public Object get(String key) {
			return mObjects.get(key);
		}

		public void put(String key, Object obj) {
			mObjects.put(key, obj);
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
		protected Result doInBackground(Void... params) {
			// Uses the args present when the work starts; a later update changes only who gets the
			// result.
			return mCallbacks.executeTaskInBackground(mId, mArgs);
		}

		@Override
		protected void onPostExecute(Result result) {
			// Read before release, because release clears mCallbacks.
			Callbacks callbacks = mCallbacks;
			release();
			if (callbacks != null) {
				callbacks.onBackgroundTaskCompleted(mId, result);
			}
		}

		@Override
		protected void onCancelled(Result result) {
			release();
		}

		private void release() {
			// Frees the id so a new task can run under it.
			mFragment.taskCompleted(this);
			mCallbacks = null;
		}
	}
}
