/*
 * Floats a draggable pop-up ad over other apps as an overlay window and keeps one instance on
 * screen across start commands. The first start builds a PopUpAdView, adds it at the edge point
 * for (0, 0) and loads an ad. Later starts only bounce it back to an edge and show it, or hide it,
 * depending on the ORIENTATION_CHANGE extra. Touches on the view go to onDragEvent, which moves
 * the window, bounces it to an edge on release, or turns a short, still tap into a click.
 * Expanding adds a full-screen extended window that a spring slides into place, collapsing removes
 * it, and onDestroy removes both windows.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * {@link Service} for {@link PopUpAdView}
 */
public class PopUpAdService extends Service {
	private final static String TAG = "[TorviTo]PopUpAdService";
	public static String spaceId = "1";
	public static final String TEST = "TEST";
	public static final String EVENT_NAME = "State";
	public static final String ORIENTATION_CHANGE = "SHOW";

	public static final int EVENT_DESTROY = 0;
	public static final int EVENT_START = 1;
	public static final int EVENT_PAUSE = 2;
	public static final int EVENT_RESUME = 3;
	
	FrameLayout mExtendedPopup;
	PopUpAdView mPopup;
	WindowManager.LayoutParams mParams;
	WindowManager.LayoutParams mExtendedParams;
	/**
	 * Static, and non-null only while the popup is attached; onStartCommand uses it to tell a
	 * first start from a repeat, and onDestroy or a failed addView clears it.
	 */
	static WindowManager mWindowManager;
	private Bundle mExtra;

