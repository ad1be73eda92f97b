/*
 * Connects the app's WebViews to the screen hosting them, handling the browser-side requests a
 * page makes. A file input opens a gallery picker, with a camera capture offered too when the
 * camera permission is already granted; the page's callback and the capture Uri are handed to the
 * host so its activity-result handling can deliver the pick. A window.open builds a child WebView
 * with the same mode and this same client, stacks it inside the host WebView, and takes it out
 * again on close. Page alerts and confirms become non-cancelable dialogs, with at most one kept at
 * a time, and full-screen video is laid over the activity's decor view until hidden.
 */
package kr.co.tordetor.hellolms.customView;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

/**
 * WebChromeClient shared by every web screen: file upload (gallery or camera), popup windows
 * opened by window.open, page alert/confirm dialogs and full-screen video. The host screen takes
 * part through FragmentWebViewInterface.
 */
public class MainWebChromeClient extends WebChromeClient {
    /**
     * Used only by the log line in onShowCustomView.
     */
    private String logTag = "MainWebChromeClient";

    /**
     * Used to build popup WebViews and dialogs, and to look up strings, the camera permission and
     * the picture folder.
     */
    private Context context;
    /**
     * The host screen: it stores the chooser callback and capture Uri, starts the chooser for a
     * result, and lends its WebView for popups and its activity for full screen.
     */
    private FragmentWebViewInterface fragmentWebViewInterface;
    /**
     * Defaults to the main type and is copied into every popup's settings and WebViewClient, so a
     * window opened by a page behaves like the screen that opened it.
     */
    private int webviewMode;

    /**
     * Holds the one page dialog on screen; each new alert or confirm dismisses it before taking
     * its place.
     */
    private AlertDialog jsAlertDialog;

    // 전체화면 동영상
    private View customView;
    /**
     * Set and cleared together with customView; it must get onCustomViewHidden once the video
     * leaves full screen.
     */
    private CustomViewCallback customViewCallback;

    public MainWebChromeClient(Context context, FragmentWebViewInterface fragmentWebViewInterface) {
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
        this.webviewMode = WebViewFactory.WEBVIEW_TYPE_MAIN;
    }

    /**
     * Only popups opened after this call get the new mode; earlier ones keep the one they were
     * built with.
     */
    public void setWebviewMode(int webviewMode) {
        this.webviewMode = webviewMode;
    }

    // 파일 업로드: 갤러리, 카메라 권한이 있으면 카메라 촬영도 함께 제공
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before the chooser starts, because the pick comes back through the host's
        // activity result, not through this method.
        fragmentWebViewInterface.setFilePathCallbackLollipop(filePathCallback);

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Without camera permission this chooser offers the gallery pick of images alone.
        Intent chooserIntent = Intent.createChooser(galleryIntent, context.getString(R.string.photo));

        // The permission is only checked here, never requested, so a denied camera simply drops
        // the capture choice.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // A name from the current millisecond keeps captures apart; the file is not created
            // here, the camera app writes it.
            File captureFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture_" + System.currentTimeMillis() + ".jpg");
            // The authority has to match the FileProvider declared for the app, or this call
            // throws; the content Uri is what lets another app write the file.
            Uri capturedImageURI = FileProvider.getUriForFile(context, "kr.co.tordetor.hellolms.fileprovider", captureFile);
            // Kept on the host so the result handler can use this Uri for a photo taken with the
            // camera.
            fragmentWebViewInterface.setCapturedImageURI(capturedImageURI);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
            // Lets the camera app write through the content Uri it was given.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // EXTRA_INITIAL_INTENTS lists the camera next to the gallery apps in the same chooser.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }

        // Returning true tells the WebView this client now owns filePathCallback.
        fragmentWebViewInterface.startInterfaceActivityForResult(chooserIntent, MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP);
        return true;
    }

    // window.open: 자식 WebView 를 만들어 현재 WebView 위에 올린다
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView childWebView = new WebView(context);
        // Given the same settings and mode as the opener, so the page in the popup works like the
        // one that opened it.
        WebViewFactory.initWebViewSetting(context, childWebView, fragmentWebViewInterface, webviewMode);

        MainWebViewClient childWebViewClient = new MainWebViewClient(context, fragmentWebViewInterface);
        childWebViewClient.setWebviewMode(webviewMode);
        childWebView.setWebViewClient(childWebViewClient);
        // The same chrome client, so popups inside popups, their dialogs and full-screen video
        // share this object's state; an alert from the popup replaces one from its opener.
        childWebView.setWebChromeClient(this);
        childWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The popup is a full-size child of the host WebView and covers it, rather than opening a
        // new screen.
        fragmentWebViewInterface.getWebView().addView(childWebView);

        // Putting the child WebView into the transport and sending the message is what links it to
        // the page's window.open; returning true reports that a window was made.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Hidden first, then detached from the host WebView it was added to in onCreateWindow.
        window.setVisibility(View.GONE);
        fragmentWebViewInterface.getWebView().removeView(window);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Any earlier page dialog is dismissed so only one is left on screen.
        releaseJSAlertDialog();
        jsAlertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .create();
        jsAlertDialog.show();
        // True means the app shows the dialog itself instead of the WebView's default.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        releaseJSAlertDialog();
        // Yes answers the page's confirm() with true through result.confirm, No with false through
        // result.cancel.
        jsAlertDialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.confirm_y), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(context.getString(R.string.confirm_n), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .create();
        jsAlertDialog.show();
        return true;
    }

    /**
     * Does nothing to a dialog already gone, and always drops the reference so the next page
     * dialog starts clean.
     */
    public void releaseJSAlertDialog() {
        if (jsAlertDialog != null && jsAlertDialog.isShowing()) {
            jsAlertDialog.dismiss();
        }
        jsAlertDialog = null;
    }

    // 전체화면 동영상 표시
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // While a video is already full screen, a second request is refused at once through its
        // own callback; the first view stays.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        Activity activity = fragmentWebViewInterface.getParentActivity();
        // Casts the decor view to FrameLayout so the video can be added over the whole window, on
        // top of the activity's content.
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        customView = view;
        customViewCallback = callback;
        Log.i(logTag, "onShowCustomView");
    }

    @Override
    public void onHideCustomView() {
        // Nothing is shown, so repeated or early hide calls return without touching the callback.
        if (customView == null) {
            return;
        }

        FrameLayout decorView = (FrameLayout) fragmentWebViewInterface.getParentActivity().getWindow().getDecorView();
        decorView.removeView(customView);
        // Cleared before the callback runs, so isFullScreenMode already reads false when the
        // WebView reacts.
        customView = null;

        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    /**
     * True only between onShowCustomView and onHideCustomView.
     */
    public boolean isFullScreenMode() {
        return customView != null;
    }
}
