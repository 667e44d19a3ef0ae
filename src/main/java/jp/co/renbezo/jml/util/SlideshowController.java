/*
 * Shows a background behind playback on two stacked ImageViews: setMode picks hidden, the bundled
 * default background, the picture embedded in the media file at imagePath, or a playlist
 * slideshow, and setActive and setImagePath re-run the matching branch. In the slideshow,
 * showFromPlaylist draws the first image into the primary view and posts slideTask on the Handler.
 * Each tick of slideTask moves the shown bitmap to the secondary view for an exit animation and
 * decodes the next file into the primary view with an enter animation, then posts itself again
 * after intervalMs. playlistIndex and the primary view's tag, which holds the shown path, carry
 * the position from tick to tick. The playlist list is locked on itself by setPlaylist,
 * showFromPlaylist and slideTask.
 */
package jp.co.renbezo.jml.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.LinkRecord;

/**
 * 2 枚の ImageView を使って、デフォルト背景・埋め込み画像・プレイリストの画像のスライドショーを表示する.
 */

public class SlideshowController {

	/**
	 * アニメーションプリセット
	 */
	public static class AnimationPreset {

		/**
		 * Matched against animationType by pickAnimation.
		 */
		private final int	id;
		private final String	name;
		/**
		 * スライドショー時の新しい画像のアニメーション
		 */
		private final int	enterAnimation;
		/**
		 * スライドショー時に古い画像を消すアニメーション
		 */
		private final int	exitAnimation;

		public AnimationPreset(int id, String name, int enterAnimation, int exitAnimation) {
			super();
			this.id = id;
			this.name = name;
			this.enterAnimation = enterAnimation;
			this.exitAnimation = exitAnimation;
		}
		public int getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public int getEnterAnimation() {
			return enterAnimation;
		}
		public int getExitAnimation() {
			return exitAnimation;
		}

	}

	private final Context				context;
	private final ImageView			secondaryView;
	private final ImageView			primaryView;
	/**
	 * The lock object for setPlaylist, showFromPlaylist and slideTask, so it is never reassigned;
	 * setPlaylist copies entries into it instead.
	 */
	private List<LinkRecord>			playlist						= new ArrayList<LinkRecord>();
	/**
	 * Last value passed to setMode; setActive(true) replays it.
	 */
	private int							mode							= 0;
	/**
	 * Only while true does showFromPlaylist post a timer and slideTask do any work.
	 */
	private boolean					active							= false;
	/**
	 * Set when showFromPlaylist posts the first timer and cleared by setActive(false) or by modes 0 and 1. While
	 * it is set, later timers are posted by slideTask itself.
	 */
	private boolean					scheduled						= false;
	/**
	 * true のときは alphaFull、false のときは alphaDim を適用する
	 */
	private boolean					dimmed							= false;
	/**
	 * Path of the media file whose embedded picture is used in modes 2 and 3; the first non-null
	 * value is stored without redrawing.
	 */
	private String						imagePath						= null;
	/**
	 * Bitmap decoded for primaryView; most writers recycle the old one first, while slideTask
	 * hands it to currentBitmap instead.
	 */
	private Bitmap						pendingBitmap;
	/**
	 * Previous primary image, shown on secondaryView during the exit animation and recycled on the
	 * next tick unless it is the same object as pendingBitmap.
	 */
	private Bitmap						currentBitmap;
	public static final List<AnimationPreset>	presets;

	/**
	 * Zero or less stops any further timer from being posted.
	 */
	private int							intervalMs						= 10000;
	private int							slideshowMode					= 1;
	/**
	 * Both alphas start at 255, so nothing is dimmed until a caller sets them.
	 */
	private int							alphaFull						= 255;
	private int							alphaDim						= 255;
	// -2のときはアニメーション無し、-1のときはランダム、それ以外はIDが一致するアニメーション(無ければ先頭)で表示
	private int							animationType					= -1;
	private boolean					shuffle							= false;
	/**
	 * -1 means no image has been chosen yet; in shuffle mode this makes showFromPlaylist pick a
	 * random start.
	 */
	private int							playlistIndex					= -1;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the controller, so
	 * slideTask runs on that thread.
	 */
	private Handler					handler							= new Handler();

