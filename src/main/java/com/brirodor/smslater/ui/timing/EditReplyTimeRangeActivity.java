/*
 * Edits a list of time ranges and returns it to the caller as JSON. The list arrives in the
 * launching intent under "timeRangeListJsonString" and is held in an inner adapter that backs the
 * ListView. When the user saves, it is returned under the same key. Start and end times come from
 * a separate chooser activity: launchRangePicker sends the current field text, and
 * onActivityResult writes the returned hour and minute into the matching field. onInsertTimeRange
 * parses both fields into a TimeRange and puts it at the top of the list, and each row offers
 * delete or move-back-to-fields, both behind a confirm dialog.
 */
package com.brirodor.smslater.ui.timing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirodor.base.BaseSubActivity;
import com.brirodor.base.domain.TimeRange;
import com.brirodor.base.utils.DialogUtils;
import com.brirodor.smslater.R;
import com.brirodor.smslater.utils.JsonListUtils;

import java.util.ArrayList;
import java.util.List;

public class EditReplyTimeRangeActivity extends BaseSubActivity {

    private ListView rangeList = null;
    private TextView emptyView = null;
    private TimeRangeAdapter adapter;

    /**
     * Request codes for the chooser; onActivityResult uses them to pick which field receives the
     * returned time.
     */
    public static int REQUEST_FROM = 3;
    public static int REQUEST_TO = 4;
    /**
     * Hold the picked start and end as "hour:minute" text; onInsertTimeRange parses them back, so
     * these fields are the only store of the range being edited.
     */
    TextView fromText;
    TextView toText;

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a returned intent nothing changes. Any request code other than REQUEST_FROM
        // fills the end field. Example: hour "7" and minute "05" give "7:05".
        if (data == null) return;
        String hour = data.getStringExtra("hour");
        String minute = data.getStringExtra("minute");
        String timeStr = hour + ":" + minute;
        if (requestCode == REQUEST_FROM) {
            fromText.setText(timeStr);
        } else {
            toText.setText(timeStr);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_time_range);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.time_range));

        rangeList = findViewById(R.id.rangeList);
        emptyView = findViewById(R.id.emptyView);
        fromText = findViewById(R.id.timeRangeFrom);
        toText = findViewById(R.id.timeRangeTo);


        adapter = new TimeRangeAdapter();
        rangeList.setAdapter(adapter);
        // The ListView shows the empty view whenever the adapter's count is zero.
        rangeList.setEmptyView(emptyView);


        loadInitialState();
    }

    private void loadInitialState() {
        restoreRangesFromIntent();
        initEmptyState();
    }

    private void restoreRangesFromIntent() {
        // Reads only when the launching intent has at least one extra; with none, or when the JSON
        // yields null, the screen starts with an empty list.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().size() > 0) {
            String jsStr = getIntent().getStringExtra("timeRangeListJsonString");
            List<TimeRange> timeRanges = JsonListUtils.fromTimeRangeJson(jsStr);
            if (timeRanges != null) {
                // setRanges goes through addAllRanges, which appends each item, so the incoming
                // order is kept: [A, B, C] displays as A, B, C.
                adapter.setRanges(timeRanges);
            }
        }
    }

    private void initEmptyState() {
    }

    /**
     * Serializes the adapter's own list under the key restoreRangesFromIntent reads, so the caller
     * can pass the result straight back in on a later edit, then closes with RESULT_OK.
     */
    public void onSaveRuleTimeRange(@SuppressWarnings("unused") View view) {
        ArrayList<TimeRange> ranges = adapter.getRanges();
        if (ranges != null) {
            Intent ret = new Intent();
            ret.putExtra("timeRangeListJsonString", JsonListUtils.toTimeRangeJson(ranges));
            this.setResult(RESULT_OK, ret);
            finish();
        }
    }

    public void onSetTimeRangeFrom(@SuppressWarnings("unused") View view) {
        launchRangePicker(REQUEST_FROM);
    }

    public void onSetTimeRangeTo(@SuppressWarnings("unused") View view) {
        launchRangePicker(REQUEST_TO);
    }

    /**
     * Passes the current field text to the chooser under "from" or "to"; the picked value comes
     * back through onActivityResult with the same request code.
     */
    private void launchRangePicker(int requestCode) {
        Intent intent = new Intent(this, EditFwdTimeRangeChooseActivity.class);
        if (requestCode == REQUEST_FROM) {
            intent.putExtra("from", fromText.getText().toString());
        }
        if (requestCode == REQUEST_TO) {
            intent.putExtra("to", toText.getText().toString());
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Both fields must be non-empty and in "hour:minute" form, as written by onActivityResult or
     * fillFieldsFromRange. The finished range goes to the top of the list.
     */
    public void onInsertTimeRange(View view) {
        TimeRange range = new TimeRange();
        String timeFromStr = this.fromText.getText().toString();
        String timeToStr = this.toText.getText().toString();

        if (timeFromStr == null || timeFromStr.length() == 0) {
            Toast.makeText(this, R.string.please_set_time_range_from, Toast.LENGTH_SHORT).show();
            return;
        }

        if (timeToStr == null || timeToStr.length() == 0) {
            Toast.makeText(this, R.string.please_set_time_range_to, Toast.LENGTH_SHORT).show();
            return;
        }


        String[] timeFromArray = timeFromStr.split(":");
        String[] timeToArray = timeToStr.split(":");

        range.setTimeFromHour(Integer.parseInt(timeFromArray[0]));
        // A leading zero is dropped before parsing: "05" becomes "5" and gives minute 5, while a
        // lone "0" is kept because its length is 1 and gives 0.
        if (timeFromArray[1].startsWith("0") && timeFromArray[1].length() > 1) {
            range.setTimeFromMin(Integer.parseInt(timeFromArray[1].substring(1))); //exclude 0
        } else {
            range.setTimeFromMin(Integer.parseInt(timeFromArray[1]));
        }
        range.setTimeToHour(Integer.parseInt(timeToArray[0]));
        if (timeToArray[1].startsWith("0") && timeToArray[1].length() > 1) {
            range.setTimeToMin(Integer.parseInt(timeToArray[1].substring(1)));
        } else {
            range.setTimeToMin(Integer.parseInt(timeToArray[1]));
        }

        adapter.prependRange(range);
    }

    /**
     * Removes the given row after the user confirms; any other button leaves the list unchanged.
     */
    private void confirmRemoveRange(final TimeRange range) {
        DialogUtils.showConfirmDialog(this, null, getString(R.string.confirm_delete_time_range), new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int btnIndex) {
                // 0 is the confirm button
                switch (btnIndex) {
                    case 0:
                        adapter.removeRange(range);
                        Toast.makeText(getBaseContext(), R.string.delete_ok, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * After confirmation the range leaves the list and its times fill the fields, so
     * onInsertTimeRange can add the edited version at the top. If it is never re-inserted, it is
     * absent from what onSaveRuleTimeRange returns.
     */
    private void confirmReplaceRange(final TimeRange range) {
        DialogUtils.showConfirmDialog(this,null, getString(R.string.confirm_replace_range), new DialogUtils.DialogCallback() {
            @Override
            public void onButtonClick(int btnIndex) {
                // 0 is the confirm button
                switch (btnIndex) {
                    case 0:
                        adapter.removeRange(range);
                        showRangeInFields(range);
                        fromText.requestFocus();
                        Toast.makeText(EditReplyTimeRangeActivity.this, R.string.time_range_backed_to_edit, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void showRangeInFields(TimeRange range) {
        fillFieldsFromRange(range);
    }

    /**
     * Minutes are written without padding, so a range at 9:05 appears as "9:5"; onInsertTimeRange
     * reads that back as minute 5.
     */
    private void fillFieldsFromRange(TimeRange range) {
        fromText.setText(range.getTimeFromHour() + ":" + range.getTimeFromMin());
        toText.setText(range.getTimeToHour() + ":" + range.getTimeToMin());
    }

    /**
     * Backing store for the ListView, with new entries at the top. Duplicates are found with
     * List.indexOf, so equality is whatever TimeRange.equals defines.
     */
    private class TimeRangeAdapter extends BaseAdapter {
        private List ranges = new ArrayList();

        /**
         * An existing equal range is not added again, but the view is refreshed either way.
         */
        public void prependRange(TimeRange range) {
            if (ranges.indexOf(range) == -1) {
                ranges.add(0, range);
            }
            notifyDataSetChanged();
        }

        /**
         * Each item is appended, which keeps the given (already newest-first) order. A null or
         * empty list changes nothing and does not refresh.
         */
        public void addAllRanges(List range) {
            if (range != null && range.size() > 0) {
                for ( Object r : range) {
                    if (ranges.indexOf(r) == -1) {
                        ranges.add(r);
                    }
                }
                notifyDataSetChanged();
            }
        }

        public void removeRange(TimeRange range) {
            ranges.remove(range);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy; the cast holds because the field is created as an
         * ArrayList and never replaced.
         */
        public ArrayList getRanges() {
            return (ArrayList) ranges;
        }

        /**
         * Null or empty input changes nothing; otherwise new items are appended after any already
         * present, skipping duplicates.
         */
        public void setRanges(List<TimeRange> range) {
            if (range != null && range.size() > 0) {
                addAllRanges(range);
                notifyDataSetChanged();
            }
        }

        public int getCount() {
            return ranges == null ? 0 : ranges.size();
        }

        public Object getItem(int position) {
            return ranges == null ? null : ranges.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on each call. The delete and replace listeners capture this row's
         * range, so a click acts on that object even if the list has shifted since.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = null;
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.time_range_list_item, null);
            final TimeRange range = (TimeRange) getItem(i);
            if (range != null) {
                TextView rangeText = rowView.findViewById(R.id.timerange_text);
                TextView delButton = rowView.findViewById(R.id.btn_del);
                TextView replaceButton = rowView.findViewById(R.id.btn_replace);

                if (rangeText != null) {
                    rangeText.setText(TimeRange.toString(getBaseContext(), range));
                }
                if (delButton != null) {
                    delButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmRemoveRange(range);
                        }
                    });
                }
                if (replaceButton != null) {
                    replaceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmReplaceRange(range);
                        }
                    });
                }
            }

            return rowView;
        }
    }
}
