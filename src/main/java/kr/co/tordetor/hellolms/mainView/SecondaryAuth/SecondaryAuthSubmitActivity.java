/*
 * Shows a server-side secondary-authentication form in a WebView for the sequence passed in the
 * launching Intent, and offers native steps around it: a biometric prompt that signs the sequence,
 * a device-auth login screen, and closing with a result code. onCreate reads the extras, builds
 * the form URL, and then either cancels when no seq arrived or calls initView. initView wires the
 * refresh gesture and the web clients, and initWeb then loads the page through restoreWebView. The
 * web clients report page start and finish through the FragmentWebViewInterface callbacks, which
 * toggle the spinner and the isLoading flag that blocks touches. After a successful biometric
 * prompt, an HMAC signature over timestamp plus seq is passed to the page's submitSecondaryAuth
 * JavaScript function.
 */
package kr.co.tordetor.hellolms.mainView.SecondaryAuth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import javax.crypto.Cipher;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.beans.ServerInfo;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;
import kr.co.tordetor.hellolms.db.DBHelper;
import kr.co.tordetor.hellolms.loginView.LoginWebViewActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;
import kr.co.tordetor.hellolms.util.BiometricUtil;
import kr.co.tordetor.hellolms.util.EtcUtils;

/**
 * 2차 인증 정보 전송 화면.
 */
public class SecondaryAuthSubmitActivity extends AppCompatActivity implements FragmentWebViewInterface {

    /**
     * Tag for every Log call in this class, including those made from showToast.
     */
    private String logTag = "SecondaryAuthSubmitActivity";

    public static final int ACTIVITY_SECONDARY_AUTH_SUBMIT_WEBVIEW_FORM = 1;

    public static final String KEY_CALL_BY_FOREGROUND = "call_by_foreground"; // 포그라운드에 의해 호출되었는지 여부

    CustomMainAppBar customMainAppBar;
    private View loadingSpinner;
    /**
     * Set true in onPageStarted and false in onPageFinished. The touch listener in initWeb returns
     * it, so touches are consumed while a page is loading.
     */
    private boolean isLoading = false;
    private Context context;
    private WebView webView;
    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;
    /**
     * File-chooser callbacks and the camera capture URI are handed in through the interface
     * setters and kept here.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private Uri mCapturedImageURI;

    /**
     * One-shot URL. restoreWebView loads it and then nulls it, so a later restore does not reload
     * the form over the current page.
     */
    private String initWebUrl;
    private String lastWebViewUrl;
    /**
     * WebView state snapshot written by storeWebView in onStop. restoreWebView prefers it over
     * loading the home page.
     */
    private Bundle webViewBundle;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    private Button btnChangeCollege;
    /**
     * Holds the last toast, so showToast can cancel it before showing the next one.
     */
    Toast mToast = null;
    private Intent requestedIntent;
    /**
     * Taken from the "requestCode" extra, defaulting to 0. Here it is only compared against
     * ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH in initView.
     */
    private int requestCode;
    /**
     * Created in initView on the main thread. startBiometricForSecondaryAuth and
     * closeSecondaryAuthSubmitForm post to it, so initView must have run before either is called.
     */
    private Handler handler = null;
    /**
     * Built lazily by getBiometricEnrollDialog and reused on later calls.
     */
    AlertDialog biometricEnrollDialog = null;

    /**
     * True only when the extra is exactly "Y". String.valueOf turns a missing extra into "null",
     * so an absent extra means false.
     */
    boolean is_call_by_foregraound = false;

    /**
     * Also used as the request code when LoginWebViewActivity is launched, so onActivityResult can
     * recognise its return.
     */
    public static final int ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH = 2;

