/*
 * Guide screen with two HTML text blocks whose links can be clicked, a button that opens a video,
 * and a button that opens the device permission guide. ButterKnife binds the two buttons, and
 * setupViews fills the link text and hides one button or the other depending on the DeviceUtils
 * product family. The video opens only after the user confirms in a dialog.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.DeviceUtils;

public class EditGuideActivity extends BaseSubActivity {
    /**
     * Hidden for the ProCn family in setupViews.
     */
    @BindView(R.id.tvBtnShowVideoInGuide)
    TextView tvBtnShowVideoInGuide;

    /**
     * Hidden for the ProEn family in setupViews.
     */
    @BindView(R.id.btnPermGuide)
    TextView btnPermGuide;

    /**
     * Both link texts are filled before any button is hidden. If a device is in both families,
     * both buttons end up hidden.
     */
    private void setupViews() {
        setupGuideLinkOne();
        setupGuideLinkTwo();
        if (DeviceUtils.isProCnFamily(this)) {
            tvBtnShowVideoInGuide.setVisibility(View.GONE);
        }
        if (DeviceUtils.isProEnFamily(this)) {
            btnPermGuide.setVisibility(View.GONE);
        }
    }

    /**
     * The string resource is parsed as HTML, and LinkMovementMethod makes the links it contains
     * respond to taps. The null check skips layouts that lack this view.
     */
    private void setupGuideLinkOne() {
        TextView tv = (TextView) findViewById(R.id.tvGuideLinkOne);
        if (tv != null) {
            tv.setText(Html.fromHtml(String.format(this.getString(R.string.guide_link_one))));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Same as the first link block, using the guide_link_two resource and its own TextView.
     */
    private void setupGuideLinkTwo() {
        TextView tv = (TextView) findViewById(R.id.tvGuideLinkTwo);
        if (tv != null) {
            tv.setText(Html.fromHtml(String.format(this.getString(R.string.guide_link_two))));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.mainToolbar;
    }

    @Override
    protected boolean requiresSecondCheck() {
        return false;
    }

    /**
     * Hands the permission guide to DeviceUtils.openPermissionGuide, with this activity as the
     * context.
     */
    @OnClick(R.id.btnPermGuide)
    public void clickPermGuide() {
        DeviceUtils.openPermissionGuide(this);
    }

    @OnClick(R.id.tvBtnShowVideoInGuide)
    public void onClickBtnShowVideoInGuide() {
        // Only button result 0 sends an ACTION_VIEW intent for the fixed video address. Any other
        // result does nothing.
        DialogUtils.showConfirmDialogByRes(this, R.string.confirm, R.string.open_with_youtube, new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int buttonResult) {
                if (buttonResult == 0) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://www.youtube.com/watch?v=4Afu3YGxGuo")));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set and bound before setupViews, which uses the bound button fields.
        setContentView(R.layout.activity_guide);

        ButterKnife.bind(this);

        super.onCreate(savedInstanceState);

        setupViews();

        setTitle(getString(R.string.movement_guide_title));
    }
}
