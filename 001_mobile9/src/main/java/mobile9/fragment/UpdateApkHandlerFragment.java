package mobile9.fragment;

import android.os.Bundle;

import mobile9.common.Update;

/**
 * The update page that Update.CheckTask puts into the update notice container when a notice
 * asks for an update. It works as UpdateFragment, on the saved notice response instead of
 * arguments.
 */
public class UpdateApkHandlerFragment extends UpdateFragment {

    /**
     * Takes no arguments; onCreate reads the saved notice response instead.
     */
    public static UpdateApkHandlerFragment newInstance() {
        return new UpdateApkHandlerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved response is read only when super.onCreate left update null. It can still be
        // null if no notice was saved.
        if (update == null) {
            update = Update.getSavedResponse(getContext());
            // Update.handle shows the page only for an update it downloads from the upgrade address
            // (a store link it cannot open, or a suspended one), so the saved notice is read the same way.
            if (update != null && (update.update.startsWith("market://") || update.update.startsWith("suspended://"))) {
                update.update = update.upgrade;
            }
        }
    }
}
