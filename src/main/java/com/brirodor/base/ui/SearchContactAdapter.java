/*
 * Lists phone entries from the contacts provider as rows of name, number and checkbox. It also
 * serves as the SectionIndexer that FastScroller reads, over "#" and the letters A to Z.
 * loadContacts fills the list with every phone entry in sort-key order when READ_CONTACTS is
 * granted. search replaces the list with entries whose name or number contains the query, most
 * contacted first. Checked flags live in each ContactItem, set by the row checkboxes or by
 * selectAll and deselectAll, and getSelectedNumbers returns the checked numbers with spaces
 * removed.
 */
package com.brirodor.base.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brirodor.base.R;
import com.brirodor.base.domain.ContactItem;
import com.brirodor.base.utils.PermissionUtils;
import com.brirodor.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchContactAdapter extends BaseAdapter implements SectionIndexer {

    private List contacts;
    private boolean checkAll;
    private int itemLayoutId = R.layout.item_contact;
    /**
     * Index 0 is "#" for names starting with a digit and 1 to 26 are the letters, matching the
     * section indexes that getPositionForSection receives.
     */
    private String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private LayoutInflater inflater;

    public SearchContactAdapter(Activity activity) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadContacts(activity.getBaseContext());
        if (contacts != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes every space: "12 34  56" splits into "12", "34", "", "56" and joins to "123456". A
     * string without a space is returned as the same object.
     */
    private String stripSpaces(String src) {
        if (src == null || src.indexOf(" ") == -1) {
            return src;
        }

        StringBuffer sb = new StringBuffer();
        String[] parts = src.trim().split(" ");
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * get selected item
     *
     */
    public ArrayList getSelectedNumbers() {
        if (contacts == null) {
            return null;
        }

        ArrayList ns = new ArrayList();
        Iterator it = contacts.iterator();
        while (it.hasNext()) {
            ContactItem contact = (ContactItem) it.next();
            if (contact.isChecked()) {
                ns.add(stripSpaces(contact.getNumber()));
            }
        }
        return ns;
    }

    public void search(Context context, String qVal) {
        // A null or blank query leaves the current list and rows unchanged.
        if (qVal == null || qVal.trim().length() == 0) {
            return;
        }

        if (qVal.contains("'")) {// quotes would end the literal in the selection
            qVal = qVal.replace("'", "");
        }

        // The list is replaced before the query, so a failed query leaves it empty and the rows
        // clear on notify.
        contacts = new ArrayList();
        Cursor cursor = null;
        try {
            // A null projection fetches all columns, though only name and number are read.
            // Matching uses like '%q%' on either column, and results are ordered by times
            // contacted, descending.
            cursor = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, //
                    CommonDataKinds.Phone.DISPLAY_NAME + " like '%" + qVal + "%' or " + CommonDataKinds.Phone.NUMBER + " like '%" + qVal + "%'", //
                    null, CommonDataKinds.Phone.TIMES_CONTACTED + " DESC");//

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                String phone = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                ContactItem ci = new ContactItem(name, phone);
                contacts.add(ci);
            }
        } catch (Exception ex) {
            Log.e("brirodor_base", "search for " + qVal + " failed", ex);
        } finally {
            // Errors from close are swallowed so they do not replace the search result.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {}
        }

        notifyDataSetChanged();
    }

    public void selectAll() {
        if (contacts == null) {
            return;
        }
        Iterator it = contacts.iterator();
        while (it.hasNext()) {
            ContactItem contact = (ContactItem) it.next();
            if (!contact.isChecked()) {
                contact.setChecked(true);
            }
        }
        notifyDataSetChanged();
    }

    public void setCheckAll(boolean checkAll) {
        this.checkAll = checkAll;
    }

    public void deselectAll() {
        if (contacts == null) {
            return;
        }
        Iterator it = contacts.iterator();
        while (it.hasNext()) {
            ContactItem contact = (ContactItem) it.next();
            if (contact.isChecked()) {
                contact.setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (contacts == null) {
            return 0;
        }
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        if (contacts == null) {
            return null;
        }
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // Searches from the requested section back toward "#" and returns the first contact, in
        // list order, whose initial fits a section. A letter with no contacts therefore falls back
        // to the nearest earlier letter that has one. Example: section 3 ("C") with no C names but
        // a B name at index 7 returns 7; if nothing matches at all, the result is 0. Each call may
        // scan the whole list once per section.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                ContactItem contact = (ContactItem) getItem(j);
                char firstChar = contact.getName().charAt(0);
                if (i == 0) {
                    // Section "#" accepts a name whose first character is a digit.
                    if (Character.isDigit(firstChar)) {
                        for (int k = 0; k <= 9; k++) {
                            if (Integer.parseInt("" + firstChar) == k) {
                                return j;
                            }
                        }

                    }
                } else if (StringUtils.isChinese(firstChar)) {// is China
                    if (StringUtils.toPinyin(firstChar + "").equalsIgnoreCase(String.valueOf(sectionLetters.charAt(i)))) {
                        return j;
                    }
                } else {
                    // Other initials match their letter case-insensitively, so "b" files under
                    // "B".
                    if ((firstChar + "").equalsIgnoreCase(String.valueOf(sectionLetters.charAt(i)))) {
                        return j;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Builds a String[] because FastScroller casts getSections to that type.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++) {
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        }
        return sections;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (null == convertView) {
            // Recycled rows are reused; the tag and listener are reset below, so the row follows
            // its current contact.
            rowView = inflater.inflate(itemLayoutId, null);
        }

        ContactItem item = (ContactItem) getItem(position);

        TextView name = (TextView) rowView.findViewById(R.id.item_name);
        TextView num = (TextView) rowView.findViewById(R.id.item_num);
        CheckBox cb = (CheckBox) rowView.findViewById(R.id.item_checkbox);
        ContactViewHolder holder = new ContactViewHolder(name, num, cb);
        rowView.setTag(holder);

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With checkAll on, every contact is cleared before the clicked one takes the
                // checkbox's new state, making the list single-choice.
                if (checkAll) {
                    deselectAll();
                }
                CheckBox thisCb = (CheckBox) v;
                // The contact is read from the tag rather than captured, so a recycled row updates
                // the contact it currently shows.
                ContactItem curItem = (ContactItem) thisCb.getTag();
                curItem.setChecked(thisCb.isChecked());
            }
        });
        cb.setTag(item);
        cb.setChecked(item.isChecked());

        name.setText(item.getName());
        num.setText(item.getNumber());

        return rowView;
    }

    /**
     * Load contacts data.
     *
     * @param context view context
     */
    public void loadContacts(Context context) {
        // Without READ_CONTACTS the list keeps its previous value, which is null on first load, so
        // getCount returns 0.
        if (!PermissionUtils.hasAllPermissions(context, new String[]{"android.permission.READ_CONTACTS"})) {
            Log.d("Base", "read contacts permissions not granted, load contact data failed");
            return;
        }

        contacts = new ArrayList();
        try {
            String[] projection = {CommonDataKinds.Phone.DISPLAY_NAME,//
                    CommonDataKinds.Phone.NUMBER //
            };
            // Only name and number are projected, sorted ascending by SORT_KEY_PRIMARY;
            // getPositionForSection scans the list in this order.
            Cursor cursor = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, //
                    projection, null, null, CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC");//

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                String phone = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                ContactItem ci = new ContactItem(name, phone);
                contacts.add(ci);
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("brirodor_base", "updateData error", e);
        }

        // Notifies even after an error, so the rows show whatever was read before the failure.
        notifyDataSetChanged();
    }
}
