package mobile9.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.holder.MenuViewHolder;
import mobile9.adapter.model.MenuCopyright;
import mobile9.adapter.model.MenuCover;
import mobile9.adapter.model.MenuItem;
import mobile9.adapter.model.MenuSeparator;
import mobile9.adapter.model.MenuSettings;
import mobile9.adapter.model.MenuUpdate;
import mobile9.adapter.model.MenuUpgrade;
import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.Member;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.ScreenSize;
import mobile9.common.Update;
import mobile9.view.CustomSwitch;

public class MenuAdapter extends RecyclerView.Adapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MemberBackend.Listener {
    /**
     * Holds the last constructed adapter; ensureBackendListener uses it to re-register with
     * MemberBackend.
     */
    public static MenuAdapter instance;
    public Context context;
    public Listener listener;
    public List<Object> items = new ArrayList();
    public MenuSettings pushSettings; // cleared at clearSettings()
    public MenuSettings familyFilterSettings; // cleared at clearSettings()
    public MenuSettings dataSavingSettings; // cleared at clearSettings()
    public MenuSettings preferGooglePlaySettings; // cleared at clearSettings()
    /**
     * Chevron taken from the most recently created cover holder and handed to the listener when
     * the dropdown row is tapped.
     */
    public ImageView chevron;
    public UpdateResponse updateResponse; // last known update response
    /**
     * Currently selected menu entry; rebuildItems treats null as home.
     */
    public String menuId; // selectMenu()

    /**
     * On each connectivity change, the push switch is enabled only while an active network exists;
     * before the push row is bound, nothing happens.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (getPushSettings(MenuAdapter.this) != null) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                getPushSettings(MenuAdapter.this).setSwitchEnabled(netInfo != null);
            }
        }
    };

    public static MenuSettings getPushSettings(MenuAdapter adapter) {
        return adapter.pushSettings;
    }

    /**
     * Drops all cached rows and rebinds everything, so onBindViewHolder re-captures the settings
     * rows from the current list instead of keeping references from a previous one.
     */
    public static void clearSettings(MenuAdapter adapter) {
        adapter.pushSettings = null;
        adapter.familyFilterSettings = null;
        adapter.dataSavingSettings = null;
        adapter.preferGooglePlaySettings = null;
        adapter.notifyDataSetChanged();
    }

    public interface Listener {
        void onDropdownClicked(View chevron);
        void onPushNotificationChanged(boolean on);
        void onFamilyFilterChanged(boolean on);
        void onDataSavingChanged(boolean on);
        void onPreferGooglePlayChanged(boolean on);
        void onCopyrightClicked();
        void onItemSelected(String menu, boolean selected);
    }

    /**
     * Assigning MemberBackend.listener replaces any earlier listener, so only the newest adapter
     * hears member changes.
     */
    public MenuAdapter(Context ctx, Listener listener) {
        instance = this;
        this.context = ctx;
        this.listener = listener;
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        MemberBackend.listener = this;
    }

    /**
     * Re-attaches the stored adapter only when MemberBackend has no listener. It never overrides
     * an existing listener and does nothing if no adapter was ever built.
     */
    public static void ensureBackendListener() {
        if (instance == null || MemberBackend.listener != null)
            return;
        MemberBackend.listener = instance;
    }


