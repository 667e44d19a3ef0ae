/*
 * Declares a link source that loads from a Context and Bundle under a given result action, then
 * returns RankedSong entries.
 */
package jp.co.renbezo.jml.fragment;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import jp.co.renbezo.jml.data.RankedSong;

public interface LyricLinkSource {

    public void loadLinks(Context context, Bundle bundle, String resultAction);
    public List<RankedSong> getLinks();

}
