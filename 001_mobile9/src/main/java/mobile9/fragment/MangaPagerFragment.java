/*
 * Shows the pages of one manga chapter in a swipeable pager, loading the page list on a background
 * worker. onCreate reads the manga id, name and chapter JSON from the arguments and builds the
 * worker keys from them. onActivityCreated then fetches or creates a MangaBackend stored under
 * backendKey. onResume starts the task when the adapter is empty: executeTaskInBackground fills
 * the backend's chapter index once, then builds the page list from a cached database row or from
 * the network. onBackgroundTaskCompleted hands the list to the adapter or shows the error view,
 * and onDestroy cancels the backend's requests and the task.
 */
package mobile9.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.mobile9.market.ggs.R;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.adapter.MangaPagerAdapter;
import mobile9.backend.FileBackend;
import mobile9.backend.MangaBackend;
import mobile9.backend.model.GalleryFileResponse;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaVolume;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.MangaChapterTable;

import okhttp3.Call;

public class MangaPagerFragment extends Fragment implements View.OnClickListener,
        BackgroundWorker.Callbacks, ViewPager.OnPageChangeListener {

    public String mangaId;

    public String mangaName;

    public MangaBackend backend;

    /**
     * Holds only the prefix until onCreate appends the manga id, so fragments for the same manga
     * look up the same backend.
     */
    public String backendKey = "manga_backend";

    /**
     * Stays null when the argument is missing or Gson throws IllegalStateException; onStart and
     * onResume then return early, so nothing loads.
     */
    public MangaChapter chapter;

    public ViewPager pager;

    public View loadingView;

    public ProgressBar loadingIndicator;

    public View errorView;

    public TextView errorLabel;

    public Button retryButton;

    public BackgroundWorker backgroundWorker;

    /**
     * Like backendKey, this is a prefix that onCreate extends with the manga id and chapter id.
     */
    public String taskKey = "manga_backend.get_items";

    public MangaPagerAdapter adapter;

    public SharedPreferences preferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backgroundWorker = new BackgroundWorker(getActivity());
        // This runs after onCreate, so backendKey already carries the manga id; a backend stored
        // earlier under that key is reused, along with its filled chapter index.
        backend = (MangaBackend) backgroundWorker.get(backendKey);
        if (backend == null) {
            backend = new MangaBackend(mangaId);
            backgroundWorker.put(backendKey, backend);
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
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        Bundle args = getArguments();
        if (args != null) {
            mangaId = args.getString("manga_id");
            mangaName = args.getString("manga_name");
            String json = args.getString("chapter_info");
            if (json != null) {
                try {
                    chapter = App.getGson().fromJson(json, MangaChapter.class);
                } catch (IllegalStateException ignored) {
                }
            }
        }

        // For manga "m1" and chapter "c5" the keys become "manga_backend.m1" and
        // "manga_backend.get_items.m1.c5"; a null chapter puts the text "null" into the task key.
        backendKey = String.format("%s.%s", backendKey, mangaId);
        taskKey = String.format(
                "%s.%s.%s",
                taskKey,
                mangaId,
                chapter != null ? chapter.chapter_id : null
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manga_pager, container, false);

        adapter = new MangaPagerAdapter(getChildFragmentManager());
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) view.findViewById(com.torvito.sdk.R.id.loading_indicator);
        errorView = view.findViewById(com.torvito.sdk.video.R.id.error);
        errorLabel = (TextView) view.findViewById(com.torvito.sdk.video.R.id.error_label);
        retryButton = (Button) view.findViewById(com.torvito.sdk.video.R.id.retry);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Clearing the pages means a later onResume check would see an empty adapter.
            adapter.pages.clear();
        }

        if (backend != null) {
            if (backend.client != null) {
                // Only the first queued call and the first running call carrying the backend's tag
                // are cancelled, because each loop breaks after one match.
                for (Call call : backend.client.dispatcher().queuedCalls()) {
                    if (call.request().tag().equals(backend.getTag())) {
                        call.cancel();
                        break;
                    }
                }

                for (Call call : backend.client.dispatcher().runningCalls()) {
                    if (call.request().tag().equals(backend.getTag())) {
                        call.cancel();
                        break;
                    }
                }
            }
        }

        if (backgroundWorker != null) {
            // The backend is removed from the worker so the next fragment for this manga creates a
            // fresh one.
            backgroundWorker.cancel(taskKey);
            backgroundWorker.remove(backendKey);
        }
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle args) {
        Result r;

        if (key.equals(taskKey)) {
            // The manga file and chapter index are loaded only once per backend; later tasks skip
            // straight to the page lookup.
            if (backend.file == null) {
                mobile9.backend.model.File file = new mobile9.backend.model.File();
                file.manga_id = backend.baseUrl;
                file.family = "manga";
                FileBackend fileBackend = new FileBackend(file);
                Result dataResult = fileBackend.loadFile(null);
                // Any requests still tagged for the temporary FileBackend are cancelled once its
                // result is in hand.
                Http.cancelRequests(fileBackend.getTag());
                if (dataResult.isSuccess()) {
                    GalleryFileResponse data = (GalleryFileResponse) dataResult.data;
                    backend.file = data.file;
                    // The latest chapter takes index 0, the volume chapters follow in order
                    backend.pageIndex.put(backend.file.latest_chapter.chapter_id, 0);
                    backend.chapters.put(0, backend.file.latest_chapter);

                    // j is incremented before each put, so volume chapters take 1, 2, 3 and so on;
                    // with volumes of 2 and 3 chapters the indices run 1 to 5.
                    int j = 0;
                    for (MangaVolume volume : backend.file.volumes) {
                        for (MangaChapter chapter : volume.chapters) {
                            j++;
                            backend.pageIndex.put(chapter.chapter_id, j);
                            backend.chapters.put(j, chapter);
                        }
                    }
                    r = new Result(null, null, null);
                } else {
                    r = dataResult;
                }

                // On failure backend.file stays null, so a retry repeats the file load.
                if (!r.isSuccess()) {
                    return r;
                }
            }

            String chapterId = args.getString("chapter_id");
            String chapterLink = args.getString("chapter_link");
            // Looks for a saved row whose manga id and chapter id both match; first() yields null
            // when none exists.
            Select<MangaChapterTable> select = new Select<>(MangaChapterTable.class);
            Condition mangaCondition = new Condition("manga_id");
            mangaCondition.eq(backend.file.getFileId());
            Condition chapterCondition = new Condition("chapter_id");
            chapterCondition.eq(chapterId);
            select.where(new Condition[]{mangaCondition, chapterCondition});
            MangaChapterTable chapterFilesTable = (MangaChapterTable) select.first();
            if (chapterFilesTable != null) {
                // Cached pages are used while offline or for six hours after saving
                Calendar cal = ScreenSize.getCalendarFromSeconds(chapterFilesTable.getTimestamp());
                // 21600 seconds is six hours, so a row saved at 09:00 is still reused while online
                // until 15:00.
                cal.add(Calendar.SECOND, 21600);
                boolean isExpired = Calendar.getInstance().after(cal);
                // When offline, the row is used even if it has expired.
                if (!ScreenSize.isNetworkConnected() || !isExpired) {
                    boolean isCached = true;
                    Config.isLoggingEnabled();
                    return backend.buildPageList(
                            chapterId,
                            chapterLink,
                            chapterFilesTable.getMaxPage(),
                            isCached,
                            null
                    );
                }
            }

            // Reached with no usable row: offline gives an OFFLINE error, and online fetches the
            // page count.
            if (!ScreenSize.isNetworkConnected()) {
                r = new Result(mobile9.core.Error.OFFLINE, null, null);
            } else {
                Result pageResult = backend.findPage(chapterLink, 20, 0);
                if (pageResult.isSuccess()) {
                    // The page count comes from pageResult.data; the expired row, or null if none
                    // was found, is passed along with it.
                    r = backend.buildPageList(
                            chapterId,
                            chapterLink,
                            (Integer) pageResult.data,
                            false,
                            chapterFilesTable
                    );
                } else {
                    r = pageResult;
                }
            }

            return r;
        }

        // Keys other than this fragment's task key produce no result.
        return null;
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result r) {
        if (key.equals(taskKey)) {
            loadingIndicator.setVisibility(View.GONE);
            if (r.isSuccess()) {
                // The adapter also gets the chapter stored one index lower than the current one;
                // with the current chapter at index 3, the chapter at index 2 is passed, and an
                // unknown chapter id passes null.
                Integer chapterIndex = backend.pageIndex.get(chapter.chapter_id);
                adapter.loadChapters(
                        (List) r.data,
                        chapterIndex != null ? backend.chapters.get(chapterIndex - 1) : null
                );
                loadingView.setVisibility(View.GONE);
                // The first successful load shows the fullscreen tip once and sets the flag; on
                // every later load the action bar is hidden instead.
                boolean justShown = preferences.getBoolean("manga_tips_open", false);
                if (justShown) {
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        boolean isShowing = actionBar.isShowing();
                        if (isShowing) {
                            actionBar.hide();
                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.tap_to_fullscreen, Toast.LENGTH_SHORT).show();
                    preferences.edit().putBoolean("manga_tips_open", true).apply();
                }
            } else {
                // The loading view is left visible behind the error, and the retry button calls
                // startLoading again.
                errorLabel.setText(r.getMessage());
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Fires only when the last page of the adapter is selected; the exit tip is shown a single
        // time, guarded by its own preference flag.
        boolean atEnd = position == adapter.pages.size() - 1;
        if (atEnd) {
            boolean justClosed = preferences.getBoolean("manga_tips_close", false);
            if (!justClosed) {
                Toast.makeText(getContext(), R.string.tap_exit_fullscreen, Toast.LENGTH_SHORT).show();
                preferences.edit().putBoolean("manga_tips_close", true).apply();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listeners set in onStart are cleared here, so clicks and page changes are not
        // handled while stopped.
        pager.removeOnPageChangeListener(this);
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (chapter == null) {
            return;
        }

        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        properties.put("manga_id", mangaId);
        properties.put("chapter_id", chapter.chapter_id);
        // The screen is reported on every resume, with the manga id and chapter id as properties.
        ScreenSize.trackScreen(getActivity(), MangaPagerFragment.class.getSimpleName(), properties);

        // Loading starts only when no pages are held, so resuming after a stop keeps the pages
        // already shown.
        boolean isEmpty = adapter.pages.size() == 0;
        if (isEmpty) {
            startLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (chapter == null) {
            return;
        }

        // Listeners are attached here and removed in onStop; with a null chapter neither is
        // attached, so retry clicks go unhandled.
        pager.addOnPageChangeListener(this);
        retryButton.setOnClickListener(this);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title joins the manga name and the chapter name, such as "Name - Chapter 5".
            actionBar.setTitle(mangaName + " - " + chapter.name);
        }
    }

    /**
     * Needs a non-null chapter and the views from onCreateView; the task runs
     * executeTaskInBackground and reports to onBackgroundTaskCompleted through this fragment.
     */
    public final void startLoading() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        Bundle params = new Bundle();
        // The chapter id and link travel in the Bundle because the background task reads them from
        // its args rather than from the fields.
        params.putString("chapter_id", chapter.chapter_id);
        params.putString("chapter_link", chapter.links.chapter);
        backgroundWorker.executeTask(taskKey, params, this);
    }
}
