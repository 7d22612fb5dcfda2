/*
 * Disclosure screen that returns the user's choice to the activity that started it. Both buttons
 * finish with RESULT_OK and put "true" or "false" in the "agreeResult" extra; only confirming
 * stores the agreement through DeviceUtils. The caller must read the extra, because the result
 * code is the same in both cases.
 */
package com.brirodor.smslater.ui.misc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.DeviceUtils;

public class DisclosureDingzhiActivity extends BaseSubActivity {

  @BindView(R.id.tvDisclosureContent0)
  TextView tvDisclosureContent0;

  @Override
  protected int getToolbarId() {
    return 0;
  }

  @Override
  protected boolean requiresSecondCheck() {
    return false;
  }

  private void finishWithResult(boolean agree) {
    Intent intent = new Intent();
    // The choice is stored as the string "true" or "false", not as a boolean extra.
    intent.putExtra("agreeResult", "" + agree);
    // RESULT_OK is used for a refusal too. Leaving with back instead gives the default canceled
    // result with no extra.
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  public void onClickCancel0(View v) {
    finishWithResult(false);
  }

  public void onClickConfirm0(View v) {
    DeviceUtils.markDingzhiAgreed(this);
    finishWithResult(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_disclosure_dingzhi);
    ButterKnife.bind(this);
    super.onCreate(savedInstanceState);
    showDisclosureText();
  }

  private void showDisclosureText() {
    tvDisclosureContent0.setText(Html.fromHtml(String.format(getString(R.string.templ_disclosure_content2))));
  }

}
