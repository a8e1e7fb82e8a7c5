/*
 * Binds a list of Apache Commons Net FTPFile entries to selectable rows showing a name, size,
 * date, icon and checkbox, using the locked variants of the file-type icons. A null list is
 * replaced with an empty one, so getCount and the checkbox flags start at zero. getView reuses
 * rows via a ViewHolder tag and fills each from the FTPFile at its position. It keeps itemChecked
 * and the public count in step with checkbox clicks. changeSize turns byte counts into one-decimal
 * unit strings, and getIconResourceId picks an icon from the directory flag or the extension.
 */
package com.ralvono.jmyp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;

public class MainFileAdapter extends BaseAdapter {
	private List<FTPFile> list;
	Context context;
	LayoutInflater inflater = null;
	String titleString;
	View itemView;
	PopupWindow mPw;
	String userNameString = "";
	int index = 1;
	float screenHeight;
	String currentPath = "";
	/**
	 * Checked state by position, filled with false for each item at construction and read back on
	 * every bind; its length does not follow later changes to the list.
	 */
	public ArrayList<Boolean> itemChecked = new ArrayList();
	/**
	 * Running total of checked rows, changed only by the checkbox click listener.
	 */
	public int count = 0;

	static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView updateTime;
		ImageView fileGraphic;
		LinearLayout linearLayout;
		CheckBox cb;
		static int viewHeight(View v) {
			return v.findViewById(R.id.line).getHeight();
		}

		// constructor
		public ViewHolder(View view) {
			fileName = (TextView) view.findViewById(R.id.fileName);
			fileSize = (TextView) view.findViewById(R.id.fileSize);
			updateTime = (TextView) view.findViewById(R.id.updateTime);
			fileGraphic = (ImageView) view.findViewById(R.id.fileGraphic);
			linearLayout = (LinearLayout) view.findViewById(R.id.line);
			cb = (CheckBox) view.findViewById(R.id.cb);
		
		}
	}
	
	public MainFileAdapter(Context context, List<FTPFile> list,float h,String title,String path) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(list==null){
			this.list  = new ArrayList<FTPFile>();
		}else{
			this.list = list;
		}
		this.screenHeight = h;
		this.titleString = title;
		this.currentPath = path;
		for(int i  =0;i<getCount();i++ ){
			itemChecked.add(i,false);
		}
		count = 0;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		itemView = null;

		// Only a convertView carrying a ViewHolder tag is reused; otherwise a new row is inflated
		// and tagged.
		if (convertView != null && convertView.getTag() != null) {
			itemView = convertView;
			holder = (ViewHolder) convertView.getTag();
		} else {
			itemView = inflater.inflate(R.layout.listview_select_item, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);
		}

		final FTPFile file = (FTPFile) getItem(position);
		holder.fileName.setText(file.getName());
		holder.fileSize.setText(changeSize(file.getSize()));
		Calendar updateTime = file.getTimestamp();
		// Shows the date only, with no time of day. An entry without a timestamp shows no date.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		holder.updateTime.setText(updateTime == null ? "" : df.format(updateTime.getTime())+"   ");
		holder.fileGraphic.setImageResource(getIconResourceId(file));
		// Size is hidden for directories, and for every row when the Context's toString() contains
		// "CloudPathActivity". An Activity's default toString() starts with its class name, so
		// this matches that screen.
		if(file.isDirectory() || context.toString().contains("CloudPathActivity")){
			holder.fileSize.setVisibility(View.INVISIBLE);
		}else{
			holder.fileSize.setVisibility(View.VISIBLE);
		}
		
		// Set on each bind so a recycled row writes to its current position. The click arrives
		// after the toggle, so isChecked() reports the new state: checking adds one to count and
		// unchecking subtracts one.
		holder.cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ck = (CheckBox) v.findViewById(R.id.cb);
				if(!ck.isChecked()){
					itemChecked.set(position, false);
					count --;
				}else if(ck.isChecked()){
					itemChecked.set(position, true);
					count ++;
				}
			}
		});
		
		// Applies the stored flag; setChecked does not call the click listener, so binding does
		// not change count.
		holder.cb.setChecked(itemChecked.get(position));
		
		return itemView;
	}
	
	public String changeSize(Long fileSize){
		int count = 0;
		double fs = fileSize;
		// Divides by 1024 while the value exceeds 1024: 1536 bytes takes one division and becomes
		// "1.5 KB ", while values up to and including 1024 stay in B, such as "1024.0 B ".
		while (fs > 1024) {
			fs /= 1024;
			count++;
		}
		// Rounds half-up to one decimal place, so the text always has exactly one digit after the
		// point.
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
			// Anything divided four or more times is labelled TB, with no further scaling.
			size =  b + " TB ";
			break;
		}
		return size;
	}
	
	public int getIconResourceId(FTPFile file) {
		String name = file.getName();
		// A name without a dot makes lastIndexOf return -1, so the whole lowercased name is
		// compared as the type.
		String typeString = name.substring(name.lastIndexOf(".") + 1,
				name.length()).toLowerCase(Locale.getDefault());
		// Directories get the locked folder icon regardless of extension.
		if(file.isDirectory()){
			return R.drawable.ico_folder_lock;
		}
		if (typeString.equals("doc") || typeString.equals("docx")) {
			return R.drawable.docad_lock;
		} else if (typeString.equals("pdf")) {
			return R.drawable.pdfad_lock;
		} else if (typeString.equals("bmp") || typeString.equals("jpg")
				|| typeString.equals("png") || typeString.equals("jpeg")
				|| typeString.equals("gif")) {
			return R.drawable.imgad_lock;
		} else if (typeString.equals("ppt") || typeString.equals("pptx")) {
			return R.drawable.pptad_lock;
		} else if (typeString.equals("txt")) {
			return R.drawable.txtad_lock;
		} else if (typeString.equals("xls") || typeString.equals("xlsx")) {
			return R.drawable.xlsad_lock;
		} else {
			return R.drawable.doc_lock;
		}
	}

}
