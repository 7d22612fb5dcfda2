/*
 * Bottom sheet holding a DatePicker that is loaded from a yyyyMMdd string and reports changes to a
 * listener set by the caller. setDate, onCreateView and onResume all call updateDate, which does
 * nothing until both the view and a date exist. onPause writes the picker's current date back into
 * dateString, so onResume restores what the user picked rather than the first date.
 */
package com.brirodor.smslater.ui.misc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Locale;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.brirodor.smslater.R;

public class DatePickerBottomDialogFragment extends BottomSheetDialogFragment {

  private String dateString;
  @BindView(R.id.datePicker1)
  DatePicker datePicker1;
  private DatePicker.OnDateChangedListener dateChangedListener;

  // dateString is expected as yyyyMMdd
  private void updateDate() {
    // A date given through setDate before the view exists is applied later, in onCreateView.
    if(datePicker1 != null && dateString != null) {
      // With MM "03" and dd "05", month becomes the zero-based index 2 and day becomes 5, which is
      // what DatePicker.init expects.
      int year = Integer.parseInt(dateString.substring(0,4));
      String monthString = dateString.substring(4,6);
      if(monthString.startsWith("0")) {
        monthString = monthString.substring(1);
      }
      int month = Integer.parseInt(monthString) - 1;
      String dayString = dateString.substring(6);
      if(dayString.startsWith("0")) {
        dayString = dayString.substring(1);
      }
      int day = Integer.parseInt(dayString);
      // Without a listener the picker is left uninitialized, so setOnDateChangedListener should
      // come before the date is applied.
      if(dateChangedListener != null) {
        datePicker1.init(year, month, day, dateChangedListener);
      }
    }
  }

  public static DatePickerBottomDialogFragment newInstance() {
    DatePickerBottomDialogFragment fragment = new DatePickerBottomDialogFragment();

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_date_picker_bottom, container, false);
    ButterKnife.bind(this, view);
    updateDate();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateDate();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Adds 1 to undo the zero-based month, and pads the fields so that updateDate parses the
    // string back the same way.
    dateString = String.format(Locale.US, "%04d%02d%02d", datePicker1.getYear(), datePicker1.getMonth() + 1, datePicker1.getDayOfMonth());
  }

  public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) {
    dateChangedListener = listener;
  }

  public void setDate(String dateString) {
    this.dateString = dateString;
    updateDate();
  }
}
