/*
 * Shows one encrypted backup string that the user can copy, or takes a pasted string and restores
 * settings from it. The "mode" extra picks which of the two the screen offers. Building the backup
 * and restoring both run on the RxJava io scheduler, and the results come back on the main thread
 * to update the text field or show a toast. Both actions first ask for confirmation in a dialog,
 * and only button result 0 goes ahead. ButterKnife fills the view fields in onCreate, and the
 * view-binding class calls the two click handlers.
 */
package com.brirodor.smslater.ui.misc;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.ClipboardUtils;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.StringUtils;
import com.brirodor.smslater.EventReporter;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.AppLog;
import com.brirodor.smslater.utils.BackupUtils;
import com.brirodor.smslater.utils.DeviceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class EditBackupStringActivity extends BaseSubActivity {
    /**
     * Holds the generated backup string in backup mode and the pasted string in restore mode. Both
     * the copy and restore handlers read its trimmed text.
     */
    @BindView(R.id.etBackupContent)
    EditText etBackupContent;
    @BindView(R.id.btnCopyString)
    TextView btnCopyString;

    @BindView(R.id.btnRestore)
    TextView btnRestore;

    /**
     * Trims the field text and passes it to BackupUtils.restoreFromString. It is called only from
     * the restore Observable, so it runs on the io scheduler, and its Boolean becomes that
     * stream's onNext value.
     */
    private Boolean restoreFromInput() {
        return BackupUtils.restoreFromString(this, etBackupContent.getText().toString().trim());
    }

    private void loadBackupContent() {
        // A missing extra or "backup" builds a backup and hides restore. "restore" clears the
        // field and hides copy. Any other value leaves both buttons shown and the field untouched.
        String mode = getIntent().getStringExtra("mode");
        if (mode == null || mode.equals("backup")) {
            // The encrypted backup is built on the io scheduler and handed to the main thread,
            // where setText can update the view. If building fails, onError only logs the error,
            // so the field keeps whatever it held before.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    emitter.onNext(BackupUtils.createEncryptedBackup(EditBackupStringActivity.this));
                }
            }).
                    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(String s) {
                    showContent(s);
                }

                public void showContent(String s) {
                    etBackupContent.setText(s);
                }

                @Override
                public void onError(Throwable e) {
                    AppLog.logErrorLocal("", e);
                }

                @Override
                public void onComplete() {

                }
            });
            // Restore is hidden at once, while the backup may still be building in the background.
            btnRestore.setVisibility(View.GONE);

        } else if (mode.equals("restore")) {
            etBackupContent.setText("");
            btnCopyString.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getToolbarId() {
        return R.id.mainToolbar;
    }

    @OnClick(R.id.btnCopyString)
    public void onClickCopy() {
        // Nothing is copied until the user confirms with button result 0. Then the event is
        // reported, the trimmed text goes to the clipboard, the daily backup state is updated, and
        // a toast confirms the copy.
        DialogUtils.showConfirmDialog(this, getString(R.string.confirm), getString(R.string.backup_now_message), new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int buttonResult) {
                if (buttonResult == 0) {
                    EventReporter.reportEvent("backup now");
                    ClipboardUtils.copyText(EditBackupStringActivity.this, etBackupContent.getText().toString().trim());
                    BackupUtils.updateDailyBackupState(EditBackupStringActivity.this);
                    Toast.makeText(EditBackupStringActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    @OnClick(R.id.btnRestore)
    public void onClickRestore() {
        // Blank input stops here with a prompt, before any dialog or background work.
        if (StringUtils.isBlank(etBackupContent.getText().toString())) {
            Toast.makeText(EditBackupStringActivity.this, R.string.please_input_backup_content, Toast.LENGTH_LONG).show();
            return;
        }
        DialogUtils.showConfirmDialogByRes(this, R.string.confirm, R.string.overwrite_config, new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int buttonResult) {
                // Only result 0 restores. Any other button result leaves the settings as they are.
                if (buttonResult != 0) {
                    return;
                }
                // The restore runs on the io scheduler. A thrown exception reaches onError, which
                // shows restore_failed and logs the error. A false result shows the same failure
                // toast through showRestoreResult.
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        emitter.onNext(restoreFromInput());
                    }
                }).
                        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(EditBackupStringActivity.this, R.string.restore_failed, Toast.LENGTH_LONG).show();
                        AppLog.logErrorLocal("", e);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onNext(Boolean b) {
                        showRestoreResult(b);
                    }

                    public void showRestoreResult(Boolean b) {
                        if (b) {
                            Toast.makeText(EditBackupStringActivity.this, R.string.restore_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(EditBackupStringActivity.this, R.string.restore_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before ButterKnife.bind, so the annotated fields can be found. Both
        // run before loadBackupContent, which reads those fields.
        setContentView(R.layout.activity_backup_restore);

        ButterKnife.bind(this);

        super.onCreate(savedInstanceState);

        loadBackupContent();

        // After the title is set, DeviceUtils records that this feature was tried, under the
        // VIP_FUNC_BACKUPRESTORE key.
        setTitle(getString(R.string.app_settings_backup_restore));
        //mark vip func
        DeviceUtils.markVipFuncTried(this, "VIP_FUNC_BACKUPRESTORE");
    }
}
