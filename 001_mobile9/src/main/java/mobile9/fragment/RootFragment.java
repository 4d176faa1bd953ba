package mobile9.fragment;

/**
 * A top page of the app (home sections, downloads) that handles back itself and tells the host
 * whether it is at its root level, where the drawer toggle shows instead of the up arrow.
 */
public class RootFragment {

    /**
     * isRootPage tells the host whether to show the drawer toggle instead of the up arrow.
     */
    public interface Listener {
        boolean onBackPressed();
        boolean isRootPage();
    }
}
