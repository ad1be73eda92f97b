/*
 * Hosts a WebView that shows the absence-request input form, and reports a result code back to the
 * activity that started it when it closes. onCreate sets the layout and then initView, which tints
 * the status bar and app bar from a color stored in shared preferences and wires the WebView. Both
 * web clients are built with this activity as their FragmentWebViewInterface, which it implements
 * with spinner toggles, file-chooser callback holders and startActivityForResult. onActivityResult
 * hands picked files to the pending callback once and clears it. onStop saves WebView state into a
 * Bundle field that restoreWebView reads back.
 */
package kr.co.tordetor.hellolms.mainView.ApprovedAbsence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

/**
 * Implements FragmentWebViewInterface so the web clients and WebViewFactory, which receive this as
 * an argument, can reach its WebView, spinner, file callbacks and parent activity.
 */
public class ApprovedAbsenceAddActivity extends AppCompatActivity implements FragmentWebViewInterface {

    private String logTag = "ApprovedAbsenceViewActivity";
    Context context;  // 컨텍스트 저장
    WebView webView;  // 웹뷰 참조
    CustomMainAppBar customMainAppBar;

    MainWebViewClient mainWebViewClient;  // 웹뷰 클라이언트
    MainWebChromeClient mainWebChromeClient;  // 웹크롬 클라이언트

    /**
     * Filled by storeWebView during onStop and read by restoreWebView; it lives only as long as
     * this instance, so a newly created activity starts with null and loads the form.
     */
    private Bundle webViewBundle; // 웹뷰 백그라운드 저장을 위한 변수

    /**
     * Pending single-Uri callback; onActivityResult delivers to it once and then sets it back to
     * null.
     */
    private ValueCallback<Uri> filePathCallbackNormal;  // 파일업로드 관련정보
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * Delivered as the only entry when the chooser returns RESULT_OK with no intent.
     */
    private Uri mCapturedImageURI = null;

    String lastWebViewUrl; // 가장 마지막으로 접속한 웹뷰 url 을 저장

