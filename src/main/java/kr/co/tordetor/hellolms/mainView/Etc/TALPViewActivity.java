/*
 * Shows one WebView screen whose start URL comes from the launching intent: a non-empty "alias"
 * extra gives a single-sign-on login URL in TALP mode, otherwise "seq" and "system" pick TALP, CS
 * or help mode and that system's notification page. initView must set webviewType and
 * lastWebViewUrl before initWebView builds the clients, because both read them. The activity
 * passes itself as the FragmentWebViewInterface to its clients and settings factory, so page
 * callbacks toggle the spinner and stored file-chooser callbacks are answered in onActivityResult.
 * The back key unwinds full-screen video, child views and history before the screen finishes.
 */
package kr.co.tordetor.hellolms.mainView.Etc;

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
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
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
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

/**
 * TALPViewActivity
 */
public class TALPViewActivity extends AppCompatActivity implements FragmentWebViewInterface {

  private String logTag = TALPViewActivity.class.getSimpleName();

  // 컨텍스트
  Context context;

  // Global Value
  private String seq; // 전달받은 일련번호

  private View loadingSpinner;

  // WebView
  WebView webView;
  MainWebViewClient mainWebViewClient;
  MainWebChromeClient mainWebChromeClient;
  String lastWebViewUrl; // 로드할 페이지 URL

  private Bundle webViewBundle;

  /**
   * Always this activity, set in onCreate; onBackPressed reads the chrome client through it.
   */
  private FragmentWebViewInterface fragmentWebViewInterface;
  /**
   * Stored by setFilePathCallbackNormal and answered at most once in onActivityResult, which then
   * clears it.
   */
  private ValueCallback<Uri> filePathCallbackNormal; // 파일 업로드용
  private ValueCallback<Uri[]> filePathCallbackLollipop; // 파일 업로드 용
  /**
   * Used by onActivityResult when a successful chooser result arrives with a null intent, which
   * the code treats as a camera capture.
   */
  private Uri mCapturedImageURI; // 카메라로 찍은 이미지 파일 Uri

  // 핸드러
  private Handler handler = null;

  private String alias;

  // TALP, or the CS / help system named by the notification that opened this screen
  private int webviewType = WebViewFactory.WEBVIEW_TYPE_TALP;

