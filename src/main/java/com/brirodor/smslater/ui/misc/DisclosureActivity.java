/*
 * Privacy disclosure screen shown before the guide. Both confirm handlers mark the disclosure
 * agreed and open NewGuideActivity; onClickConfirm0 also records acceptance of the privacy policy.
 * Cancelling asks for confirmation before finishing. The screen has no toolbar and turns off the
 * base class's second check.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.ui.guide.NewGuideActivity;
import com.brirodor.smslater.utils.DeviceUtils;

public class DisclosureActivity extends BaseSubActivity {
  @BindView(R.id.tvDisclosureContent0)
  TextView tvDisclosureContent0;
  @BindView(R.id.tvDisclosureContent1)
  TextView tvDisclosureContent1;

  public void onClickCancel0(View v) {
    // Only button index 0 finishes the screen; any other choice leaves the disclosure open.
    DialogUtils.showConfirmDialogByRes(this, R.string.confirm, R.string.confirm_exit, new DialogUtils.DialogCallback() {
      @Override
      public void onButtonClick(int buttonIndex) {
        if(0 == buttonIndex) {
          finish();
        }
      }
    });

  }

  public void onClickConfirm0(View v) {
    // This activity is not finished, so pressing back from the guide returns here.
    DeviceUtils.acceptPrivacyPolicy(this);
    DeviceUtils.markDisclosureAgreed(this);
    Intent intent = new Intent(this, NewGuideActivity.class);
    startActivity(intent);
  }

  private void bindDisclosureText() {
    // Both texts are rendered from HTML. The second gets link handling so its links can be tapped,
    // and the first scrolls.
    tvDisclosureContent0.setText(Html.fromHtml(String.format(getString(R.string.templ_disclosure_content0))));
    tvDisclosureContent1.setText(Html.fromHtml(String.format(getString(R.string.templ_disclosure_content1))));
    tvDisclosureContent1.setMovementMethod(LinkMovementMethod.getInstance());
    tvDisclosureContent0.setMovementMethod(new ScrollingMovementMethod());
  }

  @Override
  protected int getToolbarId() {
    return 0;
  }

  @Override
  protected boolean requiresSecondCheck() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Views are bound before super.onCreate, and the text is filled after it.
    setContentView(R.layout.activity_disclosure);
    ButterKnife.bind(this);
    super.onCreate(savedInstanceState);
    bindDisclosureText();
  }

  public void onClickConfirm2(View v) {
    DeviceUtils.markDisclosureAgreed(this);
    Intent intent = new Intent(this, NewGuideActivity.class);
    startActivity(intent);
  }
}
