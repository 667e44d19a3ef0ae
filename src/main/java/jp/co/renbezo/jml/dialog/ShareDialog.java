/*
 * Lists the apps that accept a plain-text ACTION_SEND intent, sorted by display name, in an
 * AlertDialog. A tap can launch the chosen app with the subject, message and optional attachment
 * URI taken from the arguments. setListener sets both the callback and whether the launch happens,
 * and the callback runs after the launch step whether or not launching is enabled.
 * ShareTargetAdapter draws each row from a ResolveInfo's icon and label.
 */
package jp.co.renbezo.jml.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * 共有選択ダイアログ
 */
public class ShareDialog extends DialogFragment {

	/**
	 * Set only through setListener and not kept in the arguments; while it is null, a tap reports
	 * nothing.
	 */
	private ShareListener listener;
	/**
	 * When false, a tap only reports the chosen target and starts nothing.
	 */
	private boolean launchEnabled = true;

	/**
	 * ダイアログを作成して返す
	 * @param title ダイアログのタイトル文字列
	 * @param subject 件名
	 * @param message 本文
	 * @return ダイアログ
	 */
	public static ShareDialog newInstance(String title, String subject, String message) {
		return newInstance(title, subject, message, null);
	}


	/**
	 * ダイアログを作成して返す
	 * @param title ダイアログのタイトル文字列
	 * @param subject 件名
	 * @param message 本文
	 * @param file 添付ファイルのURI文字列(存在しない場合は null 可)
	 * @return ダイアログ
	 */
	public static ShareDialog newInstance(String title, String subject, String message, String file) {
		ShareDialog dialog = new ShareDialog();
		
		Bundle b = new Bundle();
		b.putString("TITLE", title);
		b.putString("SEND_SUBJECT", subject);
		b.putString("SEND_MESSAGE", message);
		
		// SEND_FILE is stored only when a file is given. Otherwise onCreateDialog reads null for
		// it and builds the text-only intent.
		if(file != null)
			b.putString("SEND_FILE", file);
		
		dialog.setArguments(b);
		
		return dialog;
	}
	
	public void setListener(ShareListener listener, boolean launchEnabled) {
		this.listener = listener;
		this.launchEnabled = launchEnabled;
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		final String subject = b.getString("SEND_SUBJECT");
		final String message = b.getString("SEND_MESSAGE");
		final String file = b.getString("SEND_FILE");
		
		Activity activity = getActivity();
		
		PackageManager pm = activity.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// MATCH_DEFAULT_ONLY limits the result to activities that declare the default category,
		// which are the ones an implicit ACTION_SEND would reach.
		List<ResolveInfo> intentActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// 表示名順にソート
		Collections.sort(intentActivities, new ResolveInfo.DisplayNameComparator(pm));
		
		// The resource id 0 is never inflated, because getView builds each row itself.
		final ShareTargetAdapter adapter = new ShareTargetAdapter(activity, 0, intentActivities);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(b.getString("TITLE"));
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the row index in the sorted list, so it indexes the adapter directly.
				ResolveInfo item = adapter.getItem(which);
				
				if(launchEnabled) {
					String packageName = item.activityInfo.packageName;
					String activityName = item.activityInfo.name;
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// setClassName makes the intent explicit, so it goes straight to the picked
					// activity. FLAG_ACTIVITY_NEW_TASK starts that activity in its own task.
					sendIntent.setClassName(packageName, activityName);
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					
					if(file == null){
					    sendIntent.setType("text/plain");
					}else{
					    sendIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse(file));
					    sendIntent.setType("image/*");
					}

					startActivity(sendIntent);
				}
				
				if(listener != null) {
					// getTag() returns the tag the fragment was shown with, which lets one
					// listener tell several share dialogs apart.
					listener.onTargetSelected(ShareDialog.this, getTag(), item);
				}
			}
			
		});
		
		return builder.create();
	}
	
	/**
	 * 共有アプリリストアダプタ
	 */
	private class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {
		private final int iconSize;
		private final PackageManager pm;
		private final Context context;
		
		public ShareTargetAdapter(Context context, int textViewResourceId, List<ResolveInfo> items) {
			super(context, textViewResourceId, items);
			
			this.context = context;
			this.pm = context.getPackageManager();
            
            // アイコンサイズを取得
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The base size of 50 is scaled by the display's scaledDensity; for example, 50 × 2.0
            // gives 100 pixels.
            iconSize = (int)(50 * metrics.scaledDensity);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows passed back to this adapter are LinearLayouts made below, so the cast
			// holds and the tag holds the ShareItemHolder.
			LinearLayout layout = (LinearLayout) convertView;
			ImageView icon;
			TextView label;
			
			if(layout == null) {
				layout = new LinearLayout(context);
				layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.setOrientation(LinearLayout.HORIZONTAL);

				icon = new ImageView(context);
				icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
				icon.setAdjustViewBounds(true);
				icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				label = new TextView(context);
				label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// The padding is 10 raw pixels, and the text size is 18 scaled pixels because
				// setTextSize uses sp by default.
				label.setPadding(10, 0, 0, 0);
				label.setTextColor(Color.BLACK);
				label.setTextSize(18);
				label.setMaxLines(1);
				label.setGravity(Gravity.CENTER_VERTICAL);
				
				layout.addView(icon);
				layout.addView(label);
				layout.setTag(new ShareItemHolder(icon, label));
			}
			else {

				icon = ((ShareItemHolder) layout.getTag()).icon;
				label = ((ShareItemHolder) layout.getTag()).label;
			}
			
			ResolveInfo item = getItem(position);
			
			// The icon and label are loaded from the package manager each time a row is bound.
			icon.setImageDrawable(item.loadIcon(pm));
			label.setText(item.loadLabel(pm));
			
			return layout;
		}
		
		private class ShareItemHolder {
			final ImageView icon;
			final TextView label;
			
			private ShareItemHolder(ImageView icon, TextView label) {
				this.icon = icon;
				this.label = label;
			}
		}
	}
	
	/**
	 * 共有アプリ選択通知リスナ
	 */
	public interface ShareListener {
		/**
		 * 共有アプリクリック通知(選択されたアプリ情報が返る)
		 * @param dialog ダイアログ
		 * @param tag タグ
		 * @param target 選択された共有アプリ
		 */
		void onTargetSelected(ShareDialog dialog, String tag, ResolveInfo target);
	}
}
