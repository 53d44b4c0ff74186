/*
 * Answers a WebView file-chooser request with one image, either taken with the camera or picked
 * from the gallery. selectImage and selectImages store a single-Uri or a Uri-array callback plus
 * the accept type, then trySelectImage makes sure camera and storage permissions are granted
 * before doSelectImage builds a timestamped output path and offers camera or gallery. The pick
 * comes back through startActivityForResult with REQ_CAMERA or REQ_CHOOSE; afterOpenCamera and
 * afterChosePic compress the chosen file into that path. They read the paths set earlier, so they
 * depend on doSelectImage having run first. receiveValue hands the result to whichever callback is
 * stored and then drops it.
 */
package com.talravo.webframe.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CCamera {
	private Activity m_Activity = null;
	/**
	 * Only one of this and mUploadMessageAboveL is set by selectImage or selectImages, and
	 * receiveValue clears each after a single delivery.
	 */
	private ValueCallback<Uri> mUploadMessage = null;
	private ValueCallback<Uri[]> mUploadMessageAboveL = null;
	/**
	 * Read both when choosing between dialog and gallery and when filtering the picked file's
	 * extension; doSelectImage calls contains on it, so it must be non-null there.
	 */
	private String mAcceptType = null;				// 可选择的文件类型
	/**
	 * Holds the temp directory first, then the full target name; both after-methods compress into
	 * it.
	 */
	private String mCompressPath;					// 压缩后的文件地址	
	private String mImagePath;						// 文件未压缩时的地址
	public Uri mCameraUri;							// 拍照后的文件地址	

	public CCamera(Activity activity) {
		m_Activity = activity;
	}
	
	public void selectImage(ValueCallback<Uri> uploadMsg, String acceptType) {
		mUploadMessage = uploadMsg;
		mUploadMessageAboveL = null;
		mAcceptType = acceptType;
		trySelectImage();
	}

	public void selectImages(ValueCallback<Uri[]> filePathCallback, String acceptType) {
		mUploadMessage = null;
		mUploadMessageAboveL = filePathCallback;
		mAcceptType = acceptType;
		trySelectImage();
	}

	/**
	 * Only one permission is requested per call and the call then ends, so camera is checked
	 * before storage and nothing opens until both are granted.
	 */
	public void trySelectImage() {
		if (!FileUtil.checkSDcard()) return;
		
		// 相机权限
		if (ContextCompat.checkSelfPermission(m_Activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {			
			ActivityCompat.requestPermissions(m_Activity, new String[] { Manifest.permission.CAMERA, }, 
					MY_PERMISSIONS_REQUEST_CAMERA);
			return;
		}
		
		// 存储权限
		if (ContextCompat.checkSelfPermission(m_Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {			
			ActivityCompat.requestPermissions(m_Activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, }, 
					MY_PERMISSIONS_REQUEST_STORAGE);
			return;
		}		
		
		doSelectImage();
	}

	// 打开选择照片，判断是相机还是图库
	private void doSelectImage() {
		if (!FileUtil.checkSDcard()) return;
				
		// 创建存储的路径
		mCompressPath = Environment.getExternalStorageDirectory().getPath() + "/xb_wmp/temp";
		File file = new File(mCompressPath);
		file.mkdirs();
		
		// Second-resolution stamp, so the name only changes once per second.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		mCompressPath = mCompressPath + File.separator + "xb_" + timeStamp + ".jpg";			
		
		// 打开选择照片
		if (mAcceptType.contains("camera")) {
			final String[] items = { "相机", "图库" };
			new AlertDialog.Builder(m_Activity)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0: {
								openCamera();
								break;
							}
							case 1: {
								chosePic();
								break;
							}
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							receiveValue(null);
						}
					})
					.show();
		} else {
			chosePic();
		}
	}

	// 打开照相机
	private void openCamera() {
		// 拍照存储的文件
		mImagePath = Environment.getExternalStorageDirectory().getPath() + "/xb_wmp/temp/temp.jpg";
		FileUtil.delFile(mImagePath);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// From Android N a FileProvider content Uri with authority package name plus
		// ".fileprovider" is passed; older versions get a plain file Uri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(m_Activity
				, m_Activity.getPackageName() + ".fileprovider", new File(mImagePath)) : Uri.fromFile(new File(mImagePath)));
		m_Activity.startActivityForResult(intent, REQ_CAMERA);
		System.out.println("启动照相机");
	}
	
	// 打开照相机之后的处理
	public void afterOpenCamera() {		
		System.out.println("已完成了照相");
		// Compresses the raw capture into mCompressPath, exposes it as a file Uri, then removes
		// the raw file.
		mCameraUri = Uri.fromFile(FileUtil.compressFile(mImagePath, mCompressPath));
		FileUtil.delFile(mImagePath);		// 删除临时存储文件
	}
	
	/**
	 * Registers the file in MediaStore by its absolute path as a JPEG.
	 */
	private void addImageGallery(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		m_Activity.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	// 从图库选择图片
	private void chosePic() {
		// 选择需要删除原有的目标文件
		FileUtil.delFile(mCompressPath);
		
		// 启动系统图库的Action
		Intent i = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Build.VERSION_CODES.KITKAT = 19
			i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
		} else {
			i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		Intent chooseIntent = Intent.createChooser(i, null);
		m_Activity.startActivityForResult(chooseIntent, REQ_CHOOSE);
	}

	// 从图库选择图片之后的数据处理
	public Uri afterChosePic(Intent intent) {
		boolean accepted = false;
		String[] proj = { MediaStore.Images.Media.DATA };
		// Assumes the picked Uri exposes a DATA column; a null cursor, an empty one or a row without
		// a file path is reported and yields null.
		Cursor cursor = m_Activity.managedQuery(intent.getData(), proj,
				null, null, null);
		if (cursor == null) {
			Toast.makeText(m_Activity, "获取图片失败", Toast.LENGTH_SHORT).show();
			return null;
		}
		// Throws if the provider has no DATA column.
		int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		String imagePath = cursor.moveToFirst() ? cursor.getString(index) : null;		// 选择到的文件路径
		if (imagePath == null) {
			Toast.makeText(m_Activity, "获取图片失败", Toast.LENGTH_SHORT).show();
			return null;
		}
		String lowerPath = imagePath.toLowerCase();

		// 判断选择的图片文件是否符合指定格式
		String acceptType = mAcceptType;
		if (acceptType == null || acceptType.equals("")) {
			accepted = true;
		} else {
			if (acceptType.equals("camera"))
				acceptType = "image/*";
			int idx = acceptType.indexOf("/");
			if (idx > 0) {
				String type0 = acceptType.substring(0, idx);	// 限定类型
				String type1 = acceptType.substring(idx + 1);	// 限定文件格式
				if (type1.equals("*")) {
					if (type0.equals("image"))
						type1 = "png,jpeg,gif,tif,jpg";
					else if (type0.equals("video"))
						type1 = "mp4,mpg,mpeg,3gp";
					else if (type0.equals("audio"))
						type1 = "mp3,aac,wav";
				}
				acceptType = type1;
			}
			
			// Plain suffix match, not an extension check, and blank entries are skipped; an
			// unknown major type with "*" keeps "*" as its only entry.
			String[] accepts = acceptType.split(",");
			for (String accept : accepts) {
				String t = accept.trim();
				if (t.equals(""))
					continue;
				if (lowerPath.endsWith(t)) {
					accepted = true;
					break;
				}
			}
		}

		if (accepted) {
			// Returns a file Uri of the compressed copy; a rejected or unreadable pick returns
			// null after a toast.
			return Uri.fromFile(FileUtil.compressFile(imagePath, mCompressPath));
		} else {
			Toast.makeText(m_Activity, "您选择的文件格式不正确", Toast
					.LENGTH_SHORT).show();
			return null;
		}
	}

	/**
	 * For the array callback, null is passed through as null rather than an empty array; later
	 * calls do nothing until a new select call stores a callback.
	 */
	public void receiveValue(Uri r) {
		if (mUploadMessage != null) {
			mUploadMessage.onReceiveValue(r);
			mUploadMessage = null;
		}
		if (mUploadMessageAboveL != null) {
			if (r == null) {
				mUploadMessageAboveL.onReceiveValue(null);
			} else {
				Uri[] uris = new Uri[1];
				uris[0] = r;
				mUploadMessageAboveL.onReceiveValue(uris);
			}
			
			mUploadMessageAboveL = null;
		}
	}
		
	public static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Request codes passed to requestPermissions for the storage and camera prompts.
	 */
	public static final int MY_PERMISSIONS_REQUEST_STORAGE = 6;		// 存储权限请求码
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 7;		// 相机权限请求码

	/**
	 * Request codes passed to startActivityForResult, telling a camera result from a gallery
	 * result.
	 */
	public static final int REQ_CAMERA = 2;
	public static final int REQ_CHOOSE = 3;
}
