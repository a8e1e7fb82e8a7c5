package com.ralvono.jmyp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog, one at a time, and its plain alerts. A dialog window needs an
 * activity, so an alert asked for by the service shows over the screen that opened the last
 * progress dialog.
 */
public class TipsDialog {
	private static ProgressDialog progressDialog;
	private static Context activity;

	public static void StartProgressDialog(Context context, String title, String message) {
		CloseProgressDialog();
		if (context instanceof Activity)
			activity = context;
		progressDialog = ProgressDialog.show(context, title, message, true, false);
	}

	public static void UpdateProgress(String message) {
		if (progressDialog != null)
			progressDialog.setMessage(message);
	}

	public static void CloseProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void OkAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context instanceof Activity || activity == null ? context : activity)
				.setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}
}
