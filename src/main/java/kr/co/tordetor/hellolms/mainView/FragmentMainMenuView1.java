/*
 * Shows the main LMS web page in a WebView wrapped in a pull-to-refresh layout, and acts as the
 * FragmentWebViewInterface that the shared web and chrome clients and the parent MainActivity call
 * back into. onCreateView builds the clients and configures the WebView through WebViewFactory,
 * then registers both the fragment and its WebView with MainActivity. restoreWebView then picks
 * what to show: a pending start URL, the state bundle that storeWebView saved in onStop, or the
 * LMS home page. onActivityResult consumes the file chooser callbacks and captured image URI left
 * by the setters, and also handles the class chat screen closing. A message set by setMsgParam
 * waits for the next onPageFinished, which opens its form through JavaScript.
 */
package kr.co.tordetor.hellolms.mainView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;

public class FragmentMainMenuView1 extends Fragment implements FragmentWebViewInterface {

    /**
     * Taken from the inflated view in onCreateView, so it is null until the first view exists.
     */
    private Context context;
    private MainActivity parentActivity;
    /**
     * Written by storeWebView in onStop and read by restoreWebView when the view is rebuilt; null
     * until the first stop.
     */
    private Bundle webViewBundle;

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    private SharedPreferences sharedPreferences;

    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;

    private String lastWebViewUrl;

    /**
     * The chooser callbacks are set by the chrome client through the setters. onActivityResult
     * answers each one once and then nulls it, so a later result cannot answer the same request
     * twice.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private ValueCallback<Uri> filePathCallbackNormal;
    private Uri mCapturedImageURI;

    /**
     * Message parameters stored by setMsgParam and consumed on the next onPageFinished, then
     * cleared, so the message form opens only once.
     */
    private String msgSeq;
    private String msgSendID;

    /**
     * URL to open instead of the home page the next time restoreWebView runs; cleared once used.
     */
    private String initWebUrl;

    /**
     * True between onPageStarted and onPageFinished.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_view1, container, false);
        context = view.getContext();
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);

        // The clients are created once per fragment instance, so rebuilding the view reuses the
        // existing ones.
        if(mainWebViewClient == null){
            mainWebViewClient = new MainWebViewClient(context, this, (ProgressBar) view.findViewById(R.id.fragment_main_menu_view1_progress_bar));
        }
        if(mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
        }

        // initWeb assigns webView, so it must run before setWebView passes the WebView to the
        // activity.
        initWeb(view.findViewById(R.id.fragment_main_menu_view1_webview));

        parentActivity = (MainActivity)getActivity();
        parentActivity.setFragmentWebViewInterface(this);
        parentActivity.setWebView(webView);

        swipeRefreshLayout = view.findViewById(R.id.fragment_main_menu_view1_form);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads after a 500 ms delay; reloadWebView itself turns the refresh indicator
                // off.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadWebView();
                    }
                }, 500);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        return view;
    }

    /**
     * If the last child view of the WebView is itself a WebView, that nested one is reloaded;
     * otherwise, including when there are no children, the main page reloads.
     */
    public void reloadWebView(){
        swipeRefreshLayout.setRefreshing(false);
        if(webView.getChildCount() > 0){
            if(webView.getChildAt(webView.getChildCount() - 1) instanceof WebView){
                ((WebView) webView.getChildAt(webView.getChildCount() - 1)).reload();
            }else{
                webView.reload();
            }
        }else{
            webView.reload();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Saves history and state before stopping so that the rebuilt view can restore them
        // instead of starting over.
        storeWebView();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onDestroyView();
    }

    /**
     * The clients are attached before WebViewFactory settings and before restoreWebView starts a
     * load, so the very first page already reports to this fragment.
     */
    public void initWeb(View view) {
        webView = (WebView)view;
        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);

        WebViewFactory.initWebViewSetting(context, webView, this);

        restoreWebView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Takes effect only if set before restoreWebView runs, i.e. before the view is created.
     */
    public void setInitWebUrl(String url){
        initWebUrl = url;
    }

    @Override
    public void loadWebViewHome() {
        // The home URL's scheme follows the AppManager https flag.
        loadWebViewUrl(LMSRequestUtil.getLmsMainUrl(AppManager.get().isHttps()));
    }

    public void loadWebViewUrl(String url){
        webView.loadUrl(url);
    }

    // 웹뷰 마지막 히스토리 설정
    @Override
    public void setLastWebViewUrl(String url){
        lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 91: 파일 선택(구버전), 92: 파일 선택(롤리팝 이상), 11: 채팅 화면 종료
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) {
            // With no pending callback the result is ignored.
            if (filePathCallbackNormal == null) return;

            // On cancel or with no intent the callback receives null, which ends the chooser with
            // no file.
            Uri result = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;

        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) {
            if (filePathCallbackLollipop == null) return;

            // Starts empty so a cancelled chooser still answers the callback, with no files.
            Uri[] results = new Uri[]{};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    }
                    // With no intent the picture taken into mCapturedImageURI is used. It is also
                    // used when the parsed result is null, empty, has a null first entry or has an
                    // empty path.
                    if (intent == null) {
                        results = new Uri[]{mCapturedImageURI};
                    } else {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                        if (results == null) {
                            results = new Uri[]{mCapturedImageURI};
                        } else if (results.length == 0 || results[0] == null || "".equals(results[0].getPath())) {
                            results = new Uri[]{mCapturedImageURI};
                        }
                    }

                    // 파일 uri result
                    Log.i("HelloLMS", "uri result >>> " + (results != null ? results[0].getPath() + " // " + results[0].toString() : ""));
                }

