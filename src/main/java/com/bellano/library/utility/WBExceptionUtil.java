/*
 * Turns any exception into a two-string array for display, holding a code and a message, from a
 * lazily created shared instance. An empty message gets the connection-failure text; a
 * SocketException that is not a ConnectException keeps its message. Timeouts, connect failures and
 * missing paths get fixed texts, and other exceptions keep their own message.
 */
package com.bellano.library.utility;

import android.content.Context;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class WBExceptionUtil {
	/*
	 * 静态变量
	 */
	private static WBExceptionUtil mException;
	
	private Context mCtx;
	private WBExceptionUtil(Context ctx) {
		mCtx = ctx;
	}
	public static WBExceptionUtil instance(Context context) {
		if (mException == null) {
			mException = new WBExceptionUtil(context);
		}
		return mException;
	}

	/**
	 * 异常解析
	 * @param ex
	 * @return errorMsg[2]: 第一个为错误码（int对应的string），第二个为错误码解析
	 */
	public String[] parseException(Exception ex) {
		String[] errorMsg = new String[2];
		
		String err = ex.getMessage();
		// Checked first, so an exception of any type with a null or empty message gets the
		// connection-failure text.
		if (null == err || err.length() < 1) {
			err = ErrorCode.WBErrorCode.WBErrorServiceConnFail.getDisplayName();
		} else if (ex instanceof SocketException && !(ex instanceof ConnectException)) {
			// 保留原始异常信息
		} else if (ex instanceof SocketTimeoutException) {
			err = "连接超时,请重试";
		} else if (ex instanceof ConnectException) {
			err = "系统服务连接失败";
		} else if (ex instanceof FileNotFoundException) {
			err = "请求路径出错，请重试";
		} else if (ex instanceof Exception) {
			err =ex.getMessage();
		} else {
			err = ErrorCode.WBErrorCode.WBErrorCodeError.getDisplayName();
		}

		// The code slot always holds the ordinal of WBErrorCodeError, whichever branch chose the
		// text.
		errorMsg[0] = String.valueOf(ErrorCode.WBErrorCode.WBErrorCodeError.ordinal());
		errorMsg[1] = err;
		
		return errorMsg;
	}
	
}
