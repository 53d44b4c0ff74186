package com.talravo.webframe.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers for the upload flow: storage state, deleting, and shrinking an image into a JPEG.
 */
public class FileUtil {
	private static final int MAX_SIDE = 1280;		// 压缩后图片的最大边长

	// 外部存储是否可用
	public static boolean checkSDcard() {
		// Only the mounted state counts. Read-only media reports false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void delFile(String path) {
		File file = new File(path);
		// A missing file is ignored, so deleting twice does nothing.
		if (file.exists())
			file.delete();
	}

	/**
	 * Decodes src scaled down by a power of two until neither side is over MAX_SIDE and writes it
	 * to dst as a JPEG. When src does not decode, src itself is returned.
	 */
	public static File compressFile(String src, String dst) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, bounds);
		int w = bounds.outWidth;
		int h = bounds.outHeight;
		int sampleSize = 1;
		// Both sides halve until neither exceeds 1280. For example, 2000x600 becomes 1000x300 with
		// sampleSize 2, and 3000 wide becomes 750 with sampleSize 4.
		while (w > MAX_SIDE || h > MAX_SIDE) {
			w = w / 2;
			h = h / 2;
			sampleSize = sampleSize * 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// A file that is not an image leaves the bounds non-positive, so the full decode is
		// skipped.
		Bitmap bitmap = w > 0 && h > 0 ? BitmapFactory.decodeFile(src, options) : null;
		if (bitmap == null)
			return new File(src);
		try {
			FileOutputStream fos = new FileOutputStream(dst);
			// JPEG at quality 80. When the write fails, the caller receives src unchanged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return new File(dst);
		} catch (IOException e) {
			e.printStackTrace();
			return new File(src);
		}
	}
}
