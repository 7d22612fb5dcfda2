package com.brirodor.base.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.R;

/**
 * Shows a drawable with a description. Extras: imageName (name of a drawable resource), imageDesc
 * (text) and downloadUrl; a download link is offered only when downloadUrl is a real address (not
 * empty and not "#").
 */
public class ShowImageActivity extends BaseSubActivity {

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_show_image);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String imageName = intent.getStringExtra("imageName");
        String imageDesc = intent.getStringExtra("imageDesc");
        final String downloadUrl = intent.getStringExtra("downloadUrl");

        ImageView ivImage = findViewById(R.id.iv_show_image);
        int imageResId = imageName == null ? 0
                : getResources().getIdentifier(imageName, "drawable", getPackageName());
        if (imageResId != 0) {
            ivImage.setImageResource(imageResId);
        } else {
            ivImage.setVisibility(View.GONE);
        }

        TextView tvDesc = findViewById(R.id.tv_show_image_desc);
        tvDesc.setText(imageDesc == null ? "" : imageDesc);

        TextView tvDownload = findViewById(R.id.tv_show_image_download);
        if (downloadUrl == null || downloadUrl.trim().length() == 0 || downloadUrl.equals("#")) {
            tvDownload.setVisibility(View.GONE);
        } else {
            tvDownload.setVisibility(View.VISIBLE);
            tvDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    } catch (Exception e) {
                        Toast.makeText(ShowImageActivity.this, R.string.noBrowserTips, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
