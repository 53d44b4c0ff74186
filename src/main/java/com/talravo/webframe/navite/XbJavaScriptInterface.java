/*
 * Exposes native features to JavaScript running in a WebView: payment, location, image sharing,
 * opening URLs, clipboard copy and voice playback or recording. Each method hands its arguments to
 * a helper class, and results reach the page by calling back a JavaScript function whose name the
 * page passes in as a string. The payment and share helpers are built fresh on every call. The
 * voice helper is created on first use and then reused by both voice methods.
 */
package com.talravo.webframe.navite;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.talravo.webframe.helper.LocationUtils;
import com.talravo.webframe.plugins.alipay.Alipay;
import com.talravo.webframe.plugins.share.WxShare;
import com.talravo.webframe.plugins.xunfei.Xunfei;

/*
SN移动应用平台扩展的包装器
注意js调用以下本包装器的方法时都需要添加annotation标注
 */
public final class XbJavaScriptInterface {
    /**
     * Serves as the context for system services, intents and every plugin this class creates.
     */
    private Activity 	m_Activity;
    private WebView     m_WebView = null;

    /**
     * Stays null until the first voiceRecord or voicePlay call, so both methods share one Xunfei
     * instance for the life of this interface.
     */
    private Xunfei m_Plug_Xunfei = null;

    public XbJavaScriptInterface(Activity activity, WebView webView) {
        m_Activity = activity;
        m_WebView = webView;
    }

    // sPayType 02 支付宝
    // sOrderInfo 订单信息
    // sCallBackFunc 回调函数名称
    @JavascriptInterface
    public void onlinePay(String sPayType, String sOrderInfo, String sCallBackFunc) {
        // Only type "02" is handled; any other type does nothing and no callback fires. Because
        // equals is called on sPayType, a null type throws NullPointerException.
        if ( sPayType.equals("02") ) {//支付宝
            Alipay  plug_Alipay =new Alipay(m_Activity, m_WebView, sCallBackFunc);
            plug_Alipay.doPay(sOrderInfo);
        }
    }

    // 获得当前用户的地理位置坐标
    // nLocationType 0 网络(电信) 1 GPS 2 最佳
    // sSuccessCallback 获取成功后的js回调函数名称
    // sErrorCallback 获取失败时的js回调函数名称, 如果为空,则调用sSuccessCallback
    @JavascriptInterface
    public void getLoaction(int nLocationType, final String sSuccessCallback, String sErrorCallback) {

        // When the page passes null, an empty string or the literal text "undefined", failures are
        // reported through the success callback instead.
        if ( sErrorCallback == null || sErrorCallback.equals("") || sErrorCallback.equals("undefined") ) {
            sErrorCallback = sSuccessCallback;
        }
         // The anonymous listener can capture only effectively final locals, and sErrorCallback
         // was reassigned above, so a final copy is taken.
         final String sErrorCallback1 = sErrorCallback;
        Location 	location = null;
        // The provider name is used only if no cached fix is found. Types 0 and 2 both register on
        // "network", and every value other than 0 and 2 is treated as GPS.
        String      sProviderType = "network";
        if ( nLocationType == 0 ) {
            location = LocationUtils.getNetWorkLocation(m_Activity);
        } else if ( nLocationType == 2 )  {
            location = LocationUtils.getBestLocation(m_Activity);
        } else {
            sProviderType = LocationManager.GPS_PROVIDER;
            location = LocationUtils.getGPSLocation(m_Activity);
        }

        // With no cached fix, any earlier listener is removed first, then a listener is added that
        // removes itself and reports on its first result.
        if ( location == null ) {
            LocationUtils.unRegisterListener(m_Activity);
            LocationUtils.ILocationListener listener = new LocationUtils.ILocationListener() {
                @Override
                public void onSuccessLocation(Location location) {
                    LocationUtils.unRegisterListener(m_Activity);
                    if (location != null) {
                        LocationUtils.webviewCallBack(location, m_WebView, sSuccessCallback, sErrorCallback1);
                        System.out.println("gps onSuccessLocation location:  lat==" + location.getLatitude() + ", lng==" + location.getLongitude());
                    } else {
                        LocationUtils.webviewCallBack(null, m_WebView, sSuccessCallback, sErrorCallback1);
                        System.out.println("gps location is null");
                    }
                }
            };

            int nResult = LocationUtils.addLocationListener(m_Activity, sProviderType, listener);
            // A nonzero result is taken to mean the permission is missing, and the page is told at
            // once with a null location.
            if ( nResult != 0 ) {//表示没有权限,
                LocationUtils.webviewCallBack(null, m_WebView, sSuccessCallback, sErrorCallback);
                System.out.println("no permission");
            }
        } else {
            // A cached fix is reported right away, before this method returns.
            LocationUtils.webviewCallBack(location, m_WebView, sSuccessCallback, sErrorCallback);
            System.out.println("gps location: lat==" + location.getLatitude() + ", lng==" + location.getLongitude());
        }
    }

    // 图片分享,可分享给好友或朋友圈
    // sShareType - 00好友还是朋友圈选择, 01 分享到朋友圈, 02分享给好友
    // sText 文本
    // sImages 图片列表,分号分隔
    @JavascriptInterface
    public void shareImages(String sShareType, String sText, String sImages, String sCompressSize) {
        WxShare wxShare =new WxShare(m_Activity);
        wxShare.shareImage(sShareType, sText, sImages, sCompressSize);
    }

    /*
    访问静态网址
    @sUrl
     */
    @JavascriptInterface
    public void openUrl(String sUrl) {
        Uri uri = Uri.parse(sUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        m_Activity.startActivity(i);
    }
    /*
    复制到粘贴板
    @sText 文本
     */
    @JavascriptInterface
    public void copyToClipboard(String sText, String sToast) {
        // The toast appears only when the clipboard service exists and sToast is neither empty nor
        // "undefined".
        ClipboardManager myClipboard = (ClipboardManager) m_Activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (myClipboard != null) {
            myClipboard.setText(sText);
            if ( sToast != null && !sToast.equals("") && !sToast.equals("undefined") ) {
                Toast.makeText(m_Activity, sToast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //////////////////// 以下是plug-in ///////////////////////////////
    @JavascriptInterface
    public void voicePlay(String sText, String sVoiceName, String sCallBackFunc) {
        // Lazy creation shared with voiceRecord.
        if ( m_Plug_Xunfei == null )
            m_Plug_Xunfei = new Xunfei(m_Activity, m_WebView);
        m_Plug_Xunfei.voice_Play(sText, sVoiceName, sCallBackFunc);
    }

    @JavascriptInterface
    public void voiceRecord(String sAction, String sCallBackFunc) {
        if ( m_Plug_Xunfei == null )
            m_Plug_Xunfei = new Xunfei(m_Activity, m_WebView);
        m_Plug_Xunfei.voice_Record(sAction, sCallBackFunc);
    }
}