	static {
		// Ids run 0 to 7 in list order, and two presets share the same animations.
		List<AnimationPreset> list = new ArrayList<AnimationPreset>();
		list.add(new AnimationPreset(0, "テスト１", R.anim.enter_above, R.anim.exit_bottom));
		list.add(new AnimationPreset(1, "テスト２", R.anim.enter_bottom, R.anim.exit_above));
		list.add(new AnimationPreset(2, "テスト３", R.anim.karap_zoomin, R.anim.karap_zoomout));
		list.add(new AnimationPreset(3, "テスト４", R.anim.karap_zoomin, R.anim.karap_hyperspace_out));
		list.add(new AnimationPreset(4, "テスト５", R.anim.karap_zoomin, R.anim.karap_slide_left));
		list.add(new AnimationPreset(5, "テスト６", R.anim.karap_zoomin, R.anim.karap_slide_right));
		list.add(new AnimationPreset(6, "テスト７", R.anim.karap_zoomin, R.anim.karap_push_up_out));
		list.add(new AnimationPreset(7, "テスト８", R.anim.karap_zoomin, R.anim.karap_hyperspace_out));
		presets = Collections.unmodifiableList(list);
	}

	public SlideshowController (Context context, ImageView primary, ImageView secondary) {
		super();
		this.context = context;
		secondaryView = secondary;
		primaryView = primary;
	}

	/**
	 * Views drop their drawables before the bitmaps they show are recycled, so neither view is
	 * left holding a recycled bitmap.
	 */
	public void release () {
		if (primaryView != null) {
			primaryView.setImageDrawable(null);
		}
		if (secondaryView != null) {
			secondaryView.setImageDrawable(null);
		}
		if (pendingBitmap != null) {
			pendingBitmap.recycle();
		}
		if (currentBitmap != null) {
			currentBitmap.recycle();
		}
		if (handler != null) {
			// Must run before slideTask is nulled, because removeCallbacks needs the same Runnable
			// reference that was posted.
			handler.removeCallbacks(slideTask);
		}
		if (slideTask != null) {
			slideTask = null;
		}
	}

	/**
	 * Copying under the lock means a running slideTask sees either the old contents or the new
	 * ones. playlistIndex is kept and nothing is redrawn here.
	 */
	public void setPlaylist (List<LinkRecord> list) {
		synchronized (playlist) {
			playlist.clear();
			playlist.addAll(list);
		}
	}

	/**
	 * Only a change does anything. Turning on replays setMode, which can start the timer. Turning
	 * off clears scheduled so a later activation may post a new timer, and a tick still pending
	 * returns at its active check.
	 */
	public void setActive (boolean active) {
		if (this.active != active) {
			this.active = active;
			if (active) {
				setMode(mode);
			} else {
				scheduled = false;
			}
		}
	}

	/**
	 * @param dim true のときは alphaFull、false のときは alphaDim を適用する
	 */
	public void setDimmed (boolean dim) {
		// Unlike the alpha setters, this applies at once.
		dimmed = dim;
		applyAlpha();
	}

	/**
	 * A timer already pending keeps its old delay; the new value is used from the next posting.
	 */
	public void setIntervalMs (int ms) {
		intervalMs = ms;
	}

	/**
	 * @param slideshowType 1のときはプレイリストの画像を優先、それ以外は imagePath の埋め込み画像を優先
	 */
	public void setSlideshowMode (int slideshowType) {
		slideshowMode = slideshowType;
	}
	/**
	 * Not shown until the next applyAlpha, such as from setDimmed, a mode change or a new image.
	 */
	public void setAlphaFull (int alpha) {
		alphaFull = alpha;
	}
	public void setAlphaDim (int alpha) {
		alphaDim = alpha;
	}

	/**
	 * @param animationType -2のときはアニメーション無し.-1のときはランダム.それ以外はIDが一致するアニメーション(無ければ先頭)で表示
	 */
	public void setAnimationType (int animationType) {
		this.animationType = animationType;
	}
	public void setShuffle (boolean shuffle) {
		this.shuffle = shuffle;
	}

	/**
	 * Null and unchanged paths are ignored. A changed path redraws only in mode 2, and in mode 3
	 * when slideshowMode is not 1. In that mode 3 case an embedded picture replaces the slideshow
	 * and cancels the timer; with no picture, slideTask is posted at once to show the playlist.
	 */
	public void setImagePath (String path) {
		if (path != null) {
			if (imagePath == null || !path.equals(imagePath)) {
				// 初回の設定では表示を切り替えない
				if (imagePath == null) {
					imagePath = path;
					return;
				}
				imagePath = path;
				if (2 == mode) {
					primaryView.setImageDrawable(null);
					if (pendingBitmap != null) {
						pendingBitmap.recycle();
					}
					pendingBitmap = loadEmbeddedArt(path);
					if (pendingBitmap == null) {
						showPlaceholder();
					} else {
						primaryView.setVisibility(View.VISIBLE);
						primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						primaryView.setImageBitmap(pendingBitmap);
						applyAlpha();
					}
				} else if (3 == mode && slideshowMode != 1) {
					if (slideshowMode == 1) {
						handler.removeCallbacks(slideTask);
						// 画像が更新されたときはすぐに反映する
						handler.post(slideTask);
					} else {
						primaryView.setImageDrawable(null);
						if (pendingBitmap != null) {
							pendingBitmap.recycle();
						}
						pendingBitmap = loadEmbeddedArt(path);
						if (pendingBitmap == null) {
							// 埋め込み画像が無いときはプレイリストから表示
							handler.removeCallbacks(slideTask);
							handler.post(slideTask);
						} else {
							handler.removeCallbacks(slideTask);
							primaryView.setVisibility(View.VISIBLE);
							primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							primaryView.setImageBitmap(pendingBitmap);
							applyAlpha();
						}
					}
				}
			}
		}
	}

