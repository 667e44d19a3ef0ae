/*
 * Shows lyrics on a translucent GLSurfaceView drawn by a native renderer reached through the
 * handle mNativeObject. A low-priority draw thread polls a RenderTimeSource at the set frame rate
 * and passes the time to native code. It calls requestRender only when native code reports a
 * change, and onDrawFrame then uploads any pending lyric buffer and renders. Setters that touch
 * native state queue their work with queueEvent to run on the GL thread. Every native call after
 * nativeInit is made under the view's lock and only while the handle is non-zero.
 */
package jp.co.renbezo.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 歌詞表示ビュークラス
 */
public class LyricSyncView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	/**
	 * Runs when the class is initialised, before any native method can be called; if the library
	 * cannot be found, class loading fails with UnsatisfiedLinkError.
	 */
	static
	{
		// 依存しているライブラリの読み込み
		System.loadLibrary("LyricSyncView");
	}

	/** 描画スレッドを使うかどうか */
	private static final boolean USE_DRAW_THREAD				= true;
	/**
	 * Null when no thread runs; volatile because the loop reads it on its own thread as its stop
	 * signal, so setting it to null ends the thread after its current pass.
	 */
	private volatile Thread mDrawThread							= null;

	/** デフォルト描画フレームレートの指定 */
	private static final int DEFAULT_FPS						= 30;
	/** 最大描画フレームレートの指定 */
	private static final int MAX_FPS							= 60;
	/** 最小描画フレームレートの指定 */
	private static final int MIN_FPS							= 10;
	/**
	 * For example 33 at 30 fps; each pass subtracts the time its work took from this before
	 * sleeping.
	 */
	private int mWaitTime = 0;				// 待ち時間（ミリ秒）setFrameRateからセットされる

	/** スレッド用シグナル */
	private AtomicBoolean mDrawEnable							= new AtomicBoolean(false);

	/**
	 * Read by the draw thread and by onDrawFrame; while it is null the draw thread is not started.
	 */
	private RenderTimeSource mDrawIF							= null;

	/**
	 * Zero means no native object; each native call after nativeInit checks this under the view's
	 * lock, so after release those calls are skipped.
	 */
	private long mNativeObject									= 0;

	/**
	 * Passed with mBuf to nativeSetLyricSyncData; the file loaders set it from the extension using
	 * the LYRICSYNC_DATA_FORMAT_TYPE constants.
	 */
	private int mFormat; /** LyricSyncDataのフォーマットタイプ  0: fme  1: fmex */

	// 状態保存用キー
	private static final String INNER_STATE					= "INNER_STATE";
	/**
	 * DRAW_ENABLE and RUBY_VISIBLE hold the flags written by onSaveInstanceState and read back by
	 * onRestoreInstanceState, with INNER_STATE holding the superclass state.
	 */
	private static final String DRAW_ENABLE					= "DRAW_ENABLE";
	private static final String RUBY_VISIBLE				= "RUBY_VISIBLE";
	private static final String NATIVE_OBJECT				= "NATIVE_OBJECT";

	/**
	 * Starts true, so the constructor's setRubyVisible(true) queues nothing and only a false value
	 * reaches native code.
	 */
	private boolean mRubyVisible								= true;

	private boolean mSaveMode									= false;		// セーブモードでは描画待ちにスリープを使う

	private byte[] mBuf 										= null;			// 歌詞データ保持配列
	/**
	 * False while mBuf still has to be sent to native code; onDrawFrame sends it and sets this
	 * true, and new data, a font change or a clear resets it.
	 */
	private AtomicBoolean mBufLoaded							= new AtomicBoolean(false);	// 初期はロードしない

	/** GL初期化済みフラグ */
	private boolean mGLInitEnd									= false;

	public static String getVersion() {
		return "2014102201";
	}

	public LyricSyncView(Context context) {
		this(context, null);
	}

	public LyricSyncView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Asks for an RGBA config with 8 bits per channel and no depth or stencil buffer, matching
		// the translucent surface format set below.
		setEGLConfigChooser(8,8,8,8,0,0);
		setRenderer(this);
		mDrawEnable.set(true);
		// Frames are drawn only on requestRender, which the draw thread and setLyricSyncData call.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// 背景を透過させて最前面に表示する
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);

		if (mNativeObject == 0) {
			mNativeObject = nativeInit();
		}

		// Defaults when no XML attributes are given: 30 fps, ruby shown, save mode off; attribute
		// values override them.
		int frameRate = DEFAULT_FPS;
		boolean rubyVisible = true;
		boolean saveMode = mSaveMode;

		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.LyricSyncViewStyleable.LyricSyncView);
			frameRate = array.getInteger(AttrIds.LyricSyncViewStyleable.LyricSyncView_frameRate, DEFAULT_FPS);
			rubyVisible = array.getBoolean(AttrIds.LyricSyncViewStyleable.LyricSyncView_ruby, true);
			saveMode = array.getBoolean(AttrIds.LyricSyncViewStyleable.LyricSyncView_saveMode, false);
			array.recycle();
		}
		this.setFrameRate(frameRate);
		this.setRubyVisible(rubyVisible);
		this.setSaveMode(saveMode);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.release();
	}

	/**
	 * Stops the draw thread at once, but frees the native object on the GL thread; the handle is
	 * then zeroed so that later native calls are skipped.
	 */
	public void release() {
		destroyDrawThread();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized(LyricSyncView.this) {
					if (mNativeObject != 0) {
						nativeRelease(mNativeObject);
						mNativeObject = 0;
					}
				}
			}
		});
	}

	/**
	 * Turns frames per second into the draw thread's period in milliseconds, e.g. 30 gives 33 and
	 * 45 gives 22 by integer division.
	 */
	public void setFrameRate(int frameRate) {
		// FPSが小さすぎる場合はミニマムに設定しなおし
		if(frameRate < MIN_FPS)
		{
			mWaitTime	= 100;		// ミニマムは10fpsとする
		}
		// FPSが大きすぎる場合は最大値に設定しなおし
		else if(MAX_FPS < frameRate)
		{
			mWaitTime	= 16;		// 最大は60fpsとする
		}
		else	// 範囲内の時
		{
			// 描画周期（ミリ秒単位）をフレーム/秒から求め、mWaitTime に設定する
			mWaitTime	= (1000) / frameRate;
		}
	}

	// 可変フレームレートで描画するスレッドを作る
	private void createDrawThread() {
		// まだインスタンスか出来てなかったら生成して、スレッドを指定する
		if (mDrawEnable.get() && (mDrawIF != null) && mGLInitEnd && (mDrawThread == null)) {
			// Starting needs drawing enabled, a time source, a sized GL surface and no thread
			// already set; onResume, onSurfaceChanged, setLyricSyncDrawInterface and drawEnable
			// each call this, so the thread starts on whichever call completes the set.
			mDrawThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Whether the last pass found a change; save mode uses it to choose between an
					// idle sleep and frame pacing.
					boolean f = false;
					// The loop runs until mDrawThread no longer refers to this thread; that field
					// is the only stop signal, and the thread is never interrupted.
					while (mDrawThread == Thread.currentThread()) {
						long st = System.nanoTime();
						{
							boolean dirty = false;
							// Taken so that the handle cannot be released between the check and
							// the native calls.
							synchronized(LyricSyncView.this) {
								if ((mDrawIF != null) && (mNativeObject != 0)) {
									long draw_time = mDrawIF.getRenderTime(LyricSyncView.this);
									// True only when the new time changes what is shown, so
									// unchanged frames are not redrawn.
									dirty = nativeSetLyricSyncRenderTime(mNativeObject, draw_time);
									if (dirty) {
										LyricSyncView.this.requestRender();
									}
								}
							}
							f = dirty;
						}
						long end = System.nanoTime();
						try {
							// In save mode a pass with no change sleeps a fixed 100 ms and skips
							// the frame pacing below.
							if (mSaveMode && !f) {
								Thread.sleep(100);
								continue;
							}
							// Nanoseconds are turned into milliseconds and subtracted from the
							// period, e.g. a 33 ms period with 5 ms of work sleeps 28 ms.
							long interval = mWaitTime - (end - st) / (1000 * 1000);
							if (0 < interval)
							{
								Thread.sleep(interval);
							}
							else
							{											// 所要時間が１フレーム分を超えてしまっている場合、譲ってやるしかない（休み時間０だとスリープに入らないので１つ渡す）
								Thread.sleep(1);
							}
						}
						catch (InterruptedException e)
						{
							// The interrupt is only printed, and the loop keeps running until
							// mDrawThread changes.
							e.printStackTrace();
						}
					}
				}
			});
			mDrawThread.setPriority(Thread.MIN_PRIORITY);			// 優先順位を最低にする
			mDrawThread.start();
		}
	}

	// スレッド破棄用の関数
	private void destroyDrawThread() {
		// Only clears the field; the running loop sees the change at its next check and exits, so
		// it may finish one more pass and sleep first.
		if (mDrawThread != null)
		{
			mDrawThread	= null;
		}
	}

	@Override
	public void onPause() {
		// Stops polling, then queues GL teardown; clearing mGLInitEnd there keeps createDrawThread
		// from restarting the thread until onSurfaceChanged runs again.
		destroyDrawThread();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (LyricSyncView.this) {
					if (mNativeObject != 0) {
						// GLInitされたときしか呼ばれないようにする
						mGLInitEnd = false;
						nativeGLTerm(mNativeObject);
					}
				}
			}
		});
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the draw thread only if the GL surface is still marked ready; otherwise
		// onSurfaceChanged starts it later.
		createDrawThread();
	}

	/** ルビの表示を設定する */
	public void setRubyVisible(boolean visible) {
		// Only a change is queued; the task reads the field when it runs, so it sends the latest
		// value.
		if (mRubyVisible != visible) {
			mRubyVisible = visible;
			// 描画スレッドに代入コマンドを送出
			queueEvent(new Runnable() {
				@Override
				public void run() {
					synchronized (LyricSyncView.this) {
						if (mNativeObject != 0) {
							nativeSetRubyVisible(mNativeObject, mRubyVisible);
						}
					}
				}
			});
		}
	}

	/** セーブモードを設定する
	 * trueにすると、描画内容に変化がない間は100ミリ秒ずつスリープする
	 */
	public void setSaveMode(boolean mode) {
		// The draw thread reads this on its next pass, so no restart is needed.
		mSaveMode = mode;
	}

	/** Fontファイルの指定をする */
	public void setFontFile(final String path) {
		// 描画スレッドに代入コマンドを送出
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized(LyricSyncView.this) {
					if (mNativeObject != 0) {
						// Clearing native data and resetting mBufLoaded makes the next onDrawFrame
						// send mBuf again with the new font.
						nativeClearLyricSyncData(mNativeObject);
						nativeSetFontPath(mNativeObject, path);
						mBufLoaded.set(false);
					}
				}
			}
		});
	}

	/** Fontファイルをアセットフォルダから読み込む指定をする */
	public void setFontAsset(final String fileName) {
		// 描画スレッドに代入コマンドを送出
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized(LyricSyncView.this) {
					if (mNativeObject != 0) {
						// Same order as setFontFile: clear, set the font, then mark the buffer for
						// upload.
						nativeClearLyricSyncData(mNativeObject);
						nativeSetFontAsset(mNativeObject, getContext(), fileName);
						mBufLoaded.set(false);
					}
				}
			}
		});
	}

	/** 描画時刻の供給元を指定する
	 * nullを指定すると描画スレッドを止める
	 */
	public void setLyricSyncDrawInterface(RenderTimeSource drawIF) {
		// Null stops the draw thread; a non-null source starts it if createDrawThread's other
		// conditions hold.
		mDrawIF	= drawIF;
		if (mDrawIF == null) {
			destroyDrawThread();
		} else {
			createDrawThread();
		}
	}

	// 何もしない
	public void setLogo(int resId)
	{

	}

	// 何もしない
	public void setLogoGravity(int gravity)
	{

	}

	/** LyricSyncデータ設定メソッド。バイト列から設定する。 */
	public void setLyricSyncData(byte[] buf, int Format) {
		// Only stored here; the upload to native code happens on the GL thread in onDrawFrame,
		// which requestRender triggers.
		mBuf				= buf;
		mFormat				= Format;
		mBufLoaded.set(false);
		// 直ちに描画要求を出す
		requestRender();
	}

	/** LyricSyncデータ設定メソッド。アプリ内ファイルから取得する。 */
	public void setLyricSyncDataInApp(String fileName)
	{
		byte[] buf = null;
		try {
			FileInputStream fis = getContext().openFileInput(fileName);

			buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
		}
		catch (IOException e)
		{
			Log.e("LyricSyncView", "File Not Found.");
			return;
		}

		// The format comes from the extension; any other extension logs an error and the data is
		// dropped.
		if(fileName.endsWith(".fme"))
		{
			setLyricSyncData(buf, LYRICSYNC_DATA_FORMAT_TYPE_FME);
		}
		else if(fileName.endsWith(".fmex"))
		{
			setLyricSyncData(buf, LYRICSYNC_DATA_FORMAT_TYPE_FMEX);
		}
		else
		{
			Log.e("LyricSyncView", "Not LyricSyncData");
		}
	}


	/** 歌詞データをファイルパスから読み込む */
	public void setLyricSyncData(final String fileName)
	{
		byte[] buf = null;
		try {
			FileInputStream fis = new FileInputStream(fileName);

			buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
		}
		catch (IOException e)
		{
			Log.e("LyricSyncView", "File Not Found.");
			return;
		}

		// Same extension rule as setLyricSyncDataInApp, for a file path.
		if(fileName.endsWith(".fme"))
		{
			setLyricSyncData(buf, LYRICSYNC_DATA_FORMAT_TYPE_FME);
		}
		else if(fileName.endsWith(".fmex"))
		{
			setLyricSyncData(buf, LYRICSYNC_DATA_FORMAT_TYPE_FMEX);
		}
		else
		{
			Log.e("LyricSyncView", "Not LyricSyncData");
		}
	}

	/** LyricSyncデータ設定メソッド。アセットフォルダから取得する。
	 * @param Asset アセット内のファイル名を相対パスで指定する
	*/
	public void setLyricSyncAssetData(String Asset)
	{
		AssetManager asmg = getContext().getAssets();

		byte[] buf = null;
		try {
			InputStream is = asmg.open(Asset);

			buf = new byte[is.available()];
			is.read(buf);
			is.close();
		}
		catch (IOException e)
		{
			Log.e("LyricSyncView", "File Not Found.");
			return;
		}

		// Only .fme and .fmex are used; any other name is dropped without a log entry.
		if(Asset.endsWith(".fme"))
		{
			setLyricSyncData(buf, LYRICSYNC_DATA_FORMAT_TYPE_FME);
		}
		else if(Asset.endsWith(".fmex"))
		{
			setLyricSyncData(buf, LYRICSYNC_DATA_FORMAT_TYPE_FMEX);
		}
	}

	/** 歌詞データを解放する. */
	public void clearLyricSyncData() {
		Log.d("LyricSyncView", "clearLyricSyncData");
		// Clearing mBuf keeps onDrawFrame from sending the old data again; native data is cleared
		// on the GL thread.
		mBuf = null;
		mBufLoaded.set(false);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized(LyricSyncView.this) {
					if (mNativeObject != 0) {
						nativeClearLyricSyncData(mNativeObject);
					}
				}
			}
		});
	}

	/** 描画を許可する */
	public void drawEnable() {
		// The flag is set before createDrawThread checks it.
		mDrawEnable.set(true);
		createDrawThread();
	}

	/** 描画を禁止する */
	public void drawDisable() {
		// Clearing the flag also keeps later createDrawThread calls from starting a thread.
		mDrawEnable.set(false);
		destroyDrawThread();
	}

	/** 歌詞の総再生時間を取得する。ネイティブオブジェクトがない場合は0を返す。 */
	public long getLyricSyncDuration() {
		// Runs on the caller's thread under the view's lock, so it is serialised with release.
		long ret = 0;

		synchronized(LyricSyncView.this)
		{
			if (mNativeObject != 0) {
				ret = nativeGetLyricSyncDuration(mNativeObject);
			}
		}
		return ret;
	}


	/** 歌詞最初のテロップのタイミングを取得する。ネイティブオブジェクトがない場合は-1を返す。 */
	public long getFirstTelopTiming() {
		// Returns -1 without a native object, unlike getLyricSyncDuration's 0.
		long ret = -1;

		synchronized(LyricSyncView.this)
		{
			if (mNativeObject != 0) {
				ret = nativeGetFirstTelopTiming(mNativeObject);
			}
		}

		return ret;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		synchronized(LyricSyncView.this) {
			if (mNativeObject != 0) {
				// Runs on each surface creation, including after onPause tore GL state down.
				nativeGLInit(mNativeObject);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		synchronized(LyricSyncView.this) {
			if (mNativeObject != 0) {
				nativeGLResize(mNativeObject, w, h);
				// GL counts as ready only once a size is set, and the draw thread is started from
				// here at that point.
				mGLInitEnd = true;
				createDrawThread();
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized(LyricSyncView.this) {
			if (mNativeObject != 0) {
				// 歌詞バイトデータの設定
				if ((mBuf != null) && !mBufLoaded.get()) {
					nativeSetLyricSyncData(mNativeObject, mBuf, mFormat);
					mBufLoaded.set(true);
					if (mDrawIF != null) {
						// 歌詞設定直後の最初だけ setLyricSyncRenderTime の呼び出しが必要
						long render_time = mDrawIF.getRenderTime(LyricSyncView.this);
						nativeSetLyricSyncRenderTime(mNativeObject, render_time);
					}
				}

				// 歌詞の描画
				nativeRenderLyricSync(mNativeObject);
			}
		}
    }

	// サスペンド、レジューム周り
	@Override
	public Parcelable onSaveInstanceState()
	{
		// Frame rate and save mode are not saved.
		Bundle bundle = new Bundle();

		boolean de = mDrawEnable.get();
		bundle.putBoolean(DRAW_ENABLE, de);
		bundle.putBoolean(RUBY_VISIBLE, mRubyVisible);
		bundle.putParcelable(INNER_STATE, super.onSaveInstanceState());

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if(state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;

			boolean de = bundle.getBoolean(DRAW_ENABLE, false);
			// Set directly, so no thread starts here; the next onResume or onSurfaceChanged picks
			// it up.
			mDrawEnable.set(de);

			// A missing key gives false, which hides ruby.
			setRubyVisible(bundle.getBoolean(RUBY_VISIBLE, false));

			super.onRestoreInstanceState(bundle.getParcelable(INNER_STATE));
		}
		else
		{
			super.onRestoreInstanceState(state);
		}
	}

    /**
     * Passed with the buffer to native code; the loaders choose them from the .fme or .fmex
     * extension.
     */
    public static final int LYRICSYNC_DATA_FORMAT_TYPE_FME  = 0;  ///< 歌詞データフォーマット fme
    public static final int LYRICSYNC_DATA_FORMAT_TYPE_FMEX = 1;  ///< 歌詞データフォーマット fmex

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// ここから先はJNIインターフェース用の関数
	//////////////////////////////////////////////////////////////////////////////////////////////////////

    private native long		nativeInit();
    /**
     * release calls this once on the GL thread and then zeroes the handle.
     */
    private native void 	nativeRelease(long object);

    /** OpenGLESの初期化をする */
    private native void		nativeGLInit(long object);

    /** 幅高さの再設定をする */
    private native void		nativeGLResize(long object, int w, int h);

    /** OpenGLESの終了処理をする */
    private native void		nativeGLTerm(long object);

    /** 歌詞描画をする */
    private native void		nativeRenderLyricSync(long object);

    /**  Fontファイルをアセットフォルダから読み込む指定をする
     * @param context コンテキスト
     * @param str アセット内のFontファイル名
     */
    private native void 	nativeSetFontAsset(long object, Context context, String str);

    /**  Fontファイルをファイルパスから読み込む指定をする
     * @param str Fontファイルのパス
     */
    private native void 	nativeSetFontPath(long object, String str);

    /**
     * 歌詞データを設定する
     * @param buf テキストLyricSyncデータ（fme or fmex)
     * @param format テキストLyricSyncデータの形式
     */
    private native boolean	nativeSetLyricSyncData(long object, final byte [] buf, int format);

    /**
     * 歌詞データの全破棄をする
     */
    private native void	nativeClearLyricSyncData(long object);

    /**
     * 歌詞タイマータイミングを設定する
     * @param timer 同期した歌詞のタイマー値
     * @return 前回の値から変更があったかどうか true:変化あり false:変化なし
     */
    private native boolean	nativeSetLyricSyncRenderTime(long object, long timer);

    /**
     * 歌詞の総再生時間を取得する
     */
    private native long		nativeGetLyricSyncDuration(long object);

    /**
     * 歌詞の最初のタイミング時間を取得する
     */
    private native long		nativeGetFirstTelopTiming(long object);

    /** ruby visibility を指定する */
    private native void 	nativeSetRubyVisible(long object, boolean visibility);
}
