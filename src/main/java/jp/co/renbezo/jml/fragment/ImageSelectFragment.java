/*
 * Shows every image in the MediaStore external images table as a grid of micro thumbnails and lets
 * the user confirm one in a preview dialog. The grid's CursorAdapter draws each cell at once and
 * queues a ThumbnailTask on a shared blocking queue. Two worker threads take tasks, fetch and
 * rotate the thumbnails, and post them back through a Handler. Each cell's tag holds its image id,
 * so a result reaches a cell only if that cell still shows the same row. Tapping a cell opens
 * ImageDialogFragment. On OK the OnImageSelectedListener receives the row's id and file path, then
 * popOrFinish is called.
 */
package jp.co.renbezo.jml.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.util.BitmapUtils;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;

public class ImageSelectFragment extends BaseScreenFragment {
		
	/**
	 * Receives the _ID and DATA column values of the row the user confirmed in the preview dialog.
	 */
	public interface OnImageSelectedListener {
		public void onImageSelected(ImageSelectFragment fragment, long imageId, String path);
	}
	
	/**
	 * Preview dialog for the file path stored under "ImageDialog.PATH". It decodes and owns its
	 * own bitmap and reports the button pressed through ImageDialogListener.
	 */
	public static class ImageDialogFragment extends DialogFragment {
		interface ImageDialogListener {
			public void onPositiveClick(ImageDialogFragment dialog, String tag);
			public void onNegativeClick(ImageDialogFragment dialog, String tag);
		}
		
		/**
		 * Decoded in onCreateDialog and recycled in onDestroyView, so it is never reused after the
		 * dialog's view is gone.
		 */
		private Bitmap bitmap;
		
		/**
		 * Set only through setListener and not kept in the arguments, so a dialog the framework
		 * recreates from its arguments has a null listener and both buttons just dismiss it.
		 */
		private ImageDialogListener listener;
		
		public void setListener(ImageDialogListener listener) {
			this.listener = listener;
		}

