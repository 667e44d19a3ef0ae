/*
 * Wraps the media store's external playlist tables behind static calls that create, rename, delete
 * and look up playlists and edit their members. Each call goes straight through the context's
 * ContentResolver, and no state is kept between calls. Members are ordered by their play order
 * column: addTrackToPlaylist resolves a file path to an audio id and appends it after the value
 * from getMaxPlayOrder, removeMemberAt deletes by play order, and moveMember renumbers a range in
 * three updates. The two loader factories return cursor loaders for the playlist list and for one
 * playlist's members.
 */
package jp.co.renbezo.jml.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.content.Loader;

/**
 * プレイリストに対する再生リストの状態の操作視点でAPIを提供します。
 * この<code>PlaylistProvider</code>が持つのは、メディア情報にアクセスするための操作視点の静的メソッドです。
 * 実際のAPI実行も<code>ContentResolver</code>を経由して取得しています。
 */
public final class PlaylistProvider {

    /**
     * プレイリスト作成
     *
     * @param pPlaylistName プレイリスト名
     * @return 成功したらプレイリスト ID 失敗したら -1
     */
    public static long createPlaylist (Context pContext, String pPlaylistName) {
        // A null name is refused before any provider call and gives -1, the same result as a
        // failed insert.
        if (pPlaylistName == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, pPlaylistName);
        // An UnsupportedOperationException from the insert is also mapped to -1, so callers only
        // need to test for -1.
        try {
            Uri uri = pContext.getContentResolver().insert(
                    Playlists.EXTERNAL_CONTENT_URI, values);
            // The provider answers with the new row's URI, and a null URI means nothing was
            // inserted. Otherwise the id is the URI's trailing numeric segment, so a URI ending in
            // 12 yields 12.
            return uri == null ? -1 : ContentUris.parseId(uri);
        } catch (UnsupportedOperationException err) {
            // 何か分からないが、失敗してるっぽい....
            return -1;
        }
    }

    /**
     * プレイリスト改名
     *
     * @param pPlaylistName プレイリスト名
     * @param pPlaylistId プレイリストID
     * @return 成功したら true それ以外は false
     */
    public static boolean renamePlaylist (Context pContext, String pPlaylistName, long pPlaylistId) {
        if (pPlaylistName == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, pPlaylistName);
        try {
            // Matches only the row whose _ID equals the given id. An unknown id updates no rows,
            // and the method then returns false.
            int wUpdatedCount = pContext.getContentResolver().update(
                    Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    Playlists._ID + " = ?",
                    new String[] { String.valueOf(pPlaylistId) });
            return wUpdatedCount > 0;
        } catch (UnsupportedOperationException err) {
            // 何か分からないが、失敗してるっぽい....
            return false;
        }
    }

    /**
     * プレイリスト削除
     *
     * @param pPlaylistId プレイリストID
     * @return 削除件数が 0 以上なら true それ以外は false
     */
    public static boolean deletePlaylist (Context pContext, long pPlaylistId) {
        // Deletes the playlist row by _ID. The result is computed as wDeleteCount >= 0, so a count
        // of 0 from an unknown id also gives true.
        int wDeleteCount = pContext.getContentResolver().delete(
                Playlists.EXTERNAL_CONTENT_URI,
                Playlists._ID + " = ?",
                new String[] { String.valueOf(pPlaylistId) });
              // wDeleteCount  削除件数
        return wDeleteCount >= 0;
    }

    /**
     * プレイリスト名取得
     *
     * @param pPlaylistId プレイリストID
     * @return 成功したらプレイリスト名 失敗したら null
     */
    public static String getPlaylistName (Context pContext, long pPlaylistId) {
        // Only the NAME column is fetched, filtered to the given _ID.
        Cursor wCursor = pContext.getContentResolver().query(
                Playlists.EXTERNAL_CONTENT_URI,
                new String[] { Playlists.NAME },
                Playlists._ID + " = ?",
                new String[] { String.valueOf(pPlaylistId) },
                null);
        // A null cursor and an empty result both come back as null, so a caller cannot tell a
        // failed query from an unknown id.
        if (wCursor == null) {
            return null;
        }

        try {
            if ( ! wCursor.moveToFirst()) {
                return null;
            }
            // The column index is looked up by name rather than assumed to be 0.
            int wNameIndex = wCursor.getColumnIndex(Playlists.NAME);
            return wCursor.getString(wNameIndex);
        } finally {
            // Closing in finally releases the cursor on both the empty-result return and the
            // normal return.
            wCursor.close();
        }
    }

