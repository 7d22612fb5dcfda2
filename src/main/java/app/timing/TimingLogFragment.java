/*
 * Shows the stored alarm log entries in a swipe-to-refresh list. The entries are read from a DAO
 * singleton on an RxJava IO thread and handed to the adapter on the main thread. onCreate fetches
 * the DAO, and onCreateView creates the adapter, refresh layout and empty view, so loading needs
 * both to have run; loadLogs checks the DAO and the attached state but relies on the views
 * existing. A load starts on every resume, on a pull-down, from the reload menu item, and after
 * the clear-logs confirmation deletes everything.
 */
package app.timing;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.BaseFragment;

import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.AlarmLogDao;
import com.brirodor.smslater.ui.timing.AlarmLogAdapter;
import com.brirodor.smslater.utils.AppLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class TimingLogFragment extends BaseFragment {
    /**
     * Set in onCreate; loadLogs returns early while it is still null.
     */
    private AlarmLogDao ruleDb;
    private AlarmLogAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Made visible only when the last load returned an empty list.
     */
    private View emptyView;

    public static TimingLogFragment newInstance() {
        return new TimingLogFragment();
    }

    private void loadLogs() {
        // Skips the load before onCreate has set the DAO or after the fragment is detached,
        // because the callbacks below need a context and views.
        if (ruleDb == null || !isAdded()) {
            return;
        }
        // load the logs in the background and show them on the main thread
        Observable.create(new ObservableOnSubscribe() {
            public void subscribe(ObservableEmitter emitter) {
                // Emits the whole list as one item and then completes; an exception thrown by
                // getAll reaches onError instead.
                emitter.onNext(ruleDb.getAll());
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    public void onLogsLoaded(List list) {
                        // Results can arrive after the fragment has been detached, and are dropped
                        // then.
                        if (!isAdded()) {
                            return;
                        }

                        adapter.setLogs(list);
                        // Example: zero entries show the empty view, while three entries hide it.
                        emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    public void onSubscribe(Disposable disposable) {
                        // The spinner turns on at subscription, before the IO work begins, and is
                        // turned off by onError or onComplete.
                        refreshLayout.setRefreshing(true);
                    }

                    public void onNext(Object s) {
                        onLogsLoaded((List) s);
                    }

                    public void onError(Throwable e) {
                        AppLog.logErrorLocal("Failed to load timing rule logs", e);
                        if (isAdded()) {
                            Toast.makeText(requireContext(), R.string.timing_log_load_failed, Toast.LENGTH_LONG).show();
                        }
                        stopRefreshing();
                    }

                    public void onComplete() {
                        stopRefreshing();
                    }
                });
    }

    /**
     * The null check covers calls made before onCreateView has assigned the layout.
     */
    private void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void confirmClearLogs() {
        DialogUtils.showConfirmDialogByRes(requireActivity(), R.string.confirm, R.string.timing_clear_groups_title, new DialogUtils.DialogCallback() {
            public void onButtonClick(int i) {
                // Only button index 0 deletes; any other index leaves the logs untouched.
                if (i == 0) {
                    // deleteAll runs on the calling thread, unlike the load. The list is reloaded
                    // afterwards so the screen shows the empty state.
                    ruleDb.deleteAll();
                    Toast.makeText(requireContext(), 2131822110, 0).show();
                    loadLogs();
                }
            }
        });
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets the fragment contribute the menu inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        this.ruleDb = AlarmLogDao.getInstance(requireContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.timing_log_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.trial_content_main, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.trial_recycle_view);
        this.refreshLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.trial_swipe_refresh_layout);
        this.emptyView = inflate.findViewById(R.id.empty_view_layout);
        this.adapter = new AlarmLogAdapter(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(this.adapter);
        // Pulling down reloads in the same way as the reload menu item.
        this.refreshLayout.setOnRefreshListener(() -> loadLogs());
        return inflate;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.trialReload) {
            loadLogs();
            return true;
        } else if (menuItem.getItemId() == R.id.clearLogs) {
            confirmClearLogs();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    public void onResume() {
        super.onResume();
        // Reloads each time the fragment returns to the foreground, so entries written in the
        // meantime appear.
        loadLogs();
    }
}
