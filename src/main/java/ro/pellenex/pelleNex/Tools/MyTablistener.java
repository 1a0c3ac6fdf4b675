/*
 * Tab listener that shows one fragment in the content frame while its action bar tab is selected
 * and removes it when the tab is left; reselecting the tab changes nothing.
 */
package ro.pellenex.pelleNex.Tools;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;

import ro.pellenex.pelleNex.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyTablistener implements ActionBar.TabListener {

	/**
	 * The same fragment instance is placed again on each selection.
	 */
	private Fragment fragment;

	public MyTablistener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.replace(R.id.content_frame, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Removing rather than detaching means the fragment's view is rebuilt the next time the
		// tab is selected.
		ft.remove(fragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
}