    /**
     * プレイリストID存在チェック
     *
     * @param pPlaylistId プレイリストID
     * @return 存在した true それ以外は false
     */
    public static boolean hasPlaylistId (Context pContext, long pPlaylistId) {
        Cursor wCursor = pContext.getContentResolver().query(
                Playlists.EXTERNAL_CONTENT_URI,
                new String[] { Playlists._ID },
                Playlists._ID + " = ?",
                new String[] { String.valueOf(pPlaylistId) },
                null
        );
        if (wCursor == null) {
            return false;
        }
        try {
            // moveToFirst is true only when at least one row matched, and that is the whole
            // existence test. The cursor is closed before the value reaches the caller.
            return wCursor.moveToFirst();
        } finally {
            wCursor.close();
        }
    }

    /**
     * プレイリスト名の存在チェック
     *
     * @param pPlaylistName チェックするプレイリスト名
     * @return 存在した true それ以外は false
     */
    public static boolean hasPlaylistNamed (Context pContext, String pPlaylistName) {
        // Performs the same check as hasPlaylistId, but keyed on an exact match of the NAME
        // column.
        Cursor wCursor = pContext.getContentResolver().query(
                Playlists.EXTERNAL_CONTENT_URI,
                new String[] { Playlists._ID },
                Playlists.NAME + " = ?",
                new String[] { pPlaylistName },
                null
        );
        if (wCursor == null) {
            return false;
        }
        try {
            return wCursor.moveToFirst();
        } finally {
            wCursor.close();
        }
    }

    /**
     * プレイリストに曲追加 {@link #getMaxPlayOrder(Context, long)} の説明も参照
     *
     * @param pPlaylistId プレイリストID
     * @param pMediaPath 楽曲パス (<code>MediaStore.Audio.Media.EXTERNAL_CONTENT_URI</code> の DATA の値)
     * @return 成功したら true それ以外は false
     */
    public static boolean addTrackToPlaylist (Context pContext, long pPlaylistId, String pMediaPath) {
        // wId stays -1 only until the audio row is found. Every path that fails to find the row
        // returns false before wId is used.
        int wId = -1;
        // The audio id is found by matching the DATA column exactly against the given path. If
        // several rows share that path, only the first row's id is taken.
        Cursor wCursor = pContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + " = ?",
                new String[] { pMediaPath },
                null);
        if (wCursor == null) {
            return false;
        }
        try {
            if (wCursor.moveToFirst()) {
                wId = wCursor.getInt(0);
            } else {
                return false;
            }
        } finally {
            wCursor.close();
        }