                filePathCallbackLollipop.onReceiveValue(results);
                filePathCallbackLollipop = null;
            }
        }else if(requestCode == MainActivity.ACTIVITY_REQUEST_CLASSCHAT_VIEW){
            // The JavaScript call is posted to run after the current result handling; it calls the
            // page's classChatClosePop function.
            if(webView != null){
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:classChatClosePop();");
                    }
                });
            }
        }
    }

    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallback) {
        filePathCallbackNormal = filePathCallback;
    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallback) {
        filePathCallbackLollipop = filePathCallback;
    }

    @Override
    public void setCapturedImageURI(Uri uri){
        mCapturedImageURI = uri;
    }

    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity getParentActivity() {
        return parentActivity;
    }

    public void setMsgParam(String msgSeq, String msgSendID){
        this.msgSeq = msgSeq;
        this.msgSendID = msgSendID;
    }

    @Override
    public void onPageStarted(){
        isLoading = true;
    }

    @Override
    public void onPageFinished() {
        // Only a non-empty sequence opens the form; both values are cleared afterwards so later
        // page loads do not reopen it.
        if(msgSeq != null && !"".equals(msgSeq)){
            viewMessageForm(msgSeq, msgSendID);
            msgSeq = null;
            msgSendID = null;
        }
        isLoading = false;
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Builds a javascript: URL that passes both values as single-quoted string literals, each run
     * through escapeJsString first.
     */
    public void viewMessageForm(String msgSeq, String sendID){
        if(webView != null) {
            webView.loadUrl("javascript:viewMessageForm('" + escapeJsString(msgSeq) + "', '" + escapeJsString(sendID) + "');");
        }
    }

    // 자바스크립트 문자열 리터럴에 넣을 값의 특수문자 이스케이프
    private static String escapeJsString(String value){
        // A null value becomes the bare word null, so the script receives a null rather than a
        // quoted string.
        if(value == null){
            return "null";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void restoreWebView() {
        // No saved state yet: load the pending start URL if there is one, otherwise the home page.
        if(webViewBundle == null){
            if(initWebUrl != null && !"".equals(initWebUrl)){
                webView.loadUrl(initWebUrl);
                initWebUrl = null;
            }else{
                loadWebViewHome();
            }
        }else{
            // With saved state, restore it or fall back to home when the bundle is empty. A
            // pending start URL then loads on top, keeping the restored history behind it.
            if(!webViewBundle.isEmpty()){
                webView.restoreState(webViewBundle);
            }else{
                loadWebViewHome();
            }
            if(initWebUrl != null && !"".equals(initWebUrl)){
                webView.loadUrl(initWebUrl);
                initWebUrl = null;
            }
        }
    }

    @Override
    public void storeWebView() {
        if(webView != null) {
            // A fresh bundle each time, so state from an earlier stop is not merged in.
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        }else{
            // Without a WebView the bundle is dropped, so the next restore loads fresh.
            webViewBundle = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public MainWebChromeClient getMainWebChromeClient() {
        return mainWebChromeClient;
    }

    @Override
    public MainWebViewClient getMainWebViewClient() {
        return mainWebViewClient;
    }
}
