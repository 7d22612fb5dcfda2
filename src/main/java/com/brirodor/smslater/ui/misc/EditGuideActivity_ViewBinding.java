/*
 * Connects the guide screen's video button and permission button to their fields and click
 * handlers for ButterKnife. The constructor looks up and casts each view, stores it, and sets a
 * debouncing listener that calls the matching activity method. unbind clears the fields and
 * listeners, and it may run only once.
 */
package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class EditGuideActivity_ViewBinding implements Unbinder {
    private EditGuideActivity target;

    /**
     * These two fields keep the clickable views so unbind can remove their listeners.
     */
    private View view2131297562;
    private View view2131296446;

    @UiThread
    public EditGuideActivity_ViewBinding(final EditGuideActivity target, View source) {
        this.target = target;

        View view;
        // A missing view with this ID makes findRequiredView fail. The message names both the
        // field and the click method bound to it.
        view = Utils.findRequiredView(source, R.id.tvBtnShowVideoInGuide, "field 'tvBtnShowVideoInGuide' and method 'onClickBtnShowVideoInGuide'");
        target.tvBtnShowVideoInGuide = Utils.castView(view, R.id.tvBtnShowVideoInGuide, "field 'tvBtnShowVideoInGuide'", TextView.class);
        view2131297562 = view;
        // Clicks go to onClickBtnShowVideoInGuide, which asks for confirmation before opening
        // anything.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBtnShowVideoInGuide();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnPermGuide, "field 'btnPermGuide' and method 'clickPermGuide'");
        target.btnPermGuide = Utils.castView(view, R.id.btnPermGuide, "field 'btnPermGuide'", TextView.class);
        view2131296446 = view;
        // Clicks go to clickPermGuide.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPermGuide();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EditGuideActivity target = this.target;
        // target is nulled before the fields are cleared, so a second unbind throws instead of
        // clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvBtnShowVideoInGuide = null;
        target.btnPermGuide = null;

        // Listeners are detached before the references are dropped.
        view2131297562.setOnClickListener(null);
        view2131297562 = null;
        view2131296446.setOnClickListener(null);
        view2131296446 = null;
    }
}
