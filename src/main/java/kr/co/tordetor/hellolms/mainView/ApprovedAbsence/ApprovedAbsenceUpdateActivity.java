/*
 * Hosts a full-screen WebView that loads the server form for updating one absence record, picked
 * by the "seq" intent extra. onCreate styles the status bar and app bar. initWebView then attaches
 * MainWebViewClient and MainWebChromeClient, which call back into this activity through
 * FragmentWebViewInterface. Through it they show or hide the loading cover, hand over file-chooser
 * callbacks and the captured image Uri, and start pickers. Picker results come back in
 * onActivityResult, which pays the pending callback and clears it. cancel and success close the
 * screen and return a result intent to the caller.
 */
package kr.co.tordetor.hellolms.mainView.ApprovedAbsence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class ApprovedAbsenceUpdateActivity extends AppCompatActivity implements FragmentWebViewInterface {

    private String logTag = ApprovedAbsenceUpdateActivity.class.getSimpleName();
    Context context;

    //웹페이지 로딩시 화면을 가리는 view
    private View loadingSpinner;
    MainWebViewClient mainWebViewClient;
    MainWebChromeClient mainWebChromeClient;

    CustomMainAppBar customMainAppBar;

    WebView webView;
    private Bundle webViewBundle;
    String lastWebViewUrl;
    /**
     * Set by the chrome client through setCapturedImageURI. It becomes the single chosen file when
     * a request-92 pick comes back RESULT_OK with no data intent, which is the camera case.
     */
    private Uri mCapturedImageURI;
    /**
     * The pending chooser callbacks are stored by the chrome client before it starts a picker.
     * onActivityResult reads them once and then sets them back to null, so a callback is never
     * paid twice.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_approved_absence_update);
        context = this;
        initView();
    }

    public void initView(){

        // The status bar is styled only on API 23 and up, so the inner LOLLIPOP check below always
        // passes once execution gets there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Window window = getWindow();

            SharedPreferences pref = SharedPreferenceManager.getSharedPreferences(context);
            String colorString = pref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
            // A stored value such as "#336699" passes this test and colors the bar. An empty
            // string or "336699" without the hash falls to the else branch and uses the theme
            // color R.color.statusBar.
            if(colorString.length() > 0 && colorString.startsWith("#")){
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Color.parseColor(colorString);
                    //상단 상태 바 색상 조절
                    window.setStatusBarColor(Color.parseColor(colorString));
                }

                // SYSTEM_UI_FLAG_VISIBLE clears the other UI flags, including the light-status-bar
                // flag, so the icons keep their default look over the custom color.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }else{

                // 안드로이드 Api 23(마시멜로) 이상의 버전에서 상테바 색상 변경 (밝기 아이콘 설정)
                // 상태바 아이콘 (밝기) 변경 여기서는 어두운 색상으로 변경
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));

                // The light-status-bar flag switches the status bar icons to dark for the theme
                // color.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }




        }

        //앱바 설정
        customMainAppBar = (CustomMainAppBar) findViewById(R.id.approved_absence_update_appbar);
        customMainAppBar.setAppBarTitle( getString(R.string.approved_absence_update));
        customMainAppBar.showRightBtn(false);
        customMainAppBar.showLeftBtn(true);
        // The left app bar button closes the screen with RESULT_CANCELED through cancel().
        customMainAppBar.getAppBarLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // The color is read again here because the block above runs only on API 23 and up, while
        // the app bar gets the stored value on every version.
        SharedPreferences pref = SharedPreferenceManager.getSharedPreferences(context);
        String colorString = pref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(colorString);


        loadingSpinner = findViewById(R.id.approved_absence_update_loading);

        webView = findViewById(R.id.approved_absence_update_webview);
        // This must come after loadingSpinner is found, because initWebView may start a load at
        // once and the page callbacks toggle loadingSpinner.
        initWebView();
    }

    /**
     * 웹뷰 초기 설정
     */
    public void initWebView(){

        // The clients are created once and reused, so calling initWebView again keeps the same
        // client objects.
        if(mainWebViewClient == null) {
            mainWebViewClient = new MainWebViewClient(context, this);
        }

        if(mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
        }

        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);


        WebViewFactory.initWebViewSetting(context, webView, this);
        // Settings are applied before restoreWebView, so the restored state or the first form load
        // already uses them.
        restoreWebView();
    }

    @Override
    public void loadWebViewHome() {
        //로드할 홈페이지 주소를 가져온다.
        Intent intent = getIntent();
        // When the extra is missing, null or empty, nothing is loaded and the WebView stays blank.
        if (intent != null) {
            String seq = intent.getStringExtra("seq");
            if(seq != null && !"".equals(seq)){
                loadWebViewUrl(LMSRequestUtil.getLmsSTAbsenceUpdateFormUrl(AppManager.get().isHttps(),seq));
            }
        }
    }


    /**
     * 웹뷰 로드할 url 지정
     */
    public void loadWebViewUrl(String url){
        webView.loadUrl(url);
    }


    @Override
    public void setLastWebViewUrl(String url) {
        // Stored for the web clients through the interface. No code in this class reads it.
        lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 91 is a single-file pick. If the pick is cancelled or returns no Uri, the method
        // returns early, the callback is not paid, and the field stays set.
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) { //일반적인 단일 파일 선택 요청의 경우

            if (filePathCallbackNormal == null) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;

        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) { //롤리팝(lollipop) 시리즈의 다중 파일 요청의 경우

            if (filePathCallbackLollipop == null) return;
            // The empty array is the default, so a cancelled request-92 pick still pays the
            // callback with zero files and the page's chooser gets an answer.
            Uri[] result = new Uri[]{};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(resultCode == RESULT_OK) {
                    // 데이터가 없으면 카메라로 촬영한 이미지를 전달한다.
                    result = data == null ? new Uri[]{mCapturedImageURI} : WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
                filePathCallbackLollipop.onReceiveValue(result);
                filePathCallbackLollipop = null;
            }

        }
    }


    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> valueCallback) {
        this.filePathCallbackNormal = valueCallback;
    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> valueCallback) {
        this.filePathCallbackLollipop = valueCallback;
    }

    @Override
    public void setCapturedImageURI(Uri uri) {
        this.mCapturedImageURI = uri;
    }

    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        // Request codes 91 and 92 from the chrome client come back in onActivityResult above.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity getParentActivity() {
        return this;
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        // Returns null because this screen has no swipe-to-refresh layout.
        return null;
    }


    @Override
    public void onPageStarted() {
        // The loading cover hides the page while it loads.
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        loadingSpinner.setVisibility(View.GONE);
    }


    @Override
    public void restoreWebView() {
        // webViewBundle is filled only by storeWebView. On first creation it is null, so the form
        // loads fresh. An empty snapshot also falls back to a fresh load.
        if(webViewBundle == null) {
            loadWebViewHome();
        }else{
            if(!webViewBundle.isEmpty()){
                webView.restoreState(webViewBundle);
            }else{
                loadWebViewHome();
            }
        }
    }

    @Override
    public void storeWebView() {
        if(webView != null) {
            // A new Bundle is made on each call, so only the latest snapshot is kept.
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        }else{
            webViewBundle = null;
        }
    }

    /** 저장소(101) 및 카메라(102) 권한 요청 결과 처리 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            Log.i("permissions", permission);
        }

        boolean isDenied = false;

        switch (requestCode) {

            case 101: {

                // Only the first grant result is checked. An empty grantResults array leaves
                // isDenied false.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    isDenied = true;
                if(isDenied) MainActivity.showToast(context, getString(R.string.cannot_grants_storage_permission), MainActivity.LOG_DIV_INFO);
            }
            break;
            case 102: {

                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    isDenied = true;

                if(isDenied) MainActivity.showToast(context, getString(R.string.cannot_grants_camera_permission), MainActivity.LOG_DIV_INFO);
            }
        }

        // For example, request 101 granted shows the granted message, while request 101 denied
        // shows only the storage message. Any request code other than 101 or 102 also reaches this
        // line with isDenied false.
        if(!isDenied)  MainActivity.showToast(context, getString(R.string.permission_granted_msg), MainActivity.LOG_DIV_INFO);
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

    /**
     * 현재 화면을 취소 결과로 닫아주는 메소드
     */
    public void cancel(){
        //지금 화면이 닫히면서 결과를 리턴한다.
        Intent intent = new Intent();
        intent.putExtra("result", "test");
        // The "result" extra is the same in cancel and success, so only the result code tells the
        // caller which one happened.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * 현재 화면을 성공 결과로 닫아주는 메소드
     */
    public void success(){
        //지금 화면이 닫히면서 결과를 리턴한다.
        Intent intent = new Intent();
        intent.putExtra("result", "test");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
