/*
 * Holds a row's number TextView and CheckBox. RuleNumberAdapter creates one in each getView call
 * and stores it as the row's tag.
 */
package com.brirodor.smslater.ui.rule;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * 列表行控件 Holder
 */
public class RuleViewHolder {
    private TextView textView;

    private CheckBox checkBox;

    public RuleViewHolder(TextView textView, CheckBox checkBox) {
        this.checkBox = checkBox;
        this.textView = textView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
