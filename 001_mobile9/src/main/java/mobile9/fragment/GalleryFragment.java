/*
 * Shows a paged grid of gallery files for a topic, a collection, a filter or a plain family
 * listing with a sort type. It also sets up the toolbar, search menu and screen tracking when it
 * is not inside a pager. onCreate parses the arguments and builds three per-instance worker keys.
 * onActivityCreated reuses or creates the backend and adapter stored in the BackgroundWorker under
 * those keys and binds a 6-span grid. startLoading and loadMore submit the itemsKey task, whose
 * background step loads a chart or a backend page into the adapter. onBackgroundTaskCompleted then
 * shows the list, an empty state or an error, and passes results for other keys to
 * SearchableFragment.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.GalleryAdapter;
import mobile9.adapter.layout.GallerySpanSizeLookup;
import mobile9.adapter.model.ErrorItem;
import mobile9.backend.ChartBackend;
import mobile9.backend.GalleryBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.Filter;
import mobile9.backend.model.Response;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;

public class GalleryFragment extends SearchableFragment implements BackgroundWorker.Callbacks, GalleryAdapter.Listener, View.OnClickListener, Premium.FamilyFilterListener {

    public Listener listener;
    public Filter filter;
    public Collection collection;
    public String familyId;
    public TagResult topic;
    public String filterType;
    public String filterName;
    public String sectionId;
    /**
     * Read with a default of -1. Values 1, 2 and 3 pick the popular, newest and featured category
     * link; any other value sends no link.
     */
    public int sortType;
    /**
     * When true, the fragment skips menu inflation, the toolbar and tracking in onResume, and the
     * audio listener in onStart, and it does not pass its familyId to the superclass.
     */
    public boolean hasPager;
    public CategoryLinks categoryLinks;

    public GalleryBackend galleryBackend;
    public View loadingView;
    public ProgressBar progressBar;
    public View errorView;
    public TextView errorLabel;
    public Button retryButton;
    public RecyclerView recyclerView;
    public GalleryAdapter adapter;

    /**
     * Set by startLoading and loadMore, and cleared when the itemsKey task completes, whatever the
     * result.
     */
    public boolean loading;
    /**
     * Checked in onStart, where a true value shows the interstitial once and is reset.
     */
    public boolean adPending;

    /**
     * Base keys only; onCreate appends sort type, filter id, topic, family and collection id to
     * each.
     */
    public String backendKey = "gallery_backend";
    public String itemsKey = "gallery_backend.get_items";
    public String adapterKey = "gallery_adapter";

    public BackgroundWorker backgroundWorker;

    /**
     * With null args no arguments are set, so onCreate keeps sortType 0 and the keys get "null"
     * parts, e.g. "gallery_backend.0.null.null.null.null".
     */
    public static GalleryFragment newInstance(Bundle args) {
        GalleryFragment fragment = new GalleryFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onFamilyFilterChanged() {
        // Resets the adapter's paging state so it counts as never loaded, then reloads from the
        // start. The listener is only registered between onStart and onStop.
        adapter.pagesLoaded = 0;
        adapter.seeNewestShown = false;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        startLoading();
    }

    public void loadMore() {
        // The loading flag stops a second "load more" from starting while a page request is still
        // pending. onBackgroundTaskCompleted clears it.
        if (!loading) {
            loading = true;
            Bundle args = new Bundle();
            // loadMore sends mode 4, whereas startLoading sends mode 1; the bundle goes to
            // galleryBackend.loadPage unchanged except for an optional link.
            args.putInt("mode", 4);
            backgroundWorker.executeTask(itemsKey, args, this);
        }
    }

    public void clearAudioListener() {
        AudioPlayer.setListener(null);
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle args) {
        Result result = null;
        if (key.equals(itemsKey)) {
            // A collection whose name equals the YouTube video chart string, ignoring case, loads
            // from ChartBackend instead of the gallery backend.
            if (collection != null && collection.name != null && collection.name.equalsIgnoreCase(ScreenSize.getString(R.string.youtube_video_chart))) {
                result = ChartBackend.getInstance().loadChart(ChartBackend.getYoutubeChartName());
            } else {
                String url = null;
                if (categoryLinks != null) {
                    switch (sortType) {
                        case 1:
                            url = categoryLinks.popular;
                            break;
                        case 2:
                            url = categoryLinks.newest;
                            break;
                        case 3:
                            url = categoryLinks.featured;
                            break;
                    }
                    // The link is only added when the chosen URL is non-empty; otherwise loadPage
                    // gets the args as sent.
                    if (url != null && !url.isEmpty()) {
                        args.putString("link", url);
                    }
                }
                result = galleryBackend.loadPage(args);
            }
            // On success, the Response and its extras go into the adapter from the worker thread.
            // The views are only changed in onBackgroundTaskCompleted.
            if (result != null && result.isSuccess()) {
                Response items = (Response) result.data;
                adapter.setResponse(items, result.extras);
            }
        } else {
            // Any other key is handled by SearchableFragment.
            result = super.executeTaskInBackground(key, args);
        }
        return result;
    }

    public final void showEmptyState() {
        // Topic screens show "no result" and other screens "no file". The retry button is hidden
        // because an empty list is not a failure.
        int msg = topic != null ? R.string.no_result : R.string.no_file;
        errorLabel.setText(msg);
        retryButton.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundWorker = new BackgroundWorker(getActivity());
        galleryBackend = (GalleryBackend) backgroundWorker.get(backendKey);
        if (galleryBackend == null) {
            // When nothing is stored yet, the backend's source is chosen in this order: topic,
            // collection, filter, then a plain family listing with the sort type.
            if (topic != null) {
                galleryBackend = new GalleryBackend(familyId, topic, filter, filterType);
            } else if (collection != null) {
                galleryBackend = new GalleryBackend(collection);
            } else if (filter != null) {
                galleryBackend = new GalleryBackend(familyId, sortType, filter, filterType);
            } else {
                galleryBackend = new GalleryBackend(familyId, sortType, null, null);
            }
            backgroundWorker.put(backendKey, galleryBackend);
        }
        // The adapter is looked up the same way, so a stored adapter keeps its items and page
        // count across view recreation.
        adapter = (GalleryAdapter) backgroundWorker.get(adapterKey);
        if (adapter == null) {
            adapter = new GalleryAdapter(getActivity(), this, getArguments());
            backgroundWorker.put(adapterKey, adapter);
        }
        // The grid has 6 spans, and GallerySpanSizeLookup sets the span per position. The family
        // is passed to it only on topic screens.
        GridLayoutManager layout = new GridLayoutManager(getContext(), 6);
        String familyId = topic != null ? this.familyId : null;
        layout.setSpanSizeLookup(new GallerySpanSizeLookup(adapter, familyId));
        // recyclerView comes from onCreateView, which runs before onActivityCreated.
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.torvito.sdk.video.R.id.retry) {
            startLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            familyId = args.getString("family_id");

            String topicInfo = args.getString("topic_info");
            if (topicInfo != null) {
                topic = App.getGson().fromJson(topicInfo, TagResult.class);
            }

            sortType = args.getInt("sort_type", -1);

            String filterInfo = args.getString("filter_info");
            if (filterInfo != null) {
                filter = App.getGson().fromJson(filterInfo, Filter.class);
            }

            filterType = args.getString("filter_type");
            filterName = args.getString("filter_name");

            String collectionInfo = args.getString("collection_info");
            if (collectionInfo != null) {
                collection = App.getGson().fromJson(collectionInfo, Collection.class);
                // A collection's own family replaces the family_id argument.
                familyId = collection.family;
            }

            hasPager = args.getBoolean("has_pager", false);
            if (!hasPager) {
                // Only standalone screens give the superclass a family; it feeds the search hint
                // in onCreateOptionsMenu.
                super.familyId = familyId;
            }

            String linksInfo = args.getString("links_info");
            if (linksInfo != null) {
                categoryLinks = App.getGson().fromJson(linksInfo, CategoryLinks.class);
            }

            sectionId = args.getString("section_id");
            if (sectionId != null) {
                super.sectionId = sectionId;
            }
        }
        // Keys are made unique per sort type, filter, topic, family and collection
        String filterId = filter != null ? filter.id : null;
        String collectionId = collection != null ? String.valueOf(collection.id) : null;
        // The topic is formatted with its toString. For example, sort 2 in family "wallpapers"
        // with no filter, topic or collection gives "gallery_backend.2.null.null.wallpapers.null".
        backendKey = String.format("%s.%s.%s.%s.%s.%s", backendKey, String.valueOf(sortType), filterId, topic, familyId, collectionId);
        adapterKey = String.format("%s.%s.%s.%s.%s.%s", adapterKey, String.valueOf(sortType), filterId, topic, familyId, collectionId);
        itemsKey = String.format("%s.%s.%s.%s.%s.%s", itemsKey, String.valueOf(sortType), filterId, topic, familyId, collectionId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (hasPager) {
            return;
        }
        Context context = getContext();
        if (context != null) {
            inflater.inflate(R.menu.menu_main, menu);
            searchItem = menu.findItem(R.id.search);
            if (searchItem == null) {
                return;
            }
            UpdateResponse update = this.update;
            // Search is hidden when there is no update info or when its is_police flag is set.
            boolean hideSearch = update == null || update.is_police;
            if (hideSearch) {
                searchItem.setVisible(false);
                return;
            }
            searchView = (SearchView) searchItem.getActionView();
            if (searchView == null) {
                return;
            }
            SearchView.SearchAutoComplete search = (SearchView.SearchAutoComplete) searchView.findViewById(com.facebook.R.id.search_src_text);
            if (search != null) {
                search.setThreshold(0);
                search.setTextSize(17);
            }
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(this);
            searchView.setOnQueryTextFocusChangeListener(this);
            searchView.setOnSuggestionListener(this);
            // The suggestions adapter starts with no cursor and maps its "title" column to text1.
            suggestionsAdapter = new SimpleCursorAdapter(context, R.layout.item_search, null, new String[]{"title"}, new int[]{android.R.id.text1}, 0);
            searchView.setSuggestionsAdapter(suggestionsAdapter);
            if (super.familyId != null && !super.familyId.isEmpty()) {
                String familyKey = "family_" + super.familyId;
                // The hint uses the lowercased "family_" string resource; for wallpapers, every
                // "hd" in that text is turned back into "HD".
                String family = ScreenSize.getStringByName(familyKey).toLowerCase();
                if (super.familyId.equals("wallpapers")) {
                    family = family.replace("hd", "HD");
                }
                String hint = String.format(getString(R.string.search_family), family);
                searchView.setQueryHint(hint);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        recyclerView = view.findViewById(R.id.list);

        Resources resources = getResources();
        int orientation = resources.getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the list is inset so a screen_width-wide column sits centred. For
            // example, screenHeight 1920 and screen_width 1080 leave 420 on each side, plus
            // list_padding.
            int screenWidth = resources.getDimensionPixelSize(R.dimen.screen_width);
            int leftover = (ScreenSize.screenHeight - screenWidth) / 2;
            int padding = leftover + resources.getDimensionPixelSize(R.dimen.list_padding);
            recyclerView.setPadding(padding, 0, padding, 0);
        }
        loadingView = view.findViewById(R.id.loading);
        progressBar = view.findViewById(com.torvito.sdk.R.id.loading_indicator);
        errorView = view.findViewById(com.torvito.sdk.video.R.id.error);
        errorLabel = view.findViewById(com.torvito.sdk.video.R.id.error_label);
        retryButton = view.findViewById(com.torvito.sdk.video.R.id.retry);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Resetting the page count and items lets a stored adapter start empty if it is
            // reused.
            adapter.pagesLoaded = 0;
            adapter.items.clear();
            adapter.listener = null;
        }
        if (galleryBackend != null) {
            Http.cancelRequests(galleryBackend.buildCacheKey());
            Http.cancelRequests(galleryBackend.buildCacheKey(true));
        }
        if (backgroundWorker != null) {
            // The task is cancelled before the adapter and backend are removed, so a new instance
            // with the same keys builds fresh ones.
            backgroundWorker.cancel(itemsKey);
            backgroundWorker.remove(adapterKey);
            backgroundWorker.remove(backendKey);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);
        Premium.removeFamilyFilterListener(this);
        // The audio listener is cleared on stop and set again in onStart, but only when the
        // screen has no pager. playAudio sets it on demand when it is missing.
        clearAudioListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        if (!hasPager) {
            Toolbar toolbar = activity.getToolbar();
            toolbar.setVisibility(View.VISIBLE);
            activity.getTabLayout().setVisibility(View.GONE);
            activity.getAppBarLayout().setVisibility(View.VISIBLE);

            String familyKey = "family_" + familyId;
            String family = ScreenSize.getStringByName(familyKey);
            String baseUrl = null;
            String title = "";
            // Topic screens use the filter name alone when there is one, otherwise "tag family".
            // Collections use their name, and filters use "name family".
            if (topic != null) {
                if (filterName != null && !filterName.isEmpty()) {
                    title = filterName;
                } else {
                    title = topic.tag;
                    baseUrl = family;
                }
            } else if (collection != null) {
                if (collection.name != null) {
                    title = collection.name;
                }
            } else if (filter != null) {
                family = ScreenSize.getStringByName("family_" + familyId);
                title = String.format("%s %s", filter.name, family);
            }
            // The family part gets a leading space only when it was set, so other titles get no
            // trailing text.
            baseUrl = baseUrl != null ? " " + baseUrl : "";
            toolbar.setTitle(title + baseUrl);

            String screenName = GalleryFragment.class.getSimpleName();
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            // section_id takes precedence over family_id. Topic, collection or folder is then
            // added, and only topic and collection screens add a suffix to the screen name.
            if (sectionId != null && !sectionId.isEmpty()) {
                params.put("section_id", sectionId);
            } else {
                params.put("family_id", familyId);
            }
            String name = "";
            if (topic != null) {
                params.put("topic", topic.tag);
                name = "/topic/";
            } else if (collection != null) {
                params.put("collection_id", String.valueOf(collection.id));
                name = "/collection/";
            } else if (filter != null) {
                params.put("folder_id", filter.id);
            }
            ScreenSize.trackScreen(getActivity(), screenName + name, params);
        }
        // An empty adapter triggers a full load. Otherwise the empty-state test from
        // onBackgroundTaskCompleted is repeated, since a reused adapter may hold no pages.
        if (adapter.items.size() == 0) {
            startLoading();
        } else {
            boolean emptyAll = adapter.pagesLoaded == 0;
            boolean emptyGallery = !adapter.hasMore && !adapter.seeNewestShown;
            if (emptyAll && emptyGallery) {
                showEmptyState();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adPending) {
            adPending = false;
            Ad.showFbInterstitial();
        }
        retryButton.setOnClickListener(this);
        // Registered here and removed in onStop, so family filter changes only reload a started
        // fragment.
        Premium.addFamilyFilterListener(this);
        if (!hasPager) {
            AudioPlayer.setListener(adapter);
        }
    }

    public final void startLoading() {
        // Setting loading also stops loadMore from submitting a page until this request completes.
        loading = true;
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        Bundle args = new Bundle();
        args.putInt("mode", 1);
        backgroundWorker.executeTask(itemsKey, args, this);
    }

    public void playAudio(File file) {
        // The adapter is installed as audio listener only when none is set, as onStop clears it.
        boolean set = AudioPlayer.listener != null;
        if (!set) {
            AudioPlayer.setListener(adapter);
        }
        AudioPlayer.playFile(file);
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if (key.equals(itemsKey)) {
            progressBar.setVisibility(View.GONE);
            if (result.isSuccess()) {
                // The list counts as empty only when no page has loaded, no more pages remain and
                // the see-newest entry is not shown.
                boolean emptyAll = adapter.pagesLoaded == 0;
                boolean emptyGallery = !adapter.hasMore && !adapter.seeNewestShown;
                if (emptyAll && emptyGallery) {
                    showEmptyState();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
            } else if (adapter.items.size() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            } else {
                mobile9.core.Error error = result.error;
                adapter.loading = true;
                int size = adapter.items.size();
                if (size > 0) {
                    // The item before the last is replaced, e.g. index 8 of 10 items, and the
                    // adapter's loading flag is set.
                    adapter.items.set(size - 2, new ErrorItem(error));
                }
                adapter.notifyDataSetChanged();
            }
            // Cleared in all three branches, so loadMore can submit again.
            loading = false;
        } else {
            super.onBackgroundTaskCompleted(key, result);
        }
    }

    public void showCategoryDialog(final List<Category> categories) {
        List<String> categoryNames = new ArrayList<>();
        for (Category ca : categories) {
            categoryNames.add(ca.name);
        }
        // The names keep the list order, so the dialog's index "which" maps straight back to the
        // category.
        String[] array = categoryNames.toArray(new String[categoryNames.size()]);
        DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // listener can be null after onDetach, so a tap then does nothing.
                if (listener != null) {
                    listener.onCategorySelected(familyId, categories.get(which));
                }
            }
        };
        new AlertDialog.Builder(getContext()).setItems(array, onItemClick).show();
    }

    public interface Listener {
        void onCategorySelected(String familyId, Category category);
        void onDownloadRequested(File file);
    }
}
