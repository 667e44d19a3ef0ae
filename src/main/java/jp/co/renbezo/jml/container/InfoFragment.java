/*
 * Container whose child back stack starts at a TopInfoFragment. On top of that root it pushes
 * either a lyrics player for a chosen lyric or a screen named by a pending push notification. The
 * notification path is driven by preferences: onResume calls openInfoContent, which reads a stored
 * show mode and clears it to 0. For mode 1 or 2 it then builds a RankingListFragment or a
 * WebViewFragment from other stored push values. showLyricInfo is public and does not depend on
 * that preference state.
 */
package jp.co.renbezo.jml.container;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.RankingListData;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.RankingListFragment;
import jp.co.renbezo.jml.fragment.TopInfoFragment;
import jp.co.renbezo.jml.fragment.WebViewFragment;
import jp.co.renbezo.jml.firebase.PushRegistration;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

public class InfoFragment extends MusicFragment {
	/* (非 Javadoc)
	 * @see jp.co.renbezo.jml.container.MusicFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setPlayerType(3);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Add TopInfoFragment
		FragmentManager childFragmentManager = getChildFragmentManager();
		// Only an empty child stack gets a new root. When the stack survives, for example after
		// the view is recreated, the existing entries are kept and only the current tag is reset
		// to the root's name.
		if (childFragmentManager.getBackStackEntryCount() == 0) {
			Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), TopInfoFragment.class.getName());
			pushRootFragment(TopInfoFragment.class.getSimpleName(), fragment);
		} else {
			setCurrentTag(TopInfoFragment.class.getSimpleName());
		}
	}

	/**
	 * Opens the lyrics player for one lyric on top of the current stack. The arguments carry
	 * display mode 0, the given id and text fields exactly as passed (null values are stored as
	 * null), and "Info" as the origin.
	 */
	public void showLyricInfo(long lyricId, String title, String artst, String album) {
			//Add LyricsPlayerFragment
			Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
			
			// プレイヤーデータ設定
			Bundle playArgument = new Bundle();
			playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext().getString(R.string.title_main));
			playArgument.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName());
			playArgument.putInt("KEY_DISPLAY_MODE", 0);
			playArgument.putLong("KEY_LYRIC_ID", lyricId);
			playArgument.putString("KEY_TITLE", title);
			playArgument.putString("KEY_ARTIST", artst);
			playArgument.putString("KEY_ALBUM", album);
			playArgument.putString("KEY_FROM", "Info");
			player.setArguments(playArgument);

			// The four zeros take the place of the animation resources that openInfoContent passes
			// to its push call.
			pushFragment(LyricsPlayerFragment.class.getSimpleName(), player, 0, 0, 0, 0);
	}
	
	/**
	 * Acts on the stored push show mode: 1 opens a ranking list, 2 opens a web page, and any other
	 * value does nothing. The mode is reset to 0 before the target is checked. So a null parse
	 * result or an empty URL still consumes the notification, and the next onResume will not retry
	 * it.
	 */
	public void openInfoContent() {
		int pushShowMode = AppPreferences.getPushNotificationShowMode(JmlApplication.getAppContext());
		if ( pushShowMode == 1 ) {
			// プッシュ通知をクリア
			AppPreferences.setPushNotificationShowMode(JmlApplication.getAppContext(), 0);
			
			String listId = AppPreferences.getPushNotificationListShowPushListId(JmlApplication.getAppContext());
			RankingListData parseRankingList = PushRegistration.parseRankingList(JmlApplication.getAppContext(), listId);
			String pushId = AppPreferences.getPushNotificationPushId(JmlApplication.getAppContext());
			if ( parseRankingList != null ) {
				Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), RankingListFragment.class.getName());

				// Fragmentに関する引数群
				Bundle args =  getArguments();
				if (args == null) {
					args = new Bundle();
				}
				args.putSerializable("KEY_RANKING_DATA", parseRankingList);
				args.putString("KEY_PREV_VIEW_TYPE", "PREV_VIEW_TYPE_INFO");
				args.putBoolean("KEY_IS_PUSH_TAP", true);
				args.putString("KEY_PUSH_ID", pushId);
				args.putString("KEY_PREV_SCREEN_NAME", "Infomation");
				args.putString("KEY_MY_SCREEN_TAG", RankingListFragment.class.getSimpleName());
				args.putBoolean("KEY_TAB_VISIBLE", true);
				fragment.setArguments(args);

				backToTopAndPushFragment2(RankingListFragment.class.getSimpleName(), fragment,
						R.anim.enter_right, R.anim.exit_left, R.anim.enter_left, R.anim.exit_right);

			}
		} else if ( pushShowMode == 2 ) {
			// プッシュ通知をクリア
			AppPreferences.setPushNotificationShowMode(JmlApplication.getAppContext(), 0);
			
			String showUrl = AppPreferences.getPushNotificationWebShowUrl(JmlApplication.getAppContext());
			if ( showUrl != null && ! showUrl.isEmpty() ) {
				Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), WebViewFragment.class.getName());

				// Fragmentに関する引数群
				Bundle args =  getArguments();
				if (args == null) {
					args = new Bundle();
				}
				args.putString("KEY_SCREEN_TITLE", AppPreferences.getPushNotificationWebShowTitle(JmlApplication.getAppContext()));
				args.putString("KEY_URL", showUrl);
				args.putString("KEY_PREV_SCREEN_NAME", "Infomation");
				args.putString("KEY_MY_SCREEN_TAG", RankingListFragment.class.getSimpleName());
				args.putBoolean("KEY_TAB_VISIBLE", true);
				fragment.setArguments(args);

				backToTopAndPushFragment2(WebViewFragment.class.getSimpleName(), fragment,
						R.anim.enter_right, R.anim.exit_left, R.anim.enter_left, R.anim.exit_right);

			}
		}
		
	}

	
	/**
	 * Every resume re-checks the stored push show mode, so a notification recorded in preferences
	 * while this container was paused is opened when it comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		FragmentManager childFragmentManager = getChildFragmentManager();
		DebugLog.logDebug(getClass().getSimpleName(), "******* onResume() : backStackEntryCount="
				+ childFragmentManager.getBackStackEntryCount());
		openInfoContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentManager childFragmentManager = getChildFragmentManager();
		DebugLog.logDebug(getClass().getSimpleName(), "******* onPause() : backStackEntryCount="
				+ childFragmentManager.getBackStackEntryCount());
	}
}
