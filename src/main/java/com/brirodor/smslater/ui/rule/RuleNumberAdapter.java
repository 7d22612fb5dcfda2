/*
 * Shows the numbers from NetNumbers.getNetNumbers as check-box rows, wrapping each string in an
 * unchecked NetNumber. Check state lives in those NetNumber objects: each row's check box carries
 * its item as a tag, and its click listener writes the box's state back to that item. With
 * multiSelect false, a click first clears every check, so at most one item stays checked.
 * getCheckedNumbers reads the checked items back as strings. Calling loadNumbers again rebuilds
 * the items and drops all checks.
 */
package com.brirodor.smslater.ui.rule;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import org.apache.commons.collections4.CollectionUtils;

import com.brirodor.smslater.R;
import com.brirodor.smslater.domain.NetNumber;
import com.brirodor.smslater.utils.NetNumbers;

import java.util.ArrayList;
import java.util.List;

/**
 * 号码列表的Adapter
 */
public class RuleNumberAdapter extends BaseAdapter {
    Activity activity;
    /**
     * NetNumber items, or null when the source list is null or empty; each reader checks for null.
     */
    private List numbers;
    private int itemLayoutId = R.layout.number_item;

    /**
     * Defaults to false, which gives single selection until setMultiSelect(true) is called.
     */
    private boolean multiSelect;

    private LayoutInflater inflater;

    public RuleNumberAdapter(Activity activity){
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadNumbers(this.activity.getBaseContext());
        if (this.numbers != null){
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null rather than an empty list for empty input, and the null checks elsewhere rely
     * on this.
     */
    private List toNetNumbers(List list){
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        List rt = new ArrayList();
        for (Object s : list){
            rt.add(new NetNumber((String)s, false));
        }
        return rt;
    }

    /**
     * Returns null when nothing is loaded; otherwise returns a list that may be empty.
     */
    public ArrayList getCheckedNumbers(){
        if (numbers == null){
            return null;
        }
        ArrayList rt = new ArrayList();
        for (Object o : numbers){
            NetNumber num = (NetNumber)o;
            if (num.isChecked()){
                rt.add(String.valueOf(num.getNumber()));
            }
        }
        return rt;
    }

    public void setMultiSelect(boolean multiSelect){
        this.multiSelect = multiSelect;
    }

    public void clearChecked(){
        if (this.numbers == null){
            return;
        }
        for (Object o : this.numbers){
            NetNumber num = (NetNumber)o;
            if (num.isChecked()){
                num.setChecked(false);
            }
        }
        this.notifyDataSetChanged();
    }

    public void loadNumbers(Context context) {
        List groups = NetNumbers.getNetNumbers(context);
        this.numbers = toNetNumbers(groups);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (numbers == null) {
            return 0;
        }
        return numbers.size();
    }

    @Override
    public Object getItem(int position) {
        if (numbers == null) {
            return null;
        }
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutId, null);
        }
        NetNumber item = (NetNumber)getItem(position);
        TextView number = (TextView) convertView.findViewById(R.id.number);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check);

        RuleViewHolder holder = new RuleViewHolder(number, checkBox);
        convertView.setTag(holder);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: single select, A checked, the user taps B. clearChecked unchecks A and
                // redraws, then B takes the box's new checked state. Tapping an already checked B
                // clears every check and leaves B unchecked.
                if (!isMultiSelect(RuleNumberAdapter.this)){
                    RuleNumberAdapter.this.clearChecked();
                }
                CheckBox cb = (CheckBox)v;
                NetNumber num = (NetNumber)cb.getTag();
                num.setChecked(cb.isChecked());
            }
        });
        // The tag is set after the listener, but the listener only reads it on click. It therefore
        // sees the item currently bound to this reused row.
        checkBox.setTag(item);
        checkBox.setChecked(item.isChecked());
        number.setText(item.getNumber());
        return convertView;
    }

    static boolean isMultiSelect(RuleNumberAdapter adapter){
        return adapter.multiSelect;
    }
}
