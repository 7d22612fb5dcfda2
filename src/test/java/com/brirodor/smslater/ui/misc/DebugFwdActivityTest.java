package com.brirodor.smslater.ui.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import com.brirodor.smslater.R;
import com.brirodor.smslater.TestSupport;
import com.brirodor.smslater.Ui;
import com.brirodor.smslater.db.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The debug page for one inbox SMS. */
@RunWith(RobolectricTestRunner.class)
public class DebugFwdActivityTest {
    private static final long RECEIVED = System.currentTimeMillis() - 60_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private DebugFwdActivity open(String msgId) {
        return Ui.open(new Intent(app, DebugFwdActivity.class).putExtra("debugMsgId", msgId));
    }

    @Test
    public void showsTheMessageAndTheStoredRulesItMatches() {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        SettingsStore.getInstance(app).saveValue("user.rules", "["
                + "{\"enable\":true,\"type\":1,\"description\":\"codes\",\"fromContent\":\"code\"},"
                + "{\"enable\":true,\"type\":1,\"description\":\"bills\",\"fromContent\":\"bill\"},"
                + "{\"enable\":false,\"type\":3,\"description\":\"everything\"}]");
        String shown = ((TextView) open("7").findViewById(R.id.tvDebug)).getText().toString();
        assertTrue(shown, shown.contains("10086") && shown.contains("your code 1234"));
        assertTrue(shown, shown.contains("codes"));
        assertFalse(shown, shown.contains("bills") || shown.contains("everything"));
        assertTrue(shown, shown.contains(app.getString(R.string.msg_sms_fwd_enabled)));

        assertEquals("", ((TextView) open("8").findViewById(R.id.tvDebug)).getText().toString());
        assertEquals(app.getString(R.string.err_msg_not_found), Ui.toast());
    }

    /** The phone's SMS inbox with one message, id 7. */
    public static class Inbox extends TestSupport.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "date", "address", "body"});
            if (uri.toString().equals("content://sms/inbox") && "7".equals(args[0])) {
                cursor.addRow(new Object[]{7, RECEIVED, "10086", "your code 1234"});
            }
            return cursor;
        }
    }
}
