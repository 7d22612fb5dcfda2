/*
 * Shows and saves timing options: a sound before rules, trusting all HTTPS certificates, and
 * sending by interval and SIM cards with a seconds value. ButterKnife binds the views after
 * super.onCreate. restoreCheckboxes then loads stored values through DeviceUtils, and
 * setupSoundSpinner fills the sound list. Each checkbox shows or hides its detail panel through
 * the bound change handlers. The sound choice is stored as soon as it is picked. The checkboxes
 * and interval are written only by onSaveReplySettings, after isSettingsValid passes.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.DeviceUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class EditTimingSettingsActivity extends BaseSubActivity  {
    @BindView(R.id.cb_play_sound_before_rule)
    CheckBox cbPlaySoundBeforeRule;
    @BindView(R.id.rl_play_sounds)
    RelativeLayout rlPlaySounds;
    @BindView(R.id.sp_choose_sound)
    Spinner spChooseSound;
    @BindView(R.id.cb_trust_ssl)
    CheckBox cbTrustAllHttps;
    @BindView(R.id.rl_trust_ssl)
    RelativeLayout rlTrustAllHttps;
    @BindView(R.id.cb_send_sms_by_interval_and_simcards)
    CheckBox cbSendByIntervalAndSimcards;
    @BindView(R.id.rl_send_sms_by_interval_and_simcards)
    RelativeLayout rlSendSmsByIntervalAndSimcards;
    @BindView(R.id.et_sending_by_interval_seconds)
    EditText etSendByIntervalAndSimcards;

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_app_settings);
        super.onCreate(savedInstanceState);
        // Must follow setContentView, since the bindings look the views up in the content already
        // set.
        ButterKnife.bind(this);

        setTitle(getString(R.string.timing_set));

        setupViews();

    }

    private void setupViews() {
        restoreCheckboxes();
        setupSoundSpinner();
    }

    /**
     * The spinner position is what gets stored, so the order of these entries must match what
     * setSoundName and parseSoundIndex use.
     */
    private void setupSoundSpinner() {
        List<String> sounds = new ArrayList<>();
        sounds.add(getString(R.string.sound_alert));
        sounds.add(getString(R.string.sound_ding_ding));
        sounds.add(getString(R.string.sound_dung));
        sounds.add(getString(R.string.sound_ring));
        sounds.add(getString(R.string.sound_short));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item,sounds);

        dataAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);

        spChooseSound.setAdapter(dataAdapter);

        String soundName = DeviceUtils.getSoundName(this);

        // With no stored name the first sound is selected.
        if (soundName == null) {
            spChooseSound.setSelection(0);
        } else {
            spChooseSound.setSelection(DeviceUtils.parseSoundIndex(soundName));
        }
        // The choice is saved on selection, not through the save button. Spinner also reports its
        // initial selection after layout, which writes the same position again.
        spChooseSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DeviceUtils.setSoundName(EditTimingSettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shows the detail panel while the box is checked and hides it otherwise; the view binding
     * wires these handlers to the checkboxes.
     */
    @OnCheckedChanged
    public void onCheckChangedOfTrustSsl(boolean isChecked) {
        rlTrustAllHttps.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @OnCheckedChanged
    public void onCheckChangedOfPlaySoundBeforeRule(boolean isChecked) {
        rlPlaySounds.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @OnCheckedChanged
    public void onCheckChangedOfSendByIntervalAndSimcards(boolean isChecked) {
        rlSendSmsByIntervalAndSimcards.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private void restoreCheckboxes() {
        cbPlaySoundBeforeRule.setChecked(DeviceUtils.isPlaySoundBeforeRule(this));
        // setChecked calls the bound listener only when the state changes, so the panel is also
        // set here to cover an unchanged box.
        rlPlaySounds.setVisibility(cbPlaySoundBeforeRule.isChecked() ? View.VISIBLE : View.GONE);

        cbTrustAllHttps.setChecked(DeviceUtils.isSslTrusted(this));

        cbSendByIntervalAndSimcards.setChecked(DeviceUtils.isSendByIntervalAndSimcards(this));
        rlSendSmsByIntervalAndSimcards.setVisibility(cbSendByIntervalAndSimcards.isChecked() ? View.VISIBLE : View.GONE);
        // The stored seconds are shown as decimal text. They are saved back as text once
        // isSettingsValid has accepted them as a whole number.
        etSendByIntervalAndSimcards.setText(String.valueOf(DeviceUtils.getSendIntervalSeconds(this)));
    }

    public boolean isSettingsValid() {
        // The interval is parsed later with Integer.parseInt, so only a whole number is accepted.
        String seconds = etSendByIntervalAndSimcards.getText().toString();
        // Example: "30" passes; "", "-5", "1.5" and "1234567890" fail. Fewer than ten digits keeps
        // the value at most 999999999, within int range.
        return NumberUtils.isDigits(seconds) && seconds.length() < 10;
    }

    /**
     * Playback runs on an RxJava io thread; an error is logged locally, not shown to the user.
     */
    public void onPreviewSound(View view) {
        Observable.just(true).subscribeOn(Schedulers.io())
                .subscribe(aLong -> {
                    playPreviewSound((Boolean) aLong);
                }, throwable -> {
                    AppLog.logErrorLocal("", (Throwable) throwable);
                });

    }

    /**
     * Reads the saved preference, not the checkbox, so an unsaved change to the box does not
     * affect the preview.
     */
    private void playPreviewSound(Boolean aLong) {
        if (DeviceUtils.isPlaySoundBeforeRule(this)) {
            DeviceUtils.playSound(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Invalid input keeps the screen open with a format error and saves nothing.
     */
    public void onSaveReplySettings(View view) {
        if (!isSettingsValid()) {
            Toast.makeText(this, R.string.settings_format_error, Toast.LENGTH_LONG).show();
        } else {
            saveSettings();
            Toast.makeText(this, R.string.settings_save_ok, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void saveSettings() {
        DeviceUtils.setPlaySoundBeforeRule(this, cbPlaySoundBeforeRule.isChecked());
        DeviceUtils.setSslTrusted(this, cbTrustAllHttps.isChecked());

        DeviceUtils.setSendByIntervalAndSimcards(this, cbSendByIntervalAndSimcards.isChecked());
        // Stored as the raw text that isSettingsValid accepted.
        DeviceUtils.setSendIntervalSeconds(this, etSendByIntervalAndSimcards.getText().toString());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