	/**
	 * Both views get the same alpha. For example, mode 3 with dimmed false and alphaDim 128 gives
	 * 128, while modes 0 and 1 get 255.
	 */
	private void applyAlpha () {
		int alpha;
		if (3 == mode || 2 == mode) {
			alpha = dimmed ? alphaFull : alphaDim;
		} else {
			// デフォルトの値
			alpha = 255;
		}
		secondaryView.setAlpha(alpha);
		primaryView.setAlpha(alpha);
	}

	/**
	 * 
	 * @param m 0のときは非表示.1のときはデフォルト背景の表示.2のときは imagePath の埋め込み画像の表示.3のときはスライドショーの開始
	 */
	public void setMode (int m) {
		// Each branch stores its bitmap in pendingBitmap after recycling the old one, and modes 0
		// and 1 also cancel the timer.
		mode = m;
		if (m == 0) {
			secondaryView.setVisibility(View.GONE);
			primaryView.setVisibility(View.GONE);
			// スライドショーの停止
			handler.removeCallbacks(slideTask);
			scheduled = false;
		} else if (1 == m) {
			showPlaceholder();
			// スライドショーの停止
			handler.removeCallbacks(slideTask);
			scheduled = false;
		} else if (2 == m) {
			primaryView.setImageDrawable(null);
			if (pendingBitmap != null) {
				pendingBitmap.recycle();
			}
			if (imagePath == null) {
				pendingBitmap = null;
			} else {
				pendingBitmap = loadEmbeddedArt(imagePath);
			}

			if (pendingBitmap == null) {
				showPlaceholder();
			} else {
				primaryView.setVisibility(View.VISIBLE);
				primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				primaryView.setImageBitmap(pendingBitmap);
				applyAlpha();
			}
		} else if (3 == m) {
			// With slideshowMode 1 the order is playlist, then embedded picture, then default
			// background; otherwise it is embedded picture, then playlist, then default
			// background.
			if (slideshowMode == 1) {
				if (!showFromPlaylist()) {
					if (imagePath == null) {
						showPlaceholder();
					} else {
						primaryView.setImageDrawable(null);
						if (pendingBitmap != null) {
							pendingBitmap.recycle();
						}
						pendingBitmap = loadEmbeddedArt(imagePath);
						if (pendingBitmap == null) {
							showPlaceholder();
						} else {
							// Cancels a pending tick so the slideshow does not replace the
							// embedded picture.
							handler.removeCallbacks(slideTask);
							primaryView.setVisibility(View.VISIBLE);
							primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							primaryView.setImageBitmap(pendingBitmap);
							applyAlpha();
						}
					}
				}
			} else {
				if (imagePath == null) {
					if (!showFromPlaylist()) {
						showPlaceholder();
					}
				} else {
					primaryView.setImageDrawable(null);
					if (pendingBitmap != null) {
						pendingBitmap.recycle();
					}
					pendingBitmap = loadEmbeddedArt(imagePath);
					if (pendingBitmap == null) {
						if (!showFromPlaylist()) {
							showPlaceholder();
						}
					} else {
						handler.removeCallbacks(slideTask);
						primaryView.setVisibility(View.VISIBLE);
						primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						primaryView.setImageBitmap(pendingBitmap);
						applyAlpha();
					}
				}
			}
		}
	}

	// デフォルトの背景画像を表示する
	private void showPlaceholder () {
		primaryView.setImageDrawable(null);
		if (pendingBitmap != null) {
			pendingBitmap.recycle();
		}
		// Height is passed before width, at the view's current size.
		pendingBitmap = BitmapUtils.decodeResourceScaled(context, R.drawable.a_bg_lyricsync, primaryView.getHeight(), primaryView.getWidth());
		secondaryView.setVisibility(View.GONE);
		primaryView.setVisibility(View.VISIBLE);
		primaryView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// applyAlpha below replaces this 255 with the dim value in modes 2 and 3.
		primaryView.setAlpha(255);
		primaryView.setImageBitmap(pendingBitmap);

		applyAlpha();
	}

