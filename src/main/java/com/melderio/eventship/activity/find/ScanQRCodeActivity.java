/*
 * Scans a QR code through the camera preview and acts on the decoded text. Text starting with
 * "check" is posted as a check-in for the stored user, and any other text is searched for an "ID:"
 * line whose number opens ReadEventActivity. onResume opens the camera at once when the preview
 * surface already exists, or otherwise waits for surfaceCreated. initCamera then builds the
 * decoding handler, and getHandler, getViewfinderView, drawViewfinder and handleDecode are its
 * public entry points. Each decode gives a beep, which is skipped unless the ringer is in normal
 * mode, and a vibration.
 */
package com.melderio.eventship.activity.find;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.camera.CameraManager;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.decoding.QRCodeHandler;
import com.melderio.eventship.decoding.InactivityTimer;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.view.ViewfinderView;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.view.ConfirmDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

public class ScanQRCodeActivity extends MyBaseActivity implements View.OnClickListener, SurfaceHolder.Callback  {
	private static final String TAG = ScanQRCodeActivity.class.getSimpleName();

	/**
	 * In milliseconds, as passed to Vibrator.vibrate(long).
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * MediaPlayer volume on its 0 to 1 scale, applied to both channels.
	 */
	private static final float BEEP_VOLUME = 0.10f;

	private ImageView backImageView;
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
	 * opening the camera now or registering for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null in every onResume and passed unchanged to QRCodeHandler, together with
	 * characterSet.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	/**
	 * Created only on the first successful initCamera and never cleared here, so later camera
	 * reopens keep the same handler.
	 */
	private QRCodeHandler captureHandler;
	
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_scan_qrcode_view);
		
		userId = AuthStore.getUserId(this);
		
		initBackButton();

		// Runs before any initCamera call, which goes through CameraManager.get().
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.find_scan_qrcode_view_viewfinderview);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}
	
	// 初始化返回按钮
	private void initBackButton(){
		backImageView = (ImageView) findViewById(R.id.find_scan_qrcode_view_back_imageview);
		backImageView.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The driver is closed on every pause; onResume reopens it through initCamera if the
		// surface survived, or else surfaceCreated does.
		CameraManager.closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.find_scan_qrcode_view_preview_surfaceview);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// A surface that outlived the pause can be used directly; otherwise the callback is
		// registered and surfaceCreated will open the camera.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate modes both disable the beep, so initBeepSound creates no player.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// An IO or runtime failure returns with no message to the user and without creating
		// captureHandler.
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (captureHandler == null) {
			captureHandler = new QRCodeHandler(this, decodeFormats, characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a second surfaceCreated from opening the driver again while the surface
		// is still marked as present.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Feedback comes first: activity is recorded, the captured frame is drawn and the beep and
		// vibration play, before the text is handled.
		inactivityTimer.onActivity();
		viewfinderView.drawResultBitmap(barcode);
		playBeepAndVibrate();
		String result = rawResult.getText();
		
		if(StringUtil.isBlank(result)){
			ToastUtil.showToast(this, "无法识码该二维码.", Toast.LENGTH_SHORT);
			finish();
			return ;
		}
		
		// The prefix test uses trimmed text, but checkIn receives the full untrimmed string.
		if(result.trim().startsWith("check")){
			checkIn(result);
		}else{
			// Each line is split on ':' and the first line whose key is exactly "ID" supplies the
			// id, e.g. "Name:Party\nID:42" gives 42. With no such line eventId stays 0 and the
			// event screen still opens with "0".
			String[] meta = rawResult.getText().split("\n");

			LogUtils.logInfo(TAG, rawResult.getText());

			long eventId = 0;
			try {
				// 从 "ID:xxx" 行中取活动 id
				for(String str:meta){
					String[] keyVals = str.split(":");
					if(keyVals[0].equals("ID")){
						// A non-numeric value, or an "ID" line with no colon (keyVals has one
						// element), throws; the catch below shows a toast instead of opening the
						// event.
						eventId = Long.valueOf(keyVals[1]);
						break;
					}
				}

				Intent intent = new Intent(getApplicationContext(),ReadEventActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("event_id", String.valueOf(eventId));
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logInfo(TAG, e.toString());
				ToastUtil.showToast(this, "无法识码该二维码.", Toast.LENGTH_SHORT);
			}
			// Reached on both the success and failure paths of the event branch; the check-in
			// branch instead stays open until its dialog is dismissed.
			finish();
		}
	}

	/**
	 * Shows a progress dialog and posts the user id with the whole scanned text. Success shows a
	 * dialog whose button closes the screen; failure only shows a toast and the activity stays
	 * open.
	 */
	private void checkIn(String code) {
		ProgressDialog.showProgressRes(this, R.string.in_checking_in_event);
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		params.put("code", code);
		EventService.checkIn(this, params, new ResultCallback(){
			@Override
			public void onSuccess(Object data) {
				ProgressDialog.dismissProgress();
				showCheckInSuccess();
			}
			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ScanQRCodeActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}
	
	private void showCheckInSuccess(){
		ConfirmDialog.showConfirm(this, 
				R.string.prompt, 
				R.string.event_check_in_success, 
				null, 
				null, 
				R.string.i_see, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						finish();
					}});
	}

	private void initBeepSound() {
		// The player is built only once and only while beeping is enabled; on IOException it is
		// set back to null, so playBeepAndVibrate skips the sound.
		if (playBeep && mediaPlayer == null) {
			// Points the volume keys at the music stream, the same stream the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the player has its data source.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Rewinds the player after each play, so the next start() plays the beep from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.find_scan_qrcode_view_back_imageview:
			finish();
			break;
		}
	}
	
	
}
