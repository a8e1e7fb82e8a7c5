/*
 * Shows the root listing of the "我的文件" FTP space and turns the user's taps into downloads,
 * deletions, new folders and sorting. A background thread runs the shared runnable, which opens a
 * fresh FTP connection, fills cloudFiles and posts message 1 to mHandler; the handler then calls
 * init() on the main thread to build the adapter and the row listeners. Downloads walk folders
 * through AddFile, queue every file in FileDAO and open TransferredActivity. Deletion and folder
 * creation are sent as package-scoped broadcasts. A broadcast on the refresh action, received
 * while the fragment exists, runs the load again. The ftp field is shared: each background job
 * closes the previous connection and stores its own.
 */
package com.ralvono.jmyp.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.etaray.jmyp.R;
import com.ralvono.jmyp.adapter.MainFileAdapter;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.FTP;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.view.CloudFilesActivity;
import com.ralvono.jmyp.view.SelectLocalFileActivity;
import com.ralvono.jmyp.view.TipsDialog;
import com.ralvono.jmyp.view.TransferredActivity;
import com.ralvono.jmyp.view.VersionHistoryActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 *         功能：云文件夹界面
 */
@SuppressLint("ValidFragment")
public class CloudFragment extends Fragment {

    /**
     * 当前的云文件Listview
     */
    private ListView listView_Cloud = null;
    /**
     * 当前云文件目录
     */
    private String cloudMainPathString = "";

    /**
     * Stays null until the first load finishes and init() runs. Its itemChecked flags and count
     * hold the selection, and the code here reads itemChecked.get(i) together with
     * cloudFiles.get(i), so the two lists are treated as parallel by index.
     */
    MainFileAdapter mainFileAdapter;

    /**
     * Comes from getInstance or from the onCreate fallback. It is used for every dialog, intent,
     * toast and receiver registration, so the receiver is unregistered in onDestroy from the same
     * context it was registered on.
     */
    Context context;

    /**
     * A Fragment is normally built with no arguments, so the Context is handed in here. One that
     * the system restores through the bare constructor takes its activity in onCreate.
     */
    public static CloudFragment getInstance(Context ctx) {
        CloudFragment fileViewFragment = new CloudFragment();
        // Because this is set before onCreate runs, the null check there keeps this context
        // instead of replacing it with the activity.
        fileViewFragment.context = ctx;
        return fileViewFragment;
    }

    /**
     * “我的文件”的FTPFile列表
     */
    List<FTPFile> cloudFiles;

    /**
     * FTP线程
     */
    private Thread mThread;
    /**
     * FTP
     */
    private FTP ftp;
    /**
     * 当前FTP线程是否开启线程锁
     */
    private Boolean isRunningBoolean = false;

    /**
     * 当前主界面布局
     */
    private View view;

    /**
     * 广播接收器
     */
    RefreshBroadcastReceiver refreshBroadcastReceiver;

    /**
     * True only between registering the receiver in onCreate and unregistering it in onDestroy, so
     * the receiver is unregistered only once.
     */
    Boolean broadRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Instances restored through the bare constructor have no context yet, so the hosting
        // activity is used.
        if (context == null) {
            context = getActivity();
        }

