/*
 * Keeps one player's playlist, its play order, and its repeat, shuffle and tag settings, all
 * stored in PlayerDb rows keyed by the player id. The playlist is held as a cursor of path, state
 * and position rows. mPlayOrder maps each play step to a cursor row, and mPlayPosition indexes
 * mPlayOrder, so the cursor's current row is the song being played. List changes are written to
 * the database and then reloaded by updatePlaylistCursor, which finds the current or pending song
 * again and rebuilds the order with createPlayOrder. mListCursorLock guards the cursor, order and
 * position; the object's own monitor guards shuffle and repeat.
 */
package jp.co.renbezo.jml.media;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.co.renbezo.jml.db.PlayerDb;
import jp.co.renbezo.jml.media.MusicPlayerManager.RepeatMode;
import jp.co.renbezo.jml.util.DebugLog;

class PlayMusicList {
	
	/**
	 * These indexes follow the projection order musicfile_path, state, position used by
	 * updatePlaylistCursor; the cursor returned by getPlaylist uses the caller's projection, so
	 * they do not apply to it.
	 */
	private static final int COLUMN_INDEX_PATH = 0;
	private static final int COLUMN_INDEX_STATE = 1;
	private static final int COLUMN_INDEX_POSITION = 2;
	
	private final int mId;
	private String mTag;
	private final PlayerDb mPDB;
	private boolean mShuffle; //プレイリストのシャッフル状態(設定,未設定)
	private MusicPlayerManager.RepeatMode mRepeat; //プレイリストのリピートモード

	/**
	 * Holds a path passed to changePlayItem that was not found in the list; getCurrentItem returns
	 * it first, and updatePlaylistCursor tries to select it after each reload.
	 */
	private String mTmpPlayMusic; //次の再生楽曲の保持変数
	
	private Cursor mListCursor; //プレイリストカーソル
	/**
	 * mListCursor, mPlayOrder and mPlayPosition change together under this lock, because
	 * createPlayOrder treats the cursor's position as the current song.
	 */
	private final Object mListCursorLock = new Object();
	/**
	 * The index is the play step and the value is the cursor row, so {2, 0, 1} plays row 2 first;
	 * it is null when the list is empty.
	 */
	private int[] mPlayOrder = null; //シャッフルしたプレイリスト管理
	private int mPlayPosition = -1; //現在の再生位置(mPlayOrderのインデックスが設定される)
	/**
	 * Holds a cursor row, not an order index, and is written by savePlayPosition for
	 * restorePlayPosition.
	 */
	private int mSavePosition = -1;

	public PlayMusicList(Context ctx, int id) {
		mId = id;
		mPDB = new PlayerDb(ctx);
		// State is loaded first because updatePlaylistCursor builds the play order from mShuffle.
		loadPlayerState();

		updatePlaylistCursor();
	}

	/**
	 * 関連付けてある(プレイリスト)カーソルを閉じる。
	 * プレイヤーが破棄されるとき(サービスのonDestroy等)に呼び出す。
	 */
	public void destroy() {

		// After this, methods that check for a null cursor behave as if no list is loaded.
		synchronized(mListCursorLock) {
			if (mListCursor != null) {
				mListCursor.close();
				mListCursor = null;
			}
		}
	}

	/**
	 * 管理しているプレイリストのID(=プレイヤーID)を返す
	 * 
	 * @return
	 * プレイリストID(=プレイヤーID)
	 */
	public int getId() {
		return mId;
	}

