/*
 * A heading cell that writes a name string into its TextView when the layout has one.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.TextView;

import com.mobile9.market.ggs.R;

public class FileRelated {

    public static final int LAYOUT_ID = R.layout.cell_file_related;

    public String mName;

    public FileRelated(String name) {
        mName = name;
    }

    public void bindViewHolder(ViewHolder holder) {
        if (holder.name != null) {
            holder.name.setText(mName);
        }
    }

    // ===========================================
    // ViewHolder
    // ===========================================

    public static class ViewHolder {
        public TextView name;

        /**
         * name is null when the layout lacks that id, and bind checks it before setting the text.
         */
        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
