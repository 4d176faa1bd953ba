/*
 * SwitchCompat that remembers its change listener so the checked state can be set from code
 * without notifying it.
 */
package mobile9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.R;
import androidx.appcompat.widget.SwitchCompat;

public class CustomSwitch extends SwitchCompat {

    public CompoundButton.OnCheckedChangeListener listener;

    public CustomSwitch(Context context) {
        super(context);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Detaches the listener, changes the state and reattaches the remembered one, so user changes
     * still notify but this call does not.
     */
    public void setCheckedValue(boolean checked) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Kept so setCheckedValue can restore it.
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
