/*
 * Shows local files described by FileInfo as list rows, each with a name, size, last-modified text
 * and a type icon. Rows are recycled through a tagged ViewHolder. changeSize turns the byte count
 * into a one-decimal unit string, and getIconResourceId picks a drawable from the extension. The
 * per-row button is always hidden, and directories also hide their size.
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
import com.ralvono.jmyp.tools.FileInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class DownloadedFileAdapter extends BaseAdapter {
	LayoutInflater inflater = null;
	private List<FileInfo> list;
	float screenHeight;
	Context context;
	String userNameString = "";
	PopupWindow mPw;
	View itemView;
	String title;
	int index = 1;
	

	/**
	 * The list is kept as given, with no null check, so a null list makes getCount throw.
	 */
	public DownloadedFileAdapter(Context context, List<FileInfo> list,float screenHeight) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list=list;
		this.screenHeight = screenHeight;	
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

	/**
	 * itemView is an adapter field that is overwritten on every call.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		itemView = null;
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			itemView = inflater.inflate(R.layout.layout_listview_fileitem, null);
			holder = new ViewHolder(itemView);
			itemView.setTag(holder);		
		} else {
			itemView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}		
		final FileInfo file = (FileInfo) getItem(position);
		holder.fileName.setText(file.Name);
		holder.fileSize.setText(changeSize(file.Size));
		// lastmodify is shown as it is, with three spaces appended; no date formatting is done
		// here.
		holder.updateTime.setText(file.lastmodify+ "   ");
		holder.fileGraphic.setImageResource(getIconResourceId(file));

		holder.fileButton.setVisibility(View.INVISIBLE);
		if (file.IsDirectory ) {
			holder.fileSize.setVisibility(View.INVISIBLE);
		} else {
			holder.fileSize.setVisibility(View.VISIBLE);
		}
		return itemView;
	}

	/**
	 * Example trace: 5,242,880 bytes is divided twice, first to 5120 and then to 5.0, so count is
	 * 2 and the result is "5.0 MB ". Values of 1024 or less stay in bytes, and Size must not be
	 * null.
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
	 * Lower-cases with the default locale before comparing, so "PHOTO.JPG" matches jpg. The folder
	 * check comes before any extension test, and unknown or missing extensions get the generic doc
	 * drawable.
	 */
	public int getIconResourceId(FileInfo file) {
		String name = file.Name;
		String typeString = name.substring(name.lastIndexOf(".") + 1,
				name.length()).toLowerCase(Locale.getDefault());

		int iconId = 0;
		if (file.IsDirectory) {
			iconId = R.drawable.ico_folder;
		} else if (typeString.equals("doc") || typeString.equals("docx")) {
			iconId = R.drawable.docad;
		} else if (typeString.equals("pdf")) {
			iconId = R.drawable.pdfad;
		} else if (typeString.equals("bmp") || typeString.equals("jpg")
				|| typeString.equals("png") || typeString.equals("jpeg")
				|| typeString.equals("gif")) {
			iconId = R.drawable.imgad;
		} else if (typeString.equals("ppt") || typeString.equals("pptx")) {
			iconId = R.drawable.pptad;
		} else if (typeString.equals("txt")) {
			iconId = R.drawable.txtad;
		} else if (typeString.equals("xls") || typeString.equals("xlsx")) {
			iconId = R.drawable.xlsad;
		} else {
			iconId = R.drawable.doc;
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
		 * Height of the row's line container in pixels, which is zero before layout.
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
