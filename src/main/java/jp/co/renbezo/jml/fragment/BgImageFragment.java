/*
 * Shows every image in the device's external MediaStore as a grid of square thumbnails, and keeps
 * a set of selected image paths in LyricSyncBgDb. Tapping a cell toggles that image's record, and
 * the two buttons check or uncheck every visible cell and save or delete records in bulk. The
 * adapter's constructor starts two background threads that take items from a shared queue, fetch a
 * micro thumbnail, rotate it by the image's orientation and post it back through a Handler. Each
 * cell's tag holds the image ID it is currently bound to, so results for recycled cells are
 * dropped. onDestroy must interrupt the threads, because the adapter starts them in onCreate.
 */
package jp.co.renbezo.jml.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.renbezo.jml.R;
import jp.co.renbezo.jml.db.LinkRecord;
import jp.co.renbezo.jml.db.LyricSyncBgDb;
import jp.co.renbezo.jml.util.DebugLog;
import jp.co.renbezo.jml.util.JmlApplication;
import jp.co.renbezo.jml.view.CheckedImageView;

/**
 * 壁紙表示設定のフラグメント
 */
public class BgImageFragment extends BaseScreenFragment implements View.OnClickListener {

	private ThumbnailAdapter thumbnailAdapter;

	/*
	 * (非 Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.logVerbose(this.getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		setAdVisible(false);

		setTitle(JmlApplication.getAppContext().getString(R.string.title_bg_image_set));
		// The adapter starts with no cursor, and loadImages supplies one later. Constructing it
		// here also starts its loader threads and calls getActivity(), so the fragment must
		// already be attached.
		thumbnailAdapter = new ThumbnailAdapter(JmlApplication.getAppContext(), null);
	}

	@Override
	public void onDestroy() {
		thumbnailAdapter.stopLoaders();
		super.onDestroy();
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.setting_lyricsyncbg, container, false);
		view.findViewById(R.id.button_all_select).setOnClickListener(this);
		view.findViewById(R.id.button_all_release).setOnClickListener(this);

		GridView gridView = (GridView) view.findViewById(R.id.gridView_images);
		gridView.setAdapter(thumbnailAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cr = (Cursor) thumbnailAdapter.getItem(position);
				LyricSyncBgDb db = new LyricSyncBgDb(JmlApplication.getAppContext());
				// A path with no record is unselected, so the tap saves it. Otherwise the record
				// is deleted. The label comes from the bucket display name in column 1 and the lid
				// from the bucket ID in column 2.
				if (db.getByPath(cr.getString(3)) == null) {
					db.save(new LinkRecord.Builder(cr.getString(3)).setLabel(cr.getString(1)).setLid(cr.getLong(2)).setOrder(cr.getLong(3)).build());
					((CheckedImageView) view).setChecked(true);
				} else {
					db.deleteByPath(cr.getString(3));
					((CheckedImageView) view).setChecked(false);
				}
			}
		});

		loadImages();

		return view;
	}

	private void loadImages() {
		// Columns are read by index elsewhere (0 ID, 1 bucket name, 2 bucket ID, 3 path, 8
		// orientation), so this order must not change.
		String[] STORE_IMAGES = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.ImageColumns.ORIENTATION };
		ContentResolver cr = JmlApplication.getAppContext().getContentResolver();

		// With no selection and no sort order, every external image is returned. A null cursor
		// leaves the grid empty.
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, null, null, null);
		// changeCursor closes the previous cursor, so re-creating the view does not leak the old
		// query.
		thumbnailAdapter.changeCursor(cur);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 項目を全選択する
		case R.id.button_all_select: {
			if (getView() != null) {
				GridView gridView = (GridView) getView().findViewById(R.id.gridView_images);
				if (gridView != null) {
					// Only cells currently attached to the grid are updated here. Cells scrolled
					// in later get their checked state from the database in bindView.
					for (int i = 0; i < gridView.getChildCount(); i++) {
						((CheckedImageView) gridView.getChildAt(i)).setChecked(true);
					}
				}
			}

			List<LinkRecord> records = new ArrayList<LinkRecord>();
			for (int i = 0; i < thumbnailAdapter.getCount(); i++) {
				// getItem moves the adapter's cursor to row i, so the column reads that follow
				// refer to that row.
				Cursor cr = (Cursor) thumbnailAdapter.getItem(i);
				records.add(new LinkRecord.Builder(cr.getString(3)).setLabel(cr.getString(1)).setLid(cr.getLong(2)).setOrder(cr.getLong(3)).build());
			}

			LyricSyncBgDb db = new LyricSyncBgDb(JmlApplication.getAppContext());
			db.saveAll(records);
			break;
		}

		// 項目を全解除する
		case R.id.button_all_release:
			if (getView() != null) {
				GridView gridView = (GridView) getView().findViewById(R.id.gridView_images);
				if (gridView != null) {
					for (int i = 0; i < gridView.getChildCount(); i++) {
						((CheckedImageView) gridView.getChildAt(i)).setChecked(false);
					}
				}
			}

			LyricSyncBgDb db = new LyricSyncBgDb(JmlApplication.getAppContext());
			// This clears every stored record, not just the ones for images in the grid.
			db.deleteAll();
			break;
		}
	}

	private class ThumbnailAdapter extends CursorAdapter {

		/** デバイスから未ロードの壁紙データゲッタ */
		private class ThumbnailLoader implements Runnable {

