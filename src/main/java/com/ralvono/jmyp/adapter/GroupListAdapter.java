/*
 * Fills a list with plain group-name strings, one row each, using the group list layout. A
 * recycled view is reused when it carries a ViewHolder tag; otherwise a row is inflated and
 * tagged. Only the name text is set per row, and the image view found by the holder is left as the
 * layout defines it.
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

import java.util.List;

public class GroupListAdapter extends BaseAdapter {
	LayoutInflater inflater = null;
	private List<String> list;
	float screenHeight;
	Context context;
	String userNameString = "";

	public GroupListAdapter(Context context, List<String> list, float screenHeight) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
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

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// An untagged recycled view is inflated again, because the holder cast needs the tag.
		if (convertView == null || convertView.getTag() == null) {
			view = inflater.inflate(R.layout.item_grouplist, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		// getItem returns the stored string itself, so this cast holds for a List<String>.
		holder.groupName.setText((String) getItem(position));
		return view;
	}

	class ViewHolder {
		TextView groupName;
		ImageView groupGraphic;

		public ViewHolder(View base) {
			groupName = (TextView) base.findViewById(R.id.nametextview);
			groupGraphic = (ImageView) base.findViewById(R.id.groupimageview);

		}
	}
}
