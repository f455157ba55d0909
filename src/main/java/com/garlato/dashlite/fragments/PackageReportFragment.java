/*
 * Builds a package-report screen: a list fed by nine fixed sample rows, a unit field, and start
 * and end date fields. Each date field opens a DatePickerFragment preset to today. The chosen date
 * comes back through one of two OnDateSetListener fields, which writes it into the matching text
 * view. Touches on the main layout close the soft keyboard.
 */
package com.garlato.dashlite.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlato.dashlite.R;

import java.util.ArrayList;
import java.util.Calendar;

public class PackageReportFragment extends Fragment implements View.OnTouchListener{
	private TextView dateView;
	private TextView dateViewEnd;
	private EditText unit;
	private Calendar calendar;
	/**
	 * Today's year, month and day, read once in onCreateView.
	 */
	private int year, month, day;
	private DatePicker datePicker;
	ListView packageReportListView;
	/**
	 * Names and dates for the report rows, kept aligned by index for PackageReportAdapter.
	 */
	ArrayList<String> packageList = new ArrayList<>();
	ArrayList<String> packageDates = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.package_report_fragment, container, false);
		packageReportListView = rootView.findViewById(R.id.listView_packageReport);
		// A view made again for this instance starts from the same rows.
		packageList.clear();
		packageDates.clear();
		// Nine names here and nine dates below keep both lists the same length, as the adapter
		// requires.
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageList.add("abc");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		packageDates.add("23/5/2016");
		dateView = rootView.findViewById(R.id.startDate_PackageReportFragment);
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		dateViewEnd = rootView.findViewById(R.id.endDate_PackageReportFragment);
		unit = rootView.findViewById(R.id.unit_PackageReportFragment);
		LinearLayout layout = rootView.findViewById(R.id.packageReportLinearLayout);
		// Touches on the layout are routed to onTouch below.
		layout.setOnTouchListener(this);
		
		PackageReportAdapter packageReportAdapter = new PackageReportAdapter(getActivity(),packageList,packageDates);
		packageReportListView.setAdapter(packageReportAdapter);
		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		dateViewEnd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerForEndDate();

			}
		});
		return rootView;
	}
	
	/**
	 * Works like showDatePicker, except that the result goes to onEndDate and so to the end-date
	 * view.
	 */
	private void showDatePickerForEndDate() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		// Calendar.MONTH is zero-based, the same form in which onDateSet hands the month back.
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(onEndDate);
		date.show(getActivity().getSupportFragmentManager(), "Date Picker");
	}

	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Up Current Date Into dialog
		 */
		Calendar calender = Calendar.getInstance();
		Bundle args = new Bundle();
		args.putInt("year", calender.get(Calendar.YEAR));
		args.putInt("month", calender.get(Calendar.MONTH));
		args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
		date.setArguments(args);
		/**
		 * Set Call back to capture selected date
		 */
		date.setCallBack(ondate);
		date.show(getActivity().getSupportFragmentManager(), "Date Picker");
	}

	DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// monthOfYear is zero-based, hence the +1; the parts are not zero-padded, so month
			// index 2 and day 5 end the text with "-3-5".
			dateView.setText(String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-"
					+ String.valueOf(dayOfMonth));
		}
	};

	DatePickerDialog.OnDateSetListener onEndDate = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateViewEnd.setText(String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-"
					+ String.valueOf(dayOfMonth));
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard for whichever view has focus; both branches return true, so the
		// layout consumes every touch it receives.
		if(getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			return true;
		}
		return true;
	}
}
