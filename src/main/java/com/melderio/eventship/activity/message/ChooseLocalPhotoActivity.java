/*
 * Lets the user pick up to maxNum local JPEG or PNG photos, first offering those taken inside an
 * event's time range and, on request, all the others, then returns the paths and generated keys of
 * the chosen photos to the caller. onCreate reads the range, limit and ids from the Intent, asks
 * the media scanner to rescan storage and starts loadLocalPhotos, whose worker thread splits
 * MediaStore rows into eventPhotos and outOfRangePhotos and then posts to the main-thread handler,
 * which builds both adapters. The selection list owned by PhotoGridAdapter is what the item-click
 * handlers and onActivityResult edit, before handing it to SelectedPhotoAdapter and resizing the
 * selected strip. Saving runs uploadSelectedPhotos on another thread, which writes two scaled
 * copies per photo and posts MSG_SELECTION_READY so the handler sets the result and finishes.
 */
package com.melderio.eventship.activity.message;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.javabean.ImageInfo;
import com.melderio.eventship.util.BitmapRecycler;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.ImageLoader;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.ScreenUtil;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.ViewUtils;
import com.melderio.eventship.view.GalleryWidget.MyImageView;
import com.melderio.eventship.view.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @ClassName:ChooseLocalPhotoActivity
 * @Description:本地相册选择照片
 */
public class ChooseLocalPhotoActivity extends MyBaseActivity implements OnClickListener{
	//动态扫描SDCard MediaStore返回标识
	private static final int MSG_SCAN_FAILED = 0;
	/**
	 * Codes for handler messages: the scan thread posts one of the first two, and the save thread
	 * posts MSG_SELECTION_READY with a map in msg.obj.
	 */
	private static final int MSG_NO_PHOTO_FOUND = 0;
	private static final int MSG_PHOTOS_LOADED = 1;
	private static final int MSG_SELECTION_READY = 2;
	
	private static final String TAG = ChooseLocalPhotoActivity.class.getSimpleName();
	
	//图片数据结构，事件时间范围
	private ArrayList<ImageInfo> eventPhotos;
	/**
	 * Photos whose DATE_TAKEN falls outside beginTime..endTime; they are appended to eventPhotos
	 * only when the user taps the "more" cell.
	 */
	private ArrayList<ImageInfo> outOfRangePhotos;
	private PhotoGridAdapter photoGridAdapter;
	
	private SelectedPhotoAdapter selectedPhotoAdapter;
	/**
	 * Starts as the empty list made in loadLocalPhotos; each click handler then reassigns it to
	 * PhotoGridAdapter's list, so after the first click both names refer to one list.
	 */
	private ArrayList<String> selectedPaths;
	
	//数据
	private long beginTime;
	private long endTime;//事件时间范围
	private int maxNum;//最多选择图片数量
	private String eventId;//约付事件ID
	private String userId;//用户ID
	/**
	 * Read from a dimension resource and multiplied by the number of selected photos to size the
	 * selected strip.
	 */
	private int itemWidth;//已选图片列宽
	
	private ImageView backImageView;
	private ImageView saveImageView;
	private TextView previewTextView;
	private TextView promptTextView;
	private GridView photoGridView;
	private GridView selectedGridView;
	private ProgressBar progressBar;
	
