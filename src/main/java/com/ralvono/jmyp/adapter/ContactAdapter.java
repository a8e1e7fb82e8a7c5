/*
 * Lists contact backups as rows that show the backup time, with a restore button on each row. It
 * takes three parallel lists: names, which hold epoch seconds, sizes and local paths. The row
 * count comes from the names alone. Pressing restore opens a progress dialog and broadcasts the
 * chosen backup's path with the state "download".
 */
package com.ralvono.jmyp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.view.TipsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context;
	private List<String> nameList;
	private List<String> sizeList;
	private List<String> pathList;

	/**
	 * Null lists become empty. pathList must have an entry at every position that nameList has, or
	 * a restore click throws.
	 */
	public ContactAdapter(Context context, List<String> PathSet,
			List<String> nameSet, List<String> sizeSet) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (nameSet == null)
			this.nameList = new ArrayList<String>();
		else
			this.nameList = nameSet;
		if (sizeSet == null)
			this.sizeList = new ArrayList<String>();
		else
			this.sizeList = sizeSet;
		if (PathSet == null)
			this.pathList = new ArrayList<String>();
		else
			this.pathList = PathSet;
	}

	@Override
	public int getCount() {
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			view = inflater.inflate(R.layout.item_contactlist, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		// Names hold backup times in seconds
		Long time = Long.valueOf(nameList.get(position) + "000");
		String dateStr = getDateStr(time);
		holder.contactName.setText(dateStr);
		// A new listener is set on every bind and replaces the one from the row's previous
		// position, so a recycled row restores its current entry.
		holder.recoverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TipsDialog.StartProgressDialog(context, "通讯录还原","正在还原通讯录:0/计算中");
				Intent intent = new Intent("com.ralvono.jmyp.service.contact");
				intent.putExtra("localpath", pathList.get(position));
				intent.putExtra("state", "download");
				context.sendBroadcast(intent);
			}
		});
		return view;
	}

	private String getDateStr(long datetime) {

		// Formats in the device's default time zone, with hours on the 24-hour clock.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(datetime);
		String str=sf.format(date);
		return str;
	}

	public class ViewHolder {
		TextView contactName;
		Button recoverButton;

		public ViewHolder(View view) {
			contactName = (TextView) view.findViewById(R.id.contactname);
			recoverButton = (Button) view.findViewById(R.id.btn_import);
		}
	}
}
