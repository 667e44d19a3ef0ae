/*
 * Container for choosing music to play, with a MusicGroupFragment root in its child back stack.
 * openMusicBrowser rebuilds the stack toward the currently playing item: it lists the list screens
 * and the player screen that lead to it for the given sort key. It then skips those already on the
 * stack in the same order, pops to the last shared entry and pushes the rest. When resumed is
 * false the rebuild is kept in pendingTag and pendingTabs and replayed by onResume. onPause pops
 * to the player screen entry if one exists and resets the player service's pinned and vocal-off
 * flags.
 */
package jp.co.renbezo.jml.container;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.fragment.LyricsPlayerFragment;
import jp.co.renbezo.jml.fragment.MusicGroupFragment;
import jp.co.renbezo.jml.fragment.MusicListFragment2;
import jp.co.renbezo.jml.fragment.MusicListFragment3;
import jp.co.renbezo.jml.fragment.MusicListFragment4;
import jp.co.renbezo.jml.fragment.PlaylistSelectFragment;
import jp.co.renbezo.jml.service.MusicPlayerService;
import jp.co.renbezo.jml.util.JmlApplication;

public class MusicSelectFragment extends TabFragment {

	/**
	 * True from onResume until onStop, including across onPause. openMusicBrowser uses it to
	 * choose between rebuilding the stack now and deferring to onResume.
	 */
	boolean resumed = false;

	private String pendingTag = null;
	/**
	 * Rebuild saved by openMusicBrowser while not resumed; a non-null pendingTabs marks one as
	 * waiting. pendingTag may be null, which means push without popping. A later call made before
	 * resuming replaces both fields.
	 */
	private List<TabEntry> pendingTabs = null;
	
	/**
	 * Pairs a fragment with the back stack tag it will be pushed under; lists of these are kept in
	 * push order.
	 */
	private class TabEntry {
		private final Fragment fragment;
		private final String tag;

