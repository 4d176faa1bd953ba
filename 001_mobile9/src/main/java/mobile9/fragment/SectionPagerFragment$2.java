/*
 * Runnable that swaps the given fragment's pager adapter for a new one and then starts the section
 * links load.
 */
package mobile9.fragment;

public class SectionPagerFragment$2 implements Runnable {
  public SectionPagerFragment$2(final SectionPagerFragment fragment) {
    this.fragment = fragment;
  }

  public final SectionPagerFragment fragment;

  @Override
  public void run() {
    SectionPagerFragment.recreateAdapter(fragment);
    SectionPagerFragment.startLoadingFor(fragment);
  }
}
