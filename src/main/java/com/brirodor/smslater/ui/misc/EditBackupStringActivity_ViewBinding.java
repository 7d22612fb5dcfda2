/*
 * Connects the backup screen's views to its fields and click handlers for ButterKnife. The
 * constructor looks up the text field and the two buttons in the given source view, stores them on
 * the activity, and sets click listeners that call onClickCopy and onClickRestore. unbind undoes
 * all of this, and it may run only once per binding.
 */
package com.brirodor.smslater.ui.misc;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

public class EditBackupStringActivity_ViewBinding implements Unbinder {
    private EditBackupStringActivity target;

    /**
     * These two fields keep the clickable views so that unbind can detach their listeners after
     * the activity's own fields are cleared.
     */
    private View view2131296384;
    private View view2131296461;

    @UiThread
    public EditBackupStringActivity_ViewBinding(final EditBackupStringActivity target, View source) {
        this.target = target;

        View view;
        // The content field has no click handler, so it is only looked up and cast to EditText.
        // findRequiredViewAsType fails if the layout lacks the ID.
        target.etBackupContent = Utils.findRequiredViewAsType(source, R.id.etBackupContent, "field 'etBackupContent'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btnCopyString, "field 'btnCopyString' and method 'onClickCopy'");
        target.btnCopyString = Utils.castView(view, R.id.btnCopyString, "field 'btnCopyString'", TextView.class);
        view2131296384 = view;
        // The debouncing listener forwards the click to onClickCopy, so the confirm dialog opens
        // from the bound activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickCopy();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnRestore, "field 'btnRestore' and method 'onClickRestore'");
        target.btnRestore = Utils.castView(view, R.id.btnRestore, "field 'btnRestore'", TextView.class);
        view2131296461 = view;
        // Same wiring for restore: the click goes to onClickRestore, which checks for blank input
        // first.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickRestore();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EditBackupStringActivity target = this.target;
        // target is nulled before the fields are cleared, so a second unbind call throws instead
        // of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etBackupContent = null;
        target.btnCopyString = null;
        target.btnRestore = null;

        // Listeners are removed as well as references, so a click after unbind cannot reach the
        // released activity.
        view2131296384.setOnClickListener(null);
        view2131296384 = null;
        view2131296461.setOnClickListener(null);
        view2131296461 = null;
    }
}
