/*
 * Shows the app's sections as tabs over a ViewPager, with the section list loaded through a
 * BackgroundWorker task keyed "links_backend.get_items" when LinksBackend has not loaded it yet.
 * onResume takes the shared toolbar, tab layout and drawer from MainActivity, rebuilds the adapter
 * if it is flagged stale, and then either fills the tabs at once or starts the load. The load's
 * completion either fills the tabs or shows an error view with a retry button. populateTabs
 * rebuilds the adapter items and custom tab views, restores the last page from the
 * "sticky_section" preference and waits for a layout pass to select the tab and maybe show a
 * one-time scroll tooltip. A local broadcast on "tab_refresh_receiver" resets the adapter and
 * repeats the fill-or-load step, and the resumed flag keeps tab filling and load results from
 * touching the UI while paused.
 */
package mobile9.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.SectionPagerAdapter;
import mobile9.adapter.SectionPagerAdapter$1;
import mobile9.adapter.model.PagerItem;
import mobile9.backend.LinksBackend;
import mobile9.backend.model.LinksResponse;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.ScreenSize;
import mobile9.core.BackgroundWorker;
import mobile9.core.Result;
import mobile9.view.CustomTabLayout;

public class SectionPagerFragment extends SearchableFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, BackgroundWorker.Callbacks, RootFragment.Listener,
        ViewTreeObserver.OnGlobalLayoutListener, DrawerLayout.DrawerListener,
        CustomTabLayout.ScrollListener {

    public ViewPager viewPager;
    public CustomTabLayout tabLayout;
    public DrawerLayout drawerLayout;

    public SectionPagerAdapter adapter;

    public SharedPreferences preferences;

    public BackgroundWorker backgroundWorker;

    public View loadingView;
    public ProgressBar loadingIndicator;
    public View errorView;
    public TextView errorLabel;
    public Button retryButton;

    public Listener listener;

    /**
     * Index of the tab drawn as selected; -1 until selectTab runs the first time.
     */
    public int selectedTab = -1;

    /**
     * Set in onResume and cleared in onPause; populateTabs and the load completion do nothing
     * while it is false.
     */
    public boolean resumed;
    /**
     * When true, the next onResume rebuilds the adapter once and clears the flag.
     */
    public boolean adapterStale;

    /**
     * Holds the activity's tooltip view while the tab tooltip is showing; hideTooltip sets it back
     * to null.
     */
    public View tooltipView;
    /**
     * 80% of how far the tab strip can scroll, worked out in showTooltip.
     */
    public int scrollThreshold;
    
    public interface Listener {
        void onSectionsLoaded();
    }

    /**
     * Registered in onAttach and unregistered in onDetach; on each broadcast it swaps in a fresh
     * adapter, then fills the tabs if links are already loaded, otherwise it starts the load.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            rebuildAdapter();
            if (LinksBackend.isLoaded()) populateTabs();
            else startLoading();
        }
    };

    /**
     * Static wrappers so SectionPagerFragment$2 can call these instance methods.
     */
    public static void recreateAdapter(SectionPagerFragment fragment) {
        fragment.rebuildAdapter();
    }

    public static void populateTabsFor(SectionPagerFragment fragment) {
        fragment.populateTabs();
    }

    public static void startLoadingFor(SectionPagerFragment fragment) {
        fragment.startLoading();
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle params) {
        // Only the links key is handled here; every other key goes to the superclass.
        if (key.equals("links_backend.get_items")) {

            return LinksBackend.getInstance().loadLinks(params);
        } else return super.executeTaskInBackground(key, params);
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {

        switch (key) {

            case "links_backend.get_items":

                // A result that arrives while paused is dropped; on the next onResume, an adapter
                // with no items makes it fill the tabs or load again.
                if (resumed) {

                    if (result.isSuccess()) {

                        loadingView.setVisibility(View.GONE);
                        populateTabs();

                    } else {

                        // On failure loadingView stays visible, but the spinner gives way to the
                        // error label; the retry button calls startLoading, which undoes this.
                        loadingIndicator.setVisibility(View.GONE);
                        errorLabel.setText(result.getMessage());
                        errorView.setVisibility(View.VISIBLE);
                    }
                }

                break;

            default: super.onBackgroundTaskCompleted(key, result);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // startLoading needs this worker, so it can only run after onActivityCreated.
        backgroundWorker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Paired with the unregister call in onDetach.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(refreshReceiver, new IntentFilter("tab_refresh_receiver"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Default section until selectTab sets the one for the restored page.
        sectionId = "apps_and_games";

        MainActivity mainActivity = (MainActivity) getActivity();

        mainActivity.loadBannerAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_section_pager, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The first adapter; rebuildAdapter later replaces it and resets the pager to the new one.
        adapter = new SectionPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);

        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Empties the adapter's item list and detaches it before the fragment goes away.
        if (adapter != null) {

            List<PagerItem> items = adapter.items;

            if (items != null) {
                items.clear();
                adapter.items = null;
            }
        }

        if (backgroundWorker != null) {

            // Cancels the pending links load so onBackgroundTaskCompleted does not run against a destroyed
            // fragment.
            backgroundWorker.cancel("links_backend.get_items");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // getContext can be null once detached, so the unregister call is guarded.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button opens the navigation drawer; the search item expands the searchItem
        // action view from the superclass; any other item is reported as not handled.
        if (item.getItemId() == android.R.id.home) {

            drawerLayout.openDrawer(Gravity.START);
            return true;

        } else {

            boolean handled = false;

            if (item.getItemId() == R.id.search) {

                searchItem.expandActionView();

                handled = true;
            }

            return handled;
        }
    }

    @Override
    public boolean onBackPressed() {

        // Back is consumed only to close an open drawer; false lets the caller handle it.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    @Override
    public boolean isRootPage() {
        // The section tabs are the home page, always at the root.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();



        resumed = false;

        // Hides the tooltip but leaves tooltipView set and the tab_tooltip preference unwritten,
        // so the tooltip can appear again later.
        if (tooltipView != null) {

            tooltipView.setVisibility(View.GONE);
            setToolbarScrolling(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        MainActivity activity = (MainActivity) getActivity();
        // The drawer, toolbar and tab layout belong to the activity, so they are fetched and set
        // up again on every resume.
        drawerLayout = activity.getDrawerLayout();
        setToolbarScrolling(true);

        Toolbar toolbar = activity.getToolbar();
        toolbar.setVisibility(View.VISIBLE);
        tabLayout = activity.getTabLayout();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // Forces the tab row to 56dp, converted to pixels.
        tabLayout.getLayoutParams().height = ScreenSize.dpToPx(56);

        activity.getAppBarLayout().setVisibility(View.VISIBLE);

        if (adapterStale) {

            adapterStale = false;
            rebuildAdapter();
        }

        List<PagerItem> items = adapter.items;

        // Tabs are only set up when the adapter has no items (null counts as zero);
        // setupWithViewPager runs first, and populateTabs then replaces its tabs with custom ones.
        if((items != null ? items.size() : 0) == 0) {

            tabLayout.setupWithViewPager(viewPager);

            if (LinksBackend.isLoaded()) populateTabs();
            else startLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Added here and removed in onStop, so page changes and retry clicks are only handled
        // while started.
        viewPager.addOnPageChangeListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        viewPager.removeOnPageChangeListener(this);
        retryButton.setOnClickListener(null);
        if (searchItem != null) searchItem.collapseActionView();

        // Pins the toolbar and expands the app bar, and drops the drawer listener that
        // onGlobalLayout may have added.
        setToolbarScrolling(false);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {

            activity.removeDrawerListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Retry restarts the load; tapping the tooltip closes it without the toast and marks it as
        // seen.
        if (v.getId() == R.id.retry) {

            startLoading();

        } else if (v.getId() == R.id.tooltip_content) {

            hideTooltip(false);
        }
    }

    /**
     * Needs the views from onCreateView and the worker from onActivityCreated.
     */
    public final void startLoading() {

        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // Uses the same task key that onBackgroundTaskCompleted and onDestroy match on.
        backgroundWorker.executeTask("links_backend.get_items", null, this);
    }

    /**
     * Rebuilds tabs from LinksBackend's sorted sections, restores the saved page, and arranges a
     * layout pass to finish tab selection; it does nothing unless resumed.
     */
    public final void populateTabs() {

        if (resumed) {

            List<PagerItem> items = adapter.items;

            // With no item list the tab views are left untouched, but the page restore below still
            // runs.
            if (items != null) {

                // The list is cleared in place so the adapter keeps the same list object.
                items.clear();

                for (String section : LinksBackend.getSortedSections()) {
                    adapter.items.add(new PagerItem(section, new SectionPagerAdapter$1(adapter, section)));
                }

                adapter.notifyDataSetChanged();
                tabLayout.removeAllTabs();

                LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext().getApplicationContext());

                // One custom tab view (icon and label) per section
                for (PagerItem item : adapter.items) {

                    View view = inflater.inflate(R.layout.tab_section, tabLayout, false);

                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    // The icon is found by name, e.g. the section "themes" gives the drawable
                    // "ic_sect_themes".
                    String iconName = "ic_sect_" + item.getTitle();
                    icon.setImageResource(ScreenSize.resources.getIdentifier(iconName, "drawable",
                            ScreenSize.context.getPackageName()));

                    UpdateResponse update = adapter.update;
                    // When the update flags is_police, the "themes" tab shows the font string;
                    // every other tab uses the string named "tab_" plus its title.
                    String label = update != null && update.is_police && item.getTitle().equalsIgnoreCase("themes")
                            ? ScreenSize.getString(R.string.font)
                            : ScreenSize.getStringByName("tab_" + item.getTitle());
                    ((TextView) view.findViewById(R.id.title)).setText(label);

                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setCustomView(view);
                    // Added without selecting; selection happens in selectTab and onGlobalLayout.
                    tabLayout.addTab(tab, false);
                }
            }

            tabLayout.setVisibility(View.VISIBLE);
            // The links are fetched again only to count the sections for the range check below.
            LinksResponse linksResponse = (LinksResponse) LinksBackend.getInstance()
                    .loadLinks(null).data;

            ArrayList pagerItems = new ArrayList<>(LinksBackend.getSortedSections());
            int appsAndGamesIdx = 0;

            // The default page is the index of "apps_and_games" in the sorted sections, or 0 if it
            // is missing.
            if (pagerItems.indexOf("apps_and_games") >= 0)
                appsAndGamesIdx = pagerItems.indexOf("apps_and_games");

            int count;
            // A saved index past the last section is reset to the default; e.g. with 6 sections, a
            // saved 8 is greater than 5, so it becomes the apps_and_games index.
            if (preferences.getInt("sticky_section", appsAndGamesIdx) > linksResponse.sections.size() - 1) {

                preferences.edit().putInt("sticky_section", appsAndGamesIdx).apply();

            }

            // count holds the restored index, which goes to both the pager and selectTab.
            viewPager.setCurrentItem(count = preferences.getInt("sticky_section", appsAndGamesIdx), false);
            selectTab(count);

            ViewTreeObserver observer = tabLayout.getViewTreeObserver();

            if (observer.isAlive()) {

                // Fires any layout listeners now, then registers this one for the next pass;
                // onGlobalLayout removes itself after one call.
                observer.dispatchOnGlobalLayout();
                observer.addOnGlobalLayoutListener(this);
            }

            if (listener != null) listener.onSectionsLoaded();
        }
    }

    /**
     * Does nothing before onCreateView has made the first adapter; otherwise the old list is
     * emptied and a new adapter is set on the pager, to be filled by populateTabs.
     */
    public final void rebuildAdapter() {

        if (adapter != null) {

            List<PagerItem> items = adapter.items;

            if (items != null) {
                items.clear();
                adapter.items = null;
            }

            adapter = new SectionPagerAdapter(getActivity(), getChildFragmentManager());
            viewPager.setAdapter(adapter);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    @Override
    public void onDrawerOpened(View drawerView) {}

    @Override
    public void onDrawerClosed(View drawerView) {

        // Shows the tooltip after the drawer closes, unless it was already seen or the fragment is
        // no longer added; onGlobalLayout registers this listener.
        if (!preferences.getBoolean("tab_tooltip", false) && isAdded()) {

            showTooltip();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {

        // Every page change is saved, so populateTabs reopens the same page next time.
        preferences.edit().putInt("sticky_section", position).apply();

        // Gives the previously selected tab the unselected colour before selectTab paints the new
        // one white.
        if (selectedTab != -1 && tabLayout.getTabCount() >= selectedTab - 1) {

            TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);

            if (tab != null) {

                View view = tab.getCustomView();

                if (view != null) {

                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    icon.setColorFilter(ScreenSize.getColor(R.color.colorPrimaryLight), PorterDuff.Mode.SRC_IN);

                    TextView title = (TextView) view.findViewById(R.id.title);
                    title.setTextColor(ScreenSize.getColor(R.color.colorPrimaryLight));
                }
            }
        }

        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onGlobalLayout() {

        ViewTreeObserver observer = tabLayout.getViewTreeObserver();

        // API 16 and later use removeOnGlobalLayoutListener; older versions only have the
        // removeGlobalOnLayoutListener name.
        if (Build.VERSION.SDK_INT>= 16) observer.removeOnGlobalLayoutListener(this);
        else {
            observer.removeGlobalOnLayoutListener(this);
        }

        // Selects the tab that populateTabs chose once layout is done.
        if (tabLayout.getTabCount() > selectedTab) {

            TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
            if (tab != null) tab.select();
        }

        // The tooltip shows once: right away if the drawer has been learned, otherwise after the
        // drawer next closes.
        if (!preferences.getBoolean("tab_tooltip", false)) {

            if (preferences.getBoolean("navigation_drawer_learned", false)) {

                showTooltip();

            } else {

                MainActivity activity = (MainActivity) getActivity();

                if (activity != null) {

                    activity.addDrawerListener(this);
                }
            }
        }
    }

    public final void selectTab(int position) {

        // Records the tab and its section id, updates the toolbar title, paints the tab white and
        // tracks the screen with a section_id extra.
        selectedTab = position;

        sectionId = adapter.getSectionId(position);

        if (searchView != null && searchView.hasFocus()) searchView.clearFocus();

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {

            Toolbar toolbar = activity.getToolbar();

            UpdateResponse update = adapter.update;

            // The title follows the same rule as the tab labels: the font string for "themes" when
            // is_police is set, otherwise the string named "section_" plus the id.
            toolbar.setTitle(update != null && update.is_police && adapter.getSectionId(position).equalsIgnoreCase("themes") ?
                ScreenSize.getString(R.string.font) : ScreenSize.getStringByName("section_" + adapter.getSectionId(position)));
        }

        // Skips the recolour when the position has no tab yet.
        if (position < tabLayout.getTabCount()) {

            TabLayout.Tab tab = tabLayout.getTabAt(position);

            if (tab != null) {

                View view = tab.getCustomView();

                if (view != null) {

                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    icon.setColorFilter(ScreenSize.getColor(R.color.white), PorterDuff.Mode.SRC_IN);

                    TextView title = (TextView) view.findViewById(R.id.title);
                    title.setTextColor(ScreenSize.getColor(R.color.white));
                }
            }
        }

        LinkedHashMap<String, String> extras = new LinkedHashMap<>();
        extras.put("section_id", sectionId);

        ScreenSize.trackScreen(getActivity(), SectionPagerFragment.class.getSimpleName(), extras);
    }

    public final void showTooltip() {

        List<PagerItem> items = adapter.items;

        // The tooltip only shows with at least 5 sections.
        if ((items != null ? items.size() : 0) < 5) return;

        // E.g. the first child is 1500px wide and the tab layout is 1000px, so (1500 - 1000) * 0.8
        // = 400px.
        scrollThreshold = (int) ((tabLayout.getChildAt(0).getWidth() - tabLayout.getWidth()) * 0.8);
        tabLayout.setScrollListener(this);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {

            tooltipView = activity.getTooltipView();
            tooltipView.setVisibility(View.VISIBLE);

            activity.getTooltipContent().setOnClickListener(this);
            // The toolbar stays pinned and expanded while the tooltip shows.
            setToolbarScrolling(false);
        }
    }

    /**
     * Part of CustomTabLayout.ScrollListener; it returns true whatever the state.
     */
    public boolean canScroll() {
        return true;
    }

    /**
     * Stops listening for tab scrolls, hides the tooltip and restores toolbar scrolling, shows a
     * toast when needHelp is true, and always stores tab_tooltip so the tooltip is not offered
     * again.
     */
    public final void hideTooltip(boolean needHelp) {

        tabLayout.setScrollListener(null);

        if (tooltipView != null) {

            tooltipView.setVisibility(View.GONE);

            tooltipView = null;

            setToolbarScrolling(true);
        }

        if (needHelp) {

            Context context = getContext();

            if (context != null) {

                Toast.makeText(context, R.string.tooltip_section_tab_toast, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        preferences.edit().putBoolean("tab_tooltip", true).apply();
    }

    public final void setToolbarScrolling(boolean enabled) {

        // Enabled means the toolbar scrolls off and comes back on any reverse scroll; 0 pins it in
        // place.
        int flags = enabled ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0;

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {

            ((AppBarLayout.LayoutParams) activity.getToolbar()
                    .getLayoutParams()).setScrollFlags(flags);

            // When scrolling is turned off the app bar is expanded with animation, so a toolbar
            // that was scrolled away comes back into view.
            if (!enabled) activity.getAppBarLayout().setExpanded(true, true);
        }
    }
}
