package mobile9.common;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mobile9.market.ggs.R;

/**
 * Asks for a runtime permission. requestPermission returns true when the permission is already
 * held; otherwise the rationale is shown when Android asks for one, the system prompt follows, and
 * the callback runs once it is granted. A denial with forced set closes the activity.
 */
public class PermissionsHandler {
    private static final String FRAGMENT_TAG = "permissions_handler";

    public boolean forced;

    private FragmentActivity activity;
    private Fragment fragment;

    public interface Callback {
        void onGranted();
    }

    public PermissionsHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    public PermissionsHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean requestPermission(final String permission, String rationale, final Callback callback) {
        // A handler built from a fragment uses that fragment's current activity, so the fragment
        // must be attached.
        final FragmentActivity activity = this.activity != null ? this.activity : fragment.getActivity();
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // The dialog cannot be cancelled, so the user picks either Allow, which leads to the
        // system prompt, or Deny.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ask(activity, permission, callback);
                        }
                    })
                    .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDenied(activity);
                        }
                    })
                    .show();
        } else {
            ask(activity, permission, callback);
        }
        // false also while a prompt is pending; the callback runs later, and only on a grant.
        return false;
    }

    private void ask(FragmentActivity activity, String permission, Callback callback) {
        RequestFragment request = new RequestFragment();
        request.handler = this;
        request.permission = permission;
        request.callback = callback;
        // The result arrives through a fragment; commitAllowingStateLoss keeps the request from
        // throwing once the activity state has been saved.
        activity.getSupportFragmentManager().beginTransaction().add(request, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /**
     * Without forced, a denial just ends the flow and the callback is never called.
     */
    private void onDenied(FragmentActivity activity) {
        if (forced) {
            activity.finish();
        }
    }

    /**
     * Headless fragment that receives the system prompt's result, then removes itself.
     */
    public static class RequestFragment extends Fragment {
        /**
         * None of these fields is saved, so a fragment the system recreates has them null, which
         * onStart handles.
         */
        public PermissionsHandler handler;
        public String permission;
        public Callback callback;

        @Override
        public void onStart() {
            super.onStart();
            if (handler == null) {
                // Recreated by the system after the request's owner is gone.
                remove();
            } else if (permission != null) {
                // permission is cleared so a later onStart, such as after the prompt closes, does
                // not ask again.
                requestPermissions(new String[]{permission}, 1);
                permission = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            FragmentActivity activity = getActivity();
            // An empty result means the request was interrupted, and it counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else if (activity != null) {
                handler.onDenied(activity);
            }
            remove();
        }

        private void remove() {
            // Once the fragment is detached there is no manager and nothing to remove.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
