/*
 * Runs the app's cloud file work on background threads inside a Service: each operation arrives as
 * an app-internal broadcast, and one of nine receivers turns it into a worker thread that talks to
 * the server through FTP. The transfer queue is read from FileDAO one row at a time by load(),
 * which hands each row to upload or download; these record the outcome as the row state over or
 * paste. Workers never touch the UI directly; they post coded messages to mHandler, which shows
 * toasts, closes or updates the TipsDialog progress dialog and shows the contact backup and
 * restore result dialogs. Boolean busy flags make a request that arrives while the same job runs
 * get skipped or answered with a busy toast. contactnum carries the contact count from the
 * receivers to the handler's result dialog, and refresh broadcasts tell list screens to reload
 * after changes.
 */
package com.ralvono.jmyp.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralvono.jmyp.contact.Contactor;
import com.ralvono.jmyp.contact.ReadThread;
import com.ralvono.jmyp.contact.WriteThread;
import com.ralvono.jmyp.dao.FileDAO;
import com.ralvono.jmyp.ftp.FTP;
import com.ralvono.jmyp.ftp.Head;
import com.ralvono.jmyp.ftp.Result;
import com.ralvono.jmyp.ftp.User;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.tools.LoadFile;
import com.ralvono.jmyp.view.TipsDialog;
import com.ralvono.jmyp.view.TransferredActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Started service with no binding; its lifetime bounds the receivers registered in onCreate and
 * removed in onDestroy.
 */
public class ThreadService extends Service {
	ImportBroadcastReceiver importBroadcastReceiver;
	NotificationManager notiManager;
	LoadFileBroadcastReceiver loadFileBroadcastReceiver;
	DeleteFileBroadcastReceiver deleteFileBroadcastReceiver;
	LocalDeleteBroadcastReceiver localDeleteBroadcastReceiver;
	RenameBroadcastReceiver renameBroadcastReceiver;
	LoadContactReceiver loadContactReceiver;
	UpdateContactReceiver updateContactReceiver;
	NewFolderBroadcastReceiver newFolderBroadcastReceiver;
	SuccessRecoverBroadcastReceiver successRecoverBroadcastReceiver;
	/**
	 * Busy flags, one per exclusive job: set when the job starts, cleared when it ends, and read
	 * by the next request of that kind to decide whether to run.
	 */
	Boolean IsLoadRunning = false;
	Boolean IsDeleteRunning = false;
	Boolean IsLocalRunning = false;
	Boolean IsImportRunning = false;
	Context serviceContext = this;
	/**
	 * Filled by downloadContact with the device's current contact list before a restore; it stays
	 * null until then, and a null result stops the restore.
	 */
	public static Vector<Contactor> localcontactors = null;
	/**
	 * Count shown in the backup or restore success dialog; written by LoadContactReceiver and
	 * SuccessRecoverBroadcastReceiver, and reset to 0 by mHandler after any contact result
	 * message.
	 */
	int contactnum = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("threadservice", "进入服务");
		// Each receiver listens for one app-specific action; every receiver registered here must
		// also be removed in unRegister.
		loadFileBroadcastReceiver = new LoadFileBroadcastReceiver();
		IntentFilter filter = new IntentFilter(
				"com.ralvono.jmyp.service.load");
		registerAppReceiver(loadFileBroadcastReceiver, filter);

		deleteFileBroadcastReceiver = new DeleteFileBroadcastReceiver();
		IntentFilter deleteFilter = new IntentFilter(
				"com.ralvono.jmyp.service.delete");
		registerAppReceiver(deleteFileBroadcastReceiver, deleteFilter);

		localDeleteBroadcastReceiver = new LocalDeleteBroadcastReceiver();
		IntentFilter ldelFilter = new IntentFilter(
				"com.ralvono.jmyp.service.localdel");
		registerAppReceiver(localDeleteBroadcastReceiver, ldelFilter);

		importBroadcastReceiver = new ImportBroadcastReceiver();
		IntentFilter importFilter = new IntentFilter(
				"com.ralvono.jmyp.service.importkey");
		registerAppReceiver(importBroadcastReceiver, importFilter);

		renameBroadcastReceiver = new RenameBroadcastReceiver();
		IntentFilter renameFilter = new IntentFilter(
				"com.ralvono.jmyp.service.rename");
		registerAppReceiver(renameBroadcastReceiver, renameFilter);

		newFolderBroadcastReceiver = new NewFolderBroadcastReceiver();
		IntentFilter newFolderFilter = new IntentFilter(
				"com.ralvono.jmyp.service.newfolder");
		registerAppReceiver(newFolderBroadcastReceiver, newFolderFilter);

