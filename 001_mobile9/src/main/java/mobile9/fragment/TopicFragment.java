/*
 * Lists the items found for one topic tag, scoped to a section or a family, and lets the user open
 * collections and topics or play audio from them. The arguments decoded in onCreate decide the
 * source type and build keys under which the backend and adapter are stored in the
 * BackgroundWorker. An existing pair is reused when the worker already holds it, and onDestroy
 * drops it. startLoading sends the tag and optional link to the worker task, which loads through
 * the backend and fills the adapter off the main thread. onBackgroundTaskCompleted then shows the
 * list or an error view with retry, and passes task keys it does not own up to SearchableFragment.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvito.sdk.video.R;

import java.util.LinkedHashMap;

import mobile9.activity.MainActivity;
import mobile9.adapter.TopicAdapter;
import mobile9.adapter.layout.TopicSpanSizeLookup;
import mobile9.backend.TopicBackend;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.backend.model.TopicResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;

public class TopicFragment extends SearchableFragment implements BackgroundWorker.Callbacks, View.OnClickListener, TopicAdapter.Listener {
    public TopicAdapter adapter;
    /**
     * Base key, extended in onCreate with tag, family, section and source type so fragments for
     * different topics do not share one adapter; backendKey is built the same way.
     */
    public String adapterKey = "topic_adapter";
    public TopicBackend backend;
    public String backendKey = "topic_backend";
    public View errorView;
    public String familyId;
    public TextView errorLabel;
    public TopicFragment.Listener listener;
    public View loadingView;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public Button retryButton;
    public String sectionId;
    /**
     * 1 when loading by section, 2 when loading by family; stays 0 when neither id is present.
     */
    public int sourceType;
    public TagResult tagResult;
    public BackgroundWorker worker;

    @Override
    public Result executeTaskInBackground(String key, Bundle data) {
        // Only this key is handled here; anything else goes to the parent's tasks.
        if (key.equals("topic_backend.get_items")) {
            Result result = this.backend.load(data);
            if (result.isSuccess()) {
                // Items are added to the adapter on the worker thread, before the success result
                // reaches onBackgroundTaskCompleted.
                this.adapter.populateItems((TopicResponse) result.data, this.sectionId);
            }
            return result;
        }
        return super.executeTaskInBackground(key, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.worker = new BackgroundWorker(getActivity());
        // Reuses a backend kept by the worker under backendKey; only when none is stored is a new
        // one built and stored for later instances with the same key.
        this.backend = (TopicBackend) this.worker.get(this.backendKey);
        if (this.backend == null) {
            this.backend = new TopicBackend(this.familyId, this.sectionId, this.sourceType);
            this.worker.put(this.backendKey, this.backend);
        }
        // Same lookup for the adapter, so a stored adapter keeps the items it already loaded.
        this.adapter = (TopicAdapter) this.worker.get(this.adapterKey);
        if (this.adapter == null) {
            this.adapter = new TopicAdapter(getContext(), this, getArguments());
            this.worker.put(this.adapterKey, this.adapter);
        }
        Context context = getContext();
        // Six columns; TopicSpanSizeLookup assigns each item's span from the adapter.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        layoutManager.setSpanSizeLookup(new TopicSpanSizeLookup(this.adapter));
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives selections only if it implements Listener; otherwise listener
        // stays null and openCollection and openTopic do nothing.
        if (context instanceof TopicFragment.Listener) {
            this.listener = (TopicFragment.Listener) context;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the retry button has this fragment as its click listener, set in onStart.
        if (view.getId() == R.id.retry) {
            startLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String json = args.getString("topic_info");
            if (json != null) {
                this.tagResult = App.getGson().fromJson(json, TagResult.class);
            }
            this.familyId = args.getString("family_id");
            this.sectionId = args.getString("section_id");
            // A present section id selects source type 1 and is also copied to the parent's field.
            if (!(this.sectionId == null || this.sectionId.isEmpty())) {
                this.sourceType = 1;
                super.sectionId = this.sectionId;
            }
            // A family id overrides this with source type 2, so with both ids set the type is 2.
            if (!(this.familyId == null || this.familyId.isEmpty())) {
                this.sourceType = 2;
                super.familyId = this.familyId;
            }
            // Without a section, the music family is treated as a section
            if ((this.sectionId == null || this.sectionId.isEmpty()) && super.familyId != null && !super.familyId.isEmpty() && super.familyId.equals("music")) {
                // For example, family "music" with no section ends with source type 1 and section
                // id "music", after briefly being set to 2.
                this.sourceType = 1;
                this.sectionId = this.familyId;
                super.sectionId = super.familyId;
            }
        }
        // For tag "love", no family and section "ringtones" this gives
        // "topic_backend.love.null.ringtones.1", because a null id formats as "null". tagResult
        // must already be set from the "topic_info" argument.
        this.backendKey = String.format("%s.%s.%s.%s.%s", new Object[]{this.backendKey, this.tagResult.tag, this.familyId, this.sectionId, Integer.valueOf(this.sourceType)});
        this.adapterKey = String.format("%s.%s.%s.%s.%s", new Object[]{this.adapterKey, this.tagResult.tag, this.familyId, this.sectionId, Integer.valueOf(this.sourceType)});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(com.mobile9.market.ggs.R.layout.fragment_topic, container, false);
        this.recyclerView = (RecyclerView) root.findViewById(com.mobile9.market.ggs.R.id.list);
        Resources resources = getResources();
        // Orientation value 2 is landscape, where the list gets equal side padding. Example:
        // screenHeight 1920 and a screen_width dimension of 1080 give (1920 - 1080) / 2 = 420, and
        // adding a list_padding of 24 makes 444 pixels per side.
        if (resources.getConfiguration().orientation == 2) {
            int orientation = (ScreenSize.screenHeight - resources.getDimensionPixelSize(com.mobile9.market.ggs.R.dimen.screen_width)) / 2;
            int listPadding = resources.getDimensionPixelSize(com.mobile9.market.ggs.R.dimen.list_padding);
            this.recyclerView.setPadding(orientation + listPadding, 0, orientation + listPadding, 0);
        }
        this.loadingView = root.findViewById(com.mobile9.market.ggs.R.id.loading);
        this.progressBar = (ProgressBar) root.findViewById(com.torvito.sdk.R.id.loading_indicator);
        this.errorView = root.findViewById(R.id.error);
        this.errorLabel = (TextView) root.findViewById(R.id.error_label);
        this.retryButton = (Button) root.findViewById(R.id.retry);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down in order: the adapter is emptied and detached, the backend's HTTP requests
        // are cancelled by its tag, the pending task is cancelled, and the stored adapter and
        // backend are removed from the worker so the next instance builds new ones.
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.setListener(null);
        }
        if (this.backend != null) {
            Http.cancelRequests(this.backend.buildTag());
        }
        if (this.worker != null) {
            this.worker.cancel("topic_backend.get_items");
            this.worker.remove(this.adapterKey);
            this.worker.remove(this.backendKey);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears what onStart set, so no search query or clicks reach this screen while it is
        // stopped.
        this.pendingQuery = null;
        this.retryButton.setOnClickListener(null);
        AudioPlayer.setListener((AudioPlayer.Listener) null);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.getToolbar();
        // The topic tag doubles as the toolbar title.
        toolbar.setTitle(this.tagResult.tag);
        toolbar.setVisibility(View.VISIBLE);
        activity.getTabLayout().setVisibility(View.GONE);
        activity.getAppBarLayout().setVisibility(View.VISIBLE);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Tracking reports the section when one is set, and the family only when it is not.
        if (this.sectionId != null) {
            map.put("section_id", this.sectionId);
        } else if (this.familyId != null) {
            map.put("family_id", this.familyId);
        }
        map.put("topic", this.tagResult.tag);
        ScreenSize.trackScreen(getActivity(), TopicFragment.class.getSimpleName(), map);

        // An adapter reused from the worker may already hold items; then the list is only made
        // visible and no load starts.
        if (this.adapter.getLength() == 0) {
            startLoading();
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the screen is started, the parent's pendingQuery holds the topic tag.
        this.pendingQuery = this.tagResult.tag;
        this.retryButton.setOnClickListener(this);
        // Only ringtone and music sections and ringtone and notification families register the
        // adapter as the shared AudioPlayer listener; onStop unregisters it.
        if ((this.sectionId != null && this.sectionId.equals("ringtones")) || ((this.sectionId != null && this.sectionId.equals("music")) || (this.familyId != null && (this.familyId.equals("ringtones") || this.familyId.equals("notifications"))))) {
            AudioPlayer.setListener(this.adapter);
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if (key.equals("topic_backend.get_items")) {
            // The spinner is hidden on both outcomes.
            this.progressBar.setVisibility(View.GONE);
            if (result.isSuccess()) {
                this.loadingView.setVisibility(View.GONE);
                this.recyclerView.setVisibility(View.VISIBLE);
                return;
            }
            this.errorLabel.setText(result.getMessage());
            // A CUSTOM error hides the retry button, so that load cannot be repeated from the
            // error view.
            if (result.error == mobile9.core.Error.CUSTOM) {
                this.retryButton.setVisibility(View.GONE);
            }
            this.errorView.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackgroundTaskCompleted(key, result);
    }

    public final void startLoading() {
        // Hides any earlier error before showing the spinner. The Bundle carries the tag and, only
        // when non-empty, the link for backend.load.
        this.errorView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();
        data.putString("topic", this.tagResult.tag);
        if (!(this.tagResult.link == null || this.tagResult.link.isEmpty())) {
            data.putString("link", this.tagResult.link);
        }
        this.worker.executeTask("topic_backend.get_items", data, this);
    }

    public void openCollection(final GalleryCollection collection) {
        if (this.listener != null) {
            new StringBuilder("collection:").append(collection.family).toString();
            // Premium.checkAccess answers through the callback: the collection opens when access
            // is granted or the daily-limit flag is set, and the third flag is not used.
            Premium.checkAccess(collection.family, getActivity(), new Premium.Callback() {
                @Override
                public void onResult(boolean hasAccess, boolean isDailyLimit, boolean isCacheDirClean) {
                    if (hasAccess || isDailyLimit) {
                        TopicFragment.this.listener.onCollectionSelected(collection);
                    }
                }
            });
        }
    }

    public void openTopic(final Topic topic) {
        if (this.listener != null) {
            // Same gate as openCollection; the host also receives the tag and the current section
            // id.
            Premium.checkAccess(topic.family, getActivity(), new Premium.Callback() {
                @Override
                public void onResult(boolean hasAccess, boolean isDailyLimit, boolean isCacheDirClean) {
                    if (hasAccess || isDailyLimit) {
                        TopicFragment.this.listener.onTopicSelected(topic, TopicFragment.this.tagResult.tag, TopicFragment.this.sectionId);
                    }
                }
            });
        }
    }

    public void playFile(File file) {
        // Playback goes through the shared AudioPlayer, whose listener onStart may have set to the
        // adapter.
        AudioPlayer.playFile(file);
    }


    /**
     * Implemented by the host activity to navigate to what the user picks; this class itself calls
     * only onCollectionSelected and onTopicSelected.
     */
    public interface Listener {
        void onFileSelected(File file);

        void onCollectionSelected(GalleryCollection galleryCollection);

        void onSuggestionSelected(GallerySuggestion gallerySuggestion);

        void onMangaFolderSelected(MangaFolder mangaFolder);

        void onTopicSelected(Topic topic, String str, String str2);
    }
}