  /**
   * onCreate Function
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_talp_view);

    this.context = TALPViewActivity.this; // 컨텍스트 전달
    // Must be set before any back press, since onBackPressed asks this reference for the chrome
    // client's full-screen state.
    this.fragmentWebViewInterface = this;

    // 로그남김
    Log.i(this.logTag, "TalpView started");

    // 초기 설정
    this.initView();
  }

  // 초기 설정
  public void initView() {
    // Status bar colouring runs only on API 23+, where the light-status-bar flag exists.
    if(Build.VERSION.SDK_INT >= 23) {
      // Android SDK Version 23 이상
      Window window = getWindow();

      SharedPreferences emptySharedPref = SharedPreferenceManager.getSharedPreferences(this.context);
      String bar_default_bg_color = emptySharedPref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR,"");
      // Only a non-empty value starting with "#" is parsed, for example "#1A2B3C"; clearing the UI
      // flags to 0 gives light status icons on that colour.
      if(bar_default_bg_color.length() > 0 && bar_default_bg_color.startsWith("#")) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int statusBarBackgroundColor = Color.parseColor(bar_default_bg_color);
        window.setStatusBarColor(Color.parseColor(bar_default_bg_color));
        getWindow().getDecorView().setSystemUiVisibility(0);
      }
      else {
        // With no stored colour, the resource colour is used with the light-status-bar flag, so
        // the icons draw dark.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
    }

    // 핸들러
    this.handler = new Handler();

    Intent intent = this.getIntent(); // 인텐트
    if(intent != null) {

      String aliasExtra = intent.getStringExtra("alias");

      // A non-empty alias wins: seq and system are ignored and webviewType stays TALP.
      if(aliasExtra!=null && !"".equals(aliasExtra)) {
        alias = aliasExtra;
        // 웹뷰에 표출 할 URL을 생성한다.
        String url = LMSRequestUtil.getLmsIMAXSSOLoginUrl(AppManager.get().isHttps(), alias);
        this.setLastWebViewUrl(url);
      }else{
        // 1. 인텐트에서 일련번호를 불러온다.
        this.seq = intent.getStringExtra("seq");

        // 2. 웹뷰에 표출 할 URL을 생성한다.
        String system = intent.getStringExtra("system");
        // The constant is on the left, so a missing "system" extra is fine; any value other than
        // CS or help leaves TALP mode.
        if (AppManager.SYSTEM_ID_CS.equals(system)) {
          webviewType = WebViewFactory.WEBVIEW_TYPE_CS;
        } else if (AppManager.SYSTEM_ID_HELP.equals(system)) {
          webviewType = WebViewFactory.WEBVIEW_TYPE_HELP;
        }
        // Must follow the mode choice above, because getNotificationConnectUrl branches on
        // webviewType.
        String url = getNotificationConnectUrl(this.seq);
        this.setLastWebViewUrl(url);
      }


    } else { // 요청값이 없을땐
      MainActivity.showToast(this.context, "에러 : 요청값이 없습니다.", MainActivity.LOG_DIV_ERROR);
      // finish() only schedules the close; the lines below still run with lastWebViewUrl null, so
      // initWebView loads the home URL.
      this.cancel(); // 창을 닫는다.
    }

    // 뷰 정의
    this.loadingSpinner = findViewById(R.id.talp_view_loading);
    this.webView = (WebView) findViewById(R.id.talp_view_webview);

    // Needs webView assigned on the line above.
    this.initWebView(); // 웹뷰 표출
  }

  public void initWebView() {
    // Clients are created once and reused on later calls; their mode is set only at creation, so a
    // later webviewType change does not reach them.
    if(this.mainWebViewClient == null) {
      this.mainWebViewClient = new MainWebViewClient(context, this);
      mainWebViewClient.setWebviewMode(webviewType);
    }
    if(this.mainWebChromeClient == null) {
      this.mainWebChromeClient = new MainWebChromeClient(context, this);
      mainWebChromeClient.setWebviewMode(webviewType);
    }

    webView.setWebViewClient(this.mainWebViewClient);
    webView.setWebChromeClient(this.mainWebChromeClient);
    // 웹뷰 설정
    WebViewFactory.initWebViewSetting(this.context, this.webView, this, webviewType);

    // A null or empty URL falls back to the TALP home page.
    if (lastWebViewUrl == null || "".equals(lastWebViewUrl)) {
      loadWebViewHome();
    } else {
      loadWebViewUrl(this.lastWebViewUrl);
    }
  }

  /**
   * 설정창을 종료하는 함수
   */
  public void cancel() {
    // Returns RESULT_CANCELED with a "result" extra to the caller, then closes.
    Intent intent = new Intent();
    intent.putExtra("result", "test");

    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  /**
   * 설정창을 종료하면서 변경 적용하는 함수
   */
  public void success() {
    Intent intent = new Intent();
    intent.putExtra("result", "test");

    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * 이 화면의 시스템(TALP, CS, 도움말)에서 일련번호의 알림 페이지 URL
   */
  private String getNotificationConnectUrl(String seq) {
    // Maps the mode to its URL builder, for example CS mode with seq "42" uses
    // getCSNotificationConnectUrl("42"); any other mode uses the TALP builder.
    if (webviewType == WebViewFactory.WEBVIEW_TYPE_CS) {
      return LMSRequestUtil.getCSNotificationConnectUrl(seq);
    } else if (webviewType == WebViewFactory.WEBVIEW_TYPE_HELP) {
      return LMSRequestUtil.getHelpNotificationConnectUrl(seq);
    }
    return LMSRequestUtil.getTALPNotificationConnectUrl(seq);
  }

  @Override
  public void loadWebViewHome() { // 웹뷰 HOME
    // Always the TALP URL, whatever webviewType is.
    loadWebViewUrl(AppManager.get().getTALPUrl());
  }

  public void loadWebViewUrl(String url) { // 웹뷰 URL 로드
    webView.loadUrl(url);
  }

  @Override
  public void setLastWebViewUrl(String url) {
    this.lastWebViewUrl = url; // 로드할 URL 설정
  }

  @Override
  public WebView getWebView() {
    return webView; // 웹뷰 반환
  }

  // 파일 업로드를 위한 Activity Result Code 받아오기
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // A cancelled chooser or a null intent still calls the callback with null, so the page's
    // pending upload request is answered; the callback is then cleared.
    if(requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) { // 파일 업로드 - Android 5.0 (5.0, 5.1) 미만 버전
      Uri result = null;
      if(filePathCallbackNormal == null) {
        return;
      }
      if(intent != null && resultCode == RESULT_OK) {
        result = intent.getData();
      }
      filePathCallbackNormal.onReceiveValue(result);
      filePathCallbackNormal = null;
    } else if(requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) { // 파일 업로드 - Android 5.0 (5.0, 5.1) 이상 버전
      if(filePathCallbackLollipop == null) {
        return;
      }
      // Starts empty, so a cancelled chooser answers with an empty array; on success a null intent
      // yields the captured camera image, otherwise the parsed chooser result.
      Uri[] result = new Uri[] {};
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if(resultCode == RESULT_OK) {
          if(intent == null) { // 카메라 촬영 결과
            result = new Uri[] { mCapturedImageURI };
          } else {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
          }
        }
        // The callback is answered and cleared only on API 21 and above.
        filePathCallbackLollipop.onReceiveValue(result);
        filePathCallbackLollipop = null;
      }
    }
  }

