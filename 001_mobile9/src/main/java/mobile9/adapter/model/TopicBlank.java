/*
 * Shows one message string in a blank topic cell; bind sets the text only when the layout has the
 * message view.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

public class TopicBlank {

    public static final int LAYOUT_ID = R.layout.cell_topic_blank;

    public String mMessage;

    public TopicBlank(String message){
        mMessage = message;
    }

    public void bindViewHolder(ViewHolder holder) {
        if(holder.message != null) {
            holder.message.setText(mMessage);
        }
    }

    public static class ViewHolder {

        public TextView message;

        public ViewHolder(View view) {
            // The id comes from com.facebook.R, not the app's own R, so the cell layout must use
            // that id.
            message = (TextView) view.findViewById(com.facebook.R.id.message);
        }
    }
}
