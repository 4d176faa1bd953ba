/*
 * Hosts the premium-membership web page in a dialog and turns what happens there into an upgrade
 * outcome. setupContent loads the premium URL with an App-Key header, first fetching links in the
 * background when they are not loaded. After each page load the page's "m9" value decides whether
 * to re-check premium status, fail or close. Special URLs open login, the video ad, a tab redirect
 * or a market link, and flags in shared preferences carry ad results back to onResume. The
 * upgraded and cancelled fields are set along the way and passed to the listener when the dialog
 * is destroyed.
 */
package mobile9.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParseException;
import com.mobile9.market.ggs.R;
import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile9.adapter.MenuAdapter;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.PremiumResponse;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Ad;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MemberTable;

public class PremiumDialog extends WebDialog implements DialogInterface.OnKeyListener {
	/**
	 * Both flags live in the default shared preferences, so they survive leaving the app; onResume
	 * clears each one before acting on it, so each one is handled once.
	 */
	private static final String PREFERENCE_VIDEO_AD_WATCHED = "video_ad_watched";
	private static final String PREFERENCE_INCENTIVIZED_AD_OPENED = "incentivized_ad_opened";

	public Listener listener;

	public ProgressDialog progressDialog;
	/**
	 * Set by finishWithSuccess and the login path, cleared by a failed check, and reported to the
	 * listener in onDestroy.
	 */
	public boolean upgraded;
	/**
	 * Taken from the page's cancel field or a cancelled login; when true, the failure toast is not
	 * shown.
	 */
	public boolean cancelled;
	/**
	 * Filled in onCreate and holds App-Key only when a saved update response has one; otherwise it
	 * is empty and pages load with no extra header.
	 */
	public HashMap<String, String> headers;
	public SharedPreferences preferences;
	public boolean searchPremium;
	public String familyName;

	@Override
	public Result executeTaskInBackground(String name, Bundle data) {
		// For the dialog's own task, cookies are synced off the main thread; setupContent runs
		// when it completes.
		if (name.equals(taskName)) {
			Http.syncCookies();
		}
		if (name.equals("premium_web_dialog.links_get_items")) {
			return LinksBackend.getInstance().loadLinks(data);
		}

		// Any other task name gives a null result.
		return null;
	}

