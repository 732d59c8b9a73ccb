/*
 * Shows a static about screen whose only changing content is the app version name, read through
 * VersionUtil when the screen is created; the back image closes it.
 */
package com.melderio.eventship.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.VersionUtil;

/**
 * 关于
 * @ClassName: AboutActivity
 */
public class AboutActivity extends MyBaseActivity implements View.OnClickListener {
    
    private ImageView backImageView;
    private TextView versionNameTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_about_view);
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
    
    /**
     * Must run after setContentView in onCreate, because both lookups search the layout inflated
     * there.
     */
    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.more_about_view_back_imageview);
        backImageView.setOnClickListener(this);
        versionNameTextView = (TextView) findViewById(R.id.more_about_view_version_name_textview);
        // The label is the fixed prefix "版本" (version) followed directly by the version name, with
        // no separator between them.
        versionNameTextView.setText("版本" + VersionUtil.getVersionName(this));
    }
    
    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener, so any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.more_about_view_back_imageview:
                finish();
                break;
        }
    }
    
}
