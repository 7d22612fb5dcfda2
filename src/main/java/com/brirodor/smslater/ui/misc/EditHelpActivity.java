/*
 * Shows a help title and an HTML help body, both taken from the launching intent. The caller
 * passes "helpTitle" as a string and "helpContentResId" as a string resource ID. loadHelpContent
 * fills the two text views, and onCreate then sets the fixed screen title.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;

public class EditHelpActivity extends BaseSubActivity {
    private TextView tvTitle;
    private TextView tvContent;

    private void loadHelpContent() {
        tvTitle = (TextView) findViewById(R.id.tvHelpTitle);
        tvContent = (TextView) findViewById(R.id.tvHelpContent);
        // Only an intent with at least one extra is read. Otherwise both views keep their layout
        // text.
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().size() > 0){
            String title = getIntent().getStringExtra("helpTitle");
            // The -1 default means "no resource given", so the rid>=0 check below skips the body
            // when the extra is absent.
            int rid = getIntent().getIntExtra("helpContentResId", -1);
            // A blank or missing title leaves the layout's title text in place.
            if (StringUtils.isNotBlank(title)) {
                tvTitle.setText(title);
            }
            if(rid>=0) {
                // The resource text is rendered as HTML, and LinkMovementMethod makes any links in
                // it respond to taps.
                tvContent.setText(Html.fromHtml(String.format(this.getString(rid))));
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_help);

        super.onCreate(savedInstanceState);

        loadHelpContent();

        setTitle(getString(R.string.help_content_title));
    }
}
