/*
 * Shows a dialog with close, cancel and upgrade buttons and forwards the clicks to a
 * MigrateListener. The views are looked up in onCreateView. Click handlers are attached in
 * onResume and removed in onPause, so taps reach the listener only while the fragment is resumed.
 * The listener also receives onDestroyed when the fragment is destroyed.
 */
package mobile9.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.mobile9.market.ggs.R;

public class MigrateDialog extends AppCompatDialogFragment
        implements View.OnClickListener {

    public Button cancelButton;
    public ImageView closeButton;
    public MigrateListener listener;
    public Button upgradeButton;

    public interface MigrateListener {
        void onCancel();

        void onDestroyed();

        void onUpgrade();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close and cancel both map to onCancel. The listener has to be set before the dialog
            // is resumed, because clicks call it directly.
            case R.id.cancel:
            case R.id.close:
                this.listener.onCancel();
                break;
            case R.id.upgrade:
                this.listener.onUpgrade();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation value 1 is SCREEN_ORIENTATION_PORTRAIT, so the host activity is asked to
        // switch to portrait.
        this.getActivity().setRequestedOrientation(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_migrate, container);
        this.closeButton = (ImageView)view.findViewById(R.id.close);
        this.upgradeButton = (Button)view.findViewById(R.id.upgrade);
        this.cancelButton = (Button)view.findViewById(R.id.cancel);
        if (this.getDialog() != null) {
            Window window = this.getDialog().getWindow();
            if (window != null) {
                // ColorDrawable(0) is fully transparent, which replaces the default dialog window
                // background so only the inflated layout shows.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null) {
            this.listener.onDestroyed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null checks skip any button that was not found in the layout.
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(null);
        }
        if (this.upgradeButton != null) {
            this.upgradeButton.setOnClickListener(null);
        }
        if (this.cancelButton != null) {
            this.cancelButton.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.closeButton != null) {
            // Handlers are attached again on every resume, which pairs them with their removal in
            // onPause.
            this.closeButton.setOnClickListener(this);
        }
        if (this.upgradeButton != null) {
            this.upgradeButton.setOnClickListener(this);
        }
        if (this.cancelButton != null) {
            this.cancelButton.setOnClickListener(this);
        }
    }
}
