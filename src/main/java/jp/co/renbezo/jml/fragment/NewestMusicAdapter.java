/*
 * Binds RankedSong entries to list rows and recycles row views through a ViewHolder filled on
 * first inflation. Each newly inflated row gets its own ThumbnailController, stored as the
 * thumbnail view's tag, which loads the song's thumbnail URL each time the row is bound. getView
 * reformats the date, fills the title, artist and tie-up text, and switches each status icon
 * between its _01 and _02 drawable. The local-data icon depends on whether LinkInfoDBManager finds
 * linked paths for the song id. Every view lookup is optional, so a layout without a given view
 * simply skips that field.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.RankedSong;
import jp.co.renbezo.jml.db.LinkInfoDBManager;
import jp.co.renbezo.jml.loader.ThumbnailController;
import jp.co.renbezo.jml.util.DebugLog;

class NewestMusicAdapter extends ArrayAdapter<RankedSong> {

    /**
     * Number given to each new ThumbnailController. It starts at 100 and rises by one per inflated
     * row, so controllers get 100, 101, 102 and so on; recycled rows keep the controller they
     * already have.
     */
    private int thumbnailCounter = 100;

    /**
     * Filled once per inflated row and stored as the row's tag. A field stays null when the layout
     * lacks its view, and getView then skips it.
     */
    private class ViewHolder {
        /** Date view. */
        private TextView dateText = null;
        /** Thumbnail view. */
        private View thumbnailLayout = null;
        /** Title view. */
        private TextView titleText = null;
        /** Artist view. */
        private TextView artistText = null;
        /** Tieup view. */
        private TextView tieupText = null;
        /** Music data icon. */
        private ImageView musicIcon = null;
        /** Normal lyrics icon. */
        private ImageView nrmlIcon = null;
        /** Ruby lyrics icon. */
        private ImageView rubyIcon = null;
        /** Syc lyrics icon. */
        private ImageView sycIcon = null;
        /** Translation data icon. */
        private ImageView trnsIcon = null;
    }

    // Layout inflater.
    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * The same list passed to the super constructor; getView reads it directly by position.
     */
    private List<RankedSong> items;
    /**
     * Queried on every bind for local files linked to the song's id.
     */
    private final LinkInfoDBManager lyricIndex;
    private final Fragment fragment;

    public NewestMusicAdapter(Fragment fragment, int layoutResId, List<RankedSong> items) {
        super(fragment.getActivity(), layoutResId, items);
        final Context context = fragment.getActivity();
        this.fragment = fragment;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.items = items;
        this.lyricIndex = new LinkInfoDBManager(context);
	}

    /**
     * Rebinds every field on each call because a recycled row still shows the previous song. Each
     * branch sets both possible states of its view, so no stale value remains.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Check cache list raw layout.
		ViewHolder viewHolder = null;
		// A new row is inflated without a parent and its views are looked up once; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
			viewHolder = new ViewHolder();
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.date_text_view);
            final View lyricsRow = convertView.findViewById(R.id.lyric_list_raw);
            if (lyricsRow != null) {
                viewHolder.thumbnailLayout = lyricsRow.findViewById(R.id.thumbnail);
                if (viewHolder.thumbnailLayout!= null) {
                    // One controller per inflated row, kept on the thumbnail view so it stays with
                    // the row through recycling.
                    final ThumbnailController controller = new ThumbnailController(
                            fragment,
                            thumbnailCounter,
                            (ImageView) viewHolder.thumbnailLayout.findViewById(R.id.thumbnail_image_view),
                            (View) viewHolder.thumbnailLayout.findViewById(R.id.progress_bar));
                    viewHolder.thumbnailLayout.setTag(controller);
                    thumbnailCounter++;
                }
                viewHolder.titleText = (TextView) lyricsRow.findViewById(R.id.title_text_view);
                viewHolder.artistText = (TextView) lyricsRow.findViewById(R.id.artist_name_text_view);
                viewHolder.tieupText = (TextView)lyricsRow.findViewById(R.id.tieup_text_view);
                viewHolder.musicIcon = (ImageView) lyricsRow.findViewById(R.id.music_image_view);
                viewHolder.nrmlIcon = (ImageView) lyricsRow.findViewById(R.id.nrml_image_view);
                viewHolder.rubyIcon = (ImageView) lyricsRow.findViewById(R.id.ruby_image_view);
                viewHolder.sycIcon = (ImageView) lyricsRow.findViewById(R.id.syc_image_view);
                viewHolder.trnsIcon = (ImageView) lyricsRow.findViewById(R.id.trns_image_view);
            }
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
        }
		// Looked up again on every bind because the holder does not keep it, and the stateful
		// background is reapplied each time.
		final View lyricsRow = convertView.findViewById(R.id.lyric_list_raw);
        if (lyricsRow != null) {
            lyricsRow.setBackgroundResource(R.drawable.list_stateful);
        }
		try {
			RankedSong item = items.get(position);


			if (viewHolder.dateText != null) {
                // The date comes from getDataPath in the yyyyMMdd pattern and is shown as "yyyy /
                // MM / dd". A value that fails to parse is shown unchanged, and a null value hides
                // the date view.
                String dateStr = item.getDataPath();
                if (dateStr != null) {
                    viewHolder.dateText.setVisibility(View.VISIBLE);
                    SimpleDateFormat f1 = new SimpleDateFormat("yyyyMMdd");
                    SimpleDateFormat f2 = new SimpleDateFormat("yyyy / MM / dd");
                    Date dt = null;
                    try {
                        dt = f1.parse(dateStr);
                        viewHolder.dateText.setText(f2.format(dt));
                    } catch (ParseException e) {
                        viewHolder.dateText.setText(item.getDataPath());
                    }
                } else {
                    viewHolder.dateText.setVisibility(View.GONE);
                }
            }

			if (viewHolder.thumbnailLayout != null) {
                Object tag = viewHolder.thumbnailLayout.getTag();
                if (tag != null && tag instanceof ThumbnailController) {
                    ((ThumbnailController) tag).load(item.getThumbnailUrl());
                }
            }

			if (viewHolder.titleText != null) {
                String title = item.getTitle();
                // An empty title shows the no-data string instead of a blank; the artist branch
                // below does the same.
                if (title.isEmpty()) {
                    viewHolder.titleText.setText(R.string.other_no_data);
                } else {
                    viewHolder.titleText.setText(title);
                }
            }

			if (viewHolder.artistText != null) {
                String artist = item.getArtist();
                if (artist.isEmpty()) {
                    viewHolder.artistText.setText(R.string.other_no_data);
                } else {
                    viewHolder.artistText.setText(artist);
                }
            }

			if (viewHolder.tieupText != null) {
				viewHolder.tieupText.setText(item.getTieup());
			}

			// Check linked music data.
			if (viewHolder.musicIcon != null) {
                // Shows the _02 icon when at least one local path is linked to the song id, and
                // the _01 icon when the result is null or empty.
                List<String> paths = lyricIndex.getLinkedPaths(item.getSongId());
                if (paths != null && paths.size() != 0) {
                    viewHolder.musicIcon.setImageResource(R.drawable.a_icon_list_localdata_02);
                } else {
                    viewHolder.musicIcon.setImageResource(R.drawable.a_icon_list_localdata_01);
                }
            }

			// Set Normal Lyrics Status.
			if (viewHolder.nrmlIcon != null) {
                // The normal-lyrics icon is always the _02 variant; no flag is checked.
                viewHolder.nrmlIcon.setImageResource(R.drawable.a_icon_list_lyrics_nrml_02);
            }

			// Set Ruby Lyrics Status.
			if (viewHolder.rubyIcon != null) {
                // The ruby, sync and translation icons each follow their own boolean flag: _02
                // when true, _01 when false.
                if (item.getHasRuby()) {
                    viewHolder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_02);
                } else {
                    viewHolder.rubyIcon.setImageResource(R.drawable.a_icon_list_lyrics_ruby_01);
                }
            }

			//Synchronous Lyrics Status.
			if (viewHolder.sycIcon != null) {
                if (item.getHasLyricSync()) {
                    viewHolder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_02);
                } else {
                    viewHolder.sycIcon.setImageResource(R.drawable.a_icon_list_lyrics_syc_01);
                }
            }

			// Translation Data Status.
			if (viewHolder.trnsIcon != null) {
                if (item.getHasTranslation()) {
                    viewHolder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_02);
                } else {
                    viewHolder.trnsIcon.setImageResource(R.drawable.a_icon_list_lyrics_trns_01);
                }
            }
		} catch (IndexOutOfBoundsException e) {
			DebugLog.logError(getClass().getSimpleName(), e.getMessage());
			e.getStackTrace();
		}
		return convertView;
	}

}
