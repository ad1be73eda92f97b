/*
 * Hosts a web view that loads the form page using college details passed in the launching intent.
 * It ends with RESULT_CANCELED when the domain extra is missing or the change-college button is
 * pressed. The web view and chrome clients call back through the FragmentWebViewInterface methods,
 * which show or hide a loading spinner and block touches while a page loads. storeWebView saves
 * the web view state into a bundle in onStop. restoreWebView then restores that state, loads a
 * one-time initial URL, or falls back to the LMS home page. Cookie syncing through AppManager is
 * started in onResume and stopped in onStop.
 */
package kr.co.tordetor.hellolms.loginView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class LoginWebViewActivity extends AppCompatActivity implements FragmentWebViewInterface {

    private String logTag = LoginWebViewActivity.class.getSimpleName();

    private View loadingSpinner;

    /**
     * Web view state saved by storeWebView; it stays null until the first onStop, and
     * restoreWebView treats null as a fresh start.
     */
    private Bundle webViewBundle;
    /**
     * Read from the launching intent and 0 when the extra is absent; a value of 2 selects the
     * device authentication form URL and hides the change-college button.
     */
    private int requestCode;

    private Button btnChangeCollege;

    private String collegeName;
    private String collegeDomain;
    private String collegeID;
    private Context context;

    private WebView webView;
    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;
    CustomMainAppBar customMainAppBar;

    /**
     * One-shot start URL: restoreWebView loads it once and then sets it back to null, so a later
     * restore does not load it again.
     */
    private String initWebUrl;
    /**
     * Set by onPageStarted and cleared by onPageFinished; the touch listener returns it, so
     * touches are consumed while a page is loading.
     */
    private boolean isLoading = false;
    private String lastWebViewUrl;

    // 사진 업로드 콜백
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private Uri mCapturedImageURI;

    // SwipeRefresh 선언
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_webview_form);

        context = this;
        // Cookies are synced before the views are built, so the first page loaded by initWeb
        // already sees them.
        AppManager.get().syncCookie();

        Intent mainIntent = getIntent();

        requestCode = mainIntent.getIntExtra("requestCode", 0);
        // With request code 2 the start page is the device authentication form, using https or
        // http as AppManager reports; restoreWebView loads it later as initWebUrl.
        if (requestCode == 2 || requestCode == 2) {
            String initUrl = LMSRequestUtil.getLmsDeviceAuthFormUrl(AppManager.get().isHttps());
            setInitWebUrl(initUrl);
        }

        collegeName = mainIntent.getStringExtra("collegeName");
        collegeID = mainIntent.getStringExtra("collegeID");
        collegeDomain = mainIntent.getStringExtra("collegeDomain");
        // A null or empty domain finishes the activity as cancelled before initView runs, so no
        // web view is set up and webView stays null.
        if (collegeDomain == null || collegeDomain.length() == 0) {
            Toast.makeText(this, "접속 정보가 전달되지 않았습니다.", Toast.LENGTH_SHORT).show();
            cancel();
        }
        else
            initView();
    }

    public void initView() {

        btnChangeCollege = findViewById(R.id.login_webview_change_college_btn);
        btnChangeCollege.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // For request code 2 the change-click button is hidden, leaving no in-page way to call
        // cancel.
        if (requestCode == 2)
            btnChangeCollege.setVisibility(View.GONE);

        webView = findViewById(R.id.login_webview_form_webview);

        // SwipeRefreshLayout 접근자 생성 및 메소드 세팅
        swipeRefreshLayout = findViewById(R.id.login_webview_form);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload waits 500 ms on a Handler created on the UI thread, then stops the
                // refresh indicator. If the last child of the web view is itself a WebView (a
                // popup layer), only that child reloads; otherwise the main page reloads.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        // webViewChildView 가 있을 경우 마지막 레이어를 리로드
                        if (webView.getChildCount() > 0) {
                            // 마지막 레이어는 팝업일 경우만 허용, 그 외의 경우는 메인 페이지 리로드
                            if (webView.getChildAt(webView.getChildCount() - 1) instanceof WebView)
                                ((WebView)webView.getChildAt(webView.getChildCount() - 1)).reload();
                            else
                                webView.reload();
                        } else {
                            webView.reload();
                        }
                    }
                }, 500);
            }
        };

        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // WebViewClient 와 WebViewChromeClient 를 구현한 클래스 접근자 초기화
        if (mainWebViewClient == null) {
            mainWebViewClient = new MainWebViewClient(context, this, true);
            mainWebViewClient.setWebviewMode(1);
        }

        if (mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
            mainWebChromeClient.setWebviewMode(1);
        }

        loadingSpinner = findViewById(R.id.login_webview_form_loading);

        initWeb(webView);
    }

    /**
     * Returns RESULT_CANCELED with a "result" extra and finishes the activity; the same path is
     * used for a missing domain and for the change-college button.
     */
    public void cancel() {
        Intent intent = new Intent();
        intent.putExtra("result", "test");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The view must be a WebView, because the cast fails otherwise. The clients and settings are
     * applied before restoreWebView, so the first load already goes through them.
     */
    public void initWeb(View view) {
        webView = (WebView) view;

        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);

        WebViewFactory.initWebViewSetting(context, webView, this, 1);
        restoreWebView();

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 페이지 로딩중이면 터치 이벤트 전달하지 않음
                return isLoading;
            }
        });
    }

    //<editor-fold desc = "FragmentWebViewInterface implements">
    public void loadWebViewUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setLastWebViewUrl(String webViewUrl) {
        lastWebViewUrl = webViewUrl;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return null;
    }

    public void setInitWebUrl(String url) {
        initWebUrl = url;
    }

    @Override
    public void loadWebViewHome(){
        // An empty default path loads about:blank; otherwise "/index.acl" is appended, so a path X
        // loads X/index.acl.
        String webUrl = LMSRequestUtil.getLmsDefaultPath(AppManager.get().isHttps());

        if (webUrl.length() > 0)
            webView.loadUrl(webUrl + "/index.acl");
        else
            webView.loadUrl("about:blank");
    }

    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> callback) {
        this.filePathCallbackNormal = callback;
    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> callback) {
        this.filePathCallbackLollipop = callback;
    }

    @Override
    public void setCapturedImageURI(Uri uri) {
        mCapturedImageURI = uri;
    }

    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    //</editor-fold>

    @Override
    public void onPageStarted() {
        // Visibility is changed through post, so it runs on the spinner's UI thread even if the
        // callback arrives elsewhere; isLoading is updated at once.
        loadingSpinner.post(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
        });
        isLoading = true;
    }

    @Override
    public void onPageFinished() {
        loadingSpinner.post(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.GONE);
            }
        });
        isLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        AppManager.get().startSyncCookie();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The web view state is saved before cookie syncing stops, and restoreWebView reuses it if
        // it runs again on this instance.
        storeWebView();
        AppManager.get().stopSyncCookie();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void storeWebView() {

        // If onCreate cancelled early, webView is null, and the bundle is reset to null so a
        // restore starts fresh.
        if (webView != null) {
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle); //WebView 상태 저장
        }
        else
            webViewBundle = null;
    }

    @Override
    public void restoreWebView() {
        // With no saved bundle, initWebUrl is loaded if set, otherwise the home page. With a
        // bundle, non-empty state is restored, otherwise the home page loads. A pending initWebUrl
        // then overrides either result.
        if (webViewBundle == null) {
            if (initWebUrl == null || "".equals(initWebUrl)) {
                loadWebViewHome();
            } else {
                webView.loadUrl(initWebUrl);
                initWebUrl = null;
            }
        } else {
            if (!webViewBundle.isEmpty()) {
                webView.restoreState(webViewBundle);
            } else {
                loadWebViewHome();
            }

            if (initWebUrl != null && !"".equals(initWebUrl)) {
                webView.loadUrl(initWebUrl);
                initWebUrl = null;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts as true, so request codes other than 101 and 102 go straight to the granted
        // message.
        boolean isPermission = true;

        for (int count = 0; count < permissions.length; count++) {
            Log.i("permissions", permissions[count]);
        }

        if (requestCode == 101) {
            // Granted only when there is at least one result and the first is PERMISSION_GRANTED;
            // later entries are not checked, so {GRANTED, DENIED} counts as granted.
            isPermission = !(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
            if (!isPermission)
                MainActivity.showToast(context, getString(R.string.cannot_grants_storage_permission), MainActivity.LOG_DIV_INFO);
        }
        else if (requestCode == 102) {
            isPermission = !(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
            if (!isPermission)
                MainActivity.showToast(context, getString(R.string.cannot_grants_camera_permission), MainActivity.LOG_DIV_INFO);
        }

        // The granted message shows whenever isPermission is still true, including for request
        // codes that are not checked above.
        if (isPermission)
            MainActivity.showToast(context, getString(R.string.permission_granted_msg), MainActivity.LOG_DIV_INFO);
    }

    @Override
    public MainWebChromeClient getMainWebChromeClient() {
        return mainWebChromeClient;
    }

    @Override
    public MainWebViewClient getMainWebViewClient() {
        return mainWebViewClient;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Activity getParentActivity() {
        // Interface callers get this activity itself as their parent activity.
        return this;
    }

}
