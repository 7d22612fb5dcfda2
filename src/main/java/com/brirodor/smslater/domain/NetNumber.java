package com.brirodor.smslater.domain;

/**
 * A network number in a choose list, with its checked state.
 */
public class NetNumber {

    private String number;
    private boolean checked;

    public NetNumber(String number, boolean checked) {
        this.number = number;
        this.checked = checked;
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

    public void toggleChecked() {
        this.checked = !checked;
    }
}
