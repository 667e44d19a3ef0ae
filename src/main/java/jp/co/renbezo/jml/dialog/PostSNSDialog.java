/*
 * A share dialog that pre-fills a post built from a song's title, artist, album and id, and sends
 * it to Twitter with an optional attached image. The same instance is the listener for text edits,
 * clicks and account changes. The text length and the signed-in Twitter id decide whether Post is
 * enabled. The chosen image's id and path are kept in the fragment arguments and only shown when
 * onCreateView runs again. A second path hands the same text, and the image as a MediaStore URI,
 * to ShareDialog.
 */
package jp.co.renbezo.jml.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.activity.MainTabActivity;
import jp.co.renbezo.jml.data.AppPreferences;
import jp.co.renbezo.jml.dialog.MessageDialogFragment.MessageDialogListener;
import jp.co.renbezo.jml.fragment.BaseScreenFragment;
import jp.co.renbezo.jml.fragment.ImageSelectFragment;
import jp.co.renbezo.jml.fragment.ImageSelectFragment.OnImageSelectedListener;
import jp.co.renbezo.jml.sns.TwitterHelper;
import jp.co.renbezo.jml.sns.TwitterHelper.ResultCallback;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

public class PostSNSDialog extends DialogFragment implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MainTabActivity.UserIdListener {

	private TextView wordCountView;
	private EditText tweetEdit;
	private TextView accountView;
	private ViewGroup twitterLayout;
	private Button postButton;
	private ImageButton keyboardButton;
	private ImageButton addPictureButton;
	private ImageView attachedImage;
	/**
	 * Set by onTextChanged and read by updatePostButton, so Post stays disabled while the edit box
	 * is empty.
	 */
	private boolean textEmpty = false;

	/**
	 * Written by the root layout's onMeasure and read by the keyboard switch button to decide
	 * whether to hide or show the soft keyboard.
	 */
	private boolean keyboardVisible = false;

	/**
	 * Reason 1, 2 and 3 pick the like, cry and recommend templates, and any other value uses the
	 * normal one. Image keys are not set here, so onCreateView first reads image_id as 0 and
	 * image_path as null.
	 */
	public static PostSNSDialog newInstance(Activity act, int reason, String title, String artist, String album, long id) {
		PostSNSDialog dialog = new PostSNSDialog();

		Bundle args = new Bundle();
		
		final String format;
		switch(reason) {
		case 1: format = act.getString(R.string.sns_msg_like); break;
		case 2: format = act.getString(R.string.sns_msg_cry); break;
		case 3: format = act.getString(R.string.sns_msg_recommend); break;
		default: format = act.getString(R.string.sns_msg_normal); break;
		}
		
		// The template gets, in order, title, artist, album, id, the tweet URL and the two
		// hashtags joined by one space.
		final String message = String.format(
				format,
				title,
				artist,
				album,
				id,
				act.getString(R.string.url_tweet_jml),
				act.getString(R.string.other_app_hashtag) + " " + act.getString(R.string.other_nowplaying_hashtag)
		);
		args.putString("message", message);
		args.putString("title", title);
		args.putString("artist", artist);
		args.putString("album", album);
		args.putLong("lyric_id", id);
		dialog.setArguments(args);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is a LinearLayout that guesses keyboard state on each measure. With
		// SOFT_INPUT_ADJUST_RESIZE the window shrinks when the keyboard opens. For example, a 1920
		// px display measured at 1100 px differs by more than 100, so it counts as shown and the
		// switch icon goes to level 1.
		LinearLayout view = new LinearLayout(getActivity()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				int specHeight = MeasureSpec.getSize(heightMeasureSpec);
				
				Activity act = getActivity();
				if ( act != null ) {
					Display display = act.getWindowManager().getDefaultDisplay();
					int realHeight = display.getHeight();

					if ((realHeight - specHeight) > 100) {
						DebugLog.logVerbose("PostSNSDialog", "keyboard show");
						keyboardVisible = true;
						keyboardButton.getDrawable().setLevel(1);
					} else {
						DebugLog.logVerbose("PostSNSDialog", "keyboard hide");
						keyboardVisible = false;
						keyboardButton.getDrawable().setLevel(0);
					}
				}
			}
		};