        // The new member goes one past the current highest play order. With members at 0..4 the
        // maximum is 4, so the track gets 5. If the max query fails, -1 comes back and the track
        // gets 0.
        long wMaxPlayOrder = getMaxPlayOrder(pContext, pPlaylistId);
        ContentValues values = new ContentValues();
        values.put(
                MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                wMaxPlayOrder + 1
        );
        values.put(
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                wId
        );
        // Inserting into the members URI of pPlaylistId ties the row to that playlist. Only the
        // play order and the audio id are supplied.
        Uri wUri = pContext.getContentResolver().insert(
                MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                values
        );
        // Success needs a URI whose trailing id, narrowed to int, is not -1.
        if (wUri != null && (int)ContentUris.parseId(wUri) != -1) {
            return true;
        }
        return false;
    }

    /**
     * プレイリストから曲削除
     *
     * @param pPlaylistId プレイリスト ID
     * @param pMemberPlayOrder プレイリスト内の順序
     * @return 成功したら true それ以外は false
     */
    public static boolean removeMemberAt (Context pContext, long pPlaylistId, long pMemberPlayOrder) {
        // Deletes every member whose play order equals the value. The remaining members keep their
        // numbers, so a gap is left in the sequence.
        int wDeleteCount = pContext.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = ?",
                new String[] { String.valueOf(pMemberPlayOrder) });
        return wDeleteCount > 0;
    }

    /**
     * プレイリスト内で曲を移動
     *
     * @param pPlaylistId プレイリスト ID
     * @param pFromPlayOrder 移動元
     * @param pToPlayOrder 移動先
     * @return 移動元と移動先が同じなら true それ以外は false
     */
    public static boolean moveMember (Context pContext, long pPlaylistId, long pFromPlayOrder, long pToPlayOrder) {
        // Moving later, for example from 2 to 5: the row at 2 is parked at Integer.MAX_VALUE, rows
        // 3..5 drop to 2..4, and then the parked row takes 5. Parking is needed because after the
        // shift another row holds play order 2, so the moved row could no longer be picked out by
        // its old number. This relies on no member already having play order Integer.MAX_VALUE.
        if (pFromPlayOrder < pToPlayOrder) {
            ContentValues values = new ContentValues();
            // 値が被らない値(例えば MAX_VALUE)を一時的に与えておく
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.MAX_VALUE);
            pContext.getContentResolver().update(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                    values,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = ?",
                    new String[] { String.valueOf(pFromPlayOrder) });
            // values is cleared between steps so that each update sends only its own column.
            values.clear();

            // The column key carries an expression. If the provider writes each key followed by "=
            // ?" into its SET clause, this becomes play_order = play_order-1, playlist_id = ? with
            // pPlaylistId bound. That shifts the range down by one while playlist_id keeps its
            // value.
            values.put("play_order = play_order-1, playlist_id", pPlaylistId);
            pContext.getContentResolver().update(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                    values,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " > ? and play_order <= ?",
                    new String[] {
                            String.valueOf(pFromPlayOrder),
                            String.valueOf(pToPlayOrder)
                    });
            values.clear();

            // The parked row, found by the sentinel value, takes the target position, which the
            // shift has just vacated.
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, pToPlayOrder);
            pContext.getContentResolver().update(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                    values,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = ?",
                    new String[] { String.valueOf(Integer.MAX_VALUE) });
        } else if (pToPlayOrder < pFromPlayOrder) {
            // Moving earlier mirrors the branch above. From 5 to 2, the row at 5 is parked, rows
            // 2..4 rise to 3..5, and the parked row takes 2.
            ContentValues values = new ContentValues();
            // 値が被らない値(例えば MAX_VALUE)を一時的に与えておく
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.MAX_VALUE);
            pContext.getContentResolver().update(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                    values,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = ?",
                    new String[] { String.valueOf(pFromPlayOrder) });
            values.clear();

            // Uses the same key expression as the other branch, here adding 1 to play orders from
            // pToPlayOrder up to but not including pFromPlayOrder.
            values.put("play_order = play_order+1, playlist_id", pPlaylistId);
            pContext.getContentResolver().update(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                    values,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " >= ? and play_order < ?",
                    new String[] {
                            String.valueOf(pToPlayOrder),
                            String.valueOf(pFromPlayOrder)
                    });
            values.clear();

            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, pToPlayOrder);
            pContext.getContentResolver().update(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                    values,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " = ?",
                    new String[] { String.valueOf(Integer.MAX_VALUE) });
        } else {
            // Equal positions need no update, and this is the only case that returns true.
            return true;
        }

        // Both move branches end here, so a completed move returns false. The counts from the
        // three updates are not examined.
        return false;
    }

    /**
     * プレイリスト内の曲の最大順位
     *
     * @param pPlaylistId プレイリスト ID
     * @return 最大の再生順 行が無ければ 0 カーソル取得に失敗したら -1
     */
    private static long getMaxPlayOrder (Context pContext, long pPlaylistId) {
        // Projects the SQL aggregate max(play_order) over the playlist's members, which yields one
        // value instead of a scan of every row.
        Cursor wCursor = pContext.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", pPlaylistId),
                new String[] { "max(" + MediaStore.Audio.Playlists.Members.PLAY_ORDER + ")" },
                null,
                null,
                null
        );
        if (wCursor == null) {
            return  -1;
        }
        try {
            // When moveToFirst finds no row, 0 is returned, and addTrackToPlaylist then uses play
            // order 1.
            return wCursor.moveToFirst() ?
                    wCursor.getInt(0) :
                    0;
        } finally {
            wCursor.close();
        }
    }

    /**
     * プレイリストのローダを取得
     *
     * @return {@linkplain android.support.v4.content.Loader Loader<Cursor>}
     *          プレイリストローダ
     */
    public static Loader<Cursor> createPlaylistLoader (
            final Context pContext,
            final String[] pProjections) {
        // Each call builds a new loader from the given context and projection.
        return new PlaylistLoader(pContext, pProjections);
    }

    /**
     * プレイリスト内アイテムのローダを取得
     *
     * @param pId       プレイリストID
     * @return プレイリスト要素のローダ
     */
    public static Loader<Cursor> createKindedPlaylistLoader (Context pContext, int pId, String[] pProjections) {
        // The playlist id is taken as an int here, while the other methods take a long.
        return new PlaylistMembersLoader(pContext, pId, pProjections);
    }
}
