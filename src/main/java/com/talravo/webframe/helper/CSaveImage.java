/*
 * Downloads an image from a URL and saves it as a JPEG in the external Pictures folder, then has
 * the media scanner index it. url2bitmap stores the URL and either requests storage permission and
 * returns, or goes straight to tryUrl2Bitmap, which reads that stored URL. Download, decode and
 * file writing run on the calling thread, while every toast and the scan broadcast are posted with
 * runOnUiThread. A download or save failure shows a toast and prints the stack trace.
 */
package com.talravo.webframe.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class CSaveImage {
	private Activity m_Activity = null;
	/**
	 * Kept across the permission prompt so tryUrl2Bitmap can later run with no argument.
	 */
	private String m_Url = null;		// 下载图片的url

	public CSaveImage(Activity activity) {
		m_Activity = activity;
	}	
		
	public void url2bitmap(String url) {
		m_Url = url;
		
		// 权限
		if (ContextCompat.checkSelfPermission(m_Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {			
			ActivityCompat.requestPermissions(m_Activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, }, 
					MY_PERMISSIONS_REQUEST_STORAGE);
			return;
		}	
		
		tryUrl2Bitmap();
	}
	
	public void tryUrl2Bitmap() {
		try {
			// 网络url转bitmap
	        URL myFileUrl = new URL(m_Url);  
	        URLConnection conn = myFileUrl.openConnection();  
	        // The cast needs an http or https connection; any other kind throws and ends in the
	        // failure toast. A length of -1 or 0 falls back to the default buffer size.
	        int contentLength = ((HttpURLConnection) conn).getContentLength();	// 数据长度  
	        conn.connect();  
	        InputStream is = conn.getInputStream();  	        
	        // 长度未知时使用默认缓冲区大小
	        BufferedInputStream bis = contentLength > 0 ? new BufferedInputStream(is, contentLength) : new BufferedInputStream(is);  	          
	        Bitmap bitmap = BitmapFactory.decodeStream(bis);
	          
	        bis.close();  
	        is.close();  
	          
	        // decodeStream yields null for data it cannot decode; then nothing is saved and no
	        // toast appears.
	        if (null != bitmap) {  
	          save2Album(bitmap);  
	        }  
		} catch (final Exception e) {
			m_Activity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			        Toast.makeText(m_Activity.getBaseContext(), "图片下载失败", Toast.LENGTH_SHORT).show();
			    }
			});				
			
			e.printStackTrace();
		}  
	}	
	
	private void save2Album(Bitmap bitmap) {
	    String fileName;  
	    File file;  	    
	    	    
	    file = new File(Environment.getExternalStorageDirectory(), "Pictures");
	    if(!file.exists()){  
	       // Creates only the last directory level.
	       file.mkdir();  
	    }  
	    	    
		// MD5 of a fresh UUID gives each save a new name instead of overwriting an earlier image.
		String prefix = HashEnc.getUUID(); 
		prefix = HashEnc.MD5(prefix);
	    fileName = prefix + ".jpg";
	    
	    file = new File(file, fileName);
	    
	    try {
	        FileOutputStream fos = new FileOutputStream(file);
	        // Always written as JPEG at quality 100, whatever format was downloaded.
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        fos.close();
	        
	        onSaveSuccess(file);
	    } catch (IOException e) {
			m_Activity.runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			        Toast.makeText(m_Activity.getBaseContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
			    }
			});

	        e.printStackTrace();
	    }
	}
		
	private void onSaveSuccess(final File file) {
		m_Activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		        // Lets gallery apps list the new file without a rescan of the whole storage.
		        m_Activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		        Toast.makeText(m_Activity.getBaseContext(), "图片保存成功", Toast.LENGTH_SHORT).show();				        
		    }
		});			
	}
	
	/**
	 * Distinct from the codes used in CCamera.
	 */
	public static final int MY_PERMISSIONS_REQUEST_STORAGE = 8;		// 存储权限请求码
}
