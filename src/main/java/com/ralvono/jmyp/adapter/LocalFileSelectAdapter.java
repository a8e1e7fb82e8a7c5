/*
 * Binds a list of FileInfo entries to rows of a selectable file list, each showing a name, a
 * readable size, a modification text, an icon and a checkbox. getView reuses rows through a
 * ViewHolder stored as the row's tag and fills each row from the item at its position. It also
 * wires the checkbox to itemChecked and count, which are public so callers can read the selection.
 * The constructor puts one false in itemChecked per item, so the flags are indexed by position.
 * When isRoot is true, rows show a group icon and hide the time and the checkbox.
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
import com.ralvono.jmyp.tools.FileInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalFileSelectAdapter extends BaseAdapter {
	private List<FileInfo> list;
	Context context;
	LayoutInflater inflater = null;
	String title;
	View itemView;
	PopupWindow mPw;
	String userNameString = "";
	int index = 1;
	float screenHeight;
	String currentPath = "";
	/**
	 * One flag per list position, sized once at construction, so the list must not grow afterwards
	 * or get(position) in getView goes out of range.
	 */
	public ArrayList<Boolean> itemChecked = new ArrayList();
	/**
	 * Number of checked rows, raised and lowered only by the checkbox listener; changeSize has a
	 * local of the same name that hides this field.
	 */
	public int count = 0;
	public Boolean isRoot = false;

	static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView updateTime;
		ImageView fileGraphic;
		LinearLayout linearLayout;
		CheckBox checkBox;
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
			checkBox = (CheckBox) view.findViewById(R.id.cb);
			
		}
	}
	
	public LocalFileSelectAdapter(Context context, List<FileInfo> list,float h,String title,String path,Boolean b) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.title = title;
		this.screenHeight = h;
		this.currentPath = path;
		// getCount reads list.size(), so list must be assigned before this loop runs, and a null
		// list throws here.
		for(int i  =0;i<getCount();i++ ){
			itemChecked.add(i,false);
		}
		count = 0;
		this.isRoot = b;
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
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		itemView = null;

		// A convertView without a ViewHolder tag is not reused, and a fresh row is inflated and
		// tagged instead.
		if (convertView != null && convertView.getTag() != null) {
			itemView = convertView;
			holder = (ViewHolder) convertView.getTag();
		} else {
			itemView = inflater.inflate(R.layout.select_file_item, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);
		}

		final FileInfo file = (FileInfo) getItem(position);
		holder.fileName.setText(file.Name);
		holder.fileSize.setText(changeSize(file.Size));
		holder.updateTime.setText(""+file.lastmodify+"   ");
		
		if(isRoot){
			holder.updateTime.setVisibility(View.INVISIBLE);
			holder.fileGraphic.setImageResource(R.drawable.ico_group);
			holder.checkBox.setVisibility(View.GONE);
		}else{
			holder.updateTime.setVisibility(View.VISIBLE);
			holder.fileGraphic.setImageResource(getIconResourceId(file));
			holder.checkBox.setVisibility(View.VISIBLE);
		}
		if(file.IsDirectory){
			holder.fileSize.setVisibility(View.INVISIBLE);
		}else{
			holder.fileSize.setVisibility(View.VISIBLE);
		}
		
		// The listener is replaced on every bind, so a recycled row writes to the flag of its
		// current position. onClick runs after the box has toggled, so isChecked() gives the new
		// state.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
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
		
		// Restores the stored state on recycled rows; setChecked does not fire the click listener,
		// so binding leaves count unchanged.
		holder.checkBox.setChecked(itemChecked.get(position));
		return itemView;
	}
	
	public String changeSize(Long fileSize){
		int count = 0;
		double fs = fileSize;
		// Divides by 1024 until the value is at most 1024, counting steps to pick the unit: 1536
		// gives 1.5 after one step, which becomes "1.5 KB ". Exactly 1024 is not divided and shows
		// "1024.0 B ". fileSize must be non-null because it is unboxed.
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
		// Four or more divisions are all labelled TB, with no further scaling.
		default:
			size =  b + " TB ";
			break;
		}
		return size;
	}
	
	public int getIconResourceId(FileInfo file) {
		String name = file.Name;
		// Takes the text after the last dot, lowercased; with no dot, lastIndexOf gives -1, so the
		// whole name is used, e.g. "README" becomes "readme" and gets the default icon.
		String typeString = name.substring(name.lastIndexOf(".") + 1,
				name.length()).toLowerCase(Locale.getDefault());
		// Directories get the folder icon whatever their name ends with.
		if(file.IsDirectory){
			return R.drawable.ico_folder;
		}
		if (typeString.equals("doc") || typeString.equals("docx")) {
			return R.drawable.docad;
		} else if (typeString.equals("pdf")) {
			return R.drawable.pdfad;
		} else if (typeString.equals("bmp") || typeString.equals("jpg")
				|| typeString.equals("png") || typeString.equals("jpeg")
				|| typeString.equals("gif")) {
			return R.drawable.imgad;
		} else if (typeString.equals("ppt") || typeString.equals("pptx")) {
			return R.drawable.pptad;
		} else if (typeString.equals("txt")) {
			return R.drawable.txtad;
		} else if (typeString.equals("xls") || typeString.equals("xlsx")) {
			return R.drawable.xlsad;
		} else {
			return R.drawable.doc;
		}
	}

}
