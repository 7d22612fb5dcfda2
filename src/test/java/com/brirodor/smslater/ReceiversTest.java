package com.brirodor.smslater;

import static com.brirodor.smslater.LanrenGoingServiceTest.await;
import static com.brirodor.smslater.LanrenGoingServiceTest.awaitStartedService;
import static com.brirodor.smslater.LanrenGoingServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PersistableBundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.smslater.backend.BackendStandIn;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.domain.MessageIn;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.utils.AppLog;
import com.google.gson.Gson;

import app.log.TimingSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        BackendStandIn.stop();
        com.brirodor.smslater.TestSupport.resetSingletons();
    }

    @Test
    public void bootAndShutdownReceiversLogTheirBroadcast() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertTrue(ShadowLog.getLogsForTag("smslater").stream().anyMatch(l -> l.msg.equals("brirodor boot receiver run.")));
        assertTrue(AppLog.getEntries().stream().anyMatch(l -> l.endsWith(":shutdown receiver get called.")));
    }

    @Test
    public void theKilledServiceIsRestartedByServiceDestroyReceiver() throws Exception {
        LanrenGoingServiceTest.offline(app);
        Robolectric.buildService(LanrenGoingService.class).create().startCommand(0, 1).destroy();
        idle();
        Intent restarted = awaitStartedService(app);
        assertEquals(LanrenGoingService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void jobServiceStartsTheServiceForTheShortJobOnly() throws Exception {
        LanrenJobService jobs = Robolectric.buildService(LanrenJobService.class).create().get();
        assertEquals(false, jobs.onStartJob(job("long")));
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedService());
        jobs.onStartJob(job("short"));
        assertEquals(LanrenGoingService.class.getName(), awaitStartedService(app).getComponent().getClassName());

        SettingsStore.getInstance(app).saveValue("autoswitch", "false");
        jobs.onStartJob(job("short"));
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void networkChangeRetriesTheQueuedMailAndAnnouncesIt() throws Exception {
        BackendStandIn.start();
        SettingsStore.getInstance(app).saveValue("DB_PRIVACY_AGREED", "true");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The service registers the receiver while a network is up.
        Robolectric.buildService(LanrenGoingService.class).create().startCommand(0, 1);
        await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver));
        // Offline, a timed e-mail waits in the retry queue.
        shadowOf(cm).setActiveNetworkInfo(null);
        TimingRule rule = new TimingRule();
        rule.setType(6);
        rule.setContent("queued mail");
        rule.setEmailTitle("t");
        assertTrue(TimingSender.sendEmailForRule(app, "me@mail.example", rule));
        assertTrue(BackendStandIn.emailOutbox.isEmpty());
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.example.wozhuan3.NETWORK_CHANGED"));

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, heard.size());
        await(() -> !BackendStandIn.emailOutbox.isEmpty());
        assertEquals("me@mail.example", BackendStandIn.emailOutbox.get(0).get("to").getAsString());
        await(() -> "[]".equals(SettingsStore.getInstance(app).getValue("EMAIL_TODO_REQS")));
    }

    @Test
    public void smsReceiverParsesThePdusFindsTheInboxIdAndBroadcastsTheMessage() throws Exception {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra(intent.getAction()));
            }
        }, new IntentFilter("com.example.wozhuan3.SO_CHANGED_MI"));
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // An SMS-DELIVER from +31641600986: "How are you?"
        sms.putExtra("pdus", new Object[]{hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        for (int i = 0; i < 160 && heard.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(1, heard.size());
        MessageIn in = new Gson().fromJson(heard.get(0), MessageIn.class);
        assertEquals("+31641600986", in.getFromAddress());
        assertEquals("How are you?", in.getBody());
        assertEquals("42", in.getMessageId());
    }

    /** The phone's SMS inbox, holding the message just received as row 42. */
    public static class Inbox extends TestSupport.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().equals("content://sms/inbox") && "+31641600986".equals(args[0])
                    && "How are you?".equals(args[1]) && System.currentTimeMillis() >= Long.parseLong(args[2])) {
                cursor.addRow(new Object[]{42, args[0], args[1], System.currentTimeMillis()});
            }
            return cursor;
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** The parameters the job scheduler hands over for a job with extra "type". */
    static JobParameters job(String type) throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("type", type);
        Constructor<?> c = null;
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            if (java.util.Arrays.asList(k.getParameterTypes()).contains(PersistableBundle.class)) {
                c = k;
            }
        }
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            } else if (types[i] == int.class) {
                args[i] = 0;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            }
        }
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }
}
