/*
 * Container that builds a single LyricsPlayerFragment as the root of its child back stack from its
 * own arguments. It translates the incoming display mode into the player's mode and, in one mode,
 * loads a music file first.
 */
package jp.co.renbezo.jml.container;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import jp.co.renbezo.jml.activity.LyricsPlayerActivity;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.util.JmlApplication;

public class LyricsDisplayFragment extends MusicFragment {
	/* (非 Javadoc)
	 * @see jp.co.renbezo.jml.container.MusicFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setPlayerType(7);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FragmentManager childFragmentManager = getChildFragmentManager();
		// Arguments must be set before this runs, because they are read without a null check. The
		// player is built only when the child stack is empty.
		if(childFragmentManager.getBackStackEntryCount() == 0){
			Bundle arguments = getArguments();
			long lyricsId = arguments.getLong("KEY_LYRICS_ID", -1);
			String title = arguments.getString("KEY_TITLE");
			String artist = arguments.getString("KEY_ARTIST");
			
			Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
			// プレイヤーデータ設定
			Bundle playArgument = new Bundle();
			// Incoming mode 1 becomes 3 and 2 becomes 4. Mode 3 becomes 5 when the lyric id is
			// negative (including the -1 default for a missing key), or 3 otherwise. Any other
			// value leaves the player's mode unset, and case 3 falls into default, which only
			// breaks.
			switch (arguments.getInt("KEY_DISPLAY_MODE", -1)) {
			case 1:
				playArgument.putInt("KEY_DISPLAY_MODE", 3);
				break;
			case 2:
				playArgument.putInt("KEY_DISPLAY_MODE", 4);
				
				String path = arguments.getString("KEY_MUSIC_PATH");
				// When setPlayItem reports failure, a file error is shown only if the host is a
				// LyricsPlayerActivity; the player is pushed either way.
				if (!setPlayItem(path)){
					FragmentActivity activity = getActivity();
					if(activity instanceof LyricsPlayerActivity){
						((LyricsPlayerActivity) activity).showFileError(path);
					}
				}
				break;
			case 3:
				if ( lyricsId < 0 ) {
					playArgument.putInt("KEY_DISPLAY_MODE", 5);
				}
				else {
					playArgument.putInt("KEY_DISPLAY_MODE", 3);
				}
			default:
				break;
			}
			
			playArgument.putLong("KEY_LYRIC_ID", lyricsId);
			if(title != null)playArgument.putString("KEY_TITLE", title);
			if(artist != null)playArgument.putString("KEY_ARTIST", artist);
			player.setArguments(playArgument);

			pushRootFragment(LyricsPlayerFragment.class.getSimpleName(), player);
			
		}
		else {
			setCurrentTag(LyricsPlayerFragment.class.getSimpleName());
		}

	}
	
}
