/*
 * Keeps the signed-in user's session data in static fields that any class can read and change.
 */
package com.ralvono.jmyp.ftp;

import com.ralvono.jmyp.tools.FileOperation;

public class User {
	public static float sh = 0;
	public static float sw = 0;
	// 用户名
	public static String userName = "";
	// 密码
	public static String password = "";
	// 用户类型
	public static Boolean userType = false;
	// 用户空间大小
	public static float size = 0;
	// 当前已使用空间
	public static float used = 0;

	public static String time = "";
	// 组
	public static String groups = "";
	// 密钥
	public static String key = null;
	// 目录排序方式
	public static String SORT = "name";
	//目标路径
	public static String aimPath="";

	/**
	 * Builds the user's local folder from the SD path and userName; while userName is still empty,
	 * the path ends with a slash.
	 */
	public static String getLocalPath() {
		return FileOperation.getSDPath() + "/隐形云加密云盘/" + userName;
	}
}
