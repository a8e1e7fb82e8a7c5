package com.ralvono.jmyp.tools;

import android.content.Context;
import android.os.Environment;

import com.ralvono.jmyp.ftp.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Local files and the key store. The key file User.getLocalPath()/Key/<userName>.properties holds
 * one key per space title ("我的文件" or a group name), as the hex form of the 16-byte SM4 key.
 */
public class FileOperation {

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The roots of every mounted storage: the primary one, then each removable one, e.g.
	 * "/storage/1234-5678" from its app folder "/storage/1234-5678/Android/data/<package>/files".
	 */
	public static String[] getAllSDPath(Context context) {
		ArrayList<String> roots = new ArrayList<String>();
		roots.add(getSDPath());
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] != null) {
				String path = dirs[i].getPath();
				int app = path.indexOf("/Android/data/");
				roots.add(app > 0 ? path.substring(0, app) : path);
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	/**
	 * The entries of dir, folders first, then by name; null when dir cannot be listed.
	 */
	public static ArrayList<FileInfo> getFiles(Context context, String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		for (File file : files) {
			FileInfo info = new FileInfo();
			info.Name = file.getName();
			info.Path = file.getPath();
			info.IsDirectory = file.isDirectory();
			info.Size = file.isDirectory() ? 0L : file.length();
			info.lastmodify = format.format(new Date(file.lastModified()));
			list.add(info);
		}
		Collections.sort(list, new Comparator<FileInfo>() {
			public int compare(FileInfo f1, FileInfo f2) {
				if (f1.IsDirectory != f2.IsDirectory)
					return f1.IsDirectory ? -1 : 1;
				return f1.Name.compareTo(f2.Name);
			}
		});
		return list;
	}

	/**
	 * Makes the user's folders: Key, Download and temp.
	 */
	public static void createFiledir() {
		new File(User.getLocalPath() + "/Key").mkdirs();
		new File(User.getLocalPath() + "/Download").mkdirs();
		new File(User.getLocalPath() + "/temp").mkdirs();
	}

	public static void copyFile(File source, File target) throws IOException {
		target.getParentFile().mkdirs();
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Stores the key typed for title (8 to 32 characters) as the hex of its 16-byte MD5, keeping
	 * the keys of the other titles.
	 */
	public static void writekey(String key, File keyFile, String title) throws Exception {
		Properties keys = load(keyFile);
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		keys.setProperty(title, String.format("%032x", new BigInteger(1, digest)));
		keyFile.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(keyFile);
		try {
			keys.store(out, null);
		} finally {
			out.close();
		}
	}

	public static boolean isKey(String title) {
		File keyFile = new File(User.getLocalPath() + "/Key/" + User.userName + ".properties");
		try {
			return keyFile.exists() && load(keyFile).getProperty(title) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The hex text of title's key; fails when the file has no key for title.
	 */
	public static byte[] readKey(File keyFile, String title) throws IOException {
		String key = load(keyFile).getProperty(title);
		if (key == null)
			throw new IOException("no key for " + title);
		return key.getBytes("UTF-8");
	}

	private static Properties load(File keyFile) throws IOException {
		Properties keys = new Properties();
		if (keyFile.exists()) {
			InputStream in = new FileInputStream(keyFile);
			try {
				keys.load(in);
			} finally {
				in.close();
			}
		}
		return keys;
	}
}
