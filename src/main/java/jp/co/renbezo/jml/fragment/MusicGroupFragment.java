/*
 * Presents the five music library browse buttons (artist, album, songs, playlist, folder) and,
 * when one is tapped, opens the matching list screen as a child fragment. The ActionMode read from
 * the arguments in onAttach decides whether that screen browses for playback or for adding tracks
 * to the playlist named by playlistId, which is then passed in each child's arguments. In playback
 * mode the fragment registers with MainTabActivity as a music-info listener, and the update start
 * and finish callbacks show and hide a progress view. The progress state is kept in a field
 * separate from the view, so it survives the view being destroyed and rebuilt.
 */
package jp.co.renbezo.jml.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.data.SortKey;
import jp.co.renbezo.jml.util.FlurryUtil;
import jp.co.renbezo.jml.util.JmlApplication;

public class MusicGroupFragment extends BaseScreenFragment implements View.OnClickListener, MainTabActivity.MusicInfoListener {
	/**
	 * Decides what the child screens do: SELECT_FOR_PLAY opens plain browsing lists, and
	 * SELECT_FOR_PLAYLIST opens list variants that receive playlistId. Callers pass the constant
	 * name as a string under "ActionModeKey" and onAttach rebuilds it with valueOf, so renaming a
	 * constant breaks callers that still pass the old name.
	 */
	public enum ActionMode {
		SELECT_FOR_PLAY,
		SELECT_FOR_PLAYLIST,
	};

	/**
	 * Stays SELECT_FOR_PLAY when the fragment has no arguments.
	 */
	private ActionMode actionMode = ActionMode.SELECT_FOR_PLAY;

	/**
	 * Only meaningful in SELECT_FOR_PLAYLIST. It is read from "PlaylistIdKey" when arguments
	 * exist, and stays 0 when there are none or the key is missing.
	 */
	private int playlistId;

	private View progressView;

	/**
	 * Holds the last requested progress state, so createContentView can apply an update that
	 * started while no view existed.
	 */
	private boolean progressVisible = false;

	private View rootView = null;

	private FrameLayout adContainer;

