/*
 * Turns a stored integer into a list type and picks a response parser for it. fromValue falls back
 * to UNKNOWN for unmatched numbers. create returns a NewSongResponseParser for both new and added
 * music, a RankingResponseParser for genre ranking, and null for UNKNOWN, so callers must handle
 * null.
 */
package jp.co.renbezo.jml.fragment;

public final class ListFragmentFactory {
	public enum ListType {
		RANK_GENRE(0),
		MUSIC_NEW(1),
		MUSIC_ADD(2),
		UNKNOWN(-1);

		private int value;
		private ListType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static ListType fromValue(int value){
			for(ListType type :ListType.values()){
				if(type.getValue() == value){
					return type;
				}
			}

			return UNKNOWN;
		}
	}

	public static LyricLinkSource create(ListType type){
		LyricLinkSource f=null;
		switch (type) {
		case RANK_GENRE:
			f = new RankingResponseParser();
			break;
		case MUSIC_NEW:
		case MUSIC_ADD:
			f = new NewSongResponseParser();
			break;
		case UNKNOWN:
		default:
			break;
		}
		return f;
	}
}
