/*
 * Shows a QR code image read from a file whose path comes in the launching Intent, with a back
 * button that closes the screen. onCreate sets the layout and finds the views before loading the
 * picture, so the image view exists when loadQRCode uses it.
 */
package com.melderio.eventship.activity.read;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.BitmapUtils;

public class ReadShareQRCodeActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView backImageView;
    private ImageView qrCodeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_share_qrcode_view);

        initViews();
        loadQRCode();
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
        backImageView = (ImageView) findViewById(R.id.read_share_qrcode_view_back_imageview);
        backImageView.setOnClickListener(this);

        qrCodeImageView = (ImageView) findViewById(R.id.read_share_qrcode_view_qrcode_imageview);
    }

    private void loadQRCode() {
        Intent intent = getIntent();
        // When the "file_path" extra is absent, the image view is left as the layout defines it.
        String path = intent.getStringExtra("file_path");
        if (path != null) {
            Bitmap bitmap = BitmapUtils.decodeFile(path);
            qrCodeImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so every other id falls through.
        switch (v.getId()) {
        case R.id.read_share_qrcode_view_back_imageview:
            finish();
            break;

        default:
            break;
        }
    }
}
