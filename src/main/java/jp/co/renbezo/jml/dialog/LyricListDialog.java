/*
 * Shows lyrics from the lyrics database as a list inside an AlertDialog and reports the user's
 * pick to the parent fragment. A factory stores the title, a "none" flag and either a music file
 * path or an array of lyric ids in the arguments. onCreateDialog reads them back, queries by path
 * or by id set, and binds the resulting cursor to LyricCursorAdapter. Tapping a row, or the
 * optional footer, calls the parent fragment's LyricSelectListener and then dismisses the dialog.
 * When the arguments carry neither a path nor an id array, no cursor is made and onCreateDialog
 * returns null.
 */
package jp.co.renbezo.jml.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.db.Placeholders;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * 歌詞リスト設定ダイアログ
 */
public class LyricListDialog extends DialogFragment {

	/**
	 * ダイアログを作成して返す
	 * @param title ダイアログのタイトル文字列
	 * @param path 音楽ファイルのパス
	 * @return ダイアログ
	 */
	public static LyricListDialog newInstance(String title, String path, boolean none) {
		// Arguments go in a Bundle rather than fields so they are restored when the fragment is
		// recreated; the presence of MUSIC_PATH makes onCreateDialog query by path.
		LyricListDialog dialog = new LyricListDialog();
		
		Bundle b = new Bundle();
		b.putString("TITLE", title);
		b.putBoolean("NONE", none);
		b.putString("MUSIC_PATH", path);
		dialog.setArguments(b);
		
		return dialog;
	}

	/**
	 * ダイアログを作成して返す
	 * @param title ダイアログのタイトル文字列
	 * @param ids 歌詞ID
	 * @return ダイアログ
	 */
	public static LyricListDialog newInstance(String title, long[] ids, boolean none) {
		// MUSIC_PATH is left unset, so onCreateDialog takes the id branch and the Pair passed to
		// onLyricSelected carries a null path.
		LyricListDialog dialog = new LyricListDialog();
		
		Bundle b = new Bundle();
		b.putString("TITLE", title);
		b.putBoolean("NONE", none);
		b.putLongArray("LYRIC_ID_LIST", ids);
		dialog.setArguments(b);
		
		return dialog;
	}
	

