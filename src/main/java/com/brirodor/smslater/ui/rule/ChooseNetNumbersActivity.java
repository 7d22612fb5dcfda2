/*
 * Lists network numbers with checkboxes and returns the checked ones to the caller. The intent
 * extra "singleSelectionMode" switches the adapter from multi-select to a mode where a click first
 * clears the other checks. Each click toggles the number's checked flag and sets the row's
 * checkbox directly. onSaveNetSelections sends the checked numbers back as the
 * "selectedNetNumbers" string list with RESULT_OK and finishes.
 */
package com.brirodor.smslater.ui.rule;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.NetNumber;

import java.util.ArrayList;

// 选择网络号码列表
public class ChooseNetNumbersActivity extends BaseSubActivity {
    private RuleNumberAdapter adapter;
    private boolean singleSelectionMode = false;

    public ChooseNetNumbersActivity() {
        Log.d("smslater", "in constructor of " + ChooseNetNumbersActivity.class.getName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_net_numbers);
        super.onCreate(savedInstanceState);
        Intent parms = getIntent();
        if (parms != null && parms.getExtras() != null) {
            // The mode is read only when the intent has extras; otherwise the default false keeps
            // multi-select.
            singleSelectionMode = parms.getBooleanExtra("singleSelectionMode", false);
        }

        ListView lvNetNumbers = findViewById(R.id.lvNetNumbers);
        lvNetNumbers.setFastScrollEnabled(true);

        adapter = new RuleNumberAdapter(this);
        adapter.setMultiSelect(!singleSelectionMode);

        // Numbers are loaded here; onResume reloads only an empty list, so checks are kept.
        adapter.loadNumbers(this);
        lvNetNumbers.setAdapter(adapter);

        lvNetNumbers.setFastScrollEnabled(true);

        lvNetNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The static accessors let this anonymous listener reach the activity's adapter
                // and mode.
                NetNumber netNumber = (NetNumber) getAdapter(ChooseNetNumbersActivity.this).getItem(position);
                // 单选模式则需要先清理掉之前选择的项目; the clicked item keeps its state so it can
                // still be unchecked.
                if (isSingleSelectionMode(ChooseNetNumbersActivity.this)) {
                    // Example: with A checked, a click on B finds wasChecked false, clears all,
                    // then toggle checks B, leaving only B. A click on a checked A restores A to
                    // true after the clearing, then toggles it to false, leaving nothing checked.
                    boolean wasChecked = netNumber.isChecked();
                    getAdapter(ChooseNetNumbersActivity.this).clearChecked();
                    netNumber.setChecked(wasChecked);
                }

                RuleViewHolder vh = (RuleViewHolder) view.getTag();
                netNumber.toggleChecked();
                // The row's checkbox is set directly from the model, so the visible state matches
                // without reloading the list.
                vh.getCheckBox().setChecked(netNumber.isChecked());
            }
        });

        setTitle(getString(R.string.titleChooseNetNumbers));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null && adapter.getCount() == 0) {
            adapter.loadNumbers(this);
        }
    }

    static RuleNumberAdapter getAdapter(ChooseNetNumbersActivity that) {
        return that.adapter;
    }

    static boolean isSingleSelectionMode(ChooseNetNumbersActivity that) {
        return that.singleSelectionMode;
    }

    public void onSaveNetSelections(View view) {
        Intent data = new Intent();
        ArrayList<String> selectedNumberList = adapter.getCheckedNumbers();
        data.putStringArrayListExtra("selectedNetNumbers", selectedNumberList);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onManageNetNumbers(View view) {
    }
}
