/*
 * Backs a list of timing rules loaded from TimingRuleManager and binds each one into a
 * TimingRuleDetailView row showing its description, targets, pending continuations, progress
 * summary and next run time. Row buttons and a long-press menu lead to the edit, delete,
 * enable/disable, send-now, progress and continuation-cancel actions. For rules that pass
 * TimingRuleUtils.shouldDedupe, progress summaries are fetched on an IO thread and cached in
 * executionSummaries, refreshed every five seconds between startPolling and stopPolling. Deletion
 * and continuation cancellation also run on IO threads, then update the list and send a
 * rules-changed broadcast on the main thread. The menu dialog fields are shared state that
 * dismissMenuDialog resets before any new dialog or screen opens.
 */
package com.brirodor.smslater.ui.timing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.App;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.TimingProgressQuery;
import com.brirodor.smslater.db.TimingRuleManager;
import com.brirodor.smslater.db.TimingRuleExecutionDao;
import com.brirodor.smslater.domain.TimingExecutionProgress;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.domain.TimingRuleExecution;
import com.brirodor.smslater.utils.AnalyticsLogger;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BroadcastSender;
import com.brirodor.smslater.utils.ContinuationAlarms;
import com.brirodor.smslater.utils.TimeUtils;
import com.brirodor.smslater.utils.TimingRuleUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.log.TimingLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingRuleAdapter extends BaseAdapter {
    private List rules = null;
    /**
     * Static, so each new adapter replaces the inflater used by every instance with one from its
     * own activity.
     */
    private static LayoutInflater inflater;
    private static TimingRuleManager timingRuleDao = new TimingRuleManager();

    private Activity activity = null;

    /**
     * Labels in menu order; showMenu skips index 4 for rules without progress tracking, and
     * onMenuItemSelected maps the displayed position back to an action.
     */
    private ArrayList actionNames;
    /**
     * Bound to the main looper, so pollTask and every load it starts begin on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps rule id to TimingExecutionProgress; it is replaced as a whole on each successful load
     * and emptied by reloadRules.
     */
    private final Map executionSummaries = new HashMap();
    /**
     * Non-null and not disposed while a summary load is in flight; loadExecutionSummaries checks
     * this so loads never overlap.
     */
    private Disposable summarySubscription;

    private boolean polling;
    /**
     * Set on a failed load and cleared on success or reload; while it is set, every progress row
     * shows the load-failed text instead of cached data.
     */
    private boolean summaryFailed;
    Dialog menuDialog;
    ListView listView;
    ArrayAdapter menuAdapter;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Covers a run that had already been dequeued when stopPolling cleared the flag;
            // returning here ends the cycle because nothing is reposted.
            if (!polling) {
                return;
            }
            loadExecutionSummaries();
            // Reposts every 5000 ms; if a load is still running when the next tick fires, that
            // tick starts nothing new.
            handler.postDelayed(this, 5000);
        }
    };

    public TimingRuleAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (actionNames == null) {
            actionNames = new ArrayList();
            actionNames.add(activity.getString(2131822037));
            actionNames.add(activity.getString(2131822035));
            actionNames.add(activity.getString(2131822036));
            actionNames.add(activity.getString(R.string.item_menu_send_now));
            actionNames.add(activity.getString(R.string.item_menu_timing_progress));
            actionNames.add(activity.getString(R.string.item_menu_cancel));
        }
		// Read synchronously on the calling thread; a null result leaves getCount at 0.
		rules = timingRuleDao.getAllRules(activity);
        AppLog.appendDebug("got rules " + (rules == null ? 0 : rules.size()));
    }

    @Override
    public int getCount() {
        if (rules == null)
            return 0;
        return rules.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.view_timing_rule_summary, null);
        }

        TimingRuleDetailView ruleView = vi.findViewById(R.id.current_rule_detail);

        TextView tvRuleDesc = ruleView.getTvRuleDesc();
        TextView tvRuleTypeContent = ruleView.getTvRuleImageText();
        TextView tvRuleReplyContent = ruleView.getTvRuleReplyContent();
        TextView tvRuleOtherInfoContent = ruleView.getTvRuleOtherInfoContent();
        TextView tvRuleNextContent = ruleView.getTvRuleNextContent();
        View btnMenu = ruleView.getBtnManage();
        View btnDel = ruleView.getBtnDel();
        View btnNow = ruleView.getBtnNow();
        View btnCancel = ruleView.getBtnCancelPendingContinuation();

        // rules is a raw List cast per item; getView is only asked for positions below getCount,
        // so rules is non-null here.
        final TimingRule rule = (TimingRule) rules.get(position);
        // Text and listeners are bound only when both content views exist; the disabled styling
        // below runs either way.
        if ((rule != null) && (tvRuleReplyContent != null) && (tvRuleOtherInfoContent != null)) {
            tvRuleTypeContent.setText(rule.getRuleTypeString(this.activity.getBaseContext()));
            tvRuleDesc.setText(rule.getDescription());

            tvRuleReplyContent.setText(rule.getSmsTargetAndContentInfo(activity));
            String otherInfo = rule.getOtherInfo(activity);
            // Queried on the main thread for every bound row; the first execution's resumeAt is
            // shown, while the target count is summed over all of them.
            List resumableExecutions = TimingRuleExecutionDao.getInstance(activity)
                    .getResumableByRuleId(rule.getId());
            if (!resumableExecutions.isEmpty()) {
                TimingRuleExecution execution = (TimingRuleExecution) resumableExecutions.get(0);
                int remainingTargetCount = countRemainingTargets(resumableExecutions);
                otherInfo = otherInfo + "\n" + activity.getString(
                        R.string.timing_rule_item_continuation,
                        remainingTargetCount,
                        TimeUtils.formatDateTime(execution.getResumeAt()));
                // The cancel button is visible only while the rule has resumable executions; both
                // branches set it because a reused convertView may carry the other state.
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                btnCancel.setVisibility(View.GONE);
            }
            if (TimingRuleUtils.shouldDedupe(rule)) {
                TimingExecutionProgress progress = (TimingExecutionProgress) executionSummaries.get(rule.getId());
                // Failure wins over cached data, so after a failed load the row says so even if an
                // older progress entry exists; before the first load, a missing entry shows the
                // loading text.
                String progressSummary = summaryFailed
                        ? activity.getString(R.string.timing_progress_load_failed)
                        : progress == null
                        ? activity.getString(R.string.timing_progress_loading)
                        : TimingTexts.describeProgress(activity, progress);
                otherInfo = otherInfo + "\n" + progressSummary;
                // Set or cleared on every bind; otherwise a recycled row would keep the previous
                // rule's click listener.
                tvRuleOtherInfoContent.setOnClickListener(v -> onProgressClicked(rule, v));
            } else {
                tvRuleOtherInfoContent.setOnClickListener(null);
            }
            tvRuleOtherInfoContent.setText(otherInfo);
            try {
                Calendar nextCal = rule.getNext(activity);
                // A null next time shows the not-determined text in red; a ParseException from
                // getNext shows the error variant instead.
                if(nextCal != null) {
                    tvRuleNextContent.setText(TimeUtils.formatDateTime(nextCal.getTimeInMillis()));
                    tvRuleNextContent.setTextColor(Color.BLACK);
                } else {
                    tvRuleNextContent.setText(R.string.next_time_not_determined);
                    tvRuleNextContent.setTextColor(Color.RED);
                }
            } catch (ParseException e) {
                tvRuleNextContent.setText(R.string.next_time_not_determined_and_error);
            }

            ruleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions from opening the editor are logged locally instead of escaping
                    // the click handler.
                    try {
                        openEditor(rule);
                    } catch (Exception e) {
                        AppLog.logErrorLocal("", e);
                    }
                }
            });

            ruleView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showMenu(rule);
                    EventReporter.reportEvent("smsout long click");
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });

            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(rule);
                }
            });
            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(CONFIRM_ACTION_DEL, rule);
                }
            });
            btnNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmExecuteNow(CONFIRM_ACTION_NOW, rule);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCancelContinuations(rule);
                }
            });
		}
		
		// Runs after binding, so a disabled rule's type label is overwritten with the disabled
		// text in red; enabled rows reset the color to black because a recycled view may still be
		// red.
		if ((rule != null) && (!rule.isEnable())) {
            tvRuleTypeContent.setText(activity.getString(R.string.timer_rule_item_disabled));
            tvRuleTypeContent.setTextColor(Color.RED);
            ruleView.setIvTitleImageResId(com.brirodor.smslater.R.drawable.delete);
        } else {
            ruleView.setIvTitleImageResId(com.brirodor.smslater.R.drawable.call);
            tvRuleTypeContent.setTextColor(Color.BLACK);
        }
		return vi;
	}

    /**
     * Flips the flag and refreshes the list before persisting, so the row shows the new state at
     * once; alarm rescheduling is left to onConfirmed.
     */
    public void toggleRuleEnabled(TimingRule timingRule) {
		timingRule.setEnable(!timingRule.isEnable());
		this.notifyDataSetChanged();
        timingRuleDao.update(activity, timingRule);
	}

    private final static int CONFIRM_ACTION_DEL = 0x01;
    private final static int CONFIRM_ACTION_ENABLE_DISABLE = 0x02;
	private static final int CONFIRM_ACTION_NOW = 0x03;

	protected void onConfirmed(int action, TimingRule rule) {
		switch (action) {
		case CONFIRM_ACTION_DEL:
			// The delete runs off the main thread; the toast shows right away, before the row
			// leaves the list.
			deleteRuleAsync(rule);
			Toast.makeText(activity, 2131821023, Toast.LENGTH_LONG).show();
			break;
		case CONFIRM_ACTION_ENABLE_DISABLE:
			toggleRuleEnabled(rule);
			AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // After toggleRuleEnabled, isEnable holds the new state: a newly enabled rule has its
            // alarm cancelled and set again, and a newly disabled rule goes through onRemoved.
            if(rule.isEnable()) {
				rule.cancelAndSet((App)activity.getApplication(), activity, alarmManager);
			}else{
                rule.onRemoved(activity);
			}

			Toast.makeText(activity, 2131821060, Toast.LENGTH_LONG).show();
			break;
		case CONFIRM_ACTION_NOW:
			openEditor(rule);
			Toast.makeText(activity, 2131821060, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

    /**
     * Only delete and enable/disable get a message; any other action shows just the title. The
     * dialog is not cancelable, so the user must pick one of the two buttons.
     */
    public void showConfirmDialog(final int action, final TimingRule rule) {
        dismissMenuDialog();
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(false);
		switch (action) {
		case CONFIRM_ACTION_DEL:
			dialog.setMessage(activity.getString(R.string.rule_delete_confirm) + "--" + rule.getDescription());
			break;
		case CONFIRM_ACTION_ENABLE_DISABLE:
			if (rule.isEnable()) {
                dialog.setMessage(activity.getString(R.string.disable_timer_rule) + "--" + rule.getDescription());
            } else {
                dialog.setMessage(activity.getString(R.string.enable_timer_rule) + "--" + rule.getDescription());
            }
			break;
		default:
			break;
		}
		dialog.setTitle(R.string.title_confirm_dialog);
		dialog.setButton(activity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("smslater", "you confirm ok");
				onConfirmed(action, rule);
				dialog.dismiss();
			}
		});
		dialog.setButton2(activity.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("smslater", "you confirm cancel");
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void openEditor(TimingRule rule) {
        // The open menu is closed first so it does not stay behind the editor, which receives the
        // rule id and type as extras.
        dismissMenuDialog();
        Intent intent = new Intent(activity, EditTimingRuleActivity.class);
        intent.putExtra("ruleId", rule.getId());
        intent.putExtra("ruleType", rule.getType());
        activity.startActivity(intent);
	}

	public TimingRule getRule(int position) {
		if (rules == null) {
			return null;
		}
		TimingRule rule = (TimingRule) rules.get(position);
		return rule;
	}

    public void attachActivity(Activity activity) {
        // Switching to a different activity stops polling and drops any in-flight load; the caller
        // must call startPolling again for the new activity.
        if (this.activity != activity) {
            stopPolling();
        }
        this.activity = activity;
    }

    public void startPolling() {
        // Without this check, a second call would post a second pollTask chain and double the
        // refresh rate.
        if (polling) {
            return;
        }
        polling = true;
        // Posted at once, so the first summaries load without waiting five seconds.
        handler.post(pollTask);
    }

    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(pollTask);
        // Disposing leaves the field set but disposed, which loadExecutionSummaries treats as
        // free, so the next load can start.
        Disposable subscription = summarySubscription;
        if (subscription != null) {
            subscription.dispose();
        }
        dismissMenuDialog();
    }

    /**
     * Rereads the rules synchronously, drops any in-flight load whose rule ids may be stale, and
     * empties the cache so rows show the loading text until the new load finishes.
     */
    public void reloadRules() {
        rules = timingRuleDao.getAllRules(activity.getBaseContext());
        Disposable subscription = summarySubscription;
        if (subscription != null) {
            subscription.dispose();
        }
        executionSummaries.clear();
        summaryFailed = false;
        loadExecutionSummaries();
        notifyDataSetChanged();
    }

    private void createMenuDialog() {
        // Any earlier menu is dismissed first, so only one menu dialog exists at a time.
        dismissMenuDialog();
        menuDialog = new Dialog(this.activity);
        menuDialog.setContentView(R.layout.action_menu);
        listView = menuDialog.findViewById(R.id.list);
        menuAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_list_item_1, android.R.id.text1);
        listView.setAdapter(menuAdapter);
        menuDialog.setCancelable(true);
        menuDialog.setTitle(com.brirodor.smslater.R.string.app_name);

        // The dialog is captured so its dismiss listener can tell whether it is still the current
        // one; a late dismiss of an old dialog then leaves a newer dialog's fields alone.
        final Dialog dialog = this.menuDialog;
        dialog.setOnDismissListener(di -> onMenuDismissed(dialog, di));
    }

    private void onProgressClicked(TimingRule rule, View view) {
        openProgressScreen(rule);
    }

    private void onMenuDismissed(Dialog dialog, DialogInterface dialogInterface) {
        if (menuDialog == dialog) {
            menuDialog = null;
            listView = null;
            menuAdapter = null;
        }
    }

    private void loadExecutionSummaries() {
        Disposable subscription = summarySubscription;
        // Returns while a load is in flight; a null or disposed subscription lets a new load
        // start.
        if (subscription != null && !subscription.isDisposed()) {
            return;
        }

        // Only rules that pass shouldDedupe are queried; an empty or null rule list still runs the
        // query, with no ids.
        ArrayList ruleIds = new ArrayList();
        if (rules != null) {
            for (Object item : rules) {
                TimingRule rule = (TimingRule) item;
                if (TimingRuleUtils.shouldDedupe(rule)) {
                    ruleIds.add(rule.getId());
                }
            }
        }
        // The callable uses the application context captured here, so it does not read the
        // activity field from the IO thread.
        Context appContext = activity.getApplicationContext();
        summarySubscription = Single
                .fromCallable(() -> TimingProgressQuery.create(appContext).getProgresses(ruleIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSummariesLoaded, this::onSummariesFailed);
    }

    private void onSummariesLoaded(Map progressMap) {
        // Cleared first, so the next poll can start a load even when this result is dropped for a
        // finishing activity.
        summarySubscription = null;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        executionSummaries.clear();
        summaryFailed = false;
        // Replaces rather than merges: rules missing from the result fall back to the loading
        // text.
        executionSummaries.putAll(progressMap);
        notifyDataSetChanged();
    }

    private void onSummariesFailed(Throwable throwable) {
        summarySubscription = null;
        // Set before the finishing check, so the failure state holds until a later load succeeds
        // or reloadRules clears it.
        summaryFailed = true;
        AppLog.logError(activity, "load rule execution summaries failed", throwable);
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        notifyDataSetChanged();
    }

    private void showMenu(final TimingRule rule) {
        createMenuDialog();
        menuAdapter.clear();
        if (rule != null) {
            for (int i = 0; i < actionNames.size(); i++) {
                // Index 4 is the progress entry; when it is skipped, the cancel label shifts to
                // position 4, which onMenuItemSelected ignores for such rules, so choosing it only
                // closes the menu.
                if (i == 4 && !TimingRuleUtils.shouldDedupe(rule)) {
                    continue;
                }
                menuAdapter.add((String) actionNames.get(i));
            }
        }
        listView.setOnItemClickListener((l, v, position, id) -> {
            dismissMenuDialog();
            onMenuItemSelected(rule, position);
        });
        // Any exception from showing the dialog becomes a short failure toast.
        try {
            menuDialog.show();
        } catch (Exception e) {
            Toast.makeText(this.activity, R.string.action_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onMenuItemSelected(TimingRule rule, int position) {
        if (rule == null) {
            return;
        }
        // Positions 0 to 3 mean the same for every rule; position 4 opens progress only when
        // shouldDedupe holds, and any other position does nothing beyond the dismiss the click
        // listener already did.
        if (position == 0) {
            AnalyticsLogger.logEvent("clickRuleContextMenu", "edit");
            openEditor(rule);
        } else if (position == 1) {
            AnalyticsLogger.logEvent("clickRuleContextMenu", "delete");
            showConfirmDialog(CONFIRM_ACTION_DEL, rule);
        } else if (position == 2) {
            AnalyticsLogger.logEvent("clickRuleContextMenu", "enable/disable");
            showConfirmDialog(CONFIRM_ACTION_ENABLE_DISABLE, rule);
        } else if (position == 3) {
            AnalyticsLogger.logEvent("clickRuleContextMenu", "now");
            confirmExecuteNow(CONFIRM_ACTION_NOW, rule);
        } else if (position == 4 && TimingRuleUtils.shouldDedupe(rule)) {
            openProgressScreen(rule);
        }
    }

    private void openProgressScreen(TimingRule rule) {
        dismissMenuDialog();
        Intent intent = new Intent(activity, TimingExecutionProgressActivity.class);
        intent.putExtra("ruleId", rule.getId());
        activity.startActivity(intent);
    }

    private void confirmCancelContinuations(final TimingRule rule) {
        dismissMenuDialog();
        // Resumable executions are read again on the main thread at click time; if none remain,
        // the row was stale, so the list is reloaded to hide the cancel button.
        List resumableExecutions = TimingRuleExecutionDao.getInstance(activity)
                .getResumableByRuleId(rule.getId());
        if (resumableExecutions.isEmpty()) {
            Toast.makeText(activity, R.string.timing_continuation_cancel_empty, Toast.LENGTH_SHORT).show();
            reloadRules();
            return;
        }
        TimingRuleExecution nextExecution = (TimingRuleExecution) resumableExecutions.get(0);
        String message = activity.getString(R.string.timing_continuation_cancel_confirm,
                resumableExecutions.size(),
                countRemainingTargets(resumableExecutions),
                TimeUtils.formatDateTime(nextExecution.getResumeAt()));
        DialogUtils.showConfirmDialog(activity,
                activity.getString(2131820978),
                message,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        // Only which == 0 counts as confirmation; any other button leaves the
                        // continuations untouched.
                        if(which == 0) {
                            cancelContinuations(rule);
                        }
                    }
                });
    }

    /**
     * Sums the targets across executions: for remaining targets "a b" and " c " the result is 2 +
     * 1 = 3, and null or empty strings add 0.
     */
    static int countRemainingTargets(List resumableExecutions) {
        int targetCount = 0;
        for (Object item : resumableExecutions) {
            targetCount += countTargets(((TimingRuleExecution) item).getRemainingTargets());
        }
        return targetCount;
    }

    // Targets are separated by whitespace
    private static int countTargets(String targetListJson) {
        if (StringUtils.isEmpty(targetListJson)) {
            return 0;
        }
        // Trimming first keeps leading whitespace from producing an empty first token, so " a  b"
        // counts 2, not 3.
        return targetListJson.trim().split("\\s+").length;
    }

    private void confirmExecuteNow(final int action, final TimingRule rule) {
        dismissMenuDialog();
        // Rules with a time range get the message variant about skipping; rules with an empty or
        // null range string get the plain send-now message.
        int confirmMessage = StringUtils.isEmpty(rule.getTimeRangeJsonString()) ?
                R.string.rule_send_now_confirm :
                R.string.rule_send_now_and_skip_confirm_msg;
        DialogUtils.showConfirmDialogByRes(activity,
                2131820978,
                confirmMessage,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        // Button 0 is the confirm choice; the result is logged whether or not the
                        // rule runs.
                        boolean confirmed = which == 0;
                        AppLog.logDebug(activity,
                                "execute now confirmation result: ruleId=" + rule.getId()
                                        + ",confirmed=" + confirmed);
                        if (confirmed) {
                            executeNow(rule);
                        }
                    }
                });
    }

    private void executeNow(TimingRule rule) {
        AppLog.logDebug(activity, "execute now requested: ruleId=" + rule.getId()
                + ",type=" + rule.getType()
                + ",targetCount=" + TimingLogger.countTargets(rule.getSendTargetListJson())
                + ",contentLength=" + (rule.getContent() == null ? 0 : rule.getContent().length()));
        // setNow carries out the run; the toast only reports that it was requested.
        rule.setNow(activity);
        Toast.makeText(activity, R.string.action_exec, Toast.LENGTH_LONG).show();
    }

    private void cancelContinuations(final TimingRule rule) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                // Alarms are cancelled for each resumable execution before cancelByRuleId marks
                // them cancelled, so this list is read while the executions still count as
                // resumable.
                for (Object item : TimingRuleExecutionDao.getInstance(activity)
                        .getResumableByRuleId(rule.getId())) {
                    ContinuationAlarms.cancelContinuation(activity, ((TimingRuleExecution) item).getId());
                }
                int cancelledCount = TimingRuleExecutionDao.getInstance(activity)
                        .cancelByRuleId(rule.getId());
                emitter.onNext(cancelledCount);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            public void onCancelResult(Integer cancelledCount) {
                AppLog.logDebug(activity, "timing continuations cancelled: ruleId=" + rule.getId()
                        + ",count=" + cancelledCount);
                // A zero count shows the same empty message as confirmCancelContinuations.
                if (cancelledCount > 0) {
                    Toast.makeText(activity,
                            activity.getString(R.string.timing_continuation_cancel_success, cancelledCount),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, R.string.timing_continuation_cancel_empty, Toast.LENGTH_SHORT).show();
                }
                // Reloading refreshes the rows, so the continuation text and cancel button go
                // away; the broadcast tells other listeners that rules changed.
                reloadRules();
                BroadcastSender.sendBroadcast(activity, "com.example.wozhuan3.RULES_CHANGED");
            }

            @Override
            public void onError(Throwable throwable) {
                AppLog.logError(activity, "cancel timing continuations failed", throwable);
                Toast.makeText(activity, R.string.action_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(Object value) {
                onCancelResult((Integer) value);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    private void dismissMenuDialog() {
        Dialog dialog = menuDialog;
        // Fields are cleared before dismiss, so the dismiss listener's identity check finds
        // menuDialog already null and has nothing left to reset; with no menu open, only the
        // fields are cleared.
        menuDialog = null;
        listView = null;
        menuAdapter = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void deleteRuleAsync(final TimingRule rule) {
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                // deleteRule returns TRUE whenever it finishes; an exception goes to onError
                // instead and leaves the row in the list.
                boolean deleted = deleteRule(rule);
                emitter.onNext(deleted);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            public void onDeleteResult(Boolean deleted) {
                // Runs on the main thread after the delete; removes the rule by equality from the
                // in-memory list, so the row goes without a full reload.
                rules.remove(rule);
                notifyDataSetChanged();
                BroadcastSender.sendBroadcast(activity, "com.example.wozhuan3.RULES_CHANGED");
            }

            @Override
            public void onError(Throwable throwable) {
                AppLog.logErrorLocal("", throwable);
            }

            @Override
            public void onNext(Object value) {
                onDeleteResult((Boolean) value);
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }
        });
    }

    private Boolean deleteRule(TimingRule rule) {
        // The rule's onRemoved runs first, then the rule leaves the store; the list is updated on
        // the main thread.
        rule.onRemoved(activity);
        timingRuleDao.delete(activity, rule);
        return Boolean.TRUE;
    }

    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