			@Override
			public void run() {
				// The loop ends only when an interrupt from stopLoaders reaches take().
				for (;;) {
					final ThumbnailItem item;
					try {
						// Blocks until an item is queued. An interrupt ends the worker; other
						// exceptions are logged and the worker keeps waiting.
						item = loadQueue.take();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						// Queueの例外はログに出して続行
						DebugLog.logError(this.getClass().getSimpleName(), e.getMessage());
						continue;
					}

					// CAUTION: They sometimes get recycled !!!
					if (((Long) item.view.getTag()) == item.imageId) {
						Bitmap rotatedThumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, item.imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						if (0 != item.rotation && rotatedThumbnail != null) {
							Matrix mt = new Matrix();
							mt.postRotate(item.rotation);
							// The Matrix rotation produces a new bitmap turned by the stored
							// orientation, for example 90 degrees.
							rotatedThumbnail = Bitmap.createBitmap(rotatedThumbnail, 0, 0, rotatedThumbnail.getWidth(), rotatedThumbnail.getHeight(), mt, true);
						}

						final Bitmap bitmap = rotatedThumbnail;
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								// ここで画像の表示を行う
								if (((Long) item.view.getTag()) == item.imageId) {
									if (bitmap == null) {
										item.view.setMessage("ファイルが見つかりません");
									} else {
										item.view.setImageBitmap(bitmap);
										// This reveals the cell, which bindView hid with alpha 0
										// while loading.
										item.view.setAlpha(255);
									}
								}
							}
						});
					}
				}
			}
		}

		class ThumbnailItem {
			CheckedImageView view;
			long imageId;
			long rotation;
		}

		private final ContentResolver contentResolver;
		private final int thumbSize;
		private BlockingQueue<ThumbnailItem> loadQueue = new LinkedBlockingQueue<ThumbnailItem>();
		/**
		 * Created on the thread that builds the adapter (onCreate, the main thread), so posted
		 * runnables run on the UI thread.
		 */
		private Handler uiHandler = new Handler();
		private final List<Thread> loaders = new ArrayList<Thread>();

		public ThumbnailAdapter(Context context, Cursor cursor) {
			// Passing false turns off auto-requery, so the cursor changes only through
			// changeCursor.
			super(context, cursor, false);
			contentResolver = context.getContentResolver();

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Cells are a fifth of the screen width, so a 1080-pixel-wide display gives 216-pixel
			// square thumbnails.
			thumbSize = metrics.widthPixels / 5;

			// Two workers drain the same queue. Both stay blocked on take() after the queue
			// empties, until stopLoaders interrupts them.
			loaders.add(new Thread(new ThumbnailLoader()));
			loaders.add(new Thread(new ThumbnailLoader()));
			for (Thread loader : loaders) {
				loader.start();
			}
		}

		private void stopLoaders() {
			for (Thread loader : loaders) {
				// Interrupting wakes a thread blocked in take() with InterruptedException, and the
				// worker then returns.
				loader.interrupt();
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			((CheckedImageView) view).setMessage(JmlApplication.getAppContext().getString(R.string.msg_loading));
			((CheckedImageView) view).setAlpha(0);
			ThumbnailItem item = new ThumbnailItem();
			item.view = (CheckedImageView) view;
			item.imageId = cursor.getLong(0);
			item.rotation = cursor.getLong(8);
			// The tag is set before queuing, so the newest binding always wins the workers'
			// comparison. Any older item still queued for this view is skipped.
			view.setTag(Long.valueOf(item.imageId));
			enqueue(item);

			LyricSyncBgDb db = new LyricSyncBgDb(context);
			// The checked state is reread from the database on every bind, which keeps recycled
			// cells consistent with taps and bulk actions.
			LinkRecord record = db.getByPath(cursor.getString(3));
			((CheckedImageView) view).setChecked(record != null);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			CheckedImageView view = new CheckedImageView(context);
			// The square cell size plus CENTER_CROP fills each cell without distortion.
			view.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
			view.setAdjustViewBounds(true);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);

			// 独自のチェックボックスを使用する
			view.setCheckMarkDrawable(R.drawable.checkbox_stateful);
			return view;
		}

		private void enqueue(ThumbnailItem item) {
			// The queue is unbounded, so offer always accepts the item.
			loadQueue.offer(item);
		}
	}
}