    /**
     * If the saved update response's APK file is missing, a download runs on the thread pool and
     * the upgrade button gives way to an indeterminate progress bar. If the file exists, the
     * Update listener is told the download finished. Returns true only when a download was
     * started; with no saved response it does nothing and returns false.
     */
    public boolean startUpdate() {
        UpdateResponse response = Update.getSavedResponse(context);
        boolean downloading = false;
        if (response != null) {
            if (!Update.getUpgradeApk(response).exists()) {
                Update.DownloadTask task = new Update.DownloadTask(response, true);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                downloading = true;
            } else if (Update.listener != null) {
                Update.listener.onDownloadFinished(true, true);
            }
        }
        if (downloading) {
            if (upgradeButton != null)
                upgradeButton.setVisibility(View.GONE);
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        return downloading;
    }

    /**
     * Uses flag 1 (install row) when Update.isDownloaded returns true and 0 otherwise, so this
     * path never adds the upgrade row.
     */
    public void refreshMenu() {
        rebuildItems(Update.isDownloaded(context, (UpdateResponse)null) ? 1 : 0);
    }

    /**
     * Rebinds only position 0, which rebuildItems always fills with the cover, passing a fresh
     * MenuCover as the payload.
     */
    public void refreshCover() {
        notifyItemChanged(0, new MenuCover(context, updateResponse));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Codes 1 to 7 must match the layout choice in onCreateViewHolder, so both change together.
     */
    @Override
    public int getItemViewType(int pos) {
        Object item = items.get(pos);
        if (item instanceof MenuCover)
            return 1;
        if (item instanceof MenuItem)
            return 2;
        if (item instanceof MenuSettings)
            return 3;
        if (item instanceof MenuCopyright)
            return 4;
        if (item instanceof MenuSeparator)
            return 5;
        if (item instanceof MenuUpdate)
            return 6;
        if (item instanceof MenuUpgrade)
            return 7;
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        MenuViewHolder viewHolder = (MenuViewHolder)holder;
        Object item = items.get(pos);
        // Separators (5) and update or upgrade rows (6, 7) need no binding; their buttons are
        // wired when the holder is created.
        int type = getItemViewType(pos);
        if (type == 1) {
            MenuCover cover = (MenuCover)item;
            cover.bindViewHolder(viewHolder.menuCoverHolder);
        } else if (type == 2) {
            MenuItem it = (MenuItem)item;
            it.bindViewHolder(viewHolder.menuItemHolder, pos);
        } else if (type == 3) {
            MenuSettings settings = (MenuSettings)item;
            settings.bindViewHolder(viewHolder.menuSettingsHolder);

            // The first bound row for each id is cached; later binds with that id are ignored
            // until clearSettings sets the field back to null.
            String s = settings.getId();
            if (pushSettings == null && s.equals("push_notification"))
                pushSettings = settings;
            if (familyFilterSettings == null && s.equals("family_filter"))
                familyFilterSettings = settings;
            if (dataSavingSettings == null && s.equals("data_saving_mode"))
                dataSavingSettings = settings;
            if (preferGooglePlaySettings == null && s.equals("prefer_google_play"))
                preferGooglePlaySettings = settings;
        } else if (type == 4) {
            MenuCopyright cr = (MenuCopyright)item;
            cr.bindViewHolder(viewHolder.menuCopyrightHolder, pos);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener == null)
            return;
        String tag = (String)buttonView.getTag();
        if (tag == null)
            return;
        // Each toggle disables its own switch before telling the listener, so it cannot be flipped
        // again until a reply re-enables it, as setFamilyFilterState does. A switch with no tag or
        // an unknown tag is ignored.
        switch (tag) {
            case "push_notification":
                // The switch is disabled until PushNotification's listener reports back and
                // re-enables it.
                if (pushSettings != null)
                    pushSettings.setSwitchEnabled(false);
                listener.onPushNotificationChanged(isChecked);
                break;
            case "family_filter":
                if (familyFilterSettings != null)
                    familyFilterSettings.setSwitchEnabled(false);
                listener.onFamilyFilterChanged(isChecked);
                break;
            case "data_saving_mode":
                if (dataSavingSettings != null)
                    dataSavingSettings.setSwitchEnabled(false);
                listener.onDataSavingChanged(isChecked);
                break;
            case "prefer_google_play":
                if (preferGooglePlaySettings != null)
                    preferGooglePlaySettings.setSwitchEnabled(false);
                listener.onPreferGooglePlayChanged(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        int id = v.getId();
        int p;
        switch (id) {
            case R.id.dropdown:
                if (chevron != null)
                    listener.onDropdownClicked(chevron);
                break;
            case R.id.promo:
                ScreenSize.openPromoLink(0);
                break;
            case R.id.tap:
                p = (int)v.getTag();
                Object item = items.get(p);
                if (item instanceof MenuItem) {
                    MenuItem m = (MenuItem)item;
                    if (!m.isEnabled())
                        break;
                    listener.onItemSelected(m.getId(), m.isSelected());
                }
                // copyright tap
                else if (item instanceof MenuCopyright) {
                    listener.onCopyrightClicked();
                }
                break;
            // Opens the policy page with an ACTION_VIEW intent, and only when a context is held.
            case R.id.privacy_policy:
                if (context != null) {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse("https://www.appstore.example/tos/"));

                    Intent i = new Intent(urlIntent);
                    context.startActivity(i);
                }
                break;
            // Install goes straight to Update, while upgrade goes through this adapter's
            // startUpdate so that the button and progress bar change.
            case R.id.install:
                Update.startUpdate(context, null, false);
                break;
            case R.id.upgrade:
                startUpdate();
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = 0;
        if (viewType == 1) {
            resId = R.layout.cell_menu_cover;
        } else if (viewType == 2) {
            resId = R.layout.cell_menu_item;
        } else if (viewType == 3) {
            resId = R.layout.cell_menu_settings;
        } else if (viewType == 4) {
            resId = R.layout.cell_menu_copyright;
        } else if (viewType == 5) {
            resId = R.layout.cell_menu_separator;
        } else if (viewType == 6) {
            resId = R.layout.cell_menu_update;
        } else if (viewType == 7) {
            resId = R.layout.cell_menu_upgrade;
        }

        View v = Utils2.inflateView(parent, resId, parent, false);
        // Every MenuViewHolder exposes all seven sub-holders; each block below wires only the
        // views that exist in the created layout, so the null checks pick out the row kind.
        MenuViewHolder holder = new MenuViewHolder(v);

        {
            View row = holder.menuCoverHolder.dropdown;
            if (row != null)
                row.setOnClickListener(this);
            View chev = holder.menuCoverHolder.chevron;
            if (chev != null)
                this.chevron = (ImageView)chev;
        }
        {
            View row = holder.menuCoverHolder.promo;
            if (row != null)
                row.setOnClickListener(this);
        }
        {
            View row = holder.menuItemHolder.tapView;
            if (row != null)
                row.setOnClickListener(this);
        }
        {
            CustomSwitch sw = holder.menuSettingsHolder.switcher;
            if (sw != null)
                sw.setOnCheckedChangeListener(this);
        }
        {
            View row = holder.menuCopyrightHolder.tapView;
            if (row != null)
                row.setOnClickListener(this);
            TextView textView = holder.menuCopyrightHolder.privacyPolicy;
            if (textView != null)
                textView.setOnClickListener(this);
        }
        {
            View row = holder.menuUpdateHolder.install;
            if (row != null)
                row.setOnClickListener(this);
        }
        {
            // upgrade button and progress bar
            Button b = holder.menuUpgradeHolder.upgrade;
            // The button and bar are kept for startUpdate and setProgress; a newer upgrade row
            // replaces them.
            if (b != null) {
                b.setOnClickListener(this);
                upgradeButton = holder.menuUpgradeHolder.upgrade;
            }
            ProgressBar p = holder.menuUpgradeHolder.progress;
            if (p != null) {
                progressBar = holder.menuUpgradeHolder.progress;
            }
        }
        return holder;
    }

    public void rebuildItems(int upgradeFlags) {
        // upgradeFlags: 1 shows the install item, 2 shows the upgrade item

        UpdateResponse response = Update.getSavedResponse(context);
        if (response != null)
            updateResponse = response;

        items.clear();
        items.add(new MenuCover(context, updateResponse));
        items.add(new MenuItem("home", menuId == null || menuId.equals("home")));
        items.add(new MenuItem("downloads", menuId != null && menuId.equals("downloads")));
        if (MemberBackend.getMember() != null)
            items.add(new MenuItem("achievement", menuId != null && menuId.equals("achievement")));

        if (upgradeFlags == 1) {
            items.add(new MenuSeparator());
            items.add(new MenuUpdate());
        } else if (upgradeFlags == 2) {
            items.add(new MenuSeparator());
            items.add(new MenuUpgrade());
        }
        items.add(new MenuSeparator());
        items.add(new MenuSettings("push_notification"));
        if (updateResponse != null && !updateResponse.is_police)
            items.add(new MenuSettings("family_filter"));
        items.add(new MenuSettings("data_saving_mode"));

        if (LinksBackend.getApkVersion().equals("mobile9") && updateResponse != null && !updateResponse.is_police)
            items.add(new MenuSettings("prefer_google_play"));
        items.add(new MenuSeparator());
        items.add(new MenuCopyright());

        clearSettings(this);
    }

    /**
     * Re-enables the family filter switch that onCheckedChanged disabled and sets its state;
     * before that row is bound, nothing happens.
     */
    public void setFamilyFilterState(boolean on) {
        if (familyFilterSettings != null) {
            familyFilterSettings.setSwitchEnabled(true);
            familyFilterSettings.setSwitchChecked(on);
        }
    }

    /**
     * Selects only the items whose id equals menu_id, and a missing menu_id selects none. It then
     * posts clearSettings to the main looper, so all rows are rebound there and show the new
     * selection. The bundle must be non-null.
     */
    public void selectMenu(Bundle bundle) {
        menuId = bundle.getString("menu_id");
        for (Object item : items) {
            if (item instanceof MenuItem) {
                MenuItem m = (MenuItem)item;
                m.setSelected(m.getId().equals(menuId));
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                clearSettings(MenuAdapter.this);
            }
        });
    }

    public ProgressBar progressBar;
    public Button upgradeButton;

    /**
     * Zero for both values means no download is running: the bar hides and the button returns.
     * Otherwise the bar becomes determinate, so (30, 100) shows 30 of 100.
     */
    public void setProgress(int percent, int total) {
        if (percent == 0 && total == 0) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (upgradeButton != null)
                upgradeButton.setVisibility(View.VISIBLE);
            return;
        }

        if (upgradeButton != null)
            upgradeButton.setVisibility(View.GONE);

        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            progressBar.setMax(total);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The rebuild is posted to the main looper, so it runs there whatever thread reports the
     * change, and it adds or removes the achievement entry.
     */
    @Override
    public void onMemberChanged(Member member) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                refreshMenu();
            }
        });
    }

    @Override
    public void onLoginResult(boolean isAutomatic, boolean nag) {}
}