		loadContactReceiver = new LoadContactReceiver();
		IntentFilter loadContactFilter = new IntentFilter(
				"com.ralvono.jmyp.service.contact");
		registerAppReceiver(loadContactReceiver, loadContactFilter);

		successRecoverBroadcastReceiver = new SuccessRecoverBroadcastReceiver();
		IntentFilter successFilter = new IntentFilter(
				"com.ralvono.jmyp.service.recoversuccess");
		registerAppReceiver(successRecoverBroadcastReceiver, successFilter);
		
		updateContactReceiver = new UpdateContactReceiver();
		IntentFilter updctFilter = new IntentFilter(
				"com.ralvono.jmyp.service.updatecontact");
		registerAppReceiver(updateContactReceiver,updctFilter);
		
	}

	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
		// are not delivered to it; older releases use the two-argument form without the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding interface is offered; work reaches this service through the broadcasts
		// registered in onCreate.
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no broadcast reaches a destroyed service; a progress
		// dialog left open by an unfinished job is closed too.
		unRegister();
		TipsDialog.CloseProgressDialog();
		super.onDestroy();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * this must run once, after onCreate, and list the same nine receivers.
	 */
	public void unRegister() {
		unregisterReceiver(loadFileBroadcastReceiver);
		unregisterReceiver(deleteFileBroadcastReceiver);
		unregisterReceiver(localDeleteBroadcastReceiver);
		unregisterReceiver(importBroadcastReceiver);
		unregisterReceiver(renameBroadcastReceiver);
		unregisterReceiver(loadContactReceiver);
		unregisterReceiver(successRecoverBroadcastReceiver);
		unregisterReceiver(updateContactReceiver);
		unregisterReceiver(newFolderBroadcastReceiver);
	}

	public void load() {
		// Set on the caller's thread before the worker starts, so a load broadcast arriving right
		// after sees the loop as already running.
		IsLoadRunning = true;
		new Thread() {
			public void run() {
				// The queue is re-read on every pass, so rows added while the loop runs are picked
				// up without another broadcast; only the first row returned is handled per pass.
				while (true) {
					FileDAO fileDAO = new FileDAO(ThreadService.this);
					List<LoadFile> loadFiles = fileDAO.getIngFiles();
					fileDAO.close();
					int i = loadFiles.size();

					if (i > 0) {
						// The failure handlers in upload and download skip their toast while
						// FTP.paste is true, so it is cleared before each row to stop an earlier
						// row's value from hiding this row's failure.
						FTP.paste = false;
						String localPath = loadFiles.get(0).getLocalpath();
						String title = loadFiles.get(0).getTitle().trim();
						int id = loadFiles.get(0).getId();
						String cloudPath = loadFiles.get(0).getCloudpath();
						String type = loadFiles.get(0).getType();
						String name = loadFiles.get(0).getName();
						String cloudroot = loadFiles.get(0).getCloudroot();
						// Marks the row in progress for the transfer screen; mHandler resets it to
						// -1 after an upload failure.
						TransferredActivity.current = id;
						try {
							// The ints returned by upload and download are not used here; their
							// outcome reaches the database and mHandler instead.
							if ("上传".equals(type)) {
								upload(id, localPath, cloudPath, title, name);
							} else if ("下载".equals(type)) {
								download(id, name, title, cloudPath, cloudroot);
							} else {
								// Any other type shows the unknown-transfer toast, message 4 with
								// obj 1.
								mHandler.obtainMessage(4, 1).sendToTarget();
								// The row is paused, so the loop moves on to the next one.
								fileDAO = new FileDAO(ThreadService.this);
								fileDAO.setState("paste", id);
								fileDAO.close();
							}

						} catch (Exception e) {
							// An exception escaping upload or download is only logged, and the
							// loop queries the queue again.
							e.printStackTrace();
						}

					} else {
						// Empty queue: both cloud views are refreshed, then the flag is cleared
						// before exiting so the next load broadcast starts a new loop.
						Intent refreshIntent = new Intent(
								"com.ralvono.jmyp.cloud.refresh");
						Intent refreshActivityIntent = new Intent(
								"com.ralvono.jmyp.cloudactivity.refresh");
						sendBroadcast(refreshActivityIntent);
						sendBroadcast(refreshIntent);
						IsLoadRunning = false;
						break;
					}
				}
			}
		}.start();

	}

	private class LoadFileBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast while the loop runs is dropped; the running loop finds the new rows on
			// its next query.
			if (!IsLoadRunning) {
				load();
			}
		}
	}

	private class DeleteFileBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			new Thread() {
				public void run() {
					// The busy check runs inside the new thread; a request arriving while a delete
					// runs gets the busy toast, message 4 with obj 3.
					if (!IsDeleteRunning) {
						ArrayList<String> fileNames = intent
								.getStringArrayListExtra("filenames");
						String title = intent.getStringExtra("title");
						String currentPath = intent
								.getStringExtra("currentPath");

						Boolean result = false;
						IsDeleteRunning = true;
						Log.i("startThread", "startThread");
						FTP ftp;
						// The title 我的文件 logs in with the plain user name; any other title uses
						// userName_title, e.g. user "u1" with title "t" logs in as "u1_t". Rename,
						// new folder, upload and download pick the account the same way.
						if (title.equals("我的文件")) {
							ftp = new FTP(User.userName, User.password, title,
									ThreadService.this);
						} else {
							ftp = new FTP(User.userName + "_" + title,
									User.password, title, ThreadService.this);
						}

						try {
							ftp.openConnect();
							// result turns true only once the connection opens; each name is still
							// tried after a failed one, but one failure makes the whole batch
							// report failure.
							result = true;
							for (String name : fileNames) {
								if (!ftp.Delete(currentPath, name))
									result = false;
							}

							try {
								ftp.closeConnect();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Success posts message 0 with 成功, which only closes the progress
							// dialog, and refreshes both cloud lists; failure closes it and shows
							// the delete-failed toast.
							if (result != null && result == true) {// 删除成功
								mHandler.obtainMessage(0, "成功").sendToTarget();
								Intent refreshIntent = new Intent(
										"com.ralvono.jmyp.cloud.refresh");
								Intent refreshActivityIntent = new Intent(
										"com.ralvono.jmyp.cloudactivity.refresh");
								sendBroadcast(refreshActivityIntent);
								sendBroadcast(refreshIntent);

							} else// 删除失败
							{
								mHandler.obtainMessage(0, "失败").sendToTarget();
							}

						} catch (IOException e) {
							mHandler.obtainMessage(0, "失败").sendToTarget();
							e.printStackTrace();
						} finally {
							// Cleared in finally, so an exception while connecting or deleting
							// does not leave later deletes blocked.
							IsDeleteRunning = false;
						}
					} else {
						mHandler.obtainMessage(4, 3).sendToTarget();
					}
				};

			}.start();

		}
	}

	private class LocalDeleteBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			new Thread() {
				public void run() {
					if (!IsLocalRunning) {
						String path = intent.getStringExtra("localpath");
						// position is sent back unchanged, -1 when the extra is absent, so the
						// downloaded list knows which entry was removed.
						int index = intent.getIntExtra("position", -1);
						IsLocalRunning = true;
						File df = new File(path);
						FileOperation.deleteFile(df);
						Intent refreshActivityIntent = new Intent(
								"com.ralvono.jmyp.DownloadedActivity.refresh");
						refreshActivityIntent.putExtra("position", index);
						sendBroadcast(refreshActivityIntent);
						
						IsLocalRunning = false;

					} else {
						mHandler.obtainMessage(4, 3).sendToTarget();
					}
				};

			}.start();

		}
	}

	private class ImportBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			System.out.println("xxdsfds");
			new Thread() {
				public void run() {
					if (!IsImportRunning) {
						IsImportRunning = true;
						String path = intent.getStringExtra("localpath");
						File sf = new File(path);
						// The key file must be named after the current user, e.g. user "u1" needs
						// "u1.properties"; any other name posts message 3 with 文件名 and nothing is
						// copied.
						if (!sf.getName().equals(User.userName + ".properties"))
							mHandler.obtainMessage(3, "文件名").sendToTarget();
						else {
							// Copied into the Key folder under the user's local path; User.key is
							// switched to the copy only after the copy succeeds.
							File newFile = new File(User.getLocalPath()
									+ "/Key/" + sf.getName());
							try {
								FileOperation.copyFile(sf, newFile);
								mHandler.obtainMessage(3, "成功").sendToTarget();
								Intent refreshIntent = new Intent(
										"com.ralvono.jmyp.cloud.refresh");
								sendBroadcast(refreshIntent);
								User.key = newFile.getPath();
							} catch (Exception e) {
								mHandler.obtainMessage(3, "失败").sendToTarget();
								e.printStackTrace();
							} finally {
								IsImportRunning = false;
							}
						}

						IsImportRunning = false;
					} else {
						// A second import while one runs gets message 4 with obj 4, the key-import
						// busy toast.
						mHandler.obtainMessage(4, 4).sendToTarget();
					}
				};

			}.start();

		}
	}

	public class UpdateContactReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread() {
				public void run() {
					String state = intent.getStringExtra("state");
					String progress = intent.getStringExtra("progress");
					String size = intent.getStringExtra("size");
					// Builds message 8 for mHandler: arg1 is 1 for state backup and 2 for any
					// other state, and obj is "progress/size", e.g. progress "3" and size "10"
					// give "3/10".
					Message msg = new Message();
					//state==backup为备份
					if(state.equals("backup"))
					{
						msg.what = 8;
						msg.arg1 = 1;
						msg.obj = progress+"/"+size;
					}
					else
					{
						msg.what = 8;
						msg.arg1 = 2;
						msg.obj = progress+"/"+size;
					}
					// Posted to mHandler so the progress text is updated on the thread that owns
					// the dialog.
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	private class RenameBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread() {
				public void run() {

					String fileName = intent.getStringExtra("filename");
					String title = intent.getStringExtra("title");
					String rename = intent.getStringExtra("rename");
					String currentPath = intent.getStringExtra("currentPath");

					FTP ftp;
					if (title.equals("我的文件")) {
						ftp = new FTP(User.userName, User.password, title,
								ThreadService.this);
					} else {
						ftp = new FTP(User.userName + "_" + title,
								User.password, title, ThreadService.this);
					}

					try {
						ftp.openConnect();
						// Outcome goes out as message 5: obj 1 on success, with both cloud lists
						// refreshed and no toast, obj 2 on failure; an exception while connecting
						// or renaming also posts 2.
						if (ftp.Rename(currentPath, fileName, rename)) {
							Intent refreshIntent = new Intent(
									"com.ralvono.jmyp.cloud.refresh");

							Intent refreshActivityIntent = new Intent(
									"com.ralvono.jmyp.cloudactivity.refresh");
							sendBroadcast(refreshActivityIntent);
							sendBroadcast(refreshIntent);

							mHandler.obtainMessage(5, 1).sendToTarget();

						} else {
							mHandler.obtainMessage(5, 2).sendToTarget();
						}

						try {
							ftp.closeConnect();
						} catch (IOException e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						mHandler.obtainMessage(5, 2).sendToTarget();
					}
				};

			}.start();

		}
	}

	private class NewFolderBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread() {
				public void run() {
					String folderName = intent.getStringExtra("foldername");
					String title = intent.getStringExtra("title");
					// A slash is put in front of the given path, e.g. "docs" becomes "/docs"; a
					// missing extra becomes "/null" through string concatenation.
					String currentPath = "/"
							+ intent.getStringExtra("currentPath");

					FTP ftp;
					if (title.equals("我的文件")) {
						ftp = new FTP(User.userName, User.password, title,
								ThreadService.this);
					} else {
						ftp = new FTP(User.userName + "_" + title,
								User.password, title, ThreadService.this);
					}

					try {
						ftp.openConnect();
						// Outcome goes out as message 6: obj 1 on success with lists refreshed and
						// no toast, obj 2 on failure or exception.
						if (ftp.NewFolder(currentPath, folderName)) {
							Intent refreshIntent = new Intent(
									"com.ralvono.jmyp.cloud.refresh");

							Intent refreshActivityIntent = new Intent(
									"com.ralvono.jmyp.cloudactivity.refresh");
							sendBroadcast(refreshActivityIntent);
							sendBroadcast(refreshIntent);

							mHandler.obtainMessage(6, 1).sendToTarget();

						} else {
							mHandler.obtainMessage(6, 2).sendToTarget();
						}

						try {
							ftp.closeConnect();
						} catch (IOException e) {
							e.printStackTrace();
						}

					} catch (Exception e) {
						mHandler.obtainMessage(6, 2).sendToTarget();
					}
				};

			}.start();

		}
	}

	public class LoadContactReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the receiver's thread; the actual transfer is started on a worker inside
			// uploadContact or downloadContact.
			String localpath = intent.getStringExtra("localpath");
			// Stored now so the success dialog shown later by mHandler can report how many
			// contacts were handled.
			contactnum = intent.getIntExtra("count",0);

			if (intent.getStringExtra("state").equals("upload")) {
				// The count is narrowed to short, so values above 32767 wrap, e.g. 40000 becomes
				// -25536.
				uploadContact(localpath, (short) contactnum);
			} else {
				// Any state other than upload is handled as a restore.
				downloadContact(localpath);
			}
		}
	}

	private class SuccessRecoverBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only reports the result: stores the restored count and posts message 7 with obj 4,
			// which closes the progress dialog and shows the restore-success dialog.
			contactnum = intent.getIntExtra("count",0);
			mHandler.obtainMessage(7, 4).sendToTarget();
		}
	}

	/**
	 * Restores contacts from a backup file: reads the current local contacts, downloads the named
	 * backup into temp over the plain-user account, checks its MD5 and then hands the file to
	 * ReadThread; each failure posts message 7 with obj 2.
	 */
	private void downloadContact(final String name) {
		new Thread() {
			public void run() {
				Boolean isLocalSuccess = false;
				try {
					WriteThread writeThread = new WriteThread(
							ThreadService.this, 0);
					// The device's contacts are read first; the download only starts when this
					// returns a non-null list.
					localcontactors = writeThread.getList(false);
					if (localcontactors != null)
						isLocalSuccess = true;
				} catch (Exception e) {
					isLocalSuccess = false;
					e.printStackTrace();
					// On an exception isLocalSuccess stays false, so the failure is reported here
					// and nothing else runs.
					mHandler.obtainMessage(7, 2).sendToTarget();
				}
				if (isLocalSuccess) {
					FTP ftp = new FTP(User.userName, User.password, "我的文件",
							serviceContext);
					// name must contain the <VERSION_HISTORY marker; the text before it is the
					// file's name in temp, e.g. "c.vcf<VERSION_HISTORY:2>" gives "c.vcf".
					String localName = name.substring(0,
							name.indexOf("<VERSION_HISTORY"));
					try {
						ftp.openConnect();
						Result result = ftp.downloadContact(name,
								User.getLocalPath() + "/temp");
						if (result == null || !result.isSucceed()) // operation
						// fail
						{
							mHandler.obtainMessage(7, 2).sendToTarget();
						} else {
							// check file which locates in temp
							if (result.getReply() == 1) {
								// Reply 1 means the file arrived; it is accepted only if its MD5
								// equals the digest carried in result.
								try {
									byte[] md5;
									md5 = Head.getMd5ByFile(new File(User
											.getLocalPath()
											+ "/temp/"
											+ localName));
									// Both digests go through BigInteger(1, ...).toString(16),
									// which turns the bytes into the same unsigned hex form, so
									// equal byte arrays compare equal as strings.
									if (new BigInteger(1, md5)
											.toString(16)
											.equals(new BigInteger(1, result
													.getMD5()).toString(16))) {
										// write to local contacts
										Thread thread = new Thread(
												new ReadThread(ThreadService.this,User
														.getLocalPath()
														+ "/temp/" + localName));
										// Contacts are written on a separate thread; no success
										// message is posted here, since the restore-success dialog
										// comes from SuccessRecoverBroadcastReceiver.
										thread.start();
									} else {// check fail
										// A file that fails the check is deleted so no unverified
										// copy stays in temp; every failure path below does the
										// same.
										File f = new File(User.getLocalPath()
												+ "/temp/" + localName);
										if (f.exists()) {
											f.delete();
										}
										mHandler.obtainMessage(7, 2)
												.sendToTarget();
									}
								} catch (Exception e) {
									File f = new File(User.getLocalPath()
											+ "/temp/" + localName);
									if (f.exists()) {
										f.delete();
									}
									mHandler.obtainMessage(7, 2).sendToTarget();
								}

							} else { // other failed reason
								File f = new File(User.getLocalPath()
										+ "/temp/" + localName);
								if (f.exists()) {
									f.delete();
								}
								mHandler.obtainMessage(7, 2).sendToTarget();
							}

						}

					} catch (IOException e) {
						e.printStackTrace();
						File f = new File(User.getLocalPath() + "/temp/"
								+ localName);
						if (f.exists()) {
							f.delete();
						}
						mHandler.obtainMessage(7, 2).sendToTarget();
						;
					} finally {
						if (ftp != null)
							try {
								ftp.closeConnect();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}

			};

		}.start();

	}

	/**
	 * Backs up an exported contact file: uploads it with a header holding the contact count to a
	 * fixed backup folder on the plain-user account, posts message 7 with obj 3 on success or 1 on
	 * failure, and always deletes the local file at the end.
	 */
	private void uploadContact(final String local, final short count) {
		new Thread() {
			public void run() {
				FTP ftp = new FTP(User.userName, User.password, "我的文件",
						ThreadService.this);
				try {
					ftp.openConnect();

					File kf = new File(User.key);
					new String(FileOperation.readKey(kf, "我的文件"));
					Head head = new Head("CBC", local, count);
					byte[] h = head.getHead();
					// The destination folder is fixed here, independent of any title used by the
					// transfer screens.
					Result result = ftp.uploadContact(local,
							"/我的自动备份文件夹/通讯录", h);
					try {
						ftp.closeConnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (result == null || !result.isSucceed()) // fail
					{
						mHandler.obtainMessage(7, 1).sendToTarget();
					} else {
						// Only reply 1 counts as success; a successful call with any other reply
						// still posts the backup-failed message.
						if (result.getReply() == 1) {
							mHandler.obtainMessage(7, 3).sendToTarget();
						} else {
							mHandler.obtainMessage(7, 1).sendToTarget();
						}
					}
				} catch (IOException e) {
					mHandler.obtainMessage(7, 1).sendToTarget();
					e.printStackTrace();
				} catch (Exception e) {
					mHandler.obtainMessage(7, 1).sendToTarget();
					e.printStackTrace();
				} finally {
					// Runs whatever the outcome, so the exported file is used for one attempt
					// only.
					File f = new File(local);
					if (f.exists()) {
						f.delete();
					}
				}
			};

		}.start();

	}

	/**
	 * Uploads one queued row and records its state: over on reply 1, paste otherwise. Returns 1 on
	 * success, 2 when the server replied 2, and 0 for any other failure or exception.
	 */
	private int upload(int id, String localPath, String cloudPath,
			String title, String name) {
		int reply = 0;
		FTP ftp;
		if (title.equals("我的文件")) {
			ftp = new FTP(User.userName, User.password, title, ThreadService.this);
		} else {
			ftp = new FTP(User.userName + "_" + title, User.password, title,
					ThreadService.this);
		}

		try {
			ftp.openConnect();

			File kf = new File(User.key);
			new String(FileOperation.readKey(kf, title));
			// The local file is localPath + "/" + name; its header is built with mode "CBC" before
			// uploading.
			Head head = new Head("CBC", localPath + "/" + name);

			byte[] h = head.getHead();
			Result result = ftp.uploading(localPath + "/" + name, cloudPath, h,
					id);
			// The connection is closed before the result is examined; a failure while closing is
			// only logged and does not change the outcome.
			try {
				ftp.closeConnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null or failed result pauses the row, refreshes the transfer list and posts the
			// upload-failed toast.
			if (result == null || !result.isSucceed()) // fail
			{
				reply = 0;
				FileDAO fileDAO = new FileDAO(ThreadService.this);
				fileDAO.setState("paste", id);
				fileDAO.close();
				Intent refreshIntent = new Intent("com.ralvono.jmyp.transfer.refresh");
				sendBroadcast(refreshIntent);
				mHandler.obtainMessage(1, "失败").sendToTarget();
			} else {
				// Success posts message 1 with 成功, which mHandler shows without a toast.
				if (result.getReply() == 1) {
					reply = 1;
					FileDAO fileDAO = new FileDAO(ThreadService.this);
					fileDAO.setState("over", id);
					fileDAO.close();
					mHandler.obtainMessage(1, "成功").sendToTarget();
				} else {
					FileDAO fileDAO = new FileDAO(ThreadService.this);
					fileDAO.setState("paste", id);
					fileDAO.close();
					Intent refreshIntent = new Intent(
							"com.ralvono.jmyp.transfer.refresh");
					sendBroadcast(refreshIntent);
					// Reply 2 pauses the row without a toast and returns 2; any other reply shows
					// the failure toast and returns 0.
					if (result.getReply() == 2)
						reply = 2;
					else
						mHandler.obtainMessage(1, "失败").sendToTarget();
				}
			}
		} catch (IOException e) {
			reply = 0;
			// The failure toast is skipped while FTP.paste is true; the row is paused either way.
			if (!FTP.paste) {
				mHandler.obtainMessage(1, "失败").sendToTarget();
			}
			FileDAO fileDAO = new FileDAO(ThreadService.this);
			fileDAO.setState("paste", id);
			fileDAO.close();
			e.printStackTrace();
		} catch (Exception e) {
			reply = 0;
			if (!FTP.paste) {
				mHandler.obtainMessage(1, "失败").sendToTarget();
			}
			FileDAO fileDAO = new FileDAO(ThreadService.this);
			fileDAO.setState("paste", id);
			fileDAO.close();
			e.printStackTrace();
		}
		return reply;
	}

	/**
	 * Downloads one queued row into Download below the user's local path, verifies its MD5 and
	 * records the state over or paste. On any rejected outcome the local copy is deleted and the
	 * transfer list refreshed. Returns 1 on success, 2 when the server replied 2, and 0 otherwise.
	 */
	private int download(int id, String name, String title, String cloudPath,
			String cloudroot) {
		int reply = 0;
		String localName;
		// Strips the version suffix for the local name, e.g. "a.txt<VERSION_HISTORY:3>" gives
		// "a.txt"; the full name is still sent to the server.
		if (name.contains("<VERSION_HISTORY:"))
			localName = name.substring(0, name.indexOf("<VERSION_HISTORY"));
		else
			localName = name;

		// Keeps the unnumbered name so every numbered try is built from it.
		String tempLocalName = localName;
		int namenum = 0;
		// The folder below the cloud root, where FTP.download writes the file, e.g. cloudPath
		// "/root/x/y" with cloudroot "/root" gives "/x/y".
		String folder = cloudPath.substring(cloudPath.indexOf(cloudroot) + cloudroot.length(),
				cloudPath.length());
		// Picks a name not yet taken in that folder of Download by putting a counter before the
		// last dot, as FTP.download does. For example, "a.txt" becomes "a(1).txt", then
		// "a(2).txt". Each try is built from the original name, so counters never stack, as in
		// "a(1)(2).txt".
		while (true) {
			namenum++;
			File f = new File(User.getLocalPath() + "/Download" + "/" + folder + "/"
					+ localName);
			if (f.exists()) {
				// names without an extension get the counter appended at the end
				int dot = tempLocalName.lastIndexOf(".");
				if (dot < 0)
					dot = tempLocalName.length();
				String pn = tempLocalName.substring(0, dot);
				String extra = tempLocalName.substring(dot);
				pn = pn + "(" + namenum + ")";
				localName = pn + extra;
			} else
				break;

		}

		// The connection is opened only after the local name is chosen, since that name must be
		// picked before FTP.download creates the file.
		FTP ftp;
		if (title.equals("我的文件")) {
			ftp = new FTP(User.userName, User.password, title, ThreadService.this);
		} else {
			ftp = new FTP(User.userName + "_" + title, User.password, title,
					ThreadService.this);
		}
		try {
			ftp.openConnect();
			Result result = ftp.download(cloudPath, name, User.getLocalPath()
					+ "/Download", id, cloudroot);

			// Closing is inside the outer try, so a failure here is handled by the catch below as
			// a failed download, which pauses the row and deletes the file.
			ftp.closeConnect();

			if (result == null || !result.isSucceed()) // fail
			{
				reply = 0;
				FileDAO fileDAO = new FileDAO(ThreadService.this);
				fileDAO.setState("paste", id);
				fileDAO.close();
				File f = new File(User.getLocalPath() + "/Download/" + folder
						+ "/" + localName);
				if (f.exists())
					f.delete();
				Intent refreshIntent = new Intent(
						"com.ralvono.jmyp.transfer.refresh");
				sendBroadcast(refreshIntent);
				mHandler.obtainMessage(2, "失败").sendToTarget();
			} else {
				// Reply 1 means the file arrived; it is kept only if its MD5 matches the digest in
				// result, compared in the same hex form as in downloadContact.
				if (result.getReply() == 1) {
					try {
						// The file is looked for under Download at that folder.
						byte[] md5 = Head.getMd5ByFile(new File(
								User.getLocalPath() + "/Download/" + folder
										+ "/" + localName));
						if (new BigInteger(1, md5).toString(16).equals(
								new BigInteger(1, result.getMD5()).toString(16))) {
							reply = 1;
							FileDAO fileDAO = new FileDAO(ThreadService.this);
							fileDAO.setState("over", id);
							fileDAO.close();

							mHandler.obtainMessage(2, "成功").sendToTarget();
						} else {
							if (!FTP.paste) {
								mHandler.obtainMessage(2, "失败").sendToTarget();
							}
							reply = 0;
							FileDAO fileDAO = new FileDAO(ThreadService.this);
							fileDAO.setState("paste", id);
							fileDAO.close();
							File f = new File(User.getLocalPath()
									+ "/Download/" + folder + "/" + localName);
							if (f.exists())
								f.delete();
							Intent refreshIntent = new Intent(
									"com.ralvono.jmyp.transfer.refresh");
							sendBroadcast(refreshIntent);
						}

					} catch (Exception e) {
						reply = 0;
						FileDAO fileDAO = new FileDAO(ThreadService.this);
						fileDAO.setState("paste", id);
						fileDAO.close();
						if (!FTP.paste) {
							mHandler.obtainMessage(2, "失败").sendToTarget();
						}
						File f = new File(User.getLocalPath() + "/Download/"
								+ folder + "/" + localName);
						if (f.exists())
							f.delete();
						Intent refreshIntent = new Intent(
								"com.ralvono.jmyp.transfer.refresh");
						sendBroadcast(refreshIntent);
						e.printStackTrace();
					}

				} else {
					// Any other reply pauses the row and deletes the partial file; reply 2 returns
					// 2 without a toast, anything else returns 0 with the failure toast.
					FileDAO fileDAO = new FileDAO(ThreadService.this);
					fileDAO.setState("paste", id);
					fileDAO.close();
					if (result.getReply() == 2)
						reply = 2;
					else {
						;
						reply = 0;
						mHandler.obtainMessage(2, "失败").sendToTarget();
					}
					File f = new File(User.getLocalPath() + "/Download/"
							+ folder + "/" + localName);
					if (f.exists())
						f.delete();
					Intent refreshIntent = new Intent(
							"com.ralvono.jmyp.transfer.refresh");
					sendBroadcast(refreshIntent);
				}
			}
		} catch (IOException e) {

			// An IOException pauses the row, deletes any partial file and refreshes the transfer
			// list; the toast is skipped while FTP.paste is true.
			reply = 0;
			if (!FTP.paste) {
				mHandler.obtainMessage(2, "失败").sendToTarget();
			}
			FileDAO fileDAO = new FileDAO(ThreadService.this);
			fileDAO.setState("paste", id);
			fileDAO.close();
			e.printStackTrace();
			File f = new File(User.getLocalPath() + "/Download/" + folder
					+ "/" + localName);
			if (f.exists())
				f.delete();
			Intent refreshIntent = new Intent(
					"com.ralvono.jmyp.transfer.refresh");
			sendBroadcast(refreshIntent);
		}
		return reply;

	}

	/**
	 * Created while the service is constructed, so it is bound to that thread's looper; workers
	 * post here to show toasts and dialogs on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// what codes: 0 delete, 1 upload, 2 download, 3 key import, 4 busy or unknown type, 5
			// rename, 6 new folder, 7 contact result, 8 contact progress.
			switch (msg.what) {
			case 0:
				TipsDialog.CloseProgressDialog();
				// Cases 0 to 3 carry status strings in obj; only the 成功 string counts as success.
				if (!msg.obj.equals("成功")) {
					Toast.makeText(ThreadService.this, "删除失败！请查看帮助！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:

				if (!msg.obj.equals("成功")) {
					TransferredActivity.current = -1;
					Toast.makeText(ThreadService.this, "上传失败！请确保已设置密钥并拥有良好的网络连接！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (!msg.obj.equals("成功"))
					Toast.makeText(ThreadService.this, "下载失败！请确保已设置密钥并拥有良好的网络连接！", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				TipsDialog.CloseProgressDialog();
				if (msg.obj.equals("成功"))
					Toast.makeText(ThreadService.this, "导入成功！", Toast.LENGTH_SHORT).show();
				else if (msg.obj.equals("文件名"))
					Toast.makeText(ThreadService.this, "密钥文件不符合规范", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ThreadService.this, "导入错误！请查看帮助！", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// Cases 4 to 7 carry boxed Integers, because obtainMessage(what, obj) autoboxes
				// the int, so equals(1) compares Integer values.
				if (msg.obj.equals(1))
					Toast.makeText(ThreadService.this, "未知传输方式，请稍后传输！",
							Toast.LENGTH_SHORT).show();
				else if (msg.obj.equals(2))
					Toast.makeText(ThreadService.this, "未知传输方式，请稍后传输！",
							Toast.LENGTH_SHORT).show();
				else if (msg.obj.equals(3))
					Toast.makeText(ThreadService.this, "正在删除，请耐心等待",
							Toast.LENGTH_SHORT).show();
				else if (msg.obj.equals(4))
					Toast.makeText(ThreadService.this, "正在导入密钥，请耐心等待",
							Toast.LENGTH_SHORT).show();
				break;
			case 5:
				if (msg.obj.equals(1))
					;
				else if (msg.obj.equals(2))
					Toast.makeText(ThreadService.this, "重命名失败，详情请查看帮助！",
							Toast.LENGTH_SHORT).show();
				break;
			case 6:
				if (msg.obj.equals(1))
					;
				else if (msg.obj.equals(2))
					Toast.makeText(ThreadService.this, "新建文件夹失败，详情请查看帮助！",
							Toast.LENGTH_SHORT).show();
				break;
			case 7:
				if (msg.obj.equals(1)) {
					TipsDialog.CloseProgressDialog();
					Toast.makeText(ThreadService.this, "通讯录备份失败",
							Toast.LENGTH_SHORT).show();
				} else if (msg.obj.equals(2)) {
					TipsDialog.CloseProgressDialog();
					Toast.makeText(ThreadService.this, "通讯录还原失败",
							Toast.LENGTH_SHORT).show();
				} else if (msg.obj.equals(3)) {
					TipsDialog.CloseProgressDialog();
					TipsDialog.OkAlert(ThreadService.this, "备份成功", "已成功备份"+contactnum+"个联系人");
				} else if (msg.obj.equals(4)) {
					TipsDialog.CloseProgressDialog();
					TipsDialog.OkAlert(ThreadService.this, "还原成功", "已成功还原"+contactnum+"个联系人");
				}
				// Reset after every contact result, so a stale count is not shown by the next
				// dialog.
				contactnum = 0;
				break;
			// arg1 1 means backup and anything else restore; obj holds the "progress/size" text
			// built by UpdateContactReceiver.
			case 8://通讯录更新进度
				//backup为备份
				if(msg.arg1 == 1)
					TipsDialog.UpdateProgress("正在备份通讯录:" + (String)msg.obj);
				else
					TipsDialog.UpdateProgress("正在还原通讯录:" + (String)msg.obj);
				break;
			}

		}

	};

}
