/*
 * Shows the list of timing rules through one static adapter that every instance of this screen
 * shares; on resume the adapter reloads its rules and starts polling, and on pause it stops
 * polling. A local broadcast receiver, registered in onCreate and removed in onDestroy, watches
 * for the rules-changed action and runs a backup when the auto-backup setting is on. The add
 * submenu in the toolbar opens EditTimingRuleActivity with a rule type from 1 to 3. For types 1
 * and 2 it first asks for the call-log permission. Long-press menu ids 1 to 4 send the chosen rule
 * to the adapter's confirm dialog or its editor. initRulesList looks up views, so it has to run
 * after setContentView.
 */
package com.brirodor.smslater.ui.timing;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.TimingRule;
import com.brirodor.smslater.ui.misc.EditHelpActivity;
import com.brirodor.smslater.utils.BackupUtils;
import com.brirodor.smslater.utils.DeviceUtils;
import com.brirodor.smslater.utils.SettingsUtils;

public class ReplyRulesActivity extends BaseSubActivity implements AdapterView.OnItemClickListener {
    /**
     * Static, so the adapter outlives any single activity instance: initRulesList creates it only
     * once and points it at each new instance through attachActivity.
     */
    private static TimingRuleAdapter rulesAdapter;
    private ReplyRulesListView rulesList;
    private BroadcastReceiver rulesReceiver;
	private boolean autoRefresh = true;

    /**
     * Started from the first button of the legacy-rules help dialog that bindFooterButtons sets
     * up; the URL comes from the messes_setup_url string resource.
     */
    private void openHelpPage() {
        Uri url = Uri.parse(getString(R.string.messes_setup_url));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(browserIntent);
    }

	/**
	 * Runs at the end of initRulesList and again after a successful request code 5 result;
	 * setOnClickListener replaces any earlier listener, so calling it twice does not stack
	 * handlers.
	 */
	private void bindFooterButtons() {
        TextView tv = findViewById(R.id.tvNewRule);
        tv.setOnClickListener(arg0 -> {
			Intent intent = new Intent(this, EditTestReplyRuleActivity.class);
			startActivity(intent);
		});

        TextView tvHelpLegacyRules = findViewById(R.id.tvHelpLegacyRules);
        tvHelpLegacyRules.setOnClickListener(arg0 -> DialogUtils.showConfirmDialogByRes(this, R.string.help_setup_tips, R.string.fwd_to_wiki, (buttonIdx) -> {
            // Only button index 0 opens the help page; any other index just closes the dialog.
            if (buttonIdx == 0) {
                openHelpPage();
            }
        }));
	}

