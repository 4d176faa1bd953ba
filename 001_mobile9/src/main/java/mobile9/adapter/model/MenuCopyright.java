package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.android.tools.r8.Utils2;
import com.mobile9.market.ggs.R;

import java.util.Calendar;

import mobile9.backend.LinksBackend;
import mobile9.common.ScreenSize;

public class MenuCopyright {
    public static final int LAYOUT_ID = R.layout.cell_menu_copyright;

    public void bindViewHolder(ViewHolder holder, int index) {
        holder.tapView.setTag(index);

        String version = String.format(ScreenSize.getString(R.string.version_number), ScreenSize.getAppVersionName());
        // When the backend's APK version string equals "mobile9", the full version text is
        // appended to the version line.
        if (LinksBackend.getApkVersion().equals("mobile9")) {
            version = Utils2.startBuilder(version).append(ScreenSize.getString(R.string.full_version)).toString();
        }
        holder.version.setText(version);

        // The year comes from the device calendar at bind time, so it stays current without a
        // rebuild.
        String copyright = String.format(ScreenSize.getString(R.string.copyright), Calendar.getInstance().get(Calendar.YEAR));
        holder.copyright.setText(copyright);

        holder.privacyPolicy.setText(ScreenSize.getString(R.string.privacy_policy));
        // The privacy label carries the same index as the tap view, so a click on either one
        // resolves to this row.
        holder.privacyPolicy.setTag(index);
    }

    public static class ViewHolder {
        public View tapView;
        public TextView version;
        public TextView copyright;
        public TextView privacyPolicy;

        public ViewHolder(View view) {
            tapView = view.findViewById(R.id.tap);
            version = view.findViewById(R.id.version);
            copyright = view.findViewById(R.id.copyright);
            privacyPolicy = view.findViewById(R.id.privacy_policy);
        }
    }
}
