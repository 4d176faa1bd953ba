/*
 * Holds only a layout id used for a list cell.
 */
package mobile9.adapter.model;

public class LoadingItem {
    public static final int LAYOUT_ID = 2131427386;
}
