/*
 * Sets up the app's WebViews and handles the files they download. Each setup call registers one of
 * seven JavaScript bridges under the name "Android", chosen by a type code, and records that code
 * in shared static state. It also sets cookie, zoom, cache and rendering options and adds an app
 * token to the user agent. A download gets its file name cleaned, then either asks for storage
 * permission or starts a DownloadTask. DownloadTask fetches the file with the WebView's cookies,
 * saves it under public Downloads, shows progress as toasts, and on success posts a notification
 * that opens it.
 */
package kr.co.tordetor.hellolms.customView;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class WebViewFactory {

    /**
     * Fifteen seconds in milliseconds, exposed as a public constant.
     */
    public static final int REQUEST_TIMEOUT_MILLS = 15000;
    /**
     * Written after webAppString and before the slash that precedes the package version in the
     * user-agent suffix.
     */
    private static final String appVersion = "HelloLMS";
    public static final String webAppString = "TORDETOR_Android";

    /**
     * Type codes accepted by initWebViewSetting; any value not listed here, including -1, is set
     * up as WEBVIEW_TYPE_MAIN.
     */
    final public static int WEBVIEW_TYPE_MAIN = 0;
    final public static int WEBVIEW_TYPE_LOGIN = 1;
    final public static int WEBVIEW_TYPE_CHAT = 2;
    final public static int WEBVIEW_TYPE_SECONDARY_AUTH_SUBMIT = 3;

    final public static int WEBVIEW_TYPE_TALP = 11;
    final public static int WEBVIEW_TYPE_CS = 12;
    final public static int WEBVIEW_TYPE_HELP = 13;

    /**
     * Static, so it holds only the type of the WebView most recently set up, and later calls
     * overwrite it; -1 until the first call.
     */
    private static int _WEBVIEW_TYPE = -1;

    /**
     * Convenience overload that sets up a WebView with the main bridge.
     */
    public static void initWebViewSetting(Context context, WebView webView, FragmentWebViewInterface fragmentWebViewInterface) {
        initWebViewSetting(context, webView, fragmentWebViewInterface, WEBVIEW_TYPE_MAIN);
    }

    /**
     * Bridge registration, cache clearing, download handling and settings all apply to the given
     * WebView; the context and fragment interface are shared by the bridge and the download
     * listener.
     */
    public static void initWebViewSetting(Context context, WebView webView, FragmentWebViewInterface fragmentWebViewInterface, int webViewType) {
        if (Build.VERSION.SDK_INT >= 21) {

            // The per-WebView third-party cookie switch exists only from API 21, so older devices
            // keep the platform default.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }

        // Every bridge uses the same global name "Android", so page scripts call the same object
        // whichever type was chosen; only the methods behind it differ.
        if (webViewType == WEBVIEW_TYPE_LOGIN) {
            webView.addJavascriptInterface(new LoginJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_LOGIN;
        }
        else if (webViewType == WEBVIEW_TYPE_CHAT) {
            webView.addJavascriptInterface(new ClassChatJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_CHAT;
        }
        else if (webViewType == WEBVIEW_TYPE_SECONDARY_AUTH_SUBMIT) {
            webView.addJavascriptInterface(new SecondaryAuthSubmitJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_SECONDARY_AUTH_SUBMIT;
        }
        else if (webViewType == WEBVIEW_TYPE_TALP) {
            webView.addJavascriptInterface(new TALPJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_TALP;
        }
        else if (webViewType == WEBVIEW_TYPE_CS) {
            webView.addJavascriptInterface(new CSJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_CS;
        }
        else if (webViewType == WEBVIEW_TYPE_HELP) {
            webView.addJavascriptInterface(new HelpJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_HELP;
        }
        else {
            webView.addJavascriptInterface(new MainJavascriptInterface(context, fragmentWebViewInterface), "Android");
            _WEBVIEW_TYPE = WEBVIEW_TYPE_MAIN;
        }

        // Passing true also removes cached files on disk, and the WebView cache is shared by the
        // whole application, not just this view.
        webView.clearCache(true);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Log.i("onDownloadStart", "download >>> " + url + " // userAgent : " + userAgent + " // contentDisposition : " + contentDisposition + " // mimetype : " + mimetype + " // contentLength : " + contentLength);

                try {
                    // The name comes from Content-Disposition when present, otherwise from the
                    // URL; the null MIME type stops the guess from adding an extension based on
                    // type.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, null);
                    int lastIdxDot = fileName.lastIndexOf(".");

                    // The MIME type is looked up from the guessed name's extension and later used
                    // for the media scan and the view intent; it may be null for unknown
                    // extensions.
                    String mimeTypeMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));

                    // Needs a dot after index 0. For example, "report.pdf;" gives extension
                    // "pdf;", whose semicolon is at index 3, so the name becomes "report.pdf"; an
                    // extension starting with ";" is left as is.
                    if (fileName != null && fileName.length() > 0 && lastIdxDot > 0) {
                        String tmpFileExtension = fileName.substring(lastIdxDot + 1);
                        if (tmpFileExtension.length() > 0 && tmpFileExtension.indexOf(";") > 0) {
                            fileName = fileName.substring(0, lastIdxDot) + "." + tmpFileExtension.replaceAll(";", "");
                        }
                    }

                    // Decoding runs only when a %XX escape is present, so names with no escape
                    // keep characters such as '+' that the decoder would turn into spaces; for
                    // example, "my%20notes.pdf" becomes "my notes.pdf".
                    Pattern p = Pattern.compile("%[0-9a-f]{2}", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(fileName);
                    boolean find = m.find();
                    if (find) {
                        try {
                            // The one-argument decode uses the platform default charset, and a
                            // malformed escape throws, which the catch below logs before
                            // continuing with the undecoded name.
                            fileName = URLDecoder.decode(fileName);
                            // keep only the last path segment so a decoded name cannot leave the download folder
                            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DownloadManager", e.getMessage());
                        }
                    }

                    // Without the write permission this path only requests it, with request code
                    // 101, and does not start a download.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentWebViewInterface.getParentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            ActivityCompat.requestPermissions(fragmentWebViewInterface.getParentActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    101);

                        } else {

                            ActivityCompat.requestPermissions(fragmentWebViewInterface.getParentActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    101);
                        }

                    } else {

                        // AsyncTask.execute runs tasks one after another on a single background
                        // executor, so several downloads started together are fetched in turn.
                        new DownloadTask(context, url, fileName, mimeTypeMap, userAgent).execute();

                    }

                } catch (Exception e) {
                    // Any exception while preparing the name ends up here; the download is not
                    // attempted, and the permission is requested again only if it is still
                    // missing.
                    Log.e(fragmentWebViewInterface.getParentActivity().getLocalClassName(), String.valueOf(e.getMessage()));
                    Log.e("DownloadManager", String.valueOf(e.getMessage()));

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentWebViewInterface.getParentActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            ActivityCompat.requestPermissions(fragmentWebViewInterface.getParentActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    101);

                        } else {

                            ActivityCompat.requestPermissions(fragmentWebViewInterface.getParentActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    101);
                        }

                    }
                }


            }
        });

        final WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets an https page load some http subresources, such as images,
            // instead of blocking all mixed content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptEnabled(true); // javascript 활성화
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // javascript 가 window.open() 사용가능 여부
        webSettings.setDomStorageEnabled(true); // 로컬 저장소 사용 여부
        webSettings.setSupportMultipleWindows(true); // 멀티표현 지원 여부
        webSettings.setSupportZoom(true); // 줌 지원 여부
        webSettings.setBuiltInZoomControls(true); // 줌 컨트롤에 zoom 을 컨트롤할 수 있는 버튼 표시 여부
        webSettings.setDisplayZoomControls(false); // 화면에 줌 컨트롤을 표시하지 않을지에 관한것 입니다.(미지원시 무시됨)
        webSettings.setUseWideViewPort(true); // true 일때 true 값을 가질때 HTML 의 viewport 메타 태그가 width 를 지원하도록 설정
        webSettings.setLoadWithOverviewMode(true); // true 일때 WebView 화면 사이즈에 맟춰서 사용하는지 여부.(web 해상도 보다 웹뷰 해상도가 작을 때만 사용하는 기능입니다.)

        webSettings.setLoadsImagesAutomatically(true); // 웹페이지 로드와 함께 자동으로 이미지 자원을 로딩할것인지
        webSettings.setAppCacheEnabled(true); // App Caching 을 사용할 것인지
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 웹뷰에서 캐시된 리소스를 이용할 것인지에 대한 설정
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 우선되어지는 webView 의 렌더링에 해당 렌더링 우선순위 설정

        // Hardware layer from API 19, software layer on older releases.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Safe Browsing checks are switched off on API 26 and later, where this setting
            // exists.
            webSettings.setSafeBrowsingEnabled(false);
        }

        // Appends to the current string, giving for example "<default agent> TORDETOR_Android
        // HelloLMS/1.2.3"; a second call on the same WebView would append the suffix again.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + getAppAgentString());
    }

    /**
     * Builds "TORDETOR_Android HelloLMS/<versionName>", using "0" as the version when the
     * application context is null or the package cannot be found.
     */
    public static String getAppAgentString() {
        Context context = AppManager.get().getApplicationContext();
        StringBuilder sbAppAgent = new StringBuilder();
        sbAppAgent.append(WebViewFactory.webAppString + " " + appVersion + "/");
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sbAppAgent.append(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                sbAppAgent.append("0");
            }
        } else {
            sbAppAgent.append("0");
        }
        return sbAppAgent.toString();
    }

    public static class DownloadThread extends Thread {

        private String _url;
        private Context _context;
        private String _fileName;
        private String _userAgent;

        private File saveFile;

        public DownloadThread(Context context, String url, String fileName, String userAgent) {
            this._context = context;
            this._url = url;
            this._fileName = fileName;
            this._userAgent = userAgent;

        }

        @Override
        public void run() {

            try {
                URL url = new URL(_url);

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                // Sends the WebView's cookies for this URL, so downloads that need the page's
                // logged-in session are authorised.
                connection.setRequestProperty("cookie", CookieManager.getInstance().getCookie(_url));
                connection.setRequestProperty("User-Agent", _userAgent);

                Log.i("DownloadThread", "Environment.getDownloadCacheDirectory() >>> " + Environment.getDownloadCacheDirectory());

                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

                // On a name clash, " (n)" is appended after the whole name, extension included, so
                // "a.pdf" becomes "a.pdf (1)" and then "a.pdf (2)".
                saveFile = new File(path + "/" + _fileName);
                if (saveFile.exists()) {
                    int exsitNum = 0;
                    while (saveFile.exists()) {
                        exsitNum++;
                        saveFile = new File(path + "/" + _fileName + " (" + exsitNum + ")");
                    }
                }

                // Whatever body the server returns is written, error pages included, since the
                // status code is not checked.
                InputStream inputStream = connection.getInputStream();

                OutputStream outputStream = new FileOutputStream(saveFile);

                byte[] buffer = new byte[1024];
                int len;
                // Stops when read returns -1 at end of stream, or 0.
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }

                inputStream.close();

                outputStream.flush();
                outputStream.close();

                Log.i("DownloadThread", saveFile.getAbsolutePath() + " isExists? >>> " + saveFile.exists());

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DownloadThread", e.toString());
            }
        }

        /**
         * Null until run has reached the point where the target file is chosen.
         */
        public File getSaveFile() {
            return saveFile;
        }
    }

    /**
     * Raw AsyncTask whose result is null on success or cancellation and an error string otherwise.
     * onPreExecute takes a wake lock on the UI thread, doInBackground fetches and writes the file,
     * onProgressUpdate shows toasts, and onPostExecute releases the lock and reports the result.
     */
    public static class DownloadTask extends AsyncTask {

        private String _url;
        private Context _context;
        private String _fileName;
        private String _userAgent;
        private String _mimetype;

        /**
         * Acquired in onPreExecute and released in onPostExecute.
         */
        private PowerManager.WakeLock mWakeLock;
        private File saveFile;

        public DownloadTask(Context context, String url, String fileName, String mimetype, String userAgent) {
            this._context = context;
            this._url = url;
            this._fileName = fileName;
            this._mimetype = mimetype;
            this._userAgent = userAgent;

        }

        public File getSaveFile() {
            return saveFile;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(_url);

                // The scheme decides the connection class; both share the HttpURLConnection API
                // used below.
                if (_url.startsWith("https://")) {
                    connection = (HttpsURLConnection) url.openConnection();
                }
                else {
                    connection = (HttpURLConnection) url.openConnection();
                }

                connection.setRequestProperty("cookie", CookieManager.getInstance().getCookie(_url));
                connection.setRequestProperty("User-Agent", _userAgent);

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                connection.connect();

                // Returns before any file is created, so a status such as 404 yields "Server
                // returned HTTP 404 Not Found" and onPostExecute shows the failure toast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                Log.i("DownloadThread", "Environment.getDownloadCacheDirectory() >>> " + Environment.getDownloadCacheDirectory());

                String path;

                if (Build.VERSION.SDK_INT >= 29) {
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                }
                else {
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                }

                saveFile = new File(path + "/" + _fileName);

                Log.i("DownloadThread", saveFile.getAbsolutePath() + " // " + _fileName);

                // On a clash, " (n)" goes before the extension: "a.pdf" becomes "a (1).pdf", then
                // "a (2).pdf". A name with no dot after index 0, such as "README", ends the task
                // with an "Invalid File Name" result instead.
                if (saveFile.exists()) {
                    int existNum = 0;
                    while (saveFile.exists()) {
                        if (_fileName.lastIndexOf(".") > 0) {
                            String fileName = _fileName.substring(0, _fileName.lastIndexOf("."));
                            String extension = _fileName.substring(_fileName.lastIndexOf(".") + 1);
                            ++existNum;
                            saveFile = new File(path + "/" + fileName + " (" + existNum + ")" + "." + extension);
                        }
                        else {
                            return "Invalid File Name >>> " + _fileName;
                        }
                    }
                }

                Log.i("DownloadThread", ">>> " + saveFile.getAbsolutePath() + " // " + _fileName);

                // download the file
                inputStream = connection.getInputStream();

                outputStream = new FileOutputStream(saveFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                int progress = 0;
                int _progress = 0;
                // Reads in 4096-byte chunks until the end of the stream.
                while ((count = inputStream.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        inputStream.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // The multiplication is done in long, so large files do not overflow. For
                        // a 10000-byte file read in 4096-byte chunks, the totals give 40, 81 and
                        // 100 percent, so only 40 and 100 are published, because the other
                        // multiples of 20 are jumped over.
                        progress = (int) (total * 100 / fileLength);
                        if (progress > _progress) {
                            if (progress % 20 == 0) {
                                publishProgress((int) progress);
                            }
                        }
                        // Remembers the last percentage, so the "progress > _progress" check stops
                        // the same value from being published twice.
                        _progress = progress;
                    }
                    outputStream.write(data, 0, count);
                }

                Log.i("DownloadThread", saveFile.getAbsolutePath() + " isExists? >>> " + saveFile.exists());

            } catch (Exception e) {
                Log.e("DownloadThread", e.toString());
                return e.toString();
            } finally {

                // Runs on every exit, including the early returns, so both streams are closed and
                // the connection is released; errors while closing are ignored.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // A null result marks success for onPostExecute.
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, tagged with this
            // class's name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();

            MainActivity.showToast(_context, _context.getString(R.string.file_downloading), MainActivity.LOG_DIV_NO_LOGGING);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);

            String progressStr = "";
            if (values != null && values.length > 0) {
                progressStr = String.valueOf(values[0]);
            }

            String notiText = _context.getString(R.string.file_downloading);
            if (progressStr.length() > 0) {
                notiText = notiText + " (" + progressStr + "%)";
            }

            MainActivity.showToast(_context, notiText, MainActivity.LOG_DIV_NO_LOGGING);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Released before the result is checked, so both the success and failure paths give
            // the lock back.
            mWakeLock.release();

            // Any non-null result, whether an HTTP status, a bad name or an exception, gets the
            // same generic error toast.
            if (o != null) {
                MainActivity.showToast(_context, _context.getString(R.string.error_cannot_save_downloaded_file), MainActivity.LOG_DIV_NO_LOGGING);
            }
            else {

                MainActivity.showToast(_context, _context.getString(R.string.file_downloaded), MainActivity.LOG_DIV_NO_LOGGING);

                // The authority must match a FileProvider declared for the app, otherwise this
                // call throws IllegalArgumentException; the URI lets another app read the file
                // without direct file-path access.
                Uri contentUri = FileProvider.getUriForFile(_context, "kr.co.tordetor.hellolms.fileprovider", saveFile);

                MediaScannerConnection.scanFile(_context, new String[]{ saveFile.getAbsolutePath() }, new String[] { _mimetype, "*/*" },
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri)
                            {
                                Log.i("DownloadThread", "MediaScannerConnection scan >>> " + path + " // " + ( uri != null ? uri.getPath() : uri));
                            }
                        });

                // A view intent with a read grant for the content URI; the notification carries it
                // so tapping opens the downloaded file in a matching app.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, _mimetype);
                Log.i("DownloadThread", "intent path >>> " + intent.getData() + " // " + contentUri.getPath());

                MainActivity.sendNotification(_context, saveFile.getName(), _context.getString(R.string.file_downloaded), intent);
            }

        }
    }

}