  @Override
  public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallback) {
    this.filePathCallbackNormal = filePathCallback;
  }

  @Override
  public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallback) {
    this.filePathCallbackLollipop = filePathCallback;
  }

  @Override
  public void setCapturedImageURI(Uri capturedImageURI) {
    this.mCapturedImageURI = capturedImageURI;
  }

  @Override
  public void startInterfaceActivityForResult(Intent intent, int requestCode) {
    startActivityForResult(intent, requestCode);
  }

  /**
   * 새 인텐트 수신시 새 일련번호의 알림 페이지를 열고, 일련번호가 없으면 웹뷰를 새로고침
   */
  @Override
  protected void onNewIntent(Intent intent) {
    // Only seq is re-read; the system mode chosen in initView stays, so a new seq in CS mode opens
    // the CS page, and a missing seq just reloads the current page.
    seq = intent.getStringExtra("seq");
    if(webView != null){
      if(seq == null) {
        webView.reload();
      } else {
        loadWebViewUrl(getNotificationConnectUrl(seq));
      }
    }
    super.onNewIntent(intent);
  }

  /**
   * 액디비티 시작시 동작 관련
   */
  @Override
  protected void onStart() {

    super.onStart();
  }

  /**
   * 액디비티 동작 관련
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * 액디비티 중지시 동작 관련
   */
  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * 액디비티 종료시 동작 관련
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /*
  *웹뷰 페이지로딩 상태 관련
  * */
  @Override
  public void onPageStarted() {
    // Shows the spinner until onPageFinished hides it.
    loadingSpinner.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPageFinished() {
    loadingSpinner.setVisibility(View.GONE);
  }

  @Override
  public void restoreWebView() {
    // A saved state is restored only if storeWebView produced a non-empty bundle; otherwise the
    // TALP home page loads.
    if(webViewBundle == null) {
      loadWebViewHome();
    } else if (!webViewBundle.isEmpty()) {
      webView.restoreState(webViewBundle);
    } else {
      loadWebViewHome();
    }
  }

  @Override
  public void storeWebView() {
    if(webView != null) {
      // A fresh bundle each time, so only the latest state is kept.
      webViewBundle = new Bundle();
      webView.saveState(webViewBundle);
    } else {
      webViewBundle = null;
    }
  }

  @Override
  public SwipeRefreshLayout getSwifeRefreshLayout() {
    // This screen has no swipe-refresh layout, so null is returned.
    return null;
  }
  /*
  *권한 요청관련 리스너
  * */
  @Override
  public void onRequestPermissionsResult(
          int requestCode,
          @NonNull String permissions[],
          @NonNull int[] grantResults
  )
  {
    for (int i=0;i<permissions.length;i++) {
      Log.i("permissions",permissions[i]);
    }

    boolean required_permission_granted_all = true;

    // Request codes 101 and 102 check only the first result, so [GRANTED, DENIED] counts as
    // granted; any other code leaves the flag true and shows the granted message.
    if (requestCode == 101) { // 저장소 권한

      // 맨 첫번째 권한만 체크
      required_permission_granted_all = !(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
      if(!required_permission_granted_all){
        MainActivity.showToast(context, getString(R.string.cannot_grants_storage_permission), MainActivity.LOG_DIV_INFO);
      }

    }else if (requestCode == 102) { // 카메라 권한

      // 맨 첫번째 권한만 체크
      required_permission_granted_all = !(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED);
      if(!required_permission_granted_all){
        MainActivity.showToast(context, getString(R.string.cannot_grants_camera_permission), MainActivity.LOG_DIV_INFO);
      }

    }

    // 거부된 권한이 없으면 허용 안내
    if(required_permission_granted_all) {
      MainActivity.showToast(context, getString(R.string.permission_granted_msg), MainActivity.LOG_DIV_INFO);
    }
  }

  @Override
  public MainWebChromeClient getMainWebChromeClient() {return mainWebChromeClient;}

  @Override
  public MainWebViewClient getMainWebViewClient() {return mainWebViewClient;}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key-down is consumed so the default handling does not run; the back action runs
    // once on key-up instead.
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    // 백버튼 이벤트
    if(this.webView != null) {
      // The order matters: leaving full screen comes first, then closing the topmost child view,
      // then history, and only then the exit.
      FragmentWebViewInterface webViewInterface = fragmentWebViewInterface;

      if (webViewInterface != null) {
        MainWebChromeClient mainWebChromeClientTemp = webViewInterface.getMainWebChromeClient();

        if (mainWebChromeClientTemp != null && mainWebChromeClientTemp.isFullScreenMode()) { // FULL SCREEN 일 경우
          mainWebChromeClientTemp.onHideCustomView(); // FULL SCREEN 해제
          return;
        }
      }

      // Child views added to the WebView are handled last-added first; a child WebView goes back
      // through its own history before it is removed.
      if(this.webView.getChildCount() > 0) { // 자식이 있을 때
        View subwebView = this.webView.getChildAt(this.webView.getChildCount() - 1); // 마지막 자식 뷰를 가져옴

        if(subwebView instanceof  WebView) { // WebView가 자식인 경우
          WebView evalView = (WebView) subwebView;

          if(evalView.canGoBack()) {
            evalView.goBack();
          } else {
            this.webView.removeView(subwebView); // WebView 자식을 제거
          }
        } else {
          this.webView.removeView(subwebView); // 자식 뷰를 제거
        }
      } else if(this.webView.canGoBack()) { // 가능할 경우 뒤로가기
        this.webView.goBack();
      } else { // 화면 종료
        confirmExit();
      }
    } else {
      confirmExit();
    }
  }

  /**
   * Finishes straight away, with no prompt and no result set.
   */
  private void confirmExit() {
    finish(); // 화면 종료
  }

  @Override
  public Activity getParentActivity() {
    return this;
  }
}
