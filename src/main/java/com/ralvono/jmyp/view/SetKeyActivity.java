/*
 * Takes an encryption key typed twice, checks it, and writes it to a per-user properties file with
 * FileOperation.writekey. The file path is then recorded in User.key. A background thread emails
 * that file to User.userName while the screen moves on to CloudFilesActivity or MainActivity,
 * depending on the "isjump" extra. The "later" button skips to MainActivity without saving a key.
 */
package com.ralvono.jmyp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.ftp.Util;
import com.ralvono.jmyp.tools.EmailSender;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class SetKeyActivity extends Activity {

	String title;
	String keyString;
	String checkKeyString;
	/**
	 * Taken from the "isjump" extra, false when absent; it picks CloudFilesActivity over
	 * MainActivity after saving.
	 */
	Boolean jump;
	private Button okButton; //确定按钮
	private Button afterButton; //以后再说按钮
	private EditText keyET; //密钥输入框
	private EditText checkKeyET; //确认密钥
	File keyFile;
	int reply,count=0;
	Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setkey);
		
		Intent intent = getIntent();
		// The intent must carry a "title" extra, or getString returns null and trim() throws.
		title = intent.getExtras().getString("title").trim();
		jump = intent.getBooleanExtra("isjump", false);
		
		initView();		
	}

	/**
	 * 绑定并初始化控件
	 */
	private void initView() 
	{
		okButton = (Button)findViewById(R.id.okButton);
		afterButton = (Button)findViewById(R.id.afterButton);
		keyET= (EditText)findViewById(R.id.key);
		checkKeyET = (EditText)findViewById(R.id.checkKey);
		
		okButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				check();
			}
		});
		
		afterButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetKeyActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
	}
	private void check(){
		keyString = keyET.getText().toString();
		checkKeyString = checkKeyET.getText().toString();
		// If either field is empty, only a toast is shown and the text is kept.
		if(keyString.equals("") || checkKeyString.equals("") )
		{
			Toast.makeText(getApplicationContext(), "密钥不能为空！请重新输入", Toast.LENGTH_SHORT).show();
		}
		   
		else
		{
			if(keyString.equals(checkKeyString))
			{
				// The length is counted in chars and the range 8 to 32 is inclusive: 7 chars is
				// rejected and 8 is accepted. Both the mismatch and length failures clear the two
				// fields.
				if(keyString.length()<8||keyString.length()>32){
					keyET.setText("");
					checkKeyET.setText("");					
					Toast.makeText(getApplicationContext(), "密钥格式不对，密钥长度不能少于8个字符并且不能超过32个字符", Toast.LENGTH_SHORT).show();
				}
				else{
					try {
						// The runnable rebuilds this same path for the attachment, so the two must
						// stay in step.
						keyFile = new File(User.getLocalPath()+"/Key/"+User.userName+".properties"); //密钥文件路径
						FileOperation.writekey(keyString, keyFile, title);
						User.key = keyFile.getPath();
						
						// User.key is set and the mail thread starts only after a successful
						// write; navigation does not wait for the mail.
						new Thread(runnable).start();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "密钥保存失败！请检查存储空间", Toast.LENGTH_SHORT).show();
						// On a failed write, return keeps the user on this screen.
						return;
					}
					if(jump){
						Intent intent = new Intent(context, CloudFilesActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("currentPath", "");
						startActivity(intent);
					}else{
						Intent intent = new Intent(context, MainActivity.class);
						startActivity(intent);
					}
					finish();
				}
			}
			else
			{
				keyET.setText("");
				checkKeyET.setText("");
				
				Toast.makeText(getApplicationContext(), "两次输入不一致！请重新输入", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	 // 将密钥文件作为附件发送到用户邮箱
	 Runnable runnable=new Runnable() {    
	        // User.userName is used as the mail recipient. Address and messaging failures are only
	        // printed, so the user gets no feedback if sending fails.
	        public void run() {    
	        	EmailSender sender;
       			try {
       				 sender = new EmailSender();
				     sender.setProperties(Util.MAIL_SERVER, Util.MAIL_PORT);
				     sender.setMessage("sender@mail.example","隐形云密钥文件",context);
				     sender.setReceiver(new String[]{User.userName});     
				     sender.addAttachment(User.getLocalPath()+"/Key/"+User.userName+".properties");
				     sender.sendEmail(Util.MAIL_SERVER,"sender@mail.example", Util.MAIL_PASSWORD);
				     
				} catch (AddressException e) {
					e.printStackTrace();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
       			
	        }    
	    }; 
}
