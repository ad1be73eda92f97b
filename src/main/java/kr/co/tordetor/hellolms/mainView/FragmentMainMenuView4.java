/*
 * Shows the approved-absence request list page in a WebView, with a loading spinner and
 * pull-to-refresh. Users whose division is not "pf" also get an app bar button that opens the
 * add-request screen. onCreateView clears the stored tab selection, and loadWebViewHome reads that
 * preference on every call, so a home load right after view creation uses an empty tab. The
 * WebView reloads on each resume except the one that follows a file chooser result, and onStop
 * saves its state for restoreWebView. A caller can queue an absence record with setInitViewParam;
 * the next onPageFinished opens its detail screen once and clears the queued values.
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
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceAddActivity;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceViewActivity;

/**
 * 공결신청 목록 뷰 프래그먼트
 */
public class FragmentMainMenuView4 extends Fragment implements FragmentWebViewInterface {
    /**
     * The fields down to lastWebViewUrl play the same roles as in the chat list fragment: the
     * saved bundle, the reused clients and the registered parent activity.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    //앱바
    private CustomMainAppBar customMainAppBar;
    //웹뷰
    private WebView webView;
    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;
    private Bundle webViewBundle;
    //스크롤 뷰
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    private MainActivity parentActivity;
    private String lastWebViewUrl;
    //페이지 로딩 후 띄울 공결신청 상세 팝업 값
    private String _seq;
    private String _user_id;
    private String _user_name;
    //로딩 스피너
    private View loadingSpinner;

    /////////////////
    // Fragment LifeCycle
    /////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu_view2, container, false);

        //레이아웃
        context = view.getContext();
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);

        // The tab value is cleared before initWeb runs, so a home load from this view starts with
        // an empty tab. commit writes before returning, so loadWebViewHome reads the cleared
        // value.
        SharedPreferenceManager.getSharedPreferences(context)
                .edit()
                .putString(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_TAB, "") //selected value 초기화
                .commit();

        //앱바
        customMainAppBar = (CustomMainAppBar) view.findViewById(R.id.fragment_main_menu_view2_appbar);
        customMainAppBar.setAppBarTitle(getString(R.string.menu_button_4));
        //sub_menu_color
        String sub_menu_color = SharedPreferenceManager.getSharedPreferences(context)
                .getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR,"");
        customMainAppBar.setAppBarColor(sub_menu_color);

        //추가버튼 event
        if("pf".equals(AppManager.get().getUserDiv())){
            // For the "pf" division the add button stays hidden. Every other division gets a
            // labeled button that opens the add screen.
            customMainAppBar.showRightBtn(false);
        }
        else{
            customMainAppBar.getAppBarRightBtn().setText(getString(R.string.btn_add));
            customMainAppBar.showRightBtn(true);
            customMainAppBar.getAppBarRightBtn().setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent intent = new Intent(getActivity(), ApprovedAbsenceAddActivity.class);
                    // SINGLE_TOP with CLEAR_TOP brings back an existing add screen and removes the
                    // activities above it, instead of stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // No branch in onActivityResult matches this request code, so the flag stays
                    // false and the onResume that follows reloads the list.
                    startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_APPROVED_ABSENCE_ADD);
                }
            });
        }
        customMainAppBar.showLeftBtn(false);

        //웹뷰
        if(mainWebViewClient == null){
            mainWebViewClient = new MainWebViewClient(context, this);
        }
        if(mainWebChromeClient == null){
            mainWebChromeClient = new MainWebChromeClient(context, this);
        }
        // initWeb may start a load at once; the page start and finish callbacks that use
        // loadingSpinner arrive later through the clients.
        initWeb(view.findViewById(R.id.fragment_main_menu_view2_webview));


        parentActivity = (MainActivity) getActivity();
        parentActivity.setFragmentWebViewInterface(this);
        parentActivity.setWebView(webView);

        //스크롤 뷰
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_main_menu_view2_form);

        //onRefreshLister
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        //강제 리로드 처리
                        if(webView.getChildCount() > 0) {
                            if(webView.getChildAt(webView.getChildCount() - 1) instanceof  WebView){
                                //자식 뷰가 웹뷰일때
                                WebView tmpWebView = (WebView) webView.getChildAt(webView.getChildCount() - 1);
                                tmpWebView.reload();
                            }
                            else{
                                //자식 뷰가 웹뷰가 아닐
                                webView.reload();
                            }
                        }
                        else {
                            webView.reload();
                        }
                    }
                }, 500); //0.5초
            }
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        loadingSpinner = view.findViewById(R.id.fragment_main_menu_view2_loading);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The flag is set before the branches for every result. File chooser codes set it to true
        // and any other code sets it to false, so onResume can tell which return it follows.
        isReturnFromFileChooser = requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL || requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP;

        if(requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL){
            if(filePathCallbackNormal == null) return;

            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            //파일 업로드 콜백 처리
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;
        }
        else if(requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP){

            if(filePathCallbackLollipop == null) return;

            Uri[] results=new Uri[0];

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // Example: RESULT_OK with a null intent delivers just the captured photo URI.
                // RESULT_OK with an intent delivers the parsed URIs. Any other code delivers an
                // empty array.
                results = resultCode == Activity.RESULT_OK ? (intent == null ? new Uri[]{mCapturedImageURI} : WebChromeClient.FileChooserParams.parseResult(resultCode, intent)) : results;
                //파일 업로드 콜백 처리
                filePathCallbackLollipop.onReceiveValue(results);
                filePathCallbackLollipop = null;
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Back from the file chooser the page keeps the picked file, so it is not reloaded.
        if(webView != null && !isReturnFromFileChooser){
            webView.reload();
        }
        // Clearing the flag here means only the first resume after a chooser result skips the
        // reload.
        isReturnFromFileChooser = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        //웹뷰 저장
        storeWebView();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        super.onDestroyView();
    }


    /////////////////
    // WebView
    /////////////////
    //웹뷰 초기화
    public void initWeb(View view) {
        //웹뷰 레이아웃
        webView = (WebView) view;
        //웹뷰 설정
        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);
        //공통 웹뷰 셋팅
        WebViewFactory.initWebViewSetting(context, webView, this);

        //웹뷰 복구
        restoreWebView();
    }
    //화면로딩 실행
    @Override
    public void loadWebViewHome() {

        SharedPreferences sharedPref = SharedPreferenceManager.getSharedPreferences(context);
        // The tab preference is read on every home load. Right after onCreateView it is the empty
        // string written there, so the list URL is built with an empty tab.
        String selectedTab = sharedPref.getString(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_TAB, "");

        // The absence list URL takes the HTTPS flag and the selected tab.
        String link = LMSRequestUtil.getLmsAbsenceListFormUrl(AppManager.get().isHttps(), selectedTab);

        loadWebViewUrl(link);
    }
    //URL 변경 처리
    public void loadWebViewUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setLastWebViewUrl(String url){
        lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView(){
        return this.webView;
    }


    /*
         WebChromeView 파일 처리
    */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * True only between a file chooser result and the next onResume.
     */
    private boolean isReturnFromFileChooser;
    private Uri mCapturedImageURI;

    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> callBackNormal) {
        this.filePathCallbackNormal =callBackNormal;
    }
    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> callBackLollipop) {
        this.filePathCallbackLollipop =callBackLollipop;
    }
    @Override
    public void setCapturedImageURI(Uri photoUri){
        this.mCapturedImageURI = photoUri;
    }
    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode){
        startActivityForResult(intent, requestCode);
    }


    @Override
    public Activity getParentActivity() {
        return this.parentActivity;
    }

    @Override
    public void onPageStarted() {
        // The spinner stays visible from page start until onPageFinished hides it.
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {

        loadingSpinner.setVisibility(View.GONE);

        //공결신청 화면 설정
        if(_seq != null && !"".equals(_seq)){
            //로딩 완료 후 해당 알림팝업 띄우기
            showAbsenceViewPop(_seq, _user_name, _user_id);
            _seq = null;
            _user_name = null;
            _user_id = null;
        }
    }

    /**
     * Only stores the values; nothing loads until the next onPageFinished picks them up.
     */
    public void setInitViewParam(String seq, String user_name, String user_id){
            this._seq=seq;
            this._user_name=user_name;
            this._user_id=user_id;
    }

    /*
        FragmentWebViewInterface
    */
    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void restoreWebView() {

        // Restores the state saved in onStop when the bundle holds any; otherwise it loads the
        // home URL using the currently stored tab.
        if (webViewBundle == null){
            //최초에는 처음화면 로드
            this.loadWebViewHome();
        }
        else{
            if(!webViewBundle.isEmpty()){
                webView.restoreState(webViewBundle);
            }
            else{
                this.loadWebViewHome();
            }
        }
    }

    @Override
    public void storeWebView() {
        if(webView != null){
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        }
        else{
            // Leaving null here makes the next restoreWebView load the home URL.
            webViewBundle = null;
        }
    }

    /**
     * Opens the detail screen with the extras "seq", "name" and "uid", started from the fragment
     * under ACTIVITY_REQUEST_APPROVED_ABSENCE_VIEW. That code matches no branch in
     * onActivityResult, so the list reloads on the following resume.
     */
    public void showAbsenceViewPop(String seq, String name, String user_id){

        Intent intent = new Intent(parentActivity,  ApprovedAbsenceViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("seq",seq);
        intent.putExtra("name",name);
        intent.putExtra("uid",user_id);

        startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_APPROVED_ABSENCE_VIEW);
    }


    @Override
    public MainWebChromeClient getMainWebChromeClient() {
        return this.mainWebChromeClient;
    }

    @Override
    public MainWebViewClient getMainWebViewClient() {
        return this.mainWebViewClient;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
