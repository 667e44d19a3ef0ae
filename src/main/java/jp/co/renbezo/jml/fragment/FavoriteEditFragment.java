/*
 * Shows the saved favorite lyrics as a list in which several rows can be checked at once, and
 * removes a lyric from the favorites when the delete button on its checked row is pressed. Each
 * time the fragment resumes, it posts a delayed restart of a single loader, and onCreateLoader
 * shows the progress view when that loader is built. The finished cursor goes through updateCursor
 * into the inner adapter, which hides the progress view and shows a toast when there are no rows.
 * The adapter looks up column positions by the alias names that the projection defines. After a
 * delete, it restarts the same loader so the list is rebuilt from the database.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.FavoriteLyricLoader;
import jp.co.renbezo.jml.db.LyricsDBManager;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;
import jp.co.renbezo.jml.view.CheckedFrameLayout;

/**
 * お気に入り一覧
 */
public class FavoriteEditFragment extends BaseScreenFragment implements LoaderManager.LoaderCallbacks
{
    /**
     * Created in onCreate with no cursor, so it exists before the list view is built; loader
     * results are swapped into it later.
     */
    private FavoriteEditAdapter adapter;
    /**
     * Stays null until createContentView runs, which is why every use of it is null-checked.
     */
    private View progressView;

    /**
     * Matches the "_id" alias in projection; CursorAdapter needs a column with this exact name to
     * give row ids.
     */
    private final String idColumn = "_id";

    private final String pathColumn = "path";

    private final String titleColumn = "title";

    private final String artistColumn = "artist";

    private final String albumColumn = "album";

    private final String tieupColumn = "tieup";

    private final String lyricTypeColumn = "lyric_type";

    /**
     * Each raw column is renamed to one of the name fields above so bindColumns can find it by
     * name; if an alias and its field stop matching, getColumnIndex returns -1 and the row shows
     * empty text or -1 for that value.
     */
    private final String[] projection = {
        "lyric_id as _id",
        "lyric_title as " + titleColumn,
        "lyric_artist as " + artistColumn,
        "lyric_album as " + albumColumn,
        "lyric_tieup as " + tieupColumn,
        "lyric_type as " + lyricTypeColumn,
        "musicfile_path as " + pathColumn,
    };

