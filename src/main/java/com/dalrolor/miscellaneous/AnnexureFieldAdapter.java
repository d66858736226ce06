/*
 * Supplies the rows of a list in which each row shows one entry of fieldList beside an icon taken
 * from statusList at the same position: a tick when that entry equals "Y" in any case, and an
 * exclamation mark otherwise. setStatusList replaces the statuses and asks the list to redraw.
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

public class AnnexureFieldAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<String> fieldList;
	private ArrayList<String> statusList;
	
	public AnnexureFieldAdapter(Context context,ArrayList<String> fieldList){
		this.context=context;
		this.fieldList=fieldList;
	}
	public void setStatusList(ArrayList<String> statusList){
		this.statusList=statusList;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return fieldList.size();
	}

	@Override
	public Object getItem(int position) {
		return fieldList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row=convertView;
		// A recycled row is reused as it is; a new row is inflated only when none is passed in.
		if(row==null){
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row=inflater.inflate(R.layout.annexure_field_row, parent, false);
		}
		TextView field=(TextView)row.findViewById(R.id.fields);
		ImageView status=(ImageView)row.findViewById(R.id.status);
		field.setText(fieldList.get(position));
		// statusList must be set, and must hold an entry for every position in fieldList, before
		// any row is drawn.
		status.setImageResource((statusList.get(position).equalsIgnoreCase("Y"))?R.drawable.trueicon:R.drawable.exclamation);
		return row;
		
	}
	
}
