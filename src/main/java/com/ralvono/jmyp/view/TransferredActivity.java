/*
 * Shows the queue of uploads and downloads read from FileDAO and lets the user start, pause,
 * cancel or clear rows, while the transfer work is triggered only through the
 * "com.ralvono.jmyp.service.load" broadcast. Progress broadcasts update the matching LoadFile row
 * in the in-memory list, and mHandler marks a row "over" and resets current once its progress
 * reaches its size. The public static current holds the id of the running transfer, or -1 when
 * none runs, and pausing or cancelling that row sets FTP.paste and resets current. Each state
 * change is written both to the database and to the in-memory row, so the list redraws without a
 * reload.
 */
package com.ralvono.jmyp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.FTP;
import com.ralvono.jmyp.tools.LoadFile;

import java.text.DecimalFormat;
import java.util.List;

public class TransferredActivity extends Activity{
	private ImageButton allStartButton,allPasteButton;
	private Button backButton,cleanButton;
	public ListView progressListView;
	List<LoadFile> loadFiles;
	RefreshReceiver refreshReceiver;
	LoadingProgressReceiver loadingProgressReceiver;
	/**
	 * True while the throttled progress thread sleeps out its one-second window; it is read and
	 * written from the broadcast callback and from worker threads.
	 */
	private Boolean updateProgress=false;
	LoadAdapter mAdapter;
	public static int current=-1;		//current表示正在下载的id,若current=-1表示没有下载任务
	private final static int LOAD_OVER=1000;
	private final static int UPDATE_PROGRESS=1001;
	/**
	 * Gives at most one decimal, for example 37.5 or 40.
	 */
	DecimalFormat df=new DecimalFormat("#.#");
	/**
	 * Holds "now" from the launching intent so the first initUI starts the queue; it is then set
	 * to "after" so later resumes do not.
	 */
	String start="";
	//使用Handler进行更新
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// LOAD_OVER finds the row whose id equals arg1, marks it "over" and clears current
			// before redrawing; UPDATE_PROGRESS only redraws.
			switch (msg.what) {
			case LOAD_OVER:
				// If no row has that id, for example after it was cancelled, current is left
				// unchanged and only a redraw happens.
				for(int i=0;i<loadFiles.size();i++){
					if(msg.arg1==loadFiles.get(i).getId()){
						loadFiles.get(i).setState("over");
						current=-1;
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			case UPDATE_PROGRESS:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		// The intent must carry extras, or getExtras() returns null and this throws; a missing
		// "start" gives null, which is treated as not "now".
		start=this.getIntent().getExtras().getString("start");
		backButton=(Button)this.findViewById(R.id.backbutton);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransferredActivity.this.finish();
			}
		});
		/*************进度通知广播注册********************/
		loadingProgressReceiver=new LoadingProgressReceiver();
		IntentFilter progressFilter = new IntentFilter("com.ralvono.jmyp.view.progress");
		// Both receivers live from onCreate until onDestroy, where unRegister removes them.
		this.registerReceiver(loadingProgressReceiver, progressFilter);   
		
