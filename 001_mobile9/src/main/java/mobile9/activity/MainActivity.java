/*
 * Hosts a single content container, a side drawer and a toolbar, and swaps fragments into the
 * container in response to fragment callbacks, notification and link intents, and backend load
 * events. On first create it shows a splash fragment, or, when backend links are already in
 * memory, handles the launch intent directly and falls back to the section pager. onLoadComplete
 * later picks the first page by trying, in order, a pending update, the launch intent, install
 * referrer data, the backend's landing content and finally the section pager. The flags stateSaved
 * and resumePending hold back onLoadComplete until onResume whenever instance state has been
 * saved. Pages opened from user actions are mostly pushed on the back stack, and file pages use
 * the entry name "file" so the toolbar up button can pop them as a group.
 */
package mobile9.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.appbar.AppBarLayout;
import com.mopub.common.MoPub;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.Filter;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.LandingContent;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.common.Ad;
import mobile9.common.Ad$1;
import mobile9.common.AudioPlayer;
import mobile9.common.Downloader;
import mobile9.common.PermissionsHandler;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.PushNotification$1;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.dialog.SendDialog;
import mobile9.fragment.AchievementFragment;
import mobile9.fragment.AudiobookFragment;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.FilterFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryPagerFragment;
import mobile9.fragment.IconFragment;
import mobile9.fragment.MenuFragment;
import mobile9.fragment.RootFragment;
import mobile9.fragment.SearchableFragment;
import mobile9.fragment.SectionFragment;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.SectionPagerFragment$2;
import mobile9.fragment.SplashFragment;
import mobile9.fragment.StickerFragment;
import mobile9.fragment.TopicFragment;
import mobile9.receiver.InstallBroadcastReceiver;
import mobile9.receiver.NotificationOpenHandler;
import mobile9.service.ClearService;
import mobile9.view.CustomTabLayout;

/**
 * Implements the listener interfaces of the fragments it hosts. Most callbacks replace the
 * container fragment, start another activity or show a dialog, while a few only refresh the drawer
 * or pager state.
 */
