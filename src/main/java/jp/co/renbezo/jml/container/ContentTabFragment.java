/*
 * Keeps a child back stack rooted at a RankingTopFragment, which is created through the
 * application context and registered under that class's simple name. The first view creation
 * pushes the root; later ones only restore the current tag.
 */
package jp.co.renbezo.jml.container;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import jp.co.renbezo.jml.fragment.RankingTopFragment;
import jp.co.renbezo.jml.util.JmlApplication;

public class ContentTabFragment extends MusicFragment {
	/* (非 Javadoc)
	 * @see jp.co.renbezo.jml.container.MusicFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setPlayerType(4);

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		FragmentManager childFragmentManager = getChildFragmentManager();

		// An empty child stack means no root exists yet; a stack that survived keeps its entries
		// untouched.
		if(childFragmentManager.getBackStackEntryCount() == 0){
			Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), RankingTopFragment.class.getName());
			pushRootFragment(RankingTopFragment.class.getSimpleName(), fragment);
		} else {
			setCurrentTag(RankingTopFragment.class.getSimpleName());
		}
	}
}
