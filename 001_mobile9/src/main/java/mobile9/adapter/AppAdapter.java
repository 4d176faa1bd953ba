/*
 * Lists the device's launcher apps for an icon-picking dialog, lets the user filter them by name
 * and lets the user pick one. loadApps fills a static list that all instances share. It reads that
 * list from a JSON snapshot in default shared preferences. When the snapshot is missing or
 * unreadable, it queries the package manager, writes each app icon as a PNG into the cache
 * directory and saves a new snapshot. items points at the shared list or at a filtered copy, and
 * both are kept sorted by app name. A tap records selectedPosition and fills the IconDialog's
 * fields, filter clears them again, and clearCache makes the next loadApps rebuild everything.
 */
package mobile9.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile9.adapter.holder.AppViewHolder;
import mobile9.adapter.model.AppItem;
import mobile9.adapter.model.AppItemCache;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.dialog.IconDialog;

import org.json.JSONArray;
import org.json.JSONException;

public class AppAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    public SharedPreferences preferences;
    /**
     * Shared by every adapter instance; null or empty means loadApps must rebuild it. With no
     * filter active, items refers to this same list, so sorting items sorts it too.
     */
    public static List<AppItem> cachedItems;
    public List<AppItem> items = new ArrayList<>();
    public Listener listener;
    public Context context;
    /**
     * Index in items of the chosen app, or -1 when none is chosen; onBindViewHolder compares it
     * with each position to mark the selected row.
     */
    public int selectedPosition = -1;

    public AppAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Drops both the preference snapshot and the in-memory list, so the next loadApps rescans the
     * package manager. The PNG files stay until that rescan empties the directory.
     */
    public static void clearCache(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .remove("installed_apps")
                .apply();
        cachedItems = null;
    }

    public void loadApps() {
        if (cachedItems == null || cachedItems.isEmpty()) {
            cachedItems = new ArrayList<>();
            // The snapshot is a JSON array whose elements are strings, each a Gson-serialized
            // AppItemCache.
            String installedApps = preferences.getString("installed_apps", null);
            JSONArray jsonArray = null;

            if (installedApps != null) {
                try {
                    jsonArray = new JSONArray(installedApps);
                } catch (JSONException e) {
                    // never mind
                }
            }

            // Reached when there was no snapshot or it failed to parse; a corrupt snapshot is
            // rebuilt and overwritten.
            if (jsonArray == null) {
                PackageManager pm = context.getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                File mCacheDir = new File(context.getCacheDir(), "installed_apps");

                // Old icon files are deleted before the rescan, and a plain file in the
                // directory's place is removed so mkdirs can create the directory.
                if (mCacheDir.exists()) {
                    if (mCacheDir.isDirectory()) {
                        for (File f : mCacheDir.listFiles()) {
                            f.delete();
                        }
                    } else {
                        mCacheDir.delete();
                    }
                }

                mCacheDir.mkdirs();

                // Only activities that answer MAIN with the LAUNCHER category are listed. An app
                // with two launcher activities gives two entries that share a package name and
                // icon but differ in className.
                List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
                jsonArray = new JSONArray();

                for (ResolveInfo info : pkgAppsList) {
                    ActivityInfo activityInfo = info.activityInfo;
                    AppItemCache appItemCache = new AppItemCache();
                    appItemCache.packageName = activityInfo.applicationInfo.packageName;
                    appItemCache.appName = info.loadLabel(pm).toString();
                    appItemCache.className = activityInfo.name;

                    Drawable drawable = null;

                    try {
                        // If the package cannot be found, drawable stays null and the entry is
                        // still stored, without an icon path.
                        drawable = pm.getApplicationIcon(appItemCache.packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    if (drawable != null) {
                        Bitmap bitmap;
                        if (drawable instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                            bitmap = bitmapDrawable.getBitmap();
                        } else {
                            int width = drawable.getIntrinsicWidth();
                            int height = drawable.getIntrinsicHeight();
                            int size = ScreenSize.getLauncherIconSize();
                            width = width > 0 ? width : size;
                            height = height > 0 ? height : size;
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);
                        }

                        // One PNG per activity, named from its class name, so entries of the same
                        // package do not overwrite each other.
                        File cacheFile = new File(mCacheDir, Utils2.appendTwo(new StringBuilder(), appItemCache.className, ".png"));
                        try {
                            FileOutputStream out = new FileOutputStream(cacheFile);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            // appIcon is set only after the write succeeds; on an IOException the
                            // entry is kept with no icon path.
                            appItemCache.appIcon = cacheFile.getAbsolutePath();
                        } catch (IOException e) {
                        }
                    }

                    jsonArray.put(App.getGson().toJson(appItemCache, AppItemCache.class));
                }
                // Once saved, the snapshot lets later loads skip the package scan, even in a new
                // adapter, until clearCache removes it.
                preferences.edit().putString("installed_apps", jsonArray.toString()).apply();
            }

            // Elements that cannot be read as strings are skipped; the rest become AppItems in
            // snapshot order, then get sorted.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    AppItemCache itemCache = App.getGson().fromJson(jsonArray.getString(i), AppItemCache.class);
                    cachedItems.add(new AppItem(itemCache));
                } catch (JSONException e) {
                }
            }
        }

        items = cachedItems;

        sortItems();

        // refresh on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sorts items in place by app name ignoring case, e.g. "camera" before "Clock". It is
     * synchronized together with filter, which also replaces and sorts items.
     */
    public final synchronized void sortItems() {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                AppItem item1 = (AppItem) o1;
                AppItem item2 = (AppItem) o2;

                return item1.getAppName().compareToIgnoreCase(item2.getAppName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = Utils2.inflateView(viewGroup, R.layout.cell_app, viewGroup, false);
        AppViewHolder viewHolder = new AppViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        AppViewHolder holder = (AppViewHolder) vh;
        AppItem item = items.get(i);

        item.bindViewHolder(holder.appHolder, i, i == selectedPosition);
        View tap = holder.appHolder.tapView;
        if (tap != null) tap.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.tap: {
                // The tap view's tag is read as the row position, indexing items, which may be a
                // filtered list.
                selectedPosition = (Integer) v.getTag();
                AppItem item = items.get(selectedPosition);

                // The listener must be an IconDialog; the selection is written straight into its
                // fields.
                IconDialog iconDialog = (IconDialog) listener;

                iconDialog.selectedApp = item;

                iconDialog.placeholderView.setVisibility(View.INVISIBLE);
                iconDialog.appNameView.setText(iconDialog.selectedApp.getAppName());
                iconDialog.nameInput.setText(iconDialog.selectedApp.getAppName());
                // The icon comes from the PNG path that loadApps cached.
                App.getPicasso().load(new File(iconDialog.selectedApp.getAppIcon())).into(iconDialog.iconView, null);

                iconDialog.searchInput.clearFocus();
                iconDialog.okButton.setEnabled(true);

                // Rebinding every row moves the selection highlight from the old position to the
                // new one.
                notifyDataSetChanged();

                break;
            }
        }
    }

    public synchronized void filter(String filter) {
        // Does nothing before the first loadApps has filled the shared list.
        if (cachedItems == null) return;

        // Any earlier choice is dropped, since positions change with the new list. The dialog is
        // reset to its empty state with OK disabled.
        selectedPosition = -1;
        if (listener != null) {
            IconDialog iconDialog = (IconDialog) listener;

            iconDialog.selectedApp = null;

            iconDialog.placeholderView.setVisibility(View.VISIBLE);
            iconDialog.appNameView.setText("");
            iconDialog.nameInput.setText("");
            iconDialog.iconView.setImageResource(android.R.color.transparent);
            iconDialog.okButton.setEnabled(false);
        }
        // An empty filter restores the full list through loadApps, which reuses the cache instead
        // of rescanning.
        if (filter.isEmpty()) {
            loadApps();
        } else {
            // A case-insensitive substring match builds a fresh list and leaves the shared one
            // intact, e.g. "cam" keeps "Camera" and "Webcam".
            List<AppItem> list = new ArrayList<>();

            for (AppItem item : cachedItems) {
                if (item.getAppName().toLowerCase().contains(filter.toLowerCase())) {
                    list.add(item);
                }
            }

            items = list;

            sortItems();

            notifyDataSetChanged();
        }
    }

    public interface Listener {

    }
}
