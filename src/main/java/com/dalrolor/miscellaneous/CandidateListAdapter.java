/*
 * Backs a list view of candidates from four parallel string lists, with one row per entry of
 * candidateIds. getView inflates list_item for each row, fills in the ID and name, and picks a
 * true or false icon for the theory and practical status at the same position. updateData swaps in
 * new status lists and calls notifyDataSetChanged so the list redraws with them.
 */
package com.dalrolor.miscellaneous;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.ciiskills.R;

import java.util.ArrayList;

public class CandidateListAdapter extends BaseAdapter {

	/**
	 * Sets the row count, so the name list and both status lists must hold at least as many
	 * entries, or getView throws for the missing positions.
	 */
	private ArrayList<String> candidateIds;
	private ArrayList<String> candidateNames;
	private ArrayList<String> theoryStatuses;
	private ArrayList<String> practicalStatuses;
	private Context context;

	public CandidateListAdapter(Context context, ArrayList<String> candidateIds,
			ArrayList<String> candidateNames, ArrayList<String> theoryStatuses,
			ArrayList<String> practicalStatuses) {
		this.context = context;
		this.candidateIds = candidateIds;
		this.candidateNames = candidateNames;
		this.theoryStatuses = theoryStatuses;
		this.practicalStatuses = practicalStatuses;
	}
	
	/**
	 * Replaces the theory and practical statuses and refreshes the list
	 */
	public void updateData(ArrayList<String> updatedTheoryStatuses,ArrayList<String> updatedPracticalStatuses)
	{
		// The old theory list is emptied in place only when a different list object is passed;
		// passing the same object back keeps its contents, and the practical list is replaced
		// without clearing.
		if (theoryStatuses != updatedTheoryStatuses)
			theoryStatuses.clear();
		theoryStatuses=updatedTheoryStatuses;
		practicalStatuses=updatedPracticalStatuses;
		this.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return candidateIds.size();
	}

	@Override
	public Object getItem(int position) {
		return candidateIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is not reused; the holder only
		// gathers the four child views for this call.
		ViewHolder holder = new ViewHolder();
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		convertView = layoutInflater.inflate(R.layout.list_item,
				parent, false);

		holder.candidateIdView = (TextView) convertView
				.findViewById(R.id.candidateID);
		holder.nameView = (TextView) convertView.findViewById(R.id.name);
		holder.theoryIcon = (ImageView) convertView
				.findViewById(R.id.TheoryStatus);
		holder.practicalIcon = (ImageView) convertView
				.findViewById(R.id.PracStatus);

		holder.candidateIdView.setText(candidateIds.get(position));
		holder.nameView.setText(candidateNames.get(position));

		String theoryStatus = theoryStatuses.get(position);
		String practicalStatus = practicalStatuses.get(position);

		// Statuses compare case-insensitively: "n" or "N" shows falseicon and "y" or "Y" shows
		// trueicon, while any other value leaves whatever image the layout gives.
		if (theoryStatus.equalsIgnoreCase("N")) {
			holder.theoryIcon.setImageResource(R.drawable.falseicon);
		} else if (theoryStatus.equalsIgnoreCase("Y")) {
			holder.theoryIcon.setImageResource(R.drawable.trueicon);
		}
		if (practicalStatus.equalsIgnoreCase("N")) {
			holder.practicalIcon.setImageResource(R.drawable.falseicon);
		} else if (practicalStatus.equalsIgnoreCase("Y")) {
			holder.practicalIcon.setImageResource(R.drawable.trueicon);
		}

		return convertView;
	}

	public class ViewHolder {
		TextView candidateIdView;
		TextView nameView;
		ImageView theoryIcon;
		ImageView practicalIcon;

	}
}
