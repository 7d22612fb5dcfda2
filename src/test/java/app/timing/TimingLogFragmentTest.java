package app.timing;

import static com.brirodor.smslater.AlarmHost.alarmOf;
import static com.brirodor.smslater.AlarmHost.await;
import static com.brirodor.smslater.AlarmHost.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brirodor.smslater.AlarmHost;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.main.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's log tab lists the runs, reloads and clears them all. */
@RunWith(RobolectricTestRunner.class)
public class TimingLogFragmentTest {

    @Rule
    public final TestRule phone = AlarmHost.phone();

    @Test
    public void logTabListsTheRunsReloadsAndClearsAll() throws Exception {
        // With the master switch then off, each firing logs "triggered" and "blocked" only.
        TimingRule second = AlarmHost.oneBlockedRunLogged();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).setSelectedItemId(R.id.rb_search);
        AlarmHost.idle();
        TimingLogFragment tab = (TimingLogFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = tab.getView().findViewById(R.id.trial_recycle_view);
        View empty = tab.getView().findViewById(R.id.empty_view_layout);
        await("two rows", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, empty.getVisibility());

        fire(alarmOf(second));
        shadowOf(main).clickMenuItem(R.id.trialReload);
        await("four rows", () -> list.getAdapter().getItemCount() == 4);

        shadowOf(main).clickMenuItem(R.id.clearLogs);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the emptied list", () -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(AlarmHost.logs().isEmpty());
    }
}
