/*
 * Shows a song list fetched by UpListRequest, either new music or added music depending on the
 * "TARGET_NUM" argument, and opens the lyrics player for a tapped song. onCreate picks the list
 * kind and title, then creates and starts the loader before any view exists, so the loading flag
 * carries the busy state into createContentView. Results arrive through onVisibilityEvent, which
 * fills the NewestMusicAdapter on success or shows the result's message on failure, then hides the
 * progress view. Loaders are destroyed on every pause.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.loader.UpListRequest;
import jp.co.renbezo.jml.util.ApiResult;
import jp.co.renbezo.jml.util.AndroidUtil;
import jp.co.renbezo.jml.util.JmlApplication;

public class NewMusicListFragment extends BaseScreenFragment {

    private UpListRequest loader = null;
    private NewestMusicAdapter adapter = null;
    private String kind = null;
    private boolean loading = false;
    private View progressLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdVisible(false);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to -1 when the key is missing; ListType.fromValue turns the code into a
            // list type.
            int fragmentCode = args.getInt("TARGET_NUM", -1);
            ListFragmentFactory.ListType listType = ListFragmentFactory.ListType.fromValue(fragmentCode);
            // Only MUSIC_NEW and MUSIC_ADD set a kind and a title. Any other type leaves kind
            // null, but the loader is still created and started with that value.
            switch (listType) {
                case MUSIC_NEW: // New Music
                    kind = "new";
                    setTitle(JmlApplication.getAppContext().getString(R.string.title_new_music));
                    break;
                case MUSIC_ADD: // Add Music
                    kind = "add";
                    setTitle(JmlApplication.getAppContext().getString(R.string.title_add_music));
                    break;
            }
            loader = new UpListRequest(this, listType);
        }

        List<RankedSong> list = new ArrayList<RankedSong>();
        adapter = new NewestMusicAdapter(this, R.layout.newest_music_raw, list);

        // The kind reaches the loader under "KEY_ARGUMENT_KIND". Without arguments the loader
        // stays null, nothing is requested and the list stays empty.
        Bundle kindBundle = new Bundle();
        kindBundle.putString("KEY_ARGUMENT_KIND", kind);
        if (loader != null) {
            // loading is set only when startLoader reports that a load began. progressLayout is
            // normally still null here because createContentView runs after onCreate, so the flag
            // is what makes the progress view appear later.
            if (loader.startLoader(0, kindBundle)) {
                loading = true;
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_only, container, false);

        ListView listView = (ListView)rootView.findViewById(R.id.listView_main);
        listView.setAdapter(adapter);

        // Opening a song needs a network connection; with none, a long toast is shown and nothing
        // opens.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int pos, long id) {
                // Network Status
                Context context = JmlApplication.getAppContext();
                if (!AndroidUtil.isNetworkConnected(context,
                        AndroidUtil.NetworkType.NETWORK_ALL)) {
                    Toast.makeText(context, R.string.other_no_connect,
							Toast.LENGTH_LONG).show();
                    return;
                }

                RankedSong song = adapter.getItem(pos);
                Bundle arguments = new Bundle();
                String playerTag = null;
                // When this fragment's id is the my-music tab id, the player opens with display
                // mode 2, source "None" and a "_link" tag suffix. Anywhere else it uses mode 0,
                // source "Search" and the plain class-name tag.
                if (NewMusicListFragment.this.getId() == R.id.tab_mymusic) {
                    arguments.putInt("KEY_DISPLAY_MODE", 2);
                    playerTag = LyricsPlayerFragment.class.getSimpleName() + "_link";
                    arguments.putString("KEY_FROM", "None");
                } else {
                    arguments.putInt("KEY_DISPLAY_MODE", 0);
                    playerTag = LyricsPlayerFragment.class.getSimpleName();
                    arguments.putString("KEY_FROM", "Search");
                }
                // The song id is passed as the lyric id, together with title, artist and album.
                arguments.putLong("KEY_LYRIC_ID", song.getSongId());
                arguments.putString("KEY_TITLE", song.getTitle());
                arguments.putString("KEY_ARTIST", song.getArtist());
                arguments.putString("KEY_ALBUM", song.getAlbum());

                Fragment playerFragment = Fragment.instantiate(context, LyricsPlayerFragment.class.getName());
                playerFragment.setArguments(arguments);
                addChildFragment(playerTag, playerFragment);
            }
        });

        // Restores the busy state set by onCreate, since the load may still be running or may
        // already have finished when the view is built.
        progressLayout = rootView.findViewById(R.id.layout_progress);
        if (progressLayout != null) {
            if (loading) {
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Loaders are destroyed on every pause. onCreate runs only once per fragment instance, so no
     * new request starts on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((loader != null)) {
            loader.destroyLoaders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loader = null;
    }

    /**
     * Called with a loader index; when stopLoading is false, the result at that index is applied.
     * In every case, including a null result or stopLoading true, the progress view is hidden and
     * loading is cleared.
     */
    @Override
    public void onVisibilityEvent(int loaderIndex, boolean stopLoading) {
        super.onVisibilityEvent(loaderIndex, stopLoading);

        if (!stopLoading && (loader != null)) {
            ApiResult<List<RankedSong>> results = loader.getResult(loaderIndex);
            if (results != null) {
                // Only status 200 counts as success. Any other code shows the result's message as
                // a long toast, or shows nothing if that message is null or empty.
                if (results.getStatusCode() == 200) {
                    List<RankedSong> songsList = results.getBody();
                    showSongs(songsList);
                } else {
                    // Show error message.
                    String errorMessage = results.getMessage();
                    if ((errorMessage != null) && !errorMessage.isEmpty()) {
                        Toast.makeText(JmlApplication.getAppContext(),
                                errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        loading = false;
    }

    /**
     * Change notification is turned off while the adapter is cleared and refilled, so the list
     * redraws once at notifyDataSetChanged rather than after each add.
     */
    private void showSongs(List<RankedSong> songsList) {
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (RankedSong song : songsList) {
            adapter.add(song);
        }
        adapter.notifyDataSetChanged();
    }
}