	/**
	 * Returns false only for an empty playlist, so callers fall back to other images. One entry is
	 * shown still, with no timer and no file check. Two or more entries pick a start file, show it
	 * without animation, put its path in the tag for slideTask and post the first tick.
	 */
	private boolean showFromPlaylist () {
		synchronized (playlist) {
			if (playlist == null || playlist.size() == 0) {
				return false;
			} else if (1 == playlist.size()) {
				// 1枚だけのときは切り替えずに表示する
				secondaryView.setVisibility(View.GONE);
				primaryView.setImageDrawable(null);
				if (pendingBitmap != null) {
					pendingBitmap.recycle();
				}
				pendingBitmap = BitmapUtils.decodeFileScaled(context,
								playlist.get(0).getPath(),
								primaryView.getHeight(), primaryView.getWidth());
				primaryView.setVisibility(View.VISIBLE);
				primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				primaryView.setImageBitmap(pendingBitmap);
				applyAlpha();
				return true;
			} else {
				secondaryView.setVisibility(View.VISIBLE);
				secondaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				primaryView.setVisibility(View.VISIBLE);
				primaryView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				applyAlpha();
				String path = null;

				// ファイルが存在しない場合は次に進む
				if (!shuffle || playlistIndex >= 0) {
					if (playlistIndex < 0 || playlist.size() <= playlistIndex) {
						playlistIndex = 0;
					}
					for (int offset = 0; offset < playlist.size(); ++offset) {
						int index = (playlistIndex + offset) % playlist.size();
						LinkRecord link = playlist.get(index);
						File file = new File(link.getPath());
						if (file != null && file.isFile()) {
							path = link.getPath();
							playlistIndex = index;
							break;
						}
					}
				} else if (playlistIndex < 0) {
					List<Integer> indices = new ArrayList<Integer>(playlist.size());
					for (int i = 0; i < playlist.size(); ++i) {
						indices.add(i);
					}
					// 毎回、表示順をリセットする
					Collections.shuffle(indices);
					for (int i = 0; i < indices.size(); ++i) {
						int index = indices.get(i);
						LinkRecord link = playlist.get(index);
						if (new File(link.getPath()).isFile()) {
							path = link.getPath();
							playlistIndex = index;
							break;
						}
					}
				} else {
					// Shuffle with a start keeps it while its file still exists; otherwise it
					// picks again at random.
					LinkRecord link = playlist.get(playlistIndex);
					if (!new File(link.getPath()).isFile()) {
						List<Integer> indices = new ArrayList<Integer>(playlist.size());
						for (int i = 0; i < playlist.size(); ++i) {
							indices.add(i);
						}
						// 毎回、表示順をリセットする
						Collections.shuffle(indices);
						for (int i = 0; i < indices.size(); ++i) {
							int index = indices.get(i);
							link = playlist.get(index);
							if (new File(link.getPath()).isFile()) {
								path = link.getPath();
								playlistIndex = index;
								break;
							}
						}
					} else {
						path = link.getPath();
					}
				}

				// With no file found, the image and timer are cleared, but true is still returned
				// so the caller does not show the default background.
				if (path == null) {
					primaryView.setImageDrawable(null);
					pendingBitmap = null;
					handler.removeCallbacks(slideTask);
				} else {
					pendingBitmap = BitmapUtils.decodeFileScaled(context,
									path,
									primaryView.getHeight(), primaryView.getWidth());
					primaryView.setImageBitmap(pendingBitmap);
					primaryView.setTag(path);
					// scheduled stops repeated setMode(3) calls from restarting the interval;
					// after the first post, slideTask reposts itself.
					if (!scheduled) {
						handler.removeCallbacks(slideTask);
						if (active && intervalMs > 0) {
							scheduled = true;
							handler.postDelayed(slideTask, intervalMs);
						}
					}
				}
				return true;
			}
		}
	}