	private long mLastPressTime;
	private float mInitialTouchX;
	private float mInitialTouchY;
	private int mInitialX;
	private int mInitialY;
	private int mTempX;
	private int mTempY;
	/**
	 * Largest raw-pixel movement on each axis for which a release still counts as a tap.
	 */
	private int mThreshold = 10;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	@SuppressLint("RtlHardcoded")
	public int onStartCommand(Intent intent, int flags, int startId) {
		// From API 23, Settings.canDrawOverlays is called through reflection; if overlay
		// permission is denied, no window is added, while a reflection failure falls through and
		// the popup is still attempted.
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				Class<?> c = Settings.class;
				Method m = c.getMethod("canDrawOverlays", Context.class);
				boolean canAlert = (Boolean)m.invoke(null, this);
				if (!canAlert) {
					return Service.START_NOT_STICKY;
				}
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			}
		}

		if (intent != null) {
			mExtra = intent.getExtras();
		}
		// A null intent keeps the earlier extras; with no extras at all, testing is false and show
		// is true.
		boolean testing = mExtra != null? mExtra.getBoolean(TEST) : false;
		boolean show = true;
		if (mExtra != null) {
			show = mExtra.getBoolean(ORIENTATION_CHANGE, true);
		}
		if (mWindowManager != null) {
			if (show) {
				bounceOnEnd(mPopup.getEdgePoint(mParams.x, mParams.y));
				mPopup.setVisibility(View.VISIBLE);
			} else {
				mPopup.setVisibility(View.INVISIBLE);
			}
			Log.i(TAG, "PopUpAdService already show");
			return Service.START_STICKY;
		} else {
			Log.d(TAG, "startService:PopUpAdService");
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mPopup = new PopUpAdView(this, spaceId) {
				
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					try {
						// While expanded, back shrinks the ad and is consumed; otherwise, or on an
						// exception, the event goes to normal dispatch.
						if (mPopup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
							mPopup.shrinkAds(true);
							return true;
						}
					} catch (Exception e) {
					}
					return super.dispatchKeyEvent(event);
				}
				
				@Override
				protected void onExpand() {
					mExtendedPopup = mPopup.getExtendedView();
					final Point expandLowestPoint = mPopup.getExpandLowestPoint();
					mExtendedParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					mExtendedParams.x = 0;
					mExtendedParams.y = expandLowestPoint.y;
					try {
						// If the expanded view cannot be added, no animation starts and
						// mExtendedPopup is cleared.
						mWindowManager.addView(mExtendedPopup, mExtendedParams);
					} catch (Exception e) {
						mExtendedPopup = null;
						return;
					}
					
					Spring spring = SpringSystem.create().createSpring();
					spring.addListener(new SpringListener() {
						public void onSpringActivate(Spring spring) {
						}

						public void onSpringAtRest(Spring spring) {
						}

						public void onSpringEndStateChange(Spring spring) {
						}

						public void onSpringUpdate(Spring spring) {
							float value = (float) spring.getCurrentValue();
							// The spring runs from 0 toward 1 with overshoot clamped, so with a
							// lowest y of 300 the window sits at 300 at the start, 150 at 0.5 and
							// 0 at rest, which brings it down to the bottom edge.
							mExtendedParams.y = (int) (expandLowestPoint.y * (1.0 - value));
							try {
								mWindowManager.updateViewLayout(mExtendedPopup, mExtendedParams);
							} catch (Exception e) {
							}
						}
					});
					spring.setOvershootClampingEnabled(true);
					spring.setVelocity(5);
					SpringConfig config = new SpringConfig(10, 2);
					spring.setSpringConfig(config);
					spring.setEndValue(1);
				}
				
				@Override
				protected boolean onChange() {
					boolean flag = false;
					if (mPopup != null && mWindowManager != null) {
						if (mPopup.isExpand()) {
							// Expanded: outside touches are watched and passed through, and
							// FLAG_NOT_FOCUSABLE is dropped so the popup can receive key events
							// such as back.
							mParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
							    	WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
									WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
							try {
								mWindowManager.updateViewLayout(mPopup, mParams);
							} catch (Exception e) {
							}
						} else {
							// Collapsed: the popup goes back to not focusable; if this layout
							// update fails, the method returns false and the extended window stays
							// attached.
							mParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
							    	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
							try {
								mWindowManager.updateViewLayout(mPopup, mParams);
							} catch (Exception e) {
								return false;
							}
							if (mExtendedPopup != null) {
								mWindowManager.removeView(mExtendedPopup);
							}
							mExtendedPopup = null;
						}
						flag = true;
					}
					return flag;
				}
				
				@Override
				protected boolean onDrag(View v, MotionEvent event) {
					return PopUpAdService.this.onDragEvent(v, event);
				}
			};
			mPopup.setTesting(testing);
			// Create new View params
			// ( Height = Wrap Content, Width = Wrap Content, Transparent, 
			//   Not Focus, No Layout Limits )
			mParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_PHONE, 
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					PixelFormat.TRANSLUCENT);

			mExtendedParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.TYPE_PHONE, 
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
					PixelFormat.TRANSLUCENT);
			
			mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			// With bottom-right gravity, x and y are offsets from the right and bottom edges.
			Point edgePoint = mPopup.getEdgePoint(0, 0);
			mParams.x = edgePoint.x;
			mParams.y = edgePoint.y;
			mParams.windowAnimations = android.R.anim.overshoot_interpolator;
			
			try {
				// If the window cannot be added, mWindowManager and mPopup are cleared, so a later
				// start builds a fresh popup.
				mWindowManager.addView(mPopup, mParams);
			} catch (Exception e) {
				mWindowManager = null;
				mPopup = null;
				return Service.START_NOT_STICKY;
			}
			
		    mPopup.loadAd();
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Bounce popup ads window
	 */
	private void bounceOnEnd(Point destPoint) {
		final int startX = mParams.x;
		final int startY = mParams.y;
		// Each spring update sets position = start − delta × value; for example, start x 100 and
		// target 0 give 50 at value 0.5 and 0 at rest.
		final int deltaX = startX - destPoint.x;
		final int deltaY = startY - destPoint.y;

		Spring spring = SpringSystem.create().createSpring();
		spring.addListener(new SpringListener() {
			public void onSpringActivate(Spring spring) {
			}

			public void onSpringAtRest(Spring spring) {
			}

			public void onSpringEndStateChange(Spring spring) {
			}

			public void onSpringUpdate(Spring spring) {
				// Updates stop once the manager has been cleared by onDestroy or by a failed add.
				if (mWindowManager != null) {
					float value = (float) spring.getCurrentValue();
					mParams.x = (int) (startX - ((deltaX) * value));
					mParams.y = (int) (startY - ((deltaY) * value));
					mWindowManager.updateViewLayout(mPopup, mParams);
				}
			}
		});
		
		int friction = 1;
		// Friction rises from 1 to 10 when the window is exactly at (mTempX, mTempY).
		if (mParams.x == mTempX && mParams.y == mTempY) {
			friction = 10;
		}
		spring.setOvershootClampingEnabled(true);
		spring.setVelocity(10);
		SpringConfig config = new SpringConfig(10, friction);
		spring.setSpringConfig(config);
		spring.setEndValue(1);
	}
	
	/**
	 * Handle drag event
	 * @param v View
	 * @param event Motion Event
	 * @return true event is handle
	 */
	final boolean onDragEvent(View v, MotionEvent event) {
		long thisPressTime = System.currentTimeMillis();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastPressTime = thisPressTime;
			mInitialX = mParams.x;
			mInitialY = mParams.y;
			mInitialTouchX = event.getRawX();
			mInitialTouchY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// A tap means release within 500 ms of the down event and less than mThreshold of
			// movement on both axes: 3 px after 200 ms clicks, while 15 px or 600 ms bounces to an
			// edge instead.
			if ((thisPressTime - mLastPressTime) < 500
					&& Math.abs(mInitialTouchX - event.getRawX()) < mThreshold
					&& Math.abs(mInitialTouchY - event.getRawY()) < mThreshold) {
				Log.d(TAG, "onClick");
				mPopup.performClick();
			} else {
				bounceOnEnd(mPopup.getEdgePoint(mParams.x, mParams.y));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The finger delta is subtracted because bottom-right gravity makes x grow leftward
			// and y grow upward; dragging 40 px right and 20 px down from x=100, y=50 gives x=60,
			// y=30.
			mParams.x = mInitialX - (int) (event.getRawX() - mInitialTouchX);
			mParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
			mWindowManager.updateViewLayout(mPopup, mParams);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "stopService:PopUpAdService");
	    // Teardown happens only when a popup is attached, and clearing the static manager makes
	    // the next start build a fresh popup.
	    if (mPopup != null) {
			mPopup.stopLoading();
			mWindowManager.removeView(mPopup);
			if (mExtendedPopup != null) {
				mWindowManager.removeView(mExtendedPopup);
			}
			mWindowManager = null;
			mPopup = null;
	    }
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
