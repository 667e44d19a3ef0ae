/*
 * Shows and edits details for one music file, chosen by a radio group of three tabs. onCreate
 * stores the launch arguments, and createContentView builds the view, wires the listeners and
 * enables each tab only when its data source is present. Each tab change runs populateList, which
 * works in one of three ways: the music tab fills a label/value list from MediaStore or from
 * MusicQueries; the lyric tab uses a SongInfo held by the parent TabFragment; the info tab loads
 * editable fields from MusicDao. Turning the edit toggle off writes the fields back through
 * MusicDao and broadcasts the change. The view fields are valid only between createContentView and
 * onDestroyView, which detaches the listeners and clears them.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.container.TabFragment;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.SongInfo;
import jp.co.renbezo.jml.db.MusicDao;
import jp.co.renbezo.jml.util.JmlApplication;

/**
 * ファイル情報画面のフラグメント
 */
public class FileInfoFragment extends BaseScreenFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /** ファイルパス */
    private String musicPath;

    /** 歌詞ID */
    private long lyricId;

    /** 歌詞データキー */
    private String lyricDataKey;

    /** 再生画面から呼び出された */
    private boolean playerFlag;

    /** 編集中か */
    private boolean editing;

    /** 情報種類選択 */
    private RadioGroup infoKindGroup;

    /** 情報編集ボタン */
    private ToggleButton editToggle;

    /** アーティスト テキストボックス */
    private EditText artistEdit;

    /** アーティストソート テキストボックス */
    private EditText artistSortEdit;

    /** タイトル テキストボックス */
    private EditText titleEdit;

    /** タイトルソート テキストボックス */
    private EditText titleSortEdit;

    /** アルバム テキストボックス */
    private EditText albumEdit;

    /** メイン画面 */
    private WebView helpView;

    /** 情報画面 */
    private View infoView;

    /** 曲情報ラジオボタン */
    private View musicRadio;

    /** 情報表示ラジオボタン */
    private View showInfoRadio;

    /** 歌詞情報ラジオボタン */
    private View lyricRadio;

    /** ボタンバー */
    private View buttonBar;

    /** 編集リスト */
    private View editList;

    /** 表示リスト */
    private View listView;

    /**
     * Launch arguments are copied into fields here because createContentView and populateList read
     * them later to decide which tabs are enabled and what each tab shows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle param = getArguments();
        if (param != null) {
            // The title, artist and album strings go to the base class's action bar setup; a
            // missing key passes null.
            setActionBarInfo(param.getString("KeyTitle"),
                    param.getString("KeyArtist"),
                    param.getString("KeyAlbum"));
            musicPath = param.getString("KeyMusicPath");
            // A missing lyric id becomes -1, which fails the lyricId >= 0 check in
            // createContentView and leaves the lyric tab disabled.
            lyricId = param.getLong("KeyLyricId", -1);
            lyricDataKey = param.getString("KeyLyricDataKey");
            // When true the screen opens on the music tab, otherwise on the lyric tab.
            playerFlag = param.getBoolean("KeyPlayerFlag", false);
        }
    }

    /**
     * Inflates the layout, caches the child views in fields, registers listeners, enables the tabs
     * by data availability, and selects the initial tab, which is what fills the list. It then
     * forces edit mode off.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.file_info, container, false);

        infoKindGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup_infokind);
        infoKindGroup.setOnCheckedChangeListener(this);

        View artist = rootView.findViewById(R.id.list_artist);
        View artistSort = rootView.findViewById(R.id.list_artist_sort);
        View title = rootView.findViewById(R.id.list_title);
        View titleSort = rootView.findViewById(R.id.list_title_sort);
        View album = rootView.findViewById(R.id.list_album);
        // The five edit rows share one row layout, so each row's label and edit box are looked up
        // inside that row rather than from the root view.
        artist.setBackgroundResource(R.drawable.list_stateful);
        artistSort.setBackgroundResource(R.drawable.list_stateful);
        title.setBackgroundResource(R.drawable.list_stateful);
        titleSort.setBackgroundResource(R.drawable.list_stateful);
        album.setBackgroundResource(R.drawable.list_stateful);
        TextView itemName = (TextView)artist.findViewById(R.id.text_itemname);
        itemName.setText(R.string.list_info_artist);
        itemName = (TextView)artistSort.findViewById(R.id.text_itemname);
        itemName.setText(R.string.list_info_artist_st);
        itemName = (TextView)title.findViewById(R.id.text_itemname);
        itemName.setText(R.string.list_info_title);
        itemName = (TextView)titleSort.findViewById(R.id.text_itemname);
        itemName.setText(R.string.list_info_title_st);
        itemName = (TextView)album.findViewById(R.id.text_itemname);
        itemName.setText(R.string.list_info_album);
        artistEdit = (EditText) artist.findViewById(R.id.edit_item);
        artistSortEdit = (EditText) artistSort.findViewById(R.id.edit_item);
        titleEdit = (EditText) title.findViewById(R.id.edit_item);
        titleSortEdit = (EditText) titleSort.findViewById(R.id.edit_item);
        albumEdit = (EditText) album.findViewById(R.id.edit_item);

        editToggle = (ToggleButton)rootView.findViewById(R.id.button_edit);
        // Turning the toggle on makes the fields editable; turning it off also saves through
        // setEditMode.
        editToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEditMode(isChecked);
            }
        });
        infoView = rootView.findViewById(R.id.scrollView_showinfo);
        final ToggleButton helpButton = (ToggleButton)rootView.findViewById(R.id.button_help);
        // Showing help swaps the info scroll view for the help WebView and disables the edit
        // toggle, so edit mode cannot be switched while the fields are hidden.
        helpButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // helpView is assigned further below; this listener only reads the field when
                    // the toggle changes, by which time it is set.
                    helpView.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                    editToggle.setEnabled(false);
                } else {
                    helpView.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                    editToggle.setEnabled(true);
                }
            }
        });
        // The help button also has a click listener; onClick loads the help page when the button
        // ends up checked.
        helpButton.setOnClickListener(this);

        musicRadio = rootView.findViewById(R.id.radio_music);
        showInfoRadio = rootView.findViewById(R.id.radio_showinfo);
        lyricRadio = rootView.findViewById(R.id.radio_lyric);
        buttonBar = rootView.findViewById(R.id.linearLayout_buttonbar);
        editList = rootView.findViewById(R.id.linearLayout_editlist);
        listView = rootView.findViewById(R.id.listView_main);

        final View defaultDataButton = rootView.findViewById(R.id.button_default_data);
        defaultDataButton.setOnClickListener(this);

        helpView = (WebView)rootView.findViewById(R.id.mainView);
        // JavaScript and zoom apply to the help page loaded in onClick; the view starts hidden
        // until the help toggle is checked.
        helpView.getSettings().setJavaScriptEnabled(true);
        helpView.getSettings().setBuiltInZoomControls(true);
        helpView.setVerticalScrollbarOverlay(true);
        helpView.setOnClickListener(this);
        helpView.setVisibility(View.GONE);

        // 音楽メニューの有効化チェック
        if (musicPath != null && musicPath.length() != 0) {
            // A non-empty path is enough for the music tab; the info tab also needs a row for the
            // path in the app's own music table.
            musicRadio.setEnabled(true);
            // DBからの情報取得
            MusicDao db = new MusicDao(JmlApplication.getAppContext());
            // Only existence matters, so the query asks for just _id and a limit of "1".
            Cursor cursor = db.queryMusicContent(new String[] {"_id"}, "musicfile_path = ?",
                    new String[] {musicPath}, null, null, null, "1");
            // A null cursor is treated the same as no matching row.
            if (cursor == null) {
                showInfoRadio.setEnabled(false);
            } else {
                try {
                    if (cursor.getCount() > 0) {
                        showInfoRadio.setEnabled(true);
                    } else {
                        showInfoRadio.setEnabled(false);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            musicRadio.setEnabled(false);
            showInfoRadio.setEnabled(false);
        }
        // 歌詞メニューの有効化チェック
        if (lyricId >= 0 && lyricDataKey != null) {
            // The lyric tab needs both a non-negative id and a data key, since populateList
            // fetches the SongInfo from the parent TabFragment by that key.
            lyricRadio.setEnabled(true);
        } else {
            lyricRadio.setEnabled(false);
        }

        // 初期選択ラジオボタンの設定
        int radioId;
        if (playerFlag) {
            radioId = R.id.radio_music;
        } else {
            radioId = R.id.radio_lyric;
        }
        if (infoKindGroup.getCheckedRadioButtonId() == radioId) {
            // 状態が変更されていない場合、リスナーが呼び出されないので
            // 強制的にリスト表示
            populateList(radioId);
        } else {
            // check() fires onCheckedChanged, which calls populateList for the new tab.
            infoKindGroup.check(radioId);
        }
        // When the toggle was checked, setChecked(false) calls setEditMode(false). Clearing
        // editing first means that call only disables the fields and writes nothing to the
        // database.
        editing = false;
        editToggle.setChecked(false);

        return rootView;
    }

    /**
     * Detaches listeners and drops every cached view reference so the fragment does not hold the
     * destroyed hierarchy. setEditMode, populateList and the field load and save methods must not
     * run again until createContentView rebuilds the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (infoKindGroup != null) {
            infoKindGroup.setOnCheckedChangeListener(null);
            infoKindGroup = null;
        }
        if (editToggle != null) {
            editToggle.setOnCheckedChangeListener(null);
            editToggle = null;
        }
        if (helpView != null) {
            helpView.setOnClickListener(null);
            helpView = null;
        }

        // The help and default-data buttons are not kept in fields, so they are looked up from the
        // root view, when one is still returned, to detach their listeners.
        View rootView = getView();
        if (rootView != null) {
            ToggleButton helpButton = (ToggleButton)rootView.findViewById(R.id.button_help);
            if (helpButton != null) {
                helpButton.setOnCheckedChangeListener(null);
                helpButton.setOnClickListener(null);
            }
            View defaultDataButton = rootView.findViewById(R.id.button_default_data);
            if (defaultDataButton != null) {
                defaultDataButton.setOnClickListener(null);
            }
        }

        artistEdit = null;
        artistSortEdit = null;
        titleEdit = null;
        titleSortEdit = null;
        albumEdit = null;
        infoView = null;
        musicRadio = null;
        showInfoRadio = null;
        lyricRadio = null;
        buttonBar = null;
        editList = null;
        listView = null;
    }

    /**
     * 編集モード処理
     * @param enable 有効/無効
     */
    private void setEditMode(boolean enable) {
        // Enabling makes artist, artist sort, title and title sort editable and shows the button
        // bar. Album is never enabled here but is disabled on exit, so it stays read-only.
        if (enable) {
            editing = true;
            artistEdit.setEnabled(true);
            artistEdit.setFocusable(true);
            artistEdit.setFocusableInTouchMode(true);
            artistSortEdit.setEnabled(true);
            artistSortEdit.setFocusable(true);
            artistSortEdit.setFocusableInTouchMode(true);
            titleEdit.setEnabled(true);
            titleEdit.setFocusable(true);
            titleEdit.setFocusableInTouchMode(true);
            titleSortEdit.setEnabled(true);
            titleSortEdit.setFocusable(true);
            titleSortEdit.setFocusableInTouchMode(true);
            buttonBar.setVisibility(View.VISIBLE);
        } else {
            // Only an on-to-off change writes to the database: repeated disables, or the initial
            // setChecked(false), find editing false and skip the save.
            if (editing) {
                // 編集内容を保存
                editing = false;
                saveEditFields();
            }
            artistEdit.setEnabled(false);
            artistEdit.setFocusable(false);
            artistSortEdit.setEnabled(false);
            artistSortEdit.setFocusable(false);
            titleEdit.setEnabled(false);
            titleEdit.setFocusable(false);
            titleSortEdit.setEnabled(false);
            titleSortEdit.setFocusable(false);
            albumEdit.setEnabled(false);
            albumEdit.setFocusable(false);
            buttonBar.setVisibility(View.GONE);
        }
    }

    /************************ラジオボタン処理***************************/
    /*
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged
     * (android.widget.RadioGroup, int)
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every tab change rebuilds the shown content from scratch.
        populateList(checkedId);
    }

    /**
     * リストの内容を表示
     * @param radioId　ラジオボタンID
     */
    private void populateList(int radioId) {
        // Builds a list of label/value rows for the music or lyric tab and shows the list view.
        // The info tab instead shows the edit rows and loads them from the database. Any other id
        // returns without touching the views or the adapter.
        List<InfoItem> infoArray = new ArrayList<InfoItem> ();
        if (radioId == R.id.radio_music) {
            // 曲情報
            editList.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Every value starts empty, so an empty path still yields all nine labelled rows, with
            // blank values.
            String artistName = "";
            String title = "";
            String album = "";
            String time = "";
            String trackNo = "";
            String discNo = "";
            String composer = "";
            String year = "";
            String fileName = "";
            if (musicPath != null && musicPath.length() != 0) {
                // Asks MediaStore for the entry whose is_music flag is 1 and whose stored file
                // path equals musicPath exactly.
                Cursor cursor = JmlApplication.getAppContext().getContentResolver()
                        .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
                                MediaStore.Audio.AudioColumns.DATA,
                                MediaStore.Audio.AudioColumns.TITLE,
                                MediaStore.Audio.AudioColumns.ARTIST,
                                MediaStore.Audio.AudioColumns.ALBUM,
                                MediaStore.Audio.AudioColumns.DURATION,
                                MediaStore.Audio.AudioColumns.TRACK,
                                MediaStore.Audio.Media.COMPOSER,
                                MediaStore.Audio.Media.YEAR
                        }, MediaStore.Audio.AudioColumns.IS_MUSIC + " = ? and "
                                + MediaStore.Audio.AudioColumns.DATA + " = ?",
                                new String[] {
                                        String.valueOf(1), musicPath
                                }, null);
                // Without a cursor the details come from MusicQueries.loadMediaInfo; if that
                // returns null, every value stays blank. The file name is taken from musicPath in
                // both cases.
                if (cursor == null) {
                    MusicQueries.MediaInfo mediaInfo = MusicQueries.loadMediaInfo(musicPath);
                    if (mediaInfo == null) {
                        artistName = "";
                        title = "";
                        album = "";
                        time = "";
                        trackNo = "";
                        discNo = "";
                        composer = "";
                        year = "";
                    } else {
                        artistName = mediaInfo.getArtist();
                        title = mediaInfo.getTitle();
                        album = mediaInfo.getAlbum();
                        long duration = mediaInfo.getDuration();
                        // Milliseconds are rounded to the nearest second by adding 500 before the
                        // integer division: 185499 ms gives 185 s, "03:05", and 185500 ms gives
                        // 186 s, "03:06". Minutes are taken modulo 100, so 7500 s, which is 125
                        // minutes, shows as "25:00".
                        long seconds = (duration + 500) / 1000;
                        time = String.format(Locale.US, "%02d:%02d", seconds / 60 % 100, seconds % 60);
                        // A track, disc or year of 0 is treated as absent and shown blank.
                        if (mediaInfo.getTrackNumber() == 0) {
                            trackNo = "";
                        } else {
                            trackNo = String.valueOf(mediaInfo.getTrackNumber());
                        }
                        if (mediaInfo.getCdTrackNumber() == 0) {
                            discNo = "";
                        } else {
                            discNo = String.valueOf(mediaInfo.getCdTrackNumber());
                        }
                        composer = mediaInfo.getComposer();
                        if (mediaInfo.getYear() == 0) {
                            year = "";
                        } else {
                            year = String.valueOf(mediaInfo.getYear());
                        }
                    }
                    fileName = new File(musicPath).getName();
                } else {
                    try {
                        // No matching MediaStore row takes the same MusicQueries fallback as a
                        // null cursor.
                        if (cursor.moveToFirst()) {
                            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                            artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                            album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
                            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
                            long seconds = (duration + 500) / 1000;
                            time = String.format(Locale.US, "%02d:%02d", seconds / 60 % 100, seconds % 60);
                            // The TRACK value holds the disc in its thousands and the track below
                            // them: 2005 gives disc "2" and track "5", while 7 gives a blank disc
                            // and track "7". A zero part is shown blank.
                            long trackAndDiscNumber = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TRACK));
                            discNo = (trackAndDiscNumber / 1000) == 0 ? "" : "" + (trackAndDiscNumber / 1000);
                            trackNo = (trackAndDiscNumber % 1000) == 0 ? "" : "" + (trackAndDiscNumber % 1000);
                            composer = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER));
                            year = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                            // The file name comes from the path MediaStore returns, which the
                            // query guarantees equals musicPath.
                            fileName = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA))).getName();
                        } else {
                            MusicQueries.MediaInfo mediaInfo = MusicQueries.loadMediaInfo(musicPath);
                            if (mediaInfo == null) {
                                artistName = "";
                                title = "";
                                album = "";
                                time = "";
                                trackNo = "";
                                discNo = "";
                                composer = "";
                                year = "";
                            } else {
                                artistName = mediaInfo.getArtist();
                                title = mediaInfo.getTitle();
                                album = mediaInfo.getAlbum();
                                long duration = mediaInfo.getDuration();
                                long seconds = (duration + 500) / 1000;
                                time = String.format(Locale.US, "%02d:%02d", seconds / 60 % 100, seconds % 60);
                                if (mediaInfo.getTrackNumber() == 0) {
                                    trackNo = "";
                                } else {
                                    trackNo = String.valueOf(mediaInfo.getTrackNumber());
                                }
                                if (mediaInfo.getCdTrackNumber() == 0) {
                                    discNo = "";
                                } else {
                                    discNo = String.valueOf(mediaInfo.getCdTrackNumber());
                                }
                                composer = mediaInfo.getComposer();
                                if (mediaInfo.getYear() == 0) {
                                    year = "";
                                } else {
                                    year = String.valueOf(mediaInfo.getYear());
                                }
                            }
                            fileName = new File(musicPath).getName();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            // The nine rows always appear in this fixed order, with labels taken from the app's
            // string resources.
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_artist), artistName));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_title), title));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_album), album));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_duration), time));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_trackno), trackNo));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_discno), discNo));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_year), year));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_composer), composer));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_filename), fileName));
        } else if (radioId == R.id.radio_lyric) {
            // 歌詞情報
            editList.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            String artistName = "";
            String artistKana = "";
            String title = "";
            String titleKana = "";
            String[] albums = new String[0];
            String[] albumKanas = new String[0];
            String lyricWriter = "";
            String composer = "";
            String tieup = "";
            String genre = "";

            // Lyric details are read from the parent TabFragment's attributes under lyricDataKey.
            // They are used only if the value is a SongInfo whose lyric id matches this screen's
            // id; any other value leaves every field blank.
            Fragment fragment = getParentFragment();
            if (fragment instanceof TabFragment) {
                Object obj = ((TabFragment)fragment).getAttribute(lyricDataKey);
                if (obj instanceof SongInfo) {
                    SongInfo songInfo = (SongInfo)obj;
                    if (songInfo.getLyricId() == lyricId) {
                        artistName = ((SongInfo)obj).getArtist();
                        artistKana = ((SongInfo)obj).getArtistKana();
                        title = ((SongInfo)obj).getTitle();
                        titleKana = ((SongInfo)obj).getTitleKana();
                        albums = ((SongInfo)obj).getAlbums();
                        albumKanas = ((SongInfo)obj).getAlbumKanas();
                        lyricWriter = ((SongInfo)obj).getLyricist();
                        composer = ((SongInfo)obj).getComposer();
                        tieup = ((SongInfo)obj).getTieup();
                        genre = ((SongInfo)obj).getGenre();
                    }
                }
            }
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_artist), artistName));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_artist_rb), artistKana));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_title), title));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_title_rb), titleKana));
            // A single album gets plain labels. Several albums get numbered labels, for example
            // album[1], album rb[1], album[2], album rb[2]. No albums means no album rows at all.
            if (albums.length == 1) {
                infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_album), albums[0]));
                infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_album_rb), albumKanas[0]));
            } else {
                for (int i = 0; i < albums.length; i++) {
                    infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_album) + "[" + (i + 1) + "]", albums[i]));
                    // If there are fewer kana entries than albums, the extra album rows get a
                    // blank kana value.
                    infoArray.add(
                            new InfoItem(
                                    JmlApplication.getAppContext().getString(R.string.list_info_album_rb) + "[" + (i + 1) + "]",
                                    i < albumKanas.length ? albumKanas[i] : ""));
                }
            }
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_lyric_writer), lyricWriter));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_composer), composer));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_tieup), tieup));
            infoArray.add(new InfoItem(JmlApplication.getAppContext().getString(R.string.list_info_genre), genre));
        } else if (radioId == R.id.radio_showinfo) {
            // 情報表示
            editList.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // The edit rows are filled here. The adapter below is still replaced, with an empty
            // list, while the list view is hidden.
            loadEditFields();
        } else {
            // An unknown id leaves the visible views and the current adapter unchanged.
            return;
        }
        // アダプターのデータを更新
        FileInfoAdapter listAdapter = new FileInfoAdapter(JmlApplication.getAppContext(),
                R.layout.file_info_raw, infoArray);
        ((ListView)listView).setAdapter(listAdapter);
    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // Serves the default-data button, the help toggle and the help WebView; WebView clicks
        // fall through to default and do nothing.
        switch (view.getId()) {
        case R.id.button_default_data:
            // 初期値（メディア情報）に戻す
            loadDefaultFields();
            break;
        case R.id.button_help:
            // A ToggleButton flips its checked state before calling onClick, so this is the new
            // state. The help page loads on each switch to help and is left in place when help is
            // turned off.
            if (((ToggleButton) view).isChecked()) {
                helpView.loadUrl(getString(R.string.url_help_mymusic));
            }
            break;
        default:
            break;
        }
    }

    /**
     * 編集フィールドを初期値（メディア情報）にする
     */
    private void loadDefaultFields() {
        // Puts the original title and artist for the path into both the plain and sort fields;
        // album is left alone. With no row or no cursor the fields stay as they are. Nothing is
        // written until edit mode is turned off.
        MusicDao db = new MusicDao(JmlApplication.getAppContext());
        Cursor cursor = db.queryMusicContent(new String[] {"title_org", "artist_org"},
                "musicfile_path = ?", new String[] {musicPath}, null, null, null, "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(cursor.getColumnIndex("title_org"));
                    String artistName = cursor.getString(cursor.getColumnIndex("artist_org"));
                    titleEdit.setText(title);
                    titleSortEdit.setText(title);
                    artistEdit.setText(artistName);
                    artistSortEdit.setText(artistName);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * 編集フィールド保存
     */
    private void saveEditFields() {
        // Writes title, title sort, artist and artist sort for the path; album is not passed. The
        // broadcast is sent only when updateMusicInfo returns true, and carries the file Uri as
        // its data so receivers can tell which file changed.
        MusicDao db = new MusicDao(JmlApplication.getAppContext());
        if (db.updateMusicInfo(musicPath, titleEdit.getText().toString(), titleSortEdit.getText().toString(),
                artistEdit.getText().toString(), artistSortEdit.getText().toString())) {
            // 曲情報の変更を通知
            Intent intent = new Intent("ACTION_MUSICINFO_UPDATE_FINISHED");
            intent.setData(Uri.fromFile(new File(musicPath)));
            JmlApplication.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * 編集フィールド読み込み
     */
    private void loadEditFields() {
        // DBからの情報取得
        MusicDao db = new MusicDao(JmlApplication.getAppContext());
        // Reads the current edited values for the path. The sort fields show the kana columns.
        Cursor cursor = db.queryMusicContent(new String[] {"title", "title_kana",
                "artist", "artist_kana", "album"},
                "musicfile_path = ?", new String[] {musicPath}, null, null, null, "1");
        // The fields are always overwritten: with no row or no cursor they are cleared to "", and
        // any unsaved text in them is replaced.
        String title = "";
        String titleKana = "";
        String artistName = "";
        String artistKana = "";
        String album = "";
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndex("title"));
                    titleKana = cursor.getString(cursor.getColumnIndex("title_kana"));
                    artistName = cursor.getString(cursor.getColumnIndex("artist"));
                    artistKana = cursor.getString(cursor.getColumnIndex("artist_kana"));
                    album = cursor.getString(cursor.getColumnIndex("album"));
                }
            } finally {
                cursor.close();
            }
        }
        artistEdit.setText(artistName);
        artistSortEdit.setText(artistKana);
        titleEdit.setText(title);
        titleSortEdit.setText(titleKana);
        albumEdit.setText(album);
    }

    /**
     * ListView用アイテムクラスのラップ
     */
    static final class InfoItem {
        /** ラベル */
        private final String label;
        /** 値 */
        private final String value;

        /**
         * コンストラクタ
         */
        public InfoItem(String label, String value) {
            // One row of the list built by populateList, holding a label and a value fixed at
            // construction.
            this.label = label;
            this.value = value;
        }

        /**
         * ラベルを取得
         * @return ラベル
         */
        String getLabel() {
            return label;
        }

        /**
         * 値を取得
         * @return 値
         */
        String getValue() {
            return value;
        }
    }
}
