/*
 * A marker item that carries only a fixed layout resource id and no data.
 */
package mobile9.adapter.model;

public class BlankItem {

    public static final int LAYOUT_ID = 2131427369;

    public BlankItem() { }
}
