/*
 * Shares a list of images to WeChat. shareImage checks that WeChat is installed and splits the
 * text into a title and an optional tip shown as a toast. It copies the title to the clipboard,
 * then either asks the user to pick moments or a friend in a dialog, or goes straight to
 * doShareImage. doShareImage runs on a worker thread. It downloads each image URL through
 * saveImageToSdCard, which may downsample it with decodeBitmap and writes a PNG into the external
 * cache. It then starts WeChat's share screen with file URIs for every image that succeeded.
 */
package com.talravo.webframe.plugins.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WxShare {
    private Activity    m_Activity;

    public WxShare(Activity activity) {
        m_Activity = activity;
    }

    // 检查是否已安装微信
    public boolean isWeixinAvilible() {
        // Scans every installed package for WeChat's package name; returns false if the list is
        // null or no entry matches.
        PackageManager packageManager = m_Activity.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    // shareType =00 表示分享类型还需要选择, 01表示分享到朋友圈  02 分享给好友
    public void shareImage(final String  shareType, final String sText, final String sImages, String sCompressSize) {

        if ( !isWeixinAvilible() ) {
            Toast.makeText(m_Activity, "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        // sCompressSize must be integer text; null or non-numeric text throws
        // NumberFormatException before anything else happens. A value of 0 or less turns off
        // downsampling.
        final int nCompressSize = Integer.parseInt(sCompressSize);

        // 提取标题和标题后的tips
        String  sTitle = sText;
        String  sTip = null;
        // "Buy now@@Paste the text" gives title "Buy now" and tip "Paste the text". When "@@" is
        // missing, or sits at index 0 so nPos is 0, the whole text stays the title.
        int     nPos = sText.indexOf("@@");
        if ( nPos > 0 ) {
            sTip = sText.substring(nPos + 2);
            sTitle = sText.substring(0, nPos);
            if (sTip != null && !sTip.isEmpty()) {
                Toast.makeText(m_Activity,  sTip, Toast.LENGTH_LONG).show();
            }
        }

        // Only the title, never the tip, is placed on the clipboard.
        ClipboardManager myClipboard = (ClipboardManager) m_Activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (myClipboard != null) {
            myClipboard.setText(sTitle);
        }
        final String sShareText = sTitle;

        // "00" opens a dialog where the positive button means moments ("01") and the negative
        // button means a friend ("02"). Any other value goes straight through, and doShareImage
        // treats everything except "02" as moments.
        if ( "00".equals(shareType) ) {
            AlertDialog alertDialog = new AlertDialog.Builder(m_Activity).
                    setTitle("").
                    setMessage(sTitle).
                    setPositiveButton("分享到朋友圈", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doShareImage("01", sShareText, sImages, nCompressSize);
                        }
                    }).
                    setNegativeButton("分享给好友", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doShareImage("02", sShareText, sImages, nCompressSize);
                        }
                    }).
                    create();
            alertDialog.show();
        } else {
            doShareImage(shareType, sShareText, sImages, nCompressSize);
        }
    }

    private void doShareImage(final String  shareType, final String sText, final String sImages, final int nCompressSize) {

        // Network downloads and file writes happen here, so they run off the calling thread;
        // startActivity is called from this worker thread too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> files = new ArrayList<>();
                    String[] images = sImages.split(";");
                    for (int i = 0; i < images.length; i++) {
                        // The try sits inside the loop, so one failed image is logged and skipped
                        // while the rest still get shared.
                        try {
                            // Names depend only on position, so each share overwrites share_0.png,
                            // share_1.png and so on from the previous share.
                            String  sFileName = "share_" + i + ".png";
                            File f = saveImageToSdCard(m_Activity, images[i], sFileName, nCompressSize);
                            if (f == null)
                                throw new Exception("文件下载失败");
                            files.add(f);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // When every download fails, nothing is launched and the user gets no message.
                    if (files.size() == 0)
                        return;

                    ComponentName comp=null;
                    Intent intent = new Intent();
                    // "02" targets the friend screen and also sets EXTRA_TEXT. Every other type
                    // targets the moments screen with only the Kdescription extra.
                    if ("02".equals(shareType)) {
                        comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        intent.putExtra("Kdescription", sText);
                        intent.putExtra(Intent.EXTRA_TEXT, sText);
                    } else {
                        comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                        intent.putExtra("Kdescription", sText);
                    }

                    intent.setComponent(comp);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("image/*");

                    ArrayList<Uri> imageUris = new ArrayList<Uri>();
                    for (File f : files) {
                        Uri u = Uri.fromFile(f);
                        imageUris.add(u);
                    }

                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    m_Activity.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private File saveImageToSdCard(Context context, String imageUrl, String fileName, int compressSize) {

        // Set only after the PNG is fully written. Any exception, or an image that cannot be
        // decoded, makes the method return null.
        boolean fileDone = false;
        File target = null;
        try {
            target = createStableImageFile(context, fileName);
            URL url = new URL(imageUrl);
            HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            InputStream is = conn.getInputStream();

            Bitmap bitmap = null;
            // The whole body is buffered because decodeBitmap reads the bytes twice, once for size
            // and once for pixels, and a network stream cannot be re-read.
            if ( compressSize > 0 ) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                while (true) {
                    int read = is.read(data);
                    if (-1 == read) {
                        break;
                    }
                    bo.write(data, 0, read);
                }
                bitmap = decodeBitmap(bo.toByteArray(), compressSize);
            } else {
                bitmap = BitmapFactory.decodeStream(is);
            }
            is.close();
            if (bitmap == null)
                return null;

            FileOutputStream fos = new FileOutputStream(target);
            // Every image is re-encoded as PNG whatever its source format; PNG is lossless, so the
            // quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            fileDone = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ( fileDone )
            return target;
        else
            return null;
    }


    private Bitmap decodeBitmap(byte[] data,int minLength) throws IOException{
        Bitmap bm = null;
        try {
            BitmapFactory.Options newOpts=new BitmapFactory.Options();
            newOpts.inJustDecodeBounds=true;//只读边,不读内容
            // This pass returns no bitmap and only fills outWidth and outHeight. For bytes that
            // are not an image both stay -1, the loop below never runs, and the full decode
            // returns null.
            BitmapFactory.decodeByteArray(data, 0, data.length,newOpts);
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;
            /*
             * 缩放的比例，通过inSampleSize来进行缩放，
             * 其值表明缩放的倍数，SDK中建议其值是2的指数值
             * */
            int sampleSize = 1;
            // Halves the size while both halves stay at least minLength. With 4000x3000 and
            // minLength 800, the first pass gives 2000x1500 and sample 2. Then 750 < 800 stops it,
            // so the image decodes at about 2000x1500.
            while ( (w/2 >= minLength) && (h/2 >= minLength) ){
                w=w/2;
                h=h/2;
                sampleSize=sampleSize*2;
            }

            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            // 优化后的解码
            bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }



    /**
     * Returns a path under the external cache's snweb folder. Any file already there is deleted,
     * so a failed write cannot leave old content that looks like a fresh download.
     */
    private File createStableImageFile(Context context, String sFileName) throws IOException {

        final File parent = context.getExternalCacheDir();
        String relativePath = "snweb/" + sFileName;

        // Creates the snweb folder if needed so the FileOutputStream in saveImageToSdCard has a
        // folder to write into.
        File pf = new File(parent, "snweb");
        if ( !pf.exists() )
            pf.mkdirs();

        File f = new File(parent, relativePath);
        if (f.exists() ) { // 直接删除
            f.delete();
        }

        return f;
    }
}
