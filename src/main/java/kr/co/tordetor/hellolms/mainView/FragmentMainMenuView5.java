/*
 * Shows the my-page tab: an app bar titled and coloured from the college settings in shared
 * preferences, and a logout button that opens a confirmation dialog. Confirming sends a Volley
 * request to the LMS logout URL. A successful response hands off to MainActivity.logoutApp, while
 * a server error that carries a Location header sends the same request again to that location.
 * When it creates its view, the fragment clears the activity's web view and web view interface,
 * and its own web view field stays empty unless initWeb is called. The remaining methods fulfil
 * FragmentWebViewInterface: they hold file chooser callbacks, save and restore web view state, and
 * load the LMS main page.
 */
package kr.co.tordetor.hellolms.mainView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;

public class FragmentMainMenuView5 extends Fragment implements FragmentWebViewInterface {
    /**
     * Used both as the log tag and as the tag passed with each logout request to
     * LMSRequestUtil.addRequest.
     */
    private static String logTag = "Fragment5";

    // 화면상 UI
    private Context context;
    private WebView webView;
    private Bundle webViewBundle; // 웹뷰 상태 저장
    private MainActivity parentActivity; // 부모 액티비티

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

    private SharedPreferences sharedPreferences; // 쉐어드 프리퍼런스
    private Response.Listener<String> responseListner; // Volley request 성공 시
    private Response.ErrorListener responseErrorListener; // Volley request 실패 시

