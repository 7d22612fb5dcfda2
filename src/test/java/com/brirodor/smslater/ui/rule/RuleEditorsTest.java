package com.brirodor.smslater.ui.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.CustomTemplateRule;
import com.brirodor.smslater.domain.FwdContentSettingsRule;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The forwarding-rule editors. */
@RunWith(RobolectricTestRunner.class)
public class RuleEditorsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void customTemplateInsertsPlaceholdersPreviewsAndReturnsIt() {
        EditCustomTemplateActivity editor = Ui.open(EditCustomTemplateActivity.class);
        Ui.tap(editor, R.string.tmpl_key_phone_number);
        Ui.tap(editor, R.string.btn_test);
        assertEquals("no {SMSContent}", app.getString(R.string.template_invalid), Ui.toast());
        assertEquals("", text(editor, R.id.tvTestResult));
        Ui.tap(editor, R.string.tmpl_key_content);
        Ui.tap(editor, R.string.tmpl_key_contact_name);
        assertEquals("{phoneNumber}{SMSContent}{contactName}", text(editor, R.id.etCustomTemplate));
        Ui.tap(editor, R.string.btn_test);
        // The sample message comes from 12345678, who is no contact.
        assertEquals("12345678test content12345678", text(editor, R.id.tvTestResult));
        Ui.tap(editor, R.string.btn_save);
        assertTrue(editor.isFinishing());
        CustomTemplateRule saved = gson.fromJson(shadowOf(editor).getResultIntent()
                .getStringExtra("ruleCustomTemplateString"), CustomTemplateRule.class);
        assertEquals("{phoneNumber}{SMSContent}{contactName}", saved.getTemplate());

        Intent reopen = new Intent(app, EditCustomTemplateActivity.class)
                .putExtra("ruleCustomTemplateString", gson.toJson(saved));
        assertEquals("{phoneNumber}{SMSContent}{contactName}", text(Ui.open(reopen), R.id.etCustomTemplate));
    }

    @Test
    public void forwardContentSettingsNeedASuffixWhenChosenAndReturnThem() {
        EditFwdContentSettingsActivity editor = Ui.open(EditFwdContentSettingsActivity.class);
        Ui.tap(editor, R.string.fwd_include_source_number);
        Ui.tap(editor, R.string.fwd_custom_suffix);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.etCustomSuffix).getVisibility());
        Ui.tap(editor, R.string.btn_save);
        assertEquals(app.getString(R.string.template_invalid), Ui.toast());
        assertFalse(editor.isFinishing());
        Ui.setText(editor, R.id.etCustomSuffix, " -- me ");
        Ui.tap(editor, R.string.btn_save);
        FwdContentSettingsRule saved = gson.fromJson(shadowOf(editor).getResultIntent()
                .getStringExtra("fwdContentSettingsJson"), FwdContentSettingsRule.class);
        assertTrue(saved.isIncludeSourcePhoneNumber() && saved.isUseCustomSuffix());
        assertFalse(saved.isIncludeLocalPhoneNumber());
        assertEquals("-- me", saved.getCustomSuffix());

        Intent reopen = new Intent(app, EditFwdContentSettingsActivity.class)
                .putExtra("fwdContentSettingsJson", gson.toJson(saved));
        EditFwdContentSettingsActivity again = Ui.open(reopen);
        assertTrue(((CheckBox) again.findViewById(R.id.cbIncludeSourcePhoneNumber)).isChecked());
        assertEquals("-- me", text(again, R.id.etCustomSuffix));
    }

    @Test
    public void netNumbersInSingleModeKeepOneCheckedAndCanUncheckIt() {
        SettingsStore.getInstance(app).saveValue("DB_NET_NUMBERS", "[\"10086\",\"10010\",\"95555\"]");
        ChooseNetNumbersActivity chooser = Ui.open(new Intent(app, ChooseNetNumbersActivity.class)
                .putExtra("singleSelectionMode", true));
        ListView list = chooser.findViewById(R.id.lvNetNumbers);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        Ui.tap(chooser, R.string.ok);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(Collections.singletonList("95555"),
                shadowOf(chooser).getResultIntent().getStringArrayListExtra("selectedNetNumbers"));

        ChooseNetNumbersActivity again = Ui.open(new Intent(app, ChooseNetNumbersActivity.class)
                .putExtra("singleSelectionMode", true));
        ListView list2 = again.findViewById(R.id.lvNetNumbers);
        shadowOf(list2).performItemClick(1);
        shadowOf(list2).performItemClick(1);
        Ui.tap(again, R.string.ok);
        assertTrue(shadowOf(again).getResultIntent().getStringArrayListExtra("selectedNetNumbers").isEmpty());

        ChooseNetNumbersActivity multi = Ui.open(ChooseNetNumbersActivity.class);
        shadowOf((ListView) multi.findViewById(R.id.lvNetNumbers)).performItemClick(0);
        shadowOf((ListView) multi.findViewById(R.id.lvNetNumbers)).performItemClick(1);
        Ui.tap(multi, R.string.ok);
        assertEquals(Arrays.asList("10086", "10010"),
                shadowOf(multi).getResultIntent().getStringArrayListExtra("selectedNetNumbers"));
    }
}
