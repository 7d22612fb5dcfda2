package com.brirodor.smslater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.ui.timing.VipStatusActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the app reads a licence the server sent (stored by LicenseManager.applyLicense, as the
 * registration reply does) and the free-use limits. No screen behind a licence gate is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** A licence as the server encodes it in lc_json. */
    private static String serverLicence(int type, long activatedDaysAgo, long validateDays) {
        JsonObject lc = new JsonObject();
        lc.addProperty("type", type);
        lc.addProperty("status", 6);
        lc.addProperty("activateTime", System.currentTimeMillis() - activatedDaysAgo * DAY - DAY / 2);
        lc.addProperty("validateDays", validateDays);
        return Base64Utils.encodeBase64(lc.toString());
    }

    private VipStatusActivity statusScreen() {
        VipStatusActivity screen = Robolectric.buildActivity(VipStatusActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(VipStatusActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(VipStatusActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void type3LicenceCountsDownItsDaysAndExpiresType4IsLifetime() {
        SettingsStore settings = SettingsStore.getInstance(app);

        LicenseManager.applyLicense(app, serverLicence(3, 10, 365));
        assertTrue(LicenseManager.isLicenseValid(app));
        assertFalse(LicenseManager.isLifetimeLicense(app));
        assertEquals(355, LicenseManager.getRemainingDays(app));
        VipStatusActivity screen = statusScreen();
        assertEquals(app.getString(R.string.mm_pro), text(screen, R.id.vipStateText));
        assertEquals(app.getString(R.string.left_days, "355"), text(screen, R.id.licenseLeftTimeText));
        assertEquals(View.VISIBLE, visibility(screen, R.id.upgradeVip));
        // A remaining-days cap the server sends later lowers the count.
        settings.saveValue("DB_LC_REMAIN_DAYS", "20");
        assertEquals(20, LicenseManager.getRemainingDays(app));

        // Past its days it no longer counts; applying it turns the paid security features off.
        settings.saveValue("DB_LOCK_SWITCH", "true");
        LicenseManager.applyLicense(app, serverLicence(3, 366, 365));
        assertFalse(LicenseManager.isLicenseValid(app));
        assertEquals("false", settings.getValue("DB_LOCK_SWITCH"));
        screen = statusScreen();
        assertEquals(View.GONE, visibility(screen, R.id.vipState));
        assertEquals(View.VISIBLE, visibility(screen, R.id.indicateUnsupport));

        LicenseManager.applyLicense(app, serverLicence(4, 900, 0));
        assertTrue(LicenseManager.isLicenseValid(app));
        assertTrue(LicenseManager.isLifetimeLicense(app));
        assertEquals(Integer.MAX_VALUE, LicenseManager.getRemainingDays(app));
        screen = statusScreen();
        assertEquals(app.getString(R.string.mm_senior), text(screen, R.id.vipStateText));
        assertEquals(View.GONE, visibility(screen, R.id.licenseLeftTimeText));
        assertEquals(View.GONE, visibility(screen, R.id.upgradeVip));

        // An empty licence from the server removes it.
        LicenseManager.applyLicense(app, "");
        assertFalse(LicenseManager.isLicenseValid(app));
    }

    @Test
    public void freeUseLimitsApplyOnlyWithoutALicence() {
        // Seven timed sends this month: past the free limit; one WeChat target kept on a restore.
        UseStatReporter.setAutoReplyCount(app, 7);
        assertTrue(LicenseManager.isNearUsageLimit(app));
        assertEquals(1, LicenseManager.getSendLimit(app));

        LicenseManager.applyLicense(app, serverLicence(3, 0, 365));
        assertFalse(LicenseManager.isNearUsageLimit(app));
        assertEquals(2, LicenseManager.getSendLimit(app));
    }
}
