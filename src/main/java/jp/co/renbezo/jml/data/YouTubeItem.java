/*
 * One video search result, built through YouTubeItemBuilder with the video ID as the only required
 * value; build copies every field into an immutable item. Only the video ID has a getter; the
 * title, channel, description, thumbnail URL, publish time and tag are held inside the object.
 */
package jp.co.renbezo.jml.data;

/**
 * YouTube動画の検索結果1件。
 */
public class YouTubeItem {

	private final String videoId;
	private final String title;
	private final String channelTitle;
	private final String channelId;
	private final String description;
	private final String thumbnailUrl;
	private final String publishedAt;
	private final String tag;

	private YouTubeItem(YouTubeItemBuilder builder) {
		this.videoId = builder.videoId;
		this.title = builder.title;
		this.channelTitle = builder.channelTitle;
		this.channelId = builder.channelId;
		this.description = builder.description;
		this.thumbnailUrl = builder.thumbnailUrl;
		this.publishedAt = builder.publishedAt;
		this.tag = builder.tag;
	}

	public String getVideoId() {
		return videoId;
	}

	public static class YouTubeItemBuilder {
		private final String videoId;
		/**
		 * Optional fields stay null unless their setter is called.
		 */
		private String title;
		private String channelTitle;
		private String channelId;
		private String description;
		private String thumbnailUrl;
		private String publishedAt;
		private String tag;

		/**
		 * The video ID is fixed here and cannot be changed afterwards.
		 */
		public YouTubeItemBuilder(String videoId) {
			this.videoId = videoId;
		}

		public YouTubeItemBuilder title(String title) {
			this.title = title;
			return this;
		}

		public YouTubeItemBuilder channelTitle(String channelTitle) {
			this.channelTitle = channelTitle;
			return this;
		}

		public YouTubeItemBuilder channelId(String channelId) {
			this.channelId = channelId;
			return this;
		}

		public YouTubeItemBuilder description(String description) {
			this.description = description;
			return this;
		}

		public YouTubeItemBuilder thumbnailUrl(String thumbnailUrl) {
			this.thumbnailUrl = thumbnailUrl;
			return this;
		}

		public YouTubeItemBuilder publishedAt(String publishedAt) {
			this.publishedAt = publishedAt;
			return this;
		}

		public YouTubeItemBuilder tag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * Copies the current values, so the builder can be reused for another item.
		 */
		public YouTubeItem build() {
			return new YouTubeItem(this);
		}
	}
}
