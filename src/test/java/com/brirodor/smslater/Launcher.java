package com.brirodor.smslater;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.ui.main.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app as the Android host does, and no more: it starts the MAIN/LAUNCHER activity the
 * manifest names, runs the main looper, follows the activities the app starts (each as a new
 * screen; the one before is paused, and destroyed when it finished itself), and prints for each
 * screen its class and visible texts. Under Robolectric's native graphics
 * ({@code -Drobolectric.graphicsMode=NATIVE}) it also saves a PNG of each screen under
 * &lt;build dir&gt;/screens/. The start path as a user takes it: StartPathTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static ActivityController<? extends Activity> top;
    private static int screenNo;

    /** A fresh install, started from the launcher: the app reaches a screen that waits for the user. */
    @Test
    public void launch() throws Exception {
        Activity screen = start();
        assertTrue(screen != null && !screen.isFinishing());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * A cold start: the earlier process's activities are gone and its statics fresh (files and
     * settings stay), then the launcher activity is started. Returns the screen shown at the end.
     */
    public static Activity start() throws Exception {
        if (top != null && top.get().getApplication() == RuntimeEnvironment.getApplication()
                && !top.get().isDestroyed()) {
            top.pause().stop().destroy();
        }
        top = null;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what the earlier process left unstarted
        }
        TestSupport.resetSingletons();
        // The new process starts its application again.
        RuntimeEnvironment.getApplication().onCreate();
        Field shown = SplashActivity.class.getDeclaredField("splashShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        ShadowDialog.reset();

        // The app's backend: its stand-in on 127.0.0.1, which the app's backend URLs point at.
        BackendStandIn.start();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        System.out.println("== launcher: " + intent.getComponent().getClassName());
        return open(intent);
    }

    /**
     * Runs the main looper and opens each activity the app has started since, until none is
     * left. Returns the screen shown at the end.
     */
    public static Activity follow() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("== outside the app: " + next);
                continue;
            }
            return open(next);
        }
        if (top != null && top.get().isFinishing() && !top.get().isDestroyed()) {
            top.pause().stop().destroy();
            System.out.println("== " + top.get().getClass().getSimpleName() + " finished");
        }
        return top == null ? null : top.get();
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> before = top;
        top = Robolectric.buildActivity(cls, intent).create();
        boolean finishedInCreate = top.get().isFinishing();
        if (!finishedInCreate) {
            top.start().postCreate(null).resume().visible();
        }
        if (before != null && !before.get().isDestroyed()) {
            before.pause().stop();
            if (before.get().isFinishing()) {
                before.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        show(top.get());
        if (finishedInCreate) {
            top.destroy();
        }
        return follow();
    }

    /** Prints the screen's class and visible texts (and of a dialog over it); saves its PNG. */
    public static void show(Activity activity) throws Exception {
        screenNo++;
        System.out.println("== screen " + screenNo + ": " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root, "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogRoot = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogRoot != null) {
            System.out.println("   dialog:");
            printTexts(dialogRoot, "     ");
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE || root.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialogRoot != null && dialogRoot.getWidth() > 0) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
        }
        File dir = new File(new File(System.getProperty("app.classes", "target/classes")).getParentFile(), "screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", screenNo, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   png: " + png);
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
