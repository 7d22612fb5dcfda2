package com.brirodor.base.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.R;
import com.brirodor.base.domain.ContactItem;
import com.brirodor.base.utils.ContactUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Picks phone numbers from the contacts: a searchable contact list with an A–Z index strip
 * (SearchContactAdapter + FastScroller) and, unless in single-selection mode, a list of contact
 * groups (PhoneNumberAdapter) whose members' numbers are all taken. Extra "singleSelectionMode"
 * (default false) allows one contact only. The chosen numbers go back as the ArrayList<String>
 * extra "selected" with RESULT_OK.
 */
public class ChooseContactsActivity extends BaseSubActivity {
    private boolean singleSelectionMode;
    private SearchContactAdapter contactAdapter;
    private PhoneNumberAdapter groupAdapter;
    private ContactListView lvContacts;
    private ListView lvGroups;
    private TextView tabContacts;
    private TextView tabGroups;
    private CheckBox cbSelectAll;
    private EditText etSearch;

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected String[] getPermissions() {
        return new String[]{Manifest.permission.READ_CONTACTS};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_contacts);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_choose_contacts));

        singleSelectionMode = getIntent().getBooleanExtra("singleSelectionMode", false);

        lvContacts = findViewById(R.id.lv_contacts);
        lvGroups = findViewById(R.id.lv_contact_groups);
        tabContacts = findViewById(R.id.tab_contacts);
        tabGroups = findViewById(R.id.tab_contact_groups);
        cbSelectAll = findViewById(R.id.cb_select_all_contacts);
        etSearch = findViewById(R.id.et_search_contacts);

        contactAdapter = new SearchContactAdapter(this);
        // setCheckAll(true) makes a click clear the others first, i.e. single selection.
        contactAdapter.setCheckAll(singleSelectionMode);
        lvContacts.setAdapter(contactAdapter);
        lvContacts.setEmptyView(findViewById(R.id.tv_no_contacts));

        groupAdapter = new PhoneNumberAdapter(this);
        lvGroups.setAdapter(groupAdapter);

        tabContacts.setOnClickListener(v -> showGroups(false));
        tabGroups.setOnClickListener(v -> showGroups(true));
        if (singleSelectionMode) {
            // A group stands for several numbers, so it can't be picked in single mode.
            tabGroups.setVisibility(View.GONE);
            cbSelectAll.setVisibility(View.GONE);
        }
        cbSelectAll.setOnClickListener(v -> {
            if (cbSelectAll.isChecked()) {
                contactAdapter.selectAll();
            } else {
                contactAdapter.deselectAll();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchContacts(s.toString());
            }
        });
        showGroups(false);
    }

    /**
     * A blank query lists all contacts again.
     */
    private void searchContacts(String query) {
        if (query.trim().length() == 0) {
            contactAdapter.loadContacts(this);
        } else {
            contactAdapter.search(this, query.trim());
        }
        cbSelectAll.setChecked(false);
        lvContacts.refreshSections();
    }

    private void showGroups(boolean groups) {
        lvGroups.setVisibility(groups ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_contacts_panel).setVisibility(groups ? View.GONE : View.VISIBLE);
        tabContacts.setSelected(!groups);
        tabGroups.setSelected(groups);
    }

    /**
     * Reloads both lists once READ_CONTACTS has been granted.
     */
    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        if (contactAdapter != null) {
            contactAdapter.loadContacts(this);
            lvContacts.refreshSections();
        }
        if (groupAdapter != null) {
            groupAdapter.loadItems(this);
        }
    }

    /**
     * Checked contacts first, then the members of the checked groups, each number once.
     */
    private ArrayList<String> collectSelectedNumbers() {
        LinkedHashSet<String> numbers = new LinkedHashSet<>();
        List contactNumbers = contactAdapter.getSelectedNumbers();
        if (contactNumbers != null) {
            for (Object number : contactNumbers) {
                numbers.add((String) number);
            }
        }
        String groupIds = singleSelectionMode ? null : groupAdapter.joinSelected(",");
        if (groupIds != null) {
            for (String groupId : groupIds.split(",")) {
                if (groupId.trim().length() == 0) {
                    continue;
                }
                for (Object member : ContactUtils.getGroupMembers(this, Long.parseLong(groupId.trim()))) {
                    String number = ((ContactItem) member).getNumber();
                    if (number != null) {
                        numbers.add(number.replace(" ", ""));
                    }
                }
            }
        }
        return new ArrayList<>(numbers);
    }

    public void onSaveSelected(View view) {
        ArrayList<String> selected = collectSelectedNumbers();
        if (selected.isEmpty()) {
            Toast.makeText(this, R.string.not_choosen_target, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("selected", selected);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The contact list with a FastScroller index strip along its right edge: the strip shows while
     * the list scrolls, and a touch on the shown strip jumps to that letter's section.
     */
    public static class ContactListView extends ListView {
        private FastScroller fastScroller;

        public ContactListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            super.setAdapter(adapter);
            fastScroller = new FastScroller(getContext(), this);
            fastScroller.onSizeChanged(getWidth(), getHeight(), 0, 0);
        }

        /**
         * The sections come from the adapter; they are read again after its data changed.
         */
        void refreshSections() {
            if (fastScroller != null) {
                fastScroller.setAdapter(getAdapter());
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (fastScroller != null) {
                fastScroller.draw(canvas);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (fastScroller != null) {
                fastScroller.onSizeChanged(w, h, oldw, oldh);
            }
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (fastScroller != null) {
                fastScroller.show();
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (fastScroller != null && fastScroller.onTouchEvent(ev)) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
