/*
 * Shows an array of strings as single-choice items in an AlertDialog. It reports the tapped index,
 * or a cancellation, to the parent fragment's ChoiceListener together with the fragment's tag. A
 * tap notifies the listener and then dismisses the dialog. The Cancel button and other cancels
 * both report onCancelled.
 */
package jp.co.renbezo.jml.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * 単一選択ダイアログ
 */
public class SingleChoiceDialog extends DialogFragment {
	
	/**
	 * ダイアログを作成して返す
	 * @param title ダイアログのタイトル文字列
	 * @param items 選択肢
	 * @param num 選択済みの項目 (選択余地のないものはマイナス値を指定)
	 * @return ダイアログ
	 */
	public static SingleChoiceDialog newInstance(String title, String[] items, int num) {
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		
		Bundle b = new Bundle();
		b.putString("TITLE", title);
		b.putStringArray("ITEMS", items);
		// A negative CHECK value shows the list with no item checked.
		b.putInt("CHECK", num);
		dialog.setArguments(b);
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		String title = getArguments().getString("TITLE");
		if(title != null && title.length() != 0)
			builder.setTitle(title);
		
		String[] items = getArguments().getStringArray("ITEMS");
		
		// With a null or empty array, only the title and the Cancel button are shown.
		if(items != null && items.length > 0) {
			builder.setSingleChoiceItems(items, getArguments().getInt("CHECK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// ダイアログの項目がクリックされた場合
					Fragment parent = getParentFragment();
					if(parent instanceof ChoiceListener) {
						((ChoiceListener) parent).onChoiceSelected(SingleChoiceDialog.this, getTag(), which);
					}
					// The dialog is dismissed even when the parent is not a listener, so a tap on
					// an item closes it.
					dialog.dismiss();
				}
			});
		}
		
		// The negative button dismisses the dialog without cancelling it, so this handler and
		// onCancel do not both report the same close.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// ダイアログのキャンセル(ボタン)を通知
				Fragment parent = getParentFragment();
				if(parent instanceof ChoiceListener) {
					((ChoiceListener) parent).onCancelled(SingleChoiceDialog.this, getTag());
				}
			}
		});
		
		builder.setCancelable(false);
		
		// ダイアログの生成
		return builder.create();
	}
	
	/**
	 * This covers cancels not made through the Cancel button, such as the back key. super is
	 * called first so the base cancel handling still runs.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// ダイアログのキャンセル(他の方法)を通知
		Fragment parent = getParentFragment();
		if(parent instanceof ChoiceListener) {
			((ChoiceListener) parent).onCancelled(SingleChoiceDialog.this, getTag());
		}
	}
	
	/**
	 * 項目選択通知リスナ
	 */
	public interface ChoiceListener {
		/**
		 * 項目選択通知
		 * @param dialog ダイアログ
		 * @param tag 指定されたタグ
		 * @param which 選択項目
		 */
		void onChoiceSelected(SingleChoiceDialog dialog, String tag, int which);
		
		/**
		 * キャンセル通知
		 * @param dialog ダイアログ
		 * @param tag 指定されたタグ
		 */
		void onCancelled(SingleChoiceDialog dialog, String tag);
	}
}
