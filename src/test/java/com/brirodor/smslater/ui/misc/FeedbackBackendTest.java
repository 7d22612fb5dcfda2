package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brirodor.smslater.App;
import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackBackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        AlarmHost.stopServices();
        BackendStandIn.stop();
        TestSupport.resetSingletons();
    }

    /** Taps the screen's one button, Submit. */
    private static void submit(View view) {
        if (view instanceof Button) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                submit(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void feedbackTypedOnItsScreenIsUploadedWhenTheServiceStarts() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(app);
        settings.saveValue("DB_PRIVACY_AGREED", "true");
        settings.saveValue("user.mobile", "13800000001");
        EditFeedbackActivity screen = Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etFeedback)).setText("  the alarm came late  ");
        submit(screen.getWindow().getDecorView());
        assertTrue(screen.isFinishing());
        assertEquals("the alarm came late", settings.getValue("feedback"));

        AlarmHost.startService();
        for (int i = 0; i < 1200 && !"".equals(settings.getValue("feedback")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("", settings.getValue("feedback"));
        JsonObject sent = BackendStandIn.feedback.get(0);
        assertEquals("feedbackAr", sent.get("path").getAsString());
        assertEquals("the alarm came late", sent.get("feedback").getAsString());
        assertEquals(App.getDeviceId(app), sent.get("deviceId").getAsString());
        assertEquals("13800000001", sent.get("mobileNumber").getAsString());
        assertFalse(sent.has("userName"));
    }

    @Test
    public void shortFeedbackIsNotKeptAndFeedbackTheServerFailsWaitsForTheNextStart() throws Exception {
        SettingsStore settings = SettingsStore.getInstance(app);
        EditFeedbackActivity screen = Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etFeedback)).setText("short");
        submit(screen.getWindow().getDecorView());
        assertFalse(screen.isFinishing());
        assertEquals(null, settings.getValue("feedback"));

        settings.saveValue("feedback", "the alarm came late");
        AtomicInteger tries = new AtomicInteger();
        BackendStandIn.server().createContext("/appweb/SMSWebService/sms/feedbackAr", ex -> {
            tries.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        AlarmHost.startService();
        for (int i = 0; i < 1200 && tries.get() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tries.get());
        assertEquals("the alarm came late", settings.getValue("feedback"));
    }
}
