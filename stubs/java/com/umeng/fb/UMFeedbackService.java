package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

/**
 * Stand-in for the Umeng feedback SDK (not served here). Its feedback screen is a plain dialog
 * in which the user types a message; a sent message is written to the log ("UMFeedback"), as
 * there is no feedback service to receive it and so no replies to notify.
 */
public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setTitle("用户反馈").setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("UMFeedback", input.getText().toString());
					}
				}).setNegativeButton("取消", null).show();
	}
}
