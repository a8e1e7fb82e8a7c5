/*
 * Wraps an Apache Commons Net FTPClient for one server session. openConnect logs in and sets up
 * passive binary transfers, then the list, download, upload, delete, rename and folder methods
 * each act on that session, and closeConnect ends it. Downloads read a 48-byte header from the
 * stream, decrypt the body in 4096-byte buffers with TestCBC.sms4_decrypt and strip the padding
 * from the last block; uploads send a caller-built header first and then encrypted buffers. The
 * fields reply and md5 carry the last transfer's status and digest into each Result, and the
 * static paste flag stops a running transfer loop.
 */
package com.ralvono.jmyp.ftp;

import android.content.Context;
import android.content.Intent;

import com.ralvono.jmyp.aes.ByteUtil;
import com.ralvono.jmyp.aes.RSAEncrypt;
import com.ralvono.jmyp.aes.TestCBC;
import com.ralvono.jmyp.tools.FileOperation;
import com.ralvono.jmyp.view.TransferredActivity;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Transfer methods share ftpClient, reply, md5, fileName and fileSize, so calls on one instance
 * have to run one after another.
 */
public class FTP {
	/**
	 * Created in the constructor; openConnect must succeed before any listing or transfer method
	 * uses it.
	 */
	private FTPClient ftpClient;
	/**
	 * Remote folder of the latest upload, download or delete; Delete joins it directly with a file
	 * name, so it is expected to end with a separator.
	 */
	private String currentPath = "";
	private Context context;
	/**
	 * Passed to FileOperation.readKey together with the key file each time a transfer needs the
	 * cipher key.
	 */
	private String title;
	/**
	 * Size of every read and cipher buffer in the transfer loops; downloads always decrypt a full
	 * 4096-byte buffer, even when the last read filled it only partly.
	 */
	private final int bufferSize = 4096;
	private String userName, password;
	private String fileName;
	/**
	 * reply holds both raw FTP reply codes and the status codes returned in Result (1 done, 2
	 * paused, 9999 final reply not positive, 0 error), and each transfer overwrites it.
	 */
	private int fileSize, reply = 0; 
	public static final String REMOTE_PATH = "/";
    /**
     * Digest bytes taken from header offset 32 of the last download; uploads and failed downloads
     * return whatever value is left here.
     */
    private byte[] md5 = new byte[1];
    /**
     * Static, so one flag set by any caller stops the loops in all instances; each loop checks it
     * after a read, and the catch blocks in downloadHistory, downloadSingle and uploadingSingle
     * report a failure while it is set as a pause (result true, reply 2).
     */
    public static Boolean paste = false;//执行判断是否暂停
    
	/**
	 * Only stores credentials and context; no network work happens until openConnect.
	 */
	public FTP(String u, String pwd, String t, Context c) {
		userName = u;
		password = pwd;	
		ftpClient = new FTPClient();
		context = c;
		title = t;
	}	
	
	/** 
	 * 登录到FTP服务器 
	 * @throws IOException 
	 */  

	public void openConnect() throws IOException {  
		// Each reply check disconnects before throwing, so a failed connect or login leaves no
		// open socket; the local reply below shadows the field, which this method leaves
		// unchanged.
		ftpClient.setControlEncoding("utf-8");	
	    //设置连接超时时间10分钟
		ftpClient.setConnectTimeout(10 * 60 * 1000); 	
		ftpClient.setDataTimeout(5 * 60 * 1000); 
		ftpClient.connect(Util.SERVER, Util.PORT);		
		int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}
		/* 设置5分钟数据超时时间 */
		ftpClient.setDataTimeout(5 * 60 * 1000); 
		// The password is sent with Util.VERSION appended, and surrounding spaces are trimmed from
		// the user name only.
		ftpClient.login(userName.trim(), password+Util.VERSION);
		
		reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}
		
		// The parser config takes the first word of the SYST answer, e.g. "UNIX Type: L8" yields
		// "UNIX", so listings are parsed for that server type.
		FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]); 
		conf.setServerLanguageCode("zh");		
		ftpClient.configure(conf);		
		
		// Passive mode and binary type are set after login; binary keeps the encrypted bytes
		// unchanged in transit.
		ftpClient.enterLocalPassiveMode();
		
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		System.out.println("login");
	}

	public void closeConnect() throws IOException {
		if (ftpClient != null) {
			try {
				// Logout sits in try so that disconnect in finally still closes the socket when
				// logout throws; the exception then propagates.
				ftpClient.logout();
			} finally {
				ftpClient.disconnect();
			}
			System.out.println("logout");
		}
	}

	/**
	 * The text after the last dot is compared with "jmypcontact", and a name with no dot is
	 * compared whole, so "a.jmypcontact" is dropped while "jmypcontact.txt" is kept.
	 */
	public List<FTPFile> listFiles(String remotePathTemp) throws IOException {
		List<FTPFile> listTemp = new ArrayList<FTPFile>();
		FTPFile[] ftpFiles = ftpClient.listFiles(remotePathTemp);
		 List<FTPFile>fileList = Arrays.asList(ftpFiles);		
		for (int i = 0; i < fileList.size(); i++) {
			String path = fileList.get(i).getName();
			String fn = path.substring(path.lastIndexOf(".") + 1, path.length());
			if (!fn.equals("jmypcontact")) 
				listTemp.add(fileList.get(i));
		}
		
		//文件夹排在文件前面，其余按名称排序
		try {
			if (listTemp != null && listTemp.size() > 1) {
				// Directories go before files, and within each group names sort by
				// String.compareTo, which is case-sensitive, so "B" comes before "a".
				Collections.sort(listTemp, new Comparator<FTPFile>() {															
							public int compare(FTPFile fi1, FTPFile fi2) {
								if (fi1.isDirectory() && fi2.isFile())
									return -1;
								else if (fi1.isFile() && fi2.isDirectory())
									return 1;
								else
									return (fi1.getName().compareTo(fi2.getName()));
							}
						});
			}
		} catch (Exception e) {
			// A sort failure is only printed; the filtered list is still returned.
			e.printStackTrace();			
		}		
		
		return listTemp;
	}

	/**
	 * The complement of listFiles: keeps only entries whose extension is exactly "jmypcontact",
	 * sorted the same way.
	 */
	public List<FTPFile> listContacts(String remotePathTemp) throws IOException {
		List<FTPFile> listTemp = new ArrayList<FTPFile>();
		FTPFile[] ftpFiles = ftpClient.listFiles(remotePathTemp);
		List<FTPFile> fileList = Arrays.asList(ftpFiles);
		
		for (int i = 0; i < fileList.size(); i++) {
			String path = fileList.get(i).getName();
			String fn = path.substring(path.lastIndexOf(".") + 1, path.length());
			if (fn.equals("jmypcontact")) 
				listTemp.add(fileList.get(i));
		}
		
		//文件夹排在文件前面，其余按名称排序
		try {
			if (listTemp != null && listTemp.size() > 1) {
				Collections.sort(listTemp, new Comparator<FTPFile>() {															
							public int compare(FTPFile fi1, FTPFile fi2) {
								if (fi1.isDirectory() && fi2.isFile())
									return -1;
								else if (fi1.isFile() && fi2.isDirectory())
									return 1;
								else
									return (fi1.getName().compareTo(fi2.getName()));
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}		
		
		return listTemp;
	}

	//下载联系人
	public Result downloadContact(String remoteFileName, String localPath) throws IOException {
		// The remote name must contain "<VERSION_HISTORY"; otherwise indexOf gives -1 and
		// substring throws before the try block. The local copy is the part before that marker and
		// overwrites any existing file of that name.
		boolean result = true;
		String localFileName = remoteFileName.substring(0, remoteFileName.indexOf("<VERSION_HISTORY"));
	
		OutputStream outputStream = null;		
		InputStream inputStream = null;
		Date dst, det;
		
		dst = new Date();
		try {
			// fileInside throws when the joined path resolves outside localPath; that IOException
			// is caught below and reported as reply 0.
			outputStream = new BufferedOutputStream(new FileOutputStream(fileInside(localPath, localPath + "/" + localFileName)));
			System.out.println(localPath + "/" + localFileName);	
			ftpClient.setDataTimeout(10*60*1000);
			//保证下载文件路径永远是根目录+远程文件名
			String remoteFilePathTemp = REMOTE_PATH + "我的自动备份文件夹" + "/" + "通讯录/" + remoteFileName;
			// The contact file is always fetched from a fixed folder path under REMOTE_PATH, not
			// relative to the current working directory.
			ftpClient.enterLocalPassiveMode();
			inputStream = ftpClient.retrieveFileStream(remoteFilePathTemp);		
			reply = ftpClient.getReplyCode();
			// 150 is the FTP reply that the data connection is opening; any other code means there
			// is no stream to read, so the method returns reply 0.
			if (reply == 150) {

				int pl = 0;
				byte[] buffer = new byte[bufferSize];
				byte[] buffertemp = new byte[bufferSize];		

				byte[] head = new byte[48];
				// One read may return fewer than 48 bytes, so the loop below keeps reading until
				// the whole header is filled.
				pl = inputStream.read(head);
				
				while (pl < head.length) {
					buffertemp = new byte[head.length - pl];
					int t = inputStream.read(buffertemp);
					if (t != -1) {
						System.arraycopy(buffertemp, 0, head, pl, t);
						pl = pl + t;
					} else {
						// a stream that ends inside the header holds no file
						throw new EOFException("stream ended inside the header");
					}
				}

				// Header layout used by every download: bytes 2–3 a short sent as the broadcast
				// size, 4–7 the padding length, 8–15 the total stored length, 16–31 the IV and
				// 32–47 the digest.
				int shortpl = Head.ByteArrayToshort(Head.subBytes(head, 2, 2));
				Head.byteToInt(Head.subBytes(head, 4, 4));
				
				long s = Head.byteToLong(Head.subBytes(head, 8, 8));
				byte[] iv = Head.subBytes(head, 16, 16);
				md5 = Head.subBytes(head, 32, 16);
				
				/*发送广播，通知开始恢复联系人*/	
				Intent intent = new Intent("com.ralvono.jmyp.service.updatecontact");
				// Only this one broadcast marks the restore; no per-block progress is sent for
				// contacts.
				intent.putExtra("state", "recover");
				intent.putExtra("progress", "0");
				intent.putExtra("size", new String(shortpl + ""));
				context.sendBroadcast(intent);
					
				int i = 48, n =0;
				buffer = new byte[bufferSize];
				
				// The key file holds a hex string, which is turned into raw key bytes for TestCBC.
				File kf = new File(User.key);
				String key = new String(FileOperation.readKey(kf, title));
				RSAEncrypt rsa = new RSAEncrypt();
				byte[] keybyte = rsa.hexStringToBytes(key);
				TestCBC testcbc = new TestCBC();		
				
				//利用方法抽取排列长度
				byte[] palenbyte = new byte[4];
				System.arraycopy(head, 4, palenbyte, 0, palenbyte.length);
				int palen = ByteUtil.getInt(palenbyte);
				
				// Plaintext length still to write. Example: s = 10064 and palen = 16 give 10064 −
				// 48 − 16 = 10000; the 10016-byte body is read as 4096, 4096 and 1824, and the
				// last block is written as 1824 − 16 = 1808, so 4096 + 4096 + 1808 = 10000.
				long filelength = s - head.length - palen;//表示文件剩余长度
				
				testcbc.setIv(iv);
				testcbc.setKey(keybyte);
				// The read happens before paste is checked, so a buffer read just as paste turns
				// true is dropped rather than written.
				while ((n = inputStream.read(buffer)) != -1 && !paste) {					
					// Reads until the buffer holds 4096 bytes or the stream ends, so decryption
					// always works on whole buffers instead of the short chunks a network read can
					// return.
					while (n < bufferSize) {					
						buffertemp = new byte[bufferSize - n];
						int c = inputStream.read(buffertemp);
						if (c != -1) {
							System.arraycopy(buffertemp, 0, buffer, n, c);
							n = n + c;
						} 
						
						if (c == -1) break;
					}
					
					buffer = testcbc.sms4_decrypt(buffer);					
					i = i + n;
					
					// Padding is removed only once the remaining plaintext fits in one buffer,
					// which in the example above is the third block.
					if(filelength<=bufferSize)
					{
						outputStream.write(buffer, 0, n-palen);
					}
					else
					{
						outputStream.write(buffer, 0, n);
					}
					filelength -=  n;
					
					/* 写入磁盘 */
					outputStream.flush();
				}
								
				// Status codes kept in reply: 1 complete, 2 stopped by paste, 9999 final reply not
				// positive, 0 error or no 150 on open. The stream is closed first, so a paused
				// transfer ends on the server too.
				inputStream.close();
				// completePendingCommand reads the server's final reply; a false return while
				// paste is set counts as a pause, not a failure.
				if (ftpClient.completePendingCommand()) {
					result = true;
					reply = 1;
				} else if (paste){
					result = true;
					reply = 2;
				} else {
					result = false;
					reply = 9999;
				}								
				
			} else {
				result = false;
				reply = 0;
			}
		} catch (FileNotFoundException e) {
			result = false;
			reply = 0;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			reply = 0;
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			reply = 0;
			e.printStackTrace();
		} finally {
			try {
				// Closing again in finally covers the exception paths; an error while closing also
				// turns the result into failure.
				if (inputStream != null)
					inputStream.close();			
				if (outputStream != null)
					outputStream.close();			
			} catch (Exception e) {
				result = false;
				reply = 0;
				e.printStackTrace();
			}
		}
		det = new Date();
		return new Result(result, Util.getFormatTime(det.getTime() - dst.getTime()), reply, md5);
	}
	
	
	// 从FTP服务器下载文件
	public Result download(String remotePathTemp, String remoteFileNameTemp, String localPath, int did, String cloudRoot) throws IOException {
		// Writes into localPath plus the part of remotePathTemp after cloudRoot, e.g.
		// "/u/cloud/docs" with cloudRoot "cloud" maps to localPath + "/docs". Version-history
		// names go to downloadHistory; any other name is looked up in the listing of
		// remotePathTemp.
		FTPFile[] ftpFiles = null;
		// Stays false when the name is not in the remote listing.
		boolean result = false;
		String remoteFileName = remoteFileNameTemp;
		String localFileName = remoteFileName;
		String fileRoot=remotePathTemp.substring(remotePathTemp.indexOf(cloudRoot)
				+ cloudRoot.length());
		
		currentPath = remotePathTemp;
		// Both downloadHistory and downloadSingle fetch by name relative to this working
		// directory.
		ftpClient.changeWorkingDirectory(remotePathTemp);
		Date dst, det;
		dst = new Date();
	
		//判断是否针对历史版本的操作
		if (remoteFileName.contains("<VERSION_HISTORY:")) 
			result = downloadHistory(remoteFileName, localPath, did);
		else {
			ftpFiles = ftpClient.listFiles();
			for (FTPFile ftpFile : ftpFiles) {
				if (ftpFile.getName().equals(remoteFileName)) {
					//将云端根目录以前的部分去除
					File remoteFileRoot = new File(localPath + "/" + fileRoot);
					// Local folders for the mapped path are created before the clash check and the
					// write.
					if (!remoteFileRoot.exists()) remoteFileRoot.mkdirs();
					
					//本地已存在同名文件时，在文件名后加序号
					int i = 0;
					String originFileName = remoteFileName;
					// Name clashes in the folder written to get a counter before the extension, or at
					// the end of a name without one, always built from the original name. Example:
					// "a.txt" becomes "a(1).txt", then "a(2).txt".
					while (new File(localPath + "/" + fileRoot + "/" + localFileName).exists()) {
						i ++;
						int dot = originFileName.lastIndexOf(".");
						if (dot < 0)
							dot = originFileName.length();
						String extensionName = originFileName.substring(dot);
						String pureName = originFileName.substring(0, dot);
						pureName += "("+i+")";
						localFileName = pureName + extensionName;
					}
						
					// fileInside throws IOException out of this method when the name resolves
					// outside localPath.
					File localFile = fileInside(localPath, localPath + "/" + fileRoot + "/" +localFileName);
					
					// Each listing entry with an exactly equal name is downloaded, and result
					// holds the outcome of the last one.
					result = this.downloadSingle(localFile, ftpFile, did, cloudRoot);
				}
			}		
		}		
		det = new Date();
		// reply and md5 come from the fields set by the last transfer; when no name matched they
		// keep earlier values.
		return new Result(result, Util.getFormatTime(det.getTime() - dst.getTime()), reply, md5);
	}
	
	//恢复历史版本
	public Boolean downloadHistory(String remoteFileName, String localPath, int did) {
		// The remote name is fetched as is from the working directory set by download, and the
		// local name is the part before "<VERSION_HISTORY". Unlike downloadContact, progress is
		// broadcast after every block.
		String localFileName = remoteFileName.substring(0, remoteFileName.indexOf("<VERSION_HISTORY"));
	
		boolean result;
		OutputStream outputStream = null;		
		InputStream inputStream = null;
	
		//本地已存在同名文件时，在文件名后加序号
		int namenum = 0;
		String originFileName = localFileName;
		// Same counter rule as in download, but checked in localPath itself rather than in a
		// mapped subfolder; each candidate is built from originFileName, so counters never pile
		// up.
		while (new File(localPath + "/" + localFileName).exists()) {
			namenum ++;
			int dot = originFileName.lastIndexOf(".");
			if (dot < 0)
				dot = originFileName.length();
			String extensionName = originFileName.substring(dot);
			String pureName = originFileName.substring(0, dot);
			pureName += "("+namenum+")";
			localFileName = pureName + extensionName;
		}
		
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(fileInside(localPath, localPath + "/" + localFileName)));
			ftpClient.setDataTimeout(5 * 60 * 1000);
			ftpClient.enterLocalPassiveMode();
			inputStream = ftpClient.retrieveFileStream(remoteFileName);
			reply = ftpClient.getReplyCode();
			if (reply == 150) {
				int pl = 0, n =0;;			
				byte[] buffer = new byte[bufferSize];		
				byte[] buffertemp = new byte[bufferSize];
				byte[] head = new byte[48];

				pl = inputStream.read(head);
				while (pl < head.length) {
					buffertemp = new byte[head.length - pl];
					int t = inputStream.read(buffertemp);
					if (t != -1) {
						System.arraycopy(buffertemp, 0, head, pl, t);
						pl = pl + t;
					} else {
						// a stream that ends inside the header holds no file
						throw new EOFException("stream ended inside the header");
					}
				}

				Head.byteToInt(Head.subBytes(head, 4, 4));
				long s = Head.byteToLong(Head.subBytes(head, 8, 8));
				byte[] iv = Head.subBytes(head, 16, 16);
				
				md5 = Head.subBytes(head, 32, 16);

				// Starts at the header length so that the progress value ends at the header total:
				// with s = 10064, 48 + 4096 + 4096 + 1824 = 10064.
				int i = 48;
				buffer = new byte[bufferSize];
				
				File kf = new File(User.key);
				String key = new String(FileOperation.readKey(kf, title));
				RSAEncrypt rsa = new RSAEncrypt();
				byte[] keybyte = rsa.hexStringToBytes(key);
				TestCBC testcbc = new TestCBC();		
				//利用方法抽取排列长度
				byte[] palenbyte = new byte[4];
				System.arraycopy(head, 4, palenbyte, 0, palenbyte.length);
				int palen = ByteUtil.getInt(palenbyte);
				
				long filelength = s - head.length - palen;
				
				testcbc.setIv(iv);
				testcbc.setKey(keybyte);
				while ((n = inputStream.read(buffer, 0, buffer.length)) != -1 && !paste) {
					//读满整个缓冲区再解密
					while (n < bufferSize) {					
						buffertemp = new byte[bufferSize - n];
						int c = inputStream.read(buffertemp);
						if (c != -1) {
							System.arraycopy(buffertemp, 0, buffer, n, c);
							n = n + c;
						} 
						
						if (c == -1) break;
					}
					
					buffer = testcbc.sms4_decrypt(buffer);
					
					i = i + n;
					
					if(filelength<=bufferSize)
					{
						outputStream.write(buffer, 0, n-palen);
					}
					else
					{
						outputStream.write(buffer, 0, n);
					}
					filelength -=  n;
					
					outputStream.flush();

					/*发送广播，更新进度条*/
					Intent intentProgress = new Intent("com.ralvono.jmyp.view.progress");		
					
					intentProgress.putExtra("id", did);
					intentProgress.putExtra("fileName", remoteFileName);
					// Progress is i against s, both sent as ints, e.g. 4144 of 10064 after the
					// first block.
					intentProgress.putExtra("process", i);
					intentProgress.putExtra("fileSize", (int)s);
					intentProgress.putExtra("type", "下载");
					context.sendBroadcast(intentProgress);
				}
				
				// Closed before completePendingCommand, so a paused transfer ends on the server too.
				inputStream.close();
				if (ftpClient.completePendingCommand()) {
					result = true;
					reply = 1;
				} else if (paste){
					result = true;
					reply = 2;
				} else {
					result = false;
					reply = 9999;
				}																		
			} else {
				result = false;
				reply = 0;
			}
		} catch (FileNotFoundException e) {
			if (paste) {
				result = true;
				reply = 2;
			} else {
				result = false;
				reply = 0;
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (paste) {
				result = true;
				reply = 2;
			} else {
				result = false;
				reply = 0;
			}
			e.printStackTrace();
		} catch (Exception e) {
			if (paste) {
				result = true;
				reply = 2;
			} else {
				result = false;
				reply = 0;
			}
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();			
				if (outputStream != null)
					outputStream.close();			
			} catch (Exception e) {
				if (paste) {
					result = true;
					reply = 2;
				} else {
					result = false;
					reply = 0;
				}
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * fileName is the listing name and is fetched relative to the working directory. The local
	 * file and the data stream are opened before the try, so failures there propagate as
	 * IOException without the pause handling below.
	 */
	private boolean downloadSingle(File localFile, FTPFile ftpFile, int did, String cloudRoot) throws IOException {
		boolean result;

		// The listed size and name are kept in fields, while the progress below reports the header
		// total s instead.
		fileSize = (int)ftpFile.getSize();
		fileName = ftpFile.getName();
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
		ftpClient.setDataTimeout(5 * 60 * 1000);
		ftpClient.enterLocalPassiveMode();
		InputStream inputStream = ftpClient.retrieveFileStream(fileName);
		reply = ftpClient.getReplyCode();
		try {
			if (reply == 150) {
				int pl = 0, n =0;;
				byte[] buffer = new byte[bufferSize];		
				byte[] buffertemp = new byte[bufferSize];
				byte[] head = new byte[48];
				pl = inputStream.read(head);
				while (pl < head.length) {
					buffertemp = new byte[head.length - pl];
					int t = inputStream.read(buffertemp);
					if (t != -1) {
						System.arraycopy(buffertemp, 0, head, pl, t);
						pl = pl + t;
					} else {
						// a stream that ends inside the header holds no file
						throw new EOFException("stream ended inside the header");
					}
				}				
				Head.byteToInt(Head.subBytes(head, 4, 4));
				long s = Head.byteToLong(Head.subBytes(head, 8, 8));
				byte[] iv = Head.subBytes(head, 16, 16);
                
				md5 = Head.subBytes(head, 32, 16);
				
				int i = 48;
				buffer = new byte[bufferSize];
				
				File kf = new File(User.key);
				String key = new String(FileOperation.readKey(kf, title));
				RSAEncrypt rsa = new RSAEncrypt();
				byte[] keybyte = rsa.hexStringToBytes(key);
				TestCBC testcbc = new TestCBC();		
				//利用方法抽取排列长度
				byte[] palenbyte = new byte[4];
				System.arraycopy(head, 4, palenbyte, 0, palenbyte.length);
				int palen = ByteUtil.getInt(palenbyte);
				
				long filelength = s - head.length - palen;
				
				testcbc.setIv(iv);
				testcbc.setKey(keybyte);
				while ((n = inputStream.read(buffer)) != -1 && !paste) {					
					//读满整个缓冲区再解密
					while (n < bufferSize) {					
						buffertemp = new byte[bufferSize - n];
						int c = inputStream.read(buffertemp);
						if (c != -1) {
							System.arraycopy(buffertemp, 0, buffer, n, c);
							n = n + c;
						} 
						
						if (c == -1) break;
					}
					
					buffer = testcbc.sms4_decrypt(buffer);
					
					i = i + n;
					
					if(filelength <= bufferSize) {
						//去掉SMS4加密填充的字节
						outputStream.write(buffer, 0, n-palen);
					} else {
						outputStream.write(buffer, 0, n);
					}
					
					filelength -=  n;					
					outputStream.flush();
					
                    /*发送广播，更新进度条*/
					Intent intentProgress = new Intent("com.ralvono.jmyp.view.progress");		
					
					intentProgress.putExtra("id", did);
					intentProgress.putExtra("fileName", fileName);
					intentProgress.putExtra("process", i);
					intentProgress.putExtra("fileSize", (int)s);
					intentProgress.putExtra("type", "下载");
					context.sendBroadcast(intentProgress);
				}			
					
				// Closed before completePendingCommand, so a paused transfer ends on the server too.
				inputStream.close();
				if (ftpClient.completePendingCommand()) {
					result = true;
					reply = 1;
				} else if (paste) {
					result = true;
					reply = 2;
				} else {
					result = false;
					reply = 9999;
				}
			} else {
				result = false;
				reply = 0;
			}
		} catch (Exception e) {
			if (paste) {
				result = true;
				reply = 2;
			} else {
				result = false;
				reply = 0;
			}
			e.printStackTrace();
		} finally {
			// Runs on every exit path, setting TransferredActivity.current to -1 before the
			// streams close; an error while closing here propagates out of the method.
			TransferredActivity.current = -1;
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
		}
		return result;
	}
	
	/**  
     * 递归创建远程服务器目录  
     *   
     * @param remote 远程服务器文件绝对路径  
     *   
     * @return 目录创建是否成功  
     * @throws IOException   
     */    
    public boolean CreateDirectory(String remote) throws IOException {        
        // Enters each path segment in turn, creates it when entering fails, and stops at the first
        // makeDirectory failure. Example: "/a/b" becomes "/a/b/", giving segments "a" (start 1,
        // end 2) and "b" (start 3, end 4); then indexOf returns -1 and end <= start ends the loop.
        // The working directory is left in the last folder reached.
        boolean success = true;    
         
        String directory = remote + "/";        
        // 如果远程目录不存在，则递归创建远程服务器目录      
        if (!directory.equalsIgnoreCase("/") && !ftpClient.changeWorkingDirectory(new String(directory))) {      
            int start = 0;      
            int end = 0;      
            if (directory.startsWith("/")) {      
                start = 1;      
                // An absolute path is made from the root, whatever the working directory.
                ftpClient.changeWorkingDirectory("/");
            }      
             
            end = directory.indexOf("/", start);      
            while(true) {      
                // Segments are cut from remote, which lacks the trailing slash; end never passes
                // its length, because the last slash found is the one appended to directory.
                String subDirectory = new String(remote.substring(start, end));      
                if (!ftpClient.changeWorkingDirectory(subDirectory)) {      
                    if(ftpClient.makeDirectory(subDirectory)) {      
                        ftpClient.changeWorkingDirectory(subDirectory);      
                    } else {      
                    	success = false;
                        return success;      
                    }      
                } 
                 
                start = end +1;               
                end = directory.indexOf("/", start);      
                 
                // 检查所有目录是否创建完毕     
                if (end <= start) {     
                    break;    
                }    
            }      
        }        
        
        return success;
    }    	
    	
	/**
	 * head must be the 48-byte header the body is encrypted with; uploadingSingle reads the
	 * padding length, total size and IV from it at the same offsets the downloads use.
	 */
	public Result uploading(String localPathTemp, String remotePathTemp, byte[] head, int uid) throws IOException {	
		File localFile = new File(localPathTemp);
		currentPath = remotePathTemp;

		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
		this.CreateDirectory(currentPath);
		// CreateDirectory may leave the working directory elsewhere, so it is set again here.
		ftpClient.changeWorkingDirectory(currentPath);
		Date dst, det;
		dst = new Date();
		boolean result = this.uploadingSingle(localFile, head, uid);
		det = new Date();
		return new Result(result, Util.getFormatTime(det.getTime() - dst.getTime()), reply, md5);
	}
	
	//uid 唯一标识本次上传

	private boolean uploadingSingle(File localFile, byte[] head, int uid) throws IOException {
		// Sends head on its own first and then reads a reply: 226 ends the upload after the header
		// alone, with reply 1 and a full progress broadcast; 235 starts the encrypted body; any
		// other code gives reply 0.
		boolean result;
		// Total size for the progress broadcasts, from header bytes 8–15, cast to int.
		int sizeTemp = (int) Head.byteToLong(Head.subBytes(head, 8, 8));

		fileName = localFile.getName();
		InputStream fileInputStream = new FileInputStream(localFile);
		int i = 0, n = 0;
		byte[] buffer = new byte[bufferSize];
		
		ftpClient.changeWorkingDirectory(currentPath);		
		ftpClient.setDataTimeout(5 * 60 * 1000); 
		
		// The data stream is opened and the key read before the try, so a failure in either
		// propagates as IOException and the finally block does not run.
		OutputStream outputstream = ftpClient.storeFileStream(new String(fileName.getBytes()));		
		reply = ftpClient.getReplyCode();
		File kf = new File(User.key);
		String key = new String(FileOperation.readKey(kf, title));
		RSAEncrypt rsa = new RSAEncrypt();
		byte[] keybyte = rsa.hexStringToBytes(key);
		
		try {
			if (reply == 150) {
				// The header is written unencrypted and flushed before getReply, so it has reached
				// the server when the reply is awaited.
				outputstream.write(head);
				outputstream.flush();
				ftpClient.getReply();
				i = i+48;	

				reply = ftpClient.getReplyCode();
				if(reply==226)
				{

					/*发送广播，更新进度条*/
					Intent intentProgress = new Intent("com.ralvono.jmyp.view.progress");
					intentProgress.putExtra("id", uid);
					intentProgress.putExtra("fileName", fileName);
					intentProgress.putExtra("fileSize", 100);
					intentProgress.putExtra("process", 100);
					intentProgress.putExtra("type", "上传");
					context.sendBroadcast(intentProgress);
					if (fileInputStream != null)
						fileInputStream.close();
					if (outputstream != null)
						outputstream.close();
					reply = 1;
					result = true;
				}
				else if(reply==235)
				{
					TestCBC testcbc = new TestCBC();
					byte[] iv = Head.subBytes(head, 16,16);
					testcbc.setIv(iv);
					testcbc.setKey(keybyte);
					byte[] pals=new byte[4];
					pals=Head.subBytes(head, 4, 4);
					int palen=ByteUtil.getInt(pals);
					while((n=fileInputStream.read(buffer))!=-1 && !paste){
						// Each read is encrypted as a whole buffer, and a read whose length is not
						// a multiple of 16 is sent with palen extra bytes. Example: a 5000-byte
						// file is read as 4096 and 904; with palen 8 the second write is 904 + 8 =
						// 912 bytes, and i ends at 48 + 4096 + 912 = 5056.
						buffer=testcbc.sms4_encrypt(buffer);
						if(n%16!=0){
							outputstream.write(buffer,0,n+palen);
							i=i+n+palen;
						}else{
							outputstream.write(buffer,0,n);
							i=i+n;
						}
						outputstream.flush();
                        
                        /*发送广播，更新进度条*/
						Intent intentProgress = new Intent("com.ralvono.jmyp.view.progress");
						intentProgress.putExtra("id", uid);
						intentProgress.putExtra("fileName", fileName);
						intentProgress.putExtra("fileSize", sizeTemp);
						intentProgress.putExtra("process", i);
						intentProgress.putExtra("type", "上传");
						context.sendBroadcast(intentProgress);

											
					}
					if (fileInputStream != null)
						fileInputStream.close();
					if (outputstream != null)
						outputstream.close();
	
					// The streams are closed first so the server sees the end of the data before
					// the final reply is read; while paste is set, a negative reply counts as a
					// pause.
					if (ftpClient.completePendingCommand()) {
						result = true;
						reply = 1;
					} else if (paste) {
						result = true;
						reply = 2;
					} else {
						result = false;
						reply = 9999;
					}
				}			
				else{

					reply = 0;
					result = false;
				}
			} else {
				reply = 0;
				result = false;
			}
		} catch (Exception e) {
				if (paste) {
					result = true;
					reply = 2;
				} else {
					result = false;
					reply = 0;
				}
				e.printStackTrace();
		} finally {
			// Same reset as in downloadSingle; the streams are closed here on every path,
			// including after the explicit closes above.
			TransferredActivity.current = -1;
			if (fileInputStream != null)
				fileInputStream.close();
			if (outputstream != null)
				outputstream.close();
		}
		return result;
	}	
	
	//上传联系人
	public Result uploadContact(String localPathTemp, String remotePathTemp, byte[] head) throws IOException {
		// Follows the same header-then-body exchange as uploadingSingle, but sends no progress
		// broadcasts, and the final reply alone decides between status 1 and 9999, even when paste
		// stopped the loop. A 226 after the header returns at once with result true and status 1.
		boolean result = true;
		File localFile = new File(localPathTemp);
		currentPath = remotePathTemp;

		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
		this.CreateDirectory(currentPath);
		ftpClient.changeWorkingDirectory(currentPath);
		Date dst, det;		
		dst = new Date();
		fileName = localFile.getName();
		InputStream fileInputStream = new FileInputStream(localFile);
		int  i = 0, n = 0;
		byte[] buffer = new byte[bufferSize];

		// 300000 ms is the same five-minute data timeout the other transfers use.
		ftpClient.setDataTimeout(300000);
		OutputStream outputstream = ftpClient.storeFileStream(new String(fileName.getBytes()));
		reply = ftpClient.getReplyCode();
		File kf = new File(User.key);
		String key = new String(FileOperation.readKey(kf, title));
		RSAEncrypt rsa = new RSAEncrypt();
		byte[] keybyte = rsa.hexStringToBytes(key);

		try {
			if (reply == 150) {


				outputstream.write(head);
				outputstream.flush();
				ftpClient.getReply();
				i = i+48;
				reply = ftpClient.getReplyCode();
				if(reply==226)
				{
					if (fileInputStream != null)
						fileInputStream.close();
					if (outputstream != null)
						outputstream.close();
					det = new Date();
					return new Result(result, Util.getFormatTime(det.getTime() - dst.getTime()), 1, md5);
				}
				else if(reply==235)
				{	

					TestCBC testcbc = new TestCBC();
					byte[] iv = Head.subBytes(head, 16,16);	
					testcbc.setIv(iv);
					testcbc.setKey(keybyte);
					byte[] pals=new byte[4];
					pals=Head.subBytes(head, 4, 4);
					int palen=ByteUtil.getInt(pals);
					while((n=fileInputStream.read(buffer))!=-1 && !paste){
						buffer=testcbc.sms4_encrypt(buffer);
						if(n%16!=0){
							outputstream.write(buffer,0,n+palen);
						}else{
							outputstream.write(buffer,0,n);
						}
						
						i = i + n;
						outputstream.flush();
					}
					if (fileInputStream != null)
						fileInputStream.close();
					if (outputstream != null)
						outputstream.close();					
	
					if (ftpClient.completePendingCommand()) {
						result = true;
						reply = 1;
					} else {
						result = false;
						reply = 9999;
					}					
				}else{

					reply = 0;
					result = false;
				}
			} else {
				reply = 0;
				result = false;
			}
			
		} catch(Exception ee) {
			// Any failure, paused or not, is reported as result false and status 0.
			ee.printStackTrace();
			result = false;
			reply = 0;
		} finally {
			if (fileInputStream != null)
				fileInputStream.close();
			if (outputstream != null)
				outputstream.close();
		}
		det = new Date();
		return new Result(result, Util.getFormatTime(det.getTime() - dst.getTime()), reply, md5);
	}



	/**
	 * Resolves both paths canonically and throws unless path lies under base; a null or empty base
	 * means "/". Example: base "/sdcard/x" with "/sdcard/x/../y" resolves to "/sdcard/y", which
	 * lacks the prefix "/sdcard/x/", so it throws; the added separator also keeps "/sdcard/xy"
	 * from matching.
	 */
	private static File fileInside(String base, String path) throws IOException {
		File file = new File(path);
		File baseDir = (base == null || base.length() == 0) ? new File("/") : new File(base);
		String basePath = baseDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("invalid file name: " + path);
		}
		return file;
	}

	/**
	 * Returns count bytes starting at begin; when src is too short, only the bytes available are
	 * copied and the rest stay zero. Example: src of length 10, begin 8 and count 4 give src[8],
	 * src[9], 0, 0.
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		if(src.length<begin+count){
			for (int i=begin;i<src.length;i++)
			bs[i-begin]=src[i];
			return bs;
	}
		for (int i=begin;i<begin+count;i++) bs[i-begin]=src[i];
		return bs;
	}

	/**
	 * Deletes a remote folder tree depth first and then the folder itself; remotePathTemp must end
	 * with "/", because names are appended to it directly. flag becomes true whenever no
	 * IOException occurs, whatever deleteFile and removeDirectory return.
	 */
	public boolean removeAll(String remotePathTemp){   
		boolean flag = false;	            	         
        try {            
            FTPFile[] ftpFiles = ftpClient.listFiles(remotePathTemp);            
            for (FTPFile f : ftpFiles) {
                    if (f.isDirectory()) {
                        removeAll(remotePathTemp +f.getName()+"/");
                    } else {
                        ftpClient.deleteFile(remotePathTemp+f.getName());
                    }
            }
            ftpClient.removeDirectory(remotePathTemp);
            flag = true;
        } catch (IOException e) {
                e.printStackTrace();
        } 
        
        return flag;
    }
	

	/**
	 * Deletes by exact name in remotePathTemp: a version-history name is deleted by full path
	 * without a listing, and any other name only if the listing holds it, with folders going
	 * through removeAll. Returns false when no entry matches.
	 */
	public Boolean Delete(String remotePathTemp, String remoteFileNameTemp) {
		boolean result = false;
		FTPFile[] ftpFiles = null;
		currentPath = remotePathTemp;
		try {
			ftpClient.changeWorkingDirectory(currentPath);
		} catch (IOException e1) {
			result = false;
			e1.printStackTrace();
		}
		
		if (remoteFileNameTemp.contains("<VERSION_HISTORY:")) {
			try {
				System.out.println(currentPath);
				// Paths are built by plain concatenation, so remotePathTemp must end with "/", and
				// a leading "/" is added when missing: "docs/" and "a.txt" give "/docs/a.txt".
				if (currentPath.substring(0, 1).equals("/")) {
					System.out.println( currentPath + remoteFileNameTemp);
					result = ftpClient.deleteFile(currentPath + remoteFileNameTemp);
				} else {
					System.out.println(  "/" + currentPath+ remoteFileNameTemp);
					result = ftpClient.deleteFile("/" + currentPath+ remoteFileNameTemp);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				ftpFiles = ftpClient.listFiles();
			} catch (IOException e1) {
				result = false;
				e1.printStackTrace();
			}
			if (ftpFiles != null) {
				for (FTPFile ftpFile : ftpFiles) {
					if (ftpFile.getName().equals(remoteFileNameTemp)) {
						
						try {
							if(ftpFile.isDirectory()){
					            // The trailing "/" added here is what removeAll needs to append
					            // entry names.
					            result = removeAll( "/" + currentPath + remoteFileNameTemp+"/");
					        }else{
					            result =  ftpClient.deleteFile("/" + currentPath 
					                    + remoteFileNameTemp);
					        }
						} catch (IOException e) {
							result = false;
							e.printStackTrace();
						}
						
					}
				}
			}
								
		}
		return result;
	}

	/**
	 * Renames sfn to fnn relative to remotePathTemp, and the working directory stays there
	 * afterwards; an IOException is returned as false.
	 */
	public Boolean Rename(String remotePathTemp, String sfn, String fnn) {
		Boolean result;
		try {
			ftpClient.changeWorkingDirectory(remotePathTemp);
			result = ftpClient.rename(sfn, fnn);
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Creates fn inside remotePathTemp; a refused request and an IOException are both returned as
	 * false.
	 */
	public Boolean NewFolder(String remotePathTemp, String fn) {
		Boolean result;

		try {
			ftpClient.changeWorkingDirectory(remotePathTemp);
			result = ftpClient.makeDirectory(fn);
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

}
