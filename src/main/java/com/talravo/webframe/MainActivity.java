/*
 * Hosts the web app in a full-screen WebView with JavaScript enabled and a bridge object
 * registered under the name "xb", then loads the home URL from resources. File inputs on the page
 * are passed to CCamera, and a long-press on an image passes its URL to CSaveImage on a background
 * thread. Results come back through two activity callbacks: onActivityResult sends camera and
 * gallery results to CCamera, and onRequestPermissionsResult resumes whichever CCamera or
 * CSaveImage job asked for a permission. At start it requests only the location and microphone
 * permissions not yet granted, and loads the page without waiting for the answer.
 */
package com.talravo.webframe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talravo.webframe.helper.CCamera;
import com.talravo.webframe.helper.CSaveImage;
import com.talravo.webframe.navite.XbJavaScriptInterface;

import java.util.ArrayList;
import java.util.List;

/*
启动页: 在WebView中打开web应用, 并把 xb 桥接、拍照上传和图片保存接到页面上
 */
public class MainActivity extends Activity {
    private static final int MY_PERMISSIONS_REQUEST_START = 9;		// 启动时的定位和录音权限请求码

    /**
     * The camera and save helpers live in fields because their work finishes later, in this
     * activity's result callbacks.
     */
    private WebView m_WebView;
    private CCamera m_Camera;
    private CSaveImage m_SaveImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Camera = new CCamera(this);
        m_SaveImage = new CSaveImage(this);

        m_WebView = new WebView(this);
        setContentView(m_WebView);
        m_WebView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient makes links load inside this WebView instead of being
        // handed to another app.
        m_WebView.setWebViewClient(new WebViewClient());
        m_WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                m_Camera.selectImages(filePathCallback, TextUtils.join(",", params.getAcceptTypes()));
                return true;
            }

            // 旧版本WebView调用
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                m_Camera.selectImage(uploadMsg, acceptType);
            }
        });
        m_WebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The hit test describes what was under the last touch. Only an image continues;
                // returning false lets the default long-press handling run for anything else.
                final WebView.HitTestResult result = m_WebView.getHitTestResult();
                if (result == null || result.getType() != WebView.HitTestResult.IMAGE_TYPE)
                    return false;
                // The image URL is downloaded, so the work stays off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        m_SaveImage.url2bitmap(result.getExtra());
                    }
                }).start();
                return true;
            }
        });
        // Scripts see the bridge as window.xb. A registration takes effect on the next page load,
        // so it must come before loadUrl.
        m_WebView.addJavascriptInterface(new XbJavaScriptInterface(this, m_WebView), "xb");

        List<String> missing = new ArrayList<>();
        for (String permission : new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO }) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // When all three permissions are already granted, no request is made at all.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), MY_PERMISSIONS_REQUEST_START);

        m_WebView.loadUrl(getString(R.string.home_url));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CCamera.REQ_CAMERA && resultCode == RESULT_OK) {
            // afterOpenCamera runs before mCameraUri is read, so the page receives the URI that
            // step leaves behind.
            m_Camera.afterOpenCamera();
            m_Camera.receiveValue(m_Camera.mCameraUri);
        } else if (requestCode == CCamera.REQ_CHOOSE && resultCode == RESULT_OK && data != null) {
            m_Camera.receiveValue(m_Camera.afterChosePic(data));
        } else if (requestCode == CCamera.REQ_CAMERA || requestCode == CCamera.REQ_CHOOSE) {
            m_Camera.receiveValue(null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which suits the single-permission requests handled here.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == CCamera.MY_PERMISSIONS_REQUEST_STORAGE || requestCode == CCamera.MY_PERMISSIONS_REQUEST_CAMERA) {
            // On a grant, trySelectImage retries the whole selection, which can ask for the next
            // permission in turn, e.g. camera first and then storage.
            if (granted)
                m_Camera.trySelectImage();
            else
                m_Camera.receiveValue(null);
        } else if (requestCode == CSaveImage.MY_PERMISSIONS_REQUEST_STORAGE && granted) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    m_SaveImage.tryUrl2Bitmap();
                }
            }).start();
        }
    }
}
