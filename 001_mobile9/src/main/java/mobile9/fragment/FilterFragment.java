/*
 * Shows a list of filters, or manga folders when the family is "manga", loaded in the background
 * through a GalleryBackend held by a BackgroundWorker. onCreate reads the arguments and makes the
 * worker keys unique. onActivityCreated reuses or creates the backend stored under backendKey.
 * onResume, or a retry tap, submits the filtersKey task. executeTaskInBackground fills the adapter
 * from the first page, and onBackgroundTaskCompleted then swaps the loading view for the list or
 * the error view. onDestroy cancels HTTP requests and the task, and drops the backend from the
 * worker.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvito.sdk.video.R;

import mobile9.adapter.FilterAdapter;
import mobile9.backend.GalleryBackend;
import mobile9.backend.model.Filter;
import mobile9.backend.model.MangaFolder;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.SimpleDividerItemDecoration;

public class FilterFragment extends Fragment implements BackgroundWorker.Callbacks, FilterAdapter.Listener, View.OnClickListener {

    /**
     * Set in onAttach only when the host context implements Listener, and cleared again in
     * onDetach.
     */
    public Listener listener;

    public Filter filter;
    public String familyId;
    public String linksInfo;
    public String filterType;
    /**
     * These three keys are only base values: onCreate appends family, filter id and filter type to
     * backendKey and filtersKey before any use.
     */
    public String backendKey = "gallery_backend";
    public String filtersKey = "gallery_backend.get_filters";
    public String defaultFilterType = "folders";

    public RecyclerView recyclerView;
    public View loadingView;
    public ProgressBar progressBar;
    public View errorView;
    public TextView errorLabel;
    public Button retryButton;

    public BackgroundWorker backgroundWorker;
    public GalleryBackend galleryBackend;
    public FilterAdapter adapter;

    /**
     * True after the first load starts in onResume; a later resume reloads only if the adapter
     * still has no items.
     */
    public boolean loaded;

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        // Only the filters task is handled here; results for any other key are ignored.
        if (key.equals(filtersKey)) {
            // The progress bar is hidden in both branches. On failure loadingView is left visible,
            // and the list is INVISIBLE so it keeps its layout space.
            progressBar.setVisibility(View.GONE);
            if (result.isSuccess()) {
                loadingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                errorLabel.setText(result.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle args) {
        Result result = null;
        if (key.equals(filtersKey)) {
            // This runs on the worker's thread and fills the adapter from there. The views are
            // only changed later, in onBackgroundTaskCompleted.
            result = galleryBackend.loadFirstPage(args);
            if (result.isSuccess()) {
                // familyId must be set from the arguments here. The cast must match what the
                // backend returns: MangaFolder[] for "manga" and Filter[] for any other family.
                if (familyId.equals("manga")) {
                    adapter.updateFilters((MangaFolder[]) result.data);
                } else {
                    adapter.updateFilters((Filter[]) result.data);
                }
            }
        }
        // Null for any key other than filtersKey.
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundWorker = new BackgroundWorker(getActivity());
        // The backend is looked up by the per-instance key first and is only built and stored when
        // absent, so it depends on onCreate having already set the key and fields.
        galleryBackend = (GalleryBackend) backgroundWorker.get(backendKey);
        if (galleryBackend == null) {
            galleryBackend = new GalleryBackend(familyId, 1, filter, filterType);
            backgroundWorker.put(backendKey, galleryBackend);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retry) {
            // Undoes the error state and submits the same request that onResume builds.
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            Bundle args = new Bundle();
            args.putString("filter_type", defaultFilterType);
            if (linksInfo != null && !linksInfo.isEmpty()) {
                args.putString("links_info", linksInfo);
            }
            backgroundWorker.executeTask(filtersKey, args, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            familyId = args.getString("family_id");

            String filterInfo = args.getString("filter_info");
            if (filterInfo != null) {
                // filter_info carries a Filter as JSON and is parsed with the app's shared Gson.
                filter = App.getGson().fromJson(filterInfo, Filter.class);
            }

            filterType = args.getString("filter_type");
            linksInfo = args.getString("links_info");
        }
        // Keys are made unique per family, filter and filter type
        String filterId = filter != null ? filter.id : "";
        // For example, family "wallpapers", filter id "7" and type "folders" give
        // "gallery_backend.wallpapers.7.folders".
        backendKey = String.format("%s.%s.%s.%s", backendKey, familyId, filterId, filterType);
        filtersKey = String.format("%s.%s.%s.%s", filtersKey, familyId, filterId, filterType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.mobile9.market.ggs.R.layout.fragment_filter, container, false);
        recyclerView = (RecyclerView) view.findViewById(com.mobile9.market.ggs.R.id.list);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reports selections back to this fragment and also receives the fragment
        // arguments.
        adapter = new FilterAdapter(this, getArguments());
        recyclerView.setAdapter(adapter);
        loadingView = view.findViewById(com.mobile9.market.ggs.R.id.loading);
        progressBar = (ProgressBar) view.findViewById(com.torvito.sdk.R.id.loading_indicator);
        errorView = view.findViewById(com.torvito.sdk.video.R.id.error);
        errorLabel = (TextView) view.findViewById(com.torvito.sdk.video.R.id.error_label);
        retryButton = (Button) view.findViewById(com.torvito.sdk.video.R.id.retry);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Emptying the items and dropping the listener leaves the adapter with no reference
            // back to this fragment.
            adapter.items.clear();
            adapter.listener = null;
        }
        if (galleryBackend != null) {
            // Both cache key variants the backend builds are cancelled.
            Http.cancelRequests(galleryBackend.buildCacheKey());
            Http.cancelRequests(galleryBackend.buildCacheKey(true));
        }
        if (backgroundWorker != null) {
            // The pending task is cancelled before the backend is removed, so a new instance with
            // the same key builds a fresh backend.
            backgroundWorker.cancel(filtersKey);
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
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load starts on the first resume, or on any resume while the list is still empty.
        if (!loaded || adapter.items.size() <= 0) {
            loaded = true;
            progressBar.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            Bundle args = new Bundle();
            args.putString("filter_type", defaultFilterType);
            // The links argument is only sent when it is present and not empty. The retry in
            // onClick sends it the same way.
            if (linksInfo != null && !linksInfo.isEmpty()) {
                args.putString("links_info", linksInfo);
            }
            backgroundWorker.executeTask(filtersKey, args, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The click listener is attached in onStart and removed in onStop. A retry tap therefore
        // only works between those two points.
        retryButton.setOnClickListener(this);
    }

    public interface Listener {
        void onFilterSelected(String familyId, Filter filter, String filterType, Filter defaultFilter);
        void onMangaFolderSelected(MangaFolder folder);
    }
}
