/*
 * Shows the attendance tab as a web page inside the app. onCreateView styles the app bar and
 * installs the web view clients. Through initWeb it then either restores saved web view state or
 * loads the attendance course list URL, and afterwards registers this fragment and its WebView
 * with MainActivity. Pull-to-refresh waits 500 ms, hides the spinner and reloads. State is saved
 * in onStop and read back by the next initWeb, onResume reloads the page, and a loading view is
 * shown and hidden through onPageStarted and onPageFinished.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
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

public class FragmentMainMenuView6 extends Fragment implements FragmentWebViewInterface {

    // 화면상 UI
    private Context context;
    private WebView webView;
    /**
     * This snapshot is written by storeWebView in onStop. It survives view recreation because it
     * lives on the fragment instance.
     */
    private Bundle webViewBundle; // 웹뷰 상태 저장
    private MainActivity parentActivity; // 부모 액티비티
    /**
     * The loading overlay is assigned at the end of onCreateView, after initWeb has already begun
     * loading.
     */
    private View loadingSpinner;
    // 앱상단바
    private CustomMainAppBar customMainAppBar;

    // 새로고침
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    private String lastWebViewUrl; // 웹뷰에서 이동한 마지막 페이지

    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;

    // 파일업로드
    private Uri mCapturedImageURI;
    private ValueCallback<Uri> filePathCallbackNormal; // 롤리팝 이하 버전 파일업로드 콜백
    private ValueCallback<Uri[]> filePathCallbackLollipop; // 롤리팝 버전 파일업로드 콜백

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main_menu_view6, container, false);
        context = v.getContext();

        // 앱상단바 관련 설정
        customMainAppBar = (CustomMainAppBar) v.findViewById(R.id.fragment_main_menu_view6_appbar);
        // The title is a fixed string here rather than a string resource.
        customMainAppBar.setAppBarTitle("출석"); // title 설정
        customMainAppBar.showLeftBtn(false); // 좌 버튼
        customMainAppBar.showRightBtn(false); // 우 버튼

        // 단과대별 설정값
        SharedPreferences preferenceCollegeInfo = SharedPreferenceManager.getSharedPreferences(context);
        String userMenuColor = preferenceCollegeInfo.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(userMenuColor);

        // The clients must exist before initWeb installs them, hence this order; they are reused
        // if the view is recreated.
        if (mainWebViewClient == null) mainWebViewClient = new MainWebViewClient(context, this);
        if (mainWebChromeClient == null) mainWebChromeClient = new MainWebChromeClient(context, this);
        // initWeb also restores or loads the first page, so loading starts before the activity is
        // handed this web view.
        initWeb(v.findViewById(R.id.fragment_main_menu_view6_webview));

        // MainActivity 플래그먼트와 webview객체 설정
        parentActivity = (MainActivity) getActivity();
        // Hands this fragment and its WebView to the activity, so the activity holds this tab's
        // web view while it is shown.
        parentActivity.setFragmentWebViewInterface(this);
        parentActivity.setWebView(webView);

        // 스와이프 새로고침 객체 생성
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fragment_main_menu_view6_form);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 0.5초 대기
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false); // 스피너 종료

                        // 자식 웹뷰가 있으면 그것을, 없으면 메인 웹뷰를 새로고침
                        if (webView.getChildCount() > 0) {
                            if (webView.getChildAt(webView.getChildCount() - 1) instanceof WebView) {
                                ((WebView)webView.getChildAt(webView.getChildCount() - 1)).reload();
                            } else {
                                webView.reload();
                            }
                        } else {
                            webView.reload();
                        }
                    }
                }, 500);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener); // 리스너 등록

        loadingSpinner = v.findViewById(R.id.fragment_main_menu_view6_loading);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The page reloads every time the fragment resumes, including right after the first load
        // from onCreateView, so returning to the tab shows fresh content.
        if (webView != null) webView.reload();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // State is saved before stopping, so the next initWeb on this instance can restore the
        // history instead of going home.
        storeWebView();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onDestroyView();
    }

    /**
     * 웹뷰 관련 초기화 수행
     */
    public void initWeb(View view) {
        // 웹뷰 설정
        webView = (WebView) view;

        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);
        // Settings are applied before restoreWebView, so the first load already uses them.
        WebViewFactory.initWebViewSetting(context, webView, this);

        // 이전 상태 복귀
        restoreWebView();
    }

    @Override
    public void loadWebViewHome() {

        // Home for this tab is the attendance course list form, with the scheme taken from the
        // https flag.
        loadWebViewUrl(LMSRequestUtil.getLmsAttendCourseListFormUrl(AppManager.get().isHttps()));
    }

    public void loadWebViewUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setLastWebViewUrl(String url) {
        this.lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView() {
        return this.webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) {
            // A cancelled or data-less result delivers null, and the callback is cleared after
            // answering so a later chooser starts clean.
            if (filePathCallbackNormal == null) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;
        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) {
            if (filePathCallbackLollipop == null) return;
            // An empty array is the reply for results other than RESULT_OK. With RESULT_OK and no
            // intent, the captured camera URI is sent; otherwise parseResult extracts the chosen
            // files.
            Uri[] result = new Uri[]{};

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == Activity.RESULT_OK) {
                    if (intent == null) {
                        // If there is no data, then we may have taken a photo
                        result = new Uri[]{mCapturedImageURI};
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
    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallbackNormal) {
        this.filePathCallbackNormal = filePathCallbackNormal;
    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallbackLollipop) {
        this.filePathCallbackLollipop = filePathCallbackLollipop;
    }

    @Override
    public void setCapturedImageURI(Uri capturedImageURI) {
        this.mCapturedImageURI = capturedImageURI;
    }

    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity getParentActivity() {
        return parentActivity;
    }

    /**
     * Shows the overlay when a page starts loading; this relies on onCreateView having set
     * loadingSpinner.
     */
    @Override
    public void onPageStarted() {
        // PageNavigate 감지시 로딩 스피너 재생
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        // PageFinished 감지시 로딩 스피너 중단
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void restoreWebView() {
        // 저장된 상태가 있으면 마지막 페이지 복원, 없으면 홈 이동
        if (webViewBundle == null) {
            loadWebViewHome();
        } else {
            // A null or empty bundle means nothing was saved, so the attendance list is loaded
            // instead.
            if (!webViewBundle.isEmpty()) {
                webView.restoreState(webViewBundle);
            } else {
                loadWebViewHome();
            }
        }
    }

    @Override
    public void storeWebView() {
        if (webView != null) {
            // Each call makes a new Bundle that replaces the previous snapshot. A null webView
            // clears the snapshot, so the next restore goes home.
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        } else {
            webViewBundle = null;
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
