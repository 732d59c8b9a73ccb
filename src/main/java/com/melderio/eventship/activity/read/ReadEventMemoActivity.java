/*
 * Displays an event's memo as HTML and, when a valid link is given, a row that opens that link in
 * another app. Both values come from the intent extras memo and link_url, and loadData decides
 * which views are visible.
 */
package com.melderio.eventship.activity.read;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.StringUtil;

/**
 * 阅读一个活动的详细纪要
 */
public class ReadEventMemoActivity extends MyBaseActivity implements View.OnClickListener {
    private ImageView backImageView;
    private TextView emptyMemoTextView;
    private WebView memoWebView;
    private RelativeLayout moreDetailLayout;
    private TextView moreDetailTextView;

    private String memo;
    private String linkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_event_memo_view);
        initViews();
        // initViews must run first, because loadData changes visibility on the views it finds.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_event_memo_back_imageview);
        backImageView.setOnClickListener(this);
        emptyMemoTextView = (TextView) findViewById(R.id.read_event_memo_view_prompt_textview);
        memoWebView = (WebView) findViewById(R.id.read_event_memo_view_webview);
        moreDetailLayout = (RelativeLayout) findViewById(R.id.read_event_memo_view_more_detail_rl);
        moreDetailTextView = (TextView) findViewById(R.id.read_event_memo_view_more_detail_textview);

    }

    private void loadData() {
        Intent intent = getIntent();
        memo = intent.getStringExtra("memo");
        linkUrl = intent.getStringExtra("link_url");
        // A null or empty memo shows the prompt text and hides the WebView.
        if (TextUtils.isEmpty(memo)) {
            emptyMemoTextView.setVisibility(View.VISIBLE);
            memoWebView.setVisibility(View.GONE);
        } else {
            memoWebView.setVisibility(View.VISIBLE);
            // With no base URL, the memo string is rendered as UTF-8 HTML directly.
            memoWebView.loadDataWithBaseURL(null, memo, "text/html", "UTF-8", null);
        }

        // The click listener is attached only when StringUtil.isUrl accepts the link, so openLink
        // runs only with a link that passed that check.
        if (!StringUtil.isUrl(linkUrl)) {
            moreDetailLayout.setVisibility(View.GONE);
        } else {
            moreDetailLayout.setVisibility(View.VISIBLE);
            moreDetailLayout.setOnClickListener(this);
            moreDetailTextView.setText("查看更多详情: " + linkUrl);
        }
    }

    private void openLink() {
        Intent intent = new Intent();
        // A VIEW intent with the link as data lets the system pick an app that can open it.
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(linkUrl);
        intent.setData(content_url);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_event_memo_back_imageview:
                finish();
                break;
            case R.id.read_event_memo_view_more_detail_rl:
                openLink();
                break;
        }
    }
}
