/*
 * Shows the notification settings screen: an app bar whose left button closes with
 * RESULT_CANCELED, and an image switch that reflects whether the system allows this app's
 * notifications. Tapping the switch opens the system app-details settings rather than changing
 * anything here; onResume re-runs refreshSwitchStatus so the image matches what the user chose
 * there. The FragmentWebViewInterface methods follow the same web-view pattern as the TALP screen:
 * setters store upload callbacks, onActivityResult answers each once and clears it, and
 * store/restore move WebView state through a bundle.
 */
package kr.co.tordetor.hellolms.mainView.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

/**
 * NotificationSettingActivity
 */
public class NotificationSettingActivity extends AppCompatActivity implements FragmentWebViewInterface {

  private String logTag = NotificationSettingActivity.class.getSimpleName();

  // 컨텍스트
  Context context;

  CustomMainAppBar customMainAppBar;

  // Global Value
  private String seq; // 휴학 일련번호

  // WebView
  WebView webView;
  MainWebViewClient mainWebViewClient;
  MainWebChromeClient mainWebChromeClient;
  String lastWebViewUrl; // 로드할 페이지 URL

  private Bundle webViewBundle;

  // 푸시알림 상태 스위치
  private ImageView ivPuseUseStatus;

  private ValueCallback<Uri> filePathCallbackNormal; // 파일 업로드용
  private ValueCallback<Uri[]> filePathCallbackLollipop; // 파일 업로드 용
  private Uri mCapturedImageURI; // 카메라로 찍은 이미지 파일 Uri

  /**
   * onCreate Function
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_notification_setting);

    this.context = NotificationSettingActivity.this; // 컨텍스트 전달

    // 초기 설정
    this.initView();
  }

  // 초기 설정
  public void initView() {
    // Same status bar rule as elsewhere: API 23+ only, and a stored colour is applied only when it
    // starts with "#".
    if(Build.VERSION.SDK_INT >= 23) {
      // Android SDK Version 23 이상
      Window window = getWindow();

      SharedPreferences emptySharedPref = SharedPreferenceManager.getSharedPreferences(this.context);
      String bar_default_bg_color = emptySharedPref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR,"");
      if(bar_default_bg_color.length() > 0 && bar_default_bg_color.startsWith("#")) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int statusBarBackgroundColor = Color.parseColor(bar_default_bg_color);
        window.setStatusBarColor(Color.parseColor(bar_default_bg_color));
        getWindow().getDecorView().setSystemUiVisibility(0);
      }
      else {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
    }
    // 커스텀 앱바 설정
    customMainAppBar = (CustomMainAppBar) findViewById(R.id.notification_setting_appbar);
    // Only the left button is shown, and it closes the screen as cancelled.
    customMainAppBar.setAppBarTitle(getString(R.string.notification_setting));
    customMainAppBar.showRightBtn(false);
    customMainAppBar.showLeftBtn(true);


    customMainAppBar.getAppBarLeftBtn().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cancel();
      }
    });

    SharedPreferences emptySharedPref = SharedPreferenceManager.getSharedPreferences(this.context);
    String bar_default_bg_color = emptySharedPref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR,"");

    // The stored colour is passed through unchecked and may be an empty string.
    customMainAppBar.setAppBarColor(bar_default_bg_color);

    // 푸시알림 관리 - 앱 상세 설정 화면으로 이동
    this.ivPuseUseStatus = findViewById(R.id.iv_push_notification_status);
    this.ivPuseUseStatus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A "package:" URI with this app's package name opens this app's page in the system
        // settings.
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        startActivity(intent);

      }
    });

    // Sets the initial image; onResume refreshes it again each time the screen returns.
    refreshSwitchStatus();

  }

  // 푸시알림 설정 상태 확인 함수
  public void refreshSwitchStatus(){



    // Reads the system-level notification permission for this app, not a value saved by the app.
    if (NotificationManagerCompat.from(this.context).areNotificationsEnabled()) { //if isEnabled returns true
      SharedPreferences emptySharedPref = SharedPreferenceManager.getSharedPreferences(this.context);
      String bar_default_bg_color = emptySharedPref.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR,"");

      this.ivPuseUseStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_on, null));

      // An empty colour gives the gray background; any other stored value is parsed, for example
      // "#1A2B3C" fills the switch background with that colour.
      if(bar_default_bg_color.length() == 0){ // 설정된 컬러값이 없을때는 무채색 이미지
        this.ivPuseUseStatus.setBackgroundColor(getResources().getColor(R.color.uiMenuDefaultGray));
      }
      else{ // 설정된 컬러값이 있으면 색상변경

        this.ivPuseUseStatus.setBackgroundColor(Color.parseColor(bar_default_bg_color));
      }
    } else {
      // When notifications are off, the off image and gray background are used whatever colour is
      // stored.
      this.ivPuseUseStatus.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.switch_off, null));
      this.ivPuseUseStatus.setBackgroundColor(getResources().getColor(R.color.uiMenuDefaultGray));
    }

  }

  /**
   * 설정창을 종료하는 함수
   */
  public void cancel() {
    Intent intent = new Intent();
    intent.putExtra("result", "test");

    // Returns RESULT_CANCELED with a "result" extra to the caller.
    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  /**
   * 설정창을 종료하면서 변경 적용하는 함수
   */
  public void success() {
    Intent intent = new Intent();
    intent.putExtra("result", "test");

    // Same as cancel but reports RESULT_OK.
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  @Override
  public void loadWebViewHome() { // 웹뷰 HOME
    // The home page is the absence form URL, built from the scheme flag and the current seq.
    loadWebViewUrl(LMSRequestUtil.getLmsAbsenceViewFormUrl(AppManager.get().isHttps(), this.seq));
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

    // Same contract as the TALP screen: a non-OK result or a null intent answers null, and the
    // callback is cleared after use.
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
      // An empty array answers a cancelled chooser; on success a null intent means the captured
      // camera image.
      Uri[] result = new Uri[] {};
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if(resultCode == RESULT_OK) {
          if(intent == null) { // 카메라 촬영 결과
            result = new Uri[] { mCapturedImageURI };
          } else {
            result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
          }
        }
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
    // Runs before super.onResume on every return to the foreground, including coming back from the
    // system settings page.
    refreshSwitchStatus();
    super.onResume();
  }

  /**
   * This screen shows no loading indicator, so both page callbacks do nothing.
   */
  @Override
  public void onPageStarted() {
  }

  @Override
  public void onPageFinished() {
  }

  @Override
  public void restoreWebView() {
    // A null or empty bundle loads the home page instead of restoring state.
    if (webViewBundle == null) {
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
      // Each call replaces the bundle, so only the most recent state is kept.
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

  @Override
  public MainWebChromeClient getMainWebChromeClient() {return mainWebChromeClient;}

  @Override
  public MainWebViewClient getMainWebViewClient() {return mainWebViewClient;}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public Activity getParentActivity() {
    return this;
  }
}
