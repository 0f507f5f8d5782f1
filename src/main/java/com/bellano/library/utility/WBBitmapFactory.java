/*
 * Keeps one process-wide instance. getBitmap decodes the bounds, then decodes a down-sampled copy
 * and crops it, while the two writers compress to JPEG at quality 100, one into memory and one
 * into the avatar file.
 */
package com.bellano.library.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes image files at a given size and writes the avatar. Images are compressed as JPEG, the
 * type R.string.content_pics announces for the upload.
 */
public class WBBitmapFactory {
	private static WBBitmapFactory mFactory;

	private Context mCtx;

	private WBBitmapFactory(Context context) {
		mCtx = context;
	}

	/**
	 * Later calls ignore their context; the instance keeps the one it was first created with.
	 */
	static WBBitmapFactory instance(Context context) {
		if (mFactory == null) {
			mFactory = new WBBitmapFactory(context);
		}
		return mFactory;
	}

	/**
	 * Decodes the file down-sampled, then scales and centre-crops it to exactly w x h.
	 * 
	 * @return null if the file can't be decoded
	 */
	public Bitmap getBitmap(String filePath, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		// The smaller ratio is used so that neither side drops below the target: a 4000x3000 file
		// for 200x200 gives min(20, 15) = 15, which the decoder may round down to a power of two.
		// A smaller image gives 0, clamped to 1. w and h must be positive, or the division throws.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		opts.inJustDecodeBounds = false;
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(filePath, opts), w, h,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes the bitmap to the avatar file (WBFileUtil.getPortraitFile).
	 */
	public void saveBitmap2LocalFile(Bitmap bm) {
		try {
			FileOutputStream out = new FileOutputStream(WBFileUtil.instance(mCtx).getPortraitFile());
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(GlobalUtil.LOG_TAG, "avatar not saved", e);
		}
	}
}
