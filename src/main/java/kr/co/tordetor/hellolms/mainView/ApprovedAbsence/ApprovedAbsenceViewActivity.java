/*
 * Shows one absence record read-only in a full-screen WebView, using the "seq", "name" and "uid"
 * extras from the starting intent. initView styles the status bar, sets the app bar title from the
 * intent and the user division, and stores seq. It must run before initWebView, because
 * loadWebViewHome builds the form URL from the stored seq. The web clients call back through
 * FragmentWebViewInterface to toggle the loading cover, start file pickers and pass their results
 * back. onNewIntent loads the record of a new seq, and cancel and success close the screen with a result
 * intent.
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

public class ApprovedAbsenceViewActivity extends AppCompatActivity implements FragmentWebViewInterface {

    private String logTag = ApprovedAbsenceViewActivity.class.getSimpleName();
    Context context;

    //웹페이지 로딩시 화면을 가리는 view
    private View loadingSpinner;
    MainWebViewClient mainWebViewClient;
    MainWebChromeClient mainWebChromeClient;

    CustomMainAppBar customMainAppBar;

    WebView webView;
    private Bundle webViewBundle;
    String lastWebViewUrl;
    private Uri mCapturedImageURI;
    /**
     * Both pending callbacks are stored by the chrome client before a picker starts.
     * onActivityResult pays one and then clears it to null.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;

    private String seq; //불러 오려는 전자출결 데이터에 대한 고유 번호

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_approved_absence_view);
        context = this;
        initView();
    }

    public void initView(){

        // Styling runs only on API 23 and up, so the nested LOLLIPOP check always passes when it
        // is reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Window window = getWindow();

            SharedPreferences pref = SharedPreferenceManager.getSharedPreferences(context);
            String colorString = pref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
            // "#336699" colors the status bar. An empty string or a value with no leading "#" uses
            // R.color.statusBar with dark icons instead.
            if(colorString.length() > 0 && colorString.startsWith("#")){
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Color.parseColor(colorString);
                    //상단 상태 바 색상 조절
                    window.setStatusBarColor(Color.parseColor(colorString));
                }

                // SYSTEM_UI_FLAG_VISIBLE clears the light-status-bar flag, so the icons keep their
                // default look over the custom color.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }else{

                // 안드로이드 Api 23(마시멜로) 이상의 버전에서 상테바 색상 변경 (밝기 아이콘 설정)
                // 상태바 아이콘 (밝기) 변경 여기서는 어두운 색상으로 변경
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));

                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }




        }

        //앱바 설정
        customMainAppBar = (CustomMainAppBar) findViewById(R.id.approved_absence_view_appbar);

        Intent intent = getIntent();
        if (intent != null) {

            String seq = intent.getStringExtra("seq");
            String name = intent.getStringExtra("name");
            String uid = intent.getStringExtra("uid");
            // The field is set even when the extra is null, and loadWebViewHome then passes that
            // null to the URL builder.
            this.seq = seq;
            //교수인경우 이름과 아이디를 앱바에 표시한다.
            if ( "pf".equals(AppManager.get().getUserDiv())) {
                customMainAppBar.setAppBarTitle(name + "(" + uid + ")");
            }else{
                customMainAppBar.setAppBarTitle( getString(R.string.approved_absence_view));
            }
        }else{
            // finish() inside cancel() does not stop this method, so the rest of the setup still
            // runs on this instance before it closes.
            MainActivity.showToast(context,"에러 : 요청값이 없습니다.", MainActivity.LOG_DIV_ERROR);
            cancel();
        }


        customMainAppBar.showRightBtn(false);
        customMainAppBar.showLeftBtn(true);
        customMainAppBar.getAppBarLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // The color is read again because the status-bar block runs only on API 23 and up, while
        // the app bar gets the value on every version.
        SharedPreferences pref = SharedPreferenceManager.getSharedPreferences(context);
        String colorString = pref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(colorString);


        loadingSpinner = findViewById(R.id.approved_absence_view_loading);

        webView = findViewById(R.id.approved_absence_view_webview);
        // This has to come after seq and loadingSpinner are set, since restoreWebView may start
        // the first load right away.
        initWebView();
    }

    /**
     * 웹뷰 초기 설정
     */
    public void initWebView(){

        // Each client is created once, so repeated initWebView calls reuse the same client
        // objects.
        if(mainWebViewClient == null) {
            mainWebViewClient = new MainWebViewClient(context, this);
        }


        if(mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
        }

        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);

        WebViewFactory.initWebViewSetting(context, webView, this);
        restoreWebView();
    }

    @Override
    public void loadWebViewHome() {
        // Reads the seq field, not the intent, so whatever initView or onNewIntent stored last
        // decides the record that loads.
        String url = LMSRequestUtil.getLmsAbsenceViewFormUrl(AppManager.get().isHttps(), seq);
        loadWebViewUrl(url);
    }


    /**
     * 웹뷰 로드할 url 지정
     */
    public void loadWebViewUrl(String url){
        webView.loadUrl(url);
    }


    @Override
    public void setLastWebViewUrl(String url) {
        // Stored for the web clients through the interface. Nothing in this class reads it.
        lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 91 is a single-file pick. A cancelled pick or a null Uri returns early and
        // leaves the callback set and unpaid.
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) { //일반적인 단일 파일 선택 요청의 경우

            if (filePathCallbackNormal == null) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;

        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) { //롤리팝(lollipop) 시리즈의 다중 파일 요청의 경우

            if (filePathCallbackLollipop == null) return;
            // The empty array is the default, so a cancelled request-92 pick still pays the
            // callback with no files.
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
        // Request codes 91 and 92 return through onActivityResult above.
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        //새 인텐트의 seq를 저장하고 웹뷰를 다시 로드한다.
        seq = intent.getStringExtra("seq");
        if(webView != null){
            // The form URL is built again from the new seq.
            loadWebViewHome();
        }

        super.onNewIntent(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    protected void onResume() {
        super.onResume();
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
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        loadingSpinner.setVisibility(View.GONE);
    }


    @Override
    public void restoreWebView() {
        // webViewBundle is filled only by storeWebView. While it is null or empty, the record form
        // is loaded from seq.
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
            // A new Bundle replaces any earlier snapshot.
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

                // Only the first grant result is checked. An empty array leaves isDenied false.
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

        // When request 102 is granted, this shows the granted message. Unknown request codes also
        // end here with isDenied false.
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
        // The "result" extra is the same in cancel and success, so callers tell them apart only by
        // the result code.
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
