/*
 * Shows one row per version, built from two parallel string lists: nameList holds timestamps in
 * seconds and sizeList holds byte counts. Null lists are swapped for empty ones, and getCount
 * follows nameList alone. getView parses both entries at a position into a date string and a sized
 * label, with a fixed icon.
 */
package com.ralvono.jmyp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VersionAdapter extends BaseAdapter {
	private List<String> nameList;
	private List<String> sizeList;
	Context context;
	LayoutInflater inflater = null;
	View itemView;

	static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		ImageView fileGraphic;

		// constructor
		public ViewHolder(View view) {
			fileName = (TextView) view.findViewById(R.id.fileName);
			fileSize = (TextView) view.findViewById(R.id.fileSize);
			fileGraphic = (ImageView) view.findViewById(R.id.fileGraphic);
		}
	}
	
	public VersionAdapter(Context context, List<String> nameList,List<String> sizeList) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(nameList==null){
			this.nameList  = new ArrayList<String>();
		}else{
			this.nameList = nameList;
		}
		if(sizeList==null){
			this.sizeList  = new ArrayList<String>();
		}else{
			this.sizeList = sizeList;
		}
	}

	@Override
	public int getCount() {
		// sizeList must have at least as many entries as nameList, since positions range over
		// nameList only.
		return nameList.size();
	}

	@Override
	public Object getItem(int position) {
		return nameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		itemView = null;

		if (convertView != null && convertView.getTag() != null) {
			itemView = convertView;
			holder = (ViewHolder) convertView.getTag();
		} else {
			itemView = inflater.inflate(R.layout.item_version, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);
		}

		// Appending "000" multiplies the seconds value by 1000 to give milliseconds, e.g. "12"
		// becomes 12000. A non-numeric entry throws NumberFormatException.
		holder.fileName.setText(getDateStr(Long.valueOf(nameList.get(position)+"000")));
		// Surrounding whitespace is trimmed before parsing, so " 2048 " gives 2048, which is shown
		// as "2.0 KB ".
		holder.fileSize.setText(changeSize(Long.valueOf(sizeList.get(position).trim())));
		holder.fileGraphic.setImageResource(R.drawable.doc_lock);
		return itemView;
	}
	
	public String changeSize(Long fileSize){
		int count = 0;
		double fs = fileSize;
		// Division stops once the value is 1024 or less, so exactly 1024 stays "1024.0 B ".
		while (fs > 1024) {
			fs /= 1024;
			count++;
		}
		BigDecimal b = new BigDecimal(fs).setScale(1,BigDecimal.ROUND_HALF_UP);
		// Set size and unit
		String size = null;
		switch (count) {
		case 0:
			size =  b + " B ";
			break;
		case 1:
			size =  b + " KB ";
			break;
		case 2:
			size =  b + " MB ";
			break;
		case 3:
			size =  b + " GB ";
			break;
		default:
			size =  b + " TB ";
			break;
		}
		return size;
	}
	
	/**
	 * long转时间("yyyy-MM-dd HH:mm:ss")
	 */
	private String getDateStr(long timeStr){
		// Formats in the device's default time zone and locale, since none is set on the
		// formatter.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(timeStr);
		return sf.format(date);
	}

}