		public static ImageDialogFragment newInstance(String path) {
			ImageDialogFragment fragment = new ImageDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("ImageDialog.PATH", path);
			fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Stays null if onCreateDialog never ran, hence the check.
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			FragmentActivity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("この画像でいいですか？");
			Bundle args = getArguments();
			// Decoded on the calling thread each time the dialog is built; each new decode
			// replaces the field, which onDestroyView later recycles.
			bitmap = BitmapUtils.decodeFileScaled(activity, args.getString("ImageDialog.PATH"), 0, 0);
			ImageView contentView = new ImageView(activity);
			contentView.setImageBitmap(bitmap);
			contentView.setScaleType(ImageView.ScaleType.FIT_XY);
			contentView.setAdjustViewBounds(true);
			LinearLayout layout = new LinearLayout(activity);
			// The MATCH_PARENT wrapper lets the ImageView, which has adjustViewBounds set, take
			// the dialog's full width.
			layout.addView(contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			builder.setView(layout);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null) {
						// Passes the dialog itself so the caller can read back the extra keys it
						// put in the dialog's arguments.
						listener.onPositiveClick(ImageDialogFragment.this, getTag());
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null) {
						listener.onNegativeClick(ImageDialogFragment.this, getTag());
					}		
				}
			});
			return builder.create();
		}
	
	}

	/**
	 * Created once in onCreate and kept across view re-creation; loadImages gives it a fresh
	 * cursor on each createContentView.
	 */
	private ImageCursorAdapter adapter;
	
	private OnImageSelectedListener listener;
	
	public void setListener(OnImageSelectedListener listener) {
		this.listener = listener;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.logVerbose(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		setAdVisible(false);
		setTitle(JmlApplication.getAppContext().getString(R.string.title_image_select));
		// Starts with no cursor. The adapter's constructor calls getActivity(), so it must be
		// built after the fragment is attached, as it is in onCreate.
		adapter = new ImageCursorAdapter(JmlApplication.getAppContext(), null);
	}	
	
	@Override
	public void onDestroy() {
		// Interrupting makes each loader's blocking take() throw InterruptedException, and its run
		// loop returns; a loader still decoding stops at its next take().
		adapter.stopLoaders();
		super.onDestroy();
	}
	
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_select, container, false);
		GridView gridView = (GridView)view.findViewById(R.id.gridView_images);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Without a listener a tap does nothing and no dialog is shown.
				if(listener != null) {
					// getItem returns the adapter's cursor moved to this position; by loadImages'
					// projection, index 0 is _ID and 3 is DATA.
					final Cursor cursor = (Cursor)adapter.getItem(position);						
					ImageDialogFragment frag = ImageDialogFragment.newInstance(cursor.getString(3));
					Bundle args = frag.getArguments();
					if(args == null) {
						args = new Bundle();
						frag.setArguments(args);
					}
					// The extra keys go into the same bundle that holds the path, so they come
					// back through dialog.getArguments() when OK is pressed.
					args.putLong("IMAGE_ID", cursor.getLong(0));
					args.putString("PATH", cursor.getString(3));
					frag.setListener(new ImageDialogFragment.ImageDialogListener() {						
						@Override
						public void onPositiveClick(ImageDialogFragment dialog, String tag) 
						{
							Bundle args = dialog.getArguments();
							// Reads the id and path from the dialog's arguments rather than the
							// shared cursor, which may have moved since the tap.
							listener.onImageSelected(ImageSelectFragment.this, args.getLong("IMAGE_ID"), args.getString("PATH"));
							popOrFinish();
						}						
						@Override
						public void onNegativeClick(ImageDialogFragment dialog, String tag) {						
						}
					});
					frag.show(getChildFragmentManager(), "");
				}
			}			
		});
		
		// Runs on every content-view creation; changeCursor closes the previous cursor before
		// adopting the new one.
		loadImages();
		return view;
	}
	
	private void loadImages() {
		// Columns are read by index elsewhere: 0 (_ID) by bindView and the click handler, 3 (DATA)
		// by the click handler, 8 (ORIENTATION) by bindView, so this order must be kept.
		String[] columns = {
			MediaStore.MediaColumns._ID,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.MediaColumns.DATE_ADDED,
			MediaStore.MediaColumns.DATE_MODIFIED,
			MediaStore.Images.Media.ORIENTATION
		};
		ContentResolver contentResolver = JmlApplication.getAppContext().getContentResolver(); 
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// No selection or sort order, so all external images come back in the provider's default
		// order; a null result simply leaves the grid empty.
		Cursor cursor = contentResolver.query(uri, columns, null, null, null);
		adapter.changeCursor(cursor);
	}
	
	/**
	 * Grid adapter that builds square ImageViews and hands thumbnail loading to two background
	 * threads.
	 */
	private class ImageCursorAdapter extends CursorAdapter {
		
		private final ContentResolver resolver;
		private final int thumbnailSize;
		
		/**
		 * Unbounded queue written by bindView on the UI thread and drained by both loaders. Every
		 * bind adds a task, so tasks for cells already scrolled away are dropped later by the tag
		 * check.
		 */
		private BlockingQueue<ThumbnailTask> queue = new LinkedBlockingQueue<ThumbnailTask>();
		
		/**
		 * Both threads are created with the adapter, started in its constructor and only stopped
		 * by stopLoaders.
		 */
		private final Thread[] loaders = { new Thread(new ThumbnailLoader()), new Thread(new ThumbnailLoader()) };
		
		class ThumbnailTask {
			ImageView view;
			long imageId;
			long rotation;
		}
		/**
		 * Bound to the looper of the thread that builds the adapter, onCreate's thread, so posted
		 * runnables touch views on that thread.
		 */
		private Handler handler = new Handler();
		
		private class ThumbnailLoader implements Runnable {
			
			@Override
			public void run() {
				// Each loader takes one task at a time and exits when interrupted; any other
				// exception from take is logged and the loop goes on.
				while(true) {
					final ThumbnailTask task;
					try{
						task = queue.take(); // waits here until the task arrives.
					}catch(InterruptedException e) {
						return;
					}catch(Exception e) {
						DebugLog.logError(this.getClass().getSimpleName(),e.getMessage());
						continue;
					}
					// Skips work for a cell since rebound to another row: the tag is the boxed
					// Long from bindView, and equals compares it by value with the boxed imageId.
					if(!task.view.getTag().equals(task.imageId)) {
						continue;
					}
					final Bitmap bitmap;
					// ORIENTATION is in degrees. For 90, a 120x90 thumbnail is redrawn through the
					// rotation matrix as a filtered 90x120 bitmap.
					if(task.rotation == 0) {
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, task.imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}else{
						Bitmap orig = MediaStore.Images.Thumbnails.getThumbnail(resolver, task.imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						if(orig == null) {
							bitmap = null;
						}else{
							Matrix matrix = new Matrix();
							matrix.postRotate(task.rotation);
							bitmap = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, true);
						}
					}
					handler.post(new Runnable(){
						@Override
						public void run() {
							// Checks the tag again on the UI thread because the cell may have been
							// rebound while the thumbnail was being decoded; a null thumbnail
							// clears the image.
							if(task.view.getTag().equals(task.imageId)) {
								if(bitmap == null) {
									task.view.setImageDrawable(null);									
								}else{
									task.view.setImageBitmap(bitmap);
								}
							}
						}						
					});
				}
			}
			
		}
	
		public ImageCursorAdapter(Context context, Cursor c) {
			super(context, c, false);
			this.resolver = context.getContentResolver();
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Integer cell side of one fifth of the screen width, e.g. 1080 px wide gives 216 px
			// cells.
			this.thumbnailSize = (int)(metrics.widthPixels / 5);
			loaders[0].start();
			loaders[1].start(); 
			// thumbnail is loaded by 2 threads.
		}
		
		private void stopLoaders() {
			for(Thread loader : loaders) {
				loader.interrupt();
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView imageView = (ImageView)view;
			// Clears the recycled cell at once so it does not show the previous row's image until
			// the new thumbnail arrives.
			imageView.setImageDrawable(null);
			ThumbnailTask task = new ThumbnailTask();
			task.view = imageView;
			task.imageId = cursor.getLong(0);
			task.rotation = cursor.getLong(8);
			// The tag must be set before enqueueing so the loaders compare against this row's id.
			view.setTag(task.imageId);
			enqueue(task);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(thumbnailSize, thumbnailSize));
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			return imageView;
		}
		
		private void enqueue(ThumbnailTask task) {
			// offer on an unbounded LinkedBlockingQueue always succeeds, so no task is refused.
			queue.offer(task);
		}

	}
	
}
