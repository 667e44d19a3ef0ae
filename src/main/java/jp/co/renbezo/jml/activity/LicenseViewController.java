/*
 * Drives the license start screen. It binds the views, cycles a character animation, and picks the
 * main message plus either a progress bar or the agree button from the load and network state. The
 * activity supplies network, license-required and animation helpers, and receives hideAll when the
 * terms link is tapped. bind must run before show or hide, since both touch rootView; after
 * release, bind is needed again.
 */
package jp.co.renbezo.jml.activity;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.data.TextStyle;
import jp.co.renbezo.jml.util.ResourceUtil;
import jp.co.renbezo.jml.view.AnimationImageView;
import jp.co.renbezo.jml.view.LinkTextView;

class LicenseViewController implements AnimationImageView.OnAnimationSettingListener, LinkTextView.OnLinkTextSettingListener {
	/**
	 * Six animation frames, the first picture alternating with each of the other three; at the 500
	 * ms interval from onGetAnimationInterval one full cycle takes 3 seconds.
	 */
	private final Drawable[] charaDrawables = {
		ResourceUtil.getDrawable(R.drawable.parts_start_chara01),
		ResourceUtil.getDrawable(R.drawable.parts_start_chara02),
		ResourceUtil.getDrawable(R.drawable.parts_start_chara01),
		ResourceUtil.getDrawable(R.drawable.parts_start_chara03),
		ResourceUtil.getDrawable(R.drawable.parts_start_chara01),
		ResourceUtil.getDrawable(R.drawable.parts_start_chara04)
	};

	private final AppLicenseFragmentActivity activity;

	private AnimationImageView.Animation animation = null;
	private View rootView = null;
	private TextView messageView = null;
	private LinearLayout agreeLayout = null;

	private boolean shown = false;

	public LicenseViewController(AppLicenseFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public TextStyle onGetLinkDrawState() {
		// Stays null when the style builder throws IllegalArgumentException, which is only logged,
		// so the listener then gets no style.
		TextStyle rv = null;
		try {
			TextStyle.TextStyleBuilder builder = new TextStyle.TextStyleBuilder(ResourceUtil.getDimension(R.dimen.license_message_link_font_size));
			rv = new TextStyle(builder.setTypeface(Typeface.DEFAULT_BOLD)
					.setColor(ResourceUtil.getColor(R.color.license_message_link))
					.setBold(false));
		} catch (IllegalArgumentException e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
		}
		return rv;
	}

	@Override
	public void onSetAnimation(AnimationImageView.Animation animation) {
		this.animation = animation;
	}

	@Override
	public Drawable[] onGetAnimationDrawables() {
		return charaDrawables;
	}

	@Override
	public int onGetAnimationInterval() {
		return 500;
	}

	public void bind(View rootView) {
		this.rootView = rootView;

		// Hides the root first so a freshly bound screen starts invisible with shown reset, and a
		// later show(true) animates it in.
		hide();

		if (this.rootView != null) {
			AnimationImageView imageView = (AnimationImageView) this.rootView.findViewById(R.id.license_main_image);
			if (imageView != null) {
				imageView.setOnAnimationSettingListener(this);
			}
			messageView = (TextView) this.rootView.findViewById(R.id.license_main_message);

			LinkTextView linkView = (LinkTextView) this.rootView.findViewById(R.id.license_message);
			if (linkView != null) {
				linkView.setOnLinkTextSettingListener(this);
				// Tapping the text 利用規約 inside the message hides every panel through the activity.
				linkView.setLink("利用規約", new LinkTextView.Link() {
					@Override
					public void link() {
						/* パネル非表示にする */
						activity.hideAll();
					}
				});
			}

			agreeLayout = (LinearLayout) this.rootView.findViewById(R.id.license_agree);
		}

		// The agree button is registered with the activity even when rootView was null.
		activity.findAndBind(R.id.btn_license_agree);
	}

	/**
	 * Picks the message first and the button state second. The network error text wins only when
	 * offline is set and the network is truly unavailable. Example: loaded true, offline true,
	 * network available gives the first or update message, yet the agree button stays hidden
	 * behind the progress bar, because the button branch needs offline false.
	 */
	public void updateMessage(boolean loaded, boolean offline) {
		String message;

		if (loaded) {
			if (offline && !activity.isNetworkAvailable()) {
				// オフライン時はネットワークエラー
				message = ResourceUtil.getString(R.string.license_main_message_network_error);
			} else if (activity.isLicenseRequired()) {
				// 未オプトイン
				message = ResourceUtil.getString(R.string.license_main_message_first);
			} else {
				// オプトイン済み
				message = ResourceUtil.getString(R.string.license_main_message_update);
			}
		} else {
			if (offline && !activity.isNetworkAvailable()) {
				message = ResourceUtil.getString(R.string.license_main_message_network_error);
			} else {
				message = ResourceUtil.getString(R.string.license_main_message_loading);
			}
		}

		setMessage(message);

		// The agree button appears only when all three conditions hold; every other combination
		// shows the progress bar and hides the button.
		if (loaded && offline == false && activity.isNetworkAvailable()) {
			// オンラインになったら読み込みを完了して同意ボタンを表示する
			if (agreeLayout != null) {
				View progressBar = agreeLayout.findViewById(R.id.progress_bar);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				Button agreeButton = (Button) agreeLayout.findViewById(R.id.btn_license_agree);
				if (agreeButton != null) {
					String message2 = null;
					// Users who still need to opt in get the first-agree label; users who already
					// opted in get the update-agree label.
					if (activity.isLicenseRequired()) {
						message2 = ResourceUtil.getString(R.string.license_first_agree);
					} else {
						message2 = ResourceUtil.getString(R.string.license_update_agree);
					}
					if (message2 != null) {
						agreeButton.setText(message2);
					}
					agreeButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// 読み込み中の状態にする
			if (agreeLayout != null) {
				View progressBar = agreeLayout.findViewById(R.id.progress_bar);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				View agreeButton = agreeLayout.findViewById(R.id.btn_license_agree);
				if (agreeButton != null) {
					agreeButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Only the first call after a hide makes the root visible and animates it; further calls do
	 * nothing until hide resets shown.
	 */
	public void show(boolean animate) {
		if (shown == false) {
			rootView.setVisibility(View.VISIBLE);
			if (animate) {
				activity.animateView(rootView, 0);
			}
			shown = true;
		}
	}

	public void hide() {
		rootView.setVisibility(View.INVISIBLE);
		shown = false;
	}

	public void startAnimation() {
		if (animation != null) {
			animation.startAnimation();
		}
	}

	public void stopAnimation() {
		if (animation != null) {
			animation.stopAnimation();
		}
	}

	public void release() {
		animation = null;
		rootView = null;
		messageView = null;
		agreeLayout = null;
	}

	/**
	 * A null or empty message leaves the previous text in place.
	 */
	private void setMessage(String message) {
		if (messageView != null && message != null && !message.isEmpty()) {
			messageView.setText(message);
		}
	}
}