	/**
	 * プレイリストを設定する。
	 * 引数のプレイリストとDB上のプレイリストと一致するなら再設定をしない。
	 * 設定中のタグは変更する可能性があるので引数とDB上の差分とは関係なく変更する。
	 * 
	 * @param tempListCursor
	 * プレイリスト
	 * @param tempTag
	 * タグ
	 */
	public void setPlaylist(Cursor tempListCursor, String tempTag) {

		if (tempListCursor != null) {
			// needUpdateDb stays false only when the count, the tag and every row's path match the
			// stored list, so setting the same list again does not rewrite the database or
			// reshuffle.
			boolean needUpdateDb = false;
			long test = System.nanoTime();

			//DBから読み出したカーソルと中身を照らし合わせて一致していなければ設定する
			if ((mListCursor == null) ||
				(mListCursor.getCount() != tempListCursor.getCount())
				|| ((mTag == null) ? (tempTag != null) : !mTag.equals(tempTag))) {
				needUpdateDb = true;
			} else {

				int count = mListCursor.getCount();
				// The incoming cursor is read by the column name "path", while the stored one uses
				// fixed index 0.
				int pathIndex = tempListCursor.getColumnIndex("path");
				// Both cursors are walked row by row, so their positions are restored afterward:
				// the stored one to the current song, the incoming one to where the caller left
				// it.
				int tmp = tempListCursor.getPosition();
				synchronized (mListCursorLock) {
					for (int idx = 0;idx < count ;idx++) { 
						mListCursor.moveToPosition(idx);
						tempListCursor.moveToPosition(idx);
						if (!mListCursor.getString(COLUMN_INDEX_PATH).equals(tempListCursor.getString(pathIndex))) {
							needUpdateDb = true;
							break;
						}
					}
					mListCursor.moveToPosition(currentRow());
				}
				tempListCursor.moveToPosition(tmp);
			}

			if (needUpdateDb) {
				// Saving replaces the stored rows, and the reload then tries to keep the current
				// or pending song selected in the new list.
				mPDB.savePlaylist(mId, tempListCursor);
				updatePlaylistCursor();
			}

			DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "DB SetTime:" + (System.nanoTime() - test) / (1000 * 1000) + "ms " + tempListCursor.getCount() + "musics");


			// The tag is written separately from the list, so a tag change alone reaches the
			// database; while mTag is null this writes on every call, even when tempTag is also
			// null.
			if ((mTag == null) || (!mTag.equals(tempTag))) {
				mTag = tempTag;
				mPDB.setTag(mId, tempTag);
			}
			DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "DB SetTime+ReadTime:" + (System.nanoTime() - test) / (1000 * 1000) + "ms " + tempListCursor.getCount() + "musics");
		}
	}


	/**
	 * 現在のタグを返す(未設定時NULL)
	 * @return
	 * 現在のタグ
	 */
	public String getTag() {
		return mTag;
	}

	/**
	 * 再生したい楽曲を引数のパスに変更する
	 * 
	 * パスの楽曲がプレイリスト内部にあった場合、再生位置を指定されたパスの位置に移動し
	 * trueを返す。
	 * 
	 * パスの楽曲がプレイリスト内部にない場合、パスを保持しfalseを返す。
	 * 
	 * @param tmpName
	 * 再生楽曲パス
	 * 
	 * @return
	 * 指定されたパスがプレイリスト内にある場合は、true
	 * 指定されたパスがプレイリスト内にない場合、false
	 */
	public boolean changePlayItem(String tmpName) {
		boolean found = false;
		
		// A null path leaves any pending path unchanged.
		if (tmpName == null) {
			return found;
		}

		//再生リストに同じパスがあるか、ある場合は再生ポジションがどこか調べる
		mTmpPlayMusic = tmpName;
		
		// The path was already kept as pending, so if it is not in the list, getCurrentItem still
		// returns it and the next reload can select it.
		synchronized(mListCursorLock) {
			if (mListCursor == null) {
				return found;
			}
	
			if (mListCursor.moveToFirst()) {
				do {
					//再生待ち楽曲が未設定
					if (mTmpPlayMusic == null) break;
			
					if (mTmpPlayMusic.equals(mListCursor.getString(COLUMN_INDEX_PATH))) {
						int retPos = mListCursor.getPosition();

						//再生順序上の再生位置を探す
						for (int idx = 0; idx < mPlayOrder.length; idx++) {
							// The row's index in mPlayOrder becomes the position. createPlayOrder
							// then reads the cursor, which still sits on the matched row: under
							// shuffle it rebuilds the order with this row first at position 0, and
							// otherwise the position equals the row.
							if (retPos == mPlayOrder[idx]) {
								mPDB.setPlayingPosition(mId, mListCursor.getInt(COLUMN_INDEX_POSITION));
								mPlayPosition = idx; //order中のポジションを設定 

								createPlayOrder();
								found = true;
								
								mTmpPlayMusic = null;
								DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "changePlayItem setPosition[" + mPlayOrder[mPlayPosition]  + "]");
								return found;
							}
						}
					}
				} while (mListCursor.moveToNext());
			}
	
			// When nothing is found, the cursor returns to the current song's row, or to before
			// the first row when there is no current song.
			mListCursor.moveToPosition(currentRow()); //見つからない場合は、現在の位置にもどす
		}

		return found;
	}

	/**
	 * プレイリスト末尾へ追加する
	 * @param list
	 * 楽曲パスリスト
	 */
	public void addPlaylist(List<String> list) {
		// The appended rows come back through updatePlaylistCursor, which rebuilds the play order,
		// so a shuffled order is shuffled again.
		mPDB.appendPlaylist(mId, list);
		updatePlaylistCursor();
	}

	/**
	 * プレイリストを削除する
	 */
	public void clearPlaylist() {
		// The reloaded cursor is empty, so createPlayOrder sets the order to null and the position
		// to -1.
		mPDB.deletePlaylist(mId);
		updatePlaylistCursor();
	}

	/**
	 * プレイリストを取得する
	 * stateにかかわらずに取得する
	 */
	public Cursor getPlaylist(String[] projection) {
		// Unlike the internal cursor, this query is not grouped by position and uses the caller's
		// projection; the caller owns the returned cursor and must close it.
		return mPDB.queryPlayingContent(projection, "player_id = ?", new String[] { String.valueOf(mId) }, null, null, "position asc", null);
	}

	/**
	 * mListCursor内のカウントを返す
	 */
	public int getCount() {
		int value = -1;
		synchronized(mListCursorLock) {
			value = mListCursor.getCount();
		}
		return value;
	}

	/**
	 * シャッフル状態をセットする
	 * @param shuffle
	 * シャッフル状態
	 * @param needSave
	 * DBに保存するか
	 */
	public void setShuffleMode(boolean shuffle, boolean needSave) {

		// This monitor is held while createPlayOrder takes mListCursorLock, so any code that needs
		// both must take them in this order. The order is rebuilt only on a real mode change, and
		// it keeps the current song first.
		synchronized(this) {
			if (mShuffle != shuffle) {
				mShuffle = shuffle;
				createPlayOrder();
			}
		}

		if (needSave) {
			// Stored as 1 or 0, the values loadPlayerState reads back.
			mPDB.setShuffle(mId, (shuffle ? 1 : 0));
		}
	}

	/**
	 * シャッフル状態を返す
	 * @return
	 * シャッフル状態
	 */
	public boolean getShuffleMode() {
		synchronized(this) {
			return mShuffle;
		}
	}

	/**
	 * リピート状態をセットする
	 * @param mode
	 * リピート状態
	 * @param needSave
	 * DBに保存するか
	 */
	public void setRepeatMode(RepeatMode mode, boolean needSave) {

		synchronized(this) {
			if (mRepeat != mode) {
				mRepeat = mode;
			}
		}

		if (needSave) {
			switch (mode) {
			case REP_MODE_ALL:
				// The database encoding is 2 for all, 1 for single and 0 for anything else,
				// matching the decoding in loadPlayerState.
				mPDB.setRepeat(mId, 2);
				break;
			case REP_MODE_1:
				mPDB.setRepeat(mId, 1);
				break;
			default:
				mPDB.setRepeat(mId, 0);
			}
		}
	}

	public RepeatMode getRepeatMode() {
		synchronized(this) {
			return mRepeat;
		}
	}

	/**
	 * ~Modeの状態をDBから取得しなおす
	 */
	public void resetRepeatShuffleMode() {
		// The tag is reread too, but the play order is not rebuilt, so a changed shuffle value
		// takes effect at the next createPlayOrder call.
		loadPlayerState();
	}

	/**
	 * The cursor row of the current play position, or -1 when there is none.
	 */
	private int currentRow() {
		// With order {2, 0, 1} and position 1, this returns row 0.
		return (mPlayOrder == null || mPlayPosition < 0) ? -1 : mPlayOrder[mPlayPosition];
	}

	/**
	 * 再生位置をシャッフルさせる
	 */
	private void createPlayOrder() {
		
		synchronized(mListCursorLock) {
			int listCount = (mListCursor == null) ? 0 : mListCursor.getCount();
	
			if (listCount == 0) {
	
				// An empty list gives a null order and position -1, which skipPlayOrder treats as
				// nothing to play.
				mPlayOrder = null;
				mPlayPosition = -1; 
				DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "createPlayOrder order[]");
				return;
			}
	
			mPlayOrder = new int[listCount];
	
			if (mShuffle) {
	
				List<Integer> playOrder = new ArrayList<Integer>(listCount);
				// The cursor's current row is taken as the song being played.
				int currentPos = mListCursor.getPosition();
	
				// The current row is kept at index 0 and the rest are shuffled behind it, so
				// turning shuffle on does not change the song; with 4 rows at row 2, the order
				// could be {2, 3, 0, 1}.
				if ((currentPos >= 0) && (mListCursor.getCount() > currentPos)) {
					//現在位置を先頭においてシャッフルする
					for (int idx = 0;idx < listCount;idx++) {
						if (idx != currentPos) {
							playOrder.add(Integer.valueOf(idx));
						}
					}
					Collections.shuffle(playOrder, new Random(System.currentTimeMillis()));
					playOrder.add(0, Integer.valueOf(currentPos));
				} else {
					// With no current row, all rows are shuffled and the position becomes -1.
					for (int idx = 0;idx < listCount;idx++) {
						playOrder.add(idx);
					}
					Collections.shuffle(playOrder, new Random(System.currentTimeMillis()));
				}
	
				for (int idx = 0; idx < listCount;idx++) {
					mPlayOrder[idx] = (int) playOrder.get(idx);
				}
	
				//順番は0からになるように
				mPlayPosition = ((currentPos >= 0) && (currentPos < listCount)) ? 0 : -1;
			} else {
	
				//mPlayOrderのポジションはカーソルと一致させる
				for (int idx = 0;idx < listCount;idx++) {
					// The order here is identity, so the position equals the cursor row, and it is
					// -1 when the cursor is before the first row.
					mPlayOrder[idx] = idx;
				}
	
				//mPlayOrderのインデックスはカーソルと一致させる
				mPlayPosition = mListCursor.getPosition();
			}
			
			DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "createPlayOrder order[" + convertIntArray2String(mPlayOrder) + "]");
		}
	}

	/**
	 * Formats {2, 0, 1} as "2, 0, 1" for the verbose log; null or an empty array gives "".
	 */
	private String convertIntArray2String(int[] array) {
		String out = "";

		if ((array == null) || (array.length == 0)) {
			return out;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(array[0]);
		for (int idx = 1; idx < array.length; idx++) {
			sb.append(", ").append(array[idx]);
		}
		out = sb.toString();

		return out;
	}

	/**
	 * 再生順番を見て再生位置を変更する
	 * 
	 * @param skipPosition
	 * スキップ数
	 * @param isClick
	 * ボタンを押して再生するか
	 * 
	 * @return
	 * 次再生する楽曲パス
	 * 再生位置に変化がないときはnull
	 */
	public String skipPlayOrder(int skipPosition, boolean isClick) {
		
		String retPath = null; //次再生する楽曲のパス

		int skipCount = skipPosition;
		synchronized(mListCursorLock) {
			// Returns null when there is no order or no current position.
			if ((mPlayOrder == null) || (mPlayOrder.length == 0) || (mPlayPosition < 0)) {
				//最初の追加時など再生リストが空の場合
				DebugLog.logWarning(PlayMusicList.class.getSimpleName(), "Not Created PlayOrder.");
			} else {

				if (skipCount == 0) {
					//skipCountに0を受け付けるようにする
					DebugLog.logInfo(PlayMusicList.class.getSimpleName(), "SkipCount == 0");
					// A skip of zero returns the current row's path without moving or writing to
					// the database.
					retPath = mListCursor.getString(COLUMN_INDEX_PATH);
				} else {

					boolean change = true;
					int endIndex = mPlayOrder.length - 1;
					// tmpPlay is an index into mPlayOrder, not a cursor row.
					int tmpPlay = mPlayPosition + skipCount;
					switch (mRepeat) {
					case REP_MODE_1:
						if (!isClick) {
							// Under single repeat, an automatic advance keeps the same index;
							// change stays true, so the same path is returned and its position is
							// written again.
							tmpPlay = mPlayPosition;
							break;
						}
						//ボタン操作時は全曲リピートと同じ処理
					case REP_MODE_ALL:
						// Take 5 songs at index 4 with a skip of 1. Without shuffle, 5 % 5 = 0.
						// With shuffle, the order is rebuilt with the current row at 0, tmpPlay
						// becomes 6, and 6 % 5 = 1, the first new song after the current one.
						if (endIndex < tmpPlay) {
							if (mShuffle) {
								createPlayOrder();
								tmpPlay++;
							}
							tmpPlay %= mPlayOrder.length;
						} else if (tmpPlay < 0) {
							// Going back from index 0 with a skip of -1: without shuffle, -1 + 5 =
							// 4, the last song; with shuffle, the rebuilt order is used and -2 + 5
							// = 3.
							if (mShuffle) {
								createPlayOrder();
								tmpPlay--;
							}
							// The loop handles backward skips longer than the list.
							while (tmpPlay < 0) {
								tmpPlay += mPlayOrder.length;
							}
						}
						break;
					default:
						// Without repeat the index is clamped to the ends. With 5 songs at index
						// 4, a skip of 1 stays at 4, so nothing changes and null is returned.
						if (tmpPlay < 0) {
							tmpPlay = 0;
						} else if (endIndex < tmpPlay) {
							tmpPlay = endIndex;
						}

						if (tmpPlay == mPlayPosition) {
							change = false;
						}
						break;
					}
					if (change) {
						//現在の再生位置を更新し、再生楽曲を取得する
						if (mListCursor.moveToPosition(mPlayOrder[tmpPlay])) {
							// The position and the database are updated only if the cursor
							// actually reached the row.
							mPlayPosition = tmpPlay;
							DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "skipPlayOrder setPosition[" + mPlayOrder[mPlayPosition]  + "]");
	
							// This stores the row's position column, not the cursor row.
							mPDB.setPlayingPosition(mId, mListCursor.getInt(COLUMN_INDEX_POSITION));
							retPath = mListCursor.getString(COLUMN_INDEX_PATH);
						}
					}
				}
			}
		}

		//次の再生楽曲を返す
		return retPath; 
	}

	/**
	 * 現在再生位置の再生楽曲を返す
	 * 設定後に再生される楽曲パスがある場合、そのパスを返す
	 * 
	 * @return
	 * 再生楽曲
	 */
	public String getCurrentItem() {

		String path = null;

		//再生待ち楽曲が設定されていたら、それを返す
		if (mTmpPlayMusic != null) {
			// A pending path takes precedence over the cursor's current row.
			return mTmpPlayMusic;
		}

		synchronized(mListCursorLock) {
			// A cursor before the first row means there is no current song, so null is returned.
			if ((mListCursor != null) && (mListCursor.getCount() != 0) && (mListCursor.getPosition() >= 0)) {
				
				//現在再生中の楽曲のパスを返す
				path = mListCursor.getString(COLUMN_INDEX_PATH);
			}
		}

		return path;
	}

	/**
	 * プレイリストカーソルをDBから読み直し、再生位置を再設定する。
	 */
	private void updatePlaylistCursor() {
		
		// The query groups by position, so there is one row per playlist position, in position
		// order; its column order must match the COLUMN_INDEX constants.
		synchronized(mListCursorLock) {

			//全プレイリストを取得
			Cursor tmpListCursor = mPDB.queryPlayingContent(
					new String[]{"musicfile_path", "state", "position"},
					"player_id = ?", //selection
					new String[]{String.valueOf(mId)}, //selectionArgs
					"position", //groups
					null, //aggFilter
					"position asc", //sortOrder
					null //cancellationSignal
					);
	
			if (tmpListCursor == null) {
				Log.e(PlayMusicList.class.getSimpleName(), "updatePlaylistCursor getCursor Error");
				return;
			}
	
			String currentSongPath;
			String nextPlayMusic;
	
			// The song to keep selected is the pending path if one is set, otherwise the old
			// cursor's current song; its path is read before the old cursor is closed.
			int playPos = -1;

			//1.mTmpPlayMusicが設定されている
			if (mTmpPlayMusic != null) {
				nextPlayMusic = mTmpPlayMusic;

			} else if ((mListCursor != null) && (mListCursor.getCount() != 0)) {
				if (mListCursor.moveToPosition(currentRow())) {
					currentSongPath = mListCursor.getString(COLUMN_INDEX_PATH);
					nextPlayMusic = currentSongPath;
					mListCursor.close(); //再生位置の楽曲を取得後に閉じる
				} else {
					nextPlayMusic = null;
				}
			} else {
				nextPlayMusic = null;
			}
			// The check is needed because the branch above may already have closed the cursor.
			if ((mListCursor != null) && !mListCursor.isClosed()) {
				mListCursor.close();
			}
			mListCursor = tmpListCursor;

			//nextPlayMusicが空で、プレイリストに再生中の行がある場合は再生位置をその位置に
			if (nextPlayMusic == null) {
				// With no song to keep, the first row whose state is 1 becomes current.
				if (mListCursor.moveToFirst()) {
					do {
						if (mListCursor.getInt(COLUMN_INDEX_STATE) == 1) {
							playPos = mListCursor.getPosition();
							break; //プレイ中を最初から探す
						}
					} while (mListCursor.moveToNext());
				}
			} else {

				// Here a state-1 row is only a fallback. A path match overrides it; with no match,
				// the last state-1 row in the list is used.
				if (mListCursor.moveToFirst()) {
					do {
						if (mListCursor.getInt(COLUMN_INDEX_STATE) == 1) {
							playPos = mListCursor.getPosition();
						}
						//再生位置をnextPlayMusicと同じ楽曲をもつ位置に設定する
						if (nextPlayMusic.equals(mListCursor.getString(COLUMN_INDEX_PATH))) {
							playPos = mListCursor.getPosition();

							//どの曲になったか更新し、DBにも設定する
							mPDB.setPlayingPosition(mId, mListCursor.getInt(COLUMN_INDEX_POSITION));
							break;
						}
					} while (mListCursor.moveToNext());
				}
			}
	
			//再生位置に楽曲が無い場合、カーソルを先頭の前に置く
			if (playPos < 0) {
				// When no row is found, the cursor stays before the first row and the pending path
				// stays set.
				mListCursor.moveToPosition(-1);
			} else {
				//再生位置に楽曲がある場合、保持変数をクリアする
				mListCursor.moveToPosition(playPos);
				// The pending path is cleared whenever a row is selected, even a state-1 fallback
				// that is not the pending path.
				mTmpPlayMusic = null;
			}
	
			// The position is reset so that createPlayOrder derives it from the cursor alone.
			mPlayPosition = -1;
			createPlayOrder();
			DebugLog.logVerbose(PlayMusicList.class.getSimpleName(), "updatePlaylistCursor setPosition[" + currentRow()  + "]");
		}
	}
	
	/**
	 * 現在の再生位置を保持する
	 */
	public void savePlayPosition() {

		synchronized(mListCursorLock) {
			// Saves the cursor row rather than the order index, so restorePlayPosition can still
			// find it after the order is reshuffled.
			mSavePosition = mListCursor == null ? -1 : mListCursor.getPosition();
		}
		DebugLog.logDebug(PlayMusicList.class.getSimpleName(), "savePlayPosition:" + mSavePosition);
	}

	/**
	 * 保持位置を再生位置に設定する
	 */
	public void restorePlayPosition() {

		synchronized(mListCursorLock) {
			DebugLog.logDebug(PlayMusicList.class.getSimpleName(), "restorePlayPosition:" + mSavePosition);
			// Restores only if the saved row appears in the current order; otherwise the position
			// and cursor stay as they are. mSavePosition is not cleared, so the same row can be
			// restored again.
			if ((mSavePosition != -1) && (mListCursor != null) && (mPlayOrder != null)) {
				for (int idx = 0; idx < mPlayOrder.length; idx++) {
					if (mPlayOrder[idx] == mSavePosition) {
						mPlayPosition = idx;
						mListCursor.moveToPosition(mSavePosition);
						mPDB.setPlayingPosition(mId, mListCursor.getInt(COLUMN_INDEX_POSITION));
						break;
					}
				}
			}
		}
	}

	/**
	 * DBからリピート・シャッフル状態とタグを取得し保持変数に保存する。
	 */

	private void loadPlayerState() {

		final Cursor stateCursor = mPDB.queryPlayerState(
				new String[]  {
					"tag",
					"repeat",
					"shuffle"
				},
				"pid = ?",
				new String[] { String.valueOf(mId) },
				null,
				null,
				null,
				null);

		// With no stored row, the player starts with no repeat, no shuffle and no tag.
		if ((stateCursor == null) || (stateCursor.getCount() == 0)) {
			mRepeat = RepeatMode.REP_MODE_NONE;
			mShuffle = false;
			mTag = null;
			return;
		}

		try {
			if (stateCursor.moveToFirst()) {
				// Decodes the values written by setRepeatMode: 1 is single, 2 is all, anything
				// else is none.
				switch (stateCursor.getInt(stateCursor.getColumnIndex("repeat"))) {
				case 1:
					mRepeat = RepeatMode.REP_MODE_1;
					break;
				case 2:
					mRepeat = RepeatMode.REP_MODE_ALL;
					break;
				default:
					mRepeat = RepeatMode.REP_MODE_NONE;
					break;
				}
	
				switch (stateCursor.getInt(stateCursor.getColumnIndex("shuffle"))) {
				case 1:
					mShuffle = true;
					break;
				default:
					mShuffle = false;
					break;
				}
	
				mTag = stateCursor.getString(stateCursor.getColumnIndex("tag"));
			}
		} finally {
			// Closed here because the cursor is used only within this method.
			stateCursor.close();
		}
	}
}
