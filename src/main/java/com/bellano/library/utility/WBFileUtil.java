package com.bellano.library.utility;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FilenameFilter;

public class WBFileUtil {
	/*
	 * 静态变量
	 */
	private static WBFileUtil mFileUtil;
	
	private Context mCtx;
	private WBFileUtil(Context ctx) {
		mCtx = ctx;
	}
	static WBFileUtil instance(Context context) {
		if (mFileUtil == null) {
			mFileUtil = new WBFileUtil(context);
		}
		return mFileUtil;
	}
	
	/**
	 * 获取本地头像信息
	 * 
	 * @return 头像文件路径，不存在时为null
	 */
	public String hasSamePortrait() {
		// Returns the path that getPortraitFile also uses, or null if no file exists there yet.
		final String fullName = WBUserManager.instance(mCtx).getPortraitPath();
		final File imageFile = new File(fullName);
		final Boolean isLocalExists = imageFile.exists();
		if (!isLocalExists) {
			return null;
		}

		return fullName;
	}
	
	/**
	 * 获取头像文件
	 * @return
	 */
	public File getPortraitFile(){
		final String fullName = WBUserManager.instance(mCtx).getPortraitPath();
		final File imageFile = new File(fullName);
		// Only the parent directories are created, so the caller can write the file; the file
		// itself is not created, and a failed mkdirs is not reported.
		if (!imageFile.exists()) {
			final File vDirPath = imageFile.getParentFile();
			vDirPath.mkdirs();
		}
		
		return imageFile;
	}
	
	/**
	 * 获得目录下以指定后缀结尾的文件
	 * @return
	 */
	public File[] local(File dir, String key) {  
        // listFiles returns null when dir is not a readable directory.
        return dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				final File file = new File(filename);
				// Case-insensitive suffix match: key ".JPG" matches "a.jpg".
				if (file.getName().toLowerCase().endsWith(key.toLowerCase())) {
					return true;
				}
				return false;
			}
		});
    }
	
	public File[] local(String fileDir, String key) {  
		return local(new File(fileDir), key);
    }
	
	/**
	 * content路经转换成绝对路径
	 * @param contentUri
	 * @param act
	 * @return
	 */
	public String getRealPathFromURI(Uri contentUri, Activity act) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// The cursor is managed by the activity and is not closed here.
		Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
		if (null != cursor) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Reads the file path from the first row of the result; with no row (the item is gone)
			// the path stays null.
			if (cursor.moveToFirst())
				res = cursor.getString(column_index);
		} else {
			res = contentUri.getPath();
		}
		
		return res;
	}
}
