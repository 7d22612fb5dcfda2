/*
 * Runs a full-screen alarm screen that counts up from the moment it is created, showing the
 * elapsed time with a leading minus sign. On every one-second tick it also vibrates for half a
 * second and raises the window brightness. onCreate starts the tick loop before it reads the rule
 * id from the launching intent, so the display runs even when no rule is found. stopAlarm is
 * reached from onDestroy or the click handler. It removes the pending tick and, only when a rule
 * was loaded, stops the ringtone.
 */
package com.brirodor.smslater.ui.timing;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brirodor.base.BaseActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DurationFormatter;
import com.brirodor.smslater.utils.RingtoneUtils;

public class AlarmActivity extends BaseActivity {

    @BindView(R.id.time) TextView time;

    private TimingRule rule;
    /**
     * Static, so every instance shares it; here it is used only to look up the rule by id.
     */
    private static TimingRuleManager ruleDao = new TimingRuleManager();

    private Handler handler;
    private Runnable tickTask;
    private long startTime;
    private Vibrator vibrator;

    @Override
    protected String[] getPermissions() {
        return new String[0];
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set when the window attaches, so the screen appears over the lock screen, turns the
        // display on and stays on while the alarm shows.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the handler would keep reposting the tick, vibrating and changing
        // brightness after the activity is gone.
        stopAlarm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);
        ButterKnife.bind(this);
        startTicking();
        loadRuleFromIntent();
    }
    /**
     * Nothing here sets it to false, so every tick vibrates.
     */
    private boolean vibrateEnabled = true;

    private void startTicking() {
        // Captured once; every tick measures from this value, so the first tick, posted at once,
        // shows about zero elapsed.
        startTime = System.currentTimeMillis();

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        handler = new Handler();
        tickTask = new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - startTime;
                String formatted = DurationFormatter.format(elapsed);
                // Drops the last three characters of the formatted duration before adding the
                // minus sign; the substring needs the formatter to return at least three
                // characters.
                time.setText(String.format("-%s", formatted.substring(0, formatted.length() - 3)));
                if (vibrateEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(500);
                    }
                }
                // Gradually increase brightness based on elapsed time
                float brightness = elapsed / 3000.0f; // Reaches full brightness after 3 seconds
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Clamped to 0.01..1.0: at 0 ms the value 0 is raised to 0.01, at 1500 ms it is
                // 0.5, and from 3000 ms on it stays at 1.0.
                lp.screenBrightness = Math.max(0.01f, Math.min(1.0f, brightness));
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                // Reposts itself, so the loop runs until stopAlarm removes the callback.
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(tickTask);
    }

    private void loadRuleFromIntent() {
        if (getIntent().hasExtra("com.brirodor.smslater.EXTRA_ALARM_ID")) {
            String alarmId = getIntent().getStringExtra("com.brirodor.smslater.EXTRA_ALARM_ID");
            AppLog.logInfo("got ruleid " + alarmId);
            // The rule is looked up only when the extra is present and non-null; an unknown id
            // leaves rule null, which later makes stopAlarm skip stopping the ringtone.
            TimingRule alarm = alarmId != null ?
                    ruleDao.getRule(this, alarmId)
                    : null;
            if (alarm != null) {
                this.rule = alarm;
                onRuleLoaded();
            }
        }
    }

    private void onRuleLoaded() {
    }

    private void stopAlarm() {
        // Stop the handler and ticking
        if (handler != null) {
            handler.removeCallbacks(tickTask);
        }
        // Stop ringing the ringtone
        if (rule != null) {
            RingtoneUtils.stopRingtone(this);
        }
    }

    @OnClick
    public void onClickBtnView() {
        // Stops ticking before finishing, so no tick runs between the click and onDestroy;
        // stopAlarm then runs again from onDestroy.
        stopAlarm();
        this.finish();
    }
}
