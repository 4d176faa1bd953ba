/*
 * Shows one section's items in a six-column grid, loaded by a BackgroundWorker task that calls
 * SectionBackend or, for the music section, the music chart, and hands the results to a
 * SectionAdapter. The adapter and backend are stored in the worker under keys suffixed with the
 * section id, and an existing instance is reused. startLoading requests the first page in mode 1,
 * while loadNextPage asks for more in mode 4, guarded by the loading flag.
 * onBackgroundTaskCompleted switches between the list, loading and error views, and for
 * "music_and_videos" chains a second task for the YouTube chart. Items are fetched again when the
 * list is empty or the cached items are older than thirty minutes on resume, when the family
 * filter changes, and on retry.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile9.market.ggs.R;

import java.util.Calendar;
import java.util.LinkedHashMap;

import mobile9.adapter.SectionAdapter;
import mobile9.adapter.layout.SectionSpanSizeLookup;
import mobile9.adapter.model.ErrorItem;
import mobile9.backend.ChartBackend;
import mobile9.backend.LinksBackend;
import mobile9.backend.SectionBackend;
import mobile9.backend.model.Category;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.SectionResponse;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.Ad;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;

public class SectionFragment extends Fragment implements View.OnClickListener,
        BackgroundWorker.Callbacks, SectionAdapter.Listener, Premium.FamilyFilterListener {

    public interface Listener {
        void onCategorySelected2(String sectionId, Category category);
        void onFileSelected(File file);
        void onFolderSelected(GalleryFolder folder);
        void onFilterSelected(String sectionId, int filter);
        void openCollection(Collection collection);
    }

    public RecyclerView list;
    public SectionAdapter adapter;
    public Listener listener;

    /**
     * Saved in onSaveInstanceState and restored in onActivityCreated; it lasts in this field
     * because the instance is retained.
     */
    public Parcelable layoutState;

    public String sectionId;

    /**
     * When set, onStart clears it and shows one Facebook interstitial.
     */
    public boolean adPending;
    /**
     * True while an items request runs; loadNextPage does nothing until onBackgroundTaskCompleted
     * clears it.
     */
    public boolean loading;

    public BackgroundWorker worker;
    public SectionBackend backend;
    public View loadingView;
    public ProgressBar loadingIndicator;
    public View errorView;
    public TextView errorLabel;
    public Button retryButton;

    /**
     * onCreate appends the section id, so section "music" gives "section_backend.get_items.music";
     * youtubeKey gets no suffix.
     */
    public String itemsKey = "section_backend.get_items";

    public String backendKey = "section_backend";
    public String adapterKey = "section_adapter";
    public String youtubeKey = "lazybox_backend.get_items";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SectionFragment.Listener) {
            listener = (SectionFragment.Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        // The adapter's promo is detached along with the fragment.
        if (adapter != null && adapter.promo != null) {
            adapter.promo.detach();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Bundle args = getArguments();
        if (args != null) {
            sectionId = args.getString("section_id");
        }

        // Keys carry the section id, so each section has its own stored backend, adapter and task.
        backendKey = String.format("%s.%s", backendKey, sectionId);
        adapterKey = String.format("%s.%s", adapterKey, sectionId);
        itemsKey = String.format("%s.%s", itemsKey, sectionId);

        worker = new BackgroundWorker(getActivity());

        backend = (SectionBackend)worker.get(backendKey);
        if (backend == null) {
            backend = new SectionBackend(sectionId);
            worker.put(backendKey, backend);
        }

        // An adapter already stored for this section is reused with its items; otherwise a new one
        // is built from the fragment arguments.
        adapter = (SectionAdapter)worker.get(adapterKey);
        if (adapter == null) {
            adapter = new SectionAdapter(getActivity(), this, getArguments());
            worker.put(adapterKey, adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        View root = inflater.inflate(R.layout.fragment_section, container, false);

        list = root.findViewById(R.id.list);
        list.setSaveEnabled(true);
        // Retaining the instance keeps fields such as layoutState and the adapter across
        // configuration changes.
        setRetainInstance(true);

        loadingView = root.findViewById(R.id.loading);
        loadingIndicator = root.findViewById(R.id.loading_indicator);
        errorView = root.findViewById(R.id.error);
        errorLabel = root.findViewById(R.id.error_label);
        retryButton = root.findViewById(R.id.retry);

        list.setAdapter(adapter);

        Context context = getContext();
        // The grid has six spans; how many each item takes comes from SectionSpanSizeLookup, built
        // over the adapter.
        GridLayoutManager gridLayout = new GridLayoutManager(context, 6);
        gridLayout.setSpanSizeLookup(new SectionSpanSizeLookup(adapter));

        list.setLayoutManager(gridLayout);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        list.getLayoutManager().onRestoreInstanceState(layoutState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adPending) {
            adPending = false;
            Ad.showFbInterstitial();
        }
        // The retry click listener and the filter listener are added here and removed in onStop.
        retryButton.setOnClickListener(this);

        Premium.addFamilyFilterListener(this);
    }

    @Override
    public void onFamilyFilterChanged() {
        // Resets the adapter's counters and loaded flags and drops its items, so the whole section
        // is fetched again under the new filter.
        adapter.processedCount = 0;
        adapter.adsLoaded = false;
        adapter.musicLoaded = false;
        adapter.musicVideosLoaded = false;
        adapter.items.clear();
        startLoading();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the ringtones and music sections take audio callbacks, and only when no listener is
        // already set.
        if (AudioPlayer.listener == null && (sectionId.equals("ringtones")
            || sectionId.equals("music"))) {
            AudioPlayer.setListener(adapter);
        }

        if (adapter.items.size() == 0) {
            startLoading();
        } else {
            // Cached items expire thirty minutes after adapter.timestamp: items stamped at
            // 10:00:00 are cleared and reloaded on a resume after 10:30:00.
            Calendar calendar = ScreenSize.getCalendarFromSeconds(adapter.timestamp);
            calendar.add(Calendar.SECOND, 30 * 60);

            Calendar now = Calendar.getInstance();
            if (now.after(calendar)) {
                adapter.processedCount = 0;
                adapter.adsLoaded = false;
                adapter.musicLoaded = false;
                adapter.musicVideosLoaded = false;
                adapter.items.clear();
                startLoading();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        retryButton.setOnClickListener(null);

        Premium.removeFamilyFilterListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio sections only drop their listener on pause; every other section resets the player.
        if (sectionId.equals("ringtones") || sectionId.equals("music")) {
            AudioPlayer.setListener(null);
        } else {
            AudioPlayer.resetPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clears the adapter's items and its activity reference before the stored adapter is
            // removed below.
            adapter.items.clear();
            adapter.activity = null;
        }

        AudioPlayer.releasePlayer();
        AudioPlayer.mediaPlayer = null;

        if (backend != null) {
            // The tag is "section_backend." plus the backend's section id, the same form as
            // backendKey.
            Http.cancelRequests(String.format("section_backend.%s", backend.sectionId));
        }

        if (worker != null) {
            worker.cancel(itemsKey);
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        layoutState = list.getLayoutManager().onSaveInstanceState();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            startLoading();
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if (key.equals(itemsKey)) {
            // For itemsKey, the spinner is hidden on both success and failure.
            loadingIndicator.setVisibility(View.GONE);

            if (result.isSuccess()) {
                list.setVisibility(View.VISIBLE);

                if (sectionId.equals("music_and_videos")) {
                    // Load chart version of Youtube videos on Music and Videos section.
                    worker.executeTask(youtubeKey, null, this);
                } else {
                    // Empty means nothing was processed and no more pages exist; then no_file is
                    // shown without a retry button.
                    boolean empty = adapter.processedCount == 0 && !adapter.hasMore;
                    if (!empty) {
                        loadingView.setVisibility(View.GONE);
                    } else {
                        errorLabel.setText(R.string.no_file);
                        retryButton.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A failure with no items shows the full error view. A failure on a later page
                // replaces the second-to-last item with an ErrorItem, so with 10 items, index 8 is
                // replaced.
                if (adapter.items.size() == 0) {
                    list.setVisibility(View.INVISIBLE);

                    errorLabel.setText(result.getMessage());
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    adapter.loading = true;
                    int size = adapter.items.size();
                    if (size > 1) {
                        adapter.items.set(size - 2, new ErrorItem(result.error));
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // Clearing the flag on both outcomes lets loadNextPage send the next request.
            loading = false;
        } else if (key.equals(youtubeKey)) {
            // For "music_and_videos", the loading view stays up until this second task completes.
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle params) {
        Result result = null;

        if (key.equals(itemsKey)) {
            // Links are loaded once before any section request; a failure there is returned as the
            // task result.
            if (!LinksBackend.isLoaded()) {
                result = LinksBackend.getInstance().loadLinks(null);
                if (!result.isSuccess()) {
                    // Stop if we cannot load the links properly.
                    return result;
                }
            }

            // The music section ignores params and fills the adapter from the music chart instead
            // of the section backend.
            if (sectionId.equals("music")) {
                ChartBackend backend = ChartBackend.getInstance();
                result = backend.loadChart(ChartBackend.getMusicChartName());
                adapter.onMusicLoaded((MusicResponse)result.data);
            } else {
                result = backend.load(params);
                if (result.isSuccess()) {
                    Bundle extras = result.extras;
                    adapter.onSectionLoaded((SectionResponse)result.data, extras);

                    if (extras != null) {
                        // Pages after the first are tracked as screen views: page 3 sends
                        // section_id and page_num "3" under the SectionPagerFragment name.
                        int pageNum = extras.getInt("page_num", 0);
                        if (pageNum > 1) {
                            LinkedHashMap<String, String> customDimensions = new LinkedHashMap<>();

                            customDimensions.put("section_id", sectionId);
                            customDimensions.put("page_num", String.valueOf(pageNum));

                            ScreenSize.trackScreen(getActivity(),
                                SectionPagerFragment.class.getSimpleName(), customDimensions);
                        }
                    }
                }
            }
        } else if (key.equals(youtubeKey)) {
            // Chart videos are passed to the adapter only on success; the result goes back either
            // way so the loading view can be hidden.
            ChartBackend backend = ChartBackend.getInstance();
            result = backend.loadChart(ChartBackend.getYoutubeChartName());
            if (result.isSuccess()) {
                adapter.onYoutubeLoaded((YoutubeResponse)result.data);
            }
        }
        return result;
    }

    /**
     * Hides the error and list, shows the spinner, and requests the first page in mode 1.
     */
    public final void startLoading() {
        loading = true;
        errorView.setVisibility(View.GONE);
        list.setVisibility(View.INVISIBLE);

        loadingIndicator.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        Bundle params = new Bundle();

        params.putInt("mode", 1);
        worker.executeTask(itemsKey, params, this);
    }

    public void loadNextPage() {
        // The loading flag stops overlapping page requests. onBackgroundTaskCompleted clears it.
        if (!loading) {
            loading = true;

            Bundle params = new Bundle();

            // Mode 4 asks the backend for the following page.
            params.putInt("mode", 4);
            worker.executeTask(itemsKey, params, this);
        }
    }

    public void onFilterSelected(String familyId, int sorting) {
        if (listener != null) {
            listener.onFilterSelected(familyId, sorting);
        }
    }

    public void openCollection(Collection collection) {
        if (listener != null) {
            listener.openCollection(collection);
        }
    }

    public void onFolderSelected(GalleryFolder folder) {
        if (listener != null) {
            // A folder with id 0 is a filter entry: its family and sorting go to onFilterSelected
            // instead of opening a folder.
            if (folder.id == 0) {
                listener.onFilterSelected(folder.family, folder.sorting);
            } else {
                listener.onFolderSelected(folder);
            }
        }
    }
}
