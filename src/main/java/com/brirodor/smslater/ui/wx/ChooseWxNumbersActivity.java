package com.brirodor.smslater.ui.wx;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.WxUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks WeChat numbers from those stored for forwarding (WxUtils.loadNumbers). Extra
 * "singleSelectionMode" (default false) allows one number only. The checked numbers go back as the
 * ArrayList<String> extra "selectedWxNumbers" with RESULT_OK.
 */
public class ChooseWxNumbersActivity extends BaseSubActivity {
    private ListView lvWxNumbers;
    private final List<String> numbers = new ArrayList<>();

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_wx_numbers);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_choose_wx_numbers));

        boolean singleSelectionMode = getIntent().getBooleanExtra("singleSelectionMode", false);

        List<String> stored = WxUtils.loadNumbers(this);
        if (stored != null) {
            numbers.addAll(stored);
        }

        lvWxNumbers = findViewById(R.id.lv_wx_numbers);
        lvWxNumbers.setChoiceMode(singleSelectionMode ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        lvWxNumbers.setAdapter(new ArrayAdapter<>(this,
                singleSelectionMode ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_multiple_choice, numbers));
        lvWxNumbers.setEmptyView(findViewById(R.id.tv_no_wx_numbers));
    }

    public void onSaveWxSelections(View view) {
        ArrayList<String> selected = new ArrayList<>();
        SparseBooleanArray checked = lvWxNumbers.getCheckedItemPositions();
        for (int i = 0; i < numbers.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(numbers.get(i));
            }
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("selectedWxNumbers", selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