		// Registered under a fixed key, and onDestroyView removes it with the same string, so the
		// two must match.
		FragmentActivity act = getActivity();
		if ( act instanceof MainTabActivity ) {
			MainTabActivity mainAct = (MainTabActivity)act;
			mainAct.addUserIdListener("jp.co.renbezo.jml.activity.PostSNSDialog", this);
		}


		View v = inflater.inflate(R.layout.dialog_snspost, container, false);

		wordCountView = (TextView)v.findViewById(R.id.textView_wordcount);
		tweetEdit = (EditText)v.findViewById(R.id.tweetArea);
		accountView = (TextView)v.findViewById(R.id.textView_twitter_account);
		v.findViewById(R.id.checkBox_twitter).setVisibility(View.GONE);
		twitterLayout = (ViewGroup)v.findViewById(R.id.linearLayout_twitter);
		postButton = (Button)v.findViewById(R.id.btn_post);
		TextView sendMenu = (TextView)v.findViewById(R.id.textView_post_other);
		keyboardButton = (ImageButton) v.findViewById(R.id.button_keyboard_switch);
		addPictureButton = (ImageButton) v.findViewById(R.id.button_add_picture);
		attachedImage = (ImageView) v.findViewById(R.id.imageView_attached_image);

		// The watcher is added before the text is set, so the setText below fires onTextChanged
		// and sets textEmpty, the Post button and the count.
		tweetEdit.addTextChangedListener(this);
		twitterLayout.setOnClickListener(this);
		v.findViewById(R.id.imageButton_close).setOnClickListener(this);
		keyboardButton.setOnClickListener(this);
		sendMenu.setOnClickListener(this);
		postButton.setOnClickListener(this);
		addPictureButton.setOnClickListener(this);
		attachedImage.setClickable(true);
		attachedImage.setOnClickListener(this);


		// 本文をセット
		tweetEdit.setText(getArguments().getString("message"));

		// 添付画像
		long imageId = getArguments().getLong("image_id");
		String imagePath = getArguments().getString("image_path");
		// A path here comes from the image picker writing into the arguments. The path is kept as
		// the view tag, which the post, share and count code all test.
		if ( imagePath != null ) {
			ContentResolver cr = JmlApplication.getAppContext().getContentResolver();
			Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			attachedImage.setImageBitmap(thumb);
			attachedImage.setTag(imagePath);
			addPictureButton.setVisibility(View.GONE);

			// Recount after the tag is set, because the count from setText above ran before the
			// image was known.
			updateWordCount();
		}

		view.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setGravity(Gravity.CENTER);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		// A plain Dialog with the app theme. The content comes from onCreateView, not from a
		// builder.
		Dialog dlg = new Dialog(act, R.style.DialogTheme);

		return dlg;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		WindowManager.LayoutParams attr = dialog.getWindow().getAttributes();
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The window takes 95% of the screen width and the full height, for example 1080 px wide
		// gives 1026 px. It starts with the keyboard hidden and resizes when the keyboard opens.
		attr.width = (int)(dm.widthPixels * 0.95);
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		attr.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

