/*
 * Shows the notification list page in a WebView under an app bar. The bar's right button opens
 * NotificationSettingActivity, and its color is the stored college menu color. Like the main menu
 * fragment, it registers itself and its WebView with MainActivity, saves WebView state in onStop,
 * and restores that state or loads the notification list URL when the view is rebuilt. onResume
 * reloads the page on each return, except straight after a file chooser result, which
 * onActivityResult flags. Page start and finish show and hide a loading spinner.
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
import kr.co.tordetor.hellolms.mainView.setting.NotificationSettingActivity;

/**
 * 메인 액티비티의 두 번째 메뉴(알림 목록)를 표시하는 프래그먼트
 */
public class FragmentMainMenuView2 extends Fragment implements FragmentWebViewInterface {

    /**
     * Taken from the inflated view in onCreateView.
     */
    private Context context;
    private MainActivity parentActivity;
    /**
     * Filled by storeWebView in onStop and read by restoreWebView when the view is rebuilt; null
     * before the first stop.
     */
    private Bundle webViewBundle;

    private WebView webView;
    private CustomMainAppBar customMainAppBar;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    private View loadingSpinner; //웹페이지 로딩 스피너

    private SharedPreferences sharedPreferences;

    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;
    private SwipeRefreshLayout swipeRefreshLayout;

    private String lastWebViewUrl;  //웹뷰의 마지막 주소

    /**
     * Chooser callbacks set by the chrome client; each is answered at most once in
     * onActivityResult and then nulled.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * Set in onActivityResult, which the platform delivers before onResume, and cleared again in
     * onResume, so it affects only that one resume.
     */
    private boolean isReturnFromFileChooser;
    private ValueCallback<Uri> filePathCallbackNormal;
    private Uri mCapturedImageURI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_view2, container, false);
        context = view.getContext();
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);

        customMainAppBar = view.findViewById(R.id.fragment_main_menu_view2_appbar);
        customMainAppBar.setAppBarTitle(getString(R.string.menu_button_2));
        // The right button is given a fixed label and opens the notification settings screen; the
        // left button is hidden.
        customMainAppBar.getAppBarRightBtn().setText("설정");
        customMainAppBar.showRightBtn(true);
        customMainAppBar.getAppBarRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NotificationSettingActivity.class);
                startActivity(intent);
            }
        });
        customMainAppBar.showLeftBtn(false);

        // An empty string is passed when no menu color has been stored.
        String menuColor = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(menuColor);

        // The clients are created once per fragment instance. The web client gets no progress bar
        // here; loading is shown by loadingSpinner through onPageStarted and onPageFinished.
        if(mainWebViewClient == null){
            mainWebViewClient = new MainWebViewClient(context, this);
        }
        if(mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
        }

        // initWeb assigns webView, so it must run before the WebView is handed to the activity.
        initWeb(view.findViewById(R.id.fragment_main_menu_view2_webview));

        parentActivity = (MainActivity)getActivity();
        parentActivity.setFragmentWebViewInterface(this);
        parentActivity.setWebView(webView);

        swipeRefreshLayout = view.findViewById(R.id.fragment_main_menu_view2_form);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 500 ms the refresh indicator is stopped. A nested WebView that is the last
                // child is reloaded, otherwise the page itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
                }, 500);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // The spinner that onPageStarted and onPageFinished show and hide.
        loadingSpinner = view.findViewById(R.id.fragment_main_menu_view2_loading);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Back from the file chooser the page keeps the picked file, so it is not reloaded.
        if(webView != null && !isReturnFromFileChooser){
            // Any other resume reloads the list so it reflects notifications that arrived
            // meanwhile.
            webView.reload();
        }
        isReturnFromFileChooser = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Saves state before stopping so that the rebuilt view can restore history.
        storeWebView();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onDestroyView();
    }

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


    @Override
    public void loadWebViewHome() {
        loadWebViewUrl(LMSRequestUtil.getLmsNotificationListFormUrl(AppManager.get().isHttps()));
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
        // Computed for every result, so a result for any other request code clears the flag.
        isReturnFromFileChooser = requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL || requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP;
        // 91: 파일 선택(구버전), 92: 파일 선택(롤리팝 이상)
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) {
            // With no pending callback the result is ignored.
            if (filePathCallbackNormal == null) return;

            // On cancel or without an intent the callback receives null.
            Uri result = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;

        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) {
            if (filePathCallbackLollipop == null) return;

            // Starts empty so a cancel still answers the callback, with no files.
            Uri[] results = new Uri[]{};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == Activity.RESULT_OK) {
                    // With no intent the picture captured into mCapturedImageURI is returned;
                    // otherwise the platform parses the picked URIs from the intent.
                    if (intent == null) {
                        results = new Uri[]{mCapturedImageURI};
                    } else {
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    }
                }

                filePathCallbackLollipop.onReceiveValue(results);
                filePathCallbackLollipop = null;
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

    @Override
    public void onPageStarted(){
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void restoreWebView() {
        // No bundle, or an empty one, loads the notification list URL; otherwise the saved history
        // is restored.
        if(webViewBundle == null){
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
        // A new bundle on each stop; without a WebView the bundle is dropped and the next restore
        // loads fresh.
        if(webView != null) {
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        }else{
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
}
