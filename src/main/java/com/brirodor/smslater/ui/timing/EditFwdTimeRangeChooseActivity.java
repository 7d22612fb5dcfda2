/*
 * Lets the user pick a time on a 24-hour TimePicker and returns it to the caller. The picker
 * starts at the time in the "from" extra, or in the "to" extra when "from" is absent, written as
 * hour:minute; saving returns the hour and a two-digit minute as string extras "hour" and "minute"
 * with RESULT_OK and closes the screen.
 */
package com.brirodor.smslater.ui.timing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;

public class EditFwdTimeRangeChooseActivity extends BaseSubActivity {
    TimePicker timePicker;

    String hourText = null;
    String minuteText = null;
    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_fwd_time_chooser);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        timePicker = (TimePicker)findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                hourText = "" + i;
                minuteText = "" + i1;
            }
        });

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            // Start time takes precedence; fall back to the end time
            String time = intent.getStringExtra("from");
            if (time == null){
                time = intent.getStringExtra("to");
            }
            // Without a colon the picker keeps its default time; a non-numeric hour or minute
            // makes Integer.valueOf throw.
            if (time != null && time.indexOf(":") != -1){
                timePicker.setCurrentHour(Integer.valueOf(time.substring(0, time.indexOf(":"))));
                time = time.substring(time.indexOf(":") + 1);
                // One leading zero is removed, e.g. "08:05" gives hour 8 and minute "5"; a lone
                // "0" is kept because its length is 1.
                if (time.startsWith("0") && time.length() > 1){
                    time = time.substring(1);
                }
                timePicker.setCurrentMinute(Integer.valueOf(time));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the exit animations whenever the screen pauses, including after finish.
        overridePendingTransition(R.anim.anim_out, R.anim.anim_in_bottom);
    }

    public void onSaveUserTimePicker(View view) {
        Intent data = new Intent();
        data.putExtra("hour", "" + timePicker.getCurrentHour());
        int minute = timePicker.getCurrentMinute();
        // Minutes below 10 get a leading zero, e.g. 7 becomes "07"; the hour is not padded, so
        // 9:07 returns "9" and "07", the same hour:minute shape onCreate parses.
        data.putExtra("minute", "" + ((minute < 10) ? ("0" + minute) : (minute + "")));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

}
