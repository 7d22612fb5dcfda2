/*
 * Lists contact groups from ContactUtils.getGroups as rows with a name and a checkbox, keeping
 * each row's checked flag in its ContactGroup. getView ties each checkbox to its group through the
 * view tag, and the click listener writes the new state back to that group. With
 * setCheckAll(true), a click first clears every group, so at most one stays checked. joinSelected
 * and getSelectedNumbers read the flags back as ids and names.
 */
package com.brirodor.base.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirodor.base.R;
import com.brirodor.base.domain.ContactGroup;
import com.brirodor.base.utils.ContactUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhoneNumberAdapter extends BaseAdapter {

    private List items;
    private boolean checkAll;
    private int itemLayoutId = R.layout.item_dest_group;
    Activity activity;
    private LayoutInflater inflater;

    public PhoneNumberAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the base context for the groups query; loadItems replaces items with whatever
        // getGroups returns.
        loadItems(this.activity.getBaseContext());
        if (items != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * get selected item
     *
     */
    public String joinSelected(String separator) {
        if (items == null) {
            // Returns null, not an empty string, when no groups have been loaded.
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ContactGroup cg = (ContactGroup) it.next();
            if (cg.isChecked()) {
                sb.append(String.valueOf(cg.getId()));//
            }
            sb.append(separator);
        }
        return sb.toString();
    }

    /**
     * get selected item
     *
     */
    public ArrayList getSelectedNumbers() {
        if (items == null) {
            return null;
        }
        ArrayList ns = new ArrayList();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ContactGroup cg = (ContactGroup) it.next();
            if (cg.isChecked()) {
                // Collects the names of checked groups in list order.
                ns.add(String.valueOf(cg.getName()));//
            }
        }
        return ns;
    }

    public void setCheckAll(boolean checkAll) {
        this.checkAll = checkAll;
    }

    public void deselectAll() {
        if (items == null) {
            return;
        }
        Iterator it = items.iterator();
        while (it.hasNext()) {
            ContactGroup cg = (ContactGroup) it.next();
            if (cg.isChecked()) {
                cg.setChecked(false);
            }
        }
        // Refreshes the rows so their checkboxes show the cleared state.
        notifyDataSetChanged();
    }

    public void loadItems(Context context) {
        items = ContactUtils.getGroups(context);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change whenever the list is reloaded.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Recycled rows are reused; the listener and tag are set again below, so a recycled row
        // never keeps its previous group.
        if (null == convertView) {
            rowView = inflater.inflate(itemLayoutId, null);
        }

        ContactGroup item = (ContactGroup) getItem(position);

        TextView name = (TextView) rowView.findViewById(R.id.group_name);
        CheckBox cb = (CheckBox) rowView.findViewById(R.id.group_checkbox);
        PhoneNumberViewHolder holder = new PhoneNumberViewHolder(name, cb);
        rowView.setTag(holder);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With checkAll on, every group is cleared before the clicked one takes the
                // checkbox's new state, which makes the list single-choice.
                if (checkAll) {
                    deselectAll();
                }

                CheckBox thisCb = (CheckBox) v;
                // The group is read from the tag rather than captured, so a recycled row acts on
                // the group it currently shows.
                ContactGroup container = (ContactGroup) thisCb.getTag();
                container.setChecked(thisCb.isChecked());
            }
        });
        cb.setTag(item);
        cb.setChecked(item.isChecked());
        // The displayed name goes through translateGroupName, while getSelectedNumbers returns the
        // raw names.
        name.setText(ContactUtils.translateGroupName(activity, item.getName()));

        return rowView;
    }
}
