/*
 * Same lock-screen player as LockPlayerActivity; it only swaps in the lockplayer_content2 layout
 * through getContentLayoutId.
 */
package jp.co.renbezo.jml.activity;

import jp.co.renbezo.jml.R;

/**
 * ロック画面プレイヤー(ロック画面モード1).
 * <p>曲名を出さず、再生位置と操作ボタンだけを出す。
 */
public class LockPlayerActivity2 extends LockPlayerActivity {

	@Override
	protected int getContentLayoutId() {
		return R.layout.lockplayer_content2;
	}
}