	/**
	 * Reads the mode and playlist id before any view exists, so onResume and onClick can rely on
	 * them. Only playback mode registers for music-info callbacks, keyed by this fragment's tag;
	 * onDetach removes the same tag.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		if (args != null) {
			actionMode = ActionMode.valueOf(args.getString("ActionModeKey"));
			playlistId = args.getInt("PlaylistIdKey");
		}
		if (actionMode == ActionMode.SELECT_FOR_PLAY && activity instanceof MainTabActivity) {
			((MainTabActivity) activity).addMusicInfoListener(getTag(), this);
		}
	}

	/**
	 * Records the state first and touches the view only if one exists. Between onDestroyView and
	 * the next createContentView, progressView is null, so a call in that gap only updates the
	 * flag.
	 */
	private void setProgressVisible(boolean visible) {
		progressVisible = visible;

		if (progressView != null) {
			if (visible) {
				progressView.setVisibility(View.VISIBLE);
			} else {
				progressView.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_playItem_sel));
    }

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.music_group_list, container, false);
		this.rootView = rootView;

        adContainer = (FrameLayout) rootView.findViewById(R.id.frameLayout_ad);

		// Every id in buttonIds must exist in this layout, because the result of findViewById is
		// used without a null check.
		for (int viewId : buttonIds) {
			rootView.findViewById(viewId).setOnClickListener(this);
		}

		progressView = rootView.findViewById(R.id.progress);
		// Made clickable so the progress view consumes taps that land on it while it is visible.
		progressView.setClickable(true);
		// Applies any state set by onUpdateStarted or onUpdateFinished while there was no view.
		if (progressVisible) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}

		return rootView;
	}


    /**
     * In playlist mode the target playlist may be removed while this screen is in the background,
     * so its existence is checked on every resume, not only the first. If the id is gone, the
     * parent screen is notified with this class's simple name and a long toast shows the access
     * error.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (actionMode == ActionMode.SELECT_FOR_PLAYLIST) {
	        // Show an error when the target playlist is not found.
            if (!PlaylistProvider.hasPlaylistId(JmlApplication.getAppContext(), playlistId)) {
                notifyParentScreen(MusicGroupFragment.class.getSimpleName());
				Toast.makeText(
						JmlApplication.getAppContext(),
						JmlApplication.getAppContext().getString(R.string.msg_playlist_access_error),
						Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Undoes what createContentView set up. It detaches the click listeners from the same five
	 * buttons and drops the progress view reference, so later progress updates only change the
	 * flag. It also empties the ad container before releasing it.
	 */
	@Override
	public void onDestroyView() {
		View rootView = getView();
		if (rootView != null) {
			for (int viewId : buttonIds) {
				rootView.findViewById(viewId).setOnClickListener(null);
			}
		}
		progressView = null;
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Removes the listener by tag in either mode; in playlist mode onAttach registered nothing, so
	 * this removes a tag that was never added.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		FragmentActivity activity = getActivity();
		if (activity instanceof MainTabActivity) {
			((MainTabActivity) activity).removeMusicInfoListener(getTag());
		}
	}

	/**
	 * Maps each button to a child list screen. Each branch logs the tapped item through the
	 * tracker's logMyMusicTopItem, creates the target fragment, fills its arguments and adds it
	 * under a tag made of the class's simple name plus a suffix. For example, artists in playback
	 * mode become "MusicListFragment3_ArtistRoot". Artist and album share MusicListFragment3 and
	 * differ only in the SortKey value under "KeySearchMode" and in the tag suffix.
	 */
	@Override
	public void onClick(View v) {

		if (actionMode == ActionMode.SELECT_FOR_PLAY) {
	        switch (v.getId()) {
			case R.id.button_artist: { // Artist
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_ARTISTS)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.artistsLabel);
				Fragment artistsListFragment = Fragment.instantiate(JmlApplication.getAppContext(),
						MusicListFragment3.class .getName());
                Bundle arguments = new Bundle();
                arguments.putInt("KeySearchMode", SortKey.Artist.getValue());
				artistsListFragment.setArguments(arguments);
                addChildFragment(MusicListFragment3.class.getSimpleName() + "_" + "ArtistRoot", artistsListFragment);
			}
			break;
			case R.id.button_album: { // Album
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_ALBUNMS)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.albumsLabel);
				Fragment albumsListFragment = Fragment.instantiate(JmlApplication.getAppContext(),
                        MusicListFragment3.class.getName());
                Bundle arguments = new Bundle();
                arguments.putInt("KeySearchMode", SortKey.Album.getValue());
				albumsListFragment.setArguments(arguments);
                addChildFragment(MusicListFragment3.class.getSimpleName() + "_" + "AlbumRoot", albumsListFragment);
			}
			break;
			case R.id.button_playlist: { // Playlist
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_PLAYLIST)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.playlistLabel);
				// In playback mode the playlist picker is given no arguments.
				Fragment playlistListFragment = Fragment.instantiate(JmlApplication.getAppContext(),
                        PlaylistSelectFragment.class.getName());
                addChildFragment(PlaylistSelectFragment.class.getSimpleName(), playlistListFragment);
			}
			break;
			case R.id.button_folder: { // Folder
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_LASTMUSIC)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.lastMusicLabel);
				// The folder list starts at the music search folder saved in AppPreferences,
				// passed in as its current path.
				Fragment musicListFragment2 = Fragment.instantiate(JmlApplication.getAppContext(),
                        MusicListFragment2.class.getName());
                Bundle arguments = new Bundle();
				arguments.putString("KeyCurrnetPath",
                        AppPreferences.getMusicSearchFolder(JmlApplication.getAppContext()));
                musicListFragment2.setArguments(arguments);
				addChildFragment(MusicListFragment2.class.getSimpleName(), musicListFragment2);
			}
			break;
			case R.id.button_music: { // Music
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_SONGS)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.songsLabel);
				Fragment musicListFragment4 = Fragment.instantiate(JmlApplication.getAppContext(),
                        MusicListFragment4.class.getName());
                Bundle arguments = new Bundle();
                arguments.putInt("KeySearchMode", SortKey.Title.getValue());
				musicListFragment4.setArguments(arguments);
                addChildFragment(MusicListFragment4.class.getSimpleName() + "_" + "Root", musicListFragment4);
			}
    		break;
	        }

		} else {

	        // Playlist mode handles the same five buttons, but every branch also passes
	        // playlistId. The artist and album tags gain a "_Playlist" suffix, for example
	        // "MusicListFragment3_AlbumRoot_Playlist", so they differ from the playback-mode
	        // screens. Folder and songs open MusicListFragment and MusicListForAddPlaylistFragment
	        // instead of MusicListFragment2 and MusicListFragment4.
	        switch (v.getId()) {
			case R.id.button_artist: { // Artist
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_ARTISTS)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.artistsLabel);
				Fragment artistsListFragment = Fragment.instantiate(JmlApplication.getAppContext(),
						MusicListFragment3.class .getName());
                Bundle arguments = new Bundle();
                arguments.putInt("KeySearchMode", SortKey.Artist.getValue());
				arguments.putInt("KeyPlaylistId", playlistId);
				artistsListFragment.setArguments(arguments);
                addChildFragment(MusicListFragment3.class.getSimpleName() + "_" + "ArtistRoot" + "_" + "Playlist",
						artistsListFragment);
			}
			break;
			case R.id.button_album: {	 // Album
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_ALBUNMS)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.albumsLabel);
				Fragment albumsListFragment = Fragment.instantiate( JmlApplication.getAppContext(),
                        MusicListFragment3.class.getName());
                Bundle arguments = new Bundle();
                arguments.putInt("KeySearchMode", SortKey.Album.getValue());
				arguments.putInt("KeyPlaylistId", playlistId);
				albumsListFragment.setArguments(arguments);
                addChildFragment(MusicListFragment3.class.getSimpleName() + "_" + "AlbumRoot" + "_" + "Playlist",
						albumsListFragment);
			}
			break;
			case R.id.button_playlist: { // Playlist
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_PLAYLIST)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.playlistLabel);
				Fragment playlistListFragment = Fragment.instantiate(JmlApplication.getAppContext(),
                        PlaylistSelectFragment.class.getName());
				Bundle arguments = new Bundle();
				// The playlist picker reads the id under "KEY_PLAYLIST_ID", a different key from
				// the "KeyPlaylistId" that the list screens receive.
				arguments.putInt("KEY_PLAYLIST_ID", playlistId);
				playlistListFragment.setArguments(arguments);
                // This tag is the same one used in playback mode, unlike the artist and album
                // branches.
                addChildFragment(PlaylistSelectFragment.class.getSimpleName(), playlistListFragment);
			}
			break;
			case R.id.button_folder: { // Folder
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_LASTMUSIC)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.lastMusicLabel);
				Fragment musicListFragment = Fragment.instantiate(JmlApplication.getAppContext(),
                        MusicListFragment.class.getName());
                Bundle arguments = new Bundle();
				arguments.putString("KeyCurrnetPath",
                        AppPreferences.getMusicSearchFolder(JmlApplication.getAppContext()));
				arguments.putInt("KeyPlaylistId", playlistId);
				musicListFragment.setArguments(arguments);
				addChildFragment(MusicListFragment.class.getSimpleName(), musicListFragment);
			}
			break;
			case R.id.button_music: { // Music
                Log.d(MusicGroupFragment.this.getClass().getSimpleName(), "FlurryUtil.MyMusic.top(FlurryUtil.MyMusic.TOP_ITEM_SONGS)");
                FlurryUtil.MyMusicTracker.logMyMusicTopItem(FlurryUtil.MyMusicTracker.songsLabel);
				Fragment musicListFragment4 = Fragment.instantiate(JmlApplication.getAppContext(),
                            MusicListForAddPlaylistFragment.class.getName());
                Bundle arguments = new Bundle();
                arguments.putInt("KeySearchMode", SortKey.Title.getValue());
				arguments.putInt("KeyPlaylistId", playlistId);
				musicListFragment4.setArguments(arguments);
                addChildFragment(MusicListForAddPlaylistFragment.class.getSimpleName() + "_" + "Root",
					musicListFragment4);
			}
				break;
			}
		}
	}

	/**
	 * The other MusicInfoListener callbacks are left empty here; only update start and finish
	 * affect this screen.
	 */
	@Override
	public void onMediaRefresh(boolean success) {}

	@Override
	public void onScanFinished() {}

	/**
	 * Update start and finish from MainTabActivity show and hide the progress view through
	 * setProgressVisible, so the state is kept even when no view exists.
	 */
	@Override
	public void onUpdateStarted() {
		setProgressVisible(true);
	}

	@Override
	public void onUpdateFinished() {
		setProgressVisible(false);
	}

	@Override
	public void onUpdateProgress(int current, int max, boolean itunesMode, int playlistId) {}

	@Override
	public void onLyricsLinkModeChanged(boolean link) { }

	@Override
	public void onLyricsLinkFinished() {}

	/**
	 * Used by both createContentView and onDestroyView, so listeners are attached to and removed
	 * from the same five buttons. A button added here must also exist in music_group_list.
	 */
	private static final int[] buttonIds = {
	    R.id.button_artist,
	    R.id.button_album,
	    R.id.button_music,
	    R.id.button_playlist,
	    R.id.button_folder};
}
