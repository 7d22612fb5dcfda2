package com.brirodor.smslater.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.brirodor.smslater.Launcher;
import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.ui.guide.GuideBatteryFragment;
import com.brirodor.smslater.ui.guide.GuidePermFragment;
import com.brirodor.smslater.ui.guide.GuideProtectFragment;
import com.brirodor.smslater.ui.guide.NewGuideActivity;
import com.brirodor.smslater.ui.main.rules.RulesFragment;
import com.brirodor.smslater.ui.misc.DisclosureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The start path through the launcher entry: Splash, the disclosure on a first start, the guide,
 * and the rules tab of MainActivity; a later start goes straight to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void firstStartAgreesAndSkipsEachGuideStepToTheRulesTab() throws Exception {
        Activity screen = Launcher.start();
        assertTrue(screen instanceof DisclosureActivity);

        Activity disclosure = screen;
        tap(screen, R.string.label_accept);
        screen = Launcher.follow();
        assertTrue(screen instanceof NewGuideActivity);
        Activity guide = screen;
        assertTrue(stepOf(screen) instanceof GuideBatteryFragment);
        tap(screen, R.string.main_label_skip);
        assertTrue(stepOf(screen) instanceof GuidePermFragment);
        Launcher.show(screen);
        tap(screen, R.string.main_label_skip);
        assertTrue(stepOf(screen) instanceof GuideProtectFragment);
        Launcher.show(screen);
        tap(screen, R.string.main_label_skip);
        Launcher.show(screen);
        confirmDialog();

        screen = Launcher.follow();
        assertTrue(screen instanceof MainActivity);
        assertTrue("Back returns to the disclosure, not to the guide", !disclosure.isFinishing() && guide.isFinishing());
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container) instanceof RulesFragment);
        assertEquals(R.id.rb_rules, (int) ((com.google.android.material.bottomnavigation.BottomNavigationView)
                screen.findViewById(R.id.bottom_nav_view)).getSelectedItemId());
    }

    @Test
    public void aSplashLeftWithinItsSecondOpensNothingUntilItIsBack() throws Exception {
        Field shown = SplashActivity.class.getDeclaredField("splashShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(DisclosureActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondButtonLeavesThePrivacyDialogToMainThenASecondStartGoesStraightToMain() throws Exception {
        Activity screen = Launcher.start();
        tap(screen, R.string.label_agree_permission);
        screen = Launcher.follow();
        tap(screen, R.string.main_label_skip_all);
        confirmDialog();
        assertTrue(Launcher.follow() instanceof MainActivity);
        Ui.press(screen.getString(R.string.label_accept));

        screen = Launcher.start();
        assertTrue(screen instanceof MainActivity);
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container) instanceof RulesFragment);
    }

    private static Object stepOf(Activity guide) {
        return ((FragmentActivity) guide).getSupportFragmentManager().findFragmentById(R.id.frag_main);
    }

    /** Clicks the visible view that shows this text, as a user would, and runs the main looper. */
    private static void tap(Activity activity, int textRes) {
        System.out.println("-- tap \"" + activity.getString(textRes) + "\"");
        Ui.tap(activity, textRes);
    }

    private static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        System.out.println("-- tap \"" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
