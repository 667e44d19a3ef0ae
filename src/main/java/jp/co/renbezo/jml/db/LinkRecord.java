/*
 * Immutable value for one link row, built only through its nested Builder, which takes the path in
 * its constructor and optional label, link id and order through setters.
 */
package jp.co.renbezo.jml.db;

/**
 * リンクテーブルの1レコードに相当するクラス
 *
 */
public class LinkRecord {
	private final String path;
	private final String label;
	private final long lid;
	private final long order;
	
	private LinkRecord(Builder builder) {
		// A null path or label becomes an empty string, so the getters never return null.
		path = (builder.path == null) ? "" : builder.path;
		label = (builder.label == null) ? "" : builder.label;
		lid = builder.lid;
		order = builder.order;
	}
	
	public String getPath() {
		return path;
	}

	public String getLabel() {
		return label;
	}

	public long getLid() {
		return lid;
	}

	public long getOrder() {
		return order;
	}

	public static class Builder {
        private final String path;
        private String label = null;
        private long lid = -1L;
        private long order = 0L;

        public Builder(String path) {
        	this.path = path;
        }

        public Builder setLabel(String value) {
            label = value;
            return this;
        }

        /**
         * Any negative id is stored as -1, the same value the builder starts with when no id is
         * set.
         */
        public Builder setLid(long value) {
        	if(0L > value) {
        		lid = -1L;
        	}
        	else {
        		lid = value;
        	}
            return this;
        }

        /**
         * A negative order becomes -1, which stays distinct from the default of 0.
         */
        public Builder setOrder(long value) {
        	if(0L > value) {
        		order = -1L;
        	}
        	else {
        		order = value;
        	}
            return this;
        }

        public LinkRecord build() {
            return new LinkRecord(this);
        }
	}
}
