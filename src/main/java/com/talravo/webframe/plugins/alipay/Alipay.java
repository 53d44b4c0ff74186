/*
 * Runs an Alipay SDK payment on a worker thread and reports the result to a JavaScript function in
 * the WebView. doPay starts the thread. The payV2 result map goes back through mHandler, which
 * runs on the looper of the thread that built this object. The handler turns the map into JSON,
 * wraps it as a JavaScript string literal and runs the named callback on the WebView's thread. One
 * instance serves one payment and its callback name.
 */
package com.talravo.webframe.plugins.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;

import java.util.Map;

//
// 支付宝
//

public class Alipay {
    /**
     * Tags payment result messages; the handler ignores every other message code.
     */
    private static final int SDK_PAY_FLAG = 1;

    private Activity    m_Activity;
    private WebView     m_WebView = null;
    private String      m_callBackFunc = null;

    public Alipay(Activity activity, WebView webView, String sCallBackFunc) {
        m_Activity = activity;
        m_WebView = webView;
        m_callBackFunc = sCallBackFunc;
    }

    /**
     * Accepts a plain identifier or a dotted path such as app.pay.done. Anything holding
     * parentheses, spaces or quotes is rejected, so only a function name can be spliced into the
     * script built below.
     */
    private static boolean isFunctionName(String name) {
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    public void doPay(final String sOrderInfo) {

        System.out.println("调用支付信息:" + sOrderInfo + ", 回调函数为:" + m_callBackFunc);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask 			alipay = new PayTask(m_Activity);
                // payV2 blocks until the payment flow ends, which is why it runs off the main
                // thread.
                Map<String, String> result = alipay.payV2(sOrderInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        new Thread(payRunnable).start();
    }


    /**
     * The field initializer runs during construction, so this Handler binds to the constructing
     * thread's looper and needs that thread to have one.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Map map = (Map) msg.obj;
                    final  String  strValue = JSON.toJSONString(map);
                    if ( !isFunctionName(m_callBackFunc) ) {
                        Log.w("msp", "支付回调函数名无效:" + m_callBackFunc);
                        break;
                    }
                    // The JSON text is encoded a second time as a string literal, so a result map
                    // {resultStatus=9000} reaches the callback cb as
                    // cb("{\"resultStatus\":\"9000\"}"), one string argument.
                    final  String  strScript = "javascript:" + m_callBackFunc + "(" + JSON.toJSONString(strValue) + ")";
                    Log.i("msp", "支付回调:" + strScript);
                    m_WebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // evaluateJavascript exists from API 19 (KITKAT); on older versions
                            // the script is not run.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                m_WebView.evaluateJavascript(strScript, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String sResult) {
                                        Log.i("msp", "支付js结果:" + sResult);
                                    }
                                });

                            }
                        }
                    });
                    break;
                }
            }
        }
    };

}
