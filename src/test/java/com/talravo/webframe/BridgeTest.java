/*
 * Calls each bridge method directly on the object MainActivity registered. It checks the outcome
 * through the last script the page was given, toasts, the clipboard, started intents, and
 * Robolectric's location, speech and text-to-speech shadows. Jobs that finish on another thread,
 * such as paying and sharing, are waited for with await.
 */
package com.talravo.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Each job that XbJavaScriptInterface offers a page, called on the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

    @Test
    public void payAnswersTheCallbackUnpaidAndIgnoresANameThatIsNoFunction() throws Exception {
        // "alert(1);x" is not a bare function name, so only a log line appears and no script is
        // sent. The test waits for that log line before checking.
        xb.onlinePay("02", "order", "alert(1);x");
        await(() -> ShadowLog.getLogsForTag("msp").stream().anyMatch(l -> l.msg.startsWith("支付回调函数名无效")));
        assertNull(js());

        // A dotted name is accepted. The result reaches it as one double-quoted JSON string with
        // its inner quotes escaped, here carrying resultStatus 6001.
        xb.onlinePay("02", "order", "page.onPay");
        await(() -> js() != null);
        assertTrue(js(), js().startsWith("javascript:page.onPay(\"{"));
        assertTrue(js(), js().contains("\\\"resultStatus\\\":\\\"6001\\\""));
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void locationAnswersTheLastKnownFixOfTheProviderAsked() {
        // With only a network fix stored, both kind 0 and kind 2 answer with it. Once a GPS fix
        // exists, kind 2 answers with the GPS fix instead.
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.5, 114.25));
        xb.getLoaction(0, "ok", "err");
        assertEquals("javascript:ok('30.5','114.25')", js());
        xb.getLoaction(2, "ok", "err");
        assertEquals("javascript:ok('30.5','114.25')", js());

        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
        xb.getLoaction(2, "ok", "err");
        assertEquals("javascript:ok('1.5','2.5')", js());
    }

    @Test
    public void locationWithoutAFixWaitsForTheFirstUpdate() {
        // Kind 1 with no GPS fix sends nothing yet and registers one GPS listener.
        xb.getLoaction(1, "ok", "err");
        assertNull(js());
        assertEquals(1, locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // The first update answers the page, and the listener is then removed, so waiting is
        // one-shot.
        locations().simulateLocation(fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
        assertEquals("javascript:ok('1.5','2.5')", js());
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationWithoutPermissionAnswersTheErrorCallback() {
        // Without permission the error callback runs even though a GPS fix is stored.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1.5, 2.5));
        xb.getLoaction(1, "ok", "err");
        assertEquals("javascript:err('','')", js());
        // An error name of "undefined" falls back to the success name with empty arguments.
        xb.getLoaction(1, "ok", "undefined");
        assertEquals("javascript:ok('','')", js());
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void shareWithoutWeChatOnlyTellsSo() {
        // When no WeChat package is installed, sharing shows only a toast and leaves the clipboard
        // untouched.
        xb.shareImages("02", "title", "http://127.0.0.1:9/a.png", "0");
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(clipboard().getText());
    }

    @Test
    public void shareDownloadsTheImagesAndStartsWeChat() throws Exception {
        // Installing a package with that name is enough for the bridge to treat WeChat as present.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        String url = serve(png(200, 120));

        // "title@@tip" splits into clipboard text and a toast, and image URLs are separated by
        // ";". With "50", the 200-pixel-wide image is stored 100 wide as share_0.png and
        // share_1.png under snweb in the external cache.
        xb.shareImages("02", "title@@tip", url + ";" + url, "50");
        assertEquals("title", clipboard().getText().toString());
        assertEquals("tip", ShadowToast.getTextOfLatestToast());
        Intent intent = awaitStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", intent.getComponent().getClassName());
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File folder = new File(activity.getExternalCacheDir(), "snweb");
        assertEquals(Arrays.asList(Uri.fromFile(new File(folder, "share_0.png")), Uri.fromFile(new File(folder, "share_1.png"))), uris);
        assertEquals(100, BitmapFactory.decodeFile(uris.get(0).getPath()).getWidth());

        // Kind "00" first shows a confirm dialog. js() runs the looper so the dialog exists, and
        // its positive button opens the timeline screen with the image at its full 200-pixel
        // width, because "0" was given.
        xb.shareImages("00", "title", url, "0");
        js();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        intent = awaitStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", intent.getComponent().getClassName());
        assertEquals(200, BitmapFactory.decodeFile(((Uri) intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath()).getWidth());
    }

    private Intent awaitStartedActivity() throws Exception {
        // peek waits without consuming the intent; getNextStartedActivity then takes it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUrlStartsAViewIntent() {
        xb.openUrl("https://example.com/a?b=1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/a?b=1"), intent.getData());
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void copyToClipboardShowsTheToastOnlyWhenGiven() {
        // The toast appears only for text that is neither empty nor "undefined", so three copies
        // produce one toast.
        xb.copyToClipboard("abc", "copied");
        assertEquals("abc", clipboard().getText().toString());
        assertEquals("copied", ShadowToast.getTextOfLatestToast());
        xb.copyToClipboard("def", "undefined");
        xb.copyToClipboard("ghi", "");
        assertEquals("ghi", clipboard().getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void voicePlaySpeaksAndAnswersTheCallback() {
        xb.voicePlay("你好", "0", "onSpoken");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
        // The page is answered with '0' once speaking starts. A network error later answers with
        // that constant's value, -6.
        assertEquals("javascript:onSpoken('0')", js());

        shadowOf(tts).getUtteranceProgressListener().onError("1", TextToSpeech.ERROR_NETWORK);
        assertEquals("javascript:onSpoken('-6')", js());

        // Empty text fails immediately with a toast carrying error code -1.
        xb.voicePlay("", "0", "onSpoken");
        assertEquals("语音合成失败,错误码: -1", ShadowToast.getTextOfLatestToast());
    }

    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void voiceRecordTurnsTheRecognizerIntoCallbacks() {
        // "stop" before any "start" creates no recognizer.
        xb.voiceRecord("stop", "onVoice");
        js();
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        xb.voiceRecord("start", "onVoice");
        js();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(recognizer.getLastRecognizerIntent().getBooleanExtra("android.speech.extra.PARTIAL_RESULTS", false));
        // The shadow does not expose the listener, so it is read by reflection from its internal
        // state.
        RecognitionListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(recognizer, "getState"), "recognitionListener");
        listener.onBeginningOfSpeech();
        assertEquals("javascript:onVoice(1, '开始说话')", js());
        // An RMS value of 4 is reported to the page as '50'.
        recognizer.triggerOnRmsChanged(4f);
        assertEquals("javascript:onVoice(3, '50')", js());
        recognizer.triggerOnPartialResults(results("hel"));
        // Result strings are joined without a separator and the apostrophe is escaped. That call
        // is checked through the log, because the end-of-speech call is the last one evaluated.
        recognizer.triggerOnResults(results("hello", "wor'ld"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:onVoice(2, '结束说话')", js());
        assertTrue(ShadowLog.getLogsForTag("msp").stream().anyMatch(l -> l.msg.endsWith("onVoice(0, 'hellowor\\'ld')")));

        // Error 7 becomes code -1 with a JSON payload, and the same text is shown in a toast.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("javascript:onVoice(-1, '{\"error\":7}')", js());
        assertEquals("录音错误:{\"error\":7}", ShadowToast.getTextOfLatestToast());

        // With "null" as the callback name, a later error shows no toast, so the count stays at 1.
        xb.voiceRecord("start", "null");
        js();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
