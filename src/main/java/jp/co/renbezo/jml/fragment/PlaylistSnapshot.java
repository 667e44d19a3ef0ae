/*
 * Holds one playlist's id, name and song list. update replaces all three, and clear sets id to -1
 * and drops name and songs.
 */
package jp.co.renbezo.jml.fragment;

import java.util.List;

import jp.co.renbezo.jml.data.RankedSong;

class PlaylistSnapshot {
	private int id = 0;
	private String name = null;
	private List<RankedSong> songs = null;
	public void update(int id,String name,List<RankedSong> songs){
		this.id = id;
		this.name = name;
		this.songs = songs;
	}
	//IDを取得
	public int getId() {
		return id;
	}
	//名前を取得
	public String getName() {
		return name;
	}
	//引数の位置の曲情報を取得、なければNullを返す
	public RankedSong getSong(int position) {
		RankedSong info =null;
		// getSong returns null when there is no list or the position is at or past its end.
		if(songs != null && songs.size() > position){
			info = songs.get(position);
		}
		return info;
	}
	public void clear() {
		id = -1;
		name = null;
		songs = null;
	}
}
