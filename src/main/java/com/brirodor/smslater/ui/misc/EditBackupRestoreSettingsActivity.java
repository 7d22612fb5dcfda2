/*
 * Backup and restore entry screen. It shows when the last backup happened, read from the
 * "BACKUP_LASTTIME" setting, and opens EditBackupStringActivity with a "mode" extra of "backup" or
 * "restore". Access is gated by SubActivityChecker, and requiresSecondCheck asks for the extra
 * check only for users outside the pro family who have already tried this VIP function.
 */
package com.brirodor.smslater.ui.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.db.SettingsStore;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.SubActivityChecker;
import com.brirodor.smslater.utils.TimeUtils;

import app.ui.ActivityGate;

public class EditBackupRestoreSettingsActivity extends BaseSubActivity {
  static Gson gson = new Gson();
  @Override
  protected int getToolbarId() {
    return R.id.toolbar;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_edit_backuprestore_settings);
    super.onCreate(savedInstanceState);
    setTitle(getString(R.string.label_backuprestore));
    showLastBackupTime();
  }

  private void showLastBackupTime() {
    // Stored as a string and parsed as a long; a non-numeric value throws. A missing value shows
    // "none".
    String lastTime = SettingsStore.getInstance(this).getValue("BACKUP_LASTTIME");
    TextView tvLastbackup = findViewById(R.id.tvLastBackup);
    if(lastTime != null) {
      String timeDesc = TimeUtils.formatDateTimeInContext(this, Long.parseLong(lastTime));
      if(tvLastbackup != null) {
        tvLastbackup.setText(timeDesc);
      }
    } else if(tvLastbackup != null) {
        tvLastbackup.setText(R.string.none);
    }
  }

  /**
   * Both buttons open the same activity; only the "mode" extra differs.
   */
  public void onBackupNow(View view) {
    Intent intent = new Intent(this, EditBackupStringActivity.class);
    intent.putExtra("mode", "backup");
    startActivity(intent);
  }
  public void onRestoreNow(View view) {
    Intent intent = new Intent(this, EditBackupStringActivity.class);
    intent.putExtra("mode", "restore");
    startActivity(intent);
  }
  @Override
  protected boolean requiresSecondCheck() {
    // Pro family returns false; otherwise the result is false until VIP_FUNC_BACKUPRESTORE has
    // been tried, and true after that.
    if (DeviceUtils.isProEnFamily(this)) {
      return false;
    } else {
      if(!DeviceUtils.isVipFuncTried(this, "VIP_FUNC_BACKUPRESTORE")) {
        return false;
      } else {
        return true;
      }
    }
  }

  @Override
  protected ActivityGate getRequirements() {
    // The shared SubActivityChecker instance supplies this screen's entry requirements.
    return SubActivityChecker.getInstance();
  }

}