		/*************更新文件(重新读取数据库)***************/
		refreshReceiver = new RefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter("com.ralvono.jmyp.transfer.refresh");  
		registerReceiver(refreshReceiver, refreshFilter);
		// The list is loaded here, before onResume's initUI builds the adapter over it.
		this.setView();
	}
	
	/**
	 * Replaces loadFiles with a new list; the adapter reads the field on every call, so a
	 * following notifyDataSetChanged shows the new rows.
	 */
	private void setView(){
		FileDAO dao=new FileDAO(this);
		this.loadFiles=dao.getIngAndPasteFiles();
		dao.close();
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a new adapter and new button listeners are created each time.
		this.initUI();
	}
	
	public void onDestroy(){
		super.onDestroy();
		this.unRegister();
	}
	
	/**
	 * Nulling each field after unregistering makes a second call skip it.
	 */
	public void unRegister() {
        //注销receiver    	
        if(loadingProgressReceiver != null){
    		this.unregisterReceiver(loadingProgressReceiver);
    		loadingProgressReceiver=null;
    	}
    	if(refreshReceiver != null){
    		this.unregisterReceiver(this.refreshReceiver);
    		this.refreshReceiver=null;
    	}
    }
	
	private void initUI() {
		this.progressListView=(ListView)this.findViewById(R.id.loading);
		this.allStartButton=(ImageButton)this.findViewById(R.id.transfer_allstart);
		this.allPasteButton=(ImageButton)this.findViewById(R.id.transfer_allpaste);
		this.cleanButton=(Button)this.findViewById(R.id.cleanButton);
		mAdapter=new LoadAdapter();
		this.progressListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		//全部开始
		allStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileDAO dao=new FileDAO(TransferredActivity.this);
				dao.setAllStart();
				dao.close();
				// Mirrors the database's setAllStart in memory so the rows redraw without
				// reloading.
				for(int i=0;i<loadFiles.size();i++){
					if(loadFiles.get(i).getState().equals("paste")){
						loadFiles.get(i).setState("ing");
					}
				}
				// With current at -1 no transfer runs, so a load broadcast is sent; otherwise the
				// running transfer is left alone.
				if(current==-1){
					sendLoad();
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		//全部暂停
		allPasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileDAO dao=new FileDAO(TransferredActivity.this);
				dao.setAllPaste();
				dao.close();
				for(int i=0;i<loadFiles.size();i++){
					if(loadFiles.get(i).getState().equals("ing")){
						loadFiles.get(i).setState("paste");
					}
				}
				// FTP.paste asks the running transfer to stop, and current is reset here without
				// waiting for a progress broadcast.
				if(current!=-1){
					FTP.paste=true;
					current=-1;
				}
				sendLoad();
				mAdapter.notifyDataSetChanged();
			}
		});
		//清空列表
		cleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops any running transfer, then empties both the list and the database.
				current=-1;
				FTP.paste=true;
				loadFiles.clear();
				FileDAO dao=new FileDAO(TransferredActivity.this);
				dao.dropFiles();
				dao.close();
				mAdapter.notifyDataSetChanged();
				sendLoad();
			}
		});
		// On the first resume after a "now" launch the queue is sent to the service; otherwise,
		// with no running transfer, "ing" rows are set to "paste" in the database and in memory.
		if("now".equals(start)){
			start="after";
			if(this.loadFiles.size()>0){
				this.sendLoad();
			}
		}else if(current==-1){
			FileDAO dao=new FileDAO(this);
			List<LoadFile> lfs=dao.getIngFiles();
			if(lfs.size()>0){
				dao.setAllPaste();
			}
			for(int i=0;i<loadFiles.size();i++){
				if(loadFiles.get(i).getState().equals("ing")){
					loadFiles.get(i).setState("paste");
				}
			}
			mAdapter.notifyDataSetChanged();
			dao.close();
		}
	}
	
	/**
	 * Only broadcasts; which row is loaded is decided by whatever receives this action.
	 */
	public void sendLoad(){
    	Intent intent_upload=new Intent("com.ralvono.jmyp.service.load");
        sendBroadcast(intent_upload);
	}
	
	/**
	 * Reads loadFiles directly, so each change to that list is followed by notifyDataSetChanged on
	 * the main thread.
	 */
	class LoadAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		public LoadAdapter()
        {
            if (inflater == null)
            	inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		@Override
		public int getCount() {
			return loadFiles.size();
		}
		@Override
		public Object getItem(int position) {
			return loadFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the position, not the LoadFile id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v=null;
			ViewHolder viewHolder;
			// A view with no tag is inflated anew; otherwise its ViewHolder is reused and every
			// field is set again below.
			if(convertView==null || convertView.getTag()==null){
				v = inflater.inflate(R.layout.loadingitem, null);	
				viewHolder = new ViewHolder(v);
				v.setTag(viewHolder);
			}else{
				v=convertView;
				viewHolder=(ViewHolder)convertView.getTag();
			}
			// Listeners are replaced on each bind so they capture this row's position.
			viewHolder.stateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the button's current action: "暂停" pauses the row as "paste"
					// and stops it through FTP.paste if it is current; any other tag resumes it as
					// "ing" and sends a load when no transfer runs.
					if("暂停".equals(v.getTag())){
						v.setTag("开始");
						v.setBackgroundResource(R.drawable.item_start);
						FileDAO ldao=new FileDAO(TransferredActivity.this);
						ldao.setState("paste", loadFiles.get(position).getId());
						ldao.close();
						loadFiles.get(position).setState("paste");
						if(loadFiles.get(position).getId()==current){
							FTP.paste=true;
							current=-1;
						}
					}else{
						v.setTag("暂停");
						v.setBackgroundResource(R.drawable.item_paste);
						FileDAO ldao=new FileDAO(TransferredActivity.this);
						ldao.setState("ing", loadFiles.get(position).getId());
						ldao.close();
						loadFiles.get(position).setState("ing");
						if(current==-1){
							System.out.println("重新下载："+position+":::"+current+loadFiles.get(position).getName());
							sendLoad();
						}
					}
				}
			});
			viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The running row is stopped before it is deleted from the database and the
					// list, after which a load broadcast is sent.
					if(loadFiles.get(position).getId()==current){
						FTP.paste=true;
						current=-1;
					}
					FileDAO ldao=new FileDAO(TransferredActivity.this);
					ldao.deleteFile(loadFiles.get(position).getId());
					ldao.close();
					loadFiles.remove(position);
					mAdapter.notifyDataSetChanged();
					sendLoad();
				}
			});
			// Any other type leaves whatever icon the reused view already had.
			if (loadFiles.get(position).getType().equals("上传")) {
				viewHolder.iconImageView.setBackgroundResource(R.drawable.icon_upload);
			} else if (loadFiles.get(position).getType().equals("下载")) {
				viewHolder.iconImageView.setBackgroundResource(R.drawable.icon_download);
			}
			
			// Percent to one decimal, for example progress 1536 of 4096 gives "37.5".
			// A row whose size is still 0 shows "0".
			String pg=loadFiles.get(position).getFileSize()==0 ? "0" : df.format(((double)loadFiles.get(position).getProgress()/(double)loadFiles.get(position).getFileSize())*100.0);
			viewHolder.progress.setText(pg+"%");
			viewHolder.progressBar.setMax((int)loadFiles.get(position).getFileSize());
			viewHolder.progressBar.setProgress((int)loadFiles.get(position).getProgress());
			
			// "ing" shows the pause drawable, "paste" the start drawable, and any other state is
			// drawn as finished at 100% with a delete button.
			if("ing".equals(((LoadFile) getItem(position)).getState())){
				viewHolder.stateButton.setTag("暂停");
				viewHolder.stateButton.setBackgroundResource(R.drawable.item_paste);
				viewHolder.stateButton.setVisibility(View.VISIBLE);
				viewHolder.cancelButton.setBackgroundResource(R.drawable.item_cancel);
			}else if("paste".equals(((LoadFile) getItem(position)).getState())){
				viewHolder.stateButton.setTag("开始");
				viewHolder.stateButton.setBackgroundResource(R.drawable.item_start);
				viewHolder.stateButton.setVisibility(View.VISIBLE);
				viewHolder.cancelButton.setBackgroundResource(R.drawable.item_cancel);
			}else{
				viewHolder.progress.setText("100%");
				viewHolder.progressBar.setMax(100);
				viewHolder.progressBar.setProgress(100);
				viewHolder.stateButton.setVisibility(View.GONE);
				viewHolder.cancelButton.setBackgroundResource(R.drawable.item_del);
			}
			viewHolder.fileName.setText(loadFiles.get(position).getName());
			// A row whose progress has reached its size hides the state button whatever its state;
			// for example size 0 and progress 0 does so.
			if(loadFiles.get(position).getProgress()>=loadFiles.get(position).getFileSize()){
				viewHolder.stateButton.setVisibility(View.GONE);		
			}
			return v;
		}
	}
	
	/**
	 * Throttles progress: the first broadcast starts progressThread, which applies the values,
	 * posts UPDATE_PROGRESS or LOAD_OVER, then sleeps one second before clearing updateProgress.
	 * Broadcasts arriving within that second still store size and progress on the row, but post
	 * only LOAD_OVER, and only when the row is complete, interrupting progressThread so its sleep
	 * ends early.
	 */
	public class LoadingProgressReceiver extends BroadcastReceiver{
		Thread progressThread=null;
		public void onReceive(Context context, final Intent intent) {
			if(!updateProgress){
				updateProgress=true;
				progressThread=new Thread(){
					public void run() {
						// Reads the "id", "fileSize" and "process" extras; any missing one
						// defaults to -1.
						int fid=intent.getIntExtra("id",-1);
						int fileSize=intent.getIntExtra("fileSize",-1);
						int progress=intent.getIntExtra("process",-1);
						// The rows are read and changed on the UI thread, where the list also changes.
						runOnUiThread(new Runnable() {
							public void run() {
								if(loadFiles.size()>0){
									for(int i=0;i<loadFiles.size();i++){									
										if(fid==loadFiles.get(i).getId()){
											loadFiles.get(i).setProgress(progress);
											loadFiles.get(i).setFileSize(fileSize);
											// A row is done when its size is at most its progress,
											// for example 4096 of 4096 posts LOAD_OVER.
											if(loadFiles.get(i).getFileSize()<=loadFiles.get(i).getProgress()){
												Message message = mHandler.obtainMessage();
												message.what = LOAD_OVER;
												message.arg1 = loadFiles.get(i).getId();
												message.obj = loadFiles.get(i).getType();
												message.sendToTarget(); 
											}else{
												Message message = mHandler.obtainMessage();
												message.what = UPDATE_PROGRESS;
												message.arg1 = loadFiles.get(i).getId();
												message.obj = loadFiles.get(i).getType();
												message.sendToTarget();
											}
											break;
										}
									}
								}
							}
						});
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}finally{
							// The flag is cleared whether the sleep finishes or is interrupted.
							updateProgress=false;
						}
					}
				};
				progressThread.start();
			}else{
				new Thread(){
					public void run() {
						int fid=intent.getIntExtra("id",-1);
						int fileSize=intent.getIntExtra("fileSize",-1);
						int progress=intent.getIntExtra("process",-1);
						runOnUiThread(new Runnable() {
							public void run() {
								if(loadFiles.size()>0){
									for(int i=0;i<loadFiles.size();i++){									
										if(fid==loadFiles.get(i).getId()){
											loadFiles.get(i).setProgress(progress);
											loadFiles.get(i).setFileSize(fileSize);
											if(loadFiles.get(i).getFileSize()<=loadFiles.get(i).getProgress()){
												// Ends the first thread's sleep so updateProgress
												// clears at once.
												progressThread.interrupt();
												Message message = mHandler.obtainMessage();
												message.what = LOAD_OVER;
												message.arg1 = loadFiles.get(i).getId();
												message.obj = loadFiles.get(i).getType();
												message.sendToTarget(); 
											}
											break;
										}
									}
								}
							}
						});
					}
				}.start();
			}
		}
	}
	
    public class RefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the rows from the database and redraws them.
			TransferredActivity.this.setView();
			mAdapter.notifyDataSetChanged();
		}
    	
    }
    
	/**
	 * Caches a row's child views and is kept as the row view's tag.
	 */
	class ViewHolder {
		TextView fileName,progress;
		ProgressBar progressBar;
		ImageView iconImageView;
		Button stateButton,cancelButton;
        public ViewHolder(View view){
        	fileName =(TextView)view.findViewById(R.id.fileName);
        	progress =(TextView)view.findViewById(R.id.progress);
        	progressBar =(ProgressBar)view.findViewById(R.id.prograssBar);
        	iconImageView=(ImageView)view.findViewById(R.id.icon);
        	stateButton=(Button)view.findViewById(R.id.state);
        	cancelButton=(Button)view.findViewById(R.id.cancel);
        }
	}
}