	/**
	 * ファイルに埋め込まれた画像を読み込む
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private Bitmap loadEmbeddedArt (String path) {
		// Returns null on an older SDK, for a missing or unreadable file, for a file with no
		// picture, or when the retriever throws a RuntimeException; callers read null as no
		// picture.
		if (Build.VERSION_CODES.GINGERBREAD_MR1 <= AndroidUtil.getSdkVersion()) {
			File file = new File(path);
			if (file.exists() && file.canRead()) {
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					mmr.setDataSource(file.getPath());
					byte[] data = mmr.getEmbeddedPicture();
					if (data != null && data.length != 0) {
						return BitmapUtils.decodeByteArrayScaled(context, data, 0, data.length, primaryView.getHeight(), primaryView.getWidth());
					}
				} catch (RuntimeException e) {
				}
			}
		}
		return null;
	}

	// ================================================
	// スライドショーのタイマー処理
	// ================================================

	private Runnable	slideTask	= new Runnable() {

									// A tick does nothing unless active and in mode 3, and shows
									// the default background if the playlist is empty. Otherwise
									// it animates the old image out on secondaryView, picks the
									// next file, animates it in on primaryView and reposts itself.
									@Override
									public void run () {
										synchronized (playlist) {
											if (!active || 3 != mode) {
												return;
											}
											if (playlist == null || playlist.size() == 0) {
												showPlaceholder();
												return;
											}

											AnimationPreset preset = pickAnimation(animationType);

											if (preset != null) {
												// 現在の画像を背面のビューに移して退場アニメーション
												secondaryView.setImageDrawable(null);
												// After a tick that kept the same image,
												// currentBitmap and pendingBitmap are one object
												// still shown on primaryView, so it must not be
												// recycled.
												if (currentBitmap != null && currentBitmap != pendingBitmap) {
													currentBitmap.recycle();
												}
												currentBitmap = pendingBitmap;
												secondaryView.setImageBitmap(currentBitmap);

												Animation anim = AnimationUtils.loadAnimation(context, preset.getExitAnimation());
												anim.setDuration(2000);
												secondaryView.startAnimation(anim);
											}

											// Starting from the shown path means that if no other
											// existing file is found, path stays equal to the tag
											// and the image is left as is.
											String path = (String) primaryView.getTag();

											// 次に表示する画像を選ぶ
											if (!shuffle) {
												for (int offset = 0; offset < playlist.size(); ++offset) {
													// Starts one past the current index. With size 3 and
													// index 2 it checks 0, 1 and then 2; if only file 2
													// exists, the same path comes back and nothing is
													// redrawn.
													int index = (playlistIndex + 1 + offset) % playlist.size();
													LinkRecord link = playlist.get(index);
													if (new File(link.getPath()).isFile()) {
														path = link.getPath();
														playlistIndex = index;
														break;
													}
												}
											} else {
												List<Integer> indices = new ArrayList<Integer>(playlist.size());
												for (int i = 0; i < playlist.size(); ++i) {
													indices.add(i);
												}
												Collections.shuffle(indices);
												for (int i = 0; i < indices.size(); ++i) {
													int index = indices.get(i);
													LinkRecord link = playlist.get(index);
													if (new File(link.getPath()).isFile()) {
														String newPath = link.getPath();
														playlistIndex = index;
														// 表示中と同じ画像は選ばない
														if (!newPath.equals(primaryView.getTag())) {
															path = newPath;
															break;
														}
													}
												}
											}

											// A new bitmap is decoded and animated in only when
											// the chosen path differs from the tag.
											if (path == null || !path.equals(primaryView.getTag())) {
												pendingBitmap = BitmapUtils.decodeFileScaled(context,
																path,
																primaryView.getHeight(), primaryView.getWidth());
												primaryView.setImageBitmap(pendingBitmap);
												primaryView.setTag(path);

												if (preset != null) {
													Animation anim = AnimationUtils.loadAnimation(context, preset.getEnterAnimation());
													anim.setDuration(2000);
													primaryView.startAnimation(anim);
												}
											}
											handler.removeCallbacks(slideTask);
											// 2枚以上あるときだけ次の切り替えを予約する
											if (intervalMs > 0 && 1 < playlist.size()) {
												handler.postDelayed(slideTask, intervalMs);
											}
										}
									}
								};

	/**
	 * -2のときは null、-1のときはランダム、それ以外はIDが一致するプリセット(無ければ先頭)を返す
	 */
	private AnimationPreset pickAnimation (int animationType) {
		if (animationType == -2) {
			return null;
		} else if (animationType == -1) {
			// A new Random is made on each call, so any preset, including the one just used, can
			// be drawn.
			Random random = new Random();
			return presets.get(random.nextInt(presets.size()));
		} else {
			for (AnimationPreset preset : presets) {
				if (preset.getId() == animationType) {
					return preset;
				}
			}
			// For example, animationType 99 matches no id and gets the first preset.
			return presets.get(0);
		}
	}

}
