/*
 * Holds a song's info together with an optional title, body, footer and image for a message.
 * MessageContentBuilder requires the song info up front, and build() copies its fields into an
 * immutable MessageContent. Any part not set on the builder stays null.
 */
package jp.co.renbezo.jml.data;

/**
 * 付加情報つきのメッセージ内容
 * 
 * 
 */
public class MessageContent {
	/** 楽曲情報 */
	private final SongInfo info;
	/** タイトル */
	private final CharSequence title;
	/** 本文 */
	private final CharSequence body;
	/** 最下部 */
	private final CharSequence footer;
	/** 画像 */
	private final byte[] image;

	private MessageContent(MessageContentBuilder builder) {
		this.info = builder.info;
		this.title = builder.title;
		this.body = builder.body;
		this.footer = builder.footer;
		// The image array is stored as given, so getImage returns the same array passed to
		// setImage and later changes to it show through.
		this.image = builder.image;
	}

	/**
	 * タイトルを得る。
	 * 
	 * @return タイトル
	 */
	public CharSequence getTitle() {
		return title;
	}

	/**
	 * 本文を得る。
	 * 
	 * @return 本文
	 */
	public CharSequence getBody() {
		return body;
	}

	/**
	 * 最下部文字列を得る。
	 * 
	 * @return 最下部文字列
	 */
	public CharSequence getFooter() {
		return footer;
	}

	/**
	 * 画像データを得る。
	 * 
	 * @return 画像データ
	 */
	public byte[] getImage() {
		return image;
	}

	/**
	 * 楽曲情報を得る
	 * 
	 * @return 楽曲情報
	 */
	public SongInfo getInfo() {
		return info;
	}

	public static class MessageContentBuilder {

		private SongInfo info;
		private CharSequence title;
		private CharSequence body;
		private CharSequence footer;
		private byte[] image;

		public MessageContentBuilder(SongInfo info) {
			// Song info is the one required part, and a null fails here at once rather than at
			// build time.
			if (info == null) {
				throw new IllegalArgumentException("Info == null");
			}
			this.info = info;
		}

		public MessageContentBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public MessageContentBuilder setBody(CharSequence body) {
			this.body = body;
			return this;
		}

		public MessageContentBuilder setFooter(CharSequence footer) {
			this.footer = footer;
			return this;
		}

		public MessageContentBuilder setImage(byte[] image) {
			this.image = image;
			return this;
		}

		/**
		 * Each call makes a new object from the builder's current values, so one builder can
		 * produce several instances.
		 */
		public MessageContent build() {
			return new MessageContent(this);
		}
	}
}
