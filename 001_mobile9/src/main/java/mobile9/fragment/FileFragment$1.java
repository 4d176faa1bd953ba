/*
 * Runs the last step of a non-APK download once the premium check reports success or a skip, and
 * only while the fragment is still attached. FileFragment.checkPremiumThenDownload creates it, and
 * it works on that fragment through FileFragment's static accessors.
 */
package mobile9.fragment;

import com.mobile9.market.ggs.R;

import mobile9.backend.LinksBackend;
import mobile9.common.Downloader;
import mobile9.common.Premium;
import mobile9.common.ScreenSize;

public class FileFragment$1 implements Premium.Callback {
    public final FileFragment fragment;

    public FileFragment$1(final FileFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onResult(final boolean success, final boolean skipped, final boolean force) {
        // A failed check that was not skipped does nothing, so the download button keeps its
        // current state.
        if (success || skipped) {
            if (this.fragment.isAdded()) {
                if (FileFragment.getFile(this.fragment).isApk()) {
                    // For an APK, nothing opens unless the file has a non-empty download link.
                    if (FileFragment.getFile(this.fragment).links.download != null && !FileFragment.getFile(this.fragment).links.download.isEmpty()) {
                        final String defaultUrl = LinksBackend.buildDefaultUrl(FileFragment.getFile(this.fragment).links.download);
                        ScreenSize.openUrl(defaultUrl);
                    }
                }
                else {
                    // The button is bound as downloading and shows indeterminate "connecting"
                    // progress before any Downloader callback arrives.
                    FileFragment.getAdapter(this.fragment).bindDownloadButton(FileFragment.getFile(this.fragment), false, true);
                    FileFragment.getAdapter(this.fragment).updateProgress(this.fragment.getString(R.string.connecting), 0, 0, true);
                    Downloader.startDownload(FileFragment.getFile(this.fragment));
                    // The flag makes onListenResult dispatch the file's post-download action once
                    // the listener reports it complete.
                    FileFragment.setPendingAutoDownload(this.fragment, true);
                    if (!FileFragment.isPendingDownload(this.fragment)) {
                        FileFragment.setPendingDownload(this.fragment, true);
                    }
                }
            }
        }
    }
}
