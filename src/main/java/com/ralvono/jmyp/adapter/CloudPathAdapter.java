/*
 * Binds a list of FTP server entries to list rows, one row per FTPFile, showing name, readable
 * size, modification date and a type icon. getView reuses a recycled row when it carries a
 * ViewHolder tag. Otherwise it inflates the file-item layout and tags it, so later binds skip the
 * findViewById lookups. Size text comes from changeSize and the icon from getIconResourceId, and
 * the per-row action button is always made invisible.
 */
package com.ralvono.jmyp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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

public class CloudPathAdapter extends BaseAdapter {
	LayoutInflater inflater = null;
	private List<FTPFile> list;
	float screenHeight;
	Context context;
	String userNameString = "";
	PopupWindow mPw;
	View itemView;
	String titleString;
	int index = 1;
	String currentPath = "";
	/**
	 * A null list is replaced by an empty one, so getCount and getItem work before any listing
	 * arrives; title and path are only stored.
	 */
	public CloudPathAdapter(Context context, List<FTPFile> list,float screenHeight,String title,String currentpath) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (list == null)
			this.list = new ArrayList<FTPFile>();
		else
			this.list = list;
		this.screenHeight = screenHeight;
		this.titleString = title;
		currentPath = currentpath;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// itemView is a field reset on every call, so it holds the row most recently built rather
		// than the row for any given position.
		itemView = null;
		ViewHolder holder;
		// A recycled view without a tag is treated like no view at all, since the holder cast
		// below needs one.
		if (convertView == null || convertView.getTag() == null) {
			itemView = inflater.inflate(R.layout.layout_listview_fileitem, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);		
		} else {
			itemView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		final FTPFile file = (FTPFile) getItem(position);
		holder.fileName.setText(file.getName());
		boolean isDirectory = file.isDirectory();
		holder.fileSize.setText(changeSize(file.getSize()));
		Calendar calendar =file.getTimestamp();
	    // Shows the date only, in the default locale and time zone. An entry without a timestamp
	    // shows no date.
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		holder.updateTime.setText(calendar == null ? "" : df.format(calendar.getTime())+"   ");
		holder.fileGraphic.setImageResource(getIconResourceId(file));
		
		holder.fileButton.setVisibility(View.INVISIBLE);

		// The size is hidden for directories and inside CloudPathActivity
		if (isDirectory || context.toString().contains("CloudPathActivity")) {
			holder.fileSize.setVisibility(View.INVISIBLE);
		} else {
			holder.fileSize.setVisibility(View.VISIBLE);
		}
		return itemView;
	}

	/**
	 * Divides by 1024 while the value is above 1024, counting the steps to pick the unit, then
	 * rounds half-up to one decimal. Example: 1536 gives 1.5 after one step, so "1.5 KB "; exactly
	 * 1024 stays in bytes as "1024.0 B ". A result needing four or more steps is labelled TB, and
	 * a null argument fails on unboxing.
	 */
	public String changeSize(Long fileSize) {
		int count = 0;
		double fs = fileSize.longValue();
		while (fs > 1024) {
			fs /= 1024;
			count++;
		}

		BigDecimal fsize = new BigDecimal(fs);
		fsize = fsize.setScale(1, BigDecimal.ROUND_HALF_UP);

		String size;
		switch (count) {
		case 0: {
			size = fsize + " B ";
			break;
		}
		case 1: {
			size = fsize + " KB ";
			break;
		}
		case 2: {
			size = fsize + " MB ";
			break;
		}
		case 3: {
			size = fsize + " GB ";
			break;
		}
		default:
			size = fsize + " TB ";
			break;
		}
		return size;
	}

	/**
	 * The extension is the text after the last dot, lower-cased. A name with no dot uses the whole
	 * name, so "README" gets the default icon. Directories are tested first, so a folder named
	 * "a.pdf" still gets the folder icon.
	 */
	public int getIconResourceId(FTPFile file) {
		String name = file.getName();
		String typeString = name.substring(name.lastIndexOf(".") + 1,
				name.length()).toLowerCase(Locale.getDefault());

		int iconId = 0;
		if (file.isDirectory()) {
			iconId = R.drawable.ico_folder_lock;
		} else if (typeString.equals("doc") || typeString.equals("docx")) {
			iconId = R.drawable.docad_lock;
		} else if (typeString.equals("pdf")) {
			iconId = R.drawable.pdfad_lock;
		} else if (typeString.equals("bmp") || typeString.equals("jpg")
				|| typeString.equals("png") || typeString.equals("jpeg")
				|| typeString.equals("gif")) {
			iconId = R.drawable.imgad_lock;
		} else if (typeString.equals("ppt") || typeString.equals("pptx")) {
			iconId = R.drawable.pptad_lock;
		} else if (typeString.equals("txt")) {
			iconId = R.drawable.txtad_lock;
		} else if (typeString.equals("xls") || typeString.equals("xlsx")) {
			iconId = R.drawable.xlsad_lock;
		} else {
			iconId = R.drawable.doc_lock;
		}
		return iconId;
	}

	static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView updateTime;
		ImageView fileGraphic;
		LinearLayout linearLayout;
		ImageButton fileButton;

		/**
		 * Returns the current height of the row's line layout, which is zero until the row has
		 * been laid out.
		 */
		static int viewHeight(View view) {
			return view.findViewById(R.id.line).getHeight();
		}

		public ViewHolder(View base) {
			fileName = (TextView) base.findViewById(R.id.fileName);
			fileSize = (TextView) base.findViewById(R.id.fileSize);
			updateTime = (TextView) base.findViewById(R.id.updateTime);
			fileGraphic = (ImageView) base.findViewById(R.id.fileGraphic);
			linearLayout = (LinearLayout) base.findViewById(R.id.line);
			fileButton = (ImageButton) base.findViewById(R.id.fileButton);
		}
	}
}