	@Override
	public void onBackgroundTaskCompleted(String name, Result result) {
		if (name.equals(taskName)) {
			setupContent();
		}

		// Unlike setupContent, this path loads the plain premium URL without the search
		// parameters, and it does so only when the links load succeeds.
		if (name.equals("premium_web_dialog.links_get_items")) {
			if (result.isSuccess()) {
				webView.loadUrl(LinksBackend.getPremiumUrl(), headers);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with setCanceledOnTouchOutside(false) in onCreateDialog, the dialog can only be
		// closed from code or through the back-key confirmation in onKey.
		setCancelable(false);

		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		headers = new HashMap<>();
		UpdateResponse res = Update.getSavedResponse(getContext());
		if (res != null && res.app_key != null) {
			headers.put("App-Key", res.app_key);
		}

		// searchPremium is true only when arguments exist and hold "search_premium" as true;
		// familyName falls back to an empty string.
		searchPremium = getArguments() != null && getArguments().containsKey("search_premium") && getArguments().getBoolean("search_premium", false);
		familyName = getArguments() != null && getArguments().containsKey("search_family_name") ? getArguments().getString("search_family_name", "") : "";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		d.setCanceledOnTouchOutside(false);
		d.setOnKeyListener(this);
		return d;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaches the key listener so no key event reaches this fragment after destruction.
		if (getDialog() != null) {
			getDialog().setOnKeyListener(null);
		}

		if (listener != null) {
			// This path always reports fromLoadError as false.
			listener.onClosed(false, upgraded, cancelled);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Every back event is consumed, whether its action is down or up, but the confirmation
		// opens only on ACTION_DOWN, so one press gives one prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Context context = getContext();
				if (context != null) {
					new AlertDialog.Builder(context)
							.setMessage(R.string.confirm_close_dialog)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The progress dialog shares this key listener, so a back
									// press during a status check also lands here and must close
									// it too.
									if (progressDialog != null) {
										progressDialog.setOnKeyListener(null);
										progressDialog.dismiss();
										progressDialog = null;
									}
									dismiss();
								}
							})
							.setNegativeButton(R.string.no, null)
							.show()
					;
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		LinkedHashMap<String, String> trackParams = new LinkedHashMap<>();
		// The video flag is checked first; if both flags are set, only the video flag is handled
		// on this resume and the ad flag waits for the next one.
		if (preferences.getBoolean(PREFERENCE_VIDEO_AD_WATCHED, false)) {
			preferences.edit().putBoolean(PREFERENCE_VIDEO_AD_WATCHED, false).apply();
			trackParams.put("watch_video", "true");
			webView.loadUrl(LinksBackend.getAdOrVideoUrl("video", null));
		} else if (preferences.getBoolean(PREFERENCE_INCENTIVIZED_AD_OPENED, false)) {
			trackParams.put("incent_ad_opened", "true");
			preferences.edit().putBoolean(PREFERENCE_INCENTIVIZED_AD_OPENED, false).apply();
			Map<String, String> params = new HashMap<>();
			// The ad page gets rt=1 when the user returns from the market link opened in
			// shouldOverrideUrlLoading.
			params.put("rt", "1");
			webView.loadUrl(LinksBackend.getAdOrVideoUrl("ad", params));
		} else {
			int premiumStatus = MemberBackend.getPremiumStatus();
			// Status 1 starts a new check, status 2 finishes at once, and any other value leaves
			// the page as it is.
			switch (premiumStatus) {
				case 1:
					trackParams.put("status", "in_process");
					checkPremiumStatus();
					break;
				case 2:
					trackParams.put("status", "premium");
					finishWithSuccess();
					break;
				default:
					trackParams.put("status", "non_premium");
					break;
			}
		}

		ScreenSize.trackScreen(getActivity(), PremiumDialog.class.getSimpleName(), trackParams);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		titleView.setText(R.string.premium_member);
		webView.setWebViewClient(new PremiumWebViewClient());
		// To handle the javascript calls in the inApp web browser. Will use it to open offerwall sreen
		webView.addJavascriptInterface(new PremiumDialogJavscriptInterface(), "premiumDialog");
		webView.getSettings().setJavaScriptEnabled(true); //addJavascriptInterface() does not work if we disable the js
	}

	@Override
	public void setupContent() {
		if (LinksBackend.isLoaded()) {
			String url = LinksBackend.getPremiumUrl();
			// For example, with familyName "abc" the URL becomes the premium URL followed by
			// "&cty=17&fid=abc".
			if (searchPremium) {
				url = url + "&cty=17&fid=" + familyName;
			}
			webView.loadUrl(url, headers);
		} else {
			worker.executeTask("premium_web_dialog.links_get_items", null, this);
		}
	}

	/**
	 * Shows a blocking progress dialog, marks the stored member as status 1 and starts
	 * Premium.startPremiumCheck. The callback closes the progress dialog, then either finishes
	 * with success or offers Try again (which calls this method again) and Close. Whenever the
	 * fragment is detached, the application context is used instead.
	 */
	public final void checkPremiumStatus() {
		Context context = getContext();
		if (context == null) {
			context = App.instance;
		}

		progressDialog = new ProgressDialog(context, com.mobile9.market.ggs.R.style.AppTheme_Dialog);
		progressDialog.setMessage(getString(com.mobile9.market.ggs.R.string.checking_premium_status));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(this);
		progressDialog.show();

		// Only the member row with id 1 is updated; if it does not exist, the check still runs.
		MemberTable memberTbl = SugarRecord.findById(MemberTable.class, Long.valueOf(1L));
		if (memberTbl != null) {
			memberTbl.setPremiumStatus(1);
			memberTbl.save();
		}

		Premium.startPremiumCheck(context, new Premium.PremiumCheckCallback() {
			@Override
			public void onChecked(boolean canUseApp) {
				if (progressDialog != null) {
					progressDialog.setOnKeyListener(null);
					// A dismiss that throws IllegalArgumentException is ignored, so the outcome
					// handling below still runs.
					try {
						progressDialog.dismiss();
					} catch (IllegalArgumentException ignored) {
					}
					progressDialog = null;
				}

				if (canUseApp) {
					finishWithSuccess();
				} else {
					upgraded = false;

					Context context = getContext();
					if (context == null) {
						context = App.instance;
					}
					new AlertDialog.Builder(context, com.mobile9.market.ggs.R.style.AppTheme_Dialog)
							.setMessage(com.mobile9.market.ggs.R.string.unable_check_premium_status)
							.setPositiveButton(com.mobile9.market.ggs.R.string.try_again, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									checkPremiumStatus();
								}
							})
							.setNegativeButton(com.mobile9.market.ggs.R.string.close, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismiss();
								}
							})
							.show()
					;
				}
			}
		});
	}

	public final void showVideoAd() {
		// The call returns false when no interstitial can be shown, and only then does the "no
		// video" alert appear.
		boolean videoAvailable = Ad.showMopubInterstitial(true, new Ad.InterstitialListener() {
			@Override
			public void onShown() {
			}

			@Override
			public void onDismissed() {

			}
		});

		if (!videoAvailable) {
			new AlertDialog.Builder(getContext())
					.setMessage(getString(R.string.no_video_available))
					.setPositiveButton(android.R.string.ok, null)
					.show()
			;
		}
	}

	/**
	 * upgraded is set before dismiss so that onDestroy reports true. The toast falls back to the
	 * application context, but the broadcast uses getContext().
	 */
	public final void finishWithSuccess() {
		upgraded = true;
		Context context = getContext();
		if (context == null) {
			context = App.instance;
		}
		Toast.makeText(context, R.string.upgrade_successful, Toast.LENGTH_LONG).show();
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("premium_success"));
		dismiss();
	}

	public interface Listener {
		void onClosed(boolean fromLoadError, boolean upgraded, boolean cancelled);
	}

	private class PremiumWebViewClient extends DialogWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Reads "m9" from the page after every load. An empty result is ignored. Unparsable
			// JSON gives a null response, which closes the dialog. A response that has both
			// success and premium_pass false closes it with cancelled taken from res.cancel. Any
			// other response starts a status re-check; for example, success false with
			// premium_pass true re-checks.
			evaluate("m9", new EvalCallback() {
				@Override
				public void onComplete(String result) {
					if (result.isEmpty()) {
						return;
					}

					PremiumResponse res = null;
					try {
						res = App.getGson().fromJson(result, PremiumResponse.class);
					} catch (JsonParseException ignored) {
					}

					boolean recheck = true;
					if (res != null) {
						if (!res.success && !res.premium_pass) {
							recheck = false;
							cancelled = res.cancel;
						}
					} else {
						recheck = false;
					}

					if (recheck) {
						checkPremiumStatus();
					} else {
						if (!cancelled) {
							Context context = getContext();
							if (context == null) {
								context = App.instance;
							}
							Toast.makeText(context, R.string.premium_purchase_failed, Toast.LENGTH_SHORT).show();
						}
						dismiss();
					}
				}
			});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The URL is matched in order: the video intent, any URL containing "/achievement",
			// the login intent, then market links. Everything else goes to the base client.
			if (url.equals("intent://watch_video")) {
				showVideoAd();

				return true;
			} else if (url.contains("/achievement")) {
				if (getContext() != null) {
					Intent intent = new Intent("redirect_earning_tabl");
					intent.putExtra("redirect_tab", "achievement");
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
				dismiss();
				return true;
			} else if (url.startsWith("intent://login")) {
				// The toast is skipped when the login URL carries member=1.
				if (!url.contains("member=1")) {
					Toast.makeText(getContext(), R.string.login_before_purchase_premium, Toast.LENGTH_SHORT).show();
				}
				LoginDialog lDialog = new LoginDialog();
				lDialog.listener = new LoginDialog.Listener() {
					@Override
					public void onClosed(boolean vid, boolean cancelled) {
						// The login result is ignored if the fragment has already been detached.
						if (getContext() == null || getActivity() == null) {
							return;
						}

						// After a valid login, an existing premium status closes with success.
						// Otherwise links are reloaded, and the premium page is loaded again with
						// headers. A cancelled login closes as cancelled, and any other outcome
						// leaves the dialog open.
						if (vid) {
							if (MemberBackend.getPremiumStatus() == 2) {
								upgraded = true;
								PremiumDialog.this.cancelled = false;
								dismissAllowingStateLoss();
							} else {
								// Task results come back through onBackgroundTaskCompleted, which loads the
								// premium URL with headers.
								PremiumDialog.this.worker.executeTask("premium_web_dialog.links_get_items", null, PremiumDialog.this);
							}
						} else if (cancelled) {
							PremiumDialog.this.cancelled = true;
							dismissAllowingStateLoss();
						}
					}

					@Override
					public void onLoggedIn() {
						MenuAdapter.ensureBackendListener();
					}
				};
				lDialog.show(getFragmentManager(), null);
				return true;
			} else {
				// Only URLs that ScreenSize.toMarketUrl converts are handled here. The flag makes
				// onResume load the ad page when the user comes back.
				String marketUrl = ScreenSize.toMarketUrl(url);
				if (marketUrl != null) {
					webView.stopLoading();
					preferences.edit().putBoolean(PREFERENCE_INCENTIVIZED_AD_OPENED, true).apply();
					ScreenSize.openMarketLink(marketUrl);
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Exposed to page scripts as "premiumDialog"; openOfferwall broadcasts a redirect to the earn
	 * tab and closes the dialog.
	 */
	public class PremiumDialogJavscriptInterface {
		@JavascriptInterface
		public void openOfferwall() {
			if (getContext() != null) {
				Intent intent = new Intent("redirect_earning_tabl");
				intent.putExtra("redirect_tab", "earn");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			}
			dismiss();
		}
	}
}