	@Override
	public void onPause() {
		// After the base pause handling, the fragment's dismiss handling runs, so the dialog is
		// closed whenever the host pauses.
		super.onPause();
		
		// ディスミスする
		onDismiss(getDialog());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		
		// The database manager and the adapter use the application context, while the builder and
		// the inflater use the activity.
		Context context = JmlApplication.getAppContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Bundle b = getArguments();
		String title = b.getString("TITLE");
		if(title != null && title.length() != 0)
			builder.setTitle(title);

		// 歌詞の取得
		LyricsDBManager dbmgr = new LyricsDBManager(context);
		
		String musicPath = b.getString("MUSIC_PATH");
		
		// The cursor stays null when neither a path nor an id array was given; that skips building
		// the view and makes the method return null.
		Cursor cursor = null;
		// musicfile_path is selected so the adapter can pick the file icon, and lyric_id so a
		// click can report the chosen id. _id is selected because CursorAdapter requires that
		// column.
		String[] projection = new String[] { "_id", "lyric_id",
					"lyric_type", "lyric_title",
					"lyric_artist", "musicfile_path"};
		
		if(musicPath == null) {
			long[] lyricIds = b.getLongArray("LYRIC_ID_LIST");
			if(lyricIds != null) {
				// Selection arguments must be strings, so each id is converted; for example {3, 7}
				// becomes {"3", "7"}. buildPlaceholders is given the count 2 so that the IN clause
				// can bind both values.
				String[] ids = new String[lyricIds.length];
				for(int i = 0; i < lyricIds.length; i++)
					ids[i] = String.valueOf(lyricIds[i]);
				
				cursor = dbmgr.queryLyricContent(projection,
						"lyric_id in ("
							+ Placeholders.buildPlaceholders(ids.length) + ")",
						ids, null, null, null, null);
			}
		}
		else {
			// This matches rows whose stored music file path equals the given path exactly.
			cursor = dbmgr.queryLyricContent(projection, 
				"musicfile_path = ?",// 検索条件の列名
				new String[] {musicPath}, // 条件の値
				null, null, null, null);
		}

		if(cursor != null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.multiple_lyrics, null);
			
			ListView listView = (ListView) view.findViewById(R.id.listView_lyricList);
			
			// The footer is added before setAdapter, which ListView requires on older platform
			// versions. Adding it makes the list's adapter a HeaderViewListAdapter that wraps
			// ours.
			if(b.getBoolean("NONE")) {
				View footer = inflater.inflate(R.layout.multiple_lyrics_footer_view, null);
				footer.setBackgroundResource(R.drawable.list_stateful);
				footer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// 「なし」を選択通知して終了
						Fragment parent = LyricListDialog.this.getParentFragment();
						// If the parent fragment does not implement the listener, the tap is
						// ignored and the dialog stays open.
						if(parent instanceof LyricSelectListener) {
							((LyricSelectListener) parent).onNoneSelected(LyricListDialog.this);
							onDismiss(getDialog());
						}
					}
				});
				listView.addFooterView(footer);
			}
			
			listView.setAdapter(new LyricCursorAdapter(JmlApplication.getAppContext(), cursor));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 歌詞を通知して終了
					Fragment f = LyricListDialog.this.getParentFragment();
					if(f instanceof LyricSelectListener) {
						Adapter adapter = parent.getAdapter();
						// Because of the footer, parent.getAdapter() can return the wrapper, and
						// unwrapping it reaches the cursor adapter. With only footers added,
						// position counts rows from the top the same way in the wrapped adapter.
						if(adapter instanceof HeaderViewListAdapter) {
							adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
						}
						
						if(adapter instanceof LyricCursorAdapter) {
							// CursorAdapter.getItem moves the adapter's cursor to that row and
							// returns it, so the lyric id is read from the tapped position.
							Cursor cursor = (Cursor) ((LyricCursorAdapter) adapter).getItem(position);
							long lyricId = cursor.getLong(cursor.getColumnIndex("lyric_id"));
							// The path comes from the arguments, not from the row, so it is null
							// when the dialog was built from an id list.
							Bundle args = LyricListDialog.this.getArguments();

							((LyricSelectListener) f).onLyricSelected(LyricListDialog.this,
									Pair.create(args.getString("MUSIC_PATH"), lyricId));
							onDismiss(getDialog());
						}
					}
				}
			});

			builder.setView(view);

			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * 歌詞アダプタ
	 */
	private class LyricCursorAdapter extends CursorAdapter {

		private LayoutInflater inflater;
		
		/**
		 * The column indexes start at -1, so bindView falls back to an empty string or -1 until
		 * newView has looked them up. newView refreshes them from each cursor it is given.
		 */
		private int filePathColumn = -1;
		private int titleColumn = -1;
		private int artistColumn = -1;
		private int idColumn = -1;
		private int typeColumn = -1;
		
		public LyricCursorAdapter(Context context, Cursor c) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter listen for content changes on the
			// cursor.
			super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);

			// レイアウトインフレータを作成する
			inflater = LayoutInflater.from(context);
		}

		/**
		 * @param view 再利用可能なViewが自動的にセットされる
		 * @param cursor 歌詞情報を取得するカーソル
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// This relies on newView having filled the indexes; a column the cursor lacks stays at
			// -1 and yields an empty value.
			String filePath = filePathColumn < 0 ? "" : cursor.getString(filePathColumn);
			String title = titleColumn < 0 ? "" : cursor.getString(titleColumn);
			String artist = artistColumn < 0 ? "" : cursor.getString(artistColumn);
			long id = idColumn < 0 ? -1 : cursor.getLong(idColumn);
			int type = typeColumn < 0 ? -1 : cursor.getInt(typeColumn);

			LyricItemHolder holder = (LyricItemHolder) view.getTag();
			// An empty path makes a File that is not a file. Rows without an existing music file
			// therefore get the _01 icon, and rows with one get _02.
			File file = new File(filePath);
			if(file.isFile())
				holder.iconView.setImageResource(R.drawable.a_icon_list_localdata_02);
			else
				holder.iconView.setImageResource(R.drawable.a_icon_list_localdata_01);

			holder.mainInfoView.setText(title);
			holder.subInfoView.setText(artist);

			// An id below 0 means no lyric_id column was found, and every marker then shows its
			// _01 image. Otherwise the normal marker is _02, and each of the other three markers
			// follows one bit test of lyric_type.
			if(id < 0) {
				holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_01);
				holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
				holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
				holder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
			}
			else {
				holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);
				
				if(LyricUtil.isBit8Set(type))
					holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
				else
					holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);

				if(LyricUtil.isBit16Set(type))
					holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
				else
					holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);

				if(LyricUtil.isBit4Set(type))
					holder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
				else
					holder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row is inflated with its parent and attachToRoot false, so it gets the list's
			// layout params without being added to the list. The holder stored in the tag saves
			// bindView from calling findViewById again.
			View view = inflater.inflate(R.layout.lyric_list_item_no_ellipsize, parent, false);
			
			LyricItemHolder holder = new LyricItemHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.image_icon);
			holder.mainInfoView = (TextView) view.findViewById(R.id.text_main_info);
			holder.subInfoView = (TextView) view.findViewById(R.id.text_sub_info);
			holder.normalIcon = (ImageView) view.findViewById(R.id.image_nrml);
			holder.rubyIcon = (ImageView) view.findViewById(R.id.image_ruby);
			holder.sycIcon = (ImageView) view.findViewById(R.id.image_syc);
			holder.trnsIcon = (ImageView) view.findViewById(R.id.image_trns);
			
			view.setTag(holder);
			
			if(cursor != null) {
				filePathColumn = cursor.getColumnIndex("musicfile_path");
				idColumn = cursor.getColumnIndex("lyric_id");
				typeColumn = cursor.getColumnIndex("lyric_type");
				titleColumn = cursor.getColumnIndex("lyric_title");
				artistColumn = cursor.getColumnIndex("lyric_artist");
			}
			
			return view;
		}

		/**
		 * 歌詞項目ビュー保有クラス
		 */
		private class LyricItemHolder {
			ImageView iconView;
			TextView mainInfoView;
			TextView subInfoView;
			ImageView normalIcon;
			ImageView rubyIcon;
			ImageView sycIcon;
			ImageView trnsIcon;
		}
	}

	/**
	 * 歌詞選択通知リスナ
	 */
	public interface LyricSelectListener {
		/**
		 * 「なし」選択通知
		 * @param dialog ダイアログ
		 */
		void onNoneSelected(LyricListDialog dialog);
		/**
		 * 歌詞選択通知
		 * @param dialog ダイアログ
		 * @param value <音楽ファイルのパス, 歌詞ID>
		 */
		void onLyricSelected(LyricListDialog dialog, Pair<String, Long> value);
	}
}
