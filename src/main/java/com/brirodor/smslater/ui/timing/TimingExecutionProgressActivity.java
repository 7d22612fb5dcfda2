/*
 * Shows how far one timing rule's execution has got, for the rule named by the "ruleId" intent
 * extra. A header holds the status, details and hint, and each target's result gets its own list
 * row. Each load runs the progress query on the IO scheduler and binds the result on the main
 * thread. While the state is running, paused, waiting or blocked, a tick 2 seconds later loads it
 * again. The resumed and retrying flags gate every load, and pausing cancels the tick, any pending
 * load and the dialog. Tapping a retryable row asks for confirmation, then retries that target in
 * the background; the rules-changed action is broadcast whether the retry succeeds or fails.
 */
package com.brirodor.smslater.ui.timing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingProgressQuery;
import com.brirodor.smslater.domain.TimingExecutionProgress;
import com.brirodor.smslater.utils.TimingRetrier;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.AppLog;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class TimingExecutionProgressActivity extends BaseSubActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as a single Runnable so that removeCallbacks can cancel exactly what postDelayed
     * queued; a new method reference each time would be a different object and would never be
     * removed.
     */
    private final Runnable refreshTask = this::onRefreshTick;
    private String ruleId;
    private TextView statusText;
    private TextView detailText;
    private TextView hintText;
    private TextView emptyView;
    private Button actionButton;
    private ArrayAdapter<TimingExecutionProgress.Row> rowAdapter;
    /**
     * The last snapshot that loaded; it is null before the first load and after a failed one, and
     * while it is null row taps are ignored.
     */
    private TimingExecutionProgress progress;
    private AlertDialog retryDialog;
    /**
     * A load is in flight only while this is non-null and not disposed; both load callbacks set it
     * back to null.
     */
    private Disposable loadDisposable;
    private boolean resumed;
    /**
     * True from startRetry until one of the retry callbacks runs; while true, loads and row taps
     * are refused.
     */
    private boolean retrying;

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_timing_execution_progress);
        super.onCreate(savedInstanceState);
        setTitle(R.string.timing_progress_title);
        ruleId = getIntent().getStringExtra("ruleId");
        ListView listView = (ListView) findViewById(R.id.progressListView);
        View header = getLayoutInflater().inflate(R.layout.item_timing_progress_header, listView, false);
        // The header is added as not selectable, and adapter positions are shifted by the header
        // count; onRowItemClicked takes that shift back out.
        listView.addHeaderView(header, null, false);
        statusText = (TextView) header.findViewById(R.id.statusTextView);
        detailText = (TextView) header.findViewById(R.id.tvProgressDetail);
        hintText = (TextView) header.findViewById(R.id.tvProgressHint);
        // The empty label lives inside the header rather than being set through setEmptyView, so
        // bindProgress and onProgressLoadFailed show and hide it by hand.
        emptyView = (TextView) header.findViewById(R.id.tvProgressEmpty);
        actionButton = (Button) findViewById(R.id.btnProgressAction);
        actionButton.setOnClickListener(this::onRefreshClicked);
        rowAdapter = new ArrayAdapter<TimingExecutionProgress.Row>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 with row.toString(); the lines below then overwrite
                // both text fields.
                View view = super.getView(position, convertView, parent);
                TimingExecutionProgress.Row row = getItem(position);
                TextView title = (TextView) view.findViewById(android.R.id.text1);
                TextView body = (TextView) view.findViewById(android.R.id.text2);
                title.setSingleLine(false);
                body.setSingleLine(false);
                title.setText(row.result.target);
                // The body is the status label, plus " · " and the historical badge for historical
                // rows, plus a line of removed targets if there are any, plus an updated-time
                // line; for example, a historical row with no removed targets gets two lines.
                body.setText(TimingTexts.statusLabel(getContext(), row.result.status) +
                        (row.historical ? " · " + getString(R.string.timing_progress_historical_badge) : "") +
                        (row.removedTargets.isEmpty() ? "" :
                                "\n" + getString(R.string.timing_progress_removed_targets, row.removedTargets)) +
                        "\n" + getString(R.string.timing_progress_updated,
                        TimingTexts.formatTimestamp(row.result.updatedAt)));
                return view;
            }
        };
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener(this::onRowItemClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Keeps the button disabled if a retry began before a pause and has not yet finished.
        actionButton.setEnabled(!retrying);
        loadProgress(false);
    }

    @Override
    protected void onPause() {
        resumed = false;
        handler.removeCallbacks(refreshTask);
        if (loadDisposable != null) {
            // The disposed subscription stays in loadDisposable, but isDisposed() is then true, so
            // the next loadProgress call is not rejected as already loading.
            loadDisposable.dispose();
        }
        if (retryDialog != null) {
            // Only the dialog is closed; a retry that has already started goes on and is not
            // cancelled.
            retryDialog.dismiss();
        }
        super.onPause();
    }

    private void onRefreshTick() {
        loadProgress(false);
    }

    private void onRefreshClicked(View ignored) {
        loadProgress(true);
    }

    private void onRowItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // With one header, tapping list position 3 gives row 2; tapping the header gives -1, which
        // is rejected below.
        int logicalPosition = position - ((ListView) parent).getHeaderViewsCount();
        if (logicalPosition < 0 || logicalPosition >= rowAdapter.getCount()) {
            return;
        }
        onRowSelected(rowAdapter.getItem(logicalPosition));
    }

    private void onRowSelected(TimingExecutionProgress.Row row) {
        if (retrying || progress == null) {
            return;
        }
        if (!row.retryable) {
            // Historical rows that cannot be retried get the failed-only message; other rows that
            // cannot be retried get the retry-unavailable message.
            Toast.makeText(this, row.historical ? R.string.timing_failed_only_message : R.string.timing_retry_unavailable,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The snapshot is captured now, so a load that finishes while the dialog is open cannot
        // change which execution and rule version get retried.
        final TimingExecutionProgress currentProgress = progress;
        // Auto-refresh stops while the dialog is open; declining or cancelling starts it again
        // through loadProgress, and confirming leaves that to the retry callbacks.
        handler.removeCallbacks(refreshTask);
        if (retryDialog != null) {
            retryDialog.dismiss();
        }
        retryDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.timing_retry_dialog)
                .setMessage(getString(R.string.timing_retry_confirm, row.result.target))
                .setNegativeButton(R.string.cancel, this::onRetryDeclined)
                .setOnCancelListener(this::onDialogCancelled)
                .setPositiveButton(R.string.confirm, (dialog, which) -> onRetryConfirmed(currentProgress, row, dialog, which))
                .show();
    }

    private void onRetryDeclined(DialogInterface dialog, int which) {
        loadProgress(false);
    }

    /**
     * Runs when the dialog is dismissed with back or by touching outside it, and acts the same as
     * declining.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        loadProgress(false);
    }

    private void onRetryConfirmed(TimingExecutionProgress currentProgress, TimingExecutionProgress.Row row,
                                   DialogInterface dialog, int which) {
        startRetry(currentProgress, row.result.target);
    }

    /**
     * userInitiated only decides whether toasts explain a refused or finished load; a tick and a
     * button press load in exactly the same way.
     */
    private void loadProgress(boolean userInitiated) {
        if (!resumed || retrying) {
            if (userInitiated) {
                Toast.makeText(this, R.string.timing_progress_busy, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            if (userInitiated) {
                Toast.makeText(this, R.string.timing_progress_loading, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Removes any tick still queued, so at most one refresh is ever waiting.
        handler.removeCallbacks(refreshTask);
        hintText.setText(R.string.timing_progress_loading);
        Context context = getApplicationContext();
        loadDisposable = Single.fromCallable(() -> queryProgress(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> onProgressLoaded(userInitiated, progress), this::onProgressLoadFailed);
    }

    private TimingExecutionProgress queryProgress(Context context) {
        return TimingProgressQuery.create(context).getProgress(ruleId);
    }

    /**
     * Runs on the main thread because of observeOn; it clears loadDisposable first so that the
     * next tick is not refused as already loading.
     */
    private void onProgressLoaded(boolean userInitiated, TimingExecutionProgress loaded) {
        loadDisposable = null;
        if (!resumed) {
            return;
        }
        progress = loaded;
        bindProgress(loaded);
        if (userInitiated) {
            Toast.makeText(this, R.string.timing_progress_latest, Toast.LENGTH_SHORT).show();
        }
        // Each load in these states queues another tick, which loads again; any other state ends
        // the cycle until resume, the button or a retry triggers a new load.
        if (loaded.state == TimingExecutionProgress.State.RUNNING ||
                loaded.state == TimingExecutionProgress.State.PAUSED ||
                loaded.state == TimingExecutionProgress.State.WAITING ||
                loaded.state == TimingExecutionProgress.State.BLOCKED) {
            handler.postDelayed(refreshTask, 2_000);
        }
    }

    private void onProgressLoadFailed(Throwable exception) {
        loadDisposable = null;
        if (!resumed) {
            return;
        }
        // A failure clears the snapshot and the rows and queues no tick, so refreshing stops until
        // the user resumes the screen or presses the button.
        progress = null;
        rowAdapter.clear();
        emptyView.setVisibility(View.VISIBLE);
        statusText.setText(R.string.timing_progress_load_failed);
        hintText.setText(R.string.timing_progress_load_failed);
        detailText.setText("");
        AppLog.logError(this, "load timing execution progress failed", exception);
    }

    private void bindProgress(TimingExecutionProgress loaded) {
        statusText.setText(TimingTexts.describeProgress(this, loaded));
        String target = loaded.recentTarget;
        // For example, a target of 100 characters is shown as its first 80 characters plus an
        // ellipsis, 81 characters in all.
        if (target.length() > 80) {
            target = target.substring(0, 80) + "…";
        }
        // The shown name falls back from the description to the rule's name and then to a dash.
        String ruleName = loaded.rule.getDescription() != null ? loaded.rule.getDescription() :
                loaded.rule.getName() != null ? loaded.rule.getName() : "—";
        detailText.setText(getString(R.string.timing_progress_details, ruleName,
                TimingTexts.formatTimestamp(loaded.startedAt), target.isEmpty() ? "—" : target,
                TimingTexts.formatTimestamp(loaded.recentAt), TimingTexts.formatTimestamp(loaded.nextRunAt)));
        // A legacy run takes priority, then rule type 8, and any other rule gets the tap-to-retry
        // hint.
        hintText.setText(loaded.legacy ? R.string.timing_progress_legacy_running :
                loaded.rule.getType() == 8 ? R.string.timing_progress_waiting_window :
                        R.string.timing_progress_tap_retry);
        rowAdapter.clear();
        rowAdapter.addAll(loaded.rows);
        emptyView.setVisibility(loaded.rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void startRetry(TimingExecutionProgress target, String recipient) {
        // Set before the background work starts, so loads and row taps are blocked until one of
        // the callbacks resets it.
        retrying = true;
        actionButton.setEnabled(false);
        hintText.setText(R.string.timing_progress_retrying);
        Context context = getApplicationContext();
        // This subscription is not stored, so onPause never disposes it; one of its callbacks
        // always runs and clears retrying, and it skips the UI updates if the screen is no longer
        // resumed.
        Single.fromCallable(() -> retryTarget(context, target, recipient))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(changed -> onRetrySucceeded(context, changed), throwable -> onRetryFailed(context, throwable));
    }

    private Boolean retryTarget(Context context, TimingExecutionProgress target, String recipient)
            throws InterruptedException {
        // The execution id and rule version come from the snapshot captured when the dialog
        // opened, not from the current value of progress.
        return TimingRetrier.create(context).retryFailedSend(ruleId, target.executionId, recipient,
                target.ruleVersion, true);
    }

    private void onRetrySucceeded(Context context, Boolean changed) {
        retrying = false;
        // The broadcast is sent before the resumed check, so it goes out even if the screen was
        // paused meanwhile; its action is the one ReplyRulesActivity's receiver filters on.
        BroadcastSender.sendBroadcast(context, "com.example.wozhuan3.RULES_CHANGED");
        if (!resumed) {
            return;
        }
        actionButton.setEnabled(true);
        Toast.makeText(this, R.string.timing_progress_retry_started, Toast.LENGTH_LONG).show();
        loadProgress(false);
    }

    private void onRetryFailed(Context context, Throwable exception) {
        retrying = false;
        BroadcastSender.sendBroadcast(context, "com.example.wozhuan3.RULES_CHANGED");
        if (!resumed) {
            return;
        }
        actionButton.setEnabled(true);
        hintText.setText(R.string.timing_progress_retry_failed);
        Toast.makeText(this, R.string.timing_progress_retry_failed, Toast.LENGTH_LONG).show();
        AppLog.logError(this, "retry uncertain timing target failed", exception);
        // Reloads so the rows show whatever state the failed retry left behind.
        loadProgress(false);
    }
}
