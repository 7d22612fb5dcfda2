/*
 * Shows a bottom-sheet 24-hour time picker seeded from a four-digit "HHmm" string, which setTime
 * must supply before the view is created. User changes go to a listener that newInstance stores
 * statically and onDestroy clears. The picker is reloaded from the string when the view is created
 * and on each resume, and onPause writes the picker back into the string, so the chosen time
 * survives a pause.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.brirodor.smslater.R;

public class TimePickerBottomDialogFragment extends BottomSheetDialogFragment {
    private String time;
    private static TimePicker.OnTimeChangedListener timeChangedListener;
    @BindView(R.id.timePicker1)
    TimePicker timePicker1;

    // time is "HHmm"; leading zeros are stripped before parsing
    private void updateTimePicker() {
        if (timePicker1 == null) {
            return;
        }

        timePicker1.setIs24HourView(true);
        // Example: "0905" gives slot1 "09", then "9", so hour 9, and slot2 "05", then "5", so
        // minute 5; "00" becomes "0", so midnight parses as 0.
        String slot1 = time.substring(0, 2);
        slot1 = slot1.startsWith("0") ? slot1.substring(1) : slot1;
        int hour = Integer.parseInt(slot1);
        String slot2 = time.substring(2);
        slot2 = slot2.startsWith("0") ? slot2.substring(1) : slot2;
        int minute = Integer.parseInt(slot2);
        timePicker1.setCurrentHour(hour);
        timePicker1.setCurrentMinute(minute);
        // The listener is attached after the hour and minute are set, so on the first call from
        // onCreateView the seeded values are not reported to it.
        timePicker1.setOnTimeChangedListener(timeChangedListener);
    }

    public static TimePickerBottomDialogFragment newInstance(TimePicker.OnTimeChangedListener timeChangedListener) {
        TimePickerBottomDialogFragment.timeChangedListener = timeChangedListener;
        return new TimePickerBottomDialogFragment();
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_picker, container, false);
        ButterKnife.bind(this, view);
        updateTimePicker();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTimePicker();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero-padded with Locale.US so the string stays four ASCII digits: 9:05 becomes "0905",
        // which updateTimePicker parses back on resume.
        time = String.format(Locale.US, "%02d%02d", timePicker1.getCurrentHour(), timePicker1.getCurrentMinute());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timeChangedListener = null;
    }
}
