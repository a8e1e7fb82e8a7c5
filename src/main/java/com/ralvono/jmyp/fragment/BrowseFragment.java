/*
 * Shows four buttons, three of which each start an activity; the group button first checks that
 * User.groups is not empty and otherwise shows a toast. The inflated view and its listeners are
 * built only on the first onCreateView and kept in a field. Later calls detach that same view from
 * its old parent and return it. The context that the listeners use comes from getInstance or,
 * failing that, from onCreate.
 */
package com.ralvono.jmyp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.view.ContactActivity;
import com.ralvono.jmyp.view.DownloadedActivity;
import com.ralvono.jmyp.view.GroupActivity;
import com.ralvono.jmyp.view.ImportKeyActivity;

/**
 * context comes from getInstance; an instance that the system restores through the no-argument
 * constructor takes its activity in onCreate.
 */
@SuppressLint("ValidFragment")
public class BrowseFragment extends Fragment {

	private View view;
	private Button localButton;
	private Button contractButton;// 联系人
	private Button groupButton;// 查看组中文件
	private Button importButton;// 导入密钥
	Context context;

	/**
	 * Sets the context field directly; it is not kept in the arguments bundle.
	 */
	public static BrowseFragment getInstance(Context context) {
		BrowseFragment functionFragment = new BrowseFragment();
		functionFragment.context = context;
		return functionFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps a context set by getInstance and falls back to the host activity only when none
		// was given.
		if (context == null) {
			context = getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated only when none is cached, so each button gets its listener once.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_browse, container, false);
			localButton = (Button) view.findViewById(R.id.loaclButton);
			groupButton = (Button) view.findViewById(R.id.groupButton);
			contractButton = (Button) view.findViewById(R.id.contactButton);
			importButton = (Button) view.findViewById(R.id.importButton);
			/**
			 * 点击查看我下载的文件
			 */
			localButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							DownloadedActivity.class);
					startActivity(intent);
				}
			});

			/*
			 * 查看群中文件
			 */
			groupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty User.groups means there is no shared group, so the toast is shown
					// instead of GroupActivity; a null value would throw here.
					if (!User.groups.equals("")) {
						Intent intent = new Intent(context,
								GroupActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(context, "还没有共享群！", Toast.LENGTH_SHORT)
								.show();
					}

				}
			});
			/*
			 * 联系人
			 */
			contractButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ContactActivity.class);
					startActivity(intent);
				}
			});
			/*
			 * 导入密钥
			 */
			importButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ImportKeyActivity.class);
					startActivity(intent);
				}
			});

		}
		// A view can have only one parent, and the container would throw if the cached view were
		// still attached to its old one, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
