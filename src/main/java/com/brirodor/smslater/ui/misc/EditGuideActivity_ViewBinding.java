package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import binding.DebouncingOnClickListener;
import binding.Utils;

import com.brirodor.smslater.R;

/**
 * Binds the guide screen's two buttons as fields. Their clicks go through
 * DebouncingOnClickListener to the activity's handlers.
 */
public class EditGuideActivity_ViewBinding implements Unbinder {
    private EditGuideActivity target;

    /**
     * Keep the two views that received click listeners.
     */
    private View view2131297562;
    private View view2131296446;

    @UiThread
    public EditGuideActivity_ViewBinding(final EditGuideActivity target, View source) {
        this.target = target;

        View view;
        // The description names both the field and the handler attached to this view.
        view = Utils.findRequiredView(source, R.id.tvBtnShowVideoInGuide, "field 'tvBtnShowVideoInGuide' and method 'onClickBtnShowVideoInGuide'");
        target.tvBtnShowVideoInGuide = Utils.a(view, R.id.tvBtnShowVideoInGuide, "field 'tvBtnShowVideoInGuide'", TextView.class);
        view2131297562 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBtnShowVideoInGuide();
            }
        });
        // The same binding for the permission-guide button and clickPermGuide.
        view = Utils.findRequiredView(source, R.id.btnPermGuide, "field 'btnPermGuide' and method 'clickPermGuide'");
        target.btnPermGuide = Utils.a(view, R.id.btnPermGuide, "field 'btnPermGuide'", TextView.class);
        view2131296446 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPermGuide();
            }
        });
    }
}
