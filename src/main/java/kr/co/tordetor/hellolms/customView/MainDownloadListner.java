/*
 * Handles downloads started by a WebView by handing the URL to the system DownloadManager, which
 * saves the file under the public Downloads directory and notifies on completion. The file name
 * comes from the Content-Disposition header: attachments use URLUtil's guess, while other values
 * have the inline prefix, quotes and any path stripped. If building or queueing the request
 * throws, it asks for storage write permission when that is not yet granted; the failed download
 * is not retried.
 */
package kr.co.tordetor.hellolms.customView;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

// 첨부파일 다운로드 리스너
public class MainDownloadListner implements DownloadListener {

    Context context;
    Activity activity;
    private final String logTag = "MainDownloadListner";

    public MainDownloadListner(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.i("onDownloadStart", "url : " + url);
        Log.i("onDownloadStart", "userAgent : " + userAgent);
        Log.i("onDownloadStart", "contentDisposition : " + contentDisposition);
        Log.i("onDownloadStart", "mimeType : " + mimetype);




        try {

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimetype);
            // The web view's User-Agent is sent with the request, so the server sees the same
            // client string as for the page.
            req.addRequestHeader("User-Agent", userAgent);
            req.setDescription("Downloading file");
            String fileName = null;

            // A null contentDisposition throws here and goes to the catch block like any other
            // failure.
            if (contentDisposition.contains("attachment")) {

                fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                req.setTitle(fileName);

            } else {
                fileName  = contentDisposition.replace("inline; filename=", "");
                fileName = fileName.replaceAll("\"","");
                // Example: inline; filename="docs/a.pdf" becomes "docs/a.pdf" once the prefix and
                // quotes go, then a.pdf after the last slash or backslash, so only the final path
                // segment is kept.
                fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                // An empty, "." or ".." name falls back to a name guessed from the URL and mime
                // type alone.
                if (fileName.trim().isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                    fileName = URLUtil.guessFileName(url, null, mimetype);
                }
                req.setTitle(fileName);
            }


            req.allowScanningByMediaScanner();
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm =(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(context.getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
        } catch (Exception e){
            // Both rationale branches show the same toast and request the permission with code
            // 110; the grant result arrives through the activity's permission callback.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(logTag, "ContextCompat.checkSelfPermission >>> true");
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.i(logTag, "shouldShowRequestPermissionRationale >>> true");
                    Toast.makeText(context, "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                } else {
                    Log.i(logTag, "shouldShowRequestPermissionRationale >>> else");
                    Toast.makeText(context, "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                }
            } else {
                // Permission is already granted here, so the failure is only logged.
                Log.i(logTag, "ContextCompat.checkSelfPermission >>> false");
            }
        }
    }
}
