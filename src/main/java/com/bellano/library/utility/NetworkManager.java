/*
 * Performs the app's HTTP traffic over HttpURLConnection: a GET with query parameters, a JSON POST
 * or PUT, a multipart image upload and an image download, plus a static connectivity check. One
 * lazily created instance keeps the first Context it is given, for string resources and for
 * WBUtils, whose exception parser turns any thrown exception into the result. Request methods
 * return a two-element String array, status code then body or message, instead of throwing.
 * getBitmap returns either a Bitmap or a message String. A response body is read only when the
 * status text equals WBApiConst.ServerCode.SUCC_REST_GET.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bellano.library.R;
import com.bellano.library.api.WBApiConst;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class NetworkManager {
	private Context mCtx;
	private static NetworkManager mNetworkManager;
	private static final String HTTP = "http://";
	private static final String CHARSET = "utf-8"; // 设置编码

	/**
	 * Used only by getBitmap and getData: 10 s to connect and 20 s to read. The post methods apply
	 * the caller's timeOut to both.
	 */
	private static final int CONN_TIME_OUT = 10 * 1000;
	private static final int READ_TIME_OUT = 20 * 1000;

	/**
	 * These are the pieces of the multipart body that postBitmap writes. Each boundary line starts
	 * with PREFIX, the closing one also ends with it, and every header line ends in CRLF.
	 */
	static final String LINEND = "\r\n";
	static final String PREFIX = "--";
	static final String MULTIPART_FROM_DATA = "multipart/form-data";

	/**
	 * The returned array replaces a method's result wholesale; getBitmap takes element 1 of it as
	 * the message.
	 */
	private String[] getExceptionMsg(Exception e) {
		return WBUtils.instance(mCtx).getExceptionUtil().parseException(e);
	}

	private NetworkManager(Context myCtx) {
		mCtx = myCtx;
	}

	/**
	 * The Context passed on the first call is kept for the life of the process; later calls return
	 * that same instance and ignore their argument.
	 */
	public static NetworkManager instance(Context ctx) {

		if (mNetworkManager == null) {

			mNetworkManager = new NetworkManager(ctx);
		}
		return mNetworkManager;
	}

	public static boolean isAvailable(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null and therefore false; an active one must also report
		// isAvailable().
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * 下载图片，成功时返回Bitmap，失败时返回错误信息
	 */
	public Object getBitmap(String url, int sampleSize) {

		Object result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPurgeable = true;
		// With inSampleSize 4 the image decodes at a quarter of its width and height, so 1/16 of
		// the pixels. RGB_565 uses 2 bytes per pixel instead of 4.
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL rurl = new URL(url);
			conn = (HttpURLConnection) rurl
					.openConnection();
			conn.setReadTimeout(READ_TIME_OUT);
			conn.setConnectTimeout(CONN_TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "close");// keep-alive
			conn.setRequestProperty("Charsert", CHARSET);
			// A non-success status returns WBUtils' message for that code without reading the
			// body; the finally block still disconnects.
			if (!WBApiConst.ServerCode.SUCC_REST_GET.equalsIgnoreCase(String.valueOf(conn.getResponseCode()))) {
				return WBUtils.instance(mCtx).getErrorMsg(
						conn.getResponseCode());
			}
			in = conn.getInputStream();
			// The whole body is buffered before decoding. If the bytes are not an image,
			// decodeByteArray returns null, and so does this method.
			byte[] bytes = getBytes(in);
			result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
					options);
		} catch (Exception e) {
			e.printStackTrace();
			String[] results = getExceptionMsg(e);
			result = results[1];
		} finally {
			release(in, conn);
		}
		return result;
	}

	/**
	 * 
	 * GET请求
	 * 
	 * @param url
	 *            web请求的URL
	 * @param params
	 *            附加在URL上的参数
	 */

	public String[] getData(String url, Map<String, String> params) {
		return getData(url, params, "GET");
	}

	public String[] getData(String url, Map<String, String> params, String method) {
		HttpURLConnection conn = null;
		String[] results = new String[2];
		try {
			String urlString = makeUrl(url, params);
			results[0] = WBApiConst.REST_INIT_ERROR_CODE;
			results[1] = WBApiConst.REST_INIT_ERROR_MSG;
			URL rurl = new URL(urlString);
			conn = (HttpURLConnection) rurl.openConnection();
			conn.setReadTimeout(READ_TIME_OUT);
			conn.setConnectTimeout(CONN_TIME_OUT);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Connection", "close");// keep-alive
			conn.setRequestProperty("Charsert", CHARSET);
			// For status 400 and above getInputStream throws, so the catch replaces the pair with
			// the parsed exception and the status code is not kept.
			results[0] = String.valueOf(conn.getResponseCode());
			InputStream in = conn.getInputStream();
			results[1] = read(in);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.e(getClass().getName() + " " + ",method:getData", sw.toString());
			results = getExceptionMsg(e);
		}
		return results;
	}

	/**
	 * @param urlSring
	 *            数据的url
	 * @param httpParams
	 *            附加在url上的参数
	 * @return 一个请求的String
	 * @throws Exception
	 */
	private String makeUrl(String urlSring, Map<String, String> httpParams)
			throws Exception {
		StringBuilder sb = new StringBuilder("");
		// 如果请求为Http则在url后加上参数
		if (httpParams != null) {
			// Example: "a" with {x:"1", y:"a b"} gives "a?x=1&y=a+b". Before the first key, sb
			// holds only "?" or "&", and that length of 1 suppresses a separator there. An empty
			// map leaves a bare "?" or "&" on the URL. Only values are encoded; keys are appended
			// as given.
			if (!urlSring.contains("?")) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			// 迭代应有参数
			Iterator<String> iterator = httpParams.keySet().iterator();
			// 将参数加到URL上
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (sb.length() > 1) {
					sb.append("&");
				}
				sb.append(key + "=");
				sb.append(URLEncoder.encode(httpParams.get(key), CHARSET));
			}
		}
		return urlSring + sb;
	}

	public String[] postOrPutRest(String url, String postjsonParam,
			String method, int timeOut) {
		return postOrPutData(url, postjsonParam, null, method,
				"application/json", timeOut);
	}

	private String[] postOrPutData(String url, String postjsonParam,
			File imageFile, String method, String contentType, int timeOut) {
		HttpURLConnection conn = null;
		// This default pair is kept when the status is not SUCC_REST_GET, except element 0, which
		// then holds the real status while element 1 still reads the 500 display text.
		String[] results = { String
				.valueOf(ErrorCode.WBErrorCode.WBErrorInternalServerError
						.getCode()),
				ErrorCode.WBErrorCode.WBErrorInternalServerError
						.getDisplayName() };
		byte[] body = null;
		if (postjsonParam != null) {
			body = postjsonParam.getBytes();
		}
		try {
			URL rurl = new URL(url);
			conn = (HttpURLConnection) rurl.openConnection();
			conn.setReadTimeout(timeOut);
			conn.setConnectTimeout(timeOut);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Connection", "close");// keep-alive
			conn.setRequestProperty("Charsert", CHARSET);
			conn.setRequestProperty("Content-Type", contentType);

			// The stream is opened and closed even without a body, so a null postjsonParam sends
			// an empty request body.
			DataOutputStream dataOutputStream = new DataOutputStream(
					conn.getOutputStream());
			if (body != null) {
				dataOutputStream.write(body);
			}
			dataOutputStream.flush();
			dataOutputStream.close();

			results[0] = String.valueOf(conn.getResponseCode());
			if (WBApiConst.ServerCode.SUCC_REST_GET.equalsIgnoreCase(results[0])) {
				InputStream in = conn.getInputStream();
				results[1] = read(in);
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(),
					e.getMessage() + " " + e.getCause());
			e.printStackTrace();
			results = getExceptionMsg(e);
		}
		return results;
	}

	public String[] postBitmap(String url, File imageFile, int timeOut) {
		String[] results = { String.valueOf(500),
				"服务器内部错误" };

		// A random UUID gives a boundary that is unlikely to appear inside the image bytes. In the
		// body each use gains PREFIX, giving six dashes before the UUID.
		String boundaryID = "----" + UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		DataOutputStream dataOutputStream = null;
		try {
			URL rurl = new URL(url);
			conn = (HttpURLConnection) rurl
					.openConnection();
			conn.setReadTimeout(timeOut);
			conn.setConnectTimeout(timeOut);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Charsert", CHARSET);
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA
					+ ";boundary=" + boundaryID);
			dataOutputStream = new DataOutputStream(
					conn.getOutputStream());
			StringBuilder temp = new StringBuilder();
			String fileheader = "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ imageFile.getName() + "\"" + LINEND;
			String contentType = "Content-Type: "
					+ mCtx.getString(R.string.content_pics) + "; charset="
					+ CHARSET + LINEND;
			// Part header: the boundary line, then Content-Disposition naming the form field
			// "file" and the file's name, then the type from R.string.content_pics, then a blank
			// line before the bytes.
			temp.append(PREFIX).append(boundaryID).append(LINEND)
					.append(fileheader).append(contentType).append(LINEND);
			dataOutputStream.write(temp.toString().getBytes());
			WBBitmapFactory factory = WBUtils.instance(mCtx)
					.getBitmapFactory();
			// The file is reloaded through WBBitmapFactory with PORTRAIT_SIZE, 150, for both
			// bounds and re-encoded with Bitmap2Bytes. The upload therefore carries those bytes
			// rather than the file's own.
			Bitmap bitmap = factory.getBitmap(imageFile.getAbsolutePath(),
					GlobalUtil.PORTRAIT_SIZE, GlobalUtil.PORTRAIT_SIZE);
			byte[] data = factory.Bitmap2Bytes(bitmap);
			dataOutputStream.write(data);
			dataOutputStream.write(LINEND.getBytes());
			dataOutputStream.write(LINEND.getBytes());
			// The closing boundary, PREFIX + boundary + PREFIX + CRLF, ends the multipart body.
			byte[] end = (PREFIX + boundaryID + PREFIX + LINEND).getBytes();
			dataOutputStream.write(end);
			dataOutputStream.flush();
			dataOutputStream.close();
			results[0] = String.valueOf(conn.getResponseCode());
			if (WBApiConst.ServerCode.SUCC_REST_GET.equalsIgnoreCase(results[0])) {

				InputStream in = conn.getInputStream();
				results[1] = read(in);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("", e.getMessage());
			e.printStackTrace();
			results = getExceptionMsg(e);
		} finally {
			release(dataOutputStream, conn);
		}
		return results;
	}

	/** Closes the stream (a failed close changes nothing for the caller) and disconnects; either may be null. */
	private static void release(Closeable stream, HttpURLConnection conn) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
	}

	public String read(InputStream instream) throws IOException {
		StringBuilder sb = null;
		try {
			sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					instream));
			// Lines are appended with no separator, so "a", a newline, then "b" reads as "ab". The
			// stream is closed in finally even when reading fails.
			String readString = br.readLine();
			while (readString != null) {
				sb.append(readString);
				readString = br.readLine();
			}
		} finally {
			instream.close();
		}
		return sb.toString();
	}

	private byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len;
		int size = 1024;
		byte[] buf;
		buf = new byte[size];
		// Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
		while ((len = is.read(buf, 0, size)) != -1) {
			baos.write(buf, 0, len);
			baos.flush();
		}
		buf = baos.toByteArray();
		return buf;
	}
}
