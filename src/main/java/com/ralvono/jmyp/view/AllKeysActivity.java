/*
 * Shows a list of key targets, the personal "我的文件" entry followed by each group name from
 * User.groups, and opens SetKeyActivity for the one tapped. The list is built once in onCreate and
 * handed to GroupListAdapter together with User.sh. When FileOperation.isKey reports a key already
 * set for the trimmed name, a confirm dialog stands between the tap and SetKeyActivity; otherwise
 * that screen opens at once. The chosen name travels in the "title" extra.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.GroupListAdapter;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类是用来设置密码的界面
 *
 */
public class AllKeysActivity extends Activity {
    private Button backButton;
    private ListView listView_Key =null;
    /**
     * Row labels in display order; ListView positions index straight into this list, so it has to
     * match what the adapter was given.
     */
    List<String> groupsList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allkeys);
        backButton=(Button) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllKeysActivity.this.finish();
            }
        });
        groupsList=new ArrayList<String>();
        groupsList.add("我的文件");
        // With User.groups "A,B" the list becomes 我的文件, A, B; an empty string leaves just the
        // personal entry. split keeps empty or repeated names found between commas and drops
        // trailing empty ones.
        if(!User.groups.equals("")){            //判断用户的群是否为空
            String[] groups=User.groups.split(",");     //群名称以逗号分隔
            for(int i=0;i<groups.length;i++){
                groupsList.add(groups[i]);              //添加群名称
            }
        }
        this.listView_Key=(ListView) findViewById(R.id.allKeys);
        GroupListAdapter groupAdapter=new GroupListAdapter(this,groupsList,User.sh); //为所有的密钥的Adapter
        this.listView_Key.setAdapter(groupAdapter);
        listView_Key.setOnItemClickListener(new AdapterView.OnItemClickListener() {//设置群的监听事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
                // position is declared final so the dialog callback below can still read it after
                // onItemClick has returned.
                if(FileOperation.isKey(groupsList.get(position).trim()))//已设置密钥时先弹出警告
                {
                    new android.app.AlertDialog.Builder(AllKeysActivity.this).setTitle("警告").setMessage("您已设置密钥，设置新的密钥将使您之前上传的文件无法解密，解决办法请看帮助!").setPositiveButton("确定", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent mainIntent = new Intent(AllKeysActivity.this, SetKeyActivity.class); //进入设置密码的界面
                            mainIntent.putExtra("title", groupsList.get(position).trim());
                            Log.d("GroupActivity", "进入群"+groupsList.get(position).trim());
                            startActivity(mainIntent);              //启动相关的Activity
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
                   
                }
                else{
                	 Intent mainIntent = new Intent(AllKeysActivity.this, SetKeyActivity.class); //进入设置密码的界面
                     // This branch passes the name as it stands, while the dialog branch trims it.
                     mainIntent.putExtra("title", groupsList.get(position));
                     Log.d("GroupActivity", "进入群"+groupsList.get(position));
                     startActivity(mainIntent);
                }
            }
             
        });
    }
}