        // Registered for the whole fragment lifetime, not only while it is visible, so a refresh
        // broadcast reloads the list even when the screen is in the background.
        refreshBroadcastReceiver = new RefreshBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.ralvono.jmyp.cloud.refresh");
        broadRunning = true;
        context.registerReceiver(refreshBroadcastReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field. When the view is created again, the same layout,
        // listeners and list are reused, and the first load is not started a second time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_cloud, container, false);

            listView_Cloud = (ListView) view.findViewById(R.id.cloudFile_listview);

            // 获取按钮
            transferredButton = (ImageButton) view.findViewById(R.id.main_load);// 传输按钮
            uploadImageButton = (ImageButton) view.findViewById(R.id.main_upload);// 上传按钮
            mainMoreImageButton = (ImageButton) view.findViewById(R.id.main_more);// 左下角更多按钮
            downloadButton = (ImageButton) view.findViewById(R.id.main_download);// 下载按钮

            // 传输按钮点击事件
            transferredButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes "after" to TransferredActivity, whereas both download paths pass
                    // "now" once they have queued files.
                    Intent intent = new Intent(context, TransferredActivity.class);
                    intent.putExtra("start", "after");
                    startActivity(intent);
                }
            });

            // 上传按钮点击事件
            uploadImageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SelectLocalFileActivity.class);
                    // The upload picker targets the "我的文件" space with an empty cloud path, which
                    // is the same root that this fragment lists.
                    intent.putExtra("title", "我的文件");
                    intent.putExtra("cloudPath", "");
                    startActivity(intent);
                }
            });

            // 左下角更多按钮点击事件
            mainMoreImageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 点击后若“更多”弹窗已经出现，则取消弹窗
                    if (popupwindow != null && popupwindow.isShowing()) {
                        popupwindow.dismiss();
                        popupwindow = null;
                    } else {// 否则，出现“更多按钮”弹窗
                        // initmPopupWindowView builds a new PopupWindow around customView each
                        // time and already shows it at the bottom right of the list.
                        initmPopupWindowView();
                        popupwindow.showAsDropDown(v, 0, 5);
                    }
                }
            });

            downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 检查是否已经设置密钥
                    if (FileOperation.isKey("我的文件") == false) {
                        new AlertDialog.Builder(context).setTitle("警告").setMessage("请先设置密钥！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {

                            }
                        }).show();
                    } else if (mainFileAdapter == null || mainFileAdapter.count <= 0) {
                        Toast.makeText(context, "请选择文件", Toast.LENGTH_SHORT).show();
                    } else {
                        // On an I/O failure this dialog is closed in the catch blocks. Otherwise
                        // it stays up until onStop calls CloseProgressDialog.
                        TipsDialog.StartProgressDialog(context, "提示", "正在发送请求，请稍后");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Every background job here (the list load and both downloads)
                                // closes the previous connection before storing its own, so the
                                // ftp field always holds the most recently started one.
                                if (ftp != null) {
                                    try {
                                        ftp.closeConnect();
                                    } catch (IOException e) {
                                        // A failure to close the old connection only closes the
                                        // dialog. The thread still goes on to open a new
                                        // connection.
                                        TipsDialog.CloseProgressDialog();
                                        e.printStackTrace();
                                    }
                                }
                                ftp = new FTP(User.userName, User.password, "我的文件", context);
                                try {
                                    ftp.openConnect();
                                    FileDAO fileDAO = new FileDAO(context);
                                    // Walks the checked flags by index and takes the FTPFile at
                                    // the same index in cloudFiles. Each checked entry is queued
                                    // and then unchecked.
                                    for (int i = 0; i < mainFileAdapter.itemChecked.size(); i++) {
                                        if (mainFileAdapter.itemChecked.get(i)) {
                                            // Root entries get the path "/". A checked folder
                                            // "photos" makes AddFile list "/photos/" and queue its
                                            // files with the path "/photos/".
                                            AddFile(ftp, fileDAO, cloudFiles.get(i), "/");
                                            mainFileAdapter.itemChecked.set(i, false);
                                        }
                                    }
                                    // The cleared checkboxes have to be redrawn on the main
                                    // thread. Message 3 makes mHandler call notifyDataSetChanged
                                    // there.
                                    mHandler.obtainMessage(3, "刷新listview").sendToTarget();
                                    Intent sIntent = new Intent(context, TransferredActivity.class);
                                    sIntent.putExtra("start", "now");
                                    startActivity(sIntent);
                                    // The DAO is closed only on the success path, after every
                                    // checked entry has been queued.
                                    fileDAO.close();
                                } catch (IOException e) {
                                    TipsDialog.CloseProgressDialog();
                                    // The handler ignores the text of any message other than code
                                    // 1. Code 2 ends in the generic "网络连接失败！" toast.
                                    mHandler.obtainMessage(2, "网络有问题").sendToTarget();
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            });

            // Clears the load guard before starting the first listing, which runs on its own
            // thread and reaches init() through message 1.
            isRunningBoolean = false;
            mThread = new Thread(runnable);
            mThread.start();
        }
        // 弹窗界面
        customView = inflater.inflate(R.layout.popupwindow_menu, null);

        // A reused view can still be attached to its old container. The framework throws
        // IllegalStateException when a view that already has a parent is added again, so it is
        // detached first.
        ViewGroup viewg = (ViewGroup) view.getParent();
        if (viewg != null) {
            viewg.removeView(view);
        }
        return view;
    }

    /**
     * 将文件加入下载列表，目录则递归加入其中的文件
     */
    public void AddFile(FTP ftp, FileDAO fd, FTPFile file, String path) {
        // Recursion works on paths that end in "/": a folder's path is the parent path plus its
        // name plus "/". Starting from "/" with folder "a" that holds subfolder "b", the files of
        // b are queued with the path "/a/b/".
        if (file.isDirectory()) {
            String currentPath = path + file.getName() + "/";
            List<FTPFile> flist;
            try {
                // If listing fails, the error is reported and this call returns normally. The
                // caller keeps going through its other entries and still opens the transfer
                // screen.
                flist = ftp.listFiles(currentPath);
                // A null listing is treated like an empty folder, and nothing under it is queued.
                if (flist != null) {
                    for (int i = 0; i < flist.size(); i++) {
                        AddFile(ftp, fd, flist.get(i), currentPath);
                    }
                }
            } catch (IOException e) {
                mHandler.obtainMessage(2, "网络有问题").sendToTarget();
                TipsDialog.CloseProgressDialog();
                e.printStackTrace();
            }
        } else {
            // Only plain files become download records. Each one points at the remote path built
            // so far and at the local folder <SD path>/<userName>/Download, whatever its depth on
            // the server.
            fd.AddFile(file.getName(), FileOperation.getSDPath() + "/" + User.userName + "/Download", "下载", "我的文件", path, "/");
        }
    }

    /**
     * Closes any progress dialog that this screen left open, for example the one from the bulk
     * download, when the fragment stops.
     */
    @Override
    public void onStop() {
        TipsDialog.CloseProgressDialog();
        super.onStop();
    }

    /**
     * 初始化界面视图
     */
    public void init() {
        // Runs on the main thread after each successful load. A new adapter is built every time,
        // so any checked rows and the count start fresh after a reload. cloudMainPathString is
        // never reassigned here, so the adapter always gets an empty path.
        mainFileAdapter = new MainFileAdapter(context, cloudFiles, User.sh, "我的文件", cloudMainPathString);
        listView_Cloud.setAdapter(mainFileAdapter);
        /**
         * 监听文件夹的点击事件
         */
        listView_Cloud.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Folder navigation only happens while no row is checked. With a selection
                    // active, a tap never opens a folder.
                    if (mainFileAdapter.count == 0) {
                        FTPFile file = cloudFiles.get(position);
                        if (file.isDirectory()) {
                            Intent intent = new Intent(context, CloudFilesActivity.class);
                            intent.putExtra("title", "我的文件");
                            // The child path is the current path plus the name plus "/". With the
                            // empty root path and folder "docs", CloudFilesActivity gets "docs/".
                            intent.putExtra("currentPath", cloudMainPathString + file.getName() + "/");
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 文件夹长按事件，出现删除和下载选项
        listView_Cloud.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // 如果弹窗已存在，则关闭
                if (mPw != null && mPw.isShowing()) {
                    mPw.dismiss();
                    mPw = null;
                } else {
                    /**
                     * 动态加载视图
                     */
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View prView = inflater.inflate(R.layout.popupwindow_download_button, null);
                    prView.getBackground().setAlpha(100);//0~255透明度值，0为完全透明，255为不透明

                    // 创建一个PopuWidow对象
                    mPw = new PopupWindow(prView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                    // 使其聚集
                    mPw.setFocusable(true);

                    // 设置背景
                    mPw.setBackgroundDrawable(new BitmapDrawable());

                    // location[1] is the row's top edge on screen. When it lies less than 400
                    // pixels short of User.sh, the menu goes above the row: with User.sh 1920 and
                    // a top of 1600, the gap is 320, so it shows at y = 1600 - row height - 4.
                    // Otherwise it drops down below the row.
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    if (User.sh - location[1] < 400) {
                        mPw.showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1] - view.getHeight() - 4);
                    } else {
                        mPw.showAsDropDown(view);
                    }
                    mPw.setOutsideTouchable(true);

                    // 删除按钮
                    TextView deleteButton = (TextView) prView.findViewById(R.id.main_fileitem_delete);
                    // 下载按钮
                    TextView downloadButton = (TextView) prView.findViewById(R.id.main_fileitem_download);
                    // 版本按钮
                    TextView versionButton = (TextView) prView.findViewById(R.id.main_fileitem_version);// 版本按钮

                    // The version entry is hidden for folders. Its own click handler checks the
                    // same condition again.
                    if (cloudFiles.get(position).isDirectory()) {
                        versionButton.setVisibility(View.GONE);
                    } else {
                        versionButton.setVisibility(View.VISIBLE);
                    }
                    // 删除按钮点击事件
                    deleteButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 检查是否已经设置密钥
                            if (FileOperation.isKey("我的文件") == false) {
                                new AlertDialog.Builder(context).setMessage("请先设置密钥！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int i) {

                                    }
                                }).show();
                            } else {
                                // The protected folder is matched by exact name. The method
                                // returns before any broadcast, after closing the menu and showing
                                // the alert.
                                if ("我的自动备份文件夹".equals(cloudFiles.get(position).getName())) {// 不能删除自动文件
                                    mPw.dismiss();
                                    TipsDialog.OkAlert(context, "警告", "该文件夹是自动备份文件夹，不能被删除！");
                                    return;
                                }
                                // The same delete broadcast as the bulk delete, but carrying just
                                // the one long-pressed name.
                                ArrayList<String> fileName = new ArrayList<String>();
                                fileName.add(cloudFiles.get(position).getName());
                                // 开启删除服务
                                Intent intent = new Intent("com.ralvono.jmyp.service.delete");
                                // Setting the package limits delivery to receivers inside this
                                // application.
                                intent.setPackage(context.getPackageName());
                                intent.putStringArrayListExtra("filenames", fileName);
                                intent.putExtra("title", "我的文件");
                                intent.putExtra("currentPath", cloudMainPathString);
                                context.sendBroadcast(intent);
                                TipsDialog.StartProgressDialog(context, "删除", "正在删除文件，请稍等！");
                            }
                            // Runs for both the missing-key branch and a sent request. The
                            // protected-folder branch has already dismissed and returned.
                            mPw.dismiss();
                        }
                    });

                    // 下载按钮点击事件
                    downloadButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 检查是否已经设置密钥
                            if (FileOperation.isKey("我的文件") == false) {
                                new AlertDialog.Builder(context).setTitle("警告").setMessage("请先设置密钥！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int i) {

                                    }
                                }).show();
                            } else {
                                // 后台将该项加入下载列表
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ftp != null) {
                                            try {
                                                ftp.closeConnect();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        ftp = new FTP(User.userName, User.password, "我的文件", context);
                                        try {
                                            ftp.openConnect();
                                            FileDAO fileDAO = new FileDAO(context);
                                            // Starts from an empty path, not the "/" that the bulk
                                            // download uses. A root file is queued with the path
                                            // "", and a folder "docs" is listed as "docs/", with
                                            // its files queued under "docs/".
                                            AddFile(ftp, fileDAO, cloudFiles.get(position), "");
                                            fileDAO.close();
                                            Intent sIntent = new Intent(context, TransferredActivity.class);
                                            sIntent.putExtra("start", "now");
                                            // The transfer screen opens only after queueing
                                            // succeeded. An I/O failure only shows the network
                                            // toast, because no progress dialog was opened on this
                                            // path.
                                            startActivity(sIntent);
                                        } catch (IOException e) {
                                            mHandler.obtainMessage(2, "网络有问题").sendToTarget();
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                            mPw.dismiss();
                        }
                    });
                    versionButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (cloudFiles.get(position).isDirectory()) {
                                Toast.makeText(context, "文件夹没有历史版本!", Toast.LENGTH_SHORT).show();
                            } else {
                                // 开启版本界面
                                Intent intent = new Intent(context, VersionHistoryActivity.class);
                                intent.putExtra("title", "我的文件");
                                intent.putExtra("name", cloudFiles.get(position).getName());
                                // This list is always the root, so the version screen always gets
                                // the path "/".
                                intent.putExtra("path", "/");
                                startActivity(intent);
                            }
                            mPw.dismiss();
                        }
                    });
                }
                // The long press is consumed, so the row's item click does not follow.
                return true;
            }
        });
    }

    /********************************************
     * 下面是更多弹窗功能
     ********************************************/
    /**
     * 上传按钮
     */
    private ImageButton uploadImageButton;
    /**
     * 一键下载按钮
     */
    private ImageButton downloadButton;
    /**
     * 传输按钮
     */
    private ImageButton transferredButton;
    /**
     * 更多按钮
     */
    private ImageButton mainMoreImageButton;

    /**
     * The "more" menu. It is set to null every time it is dismissed, and each handler checks both
     * null and isShowing before acting.
     */
    private PopupWindow popupwindow;

    /**
     * The long-press row menu. A second long press while it is showing only closes it.
     */
    private PopupWindow mPw;

    /**
     * 更多按钮弹窗view
     */
    View customView;

    /**
     * PopupWindow 初始化，并实现点击事件
     */
    public void initmPopupWindowView() {
        // customView is inflated in onCreateView and reused here. Every call wraps it in a new
        // PopupWindow and attaches all the listeners again.
        customView.getBackground().setAlpha(100);//0~255透明度值，0为完全透明，255为不透明
        // 创建PopupWindow实例
        popupwindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 设置允许在外点击消失
        popupwindow.setOutsideTouchable(true);
        popupwindow.update();
        // 使其聚集
        popupwindow.setFocusable(true);
        customView.setFocusable(true);
        customView.setFocusableInTouchMode(true);
        // 显示PopupWindow，其中：
        // 第一个参数是父控件
        // 第2第3个参数是相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupwindow.showAtLocation(listView_Cloud, Gravity.BOTTOM | Gravity.RIGHT, 0, mainMoreImageButton.getHeight() + 5);
        // 触摸监听事件
        customView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that reaches the menu's root view closes the menu. Returning false
                // leaves the event unconsumed.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });
        // 返回按钮监听
        customView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back closes the menu and consumes the key. Any other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupwindow.dismiss();
                    popupwindow = null;
                    return true;
                }
                return false;
            }
        });

        TextView sortByNameTextView = (TextView) customView.findViewById(R.id.sort_name);
        Button sortByTimeButton = (Button) customView.findViewById(R.id.sort_time);
        Button sortBySizeButton = (Button) customView.findViewById(R.id.sort_size);
        TextView refreshButton = (TextView) customView.findViewById(R.id.refresh);
        Button newFoldButton = (Button) customView.findViewById(R.id.newfold);
        TextView deleteButton = (TextView) customView.findViewById(R.id.delete);
        TextView allCheckedButton = (TextView) customView.findViewById(R.id.allchecked);

        // 全选按钮点击监听事件
        allCheckedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAllCheckedBoolean is a field, so the toggle state outlives a single menu. The
                // button label is switched to match it.
                if (isAllCheckedBoolean == false) {
                    isAllCheckedBoolean = true;
                    ((TextView) v).setText("全不选");
                    // The count is rebuilt from zero so that rows checked before select-all are
                    // not counted twice. With 5 rows it ends at 5, and deselecting sets it back to
                    // 0.
                    mainFileAdapter.count = 0;
                    for (int i = 0; i < mainFileAdapter.itemChecked.size(); i++) {
                        mainFileAdapter.itemChecked.set(i, true);
                        mainFileAdapter.count++;
                    }
                    mainFileAdapter.notifyDataSetChanged();
                } else {
                    isAllCheckedBoolean = false;
                    ((TextView) v).setText("全选");
                    mainFileAdapter.count = 0;
                    for (int i = 0; i < mainFileAdapter.itemChecked.size(); i++) {
                        mainFileAdapter.itemChecked.set(i, false);
                    }
                    mainFileAdapter.notifyDataSetChanged();
                }
            }
        });

        // 删除按钮点击监听事件
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 检查是否已经设置密钥
                if (FileOperation.isKey("我的文件") == false) {
                    new AlertDialog.Builder(context).setTitle("警告").setMessage("请先设置密钥！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {

                        }
                    }).show();
                } else {
                    // Nothing is sent unless a row is checked.
                    if (mainFileAdapter != null && mainFileAdapter.count > 0) {
                        ArrayList<String> dfiles = new ArrayList<String>();
                        for (int i = 0; i < mainFileAdapter.itemChecked.size(); i++) {
                            if (mainFileAdapter.itemChecked.get(i)) {
                                // The protected folder is dropped from the list with an alert.
                                // Every other checked name is collected for the one delete
                                // broadcast.
                                if ("我的自动备份文件夹".equals(cloudFiles.get(i).getName())) {
                                    TipsDialog.OkAlert(context, "警告", "自动备份文件夹不能被删除！");
                                } else {
                                    dfiles.add(cloudFiles.get(i).getName());
                                }
                            }
                        }
                        // 开启删除服务
                        Intent intent = new Intent("com.ralvono.jmyp.service.delete");
                        intent.setPackage(context.getPackageName());
                        intent.putStringArrayListExtra("filenames", dfiles);
                        intent.putExtra("title", "我的文件");
                        intent.putExtra("currentPath", cloudMainPathString);
                        context.sendBroadcast(intent);
                        TipsDialog.StartProgressDialog(context, "删除", "正在删除文件，请稍等！");
                    } else {
                        Toast.makeText(context, "请选择文件", Toast.LENGTH_SHORT).show();
                    }
                    // The menu is closed only when a key is set. When the key alert is shown
                    // instead, the menu stays open.
                    if (popupwindow != null && popupwindow.isShowing()) {
                        popupwindow.dismiss();
                        popupwindow = null;
                    }
                }
            }
        });

        // 新建文件夹事件
        newFoldButton.setOnClickListener(new OnClickListener() {
            // Kept in the listener so that the dialog's positive button reads the EditText
            // inflated by the latest click.
            EditText et;

            @Override
            public void onClick(View v) {
                LayoutInflater inflaterDl = LayoutInflater.from(context);
                View myRenameView = inflaterDl.inflate(R.layout.rename_view, null);
                et = (EditText) myRenameView.findViewById(R.id.rename);
                et.setText("新建文件夹");
                // Puts the cursor after the default name so the user can edit it at the end.
                et.setSelection(et.getText().length());
                new AlertDialog.Builder(context).setTitle("新建文件夹")
                        .setView(myRenameView)
                        .setPositiveButton("新建文件夹", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // 开启新建文件夹服务
                                Intent intent = new Intent("com.ralvono.jmyp.service.newfolder");
                                intent.setPackage(context.getPackageName());
                                // The name is sent exactly as typed, and nothing is checked here
                                // before sending.
                                intent.putExtra("foldername", et.getText().toString());
                                intent.putExtra("currentPath", cloudMainPathString);
                                intent.putExtra("title", "我的文件");
                                context.sendBroadcast(intent);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                // The menu closes as soon as the dialog is shown, not when the dialog ends.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
            }
        });

        // 刷新按钮点击事件监听
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查“更多”弹窗是否显示，若已经显示，则撤销弹窗
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                    // 重新加载文件列表
                    mThread = new Thread(runnable);
                    mThread.start();
                }
            }
        });

        sortByNameTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查“更多”弹窗是否显示，若已经显示，则撤销弹窗
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                    // Sorts cloudFiles in place, and the click handlers look files up in it by
                    // position. Before the first load mainFileAdapter is null, so the
                    // NullPointerException from notifyDataSetChanged is caught and shown as
                    // "目录为空！".
                    orderByName();
                    try {
                        mainFileAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(context, "目录为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(context, "已按名称排序", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sortBySizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                    orderByLength();
                    try {
                        mainFileAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(context, "目录为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(context, "已按大小排序", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sortByTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                    // Only the time sort writes User.SORT. Sorting by name or size leaves its
                    // value as it was.
                    User.SORT = "time";
                    orderByDate();
                    try {
                        mainFileAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Toast.makeText(context, "目录为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(context, "已按时间排序", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 判断是否全选的boolean
    Boolean isAllCheckedBoolean = false;

    /**
     * FTP线程，初始化获取“我的文件”目录的所有文件的FTPFile信息
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isRunningBoolean == false) {//如果当前线程没有请求线程锁，则开始线程，并锁住线程
                // A run that finds the flag already set does nothing. The finally block clears it
                // after both success and an I/O failure, so the next refresh can load again.
                isRunningBoolean = true;
                if (ftp != null) {
                    try {
                        ftp.closeConnect();
                    } catch (IOException e) {
                        TipsDialog.CloseProgressDialog();
                        e.printStackTrace();
                    }
                }
                ftp = new FTP(User.userName, User.password, "我的文件", context);
                try {
                    ftp.openConnect();
                    cloudFiles = new ArrayList<FTPFile>();
                    // The listing of the space root replaces the list that the adapter and every
                    // position lookup read from.
                    cloudFiles = ftp.listFiles("");
                    // The handler checks this exact text before it calls init().
                    mHandler.obtainMessage(1, "加载文件列表").sendToTarget();
                } catch (IOException e) {
                    mHandler.obtainMessage(2, "网络有问题").sendToTarget();
                    e.printStackTrace();
                } finally {
                    isRunningBoolean = false;//释放线程锁
                }
            }
        }
    };


    /**
     * 按文件大小给FTPFile列表排序，用于获取FTP信息后的显示
     */
    @SuppressWarnings("unchecked")
    private void orderByLength() {
        try {
            if (cloudFiles != null && cloudFiles.size() > 1) {
                Collections.sort(cloudFiles, new Comparator() {
                    public int compare(Object arg0, Object arg1) {
                        // Sorts by ascending size, with the difference reduced to -1, 0 or 1. For
                        // sizes 300 and 120 the difference is 180, so the result is 1 and the
                        // 120-byte file comes first.
                        long ltemp = (((FTPFile) arg0).getSize()) - (((FTPFile) arg1).getSize());
                        return (ltemp > 0) ? 1 : ((ltemp == 0) ? 0 : -1);
                    }

                    public boolean equals(Object obj) {
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按名称给FTPFile列表排序（文件夹在前），用于获取FTP信息后的显示
     */
    @SuppressWarnings("unchecked")
    private void orderByName() {
        try {
            if (cloudFiles != null && cloudFiles.size() > 1) {
                Collections.sort(cloudFiles, new Comparator() {
                    public int compare(Object arg0, Object arg1) {
                        FTPFile temp0 = (FTPFile) arg0;
                        FTPFile temp1 = (FTPFile) arg1;
                        // Folders come before files. Within each group, names are compared with
                        // String.compareTo, which is case-sensitive, so "B" sorts before "a".
                        if (temp0.isDirectory() && temp1.isFile()) {
                            return -1;
                        } else {
                            if (temp0.isFile() && temp1.isDirectory()) {
                                return 1;
                            } else {
                                return temp0.getName().compareTo(temp1.getName());
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按修改时间给FTPFile列表排序，用于获取FTP信息后的显示
     */
    @SuppressWarnings("unchecked")
    private void orderByDate() {
        try {
            if (cloudFiles != null && cloudFiles.size() > 1) {
                Collections.sort(cloudFiles, new Comparator() {
                    public int compare(Object arg0, Object arg1) {
                        Calendar nowtimeFile = ((FTPFile) arg0).getTimestamp();
                        Calendar nowtimeMain = ((FTPFile) arg1).getTimestamp();
                        // Sorts by ascending modification time, oldest first, with the millisecond
                        // difference reduced to -1, 0 or 1.
                        Long ltemp = nowtimeFile.getTimeInMillis() - nowtimeMain.getTimeInMillis();
                        return (ltemp > 0) ? 1 : ((ltemp == 0) ? 0 : -1);
                    }

                    public boolean equals(Object obj) {
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created when the fragment is constructed on the main thread, so handleMessage runs there.
     * This is how background threads reach the views. Code 1 rebuilds the list, code 3 redraws it,
     * and every other code shows the network failure toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.obj.equals("加载文件列表")) {// 初始化我的文件界面
                    init();
                }
            } else {
                if (msg.what == 3) {
                    // Code 3 is only sent by the bulk download, which runs only when the adapter
                    // is non-null, so the adapter exists here.
                    mainFileAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "网络连接失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag makes sure unregister runs only when the receiver is still registered.
        if (broadRunning) {
            broadRunning = false;
            context.unregisterReceiver(refreshBroadcastReceiver);
        }
    }

    /**
     * 广播接收器
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every refresh broadcast starts a new load. One that overlaps a running load ends at
            // once through the shared flag.
            Thread nThread = new Thread(runnable);
            nThread.start();
            // This redraw runs before the new listing arrives. The fresh data appears when message
            // 1 reaches the handler and init() builds a new adapter.
            if (mainFileAdapter != null) {
                mainFileAdapter.notifyDataSetChanged();
            }
        }
    }
}