public class MainActivity extends AppCompatActivity implements SearchableFragment.Listener,
        MenuFragment.Listener, SplashFragment.Listener, SectionFragment.Listener,
        GalleryFragment.Listener, FilterFragment.Listener, TopicFragment.Listener,
        FileFragment.Listener, DownloadFragment.Listener, FragmentManager.OnBackStackChangedListener,
        LinksBackend.Listener, SectionPagerFragment.Listener {

    /**
     * Set when onLoadComplete arrives after onSaveInstanceState. onResume clears it and replays
     * onLoadComplete once.
     */
    public boolean resumePending;
    /**
     * True from onSaveInstanceState until the next onResume. A fragment commit made in that window
     * throws IllegalStateException, which is why onLoadComplete defers itself while this is set.
     */
    public boolean stateSaved;
    public MenuFragment menuFragment;
    public CustomTabLayout tabLayout;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public View container, tooltipView;
    public TextView tooltipContent;
    public ViewGroup bannerAdContainer;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Extra drawer listeners keyed by the listener's hashCode. The drawer toggle forwards its open
     * and close events to every listener held here. The map is created lazily by addDrawerListener
     * and set back to null in onDestroy.
     */
    public Map<Integer, DrawerLayout.DrawerListener> drawerListeners;
    public PermissionsHandler permissionsHandler;
    /**
     * Assigned in onCreate after the drawer toggle and its navigation click listener are built,
     * but before either can receive an event, since both read it.
     */
    public FragmentManager fragmentManager;
    public AppBarLayout appBarLayout;

    public View getTooltipView() {
        return tooltipView;
    }

    public TextView getTooltipContent() {
        return tooltipContent;
    }

    /**
     * Scans the download folders for an APK whose name carries a file id and opens that file's
     * page with auto download on. Nothing happens when Downloader reports auto download as already
     * handled or when no usable file is found. It is called from onSectionsLoaded, either directly
     * or after the storage permission is granted.
     */
    public final void openAutoDownloadFile() {
        // Pick up a file left in the download folders and open it for auto download.
        File file = null;
        if (!Downloader.isAutoDownloadHandled()) {
            // The public Downloads directory is searched first. The second folder under external
            // storage is searched only when the first yields nothing.
            java.io.File startFile = Downloader.findLatestApk(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            if (startFile == null)
                startFile = Downloader.findLatestApk(new java.io.File(Environment.getExternalStorageDirectory(), "UCDownloads"));
            if (startFile != null) {
                // The id is the second underscore-separated part of the name, cut at its first
                // dot. For example, "app_1234.apk" splits into "app" and "1234.apk", then into
                // "1234" and "apk", which gives file.id 1234. A name with no underscore, or with
                // no dot in that second part, is skipped and left on disk.
                String[] nameParts = startFile.getName().split("_");
                if (nameParts.length > 1) {
                    nameParts = nameParts[1].split("\\.");
                    if (nameParts.length > 1) {
                        String id = nameParts[0];
                        file = new File();
                        try {
                            file.id = Integer.parseInt(id);
                        } catch (NumberFormatException e) {
                            // A non-numeric id is taken as an app id.
                            file.asf_id = id;
                            file.family = "apps";
                        }
                        // Deleting the APK once its id is read means a later call will not find
                        // and open the same file again.
                        startFile.delete();
                    }
                }
            }
        }
        if (file != null) {
            Bundle args = new Bundle();
            // openFilePage adds the serialized file to this same bundle under file_info and pushes
            // the page under the back stack name "file".
            args.putBoolean("auto_download", true);
            openFilePage(file, args, true);
        }
    }

    /**
     * Registered in onCreate for the local action "redirect_earning_tabl", which
     * handlePushNotification broadcasts with the payload's tab. It is unregistered in onDestroy
     * only when the activity is not being recreated for a configuration change.
     */
    public BroadcastReceiver redirectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tab = intent.getStringExtra("redirect_tab");
            // A missing or empty tab leaves the current page unchanged.
            if (tab == null || tab.isEmpty()) {
                return;
            }

            // All branches below work against whatever fragment currently fills the container, and
            // most steps are skipped when the container is empty.
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);

            switch (tab) {
                case "achievement":
                    // The achievement tab goes through the menu fragment. The second argument is
                    // true when the container already holds an AchievementFragment.
                    if (getSupportFragmentManager() != null && fragment != null) {
                        if (menuFragment != null)
                            menuFragment.onItemSelected("achievement", fragment instanceof AchievementFragment);
                    }
                    break;
                default:
                    // Any other tab is looked up by position among the sorted section names, with
                    // 0 used when it is absent. For example, with sections [a, b, c], tab "c"
                    // stores 2 and tab "x" stores 0.
                    Set<String> sectionSet = LinksBackend.getSortedSections();
                    List<String> sections = new ArrayList<>(sectionSet);
                    int mainPos = 0;

                    if (sections.indexOf(tab) >= 0) {
                        mainPos = sections.indexOf(tab);
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    // The position is saved whether or not a section pager is showing. Only a
                    // pager that is already shown is moved directly below.
                    prefs.edit().putInt("sticky_section", mainPos).apply();

                    if (getSupportFragmentManager() != null && fragment != null) {
                        if (menuFragment != null)
                            menuFragment.onItemSelected("home", fragment instanceof SectionPagerFragment);
                        if (fragment instanceof SectionPagerFragment) {
                            SectionPagerFragment sectionPager = (SectionPagerFragment) fragment;

                            int pos = sections.indexOf(tab);
                            ViewPager pager = sectionPager.viewPager;
                            if (pager != null)
                                pager.setCurrentItem(pos);
                        }
                    }

                    if (fragment instanceof SectionPagerFragment) {
                        SectionPagerFragment sectionPager = (SectionPagerFragment) fragment;

                        int pos = sections.indexOf(tab);
                        ViewPager pager = sectionPager.viewPager;
                        if (pager != null)
                            pager.setCurrentItem(pos);
                    }

                    break;
            }
        }
    };

    /**
     * Shows a new section pager without a back stack entry and brings back the drawer icon in
     * place of the up arrow. It runs when the back stack empties with nothing in the container,
     * and when backing out of a page that was opened from a link at launch.
     */
    public final void openSectionPage() {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, new SectionPagerFragment(), null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.openSectionPage");
        }
        drawerToggle.setDrawerIndicatorEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(false);
        drawerToggle.syncState();
    }

    /**
     * The current fragment gets the first chance to consume back when it implements
     * RootFragment.Listener. Otherwise, a file or gallery page reached from a link or notification
     * at launch returns to the section pager instead of leaving the activity. Anything still
     * unhandled goes to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean backPressHandled = false;

        if (fragment instanceof RootFragment.Listener) {
            backPressHandled = ((RootFragment.Listener) fragment).onBackPressed();
        } else {
            if (fragment instanceof FileFragment || fragment instanceof GalleryFragment) {
                // Coming from deeplink.
                Bundle arguments = fragment.getArguments();
                boolean fromDeepLink = arguments != null ? arguments.getBoolean("from_intent_filter") : false;

                Intent intent = getIntent();
                // has_launched is put on the intent by onCreate when backend data was already in
                // memory. Both extras are removed here, so a later back press on the same intent
                // takes the default path.
                if ((intent.hasExtra("from_push_notif") || fromDeepLink)
                        && intent.hasExtra("has_launched")) {
                    intent.removeExtra("from_push_notif");
                    intent.removeExtra("has_launched");
                    openSectionPage();
                    backPressHandled = true;
                }
            }

            if (fragmentManager.getBackStackEntryCount() == 0 && !backPressHandled)
                App.isAvailable();
        }

        if (!backPressHandled) {
            // The default handling pops the back stack or finishes the activity. If state has
            // already been saved it can throw IllegalStateException, which is logged instead of
            // crashing.
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onBackPressed");
            }
        }
    }

    /**
     * Chooses between the drawer icon and the up arrow after each back stack change, and also once
     * from onPostCreate. With an empty stack and an empty container, it opens the section pager
     * and leaves the toolbar to openSectionPage.
     */
    @Override
    public void onBackStackChanged() {
        int count = fragmentManager.getBackStackEntryCount();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);

        if (count == 0 && fragment == null) {
            openSectionPage();
            return;
        }

        // A fragment counts as a root page only when it implements RootFragment.Listener and
        // reports isRootPage true.
        boolean isSwitchingFragment = fragment instanceof RootFragment.Listener
                ? ((RootFragment.Listener) fragment).isRootPage() : false;
        // A root page keeps the drawer icon while at most one entry is on the stack. For example,
        // a root page with a count of 1 gives the drawer icon, and with a count of 2 it gives the
        // up arrow.
        boolean onRootMenu = (count == 0 || count == 1) && isSwitchingFragment;

        // With no entries and a page that is not root, only the splash fragment keeps the drawer
        // icon. Any other page, such as a landing page opened without a back stack entry, shows
        // the up arrow.
        if (count == 0 && !isSwitchingFragment)
            onRootMenu = fragment instanceof SplashFragment;

        drawerToggle.setDrawerIndicatorEnabled(onRootMenu);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(!onRootMenu);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to receive configuration changes to keep its icon drawn correctly after
        // the change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up push notifications, ads, the toolbar and the drawer, then picks the first fragment
     * only when there is no saved state. With saved state, the fragment manager restores the
     * earlier fragments itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Context context = getApplicationContext();
        if (context != null) {
            // Push setup runs once per process, guarded by the static PushNotification.initialized
            // flag. The InitTask below is started on every create.
            if (!PushNotification.initialized) {
                OneSignal.startInit(context)
                        .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                        .setNotificationOpenedHandler(new NotificationOpenHandler(context))
                        .init();
                OneSignal.setLogLevel(OneSignal.LOG_LEVEL.ERROR, OneSignal.LOG_LEVEL.ERROR);
                OneSignal.getTags(new PushNotification$1());
                PushNotification.items = new ArrayList<>();
                PushNotification.initialized = true;
            }
            AsyncTask<Void, Void, Void> initTask = new PushNotification.InitTask();
            initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Ad keeps a static reference to this activity, which loadBannerAd reads later when it
            // builds the banner.
            Ad.activity = this;
            Ad.loadMopubInterstitial();
            MoPub.onCreate(this);
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored APP_INSTALLED_TIME is compared with the package's lastUpdateTime. A first
        // launch (stored 0) or any install or update since the last launch clears ScreenSize's
        // cached tables and stores the new time. A failed package lookup skips the check and only
        // prints the stack trace.
        Long lastUpdated = sp.getLong("APP_INSTALLED_TIME", 0);
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ScreenSize.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (lastUpdated == 0 || lastUpdated != pi.lastUpdateTime)
            {
                ScreenSize.clearCachedTables();
                sp.edit().putLong("APP_INSTALLED_TIME", pi.lastUpdateTime).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Orientation is fixed to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(com.mobile9.market.ggs.R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(com.mobile9.market.ggs.R.id.layout);
        appBarLayout = (AppBarLayout) findViewById(com.mobile9.market.ggs.R.id.app_bar);
        toolbar = (Toolbar) findViewById(com.facebook.ads.R.id.toolbar);
        tooltipView = findViewById(com.mobile9.market.ggs.R.id.tooltip);
        tooltipContent = (TextView) findViewById(com.mobile9.market.ggs.R.id.tooltip_content);
        setSupportActionBar(toolbar);
        Offerwall.onNewFragmentIntent(this, getIntent());

        permissionsHandler = new PermissionsHandler(this);
        // Besides opening and closing the drawer, the toggle subclass forwards both events to
        // drawerListeners and notices family filter changes made while the drawer was open.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                com.mobile9.market.ggs.R.string.file_handler_open, com.mobile9.market.ggs.R.string.close) {
            // Family filter state recorded in onDrawerOpened and compared in onDrawerClosed.
            public boolean premiumState;

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerListeners != null)
                    for (DrawerLayout.DrawerListener listener : drawerListeners.values())
                        listener.onDrawerClosed(drawerView);
                // Family filter listeners are notified only when the filter differs between
                // opening and closing. For example, a filter that was off when the drawer opened
                // and on when it closed triggers onFamilyFilterChanged on each listener.
                if (Premium.isFamilyFilterEnabled() != premiumState) {
                    for (Premium.FamilyFilterListener listener : Premium.familyFilterListeners.values())
                        listener.onFamilyFilterChanged();
                }
                // If the up arrow is still showing with an empty back stack while the section
                // pager or downloads page is in the container, closing the drawer restores the
                // drawer icon.
                if (!drawerToggle.isDrawerIndicatorEnabled() && fragmentManager.getBackStackEntryCount() == 0) {
                    Fragment fragment = fragmentManager.findFragmentById(R.id.container);
                    if (fragment != null && (fragment instanceof SectionPagerFragment || fragment instanceof DownloadFragment)) {
                        drawerToggle.setDrawerIndicatorEnabled(true);
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null)
                            actionBar.setDisplayHomeAsUpEnabled(false);
                        drawerToggle.syncState();
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerListeners != null)
                    for (DrawerLayout.DrawerListener listener : drawerListeners.values())
                        listener.onDrawerOpened(drawerView);
                premiumState = Premium.isFamilyFilterEnabled();
            }
        };
        // The up arrow handles a stack of file pages specially. When the top entry is named "file"
        // and there are at least two entries, the top "file" entry and any adjacent "file" entries
        // below it are popped in one step. In every other case the normal back path runs.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int backStackCount = fragmentManager.getBackStackEntryCount();
                boolean triggerNormalBack = true;

                // With a single entry, onBackPressed is used instead, so its link and notification
                // handling and the fragment's own back handling still apply.
                if (backStackCount > 1) {
                    String backStackName = fragmentManager.getBackStackEntryAt(backStackCount - 1).getName();
                    if (backStackName != null && backStackName.equals("file")) {
                        triggerNormalBack = false;
                        try {
                            fragmentManager.popBackStack("file", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } catch (IllegalStateException ex) {
                            // If popping throws IllegalStateException, App.restart is called
                            // instead of letting the exception escape.
                            App.restart();
                        }
                    }
                }

                if (triggerNormalBack) onBackPressed();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);
        // The drawer stays locked closed until backend data is available. The already-loaded
        // branch below, or onLoadComplete, unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setHomeButtonEnabled(true);

        tabLayout = (CustomTabLayout) findViewById(com.mobile9.market.ggs.R.id.tab_strip);
        container = findViewById(R.id.container);
        bannerAdContainer = (ViewGroup) findViewById(com.mobile9.market.ggs.R.id.banner_ad);
        fragmentManager = getSupportFragmentManager();
        menuFragment = (MenuFragment) fragmentManager.findFragmentById(com.mobile9.market.ggs.R.id.menu);
        fragmentManager.addOnBackStackChangedListener(this);

        // The receiver is registered before any page is opened, so a tab broadcast from
        // handlePushNotification during this create can reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(redirectReceiver, new IntentFilter("redirect_earning_tabl"));

        if (savedInstanceState == null) {
            // With backend data already in memory, the splash is skipped. The intent is handled
            // right away, and the section pager is shown when the intent opens no page.
            if (LinksBackend.isLoaded()) {
                // App was started when there are still linksbackend data in memory.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                menuFragment.refreshMenu();
                Intent intent = getIntent();
                // Marks this launch so onBackPressed can tell a page opened from a link or
                // notification at start-up.
                intent.putExtra("has_launched", true);
                if (!handleIntent(intent)) {
                    try {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, new SectionPagerFragment());
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onCreate_1");
                    }
                }
            } else {
                // Without backend data the splash fragment is shown. The next page is chosen in
                // onLoadComplete, which is reached through LinksBackend.listener.
                try {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.container, new SplashFragment());
                    transaction.commit();
                } catch (IllegalStateException e) {
                    com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onCreate_2");
                }
            }
        }

        Ad.loadFbInterstitial();
    }

    /**
     * All teardown is skipped when the activity is being recreated for a configuration change.
     * When App.restarting is set, the flag is consumed and shared state is kept. Otherwise audio,
     * premium, member and backend data, the HTTP client and ads are reset, and ClearService is
     * started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!isChangingConfigurations()) {
            // video_ad_watched is removed on every destroy that is not a configuration change,
            // restarts included.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("video_ad_watched").apply();
            if (App.restarting) {
                App.restarting = false;
            } else {
                // The download notification is left in place while downloads are still active.
                if (!Downloader.hasActiveDownloads()) {
                    Downloader.cancelNotification();
                }
                AudioPlayer.release();
                Premium.reset();
                LinksBackend.reset();
                MemberBackend.reset();
                Http.resetClient();
                Ad.destroyAds();
                ClearService.start(App.instance, new Intent());
            }
            drawerListeners = null;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(redirectReceiver);
        }
    }

    /**
     * Routes intents delivered to the running activity: download progress notifications first,
     * then push notifications, and otherwise any link through handleViewIntent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("from_progress_notif", false)) {
            // A download notification was clicked.
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);
            String fileInfo = intent.getStringExtra("notif_file_info");
            if (fileInfo != null) {
                File file = App.getGson().fromJson(fileInfo, File.class);
                // A file page for the notified file is pushed under "file" unless the container
                // already shows an IconFragment, or a FileFragment whose file has the same
                // getFileId.
                boolean lookIntoFile = true;
                if (fragment instanceof FileFragment) {
                    File prevFile = ((FileFragment) fragment).file;
                    String prevId = prevFile != null ? prevFile.getFileId() : "";
                    if (prevId.equals(file.getFileId()))
                        lookIntoFile = false;
                } else if (fragment instanceof IconFragment) {
                    lookIntoFile = false;
                }
                if (lookIntoFile) {
                    Bundle args = new Bundle();
                    args.putString("file_info", fileInfo);
                    args.putBoolean("from_notif", true);
                    try {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, FileFragment.newInstance(args), null);
                        transaction.addToBackStack("file");
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onNewIntent_1");
                    }
                }
            } else if (!(fragment instanceof DownloadFragment)) {
                try {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.container, DownloadFragment.newInstance(), null);
                    transaction.addToBackStack((String) null);
                    transaction.commit();
                } catch (IllegalStateException e) {
                    com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onNewIntent_2");
                }
            }
        } else if (intent.getBooleanExtra("from_push_notif", false)) {
            handlePushNotification(intent);
        } else {
            handleViewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(this);
        int currVersion = Build.VERSION.SDK_INT;
        if (currVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AppEventsLogger.deactivateApp(this);
        }
        // The backend listener is cleared while paused and set again in onStart and onResume, so
        // that the activity does not receive load callbacks while it is stopped.
        LinksBackend.listener = null;
        // The saved update response is dropped and migration is disallowed while paused. onResume
        // sets migrateAllowed again before it starts a new update check.
        Update.clearSavedResponse(this);
        Update.migrateAllowed = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onBackStackChanged otherwise runs only when the stack changes, so it is called here to
        // set the drawer or up arrow for the fragments present after creation.
        onBackStackChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reattaches this activity as the backend listener and clears stateSaved so fragment commits
     * are allowed again. It then replays any deferred onLoadComplete and starts an update check.
     */
    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(this);
        LinksBackend.listener = this;
        stateSaved = false;

        // Run the load completion that was deferred while the state was saved.
        if (resumePending) {
            // resumePending is cleared before the call because onLoadComplete returns early while
            // it is set.
            resumePending = false;
            onLoadComplete();
        }

        Update.CheckListener listener = new Update.CheckListener() {};
        Update.migrateAllowed = true;
        // executeOnExecutor needs API level 11. Older devices fall back to execute.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new Update.CheckTask(this, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new Update.CheckTask(this, listener).execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume, onLoadComplete defers itself instead of committing fragments.
        stateSaved = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        LinksBackend.listener = this;
    }

    @Override
    public void onStop() {
        super.onStop();
        Update.clearSavedResponse(this);
    }

    /**
     * Removes a listener by the same hashCode key that addDrawerListener used. It does nothing
     * before any listener has been added or after onDestroy has cleared the map.
     */
    public void removeDrawerListener(DrawerLayout.DrawerListener listener) {
        if (drawerListeners != null) {
            drawerListeners.remove(listener.hashCode());
        }
    }

    /**
     * Opens a file page from an intent's data URI, using the query parameters referrer, fid, asf
     * and op. It returns true only when a file page was requested. The URI is cleared from the
     * intent first, so the same link is not handled again by a later call.
     */
    public final boolean handleViewIntent(Intent intent) {
        Uri uri = intent.getData();

        // If the activity was launched from a link, open that file.
        if (uri != null) {
            String asfId = null;
            intent.setData(null);
            String referrer = null;
            try {
                // getQueryParameter throws UnsupportedOperationException for a URI that is not
                // hierarchical, and each parameter is then treated as absent.
                referrer = uri.getQueryParameter("referrer");
            } catch (UnsupportedOperationException ignored) {
            }

            // A referrer is logged as a campaign_details event even when the link names no file.
            if (referrer != null) {
                Bundle params = com.android.tools.r8.Utils2.bundleOf("campaign", referrer);
                ScreenSize.analytics.logEvent("campaign_details", params);
            }

            String fileId = null;
            try {
                fileId = uri.getQueryParameter("fid");
            } catch (UnsupportedOperationException ignored) {
            }

            try {
                asfId = uri.getQueryParameter("asf");
            } catch (UnsupportedOperationException ignored) {
            }

            boolean autoDownload = false;
            try {
                String op = uri.getQueryParameter("op");
                if (op != null) {
                    // Only the op value "dl" turns on automatic download.
                    autoDownload = op.equals("dl");
                }
            } catch (UnsupportedOperationException ignored) {
            }

            if (fileId != null || asfId != null) {
                File file = new File();
                // asf takes precedence over fid, and asf alone sets only asf_id. A fid that is not
                // an integer is kept as manga_id. For example, fid=42 sets id 42, while fid=abc
                // sets manga_id "abc".
                if (asfId != null) {
                    file.asf_id = asfId;
                } else {
                    try {
                        file.id = Integer.parseInt(fileId);
                    } catch (NumberFormatException e) {
                        file.manga_id = fileId;
                    }
                }
                Bundle args = new Bundle();
                // from_intent_filter lets onBackPressed send the user back to the section pager
                // from this page.
                args.putBoolean("from_intent_filter", true);
                if (autoDownload) {
                    args.putBoolean("auto_download", true);
                }
                // Passing true routes straight to openFilePage and skips the premium check in
                // handleFileClick.
                handleFileClick(file, args, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Acts on one payload per call, checked in the order tab, collection_info, file_info. A tab is
     * forwarded as a local broadcast to redirectReceiver and does not count as launched. A
     * collection or file opens a pushed page and makes the method return true. In every case the
     * notification id is stored and PushNotification.ClickTask is started.
     */
    public final boolean handlePushNotification(Intent intent) {
        // The marker is removed first, so a later handleIntent call on the same intent does not
        // treat it as a push again.
        intent.removeExtra("from_push_notif");
        boolean launched = false;

        if (intent.hasExtra("tab")) {
            String tab = intent.getStringExtra("tab");
            String direct = "redirect_earning_tabl";
            Intent tabIntent = new Intent(direct);
            tabIntent.putExtra("redirect_tab", tab);
            LocalBroadcastManager.getInstance(this).sendBroadcast(tabIntent);
        } else if (intent.hasExtra("collection_info")) {
            String data = intent.getStringExtra("collection_info");
            // Each payload extra is removed after reading, so the page is not reopened from the
            // same intent.
            intent.removeExtra("collection_info");
            openCollectionPage(App.getGson().fromJson(data, mobile9.backend.model.Collection.class), true);
            launched = true;
        } else if (intent.hasExtra("file_info")) {
            String data = intent.getStringExtra("file_info");
            intent.removeExtra("file_info");
            handleFileClick(App.getGson().fromJson(data, File.class), null, true);
            launched = true;
        }

        if (launched) {
            // The launch event is logged only when a page was opened, tagged with the
            // notification's channel.
            ScreenSize.logEvent("launch", "launch_from_notif", intent.getStringExtra("notif_channel"));
        }

        String notificationId = intent.getStringExtra("one_signal_notification_id");
        intent.removeExtra("one_signal_notification_id");

        PushNotification.ClickTask task = new PushNotification.ClickTask();
        // The id is placed in the static pendingNotificationId before the task starts.
        PushNotification.pendingNotificationId = notificationId;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

        return launched;
    }

    /**
     * Tries push handling first, then the data URI. A push that only switches tabs returns false,
     * so a URI on the same intent is still handled.
     */
    public final boolean handleIntent(Intent intent) {
        boolean handled = false;
        if (intent.getBooleanExtra("from_push_notif", false)) {
            handled = handlePushNotification(intent);
        }
        if (!handled) {
            handled = handleViewIntent(intent);
        }
        return handled;
    }

    /**
     * Called by LinksBackend when its data is ready, and by onResume to replay a deferred call.
     * The drawer is unlocked and the menu refreshed on every call, before the deferral check.
     */
    @Override
    public void onLoadComplete() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        menuFragment.refreshMenu();

        if (stateSaved) {
            // Need to delay calling onLoadComplete until onResume.
            resumePending = true;
            return;
        } else if (resumePending) {
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A from_hydra extra holds a package name. Confirming the dialog opens the system
            // uninstall screen for "package:" followed by that name. The dialog does not stop the
            // steps below.
            String hydra = intent.getStringExtra("from_hydra");
            if (hydra != null) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(com.mobile9.market.ggs.R.string.have_upgraded_deco_uninstall))
                        .setPositiveButton(com.mobile9.market.ggs.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_DELETE);
                                String pkgString = com.android.tools.r8.Utils2.startBuilder("package:").append(hydra).toString();
                                intent.setData(Uri.parse(pkgString));
                                startActivity(intent);
                            }
                        }).show();
            }
        }

        // When Update.handle reports it has taken over, nothing else is opened. Showing the update
        // hides the tabs, toolbar and app bar and locks the drawer closed, and declining the
        // update finishes the activity.
        if (Update.handle(this, fragmentManager, new Update.HandleListener() {
            @Override
            public void onUpdateShown() {
                tabLayout.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                appBarLayout.setVisibility(View.GONE);
                drawerLayout.closeDrawers();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onUpdateDeclined() {
                finish();
            }
        })) return;

        // Handle intent.
        // If handled do not do anything else (i.e. open main).
        if (handleIntent(getIntent())) return;

        // Install referrer data, when present, opens its file "f" as a pushed file page, with its
        // "download" value as the auto_download flag.
        Map<String, Object> refFileData = InstallBroadcastReceiver.getReferrerParams(this);
        if (refFileData != null) {
            Bundle args = new Bundle();
            args.putBoolean("auto_download", (Boolean) refFileData.get("download"));
            openFilePage((File) refFileData.get("f"), args, true);
            return;
        }

        LandingContent landingContent = null;
        if (LinksBackend.response != null) {
            landingContent = LinksBackend.response.content;
        }

        // The landing type string is mapped to a case number. An unknown type leaves -1, matches
        // no case, and falls through to the section pager.
        if (landingContent != null && landingContent.type != null) {
            int type = -1;
            switch (landingContent.type) {
                case "file":
                    type = 0;
                    break;
                case "folder":
                    type = 1;
                    break;
                case "category":
                    type = 2;
                    break;
                case "collection":
                    type = 3;
                    break;
                case "topic":
                    type = 4;
                    break;
            }

            switch (type) {
                case 0:
                    // The landing ids, family, name and link are copied into a new File. The page
                    // replaces the container without a back stack entry, since it is the first
                    // page.
                    File file = new File();
                    file.id = landingContent.id;
                    file.app_id = landingContent.app_id;
                    file.manga_id = landingContent.manga_id;
                    file.asf_id = landingContent.asf_id;
                    file.lbf_id = landingContent.lbf_id;
                    file.gif_id = landingContent.gif_id;
                    file.family = landingContent.family;
                    file.name = landingContent.name;
                    file.links = new FileLinks();
                    file.links.file = landingContent.link;
                    openFilePage(file, null, false);
                    return;
                case 1:
                    // Open folder page.
                    Filter folderFilter = new Folder();
                    folderFilter.id = String.valueOf(landingContent.id);
                    folderFilter.name = landingContent.name;
                    folderFilter.links = landingContent.links;
                    String family2 = landingContent.family;
                    Bundle folderArgs = new Bundle();
                    folderArgs.putString("family_id", family2);
                    folderArgs.putString("filter_type", "folders");
                    com.android.tools.r8.Utils2.putJsonBundle(folderFilter, Folder.class, folderArgs, "filter_info");
                    folderArgs.putBoolean("has_pager", true);
                    // Built the same way as onFolderSelected, except that no back stack entry is
                    // added.
                    FragmentTransaction folderTransaction = fragmentManager.beginTransaction();
                    folderTransaction.replace(R.id.container, GalleryPagerFragment.newInstance(folderArgs), null);
                    try {
                        folderTransaction.commit();
                    } catch (IllegalStateException e) {
                        com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.openFolderPage");
                    }
                    return;
                case 2:
                    // With id 0, the gallery pager gets only the family and links_info, with no
                    // filter. Any other id becomes a Category filter opened through
                    // openCategoryPage.
                    if (landingContent.id == 0) {
                        // Open category page.
                        Bundle args = new Bundle();
                        args.putString("family_id", landingContent.family);
                        args.putString("links_info", App.getGson().toJson(landingContent.links, CategoryLinks.class));
                        args.putBoolean("has_pager", true);
                        try {
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args), null);
                            transaction.commit();
                        } catch (IllegalStateException e) {
                            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onSplashComplete_1");
                        }
                    } else {
                        // Open category page.
                        Category category = new Category();
                        category.id = String.valueOf(landingContent.id);
                        category.name = landingContent.name;
                        category.links = landingContent.links;
                        openCategoryPage(landingContent.family, category, false);
                    }
                    return;
                case 3:
                    mobile9.backend.model.Collection collection = new mobile9.backend.model.Collection();
                    collection.id = landingContent.id;
                    collection.name = landingContent.name;
                    collection.family = landingContent.family;
                    collection.link = landingContent.link;
                    openCollectionPage(collection, false);
                    return;
                case 4:
                    TagResult topic = new TagResult();
                    topic.tag = landingContent.topic;
                    topic.link = landingContent.link;
                    // openTopicPage commits nothing when both the landing family and section are
                    // null, and this case returns either way.
                    openTopicPage(topic, landingContent.family, landingContent.section, false);
                    return;
            }
        }

        try {
            // Default first page. The pager is given this activity as its listener directly,
            // unlike the other places that create a section pager.
            SectionPagerFragment sectionPager = new SectionPagerFragment();
            sectionPager.listener = this;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, sectionPager, null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onSplashComplete_2");
        }
    }

    /**
     * Finds the first SectionPagerFragment among the added fragments. A resumed pager is refreshed
     * on the UI thread now; otherwise only its adapterStale flag is set.
     */
    @Override
    public void onApkVersionChanged() {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof SectionPagerFragment) {
                    SectionPagerFragment sectionPager = (SectionPagerFragment) fragment;
                    if (sectionPager.resumed) {
                        sectionPager.getActivity().runOnUiThread(new SectionPagerFragment$2(sectionPager));
                    } else {
                        sectionPager.adapterStale = true;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles drawer menu picks. Home clears the whole back stack and shows a new section pager
     * unless one is already in the container. Downloads and achievement do the same with their own
     * pages, but only when isMain is false. The drawer is closed in every case.
     */
    @Override
    public void onMenuItemSelected(String id, boolean isMain) {
        if (id.equals("home")) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null && fragment instanceof SectionPagerFragment) {
                // nothing.
            } else {
                // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE empties the stack, so
                // the new page has no earlier pages beneath it.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                try {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.container, new SectionPagerFragment(), null);
                    transaction.commit();
                } catch (IllegalStateException e) {
                    com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onDrawerMenuClick_1");
                }
            }
        } else {
            if (!isMain) {
                if (id.equals("downloads")) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    try {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, DownloadFragment.newInstance(), null);
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onDrawerMenuClick_2");
                    }
                } else if (id.equals("achievement")) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    try {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, AchievementFragment.newInstance(), null);
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onDrawerMenuClick_3");
                    }
                }
            }
        }
        drawerLayout.closeDrawers();
    }

    @Override
    public void onFileSelected(File file) {
        handleFileClick(file, null, false);
    }

    @Override
    public void onRefreshRequested() {
        // A refresh request only opens the start drawer, where the menu is.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Pushes the sticker page with the file serialized under file_info. onPremiumRequested and
     * onFileSaveRequested below follow the same pattern, for the audiobook and icon pages.
     */
    @Override
    public void onShareRequested(File file) {
        Bundle args = new Bundle();
        com.android.tools.r8.Utils2.putJsonBundle(file, File.class, args, "file_info");
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            StickerFragment stickerFragment = new StickerFragment();
            stickerFragment.setArguments(args);
            transaction.replace(R.id.container, stickerFragment, null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onSendStickers");
        }
    }

    @Override
    public void onPremiumRequested(File file) {
        Bundle args = new Bundle();
        com.android.tools.r8.Utils2.putJsonBundle(file, File.class, args, "file_info");
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            AudiobookFragment audiobookFragment = new AudiobookFragment();
            audiobookFragment.setArguments(args);
            transaction.replace(R.id.container, audiobookFragment, null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onOpenAudiobooks");
        }
    }

    @Override
    public void onFileSaveRequested(File file) {
        Bundle args = new Bundle();
        com.android.tools.r8.Utils2.putJsonBundle(file, File.class, args, "file_info");
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            IconFragment iconFragment = new IconFragment();
            iconFragment.setArguments(args);
            transaction.replace(R.id.container, iconFragment, null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onSetIcons");
        }
    }

    /**
     * Once sections load, an install from neither of the two listed installer packages scans for
     * an APK to auto-open, after asking for storage write permission. An install from one of those
     * packages skips the scan.
     */
    @Override
    public void onSectionsLoaded() {
        Context context = getApplicationContext();
        List<String> installers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        // getInstallerPackageName returns null when no installer is recorded, and that case counts
        // as not from a listed installer.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        boolean isFromPlayStore = installer != null && installers.contains(installer);

        // When requestPermission returns true the scan runs at once. The onGranted callback also
        // runs it.
        if (!isFromPlayStore && permissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                String.format(ScreenSize.getString(com.mobile9.market.ggs.R.string.storage_content_permission_message), ScreenSize.getString(R.string.app_name)),
                new PermissionsHandler.Callback() {
                    @Override
                    public void onGranted() {
                        openAutoDownloadFile();
                    }
                })) {
            openAutoDownloadFile();
        }
    }

    @Override
    public void onCategorySelected(String family, Category category) {
        // Category and collection selections from the different fragment interfaces all push a
        // page through openCategoryPage or openCollectionPage.
        openCategoryPage(family, category, true);
    }

    @Override
    public void onCollectionSelected(GalleryCollection collection) {
        openCollectionPage(collection, true);
    }

    @Override
    public void openCollection(mobile9.backend.model.Collection collection) {
        openCollectionPage(collection, true);
    }

    @Override
    public void onCategorySelected2(String family, Category category) {
        openCategoryPage(family, category, true);
    }

    /**
     * Opens the family's gallery pager with a sort order and no filter, pushed on the back stack.
     */
    @Override
    public void onFilterSelected(String family, int sorting) {
        Bundle args = new Bundle();
        args.putString("family_id", family);
        args.putInt("sort_type", sorting);
        args.putBoolean("has_pager", true);
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args), null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onFamilyClick");
        }
    }

    @Override
    public void onFilterSelected(String family, Filter filter, String filterType, Filter prevFilter) {
        Bundle args = new Bundle();
        args.putString("family_id", family);
        args.putString("filter_type", filterType);
        com.android.tools.r8.Utils2.putJsonBundle(filter, Filter.class, args, "filter_info");

        // The previous filter is added as parent_filter_info only when given; otherwise the key is
        // absent from the arguments.
        if (prevFilter != null)
            com.android.tools.r8.Utils2.putJsonBundle(prevFilter, Filter.class, args, "parent_filter_info");
        args.putBoolean("has_pager", true);
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args), null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onFilterClick");
        }
    }

    /**
     * Gallery files open in PreviewActivity with their list position, not in a fragment.
     */
    @Override
    public void onFileClick(GalleryFile file, int position) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("file_info", App.getGson().toJson(file, GalleryFile.class));
        startActivity(intent);
    }

    @Override
    public void onFileClick(File file) {
        // Passing false here makes handleFileClick run the premium check before the page opens.
        handleFileClick(file, null, false);
    }

    @Override
    public void onMangaSelected(MangaFolder folder) {
        openMangaPage(folder);
    }

    /**
     * Builds a Folder filter from the folder's id, converted to a string, and its name and links,
     * then pushes a folder-filtered gallery pager.
     */
    @Override
    public void onFolderSelected(GalleryFolder folder) {
        Bundle args = new Bundle();
        args.putString("family_id", folder.family);
        args.putString("filter_type", "folders");
        Filter info = new Folder();
        info.id = String.valueOf(folder.id);
        info.name = folder.name;
        info.links = folder.links;
        com.android.tools.r8.Utils2.putJsonBundle(info, Folder.class, args, "filter_info");
        args.putBoolean("has_pager", true);
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args), null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onFolderClick");
        }
    }

    @Override
    public void onSuggestionSelected(GallerySuggestion suggestion) {
        com.android.tools.r8.Utils2.startBuilder("gallery:").append(suggestion.gallery).toString();
        Bundle args = new Bundle();
        args.putBoolean("has_pager", true);
        args.putString("family_id", suggestion.family);
        args.putInt("sort_type", suggestion.sorting);

        // The gallery type decides the extra arguments. Category and folder become a filter_info
        // of that type, and category also sets filter_name. Family adds only links_info. Any other
        // value opens the pager with just the family and sort type.
        switch (suggestion.gallery) {
            case "category":
                Filter category = new Category();
                category.id = String.valueOf(suggestion.id);
                category.name = suggestion.name;
                category.links = suggestion.links;
                com.android.tools.r8.Utils2.putJsonBundle(category, Category.class, args, "filter_info");
                args.putString("filter_type", "categories");
                args.putString("filter_name", suggestion.name);
                break;
            case "folder":
                Filter folder = new Folder();
                folder.id = String.valueOf(suggestion.id);
                folder.name = suggestion.name;
                folder.links = suggestion.links;
                com.android.tools.r8.Utils2.putJsonBundle(folder, Folder.class, args, "filter_info");
                args.putString("filter_type", "folders");
                break;
            case "family":
                args.putString("links_info", App.getGson().toJson(suggestion.links, CategoryLinks.class));
                break;
        }

        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args), null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onSuggestionClick");
        }
    }

    @Override
    public void onTopicSelected(Topic topic, String tab, String section) {
        // The tab passed in becomes the TagResult tag. The page is a GalleryFragment, not the
        // TopicFragment that openTopicPage uses.
        Bundle args = new Bundle();
        args.putString("family_id", topic.family);
        args.putString("filter_name", topic.name);
        args.putString("section_id", section);
        TagResult topicResult = new TagResult();
        topicResult.tag = tab;
        topicResult.link = topic.link;
        com.android.tools.r8.Utils2.putJsonBundle(topicResult, TagResult.class, args, "topic_info");

        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, GalleryFragment.newInstance(args), null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onTopicClick");
        }
    }

    @Override
    public void onMangaFolderSelected(MangaFolder folder) {
        openMangaPage(folder);
    }

    @Override
    public void openFile(GalleryFile file) {
        final GalleryFile galleryFile = file;
        // When an interstitial is shown, the video page opens only after it is dismissed. When no
        // ad is shown, it opens at once.
        boolean adShown = Ad.showMopubInterstitial(false, new Ad.InterstitialListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismissed() {
                openVideoPage(galleryFile);
            }
        });

        if (!adShown) {
            openVideoPage(galleryFile);
        }
    }

    @Override
    public void onDownloadRequested(File file) {
        handleFileClick(file, null, false);
    }

    @Override
    public void openMangaChapter(GalleryFile file, MangaChapter chapter) {
        // The chapter travels as JSON under chapter_info, next to the manga id and name taken from
        // the gallery file.
        Intent intent = new Intent(this, MangaActivity.class);
        intent.putExtra("manga_id", file.manga_id);
        intent.putExtra("manga_name", file.name);
        intent.putExtra("chapter_info", App.getGson().toJson(chapter, MangaChapter.class));
        startActivity(intent);
    }

    @Override
    public void onTagSubmitted(TagResult tag, String section, String orderBy) {
        // The arguments land in openTopicPage's family and section slots, so section becomes
        // family_id and orderBy becomes section_id. The page is pushed on the back stack.
        openTopicPage(tag, section, orderBy, true);
    }

    @Override
    public void onFamilySelected(String family) {
        // Pushes a DownloadFragment limited to one family through family_id.
        Bundle args = com.android.tools.r8.Utils2.bundleOf("family_id", family);
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            DownloadFragment downloadFragment = new DownloadFragment();
            downloadFragment.setArguments(args);
            transaction.replace(R.id.container, downloadFragment, null);
            transaction.addToBackStack((String) null);
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.onDownloadFamilyClick");
        }
    }

    @Override
    public void onSearchAction(String path, int fileType, String thumb, String fileId, String family) {
        // Shows SendDialog with the path, type, thumbnail, id and family. The container and back
        // stack are left unchanged.
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("file_type", fileType);
        args.putString("thumb", thumb);
        args.putString("file_id", fileId);
        args.putString("family_id", family);
        SendDialog dialog = new SendDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Shared entry point for opening a file from lists, links and notifications. addToBackStack
     * also decides whether the premium check runs.
     */
    public final void handleFileClick(File file, Bundle args, boolean addToBackStack) {

        // Torvito files open their link in an outside viewer and never reach the file page.
        // Without a network connection, only a toast is shown.
        if (file.isTorvito()){

            if(ScreenSize.isNetworkConnected()) {
                FileLinks fileInfo = file.links;
                // A file with no link opens nothing, and no message is shown.
                if (fileInfo != null && fileInfo.file != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileInfo.file));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }else{
                Toast.makeText(this, com.mobile9.market.ggs.R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Callers that push on the back stack open the page directly. All others go through
        // Premium.checkPremiumFile, and the page is pushed only when the callback reports success
        // or insufficient; any other result opens nothing.
        if (addToBackStack) {
            openFilePage(file, args, true);
        } else {
            // Check if file is premium.
            Premium.checkPremiumFile(this, file, new Premium.Callback() {
                @Override
                public void onResult(boolean success, boolean insufficient, boolean purchased) {
                    if (success || insufficient)
                        openFileOf(MainActivity.this, file, args);
                }
            });
        }
    }

    /**
     * Writes the serialized file into args under file_info, creating args when null, so a caller's
     * own bundle gains this key. The page is pushed under "file" only when addToBackStack is true.
     */
    public final void openFilePage(File file, Bundle args, boolean addToBackStack) {
        if (args == null) {
            args = new Bundle();
        }

        if (file instanceof GalleryFile) {
            com.android.tools.r8.Utils2.putJsonBundle(file, GalleryFile.class, args, "file_info");
        } else {
            com.android.tools.r8.Utils2.putJsonBundle(file, File.class, args, "file_info");
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, FileFragment.newInstance(args), null);
        if (addToBackStack) {
            transaction.addToBackStack("file");
        }

        // Only the commit is guarded here. The transaction is built outside the try, as in
        // openCollectionPage and openCategoryPage.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.handleOpenFilePage");
        }
    }

    /**
     * Opens a collection's gallery page. Landing content passes false for addToStack, while
     * selections and notifications pass true.
     */
    public final void openCollectionPage(mobile9.backend.model.Collection collection, boolean addToStack) {
        Bundle args = new Bundle();
        com.android.tools.r8.Utils2.putJsonBundle(collection, mobile9.backend.model.Collection.class, args, "collection_info");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, GalleryFragment.newInstance(args), null);
        if (addToStack)
            transaction.addToBackStack((String) null);
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.openCollectionPage");
        }
    }

    /**
     * Manga folders open in FileFragment under manga_folder, and this method always pushes them as
     * "file", like file pages, so the up button pops them the same way.
     */
    public final void openMangaPage(MangaFolder mangaFolder) {
        Bundle args = new Bundle();
        com.android.tools.r8.Utils2.putJsonBundle(mangaFolder, MangaFolder.class, args, "manga_folder");
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, FileFragment.newInstance(args), null);
            transaction.addToBackStack("file");
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.openMangaPage");
        }
    }

    /**
     * Opens a category-filtered gallery pager for the family, with the category serialized under
     * filter_info.
     */
    public final void openCategoryPage(String family, Category category, boolean addToStack) {
        Bundle args = new Bundle();
        args.putString("family_id", family);
        args.putString("filter_type", "categories");
        com.android.tools.r8.Utils2.putJsonBundle(category, Category.class, args, "filter_info");
        args.putBoolean("has_pager", true);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args), null);
        if (addToStack) {
            transaction.addToBackStack((String) null);
        }
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.openCategoryPage");
        }
    }

    public final void openTopicPage(TagResult topic, String family, String section, boolean addToStack) {
        // Nothing is opened when both family and section are null.
        if (family != null || section != null) {
            Bundle args = new Bundle();
            com.android.tools.r8.Utils2.putJsonBundle(topic, TagResult.class, args, "topic_info");
            args.putString("family_id", family);
            args.putString("section_id", section);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment topicFragment = new TopicFragment();
            topicFragment.setArguments(args);
            transaction.replace(R.id.container, topicFragment, null);
            if (addToStack) {
                transaction.addToBackStack((String) null);
            }
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                com.android.tools.r8.Utils2.logIllegalState(e, "illegal_state_exception", "MainActivity.openTopicPage");
            }
        }
    }

    public final void openVideoPage(GalleryFile file) {
        Intent videoIntent = new Intent(MainActivity.this, VideoActivity.class);
        // VideoActivity receives the file as JSON under file_info.
        videoIntent.putExtra("file_info", App.getGson().toJson(file, File.class));
        startActivity(videoIntent);
    }

    /**
     * Static accessors let other classes reach this activity's views, drawer state and page
     * openers. triggerAutoDownload, openFileOf and openVideoOf forward to instance methods, and
     * openFileOf always pushes the file page on the back stack.
     */
    public static Map drawerListenersOf(MainActivity activity) {
        return activity.drawerListeners;
    }

    public static ActionBarDrawerToggle drawerToggleOf(MainActivity activity) {
        return activity.drawerToggle;
    }

    public static MenuFragment menuFragmentOf(MainActivity activity) {
        return activity.menuFragment;
    }

    public static FragmentManager fragmentManagerOf(MainActivity activity) {
        return activity.fragmentManager;
    }

    public static void triggerAutoDownload(MainActivity activity) {
        activity.openAutoDownloadFile();
    }

    public static void openFileOf(MainActivity activity, File file, Bundle bundle) {
        activity.openFilePage(file, bundle, true);
    }

    public static void openVideoOf(MainActivity activity, GalleryFile file) {
        activity.openVideoPage(file);
    }

    public static CustomTabLayout tabLayoutOf(MainActivity activity) {
        return activity.tabLayout;
    }

    public static Toolbar toolbarOf(MainActivity activity) {
        return activity.toolbar;
    }

    public static AppBarLayout appBarLayoutOf(MainActivity activity) {
        return activity.appBarLayout;
    }

    public static DrawerLayout drawerLayoutOf(MainActivity activity) {
        return activity.drawerLayout;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public CustomTabLayout getTabLayout() {
        return tabLayout;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        // The map is created on first use. Because listeners are keyed by hashCode, re-adding the
        // same listener replaces its entry, and two distinct listeners with equal hash codes keep
        // only the later one.
        if (drawerListeners == null) {
            drawerListeners = new HashMap<>();
        }
        drawerListeners.put(listener.hashCode(), listener);
    }

    /**
     * Adds a 50-dp-high banner to bannerAdContainer when the container exists, the activity held
     * by Ad is not finishing and a primary app id is configured. Each call creates a new AdView,
     * stores it in Ad.bannerView and gives its listener the list container.
     */
    public void loadBannerAd() {
        final View listContainer = container;
        final ViewGroup adContainer = this.bannerAdContainer;
        if (adContainer == null || adContainer.getContext() == null) return;
        if (Ad.activity != null && !Ad.activity.isFinishing() && !Config.facebookAppIdPrimary.isEmpty()) {
            Ad.bannerView = new AdView(Ad.activity, Config.facebookAppIdPrimary, AdSize.BANNER_HEIGHT_50);
            Ad.bannerView.setAdListener(new Ad$1(listContainer));
            adContainer.addView(Ad.bannerView);
            Ad.bannerView.loadAd();
        }
    }
}
