/*
 * Shows a manga's pages by hosting a MangaPagerFragment in the container. onCreate sets up the
 * toolbar with an up arrow, keeps the manga id and name from the intent extras, and adds the first
 * pager from those extras. When the fragment reports a chapter through the listener callback,
 * onReadChapter builds a new pager for that chapter and pushes it onto the back stack.
 * onToggleToolbar shows or hides the action bar on each call.
 */
package mobile9.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.mobile9.market.ggs.R;

import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.fragment.MangaFragment;
import mobile9.fragment.MangaPagerFragment;

@SuppressLint("RestrictedApi")
public class MangaActivity
  extends AppCompatActivity
  implements MangaFragment.Listener
{
  public FragmentManager fragmentManager;
  public String mangaId;
  public String mangaName;
  
  public MangaActivity() {}
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manga);
    setSupportActionBar((Toolbar)findViewById(com.facebook.ads.R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setShowHideAnimationEnabled(true);
    }
    fragmentManager = getSupportFragmentManager();
    // The launching intent must carry extras; the id and name are kept here because onReadChapter
    // needs them later to build chapter arguments.
    Bundle extras = getIntent().getExtras();
    mangaId = extras.getString("manga_id");
    mangaName = extras.getString("manga_name");
    // Only on first creation: after recreation the fragment manager restores the existing pager,
    // so adding one again would put a second pager on top of it.
    if (savedInstanceState == null)
    {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment fragment = new MangaPagerFragment();
      fragment.setArguments(extras);
      transaction.replace(com.torvito.sdk.R.id.container, fragment);
      transaction.commit();
    }
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The toolbar up arrow closes this screen instead of navigating to a parent.
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  public void onPause()
  {
    super.onPause();
    // Tells the Facebook SDK event logger that the app is no longer in the foreground.
    AppEventsLogger.deactivateApp(this);
  }
  
  @Override
  public void onReadChapter(MangaChapter chapter)
  {
    Bundle args = new Bundle();
    args.putString("manga_id", mangaId);
    args.putString("manga_name", mangaName);
    // The chapter travels to the fragment as JSON from the shared Gson instance, under the key
    // chapter_info.
    args.putString("chapter_info", App.getGson().toJson(chapter, MangaChapter.class));
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    Fragment fragment = new MangaPagerFragment();
    fragment.setArguments(args);
    transaction.replace(com.torvito.sdk.R.id.container, fragment, null);
    // Each chapter opened is pushed onto the back stack, so Back returns to the previous pager
    // before the up arrow finishes the screen.
    transaction.addToBackStack("manga");
    transaction.commit();
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onToggleToolbar() {
		ActionBar actionBar = getSupportActionBar();
		// The support action bar can be null, so the toggle then does nothing.
		if (actionBar != null) {
			if (actionBar.isShowing()) {
				actionBar.hide();
			} else {
				actionBar.show();
			}
		}
	}
}
