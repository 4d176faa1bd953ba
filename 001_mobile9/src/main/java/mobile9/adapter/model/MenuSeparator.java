package mobile9.adapter.model;

/**
 * Marker for a menu divider row; only its raw layout id is used.
 */
public class MenuSeparator {
    public static final int LAYOUT_ID = 2131427393;
}
