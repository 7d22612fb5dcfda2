package com.brirodor.smslater.utils;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.IncludeTargetsBean;

import java.lang.ref.WeakReference;

/**
 * Reads and fills the forward-targets section (layout_fwd_targets) of the screen that called
 * setTargetsTitle last. The section is held weakly, so a closed screen is not kept alive.
 */
public class TargetUtils {
    private static WeakReference<View> targetsSection = new WeakReference<>(null);

    /**
     * Makes the section included under layoutId the current one and sets its title.
     */
    public static void setTargetsTitle(Activity activity, int layoutId) {
        View section = activity.findViewById(layoutId);
        targetsSection = new WeakReference<>(section);
        TextView title = section.findViewById(R.id.tv_fwd_targets_title);
        title.setText(R.string.lbl_fwd_targets);
    }

    /**
     * Loads a saved selection into the current section.
     */
    public static void setSelectedTargets(IncludeTargetsBean targets) {
        View section = targetsSection.get();
        if (section == null || targets == null) {
            return;
        }
        ((CheckBox) section.findViewById(R.id.cb_fwd_to_sms)).setChecked(targets.isFwdToSMS());
        ((EditText) section.findViewById(R.id.et_fwd_sms_targets)).setText(targets.getFwdToSMSTargets());
        ((CheckBox) section.findViewById(R.id.cb_fwd_to_wx)).setChecked(targets.isFwdToWx());
        ((EditText) section.findViewById(R.id.et_fwd_wx_targets)).setText(targets.getFwdToWxTargets());
        ((CheckBox) section.findViewById(R.id.cb_fwd_to_email)).setChecked(targets.isFwdToEmail());
        ((EditText) section.findViewById(R.id.et_fwd_email_targets)).setText(targets.getFwdToEmailTargets());
        ((CheckBox) section.findViewById(R.id.cb_fwd_to_net)).setChecked(targets.isFwdToNet());
        ((EditText) section.findViewById(R.id.et_fwd_net_targets)).setText(targets.getFwdToNetTargets());
        ((CheckBox) section.findViewById(R.id.cb_fwd_to_web)).setChecked(targets.isFwdToWeb());
    }

    /**
     * True when at least one way is chosen with its targets filled in; the web way needs no
     * targets of its own.
     */
    public static boolean hasSelectedTargets() {
        IncludeTargetsBean targets = getSelectedTargets();
        if (targets == null) {
            return false;
        }
        return (targets.isFwdToSMS() && StringUtils.isNotBlank(targets.getFwdToSMSTargets()))
                || (targets.isFwdToWx() && StringUtils.isNotBlank(targets.getFwdToWxTargets()))
                || (targets.isFwdToEmail() && StringUtils.isNotBlank(targets.getFwdToEmailTargets()))
                || (targets.isFwdToNet() && StringUtils.isNotBlank(targets.getFwdToNetTargets()))
                || targets.isFwdToWeb();
    }

    /**
     * Builds the selection from the current section; target texts are trimmed. Null without a
     * section.
     */
    public static IncludeTargetsBean getSelectedTargets() {
        View section = targetsSection.get();
        if (section == null) {
            return null;
        }
        IncludeTargetsBean targets = new IncludeTargetsBean();
        targets.setFwdToSMS(((CheckBox) section.findViewById(R.id.cb_fwd_to_sms)).isChecked());
        targets.setFwdToSMSTargets(((EditText) section.findViewById(R.id.et_fwd_sms_targets)).getText().toString().trim());
        targets.setFwdToWx(((CheckBox) section.findViewById(R.id.cb_fwd_to_wx)).isChecked());
        targets.setFwdToWxTargets(((EditText) section.findViewById(R.id.et_fwd_wx_targets)).getText().toString().trim());
        targets.setFwdToEmail(((CheckBox) section.findViewById(R.id.cb_fwd_to_email)).isChecked());
        targets.setFwdToEmailTargets(((EditText) section.findViewById(R.id.et_fwd_email_targets)).getText().toString().trim());
        targets.setFwdToNet(((CheckBox) section.findViewById(R.id.cb_fwd_to_net)).isChecked());
        targets.setFwdToNetTargets(((EditText) section.findViewById(R.id.et_fwd_net_targets)).getText().toString().trim());
        targets.setFwdToWeb(((CheckBox) section.findViewById(R.id.cb_fwd_to_web)).isChecked());
        return targets;
    }
}
