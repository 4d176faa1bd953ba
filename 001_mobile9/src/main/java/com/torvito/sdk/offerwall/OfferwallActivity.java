/*
 * Hosts OfferwallFragment in an activity that blocks screen capture. The launching Intent's extras
 * become the fragment's arguments, and the fragment gets the first chance to handle back presses.
 */
package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvito.sdk.R;

public class OfferwallActivity extends AppCompatActivity {

  @Override
  public void applyOverrideConfiguration(Configuration overrideConfiguration) {
    // On API levels 21 to 25 the override configuration is dropped. Other levels apply it.
    if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 25) {
      return;
    }
    super.applyOverrideConfiguration(overrideConfiguration);
  }

  @Override
  public void onBackPressed() {
    Fragment f = null;
    boolean mustBeFinished = false;
    if (getSupportFragmentManager() != null
        && (f = getSupportFragmentManager().findFragmentByTag(
        "offerwall_fragment_tag")) != null) {
      if (f instanceof OfferwallFragment) {
        // True means the fragment consumed the press, so the default back handling is skipped.
        mustBeFinished = ((OfferwallFragment) f).onBackPressed();
      }
    }
    if (!mustBeFinished) {
      super.onBackPressed();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_offerwall);

    Intent i = getIntent();
    // The fragment gets an empty bundle when the Intent has no extras.
    Bundle b = new Bundle();
    if (i.getExtras() != null) {
      b.putAll(i.getExtras());
    }
    // The fragment is added only on first creation. After recreation the fragment manager restores
    // it under the same tag, and adding it again would duplicate it.
    if (savedInstanceState == null) {
      FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
      tx.add(R.id.fragment_placeholder, OfferwallFragment.newInstance(b),
          "offerwall_fragment_tag");
      tx.commit();
    }
    Window window = getWindow();
    if (window != null) {
      // FLAG_SECURE blocks screenshots and display on non-secure screens.
      window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later getIntent calls return the newest Intent. The existing fragment is not rebuilt with
    // its extras.
    setIntent(intent);
  }
}
