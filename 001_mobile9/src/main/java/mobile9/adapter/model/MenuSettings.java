/*
 * Binds one toggle row of the settings menu. The id picks the label and reads the current state
 * from premium, screen, member or push notification settings. The bound switch is kept in
 * mSwitcher so that setSwitchChecked and setSwitchEnabled can update it without a rebind. The
 * enabled flag is stored so the next bind applies it again.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.backend.MemberBackend;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.ScreenSize;
import mobile9.view.CustomSwitch;

public class MenuSettings {
    public static final int LAYOUT_ID = R.layout.cell_menu_settings;

    public static final String FAMILY_FILTER = "family_filter";
    public static final String DATA_SAVING_MODE = "data_saving_mode";
    public static final String PREFER_GOOGLE_PLAY = "prefer_google_play";
    public static final String PUSH_NOTIFICATION = "push_notification";
    public String mId;
    public CustomSwitch mSwitcher;
    public boolean mSwitchEnabled = true;

    public MenuSettings(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void bindViewHolder(ViewHolder holder) {
        String name = "";
        boolean checked = false;
        // An id matching none of the four constants leaves the label empty and the switch
        // unchecked. Data saving counts as on only when its mode value is 1.
        switch (mId) {
            case FAMILY_FILTER:
                name = ScreenSize.getString(R.string.family_filter);
                checked = Premium.isFamilyFilterEnabled();
                break;
            case DATA_SAVING_MODE:
                name = ScreenSize.getString(R.string.data_saving_mode);
                checked = (ScreenSize.getDataSavingMode() == 1);
                break;
            case PREFER_GOOGLE_PLAY:
                name = ScreenSize.getString(R.string.prefer_google_play);
                checked = MemberBackend.isPreferGooglePlay();
                break;
            case PUSH_NOTIFICATION:
                name = ScreenSize.getString(R.string.push_notification);
                checked = PushNotification.enabled;
                break;
        }
        holder.name.setText(name);
        mSwitcher = holder.switcher;
        mSwitcher.setCheckedValue(checked);
        // The id tag lets a handler reading the switch's tag tell which setting was toggled.
        mSwitcher.setTag(mId);

        mSwitcher.setEnabled(mSwitchEnabled);
    }

    /**
     * Does nothing before the first bind, while mSwitcher is null. The checked value is not
     * stored, so the next bind recomputes it from the settings.
     */
    public void setSwitchChecked(boolean checked) {
        if (mSwitcher != null) {
            mSwitcher.setCheckedValue(checked);
        }
    }

    /**
     * The flag is stored even before any bind, so bindViewHolder applies it when it runs.
     */
    public void setSwitchEnabled(boolean enabled) {
        if (mSwitcher != null) {
            mSwitcher.setEnabled(enabled);
        }
        mSwitchEnabled = enabled;
    }

    public static class ViewHolder {
        public TextView name;
        public CustomSwitch switcher;

        public ViewHolder(View view) {
            name = view.findViewById(R.id.name);
            switcher = view.findViewById(R.id.switcher);
        }
    }
}
