/*
 * Shared base for playlist screens that asks the user for a new playlist name and checks it before
 * a subclass acts on it. showNameDialog opens an edit dialog in the child fragment manager, with
 * this fragment as its listener. onConfirm rejects an empty name or one PlaylistProvider already
 * has, showing a message dialog for each. Otherwise it closes the editor and calls the subclass's
 * openPlaylistByName. showCreationError is for subclasses to report that creating the playlist
 * failed.
 */
package jp.co.renbezo.jml.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.dialog.EditDialogFragment;
import jp.co.renbezo.jml.dialog.MessageDialogFragment;
import jp.co.renbezo.jml.util.JmlApplication;

abstract class PlaylistBaseFragment extends BaseScreenFragment implements EditDialogFragment.EditDialogListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void showNameDialog(String initialName) {
		FragmentManager fm=getChildFragmentManager();

		Fragment f = fm.findFragmentByTag("DIALOG_PLAYLIST_NAME_EDIT");
		// The tag lookup keeps repeated taps from stacking a second name dialog while one is still
		// attached.
		if(f==null){
			EditDialogFragment dialog = EditDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.dialog_text_playlist_create), initialName);
			dialog.setListener(this);
			dialog.show(fm, "DIALOG_PLAYLIST_NAME_EDIT");
		}
	}
	protected void showCreationError() {
		FragmentManager fm=getChildFragmentManager();

		Fragment f = fm.findFragmentByTag("DIALOG_PLAYLIST_CREATION_ERROR");
		if(f==null){
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.dialog_text_playlist_add_err),"OK",null);
			dialog.show(fm, "DIALOG_PLAYLIST_CREATION_ERROR");
		}
	}  

	abstract protected void openPlaylistByName(String playlistName);

	// EditDialogFragment.EditDialogListener
	@Override
	public void onConfirm(EditDialogFragment dialog,String tag,String text) {
		// Only the name-edit dialog is handled. With "", the empty-name warning appears; with a
		// name already in PlaylistProvider, the duplicate warning appears. Both warnings go to the
		// outer fragment manager and leave the editor open so the name can be corrected.
		if("DIALOG_PLAYLIST_NAME_EDIT".equals(tag)){
			if(text.length()==0){
				//プレイリスト名が未入力なら警告
				MessageDialogFragment dialogNone = MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.dialog_text_playlist_empty),"OK",null);
				dialogNone.show(getFragmentManager(), "DIALOG_PLAYLIST_NAME_EMPTY");
			}else if(PlaylistProvider.hasPlaylistNamed(JmlApplication.getAppContext(), text)){
				//既に同じ名前のプレイリストが存在するときダイアログ表示
				MessageDialogFragment dialogExist = MessageDialogFragment.newInstance(null, JmlApplication.getAppContext().getString(R.string.dialog_text_playlist_duplication),"OK",null);
				dialogExist.show(getFragmentManager(), "DIALOG_PLAYLIST_NAME_EXIST");
			}else{
				// Only a name that passes both checks closes the editor and reaches the subclass.
				dialog.dismiss();
				openPlaylistByName(text);
			}
		}
	}

	/**
	 * Cancelling needs no cleanup, because nothing is created until a name is confirmed.
	 */
	@Override
	public void onCancel2(EditDialogFragment dialog,String tag) {
	}
}
