/*
 * Shows a looping frame animation in an ImageView. A caller passes a listener to
 * setOnAnimationSettingListener, which asks it for the frames and one shared interval. It then
 * builds an Animation that checks them and loads each non-null frame into the view's single
 * AnimationDrawable, which becomes the image. The Animation is handed back through onSetAnimation
 * so the caller can start and stop it. Every Animation this view creates writes into that same
 * AnimationDrawable, so frames from repeated setup calls are appended to the ones already there.
 */
package jp.co.renbezo.jml.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renbezo.jml.util.DebugLog;

public class AnimationImageView extends ImageView {

    /**
     * アニメーションオブジェクト.<br>
     * コンストラクタで生成するため、コンストラクタ呼び出し後にView#setImageDrawableメソッドによる
     * アニメーション描画を行うことで、画像をアニメーションで表示する。
     */
    private final AnimationDrawable mAnimationDrawable = new AnimationDrawable();

    /**
     * コンストラクタ.<br>
     */
    public AnimationImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * アニメーション設定時に呼び出すリスナ.
     */
    public static interface OnAnimationSettingListener {
        /**
         * setOnAnimationSettingListener calls these in order: the frames, then the interval, then
         * onSetAnimation with the built Animation. onSetAnimation is skipped when a check throws.
         */
        public Drawable[] onGetAnimationDrawables();
        public int onGetAnimationInterval();
        public void onSetAnimation(Animation animation);
    }

    /**
     * アニメーション設定時に呼び出すリスナを設定する。
     * 
     * @param listener アニメーション設定時に呼び出すリスナ。
     */
    public void setOnAnimationSettingListener(OnAnimationSettingListener listener) {
        // Check failures from the Animation constructor are logged and swallowed, so the listener
        // never receives an Animation. Other exceptions, such as from a null listener, propagate
        // to the caller.
        try {
            listener.onSetAnimation(new Animation(
                    Arrays.asList(listener.onGetAnimationDrawables()),
                    listener.onGetAnimationInterval()));
        } catch (IllegalArgumentException iae) {
            DebugLog.logError(getClass().getSimpleName(), iae.getMessage());
            iae.printStackTrace();
        }
    }

    /**
     * アニメーション専用クラス.
     * 自クラスの外部からインスタンスの生成は行わず、
     * OnAnimationSettingListenerによりアニメーションの表示を行う。
     */
    public class Animation {

        /**
         * コンストラクタ.
         */
        private Animation(List<Drawable> animationDrawableList, int animationInterval) {
            // At least two entries are required before nulls are removed, and the count below
            // repeats the check after removal. Example: [a, null, b] passes both and gives two
            // frames; [a, null] passes here but fails at the non-null count.
            if (animationDrawableList.size() <= 1) {
                throw new IllegalArgumentException("表示するアニメーション画像がありません。");
            } else if (animationInterval <= 0) {
                throw new IllegalArgumentException("アニメーション間隔が指定されておりません。");
            }

            List<AnimationData> animationDataList = new ArrayList<AnimationData>();
            int index = 0;
            for (Drawable animationDrawable : animationDrawableList) {
                if (animationDrawable != null) {
                    index++;
                    // Every frame gets the same interval, in milliseconds.
                    animationDataList.add(new AnimationData(animationDrawable, animationInterval));
                }
            }

            if (index <= 1) {
                throw new IllegalArgumentException("表示するアニメーション画像がありません。");
            }

            setAnimation(animationDataList);
        }

        /**
         * アニメーションを開始する。
         */
        public void startAnimation() {
            // A running animation is stopped first so that start is always issued on a stopped
            // drawable, restarting it.
            if (mAnimationDrawable.isRunning()) {
                this.stopAnimation();
            }

            DebugLog.logVerbose(getClass().getSimpleName(), "アニメーション開始");
            mAnimationDrawable.start();
        }

        /**
         * アニメーションを停止する。
         */
        public void stopAnimation() {
            if (mAnimationDrawable.isRunning()) {
                DebugLog.logVerbose(getClass().getSimpleName(), "アニメーション停止");
                mAnimationDrawable.stop();
            }
        }

        /**
         * アニメーションを設定する。
         */
        private void setAnimation(List<AnimationData> animationDataList) {
            // Repeats the constructor's checks so this method holds its own rule: two or more
            // non-null entries, each with a positive interval.
            if (animationDataList.size() <= 1) {
                throw new IllegalArgumentException("アニメーションデータがありません。");
            }

            int index = 0;
            for (AnimationData animationData : animationDataList) {
                if (animationData != null) {
                    Drawable animationDrawable = animationData.mAnimationDrawable;
                    int animationInterval = animationData.mAnimationInterval;

                    if (animationInterval <= 0) {
                        throw new IllegalArgumentException("アニメーション間隔が指定されておりません。");
                    }
                    index++;

                    DebugLog.logDebug(getClass().getSimpleName(), index
                            + " - 表示するアニメーション画像 : " + animationDrawable
                            + "　アニメーション間隔 : " + animationInterval + "ミリ秒");
                    mAnimationDrawable.addFrame(animationDrawable, animationInterval);
                }
            }

            if (index <= 1) {
                throw new IllegalArgumentException("アニメーションデータがありません。");
            }

            // The animation loops until stopAnimation. Setting it as the image is what makes the
            // frames visible.
            mAnimationDrawable.setOneShot(false);
            AnimationImageView.this.setImageDrawable(mAnimationDrawable);
        }
    }

    /**
     * アニメーション画像とアニメーション間隔のセットを管理するクラス.
     */
    private class AnimationData {

        private final Drawable mAnimationDrawable;

        /** アニメーション間隔  */
        private final int mAnimationInterval;

        /**
         * コンストラクタ.
         */
        private AnimationData(Drawable animationDrawable, int animationInterval) {
            mAnimationDrawable = animationDrawable;
            mAnimationInterval = animationInterval;
        }
    }
}
