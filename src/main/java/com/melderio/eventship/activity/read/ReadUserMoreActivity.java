/*
 * Shows a user profile's free-text field on its own page, reading it from the "value" intent extra
 * that ReadUserInfoActivity sets; the back button finishes the activity.
 */
package com.melderio.eventship.activity.read;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;

public class ReadUserMoreActivity extends MyBaseActivity implements View.OnClickListener {
    private ImageView backImageView;
    private TextView contentTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_userinfo_more_view);
        // initViews must run first, because loadContent writes into contentTextView.
        this.initViews();
        this.loadContent();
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
        backImageView = (ImageView) findViewById(R.id.read_userinfo_more_view_back_imageview);
        backImageView.setOnClickListener(this);
        contentTextView = (TextView) findViewById(R.id.read_userinfo_more_view_textview);
    }


    private void loadContent() {
        // If the extra is missing this is null, and TextView shows null as empty text.
        String content = getIntent().getStringExtra("value");
        contentTextView.setText(content);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_userinfo_more_view_back_imageview:
                finish();
                break;
            default:
                break;
        }
    }
}
