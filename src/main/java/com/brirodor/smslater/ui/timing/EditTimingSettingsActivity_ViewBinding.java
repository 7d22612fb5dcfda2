/*
 * Binds the settings activity's views and check handlers in the form ButterKnife expects, so
 * ButterKnife.bind on that activity creates it. The constructor looks up each view in source,
 * checks its type and writes it into the activity's fields. It also forwards the three checkboxes'
 * change events to the matching handler methods. The checkbox views are kept here so unbind can
 * detach their listeners; after unbind the activity's view fields are null. unbind may run only
 * once per instance.
 */
package com.brirodor.smslater.ui.timing;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brirodor.smslater.R;

/**
 * 定时设置页面的View Binding，配合 butterknife 使用。
 */
public class EditTimingSettingsActivity_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private EditTimingSettingsActivity target;
    /**
     * Kept only so unbind can remove the listener set on each checkbox.
     */
    private View playSoundView;
    private View trustSslView;
    private View sendByIntervalView;

    @UiThread
    public EditTimingSettingsActivity_ViewBinding(EditTimingSettingsActivity target, View source) {
        this.target = target;

        // findRequiredView fails if the id is missing from the layout; the description string
        // names the field and method in that error.
        View playSoundBinding = Utils.findRequiredView(source, R.id.cb_play_sound_before_rule,
                "field 'cbPlaySoundBeforeRule' and method 'onCheckChangedOfPlaySoundBeforeRule'");
        target.cbPlaySoundBeforeRule = Utils.castView(playSoundBinding, R.id.cb_play_sound_before_rule,
                "field 'cbPlaySoundBeforeRule'", CheckBox.class);
        // The listener is attached before the activity's restoreCheckboxes runs, so restoring a
        // checked state already calls the handler.
        this.playSoundView = playSoundBinding;
        ((CompoundButton) playSoundBinding).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    target.onCheckChangedOfPlaySoundBeforeRule(isChecked);
                }
            });

        target.rlPlaySounds = Utils.findRequiredViewAsType(source, R.id.rl_play_sounds,
                "field 'rlPlaySounds'", RelativeLayout.class);
        target.spChooseSound = Utils.findRequiredViewAsType(source, R.id.sp_choose_sound,
                "field 'spChooseSound'", Spinner.class);

        View trustSslBinding = Utils.findRequiredView(source, R.id.cb_trust_ssl,
                "field 'cbTrustAllHttps' and method 'onCheckChangedOfTrustSsl'");
        target.cbTrustAllHttps = Utils.castView(trustSslBinding, R.id.cb_trust_ssl,
                "field 'cbTrustAllHttps'", CheckBox.class);
        this.trustSslView = trustSslBinding;
        ((CompoundButton) trustSslBinding).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    target.onCheckChangedOfTrustSsl(isChecked);
                }
            });

        target.rlTrustAllHttps = Utils.findRequiredViewAsType(source, R.id.rl_trust_ssl,
                "field 'rlTrustAllHttps'", RelativeLayout.class);

        View sendByIntervalBinding = Utils.findRequiredView(source, R.id.cb_send_sms_by_interval_and_simcards,
                "field 'cbSendByIntervalAndSimcards' and method 'onCheckChangedOfSendByIntervalAndSimcards'");
        target.cbSendByIntervalAndSimcards = Utils.castView(sendByIntervalBinding,
                R.id.cb_send_sms_by_interval_and_simcards,
                "field 'cbSendByIntervalAndSimcards'", CheckBox.class);
        this.sendByIntervalView = sendByIntervalBinding;
        ((CompoundButton) sendByIntervalBinding).setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    target.onCheckChangedOfSendByIntervalAndSimcards(isChecked);
                }
            });

        target.rlSendSmsByIntervalAndSimcards = Utils.findRequiredViewAsType(source,
                R.id.rl_send_sms_by_interval_and_simcards,
                "field 'rlSendSmsByIntervalAndSimcards'", RelativeLayout.class);
        target.etSendByIntervalAndSimcards = Utils.findRequiredViewAsType(source, R.id.et_sending_by_interval_seconds,
                "field 'etSendByIntervalAndSimcards'", EditText.class);
    }

    @Override
    public void unbind() {
        EditTimingSettingsActivity target = this.target;
        // A second call throws, since target is nulled on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // From here on the activity's view fields are null, so no handler may use them after
        // unbind.
        target.cbPlaySoundBeforeRule = null;
        target.rlPlaySounds = null;
        target.spChooseSound = null;
        target.cbTrustAllHttps = null;
        target.rlTrustAllHttps = null;
        target.cbSendByIntervalAndSimcards = null;
        target.rlSendSmsByIntervalAndSimcards = null;
        target.etSendByIntervalAndSimcards = null;

        // Removing the listeners drops the anonymous classes' hold on the activity.
        ((CompoundButton) playSoundView).setOnCheckedChangeListener(null);
        playSoundView = null;
        ((CompoundButton) trustSslView).setOnCheckedChangeListener(null);
        trustSslView = null;
        ((CompoundButton) sendByIntervalView).setOnCheckedChangeListener(null);
        sendByIntervalView = null;
    }
}