	/**
	 * Created while the activity is constructed on the main thread, so background threads post
	 * here to touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NO_PHOTO_FOUND: {
				progressBar.setVisibility(View.GONE);
				ToastUtil.showToast(ChooseLocalPhotoActivity.this, 
						getString(R.string.not_found_photo), Toast.LENGTH_SHORT);
				break;
			}
			case MSG_PHOTOS_LOADED: {
				progressBar.setVisibility(View.GONE);
				promptTextView.setVisibility(View.VISIBLE);
				//刷新界面，显示更多
				if (eventPhotos.size() == 0) {//照片与时间无关联
					promptTextView.setGravity(Gravity.CENTER);
					promptTextView.setText(getString(R.string.not_found_photo_related_to_event_time));
				} else {//照片与事件时间相关联
					promptTextView.setGravity(Gravity.LEFT);
					promptTextView.setText(getString(R.string.found_photo_related_to_event_time));
				}
				// The adapter keeps a reference to eventPhotos itself, so the later addAll in the
				// click listener grows the data the grid shows.
				photoGridAdapter = new PhotoGridAdapter(ChooseLocalPhotoActivity.this, 
						eventPhotos, photoGridView);
				// Collapsed mode makes the last grid position the "more" tile rather than a photo.
				photoGridAdapter.setShowAll(false);
				photoGridView.setAdapter(photoGridAdapter);
				photoGridView.setOnItemClickListener(photoGridItemClickListener);
				// Handed the activity's still-empty list; it receives PhotoGridAdapter's list on
				// the first selection change.
				selectedPhotoAdapter = new SelectedPhotoAdapter(ChooseLocalPhotoActivity.this, 
						selectedPaths, selectedGridView);
				selectedGridView.setAdapter(selectedPhotoAdapter);
				selectedGridView.setOnItemClickListener(selectedItemClickListener);
				break;
			}
			// The map keys must match those put in uploadSelectedPhotos, and the two lists are
			// parallel: entry n of each belongs to the same photo.
			case MSG_SELECTION_READY: {
				ProgressDialog.dismissProgress();
				//图片生成成功，将文件的完整路径和key放入Intent中
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				ArrayList<String> path_list = (ArrayList<String>) map.get("file_path_list");
				ArrayList<String> key_list = (ArrayList<String>) map.get("key_list");
				Intent i = new Intent();
				i.putStringArrayListExtra("file_path_list", path_list);
				i.putStringArrayListExtra("key_list", key_list);
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_local_photo_view);
		//获得上一个界面传递下来的有效事件时间范围
		beginTime = 0;
		endTime = System.currentTimeMillis();
		Intent i = getIntent();
		beginTime = i.getLongExtra("begin_time", 0);
		endTime = i.getLongExtra("end_time", System.currentTimeMillis());
		maxNum = i.getIntExtra("max_num", 3);
		eventId = i.getStringExtra("event_id");
		userId = i.getStringExtra("user_id");
		initViews();
		//扫描SDcard并筛选本地照片
		scanMediaStore();
		loadLocalPhotos();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 
	 * @Title: initViews 
	 * @Description: 初始化UI
	 */
	private void initViews(){
		backImageView = (ImageView) findViewById(R.id.choose_local_photo_view_back_imageview);
		backImageView.setOnClickListener(this);
		saveImageView = (ImageView) findViewById(R.id.choose_local_photo_save_imageview);
		saveImageView.setOnClickListener(this);
		previewTextView = (TextView) findViewById(R.id.choose_local_photo_view_preview_textview);
		previewTextView.setOnClickListener(this);
		promptTextView = (TextView) findViewById(R.id.choose_local_photo_view_prompt_textview);
		promptTextView.setVisibility(View.GONE);
		photoGridView = (GridView) findViewById(R.id.choose_local_photo_view_gridview);
		selectedGridView = (GridView) findViewById(R.id.choose_local_photo_view_selected_gridview);
		progressBar = (ProgressBar) findViewById(R.id.choose_local_photo_view_progressbar);
	}
	
	/**
	 * 
	 * @Title: scanMediaStore 
	 * @Description: 扫描SDcard多媒体文件
	 */
	private void scanMediaStore(){
		// Asks the system media scanner to scan the external storage root given as a file URI.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://"+Environment.getExternalStorageDirectory())));
	}
	
