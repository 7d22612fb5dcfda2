package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.utils.TimeUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Feedback (and the start's consent screen): the advance-settings placeholder, the custom-build consent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = SettingsStore.getInstance(app);

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private EditFeedbackActivity feedbackFromTheDrawer(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.item_feedback, 0);
        return Ui.openStarted(EditFeedbackActivity.class);
    }

    @Test
    public void feedbackFromTheDrawerIsStoredWhenLongEnough() {
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        MainActivity main = Ui.open(MainActivity.class);
        EditFeedbackActivity feedback = feedbackFromTheDrawer(main);
        Ui.setText(feedback, R.id.etFeedback, " abcdef ");
        Ui.tap(feedback, R.string.misc_btn_submit);
        assertEquals(app.getString(R.string.feedback_too_short), Ui.toast());
        assertFalse(feedback.isFinishing());
        assertNull(settings.getValue("feedback"));

        feedback = feedbackFromTheDrawer(main);
        Ui.setText(feedback, R.id.etFeedback, "the alarm came late ");
        Ui.tap(feedback, R.string.misc_btn_submit);
        assertEquals(app.getString(R.string.thanks_for_feedback), Ui.toast());
        assertEquals("the alarm came late", settings.getValue("feedback"));
        assertEquals("true", settings.getValue("sent_feedback"));

        assertFalse("the placeholder opens", Ui.open(EditAdvanceSettings.class).isFinishing());
    }

    @Test
    public void customBuildConsentReturnsTheAnswer() {
        DisclosureDingzhiActivity consent = Ui.open(DisclosureDingzhiActivity.class);
        assertEquals(app.getString(R.string.templ_disclosure_content2),
                ((android.widget.TextView) consent.findViewById(R.id.tvDisclosureContent0)).getText().toString());
        Ui.tap(consent, R.string.btn_cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        assertEquals("false", shadowOf(consent).getResultIntent().getStringExtra("agreeResult"));
        assertNull(settings.getMapValue("DB_DINGZHI_AGREED", TimeUtils.formatTodayCompact()));

        consent = Ui.open(DisclosureDingzhiActivity.class);
        Ui.tap(consent, R.string.label_accept);
        assertTrue(consent.isFinishing());
        assertEquals("true", shadowOf(consent).getResultIntent().getStringExtra("agreeResult"));
        assertEquals("true", settings.getMapValue("DB_DINGZHI_AGREED", TimeUtils.formatTodayCompact()));
    }
}
