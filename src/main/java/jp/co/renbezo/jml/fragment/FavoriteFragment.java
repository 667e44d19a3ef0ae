/*
 * Shows the saved favorite lyrics as a plain list and opens a lyrics player screen as a child
 * fragment when a row is tapped. An edit button opens the edit screen the same way. As in the edit
 * screen, each resume posts a delayed restart of one loader; here the progress view is shown in
 * onResume and hidden in updateCursor once the cursor has been swapped into the adapter. Row taps
 * read the id, title, artist and album straight from the clicked cursor row by the projection's
 * alias names.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.FavoriteLyricLoader;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;

/**
 * お気に入り一覧
 */
public class FavoriteFragment extends BaseScreenFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener
{
    /**
     * Each id here gets this fragment as its click listener in createContentView; onClick must
     * have a matching case for any id added.
     */
    private final static int editButtonIds[] = {
        R.id.btn_edit_favorite,
    };

    /**
     * Created in onCreate with no cursor, so it exists before the list view is built.
     */
    private FavoriteAdapter adapter;
    private View progressView;

    private final String idColumn = "_id";

    private final String pathColumn = "path";

    private final String titleColumn = "title";

    private final String artistColumn = "artist";

    private final String albumColumn = "album";

    private final String tieupColumn = "tieup";

