package com.brirodor.base.ui;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one contact-group row in PhoneNumberAdapter, kept as the row's tag.
 */
public class PhoneNumberViewHolder {
    private final TextView name;
    private final CheckBox checkBox;

    public PhoneNumberViewHolder(TextView name, CheckBox checkBox) {
        this.name = name;
        this.checkBox = checkBox;
    }
}
