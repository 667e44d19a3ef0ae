package jp.co.renbezo.view;

/**
 * レンダータイム供給元インターフェース
 */
public interface RenderTimeSource
{
	/**
	 * レンダータイムを供給する
	 * @param lrscv 歌詞描画クラスのインスタンス
	 */
	long getRenderTime(LyricSyncView lrscv);
}
