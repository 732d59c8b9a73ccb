/*
 * Edits the user's email field in the same way as the other single-field profile screens. The old
 * address comes from the "value" intent extra and fills a focused text box. The save image posts
 * the typed text and the stored uid through UserApi.updateProfile behind a progress dialog. A
 * successful save closes the screen, and a failure shows the server message and keeps it open.
 */
package com.melderio.eventship.activity.more;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.view.ProgressDialog;

/**
 * 编辑 邮箱
 * @ClassName: EditUserEmailActivity
 */
public class EditUserEmailActivity extends MyBaseActivity implements View.OnClickListener {
    
    private ImageView backImageView;
    private ImageView saveImageView;
    
    private EditText editText;
    
    private String uid;
    private String email;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_userinfo_email_view);
        
        // loadUserInfo has to come before initViews, because the text box is filled from the email
        // it reads.
        loadUserInfo();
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
    
    private void loadUserInfo() {
        uid = AuthStore.getUid(this);
        email = getIntent().getStringExtra("value");
    }
    
    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.edit_userinfo_email_view_back_imageview);
        saveImageView = (ImageView) findViewById(R.id.edit_userinfo_email_view_save_imageview);
        backImageView.setOnClickListener(this);
        saveImageView.setOnClickListener(this);
        
        editText = (EditText) findViewById(R.id.edit_userinfo_email_view_edittext);
        editText.setText(email);
        editText.requestFocus();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_userinfo_email_view_back_imageview:
                finish();
                break;
            case R.id.edit_userinfo_email_view_save_imageview:
                saveEmail();
                break;
        }
    }
    
    /**
     * The typed text is sent unchecked; there is no address format test, and a blank box posts an
     * empty string.
     */
    private void saveEmail() {
        email = editText.getText().toString();
        ProgressDialog.showProgressRes(this, R.string.in_saving);
        
        ContentValues values = new ContentValues();
        // Only the uid and the email key go into the request.
        values.put("uid", uid);
        values.put("email", email);
        UserApi.updateProfile(this, values, new ResultCallback() {
            
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                // Closes without calling setResult, so the caller gets no success code from this
                // screen.
                finish();
            }
            
            @Override
            public void onFailure(String errorMsg) {
                ProgressDialog.dismissProgress();
                // The screen stays open after the message, keeping the typed address for another
                // attempt.
                ToastUtil.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
            }
            
        });
    }
    
}
