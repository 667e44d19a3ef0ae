/*
 * Binds playlist members to editable list rows and carries out row deletion and drag reordering
 * against PlaylistProvider. getView looks up each member's file name through MusicQueries to fill
 * title, artist, album and four lyric-status icons. It also stores the member's getSize value and
 * position in a Bundle on the row's delete button, and onClick later reads that Bundle back to
 * remove the member. Checking a row shows its delete button and unchecking hides it. Reordering is
 * driven from outside in the order startDrag, doDrag, stopDrag, and stopDrag moves the member only
 * when setDragState(true) was called first.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.LyricSegment;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.data.MusicQueries;
import jp.co.renbezo.jml.data.NamedRef;
import jp.co.renbezo.jml.data.PlaylistProvider;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.util.LyricUtil;

public class PlayListEditAdapter extends ArrayAdapter<NamedRef> implements View.OnClickListener,
CheckedFrameLayout.OnCheckedChangeListener
{
	private static final String TAG_ORDER = "TAG_ORDER";
	private static final String TAG_POSITION = "TAG_POSITION";
	/**
	 * Alias of this, used by startDrag and stopDrag to refresh the list.
	 */
	private final PlayListEditAdapter mAdapter = this;
	private List<NamedRef> mItems;
    private LayoutInflater mInflater;
    private final int mListId;
    private final Context mContext;
    /**
     * Current drag target position, -1 outside a drag; set by startDrag and doDrag, read by
     * stopDrag.
     */
    private int mPosition = -1;
    /**
     * Position where the current drag began; stopDrag moves the item from here and then resets it
     * to -1.
     */
    private int mDragStartPos;
    /**
     * stopDrag changes the playlist only while this is true; it is set through setDragState.
     */
    private boolean mDragState = false;
    /**
     * Cached sort preference; the value 1 makes rows show the original title and artist.
     */
    private int	mSortKind = -1;

    public PlayListEditAdapter( Context context, int layout, List<NamedRef> items, int id )
    {
        super( context, layout, items );

        mItems 			= items;
        mInflater 		= (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        mListId         = id;
        mContext        = context;
        mSortKind       = AppPreferences.getSortKind( mContext );
    }

    @Override
    public long getItemId( int position )
    {
        // Ids come from each NamedRef, so a moved row keeps its id, which is what hasStableIds
        // promises; a position past the end gives -1.
        return (position < mItems.size()) ? mItems.get( position ).getId() : -1;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        // Re-reads the preference on every refresh so rows bound after it reflect a changed sort
        // setting.
        mSortKind = AppPreferences.getSortKind( mContext );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view;
        ViewHolder holder;
        // A row and its holder are built once, then reused through the view tag when the list
        // recycles the row.
        if( (convertView == null) )
        {
            holder = new ViewHolder();
            view = mInflater.inflate( R.layout.playlist_edit_item, parent, false );
            holder.delIcon = (ImageView) view.findViewById( R.id.imageOnOff );
            holder.music  = (ImageView) view.findViewById( R.id.image_icon );
            holder.title  = (TextView) view.findViewById( R.id.text_main_info );
            holder.artist = (TextView) view.findViewById( R.id.text_sub_info1 );
            holder.album  = (TextView) view.findViewById( R.id.text_sub_info2 );
            holder.normal = (ImageView) view.findViewById( R.id.image_nrml );
            holder.ruby   = (ImageView) view.findViewById( R.id.image_ruby );
            holder.sync   = (ImageView) view.findViewById( R.id.image_syc );
            holder.trans  = (ImageView) view.findViewById( R.id.image_trns );
            holder.del    = view.findViewById( R.id.button_del );
            // This adapter is the click listener for every delete button and the check listener
            // for every row that is a CheckedFrameLayout.
            holder.del.setOnClickListener( this );
            if( view instanceof CheckedFrameLayout )
            {
                ((CheckedFrameLayout)view).setOnCheckedChangeListener( this );
            }
            view.setTag( holder );
        }
        else
        {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        NamedRef member = getItem( position );
        String filename = member.getName();

        String title;
        String artist;
        String album;
        int    lyricSize;
        // No match by file name leaves the texts empty and lyricSize 0, so all lyric icons show
        // their _01 state.
        MusicQueries.MusicItem musicItem = MusicQueries.findMusicItem( mContext, filename );
        long   startTime;
        int    flags;
        if( musicItem == null )
        {
            startTime = -1;
            title     = "";
            artist    = "";
            album     = "";
            lyricSize = 0;
            flags     = 0;
        }
        else
        {
            // Sort kind 1 selects the original-form title and artist; any other value selects the
            // regular ones.
            if( mSortKind == 1 )
            {
                title  = musicItem.getTitleOrg();
                artist = musicItem.getArtistOrg();
            }
            else
            {
                title  = musicItem.getTitle();
                artist = musicItem.getArtist();
            }
            album = musicItem.getAlbum();

            List<LyricSegment> lyricSegment = musicItem.getLyrics();
            lyricSize = (lyricSegment == null) ? 0 : lyricSegment.size();
            // Only the first segment's lyric id and type are used (a negative id is a placeholder
            // with no lyrics). Both stay -1 and 0 when there are no segments.
            startTime = (lyricSegment == null || lyricSegment.isEmpty()) ? -1 : lyricSegment.get( 0 ).getCid();
            flags     = (lyricSegment == null || lyricSegment.isEmpty()) ? 0 : lyricSegment.get( 0 ).getType();
        }

        // ファイルアイコン
        File file = (filename == null) ? null : new File( filename );
        // A name that points to an existing regular file gets the _02 icon; a null name or a
        // missing file gets _01.
        if( (file != null) && file.isFile() )
        {
            holder.music.setImageResource( R.drawable.a_icon_list_localdata_02 );
        }
        else
        {
            holder.music.setImageResource( R.drawable.a_icon_list_localdata_01 );
        }

        // タイトル
        holder.title.setText( title );
        // アーティスト
        holder.artist.setText( artist );

        // アルバム
        holder.album.setText( album );

        // 歌詞アイコン(Normal,Ruby,syscronise,Translation)
        if( ( 1 < lyricSize ) )
        {
        	// 複数あり
            holder.normal.setImageResource( R.drawable.a_icon_list_lyrics_nrml_03 );
            // The multi-segment test comes before the id test, so two segments whose first id is
            // -1 still show all icons in the _03 state.
            holder.ruby.setImageResource( R.drawable.a_icon_list_lyrics_ruby_03 );
            holder.sync.setImageResource( R.drawable.a_icon_list_lyrics_syc_03 );
            holder.trans.setImageResource( R.drawable.a_icon_list_lyrics_trns_03 );
        }
        else if( lyricSize == 0 )
        {
            // 歌詞なし
            holder.normal.setImageResource( R.drawable.a_icon_list_lyrics_nrml_01 );
            holder.ruby.setImageResource( R.drawable.a_icon_list_lyrics_ruby_01 );
            holder.sync.setImageResource( R.drawable.a_icon_list_lyrics_syc_01 );
            holder.trans.setImageResource( R.drawable.a_icon_list_lyrics_trns_01 );
        }
        else if( startTime < 0 )
        {
            // フリー
            holder.normal.setImageResource( R.drawable.a_icon_list_lyrics_nrml_01 );
            holder.ruby.setImageResource( R.drawable.a_icon_list_lyrics_ruby_01 );
            holder.sync.setImageResource( R.drawable.a_icon_list_lyrics_syc_01 );
            holder.trans.setImageResource( R.drawable.a_icon_list_lyrics_trns_01 );
        }
        else
        {
        	// 1件のみ
            holder.normal.setImageResource( R.drawable.a_icon_list_lyrics_nrml_02 );
            // With one segment, type bits set the ruby, sync and translation icons through
            // LyricUtil.isBit8Set, isBit16Set and isBit4Set respectively.
            if( LyricUtil.isBit8Set( flags ) )
            {
                holder.ruby.setImageResource( R.drawable.a_icon_list_lyrics_ruby_02 );
            }
            else
            {
                holder.ruby.setImageResource( R.drawable.a_icon_list_lyrics_ruby_01 );
            }
            if( LyricUtil.isBit16Set( flags ) )
            {
                holder.sync.setImageResource( R.drawable.a_icon_list_lyrics_syc_02 );
            }
            else
            {
                holder.sync.setImageResource( R.drawable.a_icon_list_lyrics_syc_01 );
            }
            if( LyricUtil.isBit4Set( flags ) )
            {
                holder.trans.setImageResource( R.drawable.a_icon_list_lyrics_trns_02 );
            }
            else
            {
                holder.trans.setImageResource( R.drawable.a_icon_list_lyrics_trns_01 );
            }
        }

        // The Bundle is created on the first bind and overwritten on later binds, so a recycled
        // button always carries its current member's values.
        Object o = holder.del.getTag();
        Bundle b;
		if( o instanceof Bundle )
		{
			b = (Bundle)o;
		}
		else
		{
			b = new Bundle();
			holder.del.setTag( b );
		}
		// TAG_ORDER holds member.getSize(), which onClick hands to removeMemberAt as the key for
		// the member.
		b.putLong( TAG_ORDER, member.getSize() );
		b.putInt( TAG_POSITION, position );
        // Syncs a recycled row's delete button with its checked state; rows that are not
        // CheckedFrameLayout are left untouched.
        if( view instanceof CheckedFrameLayout )
        {
            if( ((CheckedFrameLayout)view).isChecked() )
            {
                holder.del.setVisibility( View.VISIBLE );
                holder.delIcon.setImageLevel( 1 );
            }
            else
            {
                holder.del.setVisibility( View.INVISIBLE );
                holder.delIcon.setImageLevel( 0 );
            }
        }
        return view;
    }

    @Override
    public void onClick( View v )
    {
        // Only the delete button is handled; clicks from any other id are ignored.
        switch( v.getId() )
        {
            case R.id.button_del:
            {
            	Object o = v.getTag();
            	if( o instanceof Bundle )
            	{
            		Bundle b = (Bundle)o;
            		long size = b.getLong( TAG_ORDER );
            		// Only the provider is changed here; mItems is not modified by this method.
            		PlaylistProvider.removeMemberAt( JmlApplication.getAppContext(), mListId, size );
            	}
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged( CheckedFrameLayout v, boolean isChecked )
    {
        Object o = v.getTag();
        // The tag is the ViewHolder that getView attached to the row.
        if( o instanceof ViewHolder )
        {
            if( isChecked )
            {
                ((ViewHolder)o).del.setVisibility( View.VISIBLE );
                ((ViewHolder)o).delIcon.setImageLevel( 1 );
            }
            else
            {
                ((ViewHolder)o).del.setVisibility( View.INVISIBLE );
                ((ViewHolder)o).delIcon.setImageLevel( 0 );
            }
        }
    }

    /**
     * Starts a drag at position: both positions are set to it, the list refreshes, and the dragged
     * row's delete button is removed from layout; it returns the current row count.
     */
    public int startDrag( int position, View view )
    {
        mPosition = position;
        mDragStartPos = position;
        mAdapter.notifyDataSetChanged();
        Object tag = view.getTag();
        if( tag instanceof ViewHolder )
        {
            ((ViewHolder) tag).del.setVisibility( View.GONE );
            ((ViewHolder) tag).delIcon.setImageLevel( 0 );
        }
        return mItems.size();
    }

    public void doDrag( int position )
    {
        // Only records the target; nothing moves until stopDrag.
        mPosition = position;
    }

    public void stopDrag()
    {
        if( mDragState )
        {
            int to = mPosition;
            if( mDragStartPos != to )
            {
                NamedRef source = getItem( mDragStartPos );
                long sourceSize = source.getSize();
                // The target key is read before remove shifts the list, so it belongs to the
                // member that currently sits at the drop position.
                long toSize = getItem( to ).getSize();
                PlaylistProvider.moveMember( getContext(), mListId, sourceSize, toSize );
                // The adapter list is updated after the provider so both agree; e.g. dragging row
                // 2 to row 0 inserts it at 0 and shifts old rows 0 and 1 to 1 and 2.
                remove( source );
                insert( source, to );
            }
        }
        // Runs whether or not a move happened, and leaves both positions at -1 for the next drag.
        mAdapter.notifyDataSetChanged();
        mDragStartPos = -1;
        mPosition = -1;
    }

    /**
     * Caches a row's child views so a rebind needs no findViewById.
     */
    private class ViewHolder
    {
        ImageView delIcon;
        ImageView music;
        TextView title;
        TextView album;
        TextView artist;
        ImageView normal;
        ImageView ruby;
        ImageView sync;
        ImageView trans;
        View del;
    }

    public void setDragState(boolean stateDrag)
    {
    	mDragState = stateDrag;
    }

    public boolean getDragState()
    {
    	return( mDragState );
    }
}