    private View loadingSpinner; // 로딩 프로그레스바

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approved_absence_add);

        // Must be set before initView, which reads shared preferences through context and builds
        // the web clients with it.
        context = this;
        initView();
    }

    public void initView() {

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so the whole status bar styling is skipped
        // below M.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Window window = getWindow();

            String appBarColor = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
            // Only a non-empty value starting with '#' is used, e.g. "#1E3A8A" tints the status
            // bar, while "" falls back to R.color.statusBar.
            if (appBarColor.length() > 0 && appBarColor.startsWith("#")) {
                // 파싱가능한 색상 데이터가 들어있는 경우에만 (# 으로 시작하는지 검사함)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                Color.parseColor(appBarColor);
                window.setStatusBarColor(Color.parseColor(appBarColor));
                // 안드로이드 버전이 M 이상이면서 색상정보가 들어있을때는 하얀색 아이콘을 표시한다.
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                // 안드로이드 버전이 M 이상이면서 색상정보가 없을때는 블랙색 아이콘을 표시한다.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        customMainAppBar = findViewById(R.id.approved_absence_add_appbar);
        customMainAppBar.setAppBarTitle(getString(R.string.approved_absence_add));
        customMainAppBar.showRightBtn(false);
        customMainAppBar.showLeftBtn(true);
        // The left button leaves through cancel, so the caller gets RESULT_CANCELED.
        customMainAppBar.getAppBarLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // Read again outside the version check so the app bar is tinted on every API level, not
        // only on M and above.
        String appBarColor = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(appBarColor);

        loadingSpinner = findViewById(R.id.approved_absence_add_loading);

        // The WebView must be found before initWebView, which dereferences it straight away.
        webView = findViewById(R.id.approved_absence_add_webview);
        initWebView();
    }

    // WebView 초기화 설정
    public void initWebView(){

        // Clients are created only once; a repeated initWebView reuses the same instances.
        if(mainWebViewClient == null){
            mainWebViewClient = new MainWebViewClient(context, this);
        }

        if(mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
        }

        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);

        // Settings are applied after both clients are attached and before any URL is loaded.
        WebViewFactory.initWebViewSetting(context, webView, this);

        // 저장된 웹뷰 상태가 있으면 복구, 없으면 기본 url
        restoreWebView();
    }

    /**
     * The "result" extra holds the same string in cancel and success, so the caller can tell the
     * outcomes apart only by the result code.
     */
    public void cancel(){
        Intent intent = new Intent();
        intent.putExtra("result", "test");
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    public void success(){
        Intent intent = new Intent();
        intent.putExtra("result", "test");
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void loadWebViewHome() {
        // 공결 신청 입력폼 주소로 접속한다.
        String insertFormUrl = LMSRequestUtil.getLmsSTAbsenceInsertFormUrl(AppManager.get().isHttps());
        loadWebViewUrl(insertFormUrl);
    }

    public void loadWebViewUrl(String loadUrl) {
        webView.loadUrl(loadUrl);
    }

    @Override
    public void setLastWebViewUrl(String lastWebViewUrl) {
        this.lastWebViewUrl = lastWebViewUrl;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    // 갤러리에서 이미지 선택시 결과 값을 받아서 파일업로드진행, OnActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) { // 파일선택하기 1차
            // Without a pending callback the result is ignored.
            if (filePathCallbackNormal == null) return;
            // Null is delivered when the user cancels or the chooser returns no intent.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            filePathCallbackNormal.onReceiveValue(result);
            // Cleared so the same callback is never answered twice.
            filePathCallbackNormal = null;

        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) { // 파일선택하기 최종
            if (filePathCallbackLollipop == null) return;

            // Starts empty so a cancelled chooser delivers an empty array rather than null.
            Uri[] results = new Uri[0];
            // Below Lollipop nothing is delivered and the callback is left set.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // 취소된 경우에는 빈 배열을 전달한다.
                if (resultCode == RESULT_OK) {
                    if (intent == null) {
                        results = new Uri[]{mCapturedImageURI};

                    } else {
                        // parseResult extracts the picked Uris from the returned intent.
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    }
                }
                filePathCallbackLollipop.onReceiveValue(results);
                // Cleared after delivery, as in the single-Uri branch.
                filePathCallbackLollipop = null;
            }
        }
    }

    // 파일 업로드 1차 콜백 설정
    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallbackNormal) {
        this.filePathCallbackNormal = filePathCallbackNormal;
    }

    // 파일 업로드 최종 콜백 설정
    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallbackLollipop) {
        this.filePathCallbackLollipop = filePathCallbackLollipop;
    }

    // 갤러리에서 선택한 이미지 Uri를 캡쳐할 사용자 변수에 저장
    @Override
    public void setCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }

    // 파일업로드창 등의 액티비티를 결과를 받도록 띄운다.
    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    // 페이지 전송 시작
    @Override
    public void onPageStarted() {
        // Paired with onPageFinished; the spinner shows from the start of a page load until it
        // finishes.
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    // 페이지 전송 완료
    @Override
    public void onPageFinished() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Three cases: no bundle (as on a fresh onCreate) or an empty bundle loads the form; a bundle
     * holding saved state restores the WebView's history instead.
     */
    @Override
    public void restoreWebView() {
        // 웹뷰를 복구한다.
        if (webViewBundle == null) {

            loadWebViewHome();

        } else {

            if (webViewBundle.isEmpty()) { // bundle 이 비어있으면

                loadWebViewHome();

            } else { // bundle 에 무엇인가 저장되어있으면

                webView.restoreState(webViewBundle);

            }
        }
    }

    @Override
    public void storeWebView() {
        // 보고있는 웹뷰를 저장한다.
        if (webView != null) {
            // A new Bundle each time, so an earlier snapshot is replaced, not merged.
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        } else {
            // Null here makes the next restoreWebView load the form.
            webViewBundle = null;
        }
    }

    @Override
    protected void onStop() {
        // State is saved on every stop so that restoreWebView has something to restore.
        storeWebView();

        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 사용자 권한 요청 응답후 처리
        // 기능에 대한 거부여부는 추가로 체크가 필요.

        boolean deny_storage = false; // 거부여부
        boolean deny_camera = false; // 거부여부

        // Each requested permission name is logged before the results are checked.
        for (int i = 0; i < permissions.length; i++) {
            Log.i("permissions", permissions[i]);
        }

        switch (requestCode) {
            // Only the first grant result is checked; an empty array counts as denied, e.g. code
            // 101 with no results shows only the storage toast.
            case 101: // 저장소 권한

                //권한 없음
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    deny_storage = true;
                }

                if (deny_storage) {
                    MainActivity.showToast(context, getString(R.string.cannot_grants_storage_permission), MainActivity.LOG_DIV_INFO);
                }

                break;
            case 102: // 카메라 권한

                //권한 없음
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    deny_camera = true;
                }

                if (deny_camera) {
                    MainActivity.showToast(context, getString(R.string.cannot_grants_camera_permission), MainActivity.LOG_DIV_INFO);
                }

                break;
        }

        // The granted toast also shows for any request code other than 101 or 102, since neither
        // flag is set then.
        if (!deny_storage && !deny_camera) {
            MainActivity.showToast(context, getString(R.string.permission_granted_msg), MainActivity.LOG_DIV_INFO);
        }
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
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public Activity getParentActivity() {
        return this;
    }

    /**
     * This screen has no swipe-refresh layout, so callers receive null.
     */
    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return null;
    }
}
