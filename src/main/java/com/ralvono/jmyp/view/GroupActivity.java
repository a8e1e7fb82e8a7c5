/*
 * Shows the groups listed in the comma-separated User.groups string and opens the one the user
 * taps. Each tap first asks FileOperation.isKey about the trimmed group name. If it reports false,
 * a warning dialog offers to open SetKeyActivity for that group with isjump set to true; otherwise
 * CloudFilesActivity opens at path "/". When User.groups is empty the list gets no adapter and
 * only a toast is shown.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.GroupListAdapter;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * 分组界面
 *
 */
public class GroupActivity extends Activity {
	private Button backButton;
	private ListView listView_Tab_Group = null;

	/**
	 * Filled once in onCreate and shared by the adapter and the click listener, so a tapped
	 * position indexes the same name that was shown.
	 */
	List<String> groupsList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		backButton=(Button)findViewById(R.id.backbutton);

		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {   
				finish();
			}
		});
		
		groupsList = new ArrayList<String>();
		if(!User.groups.equals("")){
			// For example "a, b" splits into "a" and " b"; the leading space is kept in the list,
			// which is why the name is trimmed before the key check.
			String[] groups=User.groups.split(",");
			for(int i=0;i<groups.length;i++){
				groupsList.add(groups[i]);
			}
			
			listView_Tab_Group=(ListView)findViewById(R.id.groupFile_listview);
			GroupListAdapter groupAdapter=new GroupListAdapter(GroupActivity.this, groupsList,User.sh);
			listView_Tab_Group.setAdapter(groupAdapter);
			listView_Tab_Group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					if(!FileOperation.isKey(groupsList.get(position).trim())){
						new AlertDialog.Builder(GroupActivity.this)
						.setTitle("警告")
						.setMessage("密钥尚未设置！请先设置密钥！")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent m = new Intent(GroupActivity.this, SetKeyActivity.class);
								m.putExtra("title", groupsList.get(position).trim());
								m.putExtra("isjump", true);
								startActivity(m);
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {

							// The negative button does nothing beyond the dialog closing, so the
							// user stays on the group list.
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
					}else{
						Intent intent=new Intent(GroupActivity.this,CloudFilesActivity.class);
						intent.putExtra("title", groupsList.get(position));
						intent.putExtra("currentPath", "/");
						startActivity(intent);
					}
				}
			});
			
		}else{
			Toast.makeText(getApplicationContext(), "还没有共享群！", Toast.LENGTH_SHORT).show();
		}
	}
	
}