		dialog.getWindow().setAttributes(attr);
	}

	@Override
	public void onResume() {
		// Refresh the account line on each resume, for example after returning from the OAuth flow
		// started by the account row.
		super.onResume();

		if ( TwitterHelper.isLoggedIn(getActivity()) ) {
			String account = AppPreferences.getTwitterId(getActivity());
			showAccount(account);
		} else {
			showAccount("");
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		FragmentActivity act = getActivity();
		if ( act instanceof MainTabActivity ) {
			MainTabActivity mainAct = (MainTabActivity)act;
			mainAct.removeUserIdListener("jp.co.renbezo.jml.activity.PostSNSDialog");
		}
		
	}
	
	/**
	 * An empty or null account shows a "none" text. Outside MainTabActivity a different text is
	 * used and the account row is disabled. Post is then re-evaluated from the stored preference,
	 * not from the argument.
	 */
	private void showAccount(String account) {
		if ( account == null || account.length() == 0 ) {
			if ( getActivity() instanceof MainTabActivity ) {
				accountView.setText(R.string.text_account_none);
			} else {
				accountView.setText(R.string.text_account_none_interactioin);
				twitterLayout.setEnabled(false);
			}
		} else {
			accountView.setText(account);
		}

		updatePostButton();
	}

	private void updatePostButton() {
		// Post is enabled only when a Twitter id is stored and the text is not empty.
		String account = AppPreferences.getTwitterId(getActivity());
		if ( account == null || account.length() == 0 || textEmpty) {
			postButton.setEnabled(false);
		} else {
			postButton.setEnabled(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// While sending, Post is disabled and relabelled so it cannot be pressed twice. The
		// callback restores it on failure, and success closes the dialog.
		case R.id.btn_post:
			if ( TwitterHelper.isLoggedIn(getActivity()) ) {
				ResultCallback callback = new ResultCallback() {
					@Override
					public void onResult(int httpResult, int errorCode, String errorMessage) {
						Context ctx = JmlApplication.getAppContext();

						// Known error codes replace the message with a local one. Any other code
						// keeps the message passed in. The toast appends the HTTP status and code,
						// for example "…(403/187)".
						if(httpResult == 200) {
							Toast.makeText(ctx, ctx.getString(R.string.msg_tweet_success), Toast.LENGTH_LONG).show();
							onDismiss(getDialog());
						} else {
							switch(errorCode) {
							case -1:
								errorMessage = ctx.getString(R.string.msg_tweet_network_err);
								break;
							case 68:
								errorMessage = "古いTwitterAPIを参照しています。カシレボ！を更新してください。";
								break;
							case 89:
								errorMessage = "OAuth認証の有効期限が切れています。再度アカウント設定を行ってください。";
								break;
							case 130:
							case 131:
								errorMessage = "Twitterシステムからエラーが返されました。しばらく待ってから再度送信してください。";
								break;
							case 170:
								errorMessage = "ツイートするメッセージがありません。";
								break;
							case 185:
								errorMessage = "ツイート数の制限にかかっているようです。しばらく待ってから再度送信してください。";
								break;
							case 186:
							case 190:
								errorMessage = ctx.getString(R.string.msg_tweet_limit_over);
								break;
							case 187:
								errorMessage = "同一内容のメッセージは短時間に連続して投稿できません。";
								break;
							case 191:
								errorMessage = "画像アップロード数の制限にかかっているようです。しばらく待ってから再度送信してください。";
								break;
							}
							Toast.makeText(ctx, String.format("%s(%d/%d)", errorMessage, httpResult, errorCode), Toast.LENGTH_LONG).show();
							postButton.setEnabled(true);
							postButton.setText(R.string.text_post);
						}
					}};

				postButton.setEnabled(false);
				postButton.setText("送信中");
				Object attachedPath = attachedImage.getTag();
				// A String tag means an image is attached, so the media upload call is used.
				// Otherwise a text-only tweet is sent.
				if ( attachedPath instanceof String ) {
					TwitterHelper.tweetWithMedia(JmlApplication.getAppContext(), tweetEdit.getText().toString(), (String)attachedPath, callback);
				} else {
					TwitterHelper.tweet(JmlApplication.getAppContext(), tweetEdit.getText().toString(), callback);
				}
			} else {
				Activity act = getActivity();
				if ( act != null ) {
					Toast.makeText(act, act.getString(R.string.msg_twitter_oauth_err), Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.linearLayout_twitter:
			// With no stored id, tapping the account row starts OAuth. With an id, a confirmation
			// clears the id, token and secret, and then shows the empty-account state.
			String twitterId = AppPreferences.getTwitterId(getActivity());
			if ( twitterId == null || twitterId.length() == 0 ) {
				TwitterHelper.startOAuth(getActivity());
			} else {
				Activity act = getActivity();
				new AlertDialog.Builder(act).setTitle(R.string.text_twitter)
				.setMessage(R.string.account_release)
				.setPositiveButton(R.string.account_release_y, new AlertDialog.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppPreferences.clearTwitterId(getActivity());
						AppPreferences.clearTwitterAccessToken(getActivity());
						AppPreferences.clearTwitterAccessTokenSecret(getActivity());
						showAccount("");
					}})
				.setNegativeButton(R.string.account_release_n, null)
				.show();
			}
			break;
		case R.id.imageView_attached_image:
		case R.id.button_add_picture: {
			// With no attached image, the picker opens only when the parent fragment is a
			// BaseScreenFragment. With an image, a confirmation removes it.
			Object attachedPath = attachedImage.getTag();
			if ( attachedPath == null ) {
				Fragment fragment = getParentFragment();
				if ( fragment instanceof BaseScreenFragment ) {
					Context ctx = JmlApplication.getAppContext();
					Fragment dialog = Fragment.instantiate(ctx, ImageSelectFragment.class.getName());
					((ImageSelectFragment)dialog).setListener(new OnImageSelectedListener() {
						@Override
						public void onImageSelected(ImageSelectFragment imageSelectFragment, long imageId, String path) {
							// The selection only goes into the arguments. The thumbnail appears
							// when onCreateView runs again.
							Bundle args = getArguments();
							args.putLong("image_id", imageId);
							args.putString("image_path", path);
						}
					});
					((BaseScreenFragment)fragment).addChildFragment(ImageSelectFragment.class.getSimpleName(), dialog);
				}
			} else {
				MessageDialogFragment dialog = MessageDialogFragment.newInstance(null, "添付イメージを解除します。", "OK", "Cancel");
				dialog.setListener(new MessageDialogListener() {
					@Override
					public void onPositive(MessageDialogFragment dialog, String itemIdentifier) {
						attachedImage.setImageDrawable(null);
						attachedImage.setTag(null);
						addPictureButton.setVisibility(View.VISIBLE);
						
						Bundle args = getArguments();
						// 0xffffffff is an int literal equal to -1, so the stored long is -1.
						args.putLong("image_id", 0xffffffff);
						args.putString("image_path", null);
						
						// The attached-image allowance leaves the count once the tag is null.
						updateWordCount();
					}

					@Override
					public void onNegative(MessageDialogFragment dialog, String itemIdentifier) {}});
				dialog.show(getFragmentManager(), "delete");
			}
		} break;
		case R.id.button_keyboard_switch:
			// keyboardVisible comes from the last measure pass, so this toggles against the
			// layout's latest guess.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			if ( keyboardVisible ) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			} else {
				imm.showSoftInput(tweetEdit, 0);
			}
			break;
		case R.id.textView_post_other: {
			if ( getActivity() != null ) {
				ShareDialog dlg = null;

				// An attached path is turned into a MediaStore id by matching the DATA column. If
				// no row matches, the break leaves the switch and nothing is shown. A null cursor
				// leaves dlg null, so nothing is shown either.
				Object imagePathObj = attachedImage.getTag();
				if ( imagePathObj instanceof String ) {
					String imagePath = (String)imagePathObj;

					Context ctx = JmlApplication.getAppContext();
					final String[] projection = { MediaStore.Images.Media._ID };
					final String where = MediaStore.Images.Media.DATA + " LIKE ?";
					final String[] selections = { imagePath };

					Cursor cursor = ctx.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection,
							where,
							selections,
							null
					);
					if ( cursor != null ) {
						if ( !cursor.moveToFirst() ) {
							cursor.close();
							break;
						}
						// Get the field values
						long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

						cursor.close();
				
						// The image is passed as a content URI string, for example the external
						// images URI followed by "/42" for id 42.
						dlg = ShareDialog.newInstance(getString(R.string.text_post_other), getString(R.string.mail_introduce_lyric_title), tweetEdit.getText().toString(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + imageId);
					}} else {
						dlg = ShareDialog.newInstance(getString(R.string.text_post_other), getString(R.string.mail_introduce_lyric_title), tweetEdit.getText().toString());
					}

					if ( dlg != null ) {
						dlg.show(getChildFragmentManager(), "dialog");
					}
				}
		} break;
		case R.id.imageButton_close:
			// Both the close button and a successful post dismiss through onDismiss with the
			// current dialog.
			onDismiss(getDialog());
			break;
		default:
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// textEmpty is updated before the post button is refreshed and the words recounted.
		textEmpty = s.length() == 0;
		updatePostButton();
		updateWordCount();
	}

	private void updateWordCount() {
		// 画像添付時は26文字分を加算
		final int len = tweetEdit.getText().length() + (attachedImage.getTag() == null ? 0 : 26);
		wordCountView.setText(String.valueOf(len));
	}

	@Override
	public void onUserIdChanged(String userId) {
		if ( TwitterHelper.isLoggedIn(getActivity()) ) {
			String account = AppPreferences.getTwitterId(getActivity());
			showAccount(account);
		} else {
			showAccount("");
		}
	}
}
