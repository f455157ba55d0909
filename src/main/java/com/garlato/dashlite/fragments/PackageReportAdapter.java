/*
 * Backs the package-report list with two parallel string lists, names and dates, paired by index,
 * so each row shows the entry at its position from both.
 */
package com.garlato.dashlite.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlato.dashlite.R;

import java.util.ArrayList;

public class PackageReportAdapter extends BaseAdapter {

	private ArrayList<String> packageListArray = new ArrayList<>();
	private ArrayList<String> packageDatesArray = new ArrayList<>();
	private Context ctx;

	public PackageReportAdapter(Context context,

								ArrayList<String> package_list, ArrayList<String> packageDates) {
		this.packageDatesArray = packageDates;
		this.packageListArray = package_list;
		this.ctx = context;
	}

	@Override
	public int getCount() {
		// The row count comes from the names list alone, so the dates list must be at least as
		// long or getView throws IndexOutOfBoundsException.
		return packageListArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the stored strings.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup
	parent) {
		View row = convertView;
		// A recycled row is reused and only refilled; a new one is inflated only when none is
		// offered.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(ctx);
			row = inflater.inflate(R.layout.packagereport_cell, parent,false);

		}


		TextView tv_name = row.findViewById(R.id.tv_packagename_packageReportCell);
		TextView tv_date = row.findViewById(R.id.tv_packageDate_packageReportCell);
		tv_date.setText(packageDatesArray.get(position));
		tv_name.setText(packageListArray.get(position));

		return row;
	}


}
