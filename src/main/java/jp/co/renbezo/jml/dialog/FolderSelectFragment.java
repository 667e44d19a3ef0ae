/*
 * Shows a folder browser dialog. newInstance normalises the start and default paths to existing
 * directories ending in "/", falling back to "/", and stores them in the arguments with the title
 * and the label for the parent entry. onCreateDialog builds a layout in code: a path label, a list
 * of entries and a button that jumps to the default folder. Clicking a folder or the parent entry
 * changes currentPath, saves it as "PATH" and refills the shared items list in place. Files are
 * listed but cannot be opened. OK reports currentPath to the parent fragment if it implements
 * FolderSelectListener.
 */
package jp.co.renbezo.jml.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.renbezo.jml.R;

public class FolderSelectFragment extends DialogFragment {
	public interface FolderSelectListener {
		void onFolderSelected(FolderSelectFragment f, String path);
	}

	/**
	 * Both paths must be non-null, because each is passed to new File. A null title is replaced by
	 * the string resource. For example, an existing "/sdcard" as defaultPath becomes "/sdcard/",
	 * and a missing one becomes "/".
	 */
	public static FolderSelectFragment newInstance(Context context, String title, String path, String defaultPath) {
		FolderSelectFragment result = new FolderSelectFragment();
		Bundle args = new Bundle();
		if (title == null) {
			title = context.getString(R.string.folder_select_default_title);
		}
		args.putString("TITLE", title);
		if (!(new File(defaultPath).isDirectory())) {
			defaultPath = "/";
		} else if (defaultPath.endsWith("/") == false) {
			defaultPath += "/";
		}
		args.putString("DEFAULT_PATH", defaultPath);
		// This runs after defaultPath is normalised, so a missing start path falls back to a value
		// that already ends in "/".
		if (!(new File(path).isDirectory())) {
			path = args.getString("DEFAULT_PATH");
		} else if (path.endsWith("/") == false) {
			path += "/";
		}
		args.putString("PATH", path);
		// This label is the list entry that means "go up one level"; clicks are matched against it
		// by text.
		args.putString("PARENT_PATH", context.getString(R.string.folder_select_parent_path));
		result.setArguments(args);
		return result;
	}

	/**
	 * Kept ending in "/" so that a folder entry, which also ends in "/", can be appended directly.
	 */
	private String currentPath;
	private TextView pathView;
	private ArrayAdapter<String> adapter;
	/**
	 * This is the same list object that backs the adapter. It is changed in place with clear and
	 * addAll, then the adapter is notified, so it must not be replaced by a new list.
	 */
	private List<String> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return container;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		currentPath = getArguments().getString("PATH");
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		pathView = new TextView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pathView.setLayoutParams(lp);
		pathView.setText(currentPath);

		pathView.setPadding(20, 5, 0, 5);
		layout.addView(pathView);

		ListView listView = new ListView(getActivity());
		// Height 0 with weight 1 makes the list take all the height left between the path label
		// and the button.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button button = new Button(getActivity());
		button.setText(R.string.folder_select_default_folder);
		layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		items = this.listEntries(currentPath);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				String item = adapter.getItem(position);
				String strParentPath = getArguments().getString("PARENT_PATH");
				// Going up: from "/sdcard/music/", File.getParent gives "/sdcard", which becomes
				// "/sdcard/". From "/sdcard/" it gives "/", which already ends in "/" and is kept
				// as is. At root the parent entry is not listed, so a null parent is not reached
				// this way.
				if (strParentPath != null && strParentPath.equals(item)) {
					// Parent directory
					File f = new File(currentPath);
					String parent = f.getParent();
					if (parent.endsWith("/")) {
						currentPath = parent;
					} else {
						currentPath = parent + "/";
					}
				} else if (!item.endsWith("/")) {
					Toast.makeText(getActivity(), R.string.folder_select_err_not_folder, Toast.LENGTH_LONG).show();
					return;
				} else {
					// For example, "/sdcard/" plus the entry "music/" gives "/sdcard/music/".
					currentPath = currentPath + item;
				}
				// Writing the path back into the arguments means a re-created dialog reads this
				// folder in onCreateDialog and opens there again.
				getArguments().putString("PATH", currentPath);
				pathView.setText(currentPath);
				List<String> list = listEntries(currentPath);
				items.clear();
				items.addAll(list);
				adapter.notifyDataSetChanged();
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// DEFAULT_PATH was normalised in newInstance, so it already ends in "/".
				currentPath = getArguments().getString("DEFAULT_PATH");
				getArguments().putString("PATH", currentPath);
				pathView.setText(currentPath);
				List<String> list = listEntries(currentPath);
				items.clear();
				items.addAll(list);
				adapter.notifyDataSetChanged();
			}
		});
		FragmentActivity activity = getActivity();
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		/*
		 * AlertDialog.Builderを構築する．
		 */
		builder = new AlertDialog.Builder(activity);

		// Create Title
		String title = getArguments().getString("TITLE");
		builder.setTitle(title);
		builder.setView(layout);

		/*
		 * OKボタン
		 */
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// If the parent fragment does not implement the interface, OK just closes the
				// dialog with no report.
				Fragment parent = getParentFragment();
				if (parent instanceof FolderSelectListener) {
					((FolderSelectListener) parent).onFolderSelected(FolderSelectFragment.this, currentPath);
				}
			}
		});

		/*
		 * キャンセルボタン
		 */
		builder.setNegativeButton("Cancel", null);

		dialog = builder.create();
		return dialog;
	}

	/*
	 * get list entries.
	 */
	private List<String> listEntries(String path) {
		// Folders, each with "/" added, come first and files come after, each group sorted by
		// case-sensitive String order, so "B/" comes before "a/". Hidden entries are skipped.
		List<String> dirInclude = new ArrayList<String>();
		List<String> fileInclude = new ArrayList<String>();
		File f = new File(path);
		// Only the exact string "/" counts as root. Any other path gets the parent label, which is
		// sorted in with the folder names.
		if (!path.equals("/")) {
			// if it is not root, add parent directory
			dirInclude.add(getArguments().getString("PARENT_PATH"));
		}
		// listFiles returns null when the path is not a readable directory. The list then holds
		// only the parent label, or nothing at root.
		File[] entries = f.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if (entry.isHidden()) {
					continue;
				}
				if (entry.isDirectory()) {
					dirInclude.add(entry.getName() + "/");
				} else {
					fileInclude.add(entry.getName());
				}
			}
		}
		Collections.sort(dirInclude);
		Collections.sort(fileInclude);
		dirInclude.addAll(fileInclude);
		return dirInclude;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		// Sizes the dialog window after it exists: 95% of the screen width (1080 px gives 1026)
		// and full height.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int widthPixels = metrics.widthPixels;
		params.width = (int) (widthPixels * 0.95d);
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		// Keeps the soft keyboard hidden when the dialog opens and lets the window resize if the
		// keyboard appears.
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		dialog.getWindow().setAttributes(params);
	}
}
