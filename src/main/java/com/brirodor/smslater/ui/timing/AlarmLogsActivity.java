/*
 * Lists stored alarm logs in a RecyclerView. Each resume and each Reload menu tap runs loadLogs,
 * which reads every log through AlarmLogDao on an io thread and hands the list to showLogs on the
 * main thread, with a progress dialog shown while the read runs. The delete-all menu item asks for
 * confirmation and then empties both the store and the adapter. The DAO sits in a static field set
 * in initViews, so onCreate must run before any load.
 */
package com.brirodor.smslater.ui.timing;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.AlarmLogDao;
import com.brirodor.smslater.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AlarmLogsActivity extends BaseSubActivity {
	/**
	 * Static, so it is shared by every instance of this screen; each initViews assigns it again.
	 */
	private static AlarmLogDao logStore;
	private AlarmLogAdapter adapter;
	private ProgressDialog progressDialog;
	private RecyclerView recyclerView;
	private TextView emptyView;

	@Override
	protected int getToolbarId() {
		return R.id.toolbar;
	}

	public void loadLogs(){
        // The source emits the whole list as a single item; getAll runs on the io scheduler rather
        // than the main thread.
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter e) throws Exception {
                List logs = logStore.getAll();
                e.onNext(logs);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    // Runs on subscribe, before the scheduled getAll, so the dialog appears as
                    // soon as loading starts.
                    @Override
                    public void onSubscribe(Disposable d) {
                        showProgress();
                    }

					public void onNext(List logs) {
                        showLogs(logs);
                    }

                    // The raw Observer receives values as Object; this casts to List and forwards
                    // to the typed overload above.
                    @Override
					public void onNext(Object obj) {
						onNext((List) obj);
					}

                    // Failures from getAll are logged and shown as a long toast; a null exception
                    // message appears as the word null after the colon.
                    @Override
                    public void onError(Throwable e) {
                        AppLog.logErrorLocal("", e);
                        showError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        dismissProgress();
                    }
                });
    }

	@Override
	protected String[] getPermissions() {
		// Returns an empty array, so this screen declares no permissions.
		return new String[0];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initViews so that its findViewById calls find the recycler and
		// empty views.
		setContentView(R.layout.activity_alarm_logs);
		super.onCreate(savedInstanceState);
		initViews();
		setTitle(getString(R.string.title_alarm_logs));
	}

	private void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		logStore = AlarmLogDao.getInstance(this);
		emptyView = (TextView) findViewById(R.id.listEmpty);
		setupRecycler();
	}

	private void setupRecycler() {
		// The adapter is created once and reused if setupRecycler runs again.
		if (adapter == null) {
			adapter = new AlarmLogAdapter(this);
		}
		recyclerView.setAdapter(adapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sub, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadLogs();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_reload:
				loadLogs();
				break;
			case R.id.action_delete_all:
				showClearConfirm();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Every item, handled or not, is reported as consumed.
		return true;
	}

	private void showClearConfirm() {
		DialogUtils.showConfirmDialogByRes(this, R.string.tip_delete_all_alarm_logs, R.string.btn_confirm,
				new DialogUtils.DialogCallback() {
					@Override
					public void onButtonClick(int i) {
						// Only button index 0 clears the logs; any other index does nothing.
						if (i == 0) {
							clearLogs();
						}
					}
				});
	}

	private void clearLogs() {
		// deleteAll runs here on the main thread, unlike the io-thread read in loadLogs.
		logStore.deleteAll();
		Toast.makeText(this, R.string.tip_delete_alarm_logs_success, Toast.LENGTH_SHORT).show();
		// A fresh empty list replaces the adapter's data so the list clears without a reload.
		adapter.setLogs(new ArrayList());
	}

	private void dismissProgress() {
		ProgressDialog progressDialog = this.progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void showError(String str) {
		ProgressDialog progressDialog = this.progressDialog;
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception unused) {
			}
		}
		Toast.makeText(this, getString(R.string.error) + ":" + str, Toast.LENGTH_LONG).show();
	}

	private void showProgress() {
		ProgressDialog progressDialog = this.progressDialog;
		// A dialog still open from an earlier load is dismissed first, so repeated reloads replace
		// the dialog instead of stacking them.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Indeterminate and cancelable, so the user can cancel it.
		this.progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading), true,
				true);
	}

	private void showLogs(List list) {
		ProgressDialog progressDialog = this.progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Null and empty both count as no logs, e.g. a list of size 0 shows emptyView; the adapter
		// still receives the list as given.
		if (list == null || list.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		adapter.setLogs(list);
	}
}
