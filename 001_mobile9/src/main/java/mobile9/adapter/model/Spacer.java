/*
 * Exposes only a fixed integer LAYOUT_ID constant, with no state.
 */
package mobile9.adapter.model;

public class Spacer {

    public static final int LAYOUT_ID = 2131427485;
}