	/**
	 * 
	 * @Title: loadLocalPhotos 
	 * @Description: 加载手机上的照片到界面
	 */
	private void loadLocalPhotos(){
		// On unmounted storage the lists stay null and no adapter is built, so only the toast
		// appears.
		if(!StorageUtil.isExternalStorageMounted()){//不可用SDcard
			ToastUtil.showToast(this, getString(R.string.
					unavailable_sdcard_status), Toast.LENGTH_SHORT);
		}else{
			// The lists are created here before the thread starts; the worker fills them and the
			// handler reads them only after MSG_PHOTOS_LOADED arrives.
			eventPhotos = new ArrayList<ImageInfo>();
			outOfRangePhotos = new ArrayList<ImageInfo>();
			selectedPaths = new ArrayList<String>();
			
			itemWidth = (int) getResources().
					getDimension(R.dimen.invite_choose_gridview_width);
			
			progressBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {//本地照片子线程执行扫描
				@Override
				public void run() {
					ContentResolver resolver = getContentResolver();
					String[] columns = new String[]{
							Images.Media.DATA,
							Images.Media.SIZE,
							Images.Media.DATE_TAKEN,
							Images.Media.DATE_ADDED,
							Images.Media.DATE_MODIFIED,
							Images.Media.LATITUDE,
							Images.Media.LONGITUDE
					};
					// Selects JPEG or PNG rows, newest DATE_TAKEN first, so both lists keep that
					// descending order.
					Cursor cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI,
							columns, Images.Media.MIME_TYPE+"=?" + " OR " + Images.Media.MIME_TYPE+"=?",
							new String[]{"image/jpeg", "image/png"}, Images.Media.DATE_TAKEN+" desc");
					// A query with no rows posts MSG_NO_PHOTO_FOUND and no adapters are ever
					// created.
					if(cursor.getCount()>0){//查询到图片
						int pathIndex = cursor.getColumnIndex(Images.Media.DATA);
						int sizeIndex = cursor.getColumnIndex(Images.Media.SIZE);
						int dateTakenIndex = cursor.getColumnIndex(Images.Media.DATE_TAKEN);
						int dateAddedIndex = cursor.getColumnIndex(Images.Media.DATE_ADDED);
						int dateModifiedIndex = cursor.getColumnIndex(Images.Media.DATE_MODIFIED);
						int latitudeIndex = cursor.getColumnIndex(Images.Media.LATITUDE);
						int longitudeIndex = cursor.getColumnIndex(Images.Media.LONGITUDE);
						while(cursor.moveToNext()){
							//按各列取出路径、文件大小、时间和位置，封装成ImageInfo对象
							String path = cursor.getString(pathIndex);
							long size = cursor.getLong(sizeIndex);
							long dateTaken = cursor.getLong(dateTakenIndex);
							long dateAdded = cursor.getLong(dateAddedIndex);
							long dateModified = cursor.getLong(dateModifiedIndex);
							double latitude = cursor.getDouble(latitudeIndex);
							double longitude = cursor.getDouble(longitudeIndex);
							// Rows with a null or empty DATA path are skipped; both range bounds
							// are inclusive, e.g. with begin 1000 and end 5000 a dateTaken of 1000
							// or 5000 goes to eventPhotos and 999 to outOfRangePhotos.
							if(path!=null && !path.equals("")){
								ImageInfo image = new ImageInfo(path, size, dateTaken, 
										dateAdded, dateModified, latitude, longitude);
								//筛选事件时间范围内的照片，放入eventPhotos，其余放入outOfRangePhotos
								if (image.dateTaken < beginTime || image.dateTaken > endTime) {
									outOfRangePhotos.add(image);
								} else {
									eventPhotos.add(image);
								}
							}
						}
						//将解析好的本地图片数据结果回调通知界面
						handler.sendEmptyMessage(MSG_PHOTOS_LOADED);
					}else{
						handler.sendEmptyMessage(MSG_NO_PHOTO_FOUND);
					}
					// The cursor is closed after the message is sent, which is fine because the
					// handler reads only the filled lists.
					cursor.close();
				}
			}).start();
		}
	}
	
	/**
	 * GridView allowing a number of checked items.
	 *
	 */
	private class PhotoGridAdapter extends BaseAdapter{
		private Context context;
		private ArrayList<ImageInfo> images;
		/**
		 * This adapter's own list is the one every selection change edits; cells show the
		 * selection overlay for paths it contains.
		 */
		private ArrayList<String> selectedPaths;
		/**
		 * True only during a fling; passed to ImageLoader, and when the fling ends the grid is
		 * refreshed so visible cells load again.
		 */
		private boolean scrolling;
		private boolean showAll;
		/**
		 * One size shared by all cells, updated from MyImageView's measure callback and passed to
		 * the loader as the target; it stays 0,0 until a cell is measured.
		 */
		private Point measuredSize = new Point(0, 0);
		private GridView gridView;
		
		public PhotoGridAdapter(Context context, ArrayList<ImageInfo> images, 
				GridView gridView) {
			super();
			this.context = context;
			this.images = images;
			this.gridView = gridView;
			// Attaching the scroll listener here means scrolling tracks only this grid.
			this.gridView.setOnScrollListener(scrollListener);
			selectedPaths = new ArrayList<String>();
			scrolling = false;
			showAll = false;
		}

		@Override
		public int getCount() {
			// Example: 5 images collapsed gives 6 cells, the last being "more"; expanded gives 5;
			// an empty list gives 1 collapsed and 0 expanded.
			if(images == null || images.size() == 0)//未扫描到本地照片显示为空
				return showAll ? 0 : 1;
			return showAll ? images.size() : (images.size()+1);
		}

		@Override
		public Object getItem(int position) {
			// The click listener handles the "more" position before calling this, so the index is
			// always a photo position there.
			if(images != null && images.size()!=0)
				return images.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The "more" tile is inflated fresh each time and not taken from convertView.
			if(!showAll && position == (getCount() - 1)){
				convertView = View.inflate(context, R.layout.gridview_item_choose_local_photo_more, null);
			}
			else {
				// Only a recycled view carrying a tag is reused as a photo cell; any other is
				// inflated again.
				if (convertView == null || convertView.getTag() == null){
					convertView = View.inflate(context, R.layout.gridview_item_choose_local_photo, null);
				}
				MyImageView imageView = (MyImageView) ViewUtils.findViewCached(convertView, 
						R.id.gridview_item_choose_local_photo_myimageview);
				final ImageView selectedFront = (ImageView) ViewUtils.findViewCached(convertView,
						R.id.gridview_item_choose_local_photo_selected_front_imageview);
				final ImageView selectedIndicator = (ImageView) ViewUtils.findViewCached(convertView, 
						R.id.gridview_item_choose_local_photo_selected_imageview);

				imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
					@Override
					public void onMeasured(int width, int height) {
						measuredSize.set(width, height);
					}
				});

				ImageInfo imageInfo = images.get(position);
				// The path is stored as the view tag so the async callback can find the view still
				// showing this path; if the cell was recycled for another path the lookup misses
				// and the late bitmap is dropped.
				imageView.setTag(imageInfo.path);
				
				// Both the overlay and the check mark follow membership in selectedPaths.
				selectedFront.setVisibility(selectedPaths.contains(imageInfo.path) ? View.VISIBLE : View.GONE);
				selectedIndicator.setVisibility(selectedPaths.contains(imageInfo.path) ? View.VISIBLE : View.GONE);

				// A null return shows the placeholder, and the listener sets the bitmap once it is
				// delivered.
				Bitmap image = ImageLoader.getInstance().loadImage(imageInfo.path, measuredSize, 
						scrolling, new ImageLoader.OnImageLoadedListener(){
					@Override
					public void onImageLoaded(Bitmap bitmap, String path) {
						ImageView myImageView = (ImageView) gridView.findViewWithTag(path);
						if(myImageView!=null && bitmap!=null){
							myImageView.setImageBitmap(bitmap);
						}
					}
				});
				if (image == null) {
					imageView.setImageResource(R.drawable.pictures_no);
				} else {
					imageView.setImageBitmap(image);
				}
			}
			return convertView;
		}

		public ArrayList<String> getSelectedPaths() {
			return selectedPaths;
		}
		
		public void setSelectedPaths(ArrayList<String> selectedPaths) {
			this.selectedPaths = selectedPaths;
		}

		public boolean isShowAll() {
			return showAll;
		}
		
		public void setShowAll(boolean showAll) {
			this.showAll = showAll;
		}

		private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            // Fling sets scrolling; idle or touch scrolling clears it and refreshes the grid
	            // so images skipped during the fling are requested.
	            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
	            	scrolling = true;
	            } else {
	            	scrolling = false;
	            	notifyDataSetChanged();
	            }
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                             int visibleItemCount, int totalItemCount) {
	        }
	    };
	}
	
	/**
	 * GridView of selected photo adapter.
	 *
	 */
	class SelectedPhotoAdapter extends BaseAdapter{
		/**
		 * Holds whichever list the activity last passed in; the count comes from
		 * CollectionUtil.size.
		 */
		private ArrayList<String> selectedPaths;
		private LayoutInflater inflater;
		private Point measuredSize = new Point(0, 0);
		private GridView gridView;
		
		public SelectedPhotoAdapter(Context context, 
				ArrayList<String> selectedPaths, GridView gridView) {
			inflater = LayoutInflater.from(context);
			this.selectedPaths = selectedPaths;
			this.gridView = gridView;
		}

		public ArrayList<String> getSelectedPaths() {
			return selectedPaths;
		}
		
		public void setSelectedPaths(ArrayList<String> selectedPaths) {
			this.selectedPaths = selectedPaths;
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(selectedPaths);
		}

		@Override
		public Object getItem(int position) {
			return selectedPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflated with the parent for layout params but not attached, as an adapter view must
			// be.
			if(convertView == null)
				convertView = inflater.inflate(R.layout.gridview_item_photo_selected,
                        parent, false);
			final MyImageView imageView = (MyImageView) ViewUtils.findViewCached(convertView, 
					R.id.gridview_item_photo_selected_imageview);
			
			imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				@Override
				public void onMeasured(int width, int height) {
					measuredSize.set(width, height);
				}
			});

			String path = selectedPaths.get(position);
			// Same tag-by-path lookup as the photo grid, so a late bitmap lands only on a view
			// still showing that path.
			imageView.setTag(path);

        	Bitmap image = ImageLoader.getInstance().loadImage(path, measuredSize, 
        				new ImageLoader.OnImageLoadedListener() {
				@Override
				public void onImageLoaded(Bitmap bitmap, String path) {
					ImageView myImageView = (ImageView) gridView.findViewWithTag(path);
					if(myImageView!=null && bitmap!=null){
						myImageView.setImageBitmap(bitmap);
					}
				}
			});
			if (image == null) {
				imageView.setImageResource(R.drawable.pictures_no);
			} else {
				imageView.setImageBitmap(image);
			}
			return convertView;
		}
	}
	
	//点击事件监听器
	private OnItemClickListener photoGridItemClickListener = new OnItemClickListener() {
		// Tapping the last cell in collapsed mode expands the grid; any other tap toggles that
		// photo, then the preview label, the selected strip and both grids are updated.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//点击按钮->更多<-->show all,刷新界面
			if(!photoGridAdapter.isShowAll() 
					&& (position == photoGridAdapter.getCount()-1)){
				promptTextView.setVisibility(View.GONE);
				photoGridAdapter.setShowAll(true);
				// eventPhotos is the adapter's list, so adding the out-of-range photos grows the
				// grid; with showAll true the "more" cell disappears, e.g. 4 in range and 10
				// outside go from 5 cells to 14.
				eventPhotos.addAll(outOfRangePhotos);
				photoGridAdapter.notifyDataSetChanged();
			}else{
				// Always edits the adapter's list so both grids and the save step see one
				// selection.
				selectedPaths = photoGridAdapter.getSelectedPaths();
				String path = ((ImageInfo) photoGridAdapter.getItem(position)).path;
				// Removal is checked before the limit, so a photo can be deselected even when
				// maxNum is reached.
				if(selectedPaths.contains(path)){
					selectedPaths.remove(path);
				}else if(selectedPaths.size() < maxNum){
					// New picks go to the front, e.g. choosing A then B gives [B, A];
					// uploadSelectedPhotos walks the list backwards to restore pick order.
					selectedPaths.add(0, path);
				}else{
					ToastUtil.showToast(ChooseLocalPhotoActivity.this, 
							"最多支持选择"+maxNum+"张图片", Toast.LENGTH_SHORT);
					// At the limit nothing changes and the views are not refreshed.
					return;
				}
				int selectedNum = selectedPaths.size();
				previewTextView.setText("预览("+selectedNum+")");
				previewTextView.setEnabled(selectedNum > 0);
				selectedPhotoAdapter.setSelectedPaths(selectedPaths);
				selectedGridView.setColumnWidth(itemWidth);
				selectedGridView.setNumColumns(selectedNum);
				selectedGridView.setHorizontalSpacing(6);
				// Strip width is itemWidth per photo plus 6 between neighbours, e.g. itemWidth 100
				// and 3 photos give 300 + 12 = 312.
				int itemSumWidth = itemWidth * selectedNum+(selectedNum-1) * 6;
				LayoutParams params = new LayoutParams(itemSumWidth, LayoutParams.WRAP_CONTENT);
				selectedGridView.setLayoutParams(params);
				selectedPhotoAdapter.notifyDataSetChanged();
				photoGridAdapter.setSelectedPaths(selectedPaths);
				photoGridAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private OnItemClickListener selectedItemClickListener = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Removes the tapped thumbnail's path from the adapter's list, then redraws the strip
			// and the main grid the same way the photo grid listener does.
			String selectedimagePath = (String) selectedPhotoAdapter.getItem(position);
			selectedPaths = photoGridAdapter.getSelectedPaths();
			selectedPaths.remove(selectedimagePath);
			int selectedNum = selectedPaths.size();
			previewTextView.setText("预览("+selectedNum+")");
			previewTextView.setEnabled(selectedNum > 0);
			selectedPhotoAdapter.setSelectedPaths(selectedPaths);
			selectedGridView.setNumColumns(selectedNum);
			selectedGridView.setHorizontalSpacing(6);
			int itemSumWidth = itemWidth * selectedNum + (selectedNum-1) * 6;
			LayoutParams params = new LayoutParams(itemSumWidth,LayoutParams.WRAP_CONTENT);
			selectedGridView.setLayoutParams(params);
			selectedPhotoAdapter.notifyDataSetChanged();
			photoGridAdapter.setSelectedPaths(selectedPaths);
			photoGridAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * 
	 * @Title: uploadSelectedPhotos 
	 * @Description: 循环重新生成选中图片为相应尺寸并保存，同时计算其key，返回路径和key列表
	 */
	private void uploadSelectedPhotos(){
		// The progress dialog stays up until the handler gets MSG_SELECTION_READY.
		ProgressDialog.showProgressRes(ChooseLocalPhotoActivity.this, R.string.in_progressing);
		new Thread(){
			public void run() {
				int thumbnailWidth = getResources().getDimensionPixelSize(
						R.dimen.chat_content_picture_width_size);
				int fileWidth = ScreenUtil.getScreenWidth(ChooseLocalPhotoActivity.this);
                ArrayList<String> path_list = new ArrayList<String>();
                ArrayList<String> key_list = new ArrayList<String>();
				String path;
				// Walking from the last index back to 0 outputs photos in the order they were
				// picked, since new picks were inserted at index 0.
				for(int i=selectedPaths.size()-1;i >= 0;i--){
					path = selectedPaths.get(i);//图片完整路径
					//截取文件名
					File file = new File(path);
					String file_name = file.getName();
					// The key is built from the event id, user id and file name, and names both
					// saved copies.
					String key = QiniuHelper.generateFileName(
							eventId, userId, file_name);//生成文件key
					//执行图片生成
					saveScaledPhotos(path, key, thumbnailWidth, fileWidth);
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("file_path", path);
					map.put("key", key);
					path_list.add(path);
					key_list.add(key);
				}
	
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("file_path_list", path_list);
				map.put("key_list", key_list);
				// The map travels in msg.obj to the handler, which builds the result Intent from
				// it.
				Message message = handler.obtainMessage(MSG_SELECTION_READY, map);
				handler.sendMessage(message);
			};
		}.start();
	}
	 
	/**
	 * 
	 * @Title: saveScaledPhotos 
	 * @Description: 将图片生成指定尺寸并保存
	 */
	private void saveScaledPhotos(String filePath, String key, int firstSize, int secondSize){
		//将原图生成指定宽度的图片，以key为文件名保存到缓存目录
		Bitmap temp = BitmapUtils.decodeSampledByWidth(filePath, firstSize);
		if (temp.getWidth() > firstSize) {
			temp = BitmapUtils.scaleToWidth(temp, firstSize);
		}
		BitmapUtils.saveExternalWithQuality(
				temp, "ttsharing/cache", key, 85);
		// Each bitmap is recycled right after saving to free memory before the next decode.
		BitmapRecycler.recycle(temp);
		
		//对应指定的key对本地图片进行正式压缩保存
		Bitmap bitmap = BitmapUtils.decodeSampledByWidth(filePath, secondSize);
		if(bitmap.getWidth() > secondSize) {
			bitmap = BitmapUtils.scaleToWidth(bitmap, secondSize);
		}
		BitmapUtils.saveExternalWithQuality(bitmap
				, "ttsharing/middle_photo", key, 85);
		BitmapRecycler.recycle(bitmap);
	}

	@Override
	public void onClick(View v) {
		// Back finishes with no result set; save with nothing selected shows a toast and returns
		// RESULT_CANCELED; preview opens with request code 0, which onActivityResult matches.
		switch (v.getId()) {
		case R.id.choose_local_photo_view_back_imageview:
			finish();
			break;
		case R.id.choose_local_photo_save_imageview:
			if (CollectionUtil.isEmpty(selectedPaths)) {
				ToastUtil.showToast(ChooseLocalPhotoActivity.this, 
						getString(R.string.no_select_any_photo), Toast.LENGTH_SHORT);
				setResult(RESULT_CANCELED);
				finish();
			} else {
				uploadSelectedPhotos();
			}
			break;
		case R.id.choose_local_photo_view_preview_textview:
			Intent i = new Intent(this, PreviewSelectedImageActivity.class);
			i.putStringArrayListExtra("selected_list", selectedPaths);
			startActivityForResult(i, 0);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The adapter exists only after photos loaded, so the null check covers leaving before or
		// without a scan result.
		if (photoGridAdapter != null) {
			ArrayList<String> selectedPaths = photoGridAdapter.getSelectedPaths();
			LogUtils.logInfo(TAG, selectedPaths != null ? selectedPaths.toString() : "");
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the preview screen's result is handled, and only its "unselected_list" entries are
		// removed from the selection.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			ArrayList<String> unselectedPaths = 
					data.getStringArrayListExtra("unselected_list");
			if (unselectedPaths != null && unselectedPaths.size() > 0) {
				selectedPaths = photoGridAdapter.getSelectedPaths();
				for (String p : unselectedPaths) {
					selectedPaths.remove(p);
				}
				// The views are redrawn the same way as after a grid tap so the label, strip width
				// and overlays match the reduced selection.
				int selectedNum = selectedPaths.size();
				previewTextView.setText("预览("+selectedNum+")");
				previewTextView.setEnabled(selectedNum > 0);
				selectedPhotoAdapter.setSelectedPaths(selectedPaths);
				selectedGridView.setColumnWidth(itemWidth);
				selectedGridView.setNumColumns(selectedNum);
				selectedGridView.setHorizontalSpacing(6);
				int itemSumWidth = itemWidth * selectedNum+(selectedNum-1) * 6;
				LayoutParams params = new LayoutParams(itemSumWidth, LayoutParams.WRAP_CONTENT);
				selectedGridView.setLayoutParams(params);
				selectedPhotoAdapter.notifyDataSetChanged();
				photoGridAdapter.setSelectedPaths(selectedPaths);
				photoGridAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