    private AlertDialog logoutDialog; // 로그아웃 확인용 AlertDialog

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any successful response, whatever its body, ends the session locally through
        // MainActivity.logoutApp. It reads the context and activity fields set in onCreateView,
        // which are only needed once a response arrives.
        responseListner = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 앱 로그아웃 처리
                MainActivity.logoutApp(context, parentActivity);
            }
        };

        responseErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The status code stays 0 when Volley received no HTTP response, for example on a
                // timeout, so the message then ends in [0].
                int statusCode = 0;
                NetworkResponse errResponse = error.networkResponse;
                if (errResponse != null) statusCode = errResponse.statusCode;

                Log.i(logTag, error.getMessage() + " // " + error.getClass());
                // There are three outcomes. Timeouts and missing connections show the
                // network-timeout message. A ServerError with a Location header shows nothing and
                // calls requestLogout with that header as the URL, so a redirecting logout
                // endpoint is followed by hand. Every other error shows the generic network
                // message. Each message carries the status code in brackets.
                if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    // 타임아웃 또는 연결 없음
                    MainActivity.showToast(getString(R.string.error_network_timeout) + "[" + statusCode + "]");
                    Log.e(logTag, getString(R.string.error_network_timeout) + "[" + statusCode + "]");
                } else if (error instanceof ServerError) {
                    // 리다이렉션, 서버 에러 등
                    if (errResponse.headers.get("Location") == null) {
                        // 서버 에러인 경우
                        MainActivity.showToast(getString(R.string.error_server_page) + "[" + statusCode + "]");
                        Log.e(logTag, getString(R.string.error_server_page) + "[" + statusCode + "]");
                    } else {
                        // 리다이렉션 위치로 로그아웃 재요청
                        requestLogout(errResponse.headers.get("Location"));
                    }
                } else {
                    // 그 외 모든 네트워크 에러
                    MainActivity.showToast(getString(R.string.error_network) + "[" + statusCode + "]");
                    Log.e(logTag, getString(R.string.error_network) + "[" + statusCode + "]");
                }
            }
        };
        // The listeners are built before the superclass call; neither is used until a logout
        // request is sent, so the order has no effect here.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main_menu_view5, container, false);
        // The context comes from the inflated view; the dialog, the web view clients and the
        // preference lookups below all use it.
        context = v.getContext();
        sharedPreferences = SharedPreferenceManager.getSharedPreferences(context);

        // 앱상단바 관련 설정
        customMainAppBar = (CustomMainAppBar) v.findViewById(R.id.fragment_main_menu_view5_appbar);
        customMainAppBar.setAppBarTitle(getString(R.string.menu_button_5));
        customMainAppBar.showRightBtn(false);
        customMainAppBar.showLeftBtn(false);

        // 단과대별 설정값
        SharedPreferences preferenceCollegeInfo = SharedPreferenceManager.getSharedPreferences(context);
        // This is the menu colour saved for the college. When nothing is stored, the default is
        // passed to setAppBarColor unchanged.
        String userMenuColor = preferenceCollegeInfo.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(userMenuColor);

        // 마이페이지 상단 로그인 아이디
        TextView mypageUserId = (TextView) v.findViewById(R.id.fragment_main_menu_view5_user_id);

        // 로그아웃 버튼 클릭 시
        Button btnLogout = (Button) v.findViewById(R.id.fragment_main_menu_view5_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is created further down in this method, so it already exists by the
                // time the button can be tapped.
                logoutDialog.show();
            }
        });

        // 리포트 알람 체크박스
        CheckBox reportAlarmChkBox = (CheckBox) v.findViewById(R.id.fragment_main_menu_view5_chk_report_alarm);

        // The clients are created once per fragment instance and reused if the view is recreated,
        // because the fields live as long as the instance does.
        if (mainWebViewClient == null) mainWebViewClient = new MainWebViewClient(context, this);
        if (mainWebChromeClient == null) mainWebChromeClient = new MainWebChromeClient(context, this);

        parentActivity = (MainActivity) getActivity();
        // Passing null unregisters any web view and interface that another tab set on the
        // activity; this tab does not register its own.
        parentActivity.setFragmentWebViewInterface(null);
        parentActivity.setWebView(null);

        // 다이얼로그 설정
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("정말로 로그아웃 하시겠습니까?");
        alertDialogBuilder.setPositiveButton(getString(R.string.confirm_y), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed first, then the logout request goes to the logout URL,
                // with the scheme picked by AppManager's https flag.
                requestLogout(LMSRequestUtil.getLmsLogoutUrl(AppManager.get().isHttps())); // 로그아웃
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.confirm_n), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Created once per view; the logout button's click listener shows this instance.
        logoutDialog = alertDialogBuilder.create();

        return v;
    }

    /**
     * Sends the logout request to redirectUrl, or to the default logout URL when redirectUrl is
     * null. Results reach the listeners built in onCreate, so a redirect can loop back here
     * through the error listener.
     */
    private void requestLogout(String redirectUrl) {
        // 로그아웃에 성공한 경우, 로그인 화면으로 이동
        String url = (redirectUrl == null) ?
                LMSRequestUtil.getLmsLogoutUrl(AppManager.get().isHttps()) : redirectUrl;

        LMSRequestUtil.addRequest(logTag, url, responseListner, responseErrorListener, null,
                new RetryPolicy() {
                    private int retryCnt = 0;

                    @Override
                    public int getCurrentTimeout() {
                        return 15000;
                    }

                    @Override
                    public int getCurrentRetryCount() {
                        return retryCnt;
                    }

                    @Override
                    public void retry(VolleyError error) throws VolleyError {
                        Log.i(logTag, "RetryPolicy retry >>> " + error.toString());
                        // The status and Location header are logged only when an HTTP response
                        // exists, since a redirect's target arrives in that header.
                        if (error != null && error.networkResponse != null) {
                            Log.i(logTag, "" + error.networkResponse.statusCode);
                            Log.i(logTag, "" + error.networkResponse.headers.get("Location"));
                        }
                        if (getCurrentRetryCount() >= 5) throw error;
                        retryCnt++;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes 1 and 2 both reload the web view, which must have been set through
        // initWeb.
        if (requestCode == 1) {
            // 웹뷰 새로고침
            webView.reload();
        } else if (requestCode == 2) {
            // 웹뷰 새로고침
            webView.reload();
        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) {
            if (filePathCallbackNormal == null) return;
            // A cancelled chooser, or one that returns no intent, delivers null. The callback is
            // then cleared so each chooser is answered only once.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;
        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP) {
            if (filePathCallbackLollipop == null) return;
            // The reply starts as an empty array, so a result other than RESULT_OK reports no
            // files rather than null.
            Uri[] result = new Uri[]{};

            // The reply is delivered only on Lollipop and later, where this array-based callback
            // applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (resultCode == Activity.RESULT_OK) {
                    // Example: a camera capture that returns RESULT_OK with no intent yields a
                    // one-element array holding the URI stored by setCapturedImageURI; a gallery
                    // pick goes through parseResult instead.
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
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 웹뷰 관련 초기화 수행
     */
    public void initWeb(View view) {
        // 웹뷰 설정
        webView = (WebView) view;

        // Both clients must already exist, as created in onCreateView, before initWeb runs;
        // otherwise null clients would be installed.
        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);
        WebViewFactory.initWebViewSetting(context, webView, this);
    }

    @Override
    public void loadWebViewHome() {
        // Home for this tab is the LMS main page, with the scheme chosen by the https flag.
        loadWebViewUrl(LMSRequestUtil.getLmsMainUrl(AppManager.get().isHttps()));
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
            // A null bundle (never stored, or webView was null when stored) and an empty bundle
            // both fall back to the home page. Only a bundle holding saved state restores the page
            // history.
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
            // A fresh Bundle is made each time, so the previous snapshot is replaced rather than
            // merged.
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

    /**
     * Left empty: this tab shows no loading indicator.
     */
    @Override
    public void onPageStarted() {
    }

    @Override
    public void onPageFinished() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
