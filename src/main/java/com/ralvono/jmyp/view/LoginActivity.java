/*
 * Signs the user in to the FTP server on a worker thread and turns the result into screen changes
 * through a Handler. checkLogin reads both text fields, checks the captcha when it is visible, and
 * starts a thread on runnable. runnable connects, logs in and posts an Integer code: 1 success, 2
 * wrong password, 3 unknown user, 4 old version, 22 connection error. On success it also fills
 * static User fields from the reply text, and mHandler opens SetKeyActivity or MainActivity.
 * userNameString, passwordString, count and ftpClient are shared by both threads.
 */
package com.ralvono.jmyp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.ftp.Util;
import com.ralvono.jmyp.tools.Captcha;
import com.ralvono.jmyp.tools.FileOperation;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * 登陆界面
 *
 */
public class LoginActivity extends Activity {
	private Button loginButton;
	private EditText userNameET,passwordET,checkCodeET;
	private TextView missPS,registration;
	private RelativeLayout checkRL;
	private ImageView checkIV;
	String userNameString;
	String passwordString;
	/**
	 * Created once in initView and reused for every attempt; it is disconnected after success,
	 * after a rejected login and in onStop.
	 */
	private FTPClient ftpClient;
	int reply;
	private Thread mThread = null;
	/**
	 * Read and set only inside runnable: a run that starts while it is true returns at once
	 * without posting any message.
	 */
	private Boolean IsRunning = false;
	/**
	 * Number of rejected logins (reply 530, 531 or 538); reset to 0 on success and checked by
	 * mHandler to decide whether to show the captcha.
	 */
	int count = 0;
	
