package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brirodor.base.ui.ShowImageActivity;
import com.brirodor.base.ui.ShowUrlActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.main.MainActivity;
import com.brirodor.smslater.ui.main.PrivacyActivity;
import com.brirodor.smslater.ui.rule.EditCustomTemplateActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help, guide, web, image and privacy pages show their content. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndWebPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void helpGuideImageWebAndPrivacyPagesShowTheirContent() {
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        MainActivity main = Ui.open(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.item_guide, 0);
        EditGuideActivity guide = Ui.openStarted(EditGuideActivity.class);
        assertEquals(Html.fromHtml(app.getString(R.string.guide_link_one)).toString(), text(guide, R.id.tvGuideLinkOne));
        assertEquals(Html.fromHtml(app.getString(R.string.guide_link_two)).toString(), text(guide, R.id.tvGuideLinkTwo));
        assertEquals("no video in this channel", View.GONE, guide.findViewById(R.id.tvBtnShowVideoInGuide).getVisibility());
        Ui.tap(guide, R.string.misc_btn_perm_guide);
        assertTrue(started().getDataString().startsWith("http://helpcenter.example/helps/help_perm_guide_"));

        main.findViewById(R.id.tv_view_help).performClick();
        Ui.idle();
        ShowImageActivity image = Ui.openStarted(ShowImageActivity.class);
        assertEquals(app.getString(R.string.helpTipForSetup), text(image, R.id.tv_show_image_desc));
        assertEquals(View.VISIBLE, image.findViewById(R.id.iv_show_image).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.tv_show_image_download).getVisibility());

        EditCustomTemplateActivity template = Ui.open(EditCustomTemplateActivity.class);
        Ui.tap(template, R.string.btn_help);
        EditHelpActivity help = Ui.openStarted(EditHelpActivity.class);
        assertEquals(app.getString(R.string.helpTitleCustomTemplate), text(help, R.id.tvHelpTitle));
        assertEquals(Html.fromHtml(app.getString(R.string.helpCustomTemplate)).toString(), text(help, R.id.tvHelpContent));

        ShowUrlActivity.startWithTitle(main, "https://appsite.example/timer/#timer-enterprise2", "Enterprise");
        ShowUrlActivity web = Ui.openStarted(ShowUrlActivity.class);
        assertEquals("Enterprise", web.getTitle().toString());
        assertEquals("https://appsite.example/timer/#timer-enterprise2",
                shadowOf((WebView) web.findViewById(R.id.full_webview)).getLastLoadedUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
        ShowUrlActivity.start(main, " ");
        assertTrue("nothing to show", Ui.openStarted(ShowUrlActivity.class).isFinishing());

        PrivacyActivity privacy = Ui.open(PrivacyActivity.class);
        assertEquals("https://docs.example/privacy_policy_cn_1.html", started().getDataString());
        Ui.tap(privacy, R.string.btn_close);
        assertTrue(privacy.isFinishing());
    }
}