    private final String lyricTypeColumn = "lyric_type";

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
     * Used both to restart the loader and as the switch case in onCreateLoader and updateCursor.
     */
    private final int loaderId = 0x01;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        setTitle(JmlApplication.getAppContext().getString(R.string.title_favorite));
        adapter = new FavoriteAdapter(JmlApplication.getAppContext(), null);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.favorite, container, false);
        // The loop expects every listed id to exist in R.layout.favorite.
        for(int i : editButtonIds)
        {
            Button btn = (Button)v.findViewById(i);
            btn.setOnClickListener(this);
        }

        ListView lv = (ListView)v.findViewById(R.id.listview);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // リストが選択されたときの処理。
                Cursor data = (Cursor)parent.getItemAtPosition(position);
                // These literal names must match the aliases in projection; the row's cursor is
                // already at the tapped position.
                long lyric_id = data.getLong(data.getColumnIndex("_id"));
                String lyric_title = data.getString(data.getColumnIndex("title"));
                String lyric_artist = data.getString(data.getColumnIndex("artist"));
                String lyric_album = data.getString(data.getColumnIndex("album"));
                Fragment lyricsFragment = Fragment.instantiate(JmlApplication.getAppContext(),
                    LyricsPlayerFragment.class.getName());
                Bundle args_lp = new Bundle();
                String tag;
                // When this fragment sits in the tab_mymusic container, the player gets display
                // mode 2 and a tag ending in "_link"; anywhere else, it gets mode 0 and the plain
                // class name as tag.
                if(getId() == R.id.tab_mymusic)
                {
                    args_lp.putInt("KEY_DISPLAY_MODE", 2);
                    tag = LyricsPlayerFragment.class.getSimpleName() + "_link";
                }
                else
                {
                    args_lp.putInt("KEY_DISPLAY_MODE", 0);
                    tag = LyricsPlayerFragment.class.getSimpleName();
                }
                // Sends the lyric id plus the text fields the player reads, and "Search" as the
                // source value.
                args_lp.putLong("KEY_LYRIC_ID", lyric_id);
                args_lp.putString("KEY_TITLE", lyric_title);
                args_lp.putString("KEY_ARTIST", lyric_artist);
                args_lp.putString("KEY_ALBUM", lyric_album);
                args_lp.putString("KEY_FROM", "Search");
                lyricsFragment.setArguments(args_lp);
                // The tag chosen above is the name this child fragment is added under.
                addChildFragment(tag, lyricsFragment);
            }
        });
        progressView = v.findViewById(R.id.layout_progress);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // 戻ったときにリストを再生成する。(編集などで登録が解除されるため)
        if(progressView != null)
        {
            // The progress view is shown here rather than in onCreateLoader, so it already covers
            // the 500 ms wait before the reload.
            progressView.setVisibility(View.VISIBLE);
        }
        // The reload lets favorites removed on the edit screen drop out of this list.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The fragment may be detached before the runnable runs, so the loader is only
                // restarted while it is still added.
                if(adapter != null && isAdded())
                {
                    getLoaderManager().restartLoader(loaderId, null, FavoriteFragment.this);
                }
            }
        }, 500);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_edit_favorite:
            {
                // The edit screen is added under its simple class name as its tag.
                String subScreenName = FavoriteEditFragment.class.getSimpleName();
                Fragment fragment = Fragment.instantiate(JmlApplication.getAppContext(), FavoriteEditFragment.class.getName());
                addChildFragment(subScreenName, fragment);
            }
            break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Loader<Cursor> loader = null;
        switch(id)
        {
            case loaderId:
                // Unlike the edit screen, creating the loader does not touch the progress view.
                loader = FavoriteLyricLoader.create(JmlApplication.getAppContext(), projection);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The raw LoaderCallbacks type forces these casts; the loader is assumed to deliver a
        // Cursor.
        updateCursor((Loader<Cursor>) loader, (Cursor) data);
    }

    public void updateCursor(Loader<Cursor> loader, Cursor data)
    {
        switch(loader.getId())
        {
            case loaderId:
            {
                // Normally unreachable, since onCreate builds the adapter; the progress view is
                // still hidden here.
                if(adapter == null)
                {
                    DebugLog.logWarning("MusicListFragment", "ListAdapter Not Created");
                    if(progressView != null)
                    {
                        progressView.setVisibility(View.GONE);
                    }
                    break;
                }
                // An empty result still reaches swapCursor, so the old rows are cleared along with
                // the toast.
                if(data.getCount() == 0)
                {
                    // 楽曲が無い場合はメッセージを表示する。
                    Toast.makeText(JmlApplication.getAppContext(), getString(R.string.text_no_favorite), Toast.LENGTH_LONG).show();
                }
                // The old cursor is returned without being closed, because the loader owns it.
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
            // Releases the adapter's hold on the cursor being reset, and sets all column indexes
            // back to -1.
            adapter.swapCursor(null);
        }
    }

    /**
     * Read-only rows: it keeps no id index, because row taps read the id straight from the cursor.
     */
    private class FavoriteAdapter extends CursorAdapter
    {
        private int pathIndex = -1;
        private int titleIndex = -1;
        private int artistIndex = -1;
        private int tieupIndex = -1;
        private int lyricTypeIndex = -1;

        private LayoutInflater inflater;

        public FavoriteAdapter(Context context, Cursor c)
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
            // The indexes are refreshed before super so that binds during the swap use the new
            // cursor's columns.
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
            // A missing column (index -1) gives an empty string, or -1 for lyric_type.
            String path = pathIndex < 0 ? "" : cursor.getString(pathIndex);
            String title = titleIndex < 0 ? "" : cursor.getString(titleIndex);
            String artist = artistIndex < 0 ? "" : cursor.getString(artistIndex);
            String tieup = tieupIndex < 0 ? "" : cursor.getString(tieupIndex);
            int lyric_type = lyricTypeIndex < 0 ? -1 : cursor.getInt(lyricTypeIndex);
            ViewHolder holder = (ViewHolder)view.getTag();

            // The _02 icon is shown only when the path is an existing regular file; a null or
            // empty path shows _01.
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
            holder.normalIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);

            // Each LyricUtil flag test independently picks the _02 image when true and the _01
            // image when false.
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
        }

        /**
         * A null cursor resets every index to -1; otherwise each index is found by its alias name.
         */
        private void bindColumns(Cursor cursor)
        {
            if(cursor == null)
            {
                pathIndex = -1;
                titleIndex = -1;
                artistIndex = -1;
                tieupIndex = -1;
                lyricTypeIndex = -1;
            }
            else
            {
                pathIndex = cursor.getColumnIndex(pathColumn);
                titleIndex = cursor.getColumnIndex(titleColumn);
                artistIndex = cursor.getColumnIndex(artistColumn);
                tieupIndex = cursor.getColumnIndex(tieupColumn);
                lyricTypeIndex = cursor.getColumnIndex(lyricTypeColumn);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Builds the row once and stores its child views in a ViewHolder tag for bindView to
            // reuse.
            View v = inflater.inflate(R.layout.lyric_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)v.findViewById(R.id.image_icon);
            holder.mainText = (TextView)v.findViewById(R.id.text_main_info);
            holder.subText1 = (TextView)v.findViewById(R.id.text_sub_info1);
            holder.subText2 = (TextView)v.findViewById(R.id.text_sub_info2);
            holder.normalIcon = (ImageView)v.findViewById(R.id.image_nrml);
            holder.rubyIcon = (ImageView)v.findViewById(R.id.image_ruby);
            holder.sycIcon = (ImageView)v.findViewById(R.id.image_syc);
            holder.trnsIcon = (ImageView)v.findViewById(R.id.image_trns);
            v.setTag(holder);
            return v;
        }

        /**
         * Cached child views of one row.
         */
        private class ViewHolder
        {
            ImageView icon;
            TextView mainText;
            TextView subText1;
            TextView subText2;
            ImageView normalIcon;
            ImageView rubyIcon;
            ImageView sycIcon;
            ImageView trnsIcon;
        }
    }
}
