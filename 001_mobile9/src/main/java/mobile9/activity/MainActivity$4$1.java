/*
 * Handles an update prompt on the main activity: while it shows, the tab bar, toolbar and app bar
 * are hidden and the drawer is locked.
 */
package mobile9.activity;

import mobile9.common.Update;

public class MainActivity$4$1 implements Update.HandleListener
{
	public final MainActivity$4 this$1;
	
	public MainActivity$4$1(MainActivity$4 this$1)
	{
		this.this$1 = this$1;
	}
	
	@Override
	public void onShow()
	{
		MainActivity.tabLayoutOf(this$1.this$0).setVisibility(8);
		MainActivity.toolbarOf(this$1.this$0).setVisibility(8);
		MainActivity.appBarLayoutOf(this$1.this$0).setVisibility(8);
		MainActivity.drawerLayoutOf(this$1.this$0).b();
		MainActivity.drawerLayoutOf(this$1.this$0).setDrawerLockMode(1);
	}
	
	@Override
	public void onDismiss()
	{
		// Dismissing the prompt closes the activity instead of returning to it.
		this$1.this$0.finish();
	}
}
