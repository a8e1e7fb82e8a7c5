/*
 * Lists key files from a local folder and lets the user delete or import one through a popup.
 * getView binds each FileInfo to a recycled or freshly inflated row. At the root level every row
 * shows the group icon and hides the time; elsewhere the type icon and time show. Non-directory
 * rows show a button that toggles a single popup held in mPw, shared by all rows. Both popup
 * actions broadcast the file's path, and delete also finishes the hosting activity.
 */
package com.ralvono.jmyp.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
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
import com.ralvono.jmyp.view.TipsDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class ImportKeyAdapter extends BaseAdapter {
	LayoutInflater inflater = null;
	private List<FileInfo> list;
	float screenHeight;
	Context context;
	String userNameString = "";
	PopupWindow mPw;
	View itemView;
	int index = 1;
	/**
	 * Set only from the constructor; when true, every row switches to the root style.
	 */
	Boolean isRoot = false;

	public ImportKeyAdapter(Context context, List<FileInfo> list, float screenHeight, Boolean root) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		this.screenHeight = screenHeight;
		this.isRoot = root;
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
		holder.updateTime.setText(file.lastmodify + "   ");
		// This icon is overwritten by the branch below in both cases, so that branch decides which
		// icon shows.
		holder.fileGraphic.setImageResource(getIconResourceId(file));

		if (isRoot == true) {
			holder.updateTime.setVisibility(View.INVISIBLE);
			holder.fileGraphic.setImageResource(R.drawable.ico_group);
		} else {
			holder.updateTime.setVisibility(View.VISIBLE);
			holder.fileGraphic.setImageResource(getIconResourceId(file));
		}

		// In this call, directory rows hide both size and button and get no click listener. A
		// recycled row keeps any earlier listener, but its button stays invisible.
		if (file.IsDirectory) {
			holder.fileButton.setVisibility(View.INVISIBLE);
			holder.fileSize.setVisibility(View.INVISIBLE);
		} else {
			holder.fileSize.setVisibility(View.VISIBLE);
			holder.fileButton.setVisibility(View.VISIBLE);
			// Toggles a popup with delete and import actions for the key file
			holder.fileButton.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// Because mPw is one field for the whole adapter, a click on any row's button
					// while a popup is showing only closes it. The next click opens a new popup.
					if (mPw != null && mPw.isShowing()) {
						mPw.dismiss();
						mPw = null;
					} else {
						LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View prView = layoutInflater.inflate(R.layout.popupwindow_import_button, null);
						// Sets alpha 100 of 255 on the popup layout's background drawable, making
						// it partly see-through.
						prView.getBackground().setAlpha(100);
						mPw = new PopupWindow(prView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						mPw.setBackgroundDrawable(new BitmapDrawable());
						mPw.setFocusable(true);
						int[] location = new int[2];
						v.getLocationOnScreen(location);
						// Show above the button when there is little room below it
						if ((screenHeight - location[1] - v.getHeight()) < 400) {
							mPw.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - ViewHolder.viewHeight(itemView) - 4);
						} else {
							mPw.showAsDropDown(v);
						}
						mPw.setOutsideTouchable(true);

						TextView deleteTextView = (TextView) prView.findViewById(R.id.fileitem_del);
						TextView importTextView = (TextView) prView.findViewById(R.id.fileitem_import);

						deleteTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Sends the delete request and then finishes the activity. context
								// must be an Activity or the cast throws, and mPw is dismissed
								// only after that.
								Intent intent = new Intent("com.ralvono.jmyp.service.localdel");
								intent.putExtra("localpath", file.Path);
								context.sendBroadcast(intent);
								((Activity) context).finish();
								mPw.dismiss();
							}
						});
						importTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The progress dialog opens before the broadcast and is left open
								// here.
								TipsDialog.StartProgressDialog(context, "提示", "正在导入密钥！");
								Intent intent=new Intent("com.ralvono.jmyp.service.importkey");
								intent.putExtra("localpath", file.Path);
								context.sendBroadcast(intent);
	                            mPw.dismiss();
							}
						});
					}
				}
			});
		}
		return itemView;
	}

	/**
	 * Example: 2048 bytes divides once to 2.0, giving "2.0 KB ". 1000 bytes stays as "1000.0 B ",
	 * since only values above 1024 are divided.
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
	 * A name ending in a dot yields an empty extension and the default drawable. The folder test
	 * runs first, whatever the name.
	 */
	public int getIconResourceId(FileInfo file) {
		String name = file.Name;
		String typeString = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase(Locale.getDefault());

		int iconId = 0;
		if (file.IsDirectory) {
			iconId = R.drawable.ico_folder;
		} else if (typeString.equals("doc") || typeString.equals("docx")) {
			iconId = R.drawable.docad;
		} else if (typeString.equals("pdf")) {
			iconId = R.drawable.pdfad;
		} else if (typeString.equals("bmp") || typeString.equals("jpg") || typeString.equals("png") || typeString.equals("jpeg")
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
		 * Reads the current height of the line container, which is zero if the row has not been
		 * laid out yet.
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
