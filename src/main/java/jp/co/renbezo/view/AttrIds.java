/*
 * Holds LyricSyncView's styleable attribute array and each attribute's index into it, which
 * LyricSyncView's constructor reads.
 */
package jp.co.renbezo.view;

public final class AttrIds {

// LyricSyncView のスタイル属性
public static final class LyricSyncViewStyleable {
public static final int[] LyricSyncView = {2130903057, 2130903067, 2130903068};

public static final int LyricSyncView_frameRate = 0;
public static final int LyricSyncView_ruby = 1;
public static final int LyricSyncView_saveMode = 2;

}

}
