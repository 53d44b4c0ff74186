package com.talravo.webframe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.talravo.webframe.navite.XbJavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** Starts MainActivity as the app does and gives the tests its WebView, its bridge and a local image server. */
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebView webView;
    protected XbJavaScriptInterface xb;
    private HttpServer server;

    @Before
    public void startApp() {
        // Mounted storage makes FileUtil.checkSDcard() true for the upload and save paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // These are the three start-up permissions, so onCreate requests nothing unless a test
        // denies them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.setupActivity(MainActivity.class);
        // setContentView(m_WebView) makes the WebView the only child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This is the same object the page reaches as "xb".
        xb = (XbJavaScriptInterface) shadowOf(webView).getJavascriptInterface("xb");
    }

    @After
    public void stopServer() {
        // A server exists only when a test called serve().
        if (server != null)
            server.stop(0);
    }

    /** The script that the page was last given, once the main looper has run. */
    protected String js() {
        // Idling runs the script that LocationUtils.webviewCallBack and others post to the
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the condition holds, for work that a job does on its own thread. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each turn so that posts
        // from worker threads run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
        }
        assertTrue("timed out", false);
    }

    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves body from this machine's loopback and returns its URL. */
    protected String serve(final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context answers every path, so the "/img.png" in the returned URL is only a
        // name.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
    }
}
