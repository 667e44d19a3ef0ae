/*
 * Container whose child back stack starts with a MenuFragment. The root is pushed on the first
 * view creation, and the container is only re-tagged when the stack already has entries.
 */
package jp.co.renbezo.jml.container;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import jp.co.renbezo.jml.fragment.MenuFragment;
import jp.co.renbezo.jml.util.JmlApplication;

public class PlaylistTopFragment extends TabFragment {
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		FragmentManager childFragmentManager = getChildFragmentManager();

		//Add MenuFragment
		if(childFragmentManager.getBackStackEntryCount() == 0){
			// Created through the application context rather than the host activity.
			Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MenuFragment.class.getName());
			pushRootFragment(MenuFragment.class.getSimpleName(), fragment);
		} else {
			setCurrentTag(MenuFragment.class.getSimpleName());
		}
	}
}
