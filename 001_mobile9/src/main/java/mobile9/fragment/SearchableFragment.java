/*
 * Adds a search action to the subclass's options menu and feeds it suggestions fetched in the
 * background as the user types. A text change starts a BackgroundWorker task under itemsKey.
 * executeTaskInBackground runs SearchBackend.search, and onBackgroundTaskCompleted swaps the
 * returned cursor into the suggestions adapter only if its query and scope still match the search
 * view. A submitted query or a tapped suggestion goes to the host activity through Listener, as a
 * tag or, for the manga family, as a manga folder. The search item is built only from a saved
 * update response, which is read in onResume and re-read on a local "notice_completed" broadcast
 * that also rebuilds the menu.
 */
package mobile9.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mobile9.market.ggs.R;

import mobile9.backend.SearchBackend;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;

/**
 * familyId, sectionId and pendingQuery are only read in this class, never assigned, so whoever
 * uses the fragment must set them; familyId "manga" switches both the submit and the click
 * behaviour.
 */
public abstract class SearchableFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        View.OnFocusChangeListener,
        SearchView.OnSuggestionListener,
        BackgroundWorker.Callbacks {

    // Interface for communicating with the parent.
    public interface Listener {
        /**
         * Called from onSuggestionClick when familyId is "manga", with the folder parsed from the
         * suggestion's JSON result column.
         */
        void onMangaSelected(MangaFolder folder);
        /**
         * Called for a submitted query of three or more characters, or for a tapped non-manga
         * suggestion; a submitted tag carries topicLink when one was built.
         */
        void onTagSubmitted(TagResult tag, String familyId, String sectionId);
    }

    /**
     * Base key; onCreate appends the screen size id, so a size id of 2 gives "search_backend.2".
     */
    public String backendKey = "search_backend";

    /**
     * Same suffixing as backendKey: a size id of 2 gives "search_backend.get_items.2".
     */
    public String itemsKey = "search_backend.get_items";

    public String familyId;

    public String sectionId;

    public SearchBackend backend;

    public BackgroundWorker worker;

    public MenuItem searchItem;
    public SearchView searchView;
    public SimpleCursorAdapter suggestionsAdapter;

    /**
     * Set when suggestions for empty text are on screen; onFocusChange clears the flag and
     * requests them again once.
     */
    public boolean emptyQueryShown;
    /**
     * Lets a query be submitted at most once; onStart resets it.
     */
    public boolean submitted;

    /**
     * When non-null, focus gain puts this text in the search view instead of re-setting the
     * current text.
     */
    public String pendingQuery;

    public Listener listener;
    /**
     * Saved update response; while it is null, or its is_police flag is true, the search item is
     * hidden.
     */
    public UpdateResponse update;

    /**
     * Built in onCreate from the category links argument and attached to each submitted tag when
     * non-empty.
     */
    public String topicLink;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host implements it; without one, submissions and
        // clicks reach no one.
        if (context instanceof SearchableFragment.Listener) {
            listener = (SearchableFragment.Listener) context;
        }

        if (context != null) {
            // Registered here and unregistered in onDetach, so the receiver is active only while
            // the fragment is attached.
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                    new IntentFilter("notice_completed"));
        }
    }

    @Override
    public void onDetach() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        }
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);

        String baseId = String.valueOf(ScreenSize.getSizeId());

        // Both keys are scoped by the screen size id, so different size ids look up different
        // backends and tasks in the worker.
        backendKey = String.format("%s.%s", backendKey, baseId);
        itemsKey = String.format("%s.%s", itemsKey, baseId);

        Bundle arguments = this.getArguments();
        if (arguments != null) {
            String strLinks = arguments.getString("links_info");
            if (strLinks != null) {
                CategoryLinks links = App.getGson().fromJson(strLinks, CategoryLinks.class);
                String topicInfo = links.popular;
                if (!topicInfo.isEmpty()) {
                    // Takes the text after the first "sc_" up to the next slash: "a/sc_anime/list"
                    // splits into "a/" and "anime/list", and the second part splits on "/" to give
                    // the topic "anime".
                    String[] segments = topicInfo.split("sc_");
                    if (segments.length > 1) {
                        segments = segments[1].split("\\/");
                        if (segments.length > 0) {
                            String topic = segments[0];
                            topicLink = "http://gallery.example/topic/?ty=" + topic + "&cat=list";
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        worker = new BackgroundWorker(getActivity());

        // A backend already stored under backendKey is reused; otherwise a new one is created and
        // stored for later lookups.
        backend = (SearchBackend)worker.get(backendKey);
        if (backend == null) {
            backend = new SearchBackend();
            worker.put(backendKey, backend);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start allows one new submission, and invalidating the menu rebuilds the search item
        // from the current update state.
        submitted = false;

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Context context = getContext();
        // With no context, the menu is left without the search item.
        if (context == null) {
            return;
        }

        inflater.inflate(R.menu.menu_main, menu);
        searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            // Search is offered only when a saved update response exists and its is_police flag is
            // false; in every other case the item is hidden.
            if (update != null && !update.is_police) {
                searchView = (SearchView) searchItem.getActionView();

                if (searchView != null) {
                    SearchView.SearchAutoComplete autoComplete = searchView
                            .findViewById(R.id.search_src_text);
                    if (autoComplete != null) {
                        // A threshold of zero lets the field offer suggestions even when its text
                        // is empty.
                        autoComplete.setThreshold(0);

                        autoComplete.setTextSize(17f);
                    }
                    searchView.setIconifiedByDefault(true);
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnQueryTextFocusChangeListener(this);
                    searchView.setOnSuggestionListener(this);

                    // Starts with no cursor and maps each row's title column to text1; cursors
                    // arrive later through onBackgroundTaskCompleted.
                    suggestionsAdapter = new SimpleCursorAdapter(context, R.layout.item_search, null,
                        new String[]{ "title" }, new int[]{ android.R.id.text1 }, 0);
                    searchView.setSuggestionsAdapter(suggestionsAdapter);

                    // For familyId "wallpapers" the string named family_wallpapers is lower-cased,
                    // "hd" is restored to "HD", and the result is formatted into search_family as
                    // the hint.
                    if (familyId != null && !familyId.isEmpty()) {
                        String resourceId = String.format("family_%s", familyId);
                        String title = ScreenSize.getStringByName(resourceId);
                        title = title.toLowerCase();
                        // Keep "HD" upper-cased in the wallpapers hint.
                        if (familyId.equals("wallpapers")) {
                            title = title.replace("hd", "HD");
                        }

                        String queryHint = String.format(getString(R.string.search_family), title);
                        searchView.setQueryHint(queryHint);
                    }
                }
            } else {
                searchItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Only the search item is handled here; any other item returns false and falls through to
        // other handlers.
        switch (item.getItemId()) {
            case R.id.search:
                searchItem.expandActionView();
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (searchItem != null) {
            // Collapses any open search view when the fragment leaves the screen.
            searchItem.collapseActionView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (backend != null) {
            // Cancels the backend's HTTP requests by its tag, then the suggestion task, then
            // removes the stored backend, so a later instance creates a new one.
            Http.cancelRequests(backend.backendTag);
        }

        if (worker != null) {
            worker.cancel(itemsKey);
            worker.remove(backendKey);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        boolean consumed = false;

        // A query is submitted only if it is longer than two characters, submitted is still false,
        // and the family is not manga. Returning false in every other case leaves the submit to
        // the SearchView's default handling.
        if (!submitted && !query.isEmpty() && query.length() > 2
            && (familyId == null || !familyId.equals("manga"))) {
            submitted = true;

            if (listener != null) {
                TagResult tag = new TagResult();
                tag.tag = query;

                if (topicLink != null && !topicLink.isEmpty()) {
                    tag.link = topicLink;
                }

                listener.onTagSubmitted(tag, familyId, sectionId);
            }
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // One- or two-character text clears the suggestions without a request. Empty text and text
        // of three or more characters are searched, and in the manga family every change is
        // searched.
        if ((!newText.isEmpty() && newText.length() <= 2)
            && (familyId == null || !familyId.equals("manga"))) {
            suggestionsAdapter.swapCursor(null);
        } else {
            Bundle arguments = new Bundle();
            // Only one scope is sent: the section id if set, otherwise the family id.
            // onBackgroundTaskCompleted uses it to drop results for another scope.
            if (sectionId != null) {
                arguments.putString("section_id", sectionId);
            } else if (familyId != null) {
                arguments.putString("family_id", familyId);
            }
            arguments.putString("query", newText);
            worker.executeNewTask(itemsKey, arguments, this);

            // Old suggestions are cleared right away. New ones arrive in onBackgroundTaskCompleted only if
            // the query still matches.
            suggestionsAdapter.swapCursor(null);
        }
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Returning false keeps the SearchView's default handling of a highlighted suggestion.
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // getItem returns the adapter's cursor moved to that row; its result column holds JSON
        // that is parsed by family below.
        Cursor cursor = (Cursor)suggestionsAdapter.getItem(position);
        searchItem.collapseActionView();

        if (listener != null) {
            int columnIndex = cursor.getColumnIndex("result");
            String result = cursor.getString(columnIndex);

            if (familyId != null && familyId.equals("manga")) {
                MangaFolder folder = App.getGson().fromJson(result, MangaFolder.class);
                listener.onMangaSelected(folder);
            } else {
                TagResult tag = App.getGson().fromJson(result, TagResult.class);
                listener.onTagSubmitted(tag, familyId, sectionId);
            }
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean focusGained) {
        if (focusGained) {
            // The section id, when set, takes precedence over the family id as the premium feature
            // name.
            String feature = sectionId == null ? familyId : sectionId;
            // Search opens only after the premium check, or after an upgrade in its dialog; any
            // other answer collapses the view.
            Premium.requireSearchPremium(feature, getActivity(), new Premium.Callback() {
               @Override
               public void onResult(boolean success, boolean canceled, boolean timeout) {
                   // A canceled dialog counts as success here; only a result that is neither
                   // success nor canceled, such as a timeout, collapses the view.
                   if (success || canceled) {
                       // A section hint replaces the family hint set in onCreateOptionsMenu, with
                       // the same "HD" handling for "wallpapers".
                       if (sectionId != null && !sectionId.isEmpty()) {
                           String resourceId = String.format("section_%s", sectionId);
                           String title = ScreenSize.getStringByName(resourceId);
                           title = title.toLowerCase();
                           // Keep "HD" upper-cased in the wallpapers hint.
                           if (sectionId.equals("wallpapers")) {
                               title = title.replace("hd", "HD");
                           }

                           String queryHint = String
                               .format(getString(R.string.search_family), title);
                           searchView.setQueryHint(queryHint);
                       }
                       if (pendingQuery != null) {
                           searchView.setQuery(pendingQuery, false);
                       } else {
                           // Re-sets the current text without submitting. If empty-text
                           // suggestions were shown before, they are cleared and requested again
                           // by passing empty text to onQueryTextChange.
                           String query = searchView.getQuery().toString();
                           searchView.setQuery(query, false);
                           if (emptyQueryShown) {
                               emptyQueryShown = false;
                               suggestionsAdapter.swapCursor(null);
                               onQueryTextChange("");
                           }
                       }
                   } else {
                       searchItem.collapseActionView();
                       suggestionsAdapter.swapCursor(null);
                   }
                }
            });
        } else {
            // Losing focus always collapses the search and empties the suggestions.
            searchItem.collapseActionView();
            suggestionsAdapter.swapCursor(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null) {
            // Re-read on every resume; onCreateOptionsMenu and the broadcast receiver both depend
            // on this field.
            update = Update.getSavedResponse(getContext());
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        // Only suggestion task results are handled, and a null result is ignored.
        if (key.equals(itemsKey) && result != null) {
            suggestionsAdapter.notifyDataSetChanged();

            String query;
            String tag;

            if (result.isSuccess()) {
                Bundle params = result.extras;

                query = params.getString("query");
                tag = params.getString("section_id");
                // A missing section_id or family_id in the result places no limit on scope. A
                // result is kept only if its query equals the current text and both scopes match;
                // a result for "cat" that arrives after the text became "cats" is dropped, and the
                // list is cleared.
                boolean sectionCompatible = tag == null || tag.equals(sectionId);

                tag = params.getString("family_id");
                boolean familyCompatible = tag == null || tag.equals(familyId);

                if (query != null && query.equals(searchView.getQuery().toString())
                    && sectionCompatible && familyCompatible) {
                    Cursor cursor = (Cursor)result.data;
                    suggestionsAdapter.swapCursor(cursor);

                    if (query.isEmpty()) {
                        // Marks that empty-text suggestions are on screen, for onFocusChange to
                        // refresh later.
                        emptyQueryShown = true;
                    }

                    return;
                }
            }
            // Failed, stale and out-of-scope results all leave the suggestion list empty.
            suggestionsAdapter.swapCursor(null);
        }
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle params) {
        Result result = null;

        // Runs off the main thread for the worker; unknown keys return null, which
        // onBackgroundTaskCompleted ignores.
        if (key.equals(itemsKey)) {
            result = backend.search(params);
        }
        return result;
    }

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the fragment has no activity or its activity is
            // finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            update = Update.getSavedResponse(context);
            // Rebuilding the menu re-runs onCreateOptionsMenu, which shows or hides search from
            // the new response.
            getActivity().invalidateOptionsMenu();
        }
    };
}