    /**
     * The receiver object is built once and then reused, so calling this again re-registers that
     * same instance and never adds a second one.
     */
    private void registerRulesReceiver() {
        if (rulesReceiver == null) {
            rulesReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The action name is also the extra key: a broadcast that matches the filter
                    // but has no string extra under that key does nothing.
                    String receivedMsg = intent.getStringExtra("com.example.wozhuan3.RULES_CHANGED");
                    if (receivedMsg != null) {
                        // Any Exception from the settings check or the backup is caught and logged,
                        // so a failed backup never escapes onReceive.
                        try {
                            if (SettingsUtils.isAutoBackupEnabled(ReplyRulesActivity.this)) {
                                BackupUtils.backup(ReplyRulesActivity.this);
                            }
                        } catch (Exception e) {
                            Log.e("smslater", "Auto-backup of rules failed", e);
                        }
                    }
                }
            };
        }
        // unregister first in case it's already registered
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rulesReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(rulesReceiver, new IntentFilter("com.example.wozhuan3.RULES_CHANGED"));
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    public TimingRuleAdapter getRulesAdapter() {
        return rulesAdapter;
    }

    /**
     * Builds the adapter and finds the list only when they are missing, so running it twice reuses
     * both.
     */
    protected void initRulesList() {
        if (rulesAdapter == null) {
            rulesAdapter = new TimingRuleAdapter(this);
        }
        rulesAdapter.attachActivity(this);
        if (rulesList == null) {
            rulesList = (ReplyRulesListView) findViewById(R.id.listView);
        }

        rulesList.setAdapter(rulesAdapter);
        // The list shows emptyElement in place of the rows while the adapter has no items.
        rulesList.setEmptyView(findViewById(R.id.emptyElement));

        // This listener does nothing; bindFooterButtons, called at the end of this method,
        // replaces it with the one that can open the help page.
        TextView tv = findViewById(R.id.tvHelpLegacyRules);
        tv.setOnClickListener(arg0 -> DialogUtils.showConfirmDialogByRes(this, R.string.help_setup_tips, R.string.fwd_to_wiki, (buttonIdx) -> {

        }));

        rulesList.setOnItemClickListener(this);
        TextView textView = findViewById(R.id.txtTips);

        Resources resources = getResources();
        // With no arguments, String.format still parses the resource as a format string, so a
        // literal percent sign in it must be written as %% or the call throws.
        String content = String.format(resources.getString(R.string.help_swipe_tips));
        textView.setText(Html.fromHtml(content));

        bindFooterButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or any result other than RESULT_OK, is ignored.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                getRulesAdapter().reloadRules();
                bindFooterButtons();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the row that was long-pressed; if the adapter has no rule there, the
        // method returns false and the item is not consumed.
        TimingRule rule = rulesAdapter.getRule(info.position);
        if (null == rule) {
            return false;
        }
        // Ids 1 and 2 go to showConfirmDialog with the id as its mode, id 3 opens the rule editor,
        // and id 4 only logs; each of these returns true to consume the selection.
        switch (item.getItemId()) {
            case 1:
                Log.i("smslater", "Item 1a was chosen " + rule.getDescription());
                getRulesAdapter().showConfirmDialog(1, rule);
                return true;
            case 2:
                Log.i("smslater", "Item 1b was chosen " + rule.getDescription());
                getRulesAdapter().showConfirmDialog(2, rule);
                return true;
            case 3:
                Log.i("smslater", "Item 1b was chosen " + rule.getDescription());
                getRulesAdapter().openEditor(rule);
                return true;
            case 4:
                Log.i("smslater", "Item 1b was chosen " + rule.getDescription());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so its views already exist when the base
        // class's onCreate runs.
        setContentView(R.layout.activity_rules);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_open_scale);

        initRulesList();

        // Registered here rather than in onResume, so backups still run while this screen is
        // paused or stopped, until onDestroy.
        registerRulesReceiver();

        setTitle(getString(R.string.sm_later));
    }

    @Override
    protected void onDestroy() {
        if (rulesReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(rulesReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    /**
     * Opens the online setup help in a browser; shows a toast if none can handle it.
     *
     * @param view
     */
    public void onHelpFwd(View view) {
        String url = "https://www.autoreply-help.example/en/autoReply?t=help_setup";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.sms_app_not_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 to 3 match the submenu items built in onPrepareOptionsMenu; the editor opens
        // straight away, without waiting for the permission result.
        if (item.getItemId() == 1) {
            if (!PermissionUtils.hasAllPermissions(this, new String[] {Manifest.permission.READ_CALL_LOG}) &&
                    !DeviceUtils.isProEnLimitedChannel(this)) {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_CALL_LOG);
            }
            Intent myIntent = new Intent(getBaseContext(), EditTimingRuleActivity.class);
            myIntent.putExtra("ruleType", 1);
            startActivity(myIntent);
        }
        if (item.getItemId() == 2) {
            if (!PermissionUtils.hasAllPermissions(this, new String[] {Manifest.permission.READ_CALL_LOG}) &&
                    !DeviceUtils.isProEnLimitedChannel(this)) {
                PermissionUtils.requestPermission(this, Manifest.permission.READ_CALL_LOG);
            }
            Intent myIntent = new Intent(getBaseContext(), EditTimingRuleActivity.class);
            myIntent.putExtra("ruleType", 2);
            startActivity(myIntent);
        }
        // Type 3 opens the editor without any permission check.
        if (item.getItemId() == 3) {
            Intent myIntent = new Intent(getBaseContext(), EditTimingRuleActivity.class);
            myIntent.putExtra("ruleType", 3);
            startActivity(myIntent);
        }

        // Each branch still goes on to the superclass, and its return value is the one returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (rulesAdapter != null) {
            // Pairs with startPolling in onResume, so polling runs only while the screen is in the
            // foreground.
            rulesAdapter.stopPolling();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before it is built again, so preparing it repeatedly does not add
        // duplicate submenus.
        menu.clear();

        // The submenu has an empty title and shows only its icon; its three items use ids 1 to 3,
        // with labels from TimingRule.getRuleTypeString.
        final SubMenu refresh =
                menu.addSubMenu("").setIcon(R.drawable.ic_add_white_24dp);

        refresh.add(Menu.NONE, 1, Menu.NONE, TimingRule.getRuleTypeString(getBaseContext(), 1));
        refresh.add(Menu.NONE, 2, Menu.NONE, TimingRule.getRuleTypeString(getBaseContext(), 2));
        refresh.add(Menu.NONE, 3, Menu.NONE, TimingRule.getRuleTypeString(getBaseContext(), 3));

        refresh.getItem()
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rulesAdapter != null) {
            // Reloads before polling starts, so rules changed in an editor appear as soon as the
            // user returns.
            rulesAdapter.reloadRules();
            rulesAdapter.startPolling();
        }
    }

    public void onShowHelp(View view) {
        String helpTitle = getString(R.string.help_setup);
        Intent intent = new Intent(getBaseContext(), EditHelpActivity.class);
        intent.putExtra("helpTitle", helpTitle);
        // The help screen gets a resource id, not text; EditHelpActivity reads both extras by
        // these key names.
        intent.putExtra("helpContentResId", R.string.help_timing_setup);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
