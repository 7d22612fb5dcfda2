package com.brirodor.base.domain;

/**
 * One phone number of a contact, as listed in the contact picker.
 */
public class ContactItem {
    private String name;
    private String number;
    private boolean checked;

    public ContactItem(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