	Runnable runnable = new Runnable(){
		 @Override
         public void run() {          
			if(IsRunning == false){
				IsRunning = true;    
				Log.i("startThread","startThread");
				try {
					//用户登录并取得返回的信息
					ftpClient.setControlEncoding("utf-8"); 
					ftpClient.connect(Util.SERVER, Util.PORT);	 				
					int reply = ftpClient.getReplyCode();		
					if (!FTPReply.isPositiveCompletion(reply)) {
						ftpClient.disconnect();
						// obj 222 matches none of the specific branches in mHandler; the
						// IOException thrown next is caught below and also posts 22, so the user
						// sees the connection-error toast.
						Message m = mHandler.obtainMessage(1,222);
						m.sendToTarget();
						throw new IOException("connect fail: " + reply);
					}	
					if(userNameString !=null || passwordString !=null)
					{		
						// Util.VERSION is appended to the password, so both travel in one login
						// string.
						ftpClient.login(userNameString, passwordString+Util.VERSION);
						int replyCode = ftpClient.getReplyCode();
						Log.d("登陆响应值：", replyCode+"");
						/*230：登陆成功
						 * 530：版本太低
						 * 531：用户名错误
						 * 538：密码错误
						 * */ 
						switch(replyCode){
							case 230:Log.d("登录", "登陆成功");
								String s = ftpClient.getReplyString();
						
								//将用户名存储在本地
								SharedPreferences sharedPreferences=getSharedPreferences("UserName", MODE_PRIVATE);
								SharedPreferences.Editor edit = sharedPreferences.edit();
								edit.putString("userName", userNameString);
								edit.commit();
								
								
								//获取用户的权限 & 有效期
								User.groups = "";
								User.time = "";
								if(s.contains("You've belong to")){
									//所属分组
									String gr = s.split("You've belong to ")[1];
									// For example "...You've belong to g1,g2 LIMIT ..." gives
									// "g1,g2", the comma-separated form that GroupActivity splits.
									String groups = gr.split(" LIMIT")[0];
									User.groups=groups;
								}
								
								if(s.contains("EXPIRE")){
									String time = s.split("EXPIRE:")[1];
									// The expiry is the text after "EXPIRE:" up to the next
									// occurrence of "230".
									String time1 = time.split("230")[0];
									User.time=time1;
								}
							
								//计算已用空间和总空间
								ftpClient.sendCommand("SITE QUOTA");
								// Parsed by fixed markers: "Uploaded Gb:1.5/10  Downloaded Gb:..."
								// yields "1.5/10", so used becomes 1.5 and size becomes 10.
								String capacity = ftpClient.getReplyString();
								String capacity1 = capacity.split("Uploaded Gb:")[1];
								String usedSpace = capacity1.split("  Downloaded Gb:")[0];
								
								String s1 = usedSpace.split("/")[0];
								User.used = Float.parseFloat(s1);
								String s2 = usedSpace.split("/")[1];
								User.size = Float.parseFloat(s2);

								Message m1 = mHandler.obtainMessage(1,1);
								m1.sendToTarget();
								break;

							// Each of the three rejection codes disconnects, posts its own code
							// and adds one to count.
							case 530:Log.d("登录", "版本过低");
								ftpClient.disconnect();
		                		Message m5 = mHandler.obtainMessage(1,4);
		                		m5.sendToTarget();
		                		count++;
								break;
							
							case 531:Log.d("登录", "用户名错误");
								ftpClient.disconnect();
		                		Message m3 = mHandler.obtainMessage(1,3);
		                		m3.sendToTarget();
		                		count++;
								break;
							
							case 538:Log.d("登录", "密码错误");
								ftpClient.disconnect();
		                		Message m2 = mHandler.obtainMessage(1,2);
		                		m2.sendToTarget();
		                		count++;
		                		break;
						}
					}				
			     } catch (IOException e) {
			    	 Message m1 = mHandler.obtainMessage(1,22);
						m1.sendToTarget();
					e.printStackTrace();
				}
				// Cleared after both success and caught failures so the next button press can run
				// a login again.
				IsRunning = false;
			}
         }
	};
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){ 
        public void handleMessage(android.os.Message msg) { 
        	//登陆成功跳转到用户主界面
        	if((Integer)msg.obj == 1){
        		//密码错误之后重新输入正确的密码并且登陆
        		User.userName = userNameString;
        		User.password = passwordString;
        		FileOperation.createFiledir();
				// The key is looked for at <local path>/Key/<user name>.properties; when the file
				// exists its path becomes User.key.
				File keyfile = new File(User.getLocalPath()+"/Key/"+User.userName+".properties");
        		count = 0;
        		try {
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				//若密钥不存在添加密钥页面
				if(!keyfile.exists()){
					// Without a key file the user goes to SetKeyActivity first; either way the
					// login screen finishes so back does not return to it.
					Log.d("检查密钥", "文件不存在");
					Intent m = new Intent(LoginActivity.this, SetKeyActivity.class);
					m.putExtra("title", "我的文件");
					startActivity(m);
					LoginActivity.this.finish();
				}else{
					Log.d("检查密钥", "已加载密钥");
					User.key = keyfile.getPath();
					Intent intent=new Intent(LoginActivity.this,MainActivity.class);
					intent.putExtra("title", "我的文件");
					startActivity(intent);
					LoginActivity.this.finish();
				}
        	}else if((Integer)msg.obj == 22){
        		//连接失败
        		Toast.makeText(getApplicationContext(), "与服务器连接失败！请稍后重新登录！",Toast.LENGTH_SHORT).show();
        	}else{
				// Since count holds rejections, the third one (count 3) is the first to draw a
				// captcha and show its row; nothing here hides it again.
				if (count > 2) {
					checkIV.setImageBitmap(Captcha.getInstance().createCodeBitmap());
					checkRL.setVisibility(View.VISIBLE);
				}

				if( (Integer)msg.obj == 2){
				passwordET.setText("");
        		Toast.makeText(getApplicationContext(), "密码错误！请重新输入！",Toast.LENGTH_SHORT).show();
				}
			
				if( (Integer)msg.obj == 3){
				userNameET.setText("");
				passwordET.setText("");
        		Toast.makeText(getApplicationContext(), "用户不存在！请重新输入！",Toast.LENGTH_SHORT).show();
				}
			
				if( (Integer)msg.obj == 4){
				userNameET.setText("");
				passwordET.setText("");
        		Toast.makeText(getApplicationContext(), "当前版本过低，请更新版本后再次登录",Toast.LENGTH_SHORT).show();
        		// An old version closes the login screen instead of letting the user retry.
        		LoginActivity.this.finish();
				}
			
				if(checkRL.getVisibility() == View.VISIBLE)
					checkCodeET.setText("");
			}
       } 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//界面停止时结束控制连接
		try {
			// Ends the control connection whenever the screen stops, including after a successful
			// login has started the next activity.
			ftpClient.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	private void initView(){
		//用户名和密码的初始化
		ftpClient=new FTPClient();
		loginButton=(Button)findViewById(R.id.loginButton);
		userNameET=(EditText)findViewById(R.id.username);
		SharedPreferences sharedPreferences=getSharedPreferences("UserName", MODE_PRIVATE);
		//获取到存储的值
		String userName = sharedPreferences.getString("userName","");
		userNameET.setText(userName);
		passwordET=(EditText)findViewById(R.id.password);
		//验证码的初始化
		checkRL = (RelativeLayout) findViewById(R.id.checkRL);
		missPS=(TextView)findViewById(R.id.missPasswordTextView);
		registration=(TextView)findViewById(R.id.registrationTextView);
		missPS.setMovementMethod(LinkMovementMethod.getInstance());
		registration.setMovementMethod(LinkMovementMethod.getInstance());
		checkCodeET=(EditText)findViewById(R.id.checkKeyEditText);
		checkIV=(ImageView)findViewById(R.id.checkKeyImage);
		checkIV.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				// Tapping the image draws a new code; checkLogin compares the typed text with
				// Captcha.getInstance().getCode().
				checkIV.setImageBitmap(Captcha.getInstance().createCodeBitmap());
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {						
				//连接服务器
				if(User.getLocalPath() == null){
					new AlertDialog.Builder(LoginActivity.this)
					.setTitle("警告")
					.setMessage("检查到存储空间不存在！选择确定继续操作，但某些功能无法正常使用，选择取消终止操作")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkLogin();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				}else{
					checkLogin();
				}	
			}
		});
	}

	private void checkLogin() {
		Log.i("登录","信息");
		userNameString=userNameET.getText().toString();  	
		passwordString=passwordET.getText().toString();
		
		// Both fields must be non-empty; the captcha is consulted only after this check passes.
		if(!userNameString.equals("") && !passwordString.equals("")){
			if(checkRL.getVisibility() == View.VISIBLE){
				// The comparison ignores case; a mismatch draws a new image and clears the field
				// without contacting the server.
				if(Captcha.getInstance().getCode().equalsIgnoreCase(checkCodeET.getText().toString())){
					Log.d("验证码","输入验证码");
					// Any earlier thread is interrupted and dropped before a new one starts on the
					// same runnable.
					if(mThread != null){
						mThread.interrupt();
						mThread = null; 
					}
					mThread = new Thread(runnable);
					mThread.start();
				}else{
					checkIV.setImageBitmap(Captcha.getInstance().createCodeBitmap());
					Toast.makeText(getApplicationContext(),"验证码不正确！请重新输入,注意大小写！",Toast.LENGTH_SHORT).show();
					checkCodeET.setText(""); //清除输入框
				}
			}else if(checkRL.getVisibility() == View.INVISIBLE){ //密码连续三次以上错误会启用验证码
				if(mThread != null){
					mThread.interrupt();
					mThread = null;
                }
                mThread = new Thread(runnable);
                mThread.start();
			}
		}else{
			Toast.makeText(getApplicationContext(), "用户或密码不能为空！请重新输入",Toast.LENGTH_SHORT).show();
		}
	}
}