    /**
     * Appended to the timestamp to form the HMAC message on biometric success.
     */
    private String authSeq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_auth_submit_form);
        context = this;

        // Syncs cookies before any WebView request is made from this screen.
        AppManager.get().syncCookie();

        requestedIntent = this.getIntent();
        if(requestedIntent == null){
            setResult(RESULT_CANCELED);
            finish();
        }
        String secondaryAuthSeq = requestedIntent.getStringExtra("seq");
        this.authSeq = secondaryAuthSeq;
        is_call_by_foregraound = "Y".equals(String.valueOf(requestedIntent.getStringExtra(KEY_CALL_BY_FOREGROUND)));
        // Defaults to 0 when absent.
        this.requestCode = requestedIntent.getIntExtra("requestCode", 0);   // 인증 구분 정보도 넘어옴

        // The URL is built before the seq check, so a null seq still reaches the builder. The
        // device's biometric support is passed to the builder as a flag.
        String url = LMSRequestUtil.getLmsSecondaryAuthSubmitFormUrl(AppManager.get().isHttps(), secondaryAuthSeq, isSupportBiometric());
        setInitWebUrl(url);

        // A null or empty seq shows a toast and cancels. initView is then skipped, so handler, the
        // web clients and webView stay null; onDestroy's null check covers the chrome client.
        if(secondaryAuthSeq == null || secondaryAuthSeq.length() == 0){
            Toast.makeText(this, "접속 정보가 전달되지 않았습니다.", Toast.LENGTH_SHORT).show();
            this.cancel();
        } else {
            initView();
        }
    }


    public void initView(){
        // A no-argument Handler binds to the current thread's looper, which in onCreate is the
        // main thread, so posted runnables may touch views.
        handler = new Handler();

        // This form's layout has no change-college button; only the login form's screen shows one.
        if(this.requestCode == ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH && btnChangeCollege != null){
            btnChangeCollege.setVisibility(View.GONE);
        }

        //region web view
        this.webView = (WebView)findViewById(R.id.secondary_auth_submit_webview);

        // On a pull, the refresh indicator is cleared and the reload runs after 500 ms. If the
        // WebView's last child view is itself a WebView, that topmost child is reloaded instead of
        // the main page.
        this.swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.secondary_auth_submit_webview_form);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        if(webView.getChildCount() > 0){
                            if(webView.getChildAt(webView.getChildCount() - 1) instanceof WebView  ) {
                                ((WebView)webView.getChildAt(webView.getChildCount() - 1)).reload();
                            }else {
                                webView.reload();
                            }
                        }else {
                            webView.reload();
                        }

                    }
                }, 500);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // 콜백 클라이언트 등록 및 웹뷰 웹설정 로딩
        if(mainWebViewClient == null){
            this.mainWebViewClient = new MainWebViewClient(context, this, true);
            this.mainWebViewClient.setWebviewMode(3);
        }
        if(mainWebChromeClient == null){
            this.mainWebChromeClient = new MainWebChromeClient(context, this);
            this.mainWebChromeClient.setWebviewMode(3);
        }

        // Spinner shown and hidden by onPageStarted and onPageFinished.
        loadingSpinner = findViewById(R.id.secondary_auth_submit_webview_form_loading);

        initWeb(this.webView);

        //endregion
    }


    /**
     * 취소 결과를 설정하고 화면을 종료함.
     */
    public void cancel(){
        Intent intent = new Intent();
        intent.putExtra("result", "test");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * WebView 초기화
     * @param webV
     */
    public void initWeb(View webV) {
        // Clients and settings are applied before restoreWebView, so the very first load already
        // goes through MainWebViewClient and MainWebChromeClient.
        this.webView = (WebView) webV;
        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);
        // 웹설정 초기화
        WebViewFactory.initWebViewSetting(context, webView, this, 3);

        // 초기페이지 로딩
        this.restoreWebView();

        // 페이지 로딩 중에는 터치 입력을 막음
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so taps and scrolls never reach the page
                // between onPageStarted and onPageFinished.
                return isLoading;
            }
        });
    }

    /**
     * 웹페이지 로드
     * @param url
     */
    public void loadWebViewUrl(String url){
        // Loads on the field webView, so initWeb must have assigned it first.
        this.webView.loadUrl(url);
    }

    /**
     * 작업중이던 URL 관리
     * @param lastWebViewUrl
     */
    @Override
    public void setLastWebViewUrl(String lastWebViewUrl){
        this.lastWebViewUrl = lastWebViewUrl;
    }

    /**
     * 현 연결된 WebView 객체 반환
     * @return
     */
    @Override
    public WebView getWebView(){
        return webView;
    }

    /**
     * initWebUrl 설정
     * @param url
     */
    public void setInitWebUrl(String url){
        this.initWebUrl = url;
    }

    @Override
    public void loadWebViewHome(){
        // An empty default path loads about:blank instead of a bare relative "/index.acl".
        String lms_default_path = LMSRequestUtil.getLmsDefaultPath(AppManager.get().isHttps());
        if(lms_default_path.length() > 0){
            this.webView.loadUrl(lms_default_path+"/index.acl");
        }else {
            this.webView.loadUrl("about:blank");
        }
    }

    /**
     * 파일 선택 콜백 설정
     * @param fPC
     */
    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> fPC) {
        this.filePathCallbackNormal = fPC;
    }


    /**
     * 파일 선택 콜백 설정
     * @param fPC
     */
    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> fPC) {
        this.filePathCallbackLollipop = fPC;
    }

    /**
     * 카메라 이용시 캡쳐된 항목 전달용.
     * @param capturedImageURI
     */
    @Override
    public void setCapturedImageURI(Uri capturedImageURI) {
        this.mCapturedImageURI = capturedImageURI;
    }

    /**
     * 인터페이스를 통한 액티비티 실행.
     * @param intent
     * @param requestCode
     */
    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        // Results come back through onActivityResult, which only acts on
        // ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPageStarted() {
        // 주의) UI 변경이 필요한 동작은 UI 쓰레드에서 수행
        loadingSpinner.post(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.VISIBLE);
            }
        });
        // The flag is set directly rather than inside the posted runnable, so touch blocking
        // starts at once, even before the spinner becomes visible.
        isLoading = true;
    }

    @Override
    public void onPageFinished() {
        // Posted for the same UI-thread reason as in onPageStarted. Clearing isLoading re-enables
        // touches on the page.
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
        // Cookie syncing runs only while the activity is resumed; it pairs with stopSyncCookie in
        // onStop.
        AppManager.get().startSyncCookie();
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The page state is captured before cookie syncing stops, so a later restoreWebView can
        // bring back the same page.
        storeWebView();
        AppManager.get().stopSyncCookie();
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        // The cancel path in onCreate finishes before initView creates the chrome client.
        if(getMainWebChromeClient() != null){
            getMainWebChromeClient().releaseJSAlertDialog();
        }
        super.onDestroy();
    }

    /**
     * 다른 화면 실행 결과 처리.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 기기 인증 화면에서 돌아온 경우 페이지 새로고침
        if(requestCode == ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH ) {
            if(webView != null ) {
                webView.reload();
            }
        }
    }

    @Override
    public void restoreWebView() {
        // Without a saved bundle, the pending initWebUrl is loaded once, or the home page when
        // none is pending. With a bundle, history is restored (or home is loaded if the bundle is
        // empty), and any pending initWebUrl is then loaded on top, so a newly set form URL takes
        // precedence over the restored page.
        if(this.webViewBundle == null) {
            if(this.initWebUrl == null || "".equals(initWebUrl)) {
                loadWebViewHome();
            }else {
                this.webView.loadUrl(this.initWebUrl);
                this.initWebUrl = null;
            }
        }else {
            if(!this.webViewBundle.isEmpty()) {
                // 저장된 페이지 복원
                this.webView.restoreState(this.webViewBundle);
            }else {
                loadWebViewHome();
            }
            // Only a non-empty pending URL is loaded here; otherwise the restored or home page
            // stays.
            if(this.initWebUrl == null || "".equals(initWebUrl)) {
            }else {
                this.webView.loadUrl(this.initWebUrl);
                this.initWebUrl = null;
            }
        }
    }

    @Override
    public void storeWebView() {
        // A fresh Bundle replaces the previous snapshot each time rather than being merged into
        // it.
        Bundle webViewBundle = null;
        if(this.webView != null ) {
            webViewBundle = new Bundle();
            this.webView.saveState(webViewBundle);
            this.webViewBundle = webViewBundle;
        }else {
            // webView 초기화 상태인 경우는 페이지 저장 하지 않음
            this.webViewBundle = null;
        }

    }

    //region 권한 체크 관련 내용
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 101 and 102 show the storage and camera failure toasts. Only grantResults[0] is
        // checked, so with several permissions the first one decides. Because accessFail starts
        // false, any other request code also ends with the granted toast.
        boolean accessFail = false;
        for(int i=0;i< permissions.length;i++){
            // Every requested permission name is logged, whatever the outcome.
            Log.i("permissions", permissions[i]);
        }
        if(requestCode == 101){
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                accessFail = true;
            }
            if(accessFail){
                showToast(context, getString(R.string.cannot_grants_storage_permission), MainActivity.LOG_DIV_INFO);
            }
        } else if(requestCode == 102){
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                accessFail = true;
            }
            if(accessFail){
                showToast(context, getString(R.string.cannot_grants_camera_permission), MainActivity.LOG_DIV_INFO);
            }
        }
        if(accessFail){
        }else {
            showToast(context, getString(R.string.permission_granted_msg), MainActivity.LOG_DIV_INFO);
        }
    }
    //endregion

    @Override
    public MainWebChromeClient getMainWebChromeClient(){
        return this.mainWebChromeClient;
    }

    @Override
    public MainWebViewClient getMainWebViewClient(){
        return this.mainWebViewClient;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing when webView is null and only toasts below API 24. The status from
     * checkAllowBiometric picks the path. BIOMETRIC_SUCCESS runs the prompt after 100 ms on
     * handler. BIOMETRIC_ERROR_NONE_ENROLLED offers the enrollment dialog. Any other status toasts
     * with its numeric value.
     */
    public void startBiometricForSecondaryAuth() {
        if(webView!=null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int canUseBionetric = BiometricUtil.checkAllowBiometric(context);
                if(canUseBionetric==BiometricManager.BIOMETRIC_SUCCESS){

                    SecondaryAuthSubmitActivity self = SecondaryAuthSubmitActivity.this;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SharedPreferences prefs  = SharedPreferenceManager.getSharedPreferences(context);
                            // True unless the stored flag is exactly "Y". The default "N" makes a
                            // missing preference count as not yet registered.
                            boolean needUserRegist = !"Y".equals(prefs.getString(SharedPreferenceManager.SHAERED_KEY_BIOMETRIC_ENABLE_YN, "N"));

                            // Any exception from the fingerprint-change check is logged, and the
                            // prompt still proceeds.
                            try {
                                BiometricUtil.hasFingerPrintChanged();
                            }catch (Exception e){
                                e.printStackTrace();
                                Log.e(logTag, "BiometricUtil.hasFingerPrintChanged() >>> " +e.getMessage());
                            }

                            try {
                                // The Cipher from initBiometricForEncryption is handed to the
                                // prompt. If either call throws, the stack trace is printed and no
                                // prompt appears.
                                Cipher cipher = BiometricUtil.initBiometricForEncryption(true);
                                BiometricUtil.startBiometric(
                                        self
                                        , "생체 본인인증"
                                        , "생체정보를 입력해 주세요."
                                        , new BiometricPrompt.AuthenticationCallback() {
                                            @Override
                                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                                super.onAuthenticationError(errorCode, errString);
                                                Log.e(logTag, "onAuthenticationError() >>> " + errorCode+ " // "+errString );
                                                // The lockout codes direct the user to code-based
                                                // authentication. Codes not listed, such as a user
                                                // cancel, are only logged above.
                                                if (BiometricPrompt.ERROR_LOCKOUT == errorCode) {
                                                    showToast(context, "생체인증에 실패하여 일시적으로 생체인증이 불가능합니다. 인증코드로 인증해 주세요.", MainActivity.LOG_DIV_ERROR);
                                                }
                                                else if(BiometricPrompt.ERROR_LOCKOUT_PERMANENT== errorCode){
                                                    showToast(context, "생체인증에 여러번 실패하여 생체인증이 불가능합니다. 인증코드로 시도해 주세요.", MainActivity.LOG_DIV_ERROR);
                                                }
                                                // 기기에 등록된 화면 잠금 정보가 없는 경우
                                                else if(BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL==errorCode){
                                                    showToast(context, "등록된 보안인증(비밀번호, 패턴 등)정보가 없습니다. 등록 후 다시 시도해 주세요.", MainActivity.LOG_DIV_ERROR);
                                                }
                                                // 사용 가능한 생체 정보가 없는 경우
                                                else if(BiometricPrompt.ERROR_NO_BIOMETRICS==errorCode){
                                                    showToast(context, "등록된 생체정보가 없습니다.", MainActivity.LOG_DIV_ERROR);
                                                    // Guards against showing a dialog on an activity
                                                    // that is already finishing.
                                                    if(isFinishing()==false){
                                                        getBiometricEnrollDialog().show();
                                                    }

                                                }
                                                else if(BiometricPrompt.ERROR_NO_SPACE==errorCode){
                                                    showToast(context, "저장공간이 부족합니다.", MainActivity.LOG_DIV_ERROR);

                                                }else if(BiometricPrompt.ERROR_TIMEOUT==errorCode){
                                                    showToast(context, "생체인증 유효시간이 만료되었습니다.", MainActivity.LOG_DIV_ERROR);
                                                }
                                                else if(BiometricPrompt.ERROR_HW_UNAVAILABLE==errorCode){
                                                    showToast(context, "생체인증 수단이 지원되지 않아 이용할 수 없습니다.", MainActivity.LOG_DIV_ERROR);
                                                }else if(BiometricPrompt.ERROR_HW_NOT_PRESENT==errorCode){
                                                    showToast(context, "생체인증 수단이 지원되지 않아 이용할 수 없습니다.", MainActivity.LOG_DIV_ERROR);
                                                }else if(BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED==errorCode){
                                                    showToast(context, "생체인증 수단이 지원되지 않아 이용할 수 없습니다.", MainActivity.LOG_DIV_ERROR);
                                                }
                                            }

                                            @Override
                                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                                super.onAuthenticationSucceeded(result);
                                                // The stored UUID is the HMAC key and
                                                // timestamp+authSeq is the message. For example,
                                                // timestamp "T" and seq "42" sign the string "T42".
                                                // An empty signature is treated as failure and
                                                // nothing is submitted.
                                                String uuid = prefs.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
                                                String timestampStr = EtcUtils.getLocalTimestamp();
                                                String signature = EtcUtils.getHmacShaSignature(uuid, timestampStr+authSeq, true);
                                                if("".equals(signature)){
                                                    showToast(context, "서명값 처리에 오류가 발생했습니다.", MainActivity.LOG_DIV_ERROR);
                                                } else {
                                                    // 생체인증 사용 유무 업데이트
                                                    if(!!needUserRegist){
                                                        prefs.edit()
                                                                .putString(SharedPreferenceManager.SHAERED_KEY_BIOMETRIC_ENABLE_YN, "Y")
                                                                .commit();
                                                    }

                                                    // After 100 ms on handler, the signature and
                                                    // timestamp are injected into the page's
                                                    // submitSecondaryAuth function as quoted string
                                                    // arguments, on the main thread where WebView calls
                                                    // must run.
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webView.loadUrl("javascript:submitSecondaryAuth('"+signature+"', '"+timestampStr+"');");
                                                        }
                                                    }, 100);
                                                }
                                            }

                                            @Override
                                            public void onAuthenticationFailed() {
                                                // An unrecognised match keeps the prompt open for
                                                // another try, so this is only logged.
                                                super.onAuthenticationFailed();
                                                Log.e(logTag, "onAuthenticationFailed() >>> 생체인증에 실패했습니다. 다시 시도해 주세요.");
                                            }

                                        }, cipher);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }, 100);
                }
                else if(canUseBionetric==BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED){
                    // 안드로이드 생체인증 미등록 상태
                    if(isFinishing()==false){
                        // Shown only while the activity is not finishing, like in the error
                        // callback.
                        getBiometricEnrollDialog().show();
                    }
                }else{
                    // Covers every status other than success and not-enrolled, for example no
                    // hardware.
                    showToast(context, "본 기기에선 지원되지 않습니다. ["+canUseBionetric+"]", MainActivity.LOG_DIV_ERROR);
                }
            }
            else {
                // Below API 24 the biometric path is never attempted.
                showToast(context, "본 기기 OS에선 지원되지 않습니다.", MainActivity.LOG_DIV_ERROR);
            }
        }
    }

    public AlertDialog getBiometricEnrollDialog(){
        // Built once and cached in biometricEnrollDialog. Later calls return the same dialog.
        if(this.biometricEnrollDialog==null){
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.context);
            dlgBuilder.setTitle("생체정보 추가를 위해 설정으로 이동합니다.");

            dlgBuilder.setPositiveButton(context.getString(R.string.confirm_y),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // API 30 and later opens the biometric enrollment screen; older
                            // versions open general security settings. The extra requests strong
                            // biometrics, the class needed for the Cipher-based prompt.
                            Intent enrollIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Settings.ACTION_BIOMETRIC_ENROLL : Settings.ACTION_SECURITY_SETTINGS);
                            enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                    BiometricManager.Authenticators.BIOMETRIC_STRONG);
                            context.startActivity(enrollIntent);
                        }
                    });
            dlgBuilder.setNegativeButton(context.getString(R.string.confirm_n),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The negative button only dismisses; the dialog object stays cached
                            // for reuse.
                            dialog.dismiss();
                        }
                    });
            this.biometricEnrollDialog = dlgBuilder.create();
        }
        return  this.biometricEnrollDialog;
    }

    public void showToast(Context context, String msg, int level){
        // The toast is skipped while the app is in the background, but the message is still
        // logged. An existing toast is cancelled first, so rapid messages replace each other
        // instead of queuing. A level other than the three LOG_DIV values is not logged.
        if(AppManager.get().isBackground()==false){
            if(this.mToast ==null){
                this.mToast  = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }else {
                this.mToast.cancel();
                this.mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }
            this.mToast.show();
        }
        if(level==MainActivity.LOG_DIV_INFO){
            Log.i(logTag, msg);
        }else if(level==MainActivity.LOG_DIV_ERROR){
            Log.e(logTag, msg);
        }else if(level==MainActivity.LOG_DIV_DEBUG){
            Log.d(logTag, msg);
        }
    }

    public boolean isAllowBiometric(){
        // True only when the device supports biometrics, the stored flag is exactly "Y" (the
        // default "" counts as off), and AppManager does not require device authentication.
        boolean bAllow = false;
        boolean isSupportBiometricOfDevice = this.isSupportBiometric();
        if(isSupportBiometricOfDevice==false){
            bAllow = false;
        } else{
            // 앱 생체인증 사용 여부 체크 ( 디바이스 지원 + 앱 설정 사용시 )
            SharedPreferences prefs  = SharedPreferenceManager.getSharedPreferences(context);
            bAllow = "Y".equals(prefs.getString(SharedPreferenceManager.SHAERED_KEY_BIOMETRIC_ENABLE_YN, ""));

            //강제 디바이스 인증을 해야 하는 경우는 생체인증 불가능
            boolean isNeedDeviceAuth = AppManager.get().isNeedDeviceAuth();
            bAllow = (bAllow && !isNeedDeviceAuth);
        }
        return bAllow;
    }

    public void initIsAllowBiometric(){
        // When biometrics are not allowed, nothing happens here.
        if(isAllowBiometric()){
            // 생체인증 실행
            SecondaryAuthSubmitActivity self = SecondaryAuthSubmitActivity.this;
            self.startBiometricForSecondaryAuth();
        }
    }

    public boolean isSupportBiometric(){
        // Below API 24 this returns false without calling BiometricUtil. The result also feeds the
        // form URL built in onCreate.
        boolean res = false;
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            res =  BiometricUtil.isSupportBiometric(context);
        }
        return res;
    }

    /**
     * 기기 인증을 위한 로그인 화면 실행
     */
    public void startDeviceAuthForm(){
        // Reads the stored college id, loads its ServerInfo from the database, saves it to
        // preferences, and launches LoginWebViewActivity with request code 2, so onActivityResult
        // reloads the form when it returns. A missing id or missing server info returns with only
        // a log entry.
        Log.d(logTag, "startDeviceAuthForm");
        String college_id = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "");
        if(college_id==null || college_id.length() ==0){
            Log.e(logTag,"openLoginWebViewActivity >>> "+college_id);
            return;
        }
        ServerInfo serverInfo = DBHelper.getInstance(context).getServerInfo(college_id);
        if(serverInfo == null){
            Log.i(logTag,"serverInfo >>> "+serverInfo);
            return;
        }
        Log.i(logTag,"serverInfo >>> "+serverInfo.getId()+" // "+serverInfo.getMenuList()+ " // "+serverInfo.getMinVerAndroid() + " // collegeID : "+college_id);
        // The looked-up server info is persisted before the login screen starts.
        SharedPreferenceManager.setServerInfo(context, serverInfo);
        String college_name = serverInfo.getName();
        String collegeDomain = serverInfo.getDomain();

        Intent intent = new Intent(context, LoginWebViewActivity.class);
        intent.putExtra("requestCode", ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH);
        intent.putExtra("collegeName", college_name);
        intent.putExtra("collegeID", college_id);
        intent.putExtra("collegeDomain", collegeDomain);

        startActivityForResult(intent, ACTIVITY_SECONDARY_AUTH_SUBMIT_DEVICE_AUTH);
    }

    public void closeSecondaryAuthSubmitForm(boolean isHandleJobSuccess) {
        // When launched from the foreground, the result is always RESULT_OK. Otherwise success
        // returns 1 (the value of RESULT_FIRST_USER) and failure returns RESULT_OK. finish runs
        // 500 ms later on handler, which requires initView to have run.
        if(is_call_by_foregraound){
            this.setResult(RESULT_OK);
        } else {
            if(isHandleJobSuccess){
                this.setResult(1);
            } else {
                this.setResult(RESULT_OK);
            }
        }
        final Activity self = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                self.finish();
            }
        }, 500);
    }

    private void openSecondaryAuthSubmitActivity() {}

    @Override
    public Activity getParentActivity() {
        // The interface's parent activity is this activity itself.
        return this;
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return null;
    }
}
