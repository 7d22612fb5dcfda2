package com.brirodor.smslater.ui.timing;

import reactive.RxUtils;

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
import com.brirodor.smslater.utils.AppSettingsHelper;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Most settings are stored only when saved. The sound choice is the exception and is stored as
 * soon as it is selected.
 */
public class EditTimingSettingsActivity extends BaseSubActivity  {
    @BindView
    CheckBox cbPlaySoundBeforeRule;
    @BindView
    RelativeLayout rlPlaySounds;
    @BindView
    Spinner spChooseSound;
    @BindView
    CheckBox cbTrustAllHttps;
    @BindView
    RelativeLayout rlTrustAllHttps;
    @BindView
    CheckBox cbSendByIntervalAndSimcards;
    @BindView
    RelativeLayout rlSendSmsByIntervalAndSimcards;
    @BindView
    EditText etSendByIntervalAndSimcards;

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_app_settings);
        super.onCreate(savedInstanceState);
        // Binding must come before setupViews. Fields are null until this call, and it also
        // attaches the checked-change handlers that restoreCheckboxes can trigger.
        ButterKnife.bind(this);

        setTitle(getString(R.string.timing_set));

        setupViews();

    }

    private void setupViews() {
        restoreCheckboxes();
        setupSoundSpinner();
    }

    private void setupSoundSpinner() {
        // The spinner position passed to setSoundName and the index returned by parseSoundIndex
        // both follow this list order. Keep the order in step with them.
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

        String soundName = AppSettingsHelper.getSoundName(this);

        // With no stored sound name, the first entry is selected.
        if (soundName == null) {
            spChooseSound.setSelection(0);
        } else {
            spChooseSound.setSelection(AppSettingsHelper.parseSoundIndex(soundName));
        }
        // The selection is saved at once rather than in saveSettings, so leaving without saving
        // still keeps a changed sound.
        spChooseSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppSettingsHelper.setSoundName(EditTimingSettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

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
        cbPlaySoundBeforeRule.setChecked(AppSettingsHelper.isPlaySoundBeforeRule(this));
        // Visibility is set explicitly because setChecked calls the change listener only when the
        // state actually changes.
        rlPlaySounds.setVisibility(cbPlaySoundBeforeRule.isChecked() ? View.VISIBLE : View.GONE);

        // rlTrustAllHttps visibility is left to onCheckChangedOfTrustSsl. That handler runs only
        // if setChecked changes the state.
        cbTrustAllHttps.setChecked(AppSettingsHelper.isSslTrusted(this));

        cbSendByIntervalAndSimcards.setChecked(AppSettingsHelper.isSendByIntervalAndSimcards(this));
        rlSendSmsByIntervalAndSimcards.setVisibility(cbSendByIntervalAndSimcards.isChecked() ? View.VISIBLE : View.GONE);
        // The stored seconds are shown as decimal text. They are saved back as raw text, and any
        // parsing is left to AppSettingsHelper.
        etSendByIntervalAndSimcards.setText(String.valueOf(AppSettingsHelper.getSendIntervalSeconds(this)));
    }

    public boolean isSettingsValid() {
        // 目前不做表单验证
        return true;
    }

    public void onPreviewSound(View view) {
        // Errors from playback are logged locally and are not passed on to the caller.
        RxUtils.of(true).subscribeOn(Schedulers.b())
                .subscribe(aLong -> {
                    playPreviewSound((Boolean) aLong);
                }, throwable -> {
                    AppLog.logErrorLocal("", (Throwable) throwable);
                });

    }

    private void playPreviewSound(Boolean aLong) {
        // The preview checks the stored setting, not the current checkbox. Toggling the checkbox
        // without saving does not change whether the preview plays.
        if (AppSettingsHelper.isPlaySoundBeforeRule(this)) {
            AppSettingsHelper.playSound(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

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
        // The sound name is not written here; it is already stored on selection.
        AppSettingsHelper.setPlaySoundBeforeRule(this, cbPlaySoundBeforeRule.isChecked());
        AppSettingsHelper.setSslTrusted(this, cbTrustAllHttps.isChecked());

        AppSettingsHelper.setSendByIntervalAndSimcards(this, cbSendByIntervalAndSimcards.isChecked());
        AppSettingsHelper.setSendIntervalSeconds(this, etSendByIntervalAndSimcards.getText().toString());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