    /**
     * The same id is used to restart the loader and as the switch case in onCreateLoader and
     * updateCursor, so results for any other id are ignored.
     */
    private final int loaderId = 0x01;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_favorite));
        // Uses the application context rather than the activity, and starts with a null cursor, so
        // all column indexes begin at -1.
        adapter = new FavoriteEditAdapter(JmlApplication.getAppContext(), null);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // ListOnly のレイアウトを利用し、リスト部分だけ表示する。
        View v = inflater.inflate(R.layout.list_only, container, false);
        ListView lv = (ListView)v.findViewById(R.id.listView_main);

        lv.setAdapter(adapter);
        // Multiple choice lets several rows stay checked together; each checked row shows its own
        // delete button.
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        progressView = v.findViewById(R.id.layout_progress);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // 戻ったときにリストを再生成する。(編集などで登録が解除されるため)
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable can run after the fragment has been detached, so it only touches
                // the loader manager while the fragment is still added.
                if(adapter != null && isAdded())
                {
                    // restartLoader drops any earlier loader under this id and starts a fresh
                    // query, so rows removed elsewhere disappear.
                    getLoaderManager().restartLoader(loaderId, null, FavoriteEditFragment.this);
                }
            }
        }, 500);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Loader<Cursor> loader = null;
        switch(id)
        {
            case loaderId:
            {
                // Because restartLoader calls this every time, the progress view appears on every
                // reload, including the one after a delete.
                if(progressView != null)
                {
                    progressView.setVisibility(View.VISIBLE);
                }
                // The projection decides which aliased columns the adapter can read.
                loader = FavoriteLyricLoader.create(JmlApplication.getAppContext(), projection);
            }
            break;
        }
        // Any other id returns null, so no loader is created for it.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The raw LoaderCallbacks type gives untyped arguments, so both are cast here; the loader
        // is assumed to deliver a Cursor.
        updateCursor((Loader<Cursor>) loader, (Cursor) data);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor data)
    {
        switch(loader.getId())
        {
            case loaderId:
            {
                // Normally unreachable, since onCreate builds the adapter; in that case the
                // progress view is still hidden so it does not spin forever.
                if(adapter == null)
                {
                    DebugLog.logWarning("MusicListFragment", "ListAdapter Not Created");
                    if(progressView != null)
                    {
                        progressView.setVisibility(View.GONE);
                    }
                    break;
                }
                // An empty result still falls through to swapCursor, so the list is cleared as
                // well as the toast being shown.
                if(data.getCount() == 0)
                {
                    // 楽曲が無い場合はメッセージを表示する。
                    Toast.makeText(JmlApplication.getAppContext(), getString(R.string.text_no_favorite), Toast.LENGTH_LONG).show();
                }
                // swapCursor hands back the old cursor without closing it; the loader owns the
                // cursors it delivers.
                adapter.swapCursor(data);
                if(progressView != null)
                {
                    progressView.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        if(adapter != null)
        {
            // Drops the adapter's reference to the cursor the loader is about to release, and
            // resets the column indexes to -1.
            adapter.swapCursor(null);
        }
    }

    /**
     * Besides filling rows, it is the click listener for every row's delete button and the check
     * listener for every row layout.
     */
    private class FavoriteEditAdapter extends CursorAdapter implements View.OnClickListener, CheckedFrameLayout.OnCheckedChangeListener
    {
        /**
         * A value of -1 means the column is absent; bindView then uses an empty string, or -1 for
         * numbers, instead of reading the cursor.
         */
        private int pathIndex = -1;
        private int titleIndex = -1;
        private int artistIndex = -1;
        private int tieupIndex = -1;
        private int idIndex = -1;
        private int lyricTypeIndex = -1;

        private LayoutInflater inflater;

        public FavoriteEditAdapter(Context context, Cursor c)
        {
            // With this flag, the adapter watches the cursor for content changes.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            inflater = LayoutInflater.from(context);
            bindColumns(c);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor swapCursor(Cursor newCursor)
        {
            // The indexes are refreshed before super so that any bind started by the swap already
            // uses the new cursor's column positions.
            bindColumns(newCursor);
            return super.swapCursor(newCursor);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void changeCursor(Cursor cursor)
        {
            bindColumns(cursor);
            super.changeCursor(cursor);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // For a null path, file stays null and the default icon is chosen; an empty path also
            // gives the default icon, because new File("").isFile() is false.
            String path = pathIndex < 0 ? "" : cursor.getString(pathIndex);
            String title = titleIndex < 0 ? "" : cursor.getString(titleIndex);
            String artist = artistIndex < 0 ? "" : cursor.getString(artistIndex);
            String tieup = tieupIndex < 0 ? "" : cursor.getString(tieupIndex);
            // The id is -1 when the column is missing; that value is then stored on the delete
            // button like any other.
            long lyric_id = idIndex < 0 ? -1 : cursor.getLong(idIndex);
            int lyric_type = lyricTypeIndex < 0 ? -1 : cursor.getInt(lyricTypeIndex);
            ViewHolder holder = (ViewHolder)view.getTag();

            // The _02 icon is shown only when the path names an existing regular file, and _01 is
            // shown otherwise.
            File file = path == null ? null : new File(path);
            if(file != null && file.isFile())
            {
                holder.icon.setImageResource(R.drawable.a_icon_list_localdata_02);
            }
            else
            {
                holder.icon.setImageResource(R.drawable.a_icon_list_localdata_01);
            }
            holder.mainText.setText(title);
            holder.subText1.setText(artist);
            holder.subText2.setText(tieup);
            // The normal-lyrics icon is always the _02 image, whatever lyric_type is.
            holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);

            // Each flag test from LyricUtil picks the _02 image when it is true and the _01 image
            // when it is false; the three tests are independent.
            if(LyricUtil.isBit8Set(lyric_type))
            {
                holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
            }
            else
            {
                holder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
            }

            if(LyricUtil.isBit16Set(lyric_type))
            {
                holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
            }
            else
            {
                holder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
            }

            if(LyricUtil.isBit4Set(lyric_type))
            {
                holder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
            }
            else
            {
                holder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
            }

            // Row views are recycled, so the tag is rewritten on every bind; onClick reads it back
            // to know which lyric to remove.
            holder.deleteButton.setTag(Long.valueOf(lyric_id));

            // Visibility is set from the row's current checked state, so a recycled view does not
            // keep another row's delete button.
            if(view instanceof CheckedFrameLayout)
            {
                if(((CheckedFrameLayout)view).isChecked())
                {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.onOffIcon.setImageLevel(1);
                }
                else
                {
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                    holder.onOffIcon.setImageLevel(0);
                }
            }
        }

        /**
         * Works out the column positions once per cursor rather than once per row; a null cursor
         * resets them all to -1.
         */
        private void bindColumns(Cursor cursor)
        {
            if(cursor == null)
            {
                pathIndex = -1;
                titleIndex = -1;
                artistIndex = -1;
                tieupIndex = -1;
                idIndex = -1;
                lyricTypeIndex = -1;
            }
            else
            {
                pathIndex = cursor.getColumnIndex(pathColumn);
                titleIndex = cursor.getColumnIndex(titleColumn);
                artistIndex = cursor.getColumnIndex(artistColumn);
                tieupIndex = cursor.getColumnIndex(tieupColumn);
                idIndex = cursor.getColumnIndex(idColumn);
                lyricTypeIndex = cursor.getColumnIndex(lyricTypeColumn);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Builds the row once and caches its child views in a ViewHolder stored as the view
            // tag, which bindView and onCheckedChanged both read.
            View v = inflater.inflate(R.layout.favorite_edit_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.onOffIcon = (ImageView)v.findViewById(R.id.imageOnOff);
            holder.icon = (ImageView)v.findViewById(R.id.image_icon);
            holder.mainText = (TextView)v.findViewById(R.id.text_main_info);
            holder.subText1 = (TextView)v.findViewById(R.id.text_sub_info1);
            holder.subText2 = (TextView)v.findViewById(R.id.text_sub_info2);
            holder.normalIcon = (ImageView)v.findViewById(R.id.image_nrml);
            holder.rubyIcon = (ImageView)v.findViewById(R.id.image_ruby);
            holder.sycIcon = (ImageView)v.findViewById(R.id.image_syc);
            holder.trnsIcon = (ImageView)v.findViewById(R.id.image_trns);
            holder.deleteButton = v.findViewById(R.id.button_del);
            // One listener serves every delete button; the lyric id comes from the button's tag,
            // not from its position.
            holder.deleteButton.setOnClickListener(this);
            if(v instanceof CheckedFrameLayout)
            {
                ((CheckedFrameLayout)v).setOnCheckedChangeListener(this);
            }
            // onCheckedChanged finds the delete button and on/off icon only through this tag.
            v.setTag(holder);
            return v;
        }

        /**
         * Caches the row's child views so bindView does not search for them on each bind.
         */
        private class ViewHolder
        {
            ImageView onOffIcon;
            ImageView icon;
            TextView mainText;
            TextView subText1;
            TextView subText2;
            ImageView normalIcon;
            ImageView rubyIcon;
            ImageView sycIcon;
            ImageView trnsIcon;
            View deleteButton;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View view)
        {
            // Only the delete button's id is handled; clicks from any other view do nothing.
            switch(view.getId())
            {
                case R.id.button_del:
                {
                    Object tmp = view.getTag();
                    // Does nothing unless the tag holds a Long, as set in bindView.
                    if(tmp instanceof Long)
                    {
                        long lyric_id = ((Long)tmp).longValue();
                        LyricsDBManager manager = new LyricsDBManager(JmlApplication.getAppContext());
                        // Removes the favorite first, then restarts the loader so the row vanishes
                        // once the fresh cursor arrives.
                        manager.removeFavorite(lyric_id);
                        // 画面を更新
                        getLoaderManager().restartLoader(loaderId, null, FavoriteEditFragment.this);
                    }
                }
                break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCheckedChanged(CheckedFrameLayout view, boolean isChecked)
        {
            // Uses the same rule as bindView: when checked, the delete button is shown and the
            // on/off icon is at level 1; when unchecked, the button is hidden and the icon is at
            // level 0.
            Object tmp = view.getTag();
            if(tmp instanceof ViewHolder)
            {
                if(isChecked)
                {
                    ((ViewHolder)tmp).deleteButton.setVisibility(View.VISIBLE);
                    ((ViewHolder)tmp).onOffIcon.setImageLevel(1);
                }
                else
                {
                    ((ViewHolder)tmp).deleteButton.setVisibility(View.INVISIBLE);
                    ((ViewHolder)tmp).onOffIcon.setImageLevel(0);
                }
            }
        }
    }
}
