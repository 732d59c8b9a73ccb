/*
 * Shows a web page inside a WebView with JavaScript and zoom enabled; its fixed address is passed
 * through HttpClient.rewrite. A progress bar is made visible during setup and hidden once the page
 * reports full progress or a load error. Tapped links load in the same WebView. The hardware back
 * key walks back through its history before leaving the screen, while the back image closes the
 * screen at once.
 */
package com.melderio.eventship.activity.more;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.HttpClient;

public class FunctionInstructionActivity extends MyBaseActivity implements OnClickListener{

	private ImageView backImageView;
	private ProgressBar progressBar;
	
	private WebView webView;
	/**
	 * Loading the address here and returning true keeps links from being handed to an outside
	 * browser app.
	 */
	private WebViewClient webViewClient = new WebViewClient(){

		// keep navigation inside this WebView
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			webView.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Hides the bar on a failed load, since progress may then never reach 100.
			progressBar.setVisibility(View.GONE);
		}
	};
	
	private WebChromeClient webChromeClient = new WebChromeClient(){
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Progress runs from 0 to 100, and only the final value hides the bar. Nothing shows
			// it again, so later page loads run without it.
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_function_instruction_view);
		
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
	
	private void initViews(){
		backImageView = (ImageView)findViewById(R.id.more_function_instruction_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		progressBar = (ProgressBar)findViewById(R.id.more_function_instruction_view_progressbar);
		progressBar.setVisibility(View.VISIBLE);
		
		webView = (WebView)findViewById(R.id.more_function_instruction_view_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		
		// Both clients are attached before loadUrl, so the first load already reports to them.
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		webView.loadUrl(HttpClient.rewrite("http://appsite.example/index/intro"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.more_function_instruction_view_back_imageview:
				finish();
				break;
			default:	
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, back goes one page back and consumes the key; on the first page it falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {  
	        webView.goBack();  
	        return true;  
	    }  

		return super.onKeyDown(keyCode, event);
	}

}
