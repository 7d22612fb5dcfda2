package com.brirodor.base.ui;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views of one contact row in SearchContactAdapter, kept as the row's tag.
 */
public class ContactViewHolder {
    private final TextView name;
    private final TextView number;
    private final CheckBox checkBox;

    public ContactViewHolder(TextView name, TextView number, CheckBox checkBox) {
        this.name = name;
        this.number = number;
        this.checkBox = checkBox;
    }
}
