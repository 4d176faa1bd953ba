/*
 * Hosts a tabbed pager of gallery pages for one content family, optionally narrowed by a category
 * or folder filter read from the arguments. onCreate parses the arguments and onCreateView builds
 * a fresh GalleryPagerAdapter. onResume sets the toolbar title and, only while the adapter has no
 * pages, fills the pages and tabs and jumps to the starting sort. Page changes reach
 * onPageSelected only between onStart and onStop. It stores the chosen sort as a sticky preference
 * and hands off to trackPage, which records the page as currentPage, moves the audio listener and
 * reports the screen.
 */
package mobile9.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mobile9.market.ggs.R;

import java.util.LinkedHashMap;

import mobile9.activity.MainActivity;
import mobile9.adapter.GalleryPagerAdapter;
import mobile9.adapter.FilterPagerCallback;
import mobile9.adapter.SortOneDuplicateCallback;
import mobile9.adapter.SortOneCallback;
import mobile9.adapter.SortTwoCallback;
import mobile9.adapter.SortThreeCallback;
import mobile9.adapter.model.PagerItem;
import mobile9.backend.model.Filter;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.common.Sort;
import mobile9.core.App;

public class GalleryPagerFragment extends SearchableFragment implements ViewPager.OnPageChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Sort requested through the "sort_type" argument, counted from one. onResume opens page
     * sortType - 1 plus the leading tab offset, 0 means fall back to the stored sticky sort, and
     * it is reset to 0 after first use.
     */
    public int sortType;
    /**
     * True when there is no "filter_type" argument or it is anything but "folders". It adds one
     * position of offset between pager positions and stored sort indexes.
     */
    public boolean hasAllTab;
    public String familyId3;
    public Filter filter;
    public String filterType;
    public Filter parentFilter;
    public String filterName;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public GalleryPagerAdapter pagerAdapter;
    /**
     * Position last passed to trackPage; -1 until a page has been tracked.
     */
    public int currentPage = -1;
    public SharedPreferences preferences;

    public GalleryPagerFragment() {
    }

    public static GalleryPagerFragment newInstance(Bundle arguments) {
        GalleryPagerFragment fragment = new GalleryPagerFragment();
        fragment.setArguments(arguments != null ? arguments : new Bundle());
        return fragment;
    }

    @Override
    public void onPageSelected(int position) {
        // Pager position minus the leading tab gives the sort index. For example, with hasAllTab
        // position 2 gives 1, while position 0 gives -1 and nothing is stored.
        int sort = position - (hasAllTab ? 1 : 0);

        if(sort >= 0) {
            preferences.edit().putInt("sticky_gallery_sorting", sort).apply();
        }

        {
            // Keeps the tab strip in step with swipes of the pager.
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if(tab != null) {
                tab.select();
            }
        }
        // The page being left drops its audio listener before trackPage installs one for the new
        // page.
        if(currentPage != -1) {
            Fragment fragment = pagerAdapter.getFragment(currentPage);
            if(fragment instanceof GalleryFragment) {
                GalleryFragment galleryFragment = (GalleryFragment) fragment;
                galleryFragment.clearAudioListener();
            }
        }
        trackPage(position);
    }

    /**
     * Reports the page at position as a screen view with family, filter and sort details, and
     * makes a music, ringtone or notification gallery the AudioPlayer listener. It is called from
     * onPageSelected and from onResume when the starting page is already current.
     */
    public final void trackPage(int position) {
        currentPage = position;
        Fragment fragment = pagerAdapter.getFragment(position);
        LinkedHashMap<String, String> extras = new LinkedHashMap<>();
        extras.put("family_id", familyId3);

        // Categories report their own id. Folders report the folder id plus the parent category id
        // when it is known. Other filter types add nothing.
        if(filter != null && filterType != null) {
            if(filterType.equals("categories")) {
                extras.put("category_id", filter.id);
            } else if(filterType.equals("folders")) {
                extras.put("folder_id", filter.id);
                if(parentFilter != null) {
                    extras.put("category_id", parentFilter.id);
                }
            }

        }

        if(fragment instanceof GalleryFragment) {
            GalleryFragment galleryFragment = (GalleryFragment) fragment;
            if(galleryFragment.familyId != null && (galleryFragment.familyId.equals("music") || galleryFragment.familyId.equals("ringtones") || galleryFragment.familyId.equals("notifications"))) {
                AudioPlayer.setListener(galleryFragment.adapter);
            }

            Bundle args = galleryFragment.getArguments();
            // The sort name comes from the child page's own arguments, with -1 passed when it has
            // no "sort_type"; a page without arguments reports an empty name.
            extras.put("sort_type", args != null ? Sort.getSortName(args.getInt("sort_type", -1)) : "");
        }

        ScreenSize.trackScreen(getActivity(), fragment.getClass().getSimpleName(), extras);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if(arguments != null) {
            sortType = arguments.getInt("sort_type", 0);
            String filterType = arguments.getString("filter_type");
            // For example, a missing filter_type or "categories" gives true, and "folders" gives
            // false.
            hasAllTab = filterType == null || filterType.equals("folders") == false;
            familyId3 = arguments.getString("family_id");
            if(arguments.containsKey("topic_info")) {
            }

            String filterInfo = arguments.getString("filter_info");
            if(filterInfo != null) {
                filter = App.getGson().fromJson(filterInfo, Filter.class);
            }

            this.filterType = arguments.getString("filter_type");
            String parentFilterInfo = arguments.getString("parent_filter_info");
            if(parentFilterInfo != null) {
                parentFilter = App.getGson().fromJson(parentFilterInfo, Filter.class);
            }

            filterName = arguments.getString("filter_name");

        }
        // Copies the family id into the inherited familyId field; it is null when there are no
        // arguments.
        familyId = familyId3;
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery_pager, parent, false);
        viewPager = rootView.findViewById(R.id.pager);
        // A new adapter for each view means its page list starts empty, which makes onResume
        // rebuild pages and tabs after the view is recreated.
        pagerAdapter = new GalleryPagerAdapter(getChildFragmentManager(), getArguments());
        viewPager.setAdapter(pagerAdapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(pagerAdapter != null) {
            pagerAdapter.pages.clear();
        }

    }

    @Override
    public void onGlobalLayout() {
        ViewTreeObserver observer = tabLayout.getViewTreeObserver();
        // Removes itself first, so the selection below runs once per registration.
        observer.removeOnGlobalLayoutListener(this);

        // After the tab strip is laid out, reselects the tracked tab, or the first tab if no page
        // was tracked yet.
        int currentItem = currentPage == -1 ? 0 : currentPage;
        TabLayout.Tab tab = tabLayout.getTabAt(currentItem);
        if(tab != null) {
            tab.select();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart: while stopped, page changes are neither stored nor tracked.
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();
        // The family title is the string resource named "family_" plus the family id.
        String familyTitle = ScreenSize.getStringByName("family_" + familyId3);
        String additionalTitle = null;
        // For a folder with parent "Animals", family title "Wallpapers" and filter "Cats", the
        // title is "Cats Animals Wallpapers". For the status family the parent name alone replaces
        // the family title. A category outside status gives "Cats Wallpapers", and a status
        // category gives just "Cats".
        if(filter != null) {
            if(filterType.equals("folders")) {
                if(parentFilter != null) {
                    if(familyId3.equals("status")) {
                        familyTitle = parentFilter.name;
                    } else {
                        familyTitle = String.format("%s %s", parentFilter.name, familyTitle);
                    }

                    additionalTitle = familyTitle;
                } else {
                    additionalTitle = filterName != null ? filterName : familyTitle;
                }
            } else if(filterType.equals("categories") && familyId3.equals("status") == false) {
                additionalTitle = familyTitle;
            }

            familyTitle = filter.name;
        }

        toolbar.setTitle(familyTitle
                + (additionalTitle != null ? " " + additionalTitle : ""));
        toolbar.setVisibility(View.VISIBLE);

        tabLayout = activity.getTabLayout();
        tabLayout.setTabMode(1);
        tabLayout.setTabGravity(0);
        tabLayout.getLayoutParams().height = ScreenSize.dpToPx(40);
        tabLayout.setVisibility(View.VISIBLE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);
        // Pages and tabs are built once per adapter; later resumes keep the existing tabs and
        // position.
        if(pagerAdapter.pages.size() == 0) {
            tabLayout.setupWithViewPager(viewPager);

            // Fill the pager: optional categories page, then one page per sort order
            pagerAdapter.pages.clear();
            if(pagerAdapter.filterNotFolders) {
                pagerAdapter.pages.add(new PagerItem(ScreenSize.getString(R.string.categories), new FilterPagerCallback(pagerAdapter)));
            }
            String adapterFamilyId = pagerAdapter.familyId;
            // The manga family gets a single newest page. Every other family gets popular, newest
            // and featured, in that order.
            if(adapterFamilyId != null && adapterFamilyId.equals("manga")) {
                pagerAdapter.pages.add(new PagerItem(ScreenSize.getString(R.string.sort_newest), new SortOneDuplicateCallback(pagerAdapter)));
            } else {
                pagerAdapter.pages.add(new PagerItem(ScreenSize.getString(R.string.sort_popular), new SortOneCallback(pagerAdapter)));
                pagerAdapter.pages.add(new PagerItem(ScreenSize.getString(R.string.sort_newest), new SortTwoCallback(pagerAdapter)));
                pagerAdapter.pages.add(new PagerItem(ScreenSize.getString(R.string.sort_featured), new SortThreeCallback(pagerAdapter)));
            }
            pagerAdapter.notifyDataSetChanged();

            // Tabs are rebuilt by hand from the page titles and added unselected, so the selection
            // below decides which one is active.
            tabLayout.removeAllTabs();
            int screenWidthDp = ScreenSize.pixelsToDp(ScreenSize.getDimensionPixels(R.dimen.screen_width));
            boolean isScrollable = tabLayout.getTabMode() == 0;

            for(PagerItem pagerItem : pagerAdapter.pages) {
                String item = pagerItem.getTitle();
                if(isScrollable) {
                    // Titles are padded with spaces only when the mode check above holds: 8 per
                    // side from 384 dp wide, 7 from 360, 4 from 320, none below.
                    if(screenWidthDp >= 384) {
                        item = String.format("        %s        ", item);
                    } else if(screenWidthDp >= 360) {
                        item = String.format("       %s       ", item);
                    } else if(screenWidthDp >= 320) {
                        item = String.format("    %s    ", item);
                    }
                }

                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(item);
                tabLayout.addTab(tab, false);
            }

            int currentSort;
            // For example, sortType 3 with hasAllTab opens position 3, and sortType 0 with a
            // stored sort of 1 opens position 2.
            if(sortType != 0) {
                currentSort = sortType - 1;
            } else {
                currentSort = preferences.getInt("sticky_gallery_sorting", 0);
            }

            // Clearing sortType lets later rebuilds follow the sticky preference instead of the
            // argument.
            sortType = 0;
            currentSort = currentSort + (hasAllTab ? 1 : 0);
            boolean sameTab = currentSort == viewPager.getCurrentItem();
            viewPager.setCurrentItem(currentSort, false);
            // Selecting the page that is already current fires no page change, so track it here
            if(sameTab) {
                trackPage(currentSort);
            }

            // Pending layout listeners run now, then this fragment registers so onGlobalLayout
            // selects the tab on the next layout pass.
            ViewTreeObserver observer = tabLayout.getViewTreeObserver();
            if(observer.isAlive()) {
                observer.dispatchOnGlobalLayout();
                observer.addOnGlobalLayoutListener(this);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so only a started fragment reacts to page
        // changes.
        viewPager.addOnPageChangeListener(this);
    }
}
