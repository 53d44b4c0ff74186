/*
 * Drives the page's file chooser through the chrome client MainActivity installed, and image
 * saving through its long-press listener. Robolectric stands in for the camera, the gallery,
 * permissions and the media-scan broadcast. answer and answered record what the chooser callback
 * received. Compressed uploads are expected in xb_wmp/temp under external storage, and saved
 * images in Pictures.
 */
package com.talravo.webframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

/** Photo upload from a page's file input (CCamera) and saving a page's image on a long-press (CSaveImage). */
@RunWith(RobolectricTestRunner.class)
public class PageImageTest extends AppTestBase {
    private Uri[] answer;
    /**
     * answered separates a callback that was called with null from one that was never called.
     */
    private boolean answered;

    /**
     * Only getAcceptTypes matters, since MainActivity reads nothing else from the params.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        private final String[] accept;

        Params(String... accept) {
            this.accept = accept;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return accept; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    private void chooseFile(String... accept) {
        // FileProvider caches its roots in a static field, which outlives the external storage of an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ValueCallback<Uri[]> callback = uris -> {
            answered = true;
            answer = uris;
        };
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new Params(accept));
        // js() runs the main looper, so posted dialogs and permission requests appear before the
        // caller checks them.
        js();
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private static File temp(String name) {
        return new File(Environment.getExternalStorageDirectory(), "xb_wmp/temp/" + name);
    }

    private static File writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 2000 by 600 image is compressed by halving until no side exceeds 1280: 2000 becomes
        // 1000 with a sample size of 2, which is the width assertCompressed expects.
        Files.write(file.toPath(), png(2000, 600));
        return file;
    }

    private static void assertCompressed(Uri uri) throws Exception {
        File file = new File(uri.getPath());
        // The name is xb_ followed by 14 digits. The first two bytes 0xFF 0xD8 are the JPEG
        // start-of-image marker.
        assertTrue(file.getName(), file.getName().matches("xb_\\d{14}\\.jpg"));
        assertEquals(temp(file.getName()).getCanonicalPath(), file.getCanonicalPath());
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 2);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);
        assertEquals(1000, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void cameraPhotoIsCompressedAndHandedToThePage() throws Exception {
        // Granting both permissions up front skips the permission requests, so the camera or
        // gallery dialog shows at once.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile("camera");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("相机", "图库"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is told to write through a FileProvider URI for temp.jpg. No camera runs
        // here, so the file is written by hand before the result arrives.
        assertEquals(Uri.parse("content://com.talravo.webframe.fileprovider/xb_temp/temp.jpg"),
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeImage(temp("temp.jpg"));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertCompressed(answer[0]);
        // The temporary photo is deleted once it has been compressed.
        assertFalse(temp("temp.jpg").exists());
    }

    @Test
    public void cancellingTheDialogOrTheCameraAnswersNull() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile("camera");
        // Cancelling the dialog still answers the page, with null.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        js();
        assertTrue(answered);
        assertNull(answer);

        answered = false;
        chooseFile("camera");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A cancelled camera result reaches the final branch of onActivityResult and answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(answer);
    }

    /** The gallery picks a new MediaStore file of that name; its image is written where the DATA column points. */
    private void pick(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The new row's DATA column gives the path where the picked image's bytes must sit.
        Uri picked = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (Cursor cursor = activity.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            cursor.moveToFirst();
            writeImage(new File(cursor.getString(0)));
        }
        // The gallery is opened through a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void galleryPictureIsCheckedByItsSuffix() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile("image/*");
        // "Pick.PNG" is accepted, so the suffix check ignores case, while "pick.txt" is refused
        // with a toast and a null answer.
        pick("Pick.PNG");
        assertCompressed(answer[0]);

        answered = false;
        chooseFile("image/*");
        pick("pick.txt");
        assertEquals("您选择的文件格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(answered);
        assertNull(answer);

        answered = false;
        chooseFile("image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No row has id 424242, so the image cannot be read and the page gets null after a toast.
        Uri gone = MediaStore.Files.getContentUri("external", 424242);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
        assertTrue(answered);
        assertNull(answer);
    }

    @Test
    public void uploadAsksForCameraThenStorageAndStopsOnADenial() {
        chooseFile("camera");
        // With nothing granted, the camera permission is asked first with code 7, then storage
        // with code 6, and a storage denial ends with a null answer.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(7, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(6, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(answered);
        assertNull(answer);
    }

    private boolean longPress(int type, String url) {
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        // The listener is invoked directly after the hit test result is set, and its return value
        // is passed back.
        return shadowOf(webView).getOnLongClickListener().onLongClick(webView);
    }

    private File[] pictures() {
        return new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
    }

    @Test
    public void longPressOnAnImageSavesItOnceStorageIsGranted() throws Exception {
        String url = serve(png(40, 30));
        assertTrue(longPress(WebView.HitTestResult.IMAGE_TYPE, url));
        // The request comes from the save job's own thread, so the test waits for it. It uses code
        // 8.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant restarts the save job on a new thread.
        activity.onRequestPermissionsResult(8, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        await(() -> "图片保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File saved = pictures()[0];
        // The file gets a 32-character lowercase hex name, the form HashEnc.MD5 produces, and
        // keeps the original 40-pixel width.
        assertTrue(saved.getName(), saved.getName().matches("[0-9a-f]{32}\\.jpg"));
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // After saving, a media-scan broadcast is sent for the saved file.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void longPressSavesNothingElsewhereAndReportsAFailedDownload() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A long-press on a link returns false and starts nothing.
        assertFalse(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1:1/a.png"));
        // Nothing listens on port 1, so the download fails with a single toast, and Pictures is
        // never created, which makes listFiles return null.
        assertTrue(longPress(WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.1:1/a.png"));
        await(() -> "图片下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(pictures());
    }
}
