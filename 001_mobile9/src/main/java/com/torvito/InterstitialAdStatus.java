package com.torvito;

import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * {@link AdStatus} that {@link InterstitialAdActivity} can reach through an event id: a status
 * built with the id of another one reports to that one's listeners.
 */
class InterstitialAdStatus extends AdStatus {
	private static int sLastEventId = 0;
	/**
	 * Weak references let a finished ad's support be collected while its id entry stays.
	 */
	private static final HashMap<Integer, WeakReference<PropertyChangeSupport>> sSupports =
			new HashMap<Integer, WeakReference<PropertyChangeSupport>>();
	private final int mEventId;

	public InterstitialAdStatus() {
		synchronized (sSupports) {
			// Ids start at 1 and are unique only within one process.
			mEventId = ++sLastEventId;
			sSupports.put(mEventId, new WeakReference<PropertyChangeSupport>(mSupport));
		}
	}

	public InterstitialAdStatus(int eventId) {
		mEventId = eventId;
		synchronized (sSupports) {
			WeakReference<PropertyChangeSupport> ref = sSupports.get(eventId);
			PropertyChangeSupport shared = ref != null ? ref.get() : null;
			// Once the launching ad is gone (e.g. after the process restarted) nobody listens,
			// and this status keeps its own.
			if (shared != null) {
				mSupport = shared;
			}
		}
	}

	public int getEventId() {
		return mEventId;
	}
}
