/*
 * Shows one text box prefilled with the memo the caller passed in, and returns the edited text
 * when the save icon is tapped. readIntent must run before initViews, because initViews copies the
 * memo field into the box.
 */
package com.melderio.eventship.activity.create;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.AppUtil;

public class CreateEventMemoActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView backImageView;
    private ImageView saveImageView;
    private EditText memoEditText;

    private String memo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_event_memo_view);

        readIntent();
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

    private void readIntent() {
        Intent intent = getIntent();
        // Null when the caller passed no memo.
        memo = intent.getStringExtra("memo");
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.create_event_memo_view_back_imageview);
        saveImageView = (ImageView) findViewById(R.id.create_event_memo_view_save_imageview);
        backImageView.setOnClickListener(this);
        saveImageView.setOnClickListener(this);

        memoEditText = (EditText) findViewById(R.id.create_event_memo_view_edittext);
        memoEditText.setText(memo);
        memoEditText.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back finishes without a result, so any edits are dropped and the caller sees
            // RESULT_CANCELED.
            case R.id.create_event_memo_view_back_imageview:
                finish();
                break;
            case R.id.create_event_memo_view_save_imageview:
                // The box takes focus when the screen opens, so the keyboard is hidden before
                // leaving.
                AppUtil.hideKeyboard(this);

                memo = memoEditText.getText().toString();

                // return the memo to the caller
                Intent retIntent = new Intent();
                // An empty box is returned as an empty string rather than null, so callers can
                // read the extra without a null check.
                retIntent.putExtra("memo", TextUtils.isEmpty(memo) ? "" : memo);
                setResult(RESULT_OK, retIntent);

                finish();
                break;
        }
    }
}
