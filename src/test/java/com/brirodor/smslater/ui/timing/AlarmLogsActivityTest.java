package com.brirodor.smslater.ui.timing;

import static com.brirodor.smslater.AlarmHost.alarmOf;
import static com.brirodor.smslater.AlarmHost.await;
import static com.brirodor.smslater.AlarmHost.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The run log screen lists the runs, reloads and clears them all. */
@RunWith(RobolectricTestRunner.class)
public class AlarmLogsActivityTest {

    @Rule
    public final TestRule phone = AlarmHost.phone();

    @Test
    public void logScreenListsTheRunsReloadsAndClearsAll() throws Exception {
        // With the master switch then off, each firing logs "triggered" and "blocked" only.
        TimingRule second = AlarmHost.oneBlockedRunLogged();
        AlarmLogsActivity activity = Robolectric.buildActivity(AlarmLogsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await("two rows", () -> list.getAdapter().getItemCount() == 2);
        TextView targets = row(list, 0, R.id.tvLogTargets);
        assertEquals(activity.getString(R.string.msg_targetsms_format, "目标数=1，成功=0，失败=0，未执行=1"),
                targets.getText().toString());
        boolean blockedInRed = false;
        for (int i = 0; i < 2; i++) {
            TextView status = row(list, i, R.id.tvLogStatus);
            blockedInRed |= status.getText().toString().equals(activity.getString(R.string.alarm_log_blocked)
                    + "：系统总开关已关闭，未执行") && status.getCurrentTextColor() == Color.RED;
        }
        assertTrue(blockedInRed);

        // Another run while the screen is open shows after a reload.
        fire(alarmOf(second));
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        await("four rows", () -> list.getAdapter().getItemCount() == 4);

        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlarmHost.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AlarmHost.logs().isEmpty());
    }

    /** Binds row i as the list does and returns one of its views. */
    @SuppressWarnings("unchecked")
    static TextView row(RecyclerView list, int i, int viewId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView.findViewById(viewId);
    }
}
