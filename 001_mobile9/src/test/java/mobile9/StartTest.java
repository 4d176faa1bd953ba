package mobile9;

import static org.junit.Assert.assertTrue;

import mobile9.activity.MainActivity;
import mobile9.fragment.SectionPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: the launcher starts the app; the splash loads the notice and the links; the home pager opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensTheHomePagerWithTheStandInsSections() throws Exception {
        MainActivity activity = AppRun.startToHome();
        System.out.println("texts: " + AppRun.texts(activity.getWindow().getDecorView()));
        assertTrue("home pager shown, was " + AppRun.current(activity), AppRun.current(activity) instanceof SectionPagerFragment);
    }
}
