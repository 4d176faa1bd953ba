package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Showed / clicked / closed state of an ad. A change of a flag is reported to the listeners as a
 * property change named "showed", "clicked" or "closed".
 */
class AdStatus {
	/**
	 * Not private, so InterstitialAdStatus can swap in a shared instance.
	 */
	PropertyChangeSupport mSupport = new PropertyChangeSupport(this);
	private boolean mShowed = false;
	private boolean mClicked = false;
	private boolean mClosed = false;

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		mSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Clears all flags without reporting, so the next load reports each event again.
	 */
	public void reset() {
		mShowed = false;
		mClicked = false;
		mClosed = false;
	}

	public void setShowed(boolean showed) {
		boolean old = mShowed;
		mShowed = showed;
		// PropertyChangeSupport fires only when old and new differ, so a repeated set reports
		// once. reset() lets it report again.
		mSupport.firePropertyChange("showed", old, showed);
	}

	public void setClicked(boolean clicked) {
		boolean old = mClicked;
		mClicked = clicked;
		mSupport.firePropertyChange("clicked", old, clicked);
	}

	public void setClosed(boolean closed) {
		boolean old = mClosed;
		mClosed = closed;
		mSupport.firePropertyChange("closed", old, closed);
	}
}