		private TabEntry(Fragment fragment, String tag) {
			this.fragment = fragment;
			this.tag = tag;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		//Add MusicGroupFragment
		FragmentManager childFragmentManager = getChildFragmentManager();
		// The root is created only for an empty child stack and is opened in its SELECT_FOR_PLAY
		// action mode.
		if(childFragmentManager.getBackStackEntryCount() == 0){

			Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), MusicGroupFragment.class.getName());
			Bundle argument = new Bundle();
			argument.putString("ActionModeKey", MusicGroupFragment.ActionMode.SELECT_FOR_PLAY.toString());
			fragment.setArguments(argument);
			pushRootFragment(MusicGroupFragment.class.getSimpleName(), fragment);
			
		} else {
			setCurrentTag(MusicGroupFragment.class.getSimpleName());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		resumed = true;
		
		// Replays a deferred rebuild once, then clears both fields so it is not applied again on
		// the next resume.
		if (pendingTabs != null) {
			restoreTabs(pendingTag, pendingTabs);
			pendingTag = null;
			pendingTabs = null;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// openMusicBrowser pushes the player under this tag for every sort key, so this lookup
		// finds it however it was opened.
		String playerTag = LyricsPlayerFragment.class.getSimpleName() + "_player";
		if (getFragmentByTag(playerTag) != null) {
			popFragmentToTarget(playerTag);
		}
		FragmentActivity activity = getActivity();
		// The service flags are reset only when the host is a MainTabActivity and its service is
		// available; otherwise the pop above is the only effect.
		if( activity instanceof MainTabActivity ) {
			MusicPlayerService musicPlayerService = ((MainTabActivity)activity).getMusicPlayerService();
			if (musicPlayerService != null) {
				musicPlayerService.pinnedMusic(false);
				musicPlayerService.setVocalOffMode(false);
			}
		}
	}
	
	@Override
	public void onStop() {
		// Cleared before super.onStop, so any openMusicBrowser call from here on stores its
		// rebuild for the next onResume.
		resumed = false;
		super.onStop();
	}
	
	/**
	 * 並び順に応じた一覧画面とプレイヤー画面を積み直す。
	 * 再生中の曲がない場合や対象外の並び順では null を返す。
	 * @return プレイヤー直前の一覧画面のタグ
	 */
	public String openMusicBrowser(SortKey sortKey, String title,
			String album, int albumId, String path) {
		// ret stays null when the host is not a MainTabActivity, and in that case the stack is
		// left untouched.
		String ret = null;
		
		FragmentActivity activity = getActivity();
		if(activity instanceof MainTabActivity){
			MainTabActivity hokkaido = (MainTabActivity)activity;
			MusicPlayerService musicPlayerService = hokkaido.getMusicPlayerService();
			if (musicPlayerService == null || musicPlayerService.getCurrentPlayItem() == null) {
				return null;
			}
			String ArtistDirectTag = null;
			String AlbumDirectTag = null;
			
			// Filled from the outermost list screen down to the player, which is always the last
			// entry and always tagged LyricsPlayerFragment plus "_player".
			final List<TabEntry> tabs = new ArrayList<TabEntry>();
			// sortKey must be non-null, since the switch dereferences it.
			switch (sortKey) {
			// Folder and UnderFolder build the same two entries with the same tag, which is also
			// the returned value; UnderFolder only adds KeyAllFile. For example, path "/m/a" gives
			// MusicListFragment2_/m/a.
			case Folder:
			{
				Fragment fragment2 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment2.class.getName());
				
				Bundle argument2 = new Bundle();
				argument2.putString("KeyCurrnetPath", path);
				String tag = MusicListFragment2.class.getSimpleName() + "_" + path;
				ret = tag;
				argument2.putString("KEY_MY_SCREEN_TAG", tag);
				argument2.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_playItem_sel));
				fragment2.setArguments(argument2);
				tabs.add(new TabEntry(fragment2, tag));
				
				Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				Bundle playArgument = new Bundle();
				playArgument.putInt("KEY_DISPLAY_MODE", 1);
				playArgument.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName() + "_player");
				playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_folder_sel));
				playArgument.putString("KEY_FROM", "MyMusic");
				player.setArguments(playArgument);
				tabs.add(new TabEntry(player, LyricsPlayerFragment.class.getSimpleName() + "_player"));
				
				break;
			}

			case UnderFolder:
			{
				Fragment fragment2 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment2.class.getName());
				
				Bundle argument2 = new Bundle();
				argument2.putString("KeyCurrnetPath", path);
				argument2.putBoolean("KeyAllFile", true);
				String tag = MusicListFragment2.class.getSimpleName() + "_" + path;
				ret = tag;
				argument2.putString("KEY_MY_SCREEN_TAG", tag);
				argument2.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_playItem_sel));
				fragment2.setArguments(argument2);
				tabs.add(new TabEntry(fragment2, tag));
				
				Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				Bundle playArgument = new Bundle();
				playArgument.putInt("KEY_DISPLAY_MODE", 1);
				playArgument.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName() + "_player");
				playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_folder_sel));
				playArgument.putString("KEY_FROM", "MyMusic");
				player.setArguments(playArgument);
				tabs.add(new TabEntry(player, LyricsPlayerFragment.class.getSimpleName() + "_player"));
				
				break;
			}
			
			// Title needs just one list, with the fixed tag MusicListFragment4_Root, before the
			// player.
			case Title:
			{
				Fragment fragment4 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
				
				Bundle argument4 = new Bundle();
				argument4.putInt("KeySearchMode", sortKey.getValue());
				String tag = MusicListFragment4.class.getSimpleName()+"_Root";
				ret = tag;
				argument4.putString("KEY_MY_SCREEN_TAG", tag);
				argument4.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_playItem_sel));
				fragment4.setArguments(argument4);
				tabs.add(new TabEntry(fragment4, tag));
				
				Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				Bundle playArgument = new Bundle();
				playArgument.putInt("KEY_DISPLAY_MODE", 1);
				playArgument.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName() + "_player");
				playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_music_sel));
				playArgument.putString("KEY_FROM", "MyMusic");
				player.setArguments(playArgument);
				tabs.add(new TabEntry(player, LyricsPlayerFragment.class.getSimpleName() + "_player"));
				
				break;
			}

			// Artist stacks the artist root list, then a MusicListFragment4 filtered by title,
			// whose tag is returned. For example, title "X" gives
			// MusicListFragment4_ArtistDirect_X; a null title puts the text "null" into the tag
			// through string concatenation.
			case Artist:
			{
				Fragment fragment3 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment3.class.getName());
				
				Bundle argument3 = new Bundle();
				argument3.putInt("KeySearchMode", SortKey.Artist.getValue());
				argument3.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_playItem_sel));
				argument3.putString("KEY_MY_SCREEN_TAG", MusicListFragment3.class.getSimpleName()+"_ArtistRoot");
				fragment3.setArguments(argument3);
				tabs.add(new TabEntry(fragment3, MusicListFragment3.class.getSimpleName()+"_ArtistRoot"));

				Fragment fragment4 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
				
				Bundle argument4 = new Bundle();
				argument4.putInt("KeySearchMode", sortKey.getValue());
				argument4.putString("KeySearchCondition", title);
				argument4.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_artist_sel));
				ArtistDirectTag = MusicListFragment4.class.getSimpleName()+"_ArtistDirect_"+title;
				ret = ArtistDirectTag;
				argument4.putString("KEY_MY_SCREEN_TAG", ArtistDirectTag);
				fragment4.setArguments(argument4);
				tabs.add(new TabEntry(fragment4, ArtistDirectTag));
				
				Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				Bundle playArgument = new Bundle();
				playArgument.putInt("KEY_DISPLAY_MODE", 1);
				playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_music_sel));
				playArgument.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName() + "_player");
				playArgument.putString("KEY_FROM", "MyMusic");
				player.setArguments(playArgument);
				tabs.add(new TabEntry(player, LyricsPlayerFragment.class.getSimpleName() + "_player"));
				
				break;
			}
		
			case Album:
			{
				// Without an album name, the album root list is the only parent. With one, the
				// artist root and an album list filtered by album (with select-all) come first.
				// Either way, a MusicListFragment4 searched by title and album follows under the
				// tag computed here, and that tag is returned.
				if (album == null || album.length() <= 0) {

					Fragment fragment3 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment3.class.getName());
					
					Bundle argument3 = new Bundle();
					argument3.putInt("KeySearchMode", SortKey.Album.getValue());
					argument3.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
							.getString(R.string.title_playItem_sel));
					argument3.putString("KEY_MY_SCREEN_TAG", MusicListFragment3.class.getSimpleName()+"_AlbumRoot");
					fragment3.setArguments(argument3);
					tabs.add(new TabEntry(fragment3, MusicListFragment3.class.getSimpleName()+"_AlbumRoot"));

					AlbumDirectTag = MusicListFragment4.class.getSimpleName()+"_AlbumDirect_"+title;

				} else {

					Fragment fragment3 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment3.class.getName());
					
					Bundle argument3 = new Bundle();
					argument3.putInt("KeySearchMode", SortKey.Artist.getValue());
					argument3.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
							.getString(R.string.title_playItem_sel));
					argument3.putString("KEY_MY_SCREEN_TAG", MusicListFragment3.class.getSimpleName()+"_ArtistRoot");
					fragment3.setArguments(argument3);
					tabs.add(new TabEntry(fragment3, MusicListFragment3.class.getSimpleName()+"_ArtistRoot"));
					
					Fragment fragment31 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment3.class.getName());
					Bundle argument31 = new Bundle();
					argument31.putInt("KeySearchMode", SortKey.Album.getValue());
					argument31.putString("KeySearchCondition", album);
					argument31.putBoolean("KeyShowSelectAll", true);
					argument31.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
							.getString(R.string.title_artist_sel));
					argument31.putString("KEY_MY_SCREEN_TAG", MusicListFragment3.class.getSimpleName()+"_"+album);
					fragment31.setArguments(argument31);
					tabs.add(new TabEntry(fragment31, MusicListFragment3.class.getSimpleName()+"_"+album));

					if( title == null || title.length() == 0 ) {
						AlbumDirectTag = MusicListFragment4.class.getSimpleName()+"_ArtistAll_"+album;
					} else {
						// Example: album "A" and title "B" give
						// MusicListFragment4_Artist_AAlbum_B, while an empty title gives
						// MusicListFragment4_ArtistAll_A.
						AlbumDirectTag = MusicListFragment4.class.getSimpleName()+"_Artist_"+album+"Album_"+title;
					}
				}
				ret = AlbumDirectTag;
				
				Fragment fragment4 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
				
				Bundle argument4 = new Bundle();
				argument4.putInt("KeySearchMode", sortKey.getValue());
				argument4.putString("KeySearchCondition", title);
				argument4.putString("KeySearchSubCondition", album);
				argument4.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_album_sel));
				argument4.putString("KEY_MY_SCREEN_TAG", AlbumDirectTag);
				fragment4.setArguments(argument4);
				tabs.add(new TabEntry(fragment4, AlbumDirectTag));
				
				Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				Bundle playArgument = new Bundle();
				playArgument.putInt("KEY_DISPLAY_MODE", 1);
				playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_music_sel));
				playArgument.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName() + "_player");
				playArgument.putString("KEY_FROM", "MyMusic");
				player.setArguments(playArgument);
				tabs.add(new TabEntry(player, LyricsPlayerFragment.class.getSimpleName() + "_player"));
				
				break;
			}

			// Playlist stacks the playlist chooser and a list for the playlist id passed as
			// albumId. For example, 12 gives the returned tag MusicListFragment4_Playlist_12.
			case Playlist:
			{
				Fragment fragment1 = Fragment.instantiate(JmlApplication.getAppContext(), PlaylistSelectFragment.class.getName());
				Bundle playArgument = new Bundle();
				playArgument.putString("KEY_MY_SCREEN_TAG", PlaylistSelectFragment.class.getSimpleName());
				playArgument.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_playItem_sel));
				fragment1.setArguments(playArgument);
				tabs.add(new TabEntry(fragment1, PlaylistSelectFragment.class.getSimpleName()));
				
				Fragment fragment4 = Fragment.instantiate(JmlApplication.getAppContext(), MusicListFragment4.class.getName());
				
				Bundle argument4 = new Bundle();
				argument4.putInt("KeySearchMode", sortKey.getValue());
				argument4.putInt("KeySearchValue", albumId);
				String tag = MusicListFragment4.class.getSimpleName()+"_Playlist_"+albumId;
				ret = tag;
				argument4.putString("KEY_MY_SCREEN_TAG", tag);
				argument4.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_player));
				fragment4.setArguments(argument4);
				tabs.add(new TabEntry(fragment4, tag));
				
				Fragment player = Fragment.instantiate(JmlApplication.getAppContext(), LyricsPlayerFragment.class.getName());
				Bundle playArgument2 = new Bundle();
				playArgument2.putInt("KEY_DISPLAY_MODE", 1);
				playArgument2.putString("KEY_MY_SCREEN_TAG", LyricsPlayerFragment.class.getSimpleName() + "_player");
				playArgument2.putString("KEY_PREV_SCREEN_NAME", JmlApplication.getAppContext()
						.getString(R.string.title_music_sel));
				playArgument2.putString("KEY_FROM", "MyMusic");
				player.setArguments(playArgument2);
				tabs.add(new TabEntry(player, LyricsPlayerFragment.class.getSimpleName() + "_player"));
				
				break;
			}
			
			// Any other sort key returns null before the back stack is read or changed.
			default:
				return null;
			}
			
			FragmentManager childFragmentManager = getChildFragmentManager();
			String tag = null;
			// Walks the existing stack from index 1, pairing each entry with the first remaining
			// tab. A match means that screen is already in place, so the tab is dropped; the first
			// mismatch stops the walk, and the entry just before it becomes the pop target. Once
			// tabs run out, textFromList is null, which counts as a mismatch. Example: stack [A,
			// MusicListFragment4_Root, B] with Title tabs [Root, player] removes Root, stops at
			// i=2 and sets tag to A's successor name MusicListFragment4_Root, leaving only the
			// player to push. If no mismatch occurs, tag stays null.
			for (int i = 1; i < childFragmentManager.getBackStackEntryCount(); i++) {
				String entryName = childFragmentManager.getBackStackEntryAt(i).getName();
				String textFromList = null;
				if (tabs.size() > 0) {
					TabEntry tabEntry = tabs.get(0);
					if (tabEntry != null) {
						textFromList = tabEntry.tag;
					}
				}
				
				// MusicListFragment2だけは同じ画面を何度も開かせたいので例外処理
				final String MUSIC_LIST_FRAGMENT2 = MusicListFragment2.class.getSimpleName()+"_"+path;
				// An entry equal to this path's MusicListFragment2 tag counts as a mismatch even
				// when it matches. The pop target then becomes the entry before it, and the folder
				// list is pushed again.
				if ((!entryName.equals(textFromList)) || (entryName.equals(MUSIC_LIST_FRAGMENT2))) {
					tag = childFragmentManager.getBackStackEntryAt(i - 1).getName();
					break;

				} else {
					tabs.remove(0);
				}
			}
			
			// When not resumed, the rebuild is saved for onResume, and a later call before then
			// overwrites it.
			if (resumed) {
				// restoreTabs: ここで画面の入れ替え処理
				restoreTabs(tag, tabs);
			} else {
				pendingTag = tag;
				pendingTabs = tabs;
			}
		}
		
		return ret;
	}
	
	/**
	 * Pops to rootTag, then pushes each remaining tab in order with slide animations. A null
	 * rootTag pushes onto the current stack without popping; if popFragmentToTarget returns false,
	 * nothing is pushed.
	 */
	private void restoreTabs(String rootTag, List<TabEntry> openTabs) {
		if (rootTag == null || popFragmentToTarget(rootTag)) {
			for (TabEntry tab : openTabs) {
				pushFragment(tab.tag, tab.fragment, R.anim.enter_right, R.anim.exit_left, R.anim.enter_left, R.anim.exit_right);
			}
		}
	}
}
