/*
 * Shows a core Error as text, obtained through Result.getErrorMessage. The holder also exposes a
 * retry button, but no listener is attached to it here.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

import mobile9.core.Result;

public class ErrorItem {

    public static final int LAYOUT_ID = R.layout.cell_error;

    public mobile9.core.Error mError;
    public ErrorItem(mobile9.core.Error error) {
        mError = error;
    }

    /**
     * The label is filled only when the layout contains it.
     */
    public void bindViewHolder(ViewHolder holder) {
        if (holder.errorLabel != null) {
            holder.errorLabel.setText(Result.getErrorMessage(mError));
        }
    }

    // ================================
    // ViewHolder
    // ================================

    public static class ViewHolder {

        public TextView errorLabel;
        public Button retryBtn;

        public ViewHolder(View view) {
            errorLabel = (TextView) view.findViewById(R.id.error_label);
            retryBtn = (Button) view.findViewById(R.id.retry);
        }
    }
}
