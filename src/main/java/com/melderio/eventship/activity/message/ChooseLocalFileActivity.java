/*
 * An Android screen that lets the user browse external storage and pick one file of up to 10 MB,
 * then returns its path and an upload key as the activity result. initViews lists the storage
 * root. Tapping a directory descends into it, the back key climbs to the parent until the root is
 * reached, and tapping a file records it as the selection. currentDir, currentFiles and fileItems
 * are shared state that must stay aligned, because a list position indexes currentFiles directly
 * and each listing rebuilds the rows from that same array.
 */
package com.melderio.eventship.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.FileUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChooseLocalFileActivity extends MyBaseActivity implements View.OnClickListener {
	private static final String TAG = ChooseLocalFileActivity.class.getSimpleName();
	private TextView currentPathView;
	private ListView fileListView;
	private ImageView backImageView;
	private ImageView saveImageView;
	private TextView fileNameView;
	private TextView fileSizeView;
	
	private LocalFileAdapter adapter;
	/**
	 * One map per entry of currentFiles, in the same order; the adapter is built on this same
	 * list.
	 */
	private ArrayList<HashMap<String, Object>> fileItems = new ArrayList<HashMap<String, Object>>();
	
	private String currentPath;
	private File currentDir;
	private File[] currentFiles;
	/**
	 * Stays null until a file within the size limit is tapped, and the save button refuses to
	 * finish while it is null.
	 */
	private File selectedFile;
	private String eventId;
	private String userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_local_file_view);
		loadIntentExtras();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void loadIntentExtras() {
		Intent intent = this.getIntent();
		this.eventId = intent.getStringExtra("event_id");
		this.userId = intent.getStringExtra("user_id");
	}
	
	private void initViews() {
		this.backImageView = (ImageView) this.findViewById(R.id.choose_local_file_view_back_imageview);
		this.backImageView.setOnClickListener(this);
		this.saveImageView = (ImageView) this.findViewById(R.id.choose_local_file_view_save_imageview);
		this.saveImageView.setOnClickListener(this);
		this.fileNameView = (TextView) this.findViewById(R.id.choose_local_file_view_file_name_textview);
		this.fileSizeView = (TextView) this.findViewById(R.id.choose_local_file_view_file_size_textview);
		
		// When storage is not mounted, only a toast is shown, so the path label, list, adapter and
		// currentDir are never set up.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtil.showToast(ChooseLocalFileActivity.this, getResources().getString(R.string.nonexistence_sdcard_status), Toast.LENGTH_LONG);
		} else {
			this.currentPathView = (TextView)this.findViewById(R.id.choose_local_file_view_currentpath_textview);
			this.fileListView = (ListView) this.findViewById(R.id.choose_local_file_view_listview);
			fileListView.setOnItemClickListener(itemClickListener);
			adapter = new LocalFileAdapter(this, fileItems);
			fileListView.setAdapter(adapter);
			
			this.currentDir = Environment.getExternalStorageDirectory();
			this.currentPath = currentDir.getAbsolutePath();
			this.updatePathText(currentPath);
			this.currentFiles = currentDir.listFiles();
			this.showFiles(currentFiles);
		}
	}
	
	private void updatePathText(String path) {
		this.currentPathView.setText("当前路径：" + path);
	}
	
	/**
	 * Rebuilds every row from the given array. A null array, which listFiles returns for an
	 * unreadable directory, yields an empty list rather than an error.
	 */
	private void showFiles(File[] files) {
		fileItems.clear();
		
		try {
			if (files != null) {
				for (File file : files) {
					// The keys "icon", "name", "time" and "size" must match those read in
					// convert.
					HashMap<String, Object> item = new HashMap<String, Object>();
					if (file.isDirectory()) {
						item.put("icon", R.drawable.folder);
						String[] s = file.list(); // children file names
						// list() may also return null, so such a directory is shown as "0项"
						// instead of failing.
						int size = s != null ? s.length : 0;
						item.put("size", size + "项");
					} else {
						item.put("icon", FileUtil.getFileIconRes(file.getName()));
						item.put("size", FileUtil.formatFileSize(file.length()));
					}
					
					item.put("name", file.getName());
					item.put("time", DateUtil2.formatDateTime(file.lastModified()));
					fileItems.add(item);
				}
			}
			adapter.replaceAll(fileItems);
			this.fileListView.setSelection(0);
			// The label uses the canonical path, so a symbolic link shows its resolved location.
			// If this throws, the rows are already replaced but the label keeps the old path.
			currentPath = currentDir.getCanonicalPath();
			updatePathText(currentPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.choose_local_file_view_back_imageview: {
				this.finish();
				break;
			}
			case R.id.choose_local_file_view_save_imageview: {
				if (selectedFile != null) {
					String filePath = selectedFile.getAbsolutePath();
					String fileName = selectedFile.getName();
					// The upload key comes from eventId, userId and the file name; both ids are
					// whatever the starting intent carried, possibly null.
					String key = QiniuHelper.generateFileName(eventId, userId, fileName);
					Intent intent = new Intent();
					intent.putExtra("file_path", filePath);
					intent.putExtra("key", key);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					ToastUtil.showToast(this, getString(R.string.no_selected_any_file), Toast.LENGTH_SHORT);
				}
				break;
			}
		}
		
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// Indexing currentFiles by position is valid only because showFiles built the rows
				// from this same array in the same order.
				if (currentFiles[position].isDirectory()) {
					currentDir = currentFiles[position];
					File[] files = currentDir.listFiles();
					currentFiles = files;
					showFiles(currentFiles);
				} else {
					// Resolving the canonical path makes selectedFile refer to the real file
					// behind any symbolic link, and that is the path returned on save.
					File file = new File(currentFiles[position].getCanonicalPath());
					// files larger than 10 MB are not accepted
					if (file.length() <= 10485760L) {
						selectedFile = file;
						fileNameView.setText(selectedFile.getName());
						fileSizeView.setText(FileUtil.formatFileSize(selectedFile.length()));
					} else {
						ToastUtil.showToast(ChooseLocalFileActivity.this, getString(R.string.file_size_no_support), Toast.LENGTH_SHORT);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Canonical paths are compared so that links or different spellings of the root
				// still stop the climb. Below the root, back moves up one level and the event is
				// consumed.
				if (!currentDir.getCanonicalPath().equals(StorageUtil.getExternalStorageRoot().getCanonicalPath())) {
					currentDir = currentDir.getParentFile();
					currentFiles = currentDir.listFiles();
					showFiles(currentFiles);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "onKeyDonw:" + e.toString());
		}

		// Reached at the storage root or for any other key, so back there gets the default
		// handling of the superclass.
		return super.onKeyDown(keyCode, event);
	}
	
	class LocalFileAdapter extends BaseItemAdapter<HashMap<String, Object>> {

		public LocalFileAdapter(Context context, ArrayList<HashMap<String, Object>> list) {		     
			super(context, R.layout.listview_item_choose_local_file, list);	
		}
		
		@Override
        public void convert(ViewHolder holder, HashMap<String, Object> item, int position) {	
			// The cast relies on showFiles storing "icon" as an Integer drawable resource id; the
			// other three values are strings.
			holder.setImageRes(R.id.listview_item_choose_local_file_icon_image, (Integer)item.get("icon"));
			holder.setText(R.id.listview_item_choose_local_file_filename_textview, item.get("name").toString());
			holder.setText(R.id.listview_item_choose_local_file_modify_time_textview, item.get("time").toString());
			holder.setText(R.id.listview_item_choose_local_file_filesize_textview, item.get("size").toString()); 	    
	    }
		
	}
}
