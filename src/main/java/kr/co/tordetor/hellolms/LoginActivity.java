/*
 * Runs the app's entry screen. On create it checks the device UUID and may forward a push-launched
 * auth command to another activity; otherwise it fetches the server (college) list, stores it
 * through DBHelper and shows it in a searchable RecyclerView. Picking a server saves its
 * ServerInfo, sets the LMSRequestUtil domain and the https flag, and opens LoginWebViewActivity.
 * That activity's result, or a saved auth key found by processCommand, triggers requestLogin,
 * which posts the device model and FCM token. processLoginResult parses the JSON reply, fills
 * AppManager state and routes to the secondary-auth form, the device-auth web form or
 * MainActivity, while failures log out and clear stored login info. A hidden WebView meets the
 * FragmentWebViewInterface contract and is mostly kept on about:blank.
 */
package kr.co.tordetor.hellolms;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.beans.ServerInfo;
import kr.co.tordetor.hellolms.common.BackgroundResultReceiver;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;
import kr.co.tordetor.hellolms.db.DBHelper;
import kr.co.tordetor.hellolms.loginView.LoginWebViewActivity;
import kr.co.tordetor.hellolms.loginView.recyclerview.RecyclerAdapter;
import kr.co.tordetor.hellolms.loginView.recyclerview.RecyclerItem;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;
import kr.co.tordetor.hellolms.mainView.SecondaryAuth.SecondaryAuthSubmitActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FragmentWebViewInterface so that MainWebViewClient and MainWebChromeClient, built in
 * initWeb with this activity, can reach the hidden login WebView and its clients; most page
 * callbacks of that interface are left empty here.
 */
public class LoginActivity extends AppCompatActivity implements FragmentWebViewInterface {

    /**
     * Tag used for every Log call in this class and also passed to LMSRequestUtil.addRequest with
     * each request.
     */
    private String logTag = "LoginActivity";

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. The first two
     * both open LoginWebViewActivity: the plain form first resets web cookies and is followed by a
     * login update, while the device-auth form keeps cookies and always ends in MainActivity.
     */
    public final static int ACTIVITY_LOGIN_WEBVIEW_FORM = 1;
    public final static int ACTIVITY_LOGIN_WEBVIEW_FORM_DEVICE_AUTH = 2;
    public final static int ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM = 3;

    private Context context;

    private View mProgressForm;
    private View mLoginSplash;
    private View mLoginForm;
    private View mLoginLogo;

    private LinearLayout mLoginFormView;
    private LinearLayout mLoginFormInputWrap;
    private View btnShowSearchForm;
    private View btnBackToMain;
    private View btnDelText;

    private EditText inputSearch;
    private RecyclerView listCollege;
    private View listCollegeNotFound;

    RecyclerAdapter serverListRecyclerAdapter;
    /**
     * True while the search input wrap is shown instead of the main form; set only by
     * showSearchForm.
     */
    boolean isSearchMode = false;

    /**
     * Set by every requestLogin call and read afterwards by the shared response and error
     * listeners and by processLoginResult. It therefore reflects the mode of the latest request
     * and decides between the blocking error dialog and the toast-and-logout path.
     */
    private boolean isAuthTokenRequestMode = false;

    private WebView webView;
    private MainWebViewClient mainWebViewClient;
    private MainWebChromeClient mainWebChromeClient;
    /**
     * Filled by storeWebView and read by restoreWebView; when it is null or empty, restoreWebView
     * falls back to loading about:blank.
     */
    private Bundle webViewBundle;

    private SharedPreferences sharedPreference;

    // Handler
    private Handler handler = null;

    // Toast
    Toast mToast = null;
    /**
     * State for the double-back exit. isExitReady stays true for two seconds after the first back
     * press, and exitTask is the runnable that clears it again.
     */
    boolean isExitReady = false;
    Runnable exitTask = null;
    Toast exitToast = null;

    // AlertDialog
    private AlertDialog loginErrorDialog;

    // PermissionCheck
    private static final int PERMISSION_REQUEST_CODE_CAMERA_AVAILABLE = 1;
    /**
     * These two codes tell onRequestPermissionsResult whether the camera was requested together
     * with storage or storage was requested alone; the permissions array keeps the list last
     * requested.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA_UNAVAILABLE = 2;
    private String[] permissions;

    /**
     * The intent the activity was launched or re-launched with. Its extras (command, seq, name)
     * are forwarded to MainActivity or to the secondary-auth form, and it is set to null after
     * that form returns result code 1.
     */
    private Intent requestedIntent;

    /**
     * Shared listeners for login requests. initRequestListner creates them once, and every
     * requestLogin call, including the redirect retry from the error listener, reuses the same
     * objects.
     */
    private Response.Listener<String> responseListner;
    private Response.ErrorListener responseErrorListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_login);

        // Must be set before checkUUID and before any login request, since the UUID, FCM token,
        // auth key and college keys are all read from this preference file.
        sharedPreference = SharedPreferenceManager.getSharedPreferences(getApplicationContext());

        handler = new Handler();

        checkUUID(context);

        // A saved college domain means an earlier session exists. Cookies are reset here with
        // false, unlike the reset with true that runs when a server is picked for a fresh login.
        String collegeDomain = sharedPreference.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_DOMAIN, "");
        if (collegeDomain.length() > 0){
            AppManager.get().resetWebViewCookie(false);
        }

        // Captured before the push-launch check and before the server-list reply, whose chain
        // checkAppVersion(0), checkPermissions, processCommand(requestedIntent) consumes it.
        // initRequestListner must also run before that reply, because requestLogin sends the
        // request with those listeners.
        requestedIntent = getIntent();

        Log.i(logTag, "onCreate >>> " + requestedIntent);

        // A secondary or device auth push is handed straight to SecondaryAuthViewActivity.
        // Returning here means views, listeners, the WebView and the server list are never set up
        // for this instance.
        if (checkIsSecondaryAuthViewPushLaunch(requestedIntent)){
            return;
        }

        // 앱 로그인 화면 호출
        AppManager.get().setLoginLaunch(true);

        // View 초기화
        initView();

        // 요청 결과 리스너 초기화
        initRequestListner();

        // 로그인 폼 > 서버 목록 요청
        requestServerList();
    }

    /**
     * Returns true after starting SecondaryAuthViewActivity and finishing this activity when the
     * command extra is exactly one of the two auth commands. All of the incoming intent's extras
     * are copied so the target sees the same command and seq, and CLEAR_TOP drops activities above
     * an existing instance of that target in its task.
     */
    private boolean checkIsSecondaryAuthViewPushLaunch(Intent intent){
        String command = intent.getStringExtra("command");
        if ("app_secondary_auth".equals(command) || "app_device_auth".equals(command)){
            Intent secondaryAuthViewIntent = new Intent(getApplicationContext(), SecondaryAuthViewActivity.class);
            secondaryAuthViewIntent.putExtras(intent);
            secondaryAuthViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(secondaryAuthViewIntent);

            finish();

            return true;
        }

        return false;
    }

    // AlertDialog
    private void showLoginErrorDialog(String now_message){
        // A finishing activity gets no dialog, because a window shown on a closing activity can be
        // leaked.
        if (isFinishing()){
            return;
        }

        // The dialog is built once and reused. Later calls only change the title and show it
        // again, so the button listeners stay bound to the first instance.
        if (loginErrorDialog == null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setCancelable(false);

            ad.setTitle(getString(R.string.error_network));

            // Quit closes only this activity, not the whole task.
            ad.setPositiveButton(getString(R.string.confirm_quit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            // Retry repeats the auth-token login (mode true). If it fails again, the error
            // listener or the JSON parse failure brings this same dialog back.
            ad.setNegativeButton(getString(R.string.confirm_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestLogin(true);
                }
            });

            // Reset asks AppManager to reset the Firebase instance ID and receives the outcome
            // through a BackgroundResultReceiver on handler. Result code 1 clears stored login
            // info and shows the server form. Any other code shows the returned message, if
            // present, and shows the dialog again if the button press has already closed it.
            ad.setNeutralButton(getString(R.string.confirm_reset_auth), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    BackgroundResultReceiver receiver = new BackgroundResultReceiver(handler);
                    receiver.setReceiver(new BackgroundResultReceiver.Receiver() {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            if (isFinishing()){
                                return;
                            }
                            if (resultCode == 1){
                                resetLoginInfo(false);
                                dialog.dismiss();
                            }else{
                                String msg = resultData.getString("message");
                                if (msg != null && !"".equals(msg)) {
                                    showToast(msg, MainActivity.LOG_DIV_ERROR);
                                }

                                if (loginErrorDialog.isShowing() == false) {
                                    loginErrorDialog.show();
                                }
                            }
                        }
                    });

                    AppManager.get().resetFirebaseInstanceID(context, receiver);
                }
            });

            loginErrorDialog = ad.create();
        }

        // The message is shown as the title, so a second call with a new message just retitles the
        // existing dialog.
        loginErrorDialog.setTitle(now_message);

        loginErrorDialog.show();
    }

    /**
     * The null checks keep repeated calls from replacing listener objects that requests already in
     * flight hold.
     */
    private void initRequestListner(){
        if (responseListner == null){
            responseListner = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    processLoginResult(response);
                }
            };
        }

        if (responseErrorListener == null) {
            responseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // statusCode stays 0 when Volley has no network response, as with a timeout,
                    // so those toasts end in "[0]".
                    int statusCode = 0;
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        statusCode = networkResponse.statusCode;
                    }

                    Log.i(logTag, "responseErrorListener >>> [" + statusCode + "] " + error.getMessage());
                    Log.i(logTag, error.getMessage() + " // " + String.valueOf(error.getClass()));

                    // Every toast carries the status code in brackets. Timeouts and missing
                    // connections, server errors and all other errors each use their own string
                    // resource.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        showToast(getString(R.string.error_network_timeout) + "[" + statusCode + "]");
                        Log.e(logTag, getString(R.string.error_network_timeout) + "[" + statusCode + "]");


                    } else if (error instanceof ServerError) {
                        // A server error carrying a Location header is sent again to that URL in
                        // the current mode, and the early return skips all error UI. Because the
                        // retry uses these same listeners, every further response with a Location
                        // header is followed the same way.
                        if(networkResponse.headers.get("Location") != null){
                            requestLogin(isAuthTokenRequestMode, networkResponse.headers.get("Location"));
                            return;
                        }else {
                            showToast(getString(R.string.error_server_page) + "[" + statusCode + "]");
                            Log.e(logTag, getString(R.string.error_server_page) + "[" + statusCode + "]");
                        }


                    } else {
                        showToast(getString(R.string.error_network) + "[" + statusCode + "]");
                        Log.e(logTag, getString(R.string.error_network) + "[" + statusCode + "]");
                    }

                    // In auth-token mode a failure ends in the blocking error dialog with quit,
                    // retry and reset. After a web-form login only the spinner is hidden and the
                    // current screen stays.
                    if (isAuthTokenRequestMode) {
                        showLoginErrorDialog(getString(R.string.error_network));
                    } else {
                        showProgress(false);
                    }
                }
            };
        }
    }

    /**
     * Must run after setContentView because every view is looked up by id. It ends with initWeb,
     * so the hidden WebView exists before any code calls loadWebViewHome.
     */
    private void initView(){
        mProgressForm = findViewById(R.id.login_progress);
        mLoginSplash = findViewById(R.id.login_splash);
        mLoginForm = findViewById(R.id.login_form);

        mLoginLogo = findViewById(R.id.login_lms_logo);

        mLoginFormView = (LinearLayout) findViewById(R.id.login_form_view);
        mLoginFormInputWrap = (LinearLayout) findViewById(R.id.login_form_input_wrap);

        btnShowSearchForm = findViewById(R.id.login_btn_show_search_form);
        btnBackToMain = findViewById(R.id.login_btn_back_to_view);
        btnDelText = findViewById(R.id.login_btn_del_text);

        inputSearch = (EditText) findViewById(R.id.login_input_search);
        listCollege = (RecyclerView) findViewById(R.id.login_list_college);
        listCollegeNotFound = findViewById(R.id.login_list_college_notfound);

        // One adapter lives for the activity's lifetime; refreshServerList replaces its items and
        // filterSearchList narrows them.
        serverListRecyclerAdapter = new RecyclerAdapter();

        listCollege.setHasFixedSize(true);
        listCollege.setAdapter(serverListRecyclerAdapter);
        listCollege.setLayoutManager(new LinearLayoutManager(this));

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text handed to the filter is lowercased with the default locale and trimmed;
                // for example, typing " Seoul " filters with "seoul".
                String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault()).trim();

                filterSearchList(text);
            }
        });

        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter or numpad Enter is consumed, and it runs the same
                // filter as the text watcher. Other keys, and the key-down of Enter, return false
                // and pass through.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

                        String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault()).trim();

                        filterSearchList(text);

                        return true;
                    }
                }

                return false;
            }
        });

        btnShowSearchForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the search form first clears all stored login info through
                // showSearchForm(true).
                showSearchForm(true);
            }
        });

        btnBackToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchForm(false);
            }
        });

        btnDelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, so the full list is filtered with an
                // empty string.
                inputSearch.setText("");
            }
        });

        // The clicked item's getArgu2() value is used as the college id. A normal login always
        // starts with ACTIVITY_LOGIN_WEBVIEW_FORM, which resets cookies first.
        serverListRecyclerAdapter.setOnItemClickListner(new RecyclerAdapter.OnItemClickListner() {
            @Override
            public void onItemClick(View v, int pos) {
                RecyclerItem item = serverListRecyclerAdapter.getItem(pos);
                openLoginWebViewActivity(item.getArgu2(), ACTIVITY_LOGIN_WEBVIEW_FORM);
            }
        });

        initWeb();
    }

    /**
     * Looks the server up in the local database, saves it as the current server, blocks too-old
     * app versions, sets request domain and scheme, then starts LoginWebViewActivity for a result
     * under the given request code.
     */
    private void openLoginWebViewActivity(String college_id, int requestCode){
        Log.d(logTag, "openLoginWebViewActivity");

        // A null or empty id is logged and the method returns, with nothing shown to the user.
        if (college_id == null || college_id.length() == 0){
            Log.e(logTag, "openLoginWebViewActivity >>> " + college_id);
            return;
        }

        DBHelper dbHelper = DBHelper.getInstance(context);

        // The id must match a row stored by requestServerList; an unknown id makes the method
        // return silently.
        ServerInfo serverInfo = dbHelper.getServerInfo(college_id);

        if (serverInfo == null){
            return;
        }

        // The server is saved before the version check, so even when the update dialog blocks the
        // login, the preferences already point at this server.
        SharedPreferenceManager.setServerInfo(context, serverInfo);

        String college_name = serverInfo.getName();
        String college_domain = serverInfo.getDomain();
        String college_protocol = serverInfo.getProtocol();


        // Style 1 shows the update dialog without starting the permission flow and without
        // finishing the activity on dismiss. It returns false, and the login form is not opened,
        // when the installed version compares as -1 against the server's minimum.
        if (checkAppVersion(1, serverInfo.getMinVerAndroid()) == false){
            return;
        }

        // Domain and host are both set to the same domain value; LMSRequestUtil builds all later
        // LMS URLs from these.
        LMSRequestUtil.setDefaultLmsDomain(college_domain);
        LMSRequestUtil.setDefaultLmsHost(college_domain);

        // Only the exact string "https" turns https on; any other protocol value, including an
        // empty one, selects http for later URLs.
        if("https".equals(college_protocol)){
            AppManager.get().setIsHttps(true);
        }else{
            AppManager.get().setIsHttps(false);
        }

        // Only the plain login form resets cookies. The device-auth form runs right after a login
        // and needs that session's cookies.
        if (requestCode == ACTIVITY_LOGIN_WEBVIEW_FORM) {
            AppManager.get().resetWebViewCookie(true);
        }

        Intent intent = new Intent(context, LoginWebViewActivity.class);
        // requestCode is sent as an extra too, so LoginWebViewActivity can tell the plain form
        // from the device-auth form.
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("collegeName", college_name);
        intent.putExtra("collegeID", college_id);
        intent.putExtra("collegeDomain", college_domain);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the secondary-auth submit form with the launch extras and the device-auth flag; its
     * result comes back to onActivityResult under ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM.
     */
    private void openSecondaryAuthSubmitActivity(){
        Log.d(logTag, "openSecondaryAuthSubmitActivity");

        Intent intent = new Intent(context, SecondaryAuthSubmitActivity.class);

        if (requestedIntent != null){
            if (requestedIntent.getExtras() != null){
                // Copies the push command and seq from the launch intent; the name and device-auth
                // extras below are put after the copy, so they override any same-named launch
                // extras.
                intent.putExtras(requestedIntent.getExtras());
            }
        }else{
            // With no launch intent, empty command and seq are sent so the form always finds both
            // keys.
            intent.putExtra("command", "");
            intent.putExtra("seq", "");
        }

        intent.putExtra("name", "LoginActivity");
        intent.putExtra("isNeedDeviceAuth", AppManager.get().isNeedDeviceAuth());

        startActivityForResult(intent, ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM);
    }

    /**
     * Filters the adapter and then swaps the list and the "not found" view by the filtered count.
     * For example, zero matches hide the list and show the not-found view, and one match does the
     * reverse.
     */
    private void filterSearchList(String searchText){
        if (serverListRecyclerAdapter != null){
            serverListRecyclerAdapter.filter(searchText);
        }else{
            Log.e(logTag, "serverListRecyclerAdapter is null");
            return;
        }

        if (serverListRecyclerAdapter.getItemCount() > 0){
            listCollegeNotFound.setVisibility(View.GONE);
            listCollege.setVisibility(View.VISIBLE);
        }else{
            listCollegeNotFound.setVisibility(View.VISIBLE);
            listCollege.setVisibility(View.GONE);
        }
    }

    /**
     * Convenience overload: no redirect URL, so the mode picks the endpoint.
     */
    private void requestLogin(boolean isAuthTokenRequestMode) {
        requestLogin(isAuthTokenRequestMode, null);
    }

    /**
     * Stores the mode, fetches the FCM token asynchronously and builds and sends the login request
     * in the completion callback, which reads the mode from the field set here.
     */
    private void requestLogin(boolean isAuthTokenRequestMode, final String redirectUrl) {
        this.isAuthTokenRequestMode = isAuthTokenRequestMode;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(Task<String> task) {
                Log.i(logTag, "requestLogin getToken addOnCompleteListener");

                // A failed token fetch only shows an error toast. The request still goes out with
                // the stored token, which may be empty.
                if (!task.isSuccessful()){
                    showToast("메세지 토큰 정보를 생성하는데 실패했습니다.\n" + task.getException(), MainActivity.LOG_DIV_ERROR);
                }

                String uuid = "";
                String api_level = String.valueOf(Build.VERSION.SDK_INT);
                uuid = sharedPreference.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
                // The model parameter joins manufacturer and model with an underscore; for
                // example, manufacturer "Acme" and model "X1" give "Acme_X1".
                String os_version = Build.MANUFACTURER + "_" + Build.MODEL;

                String fcm_token = sharedPreference.getString(SharedPreferenceManager.SHAERED_KEY_FCM_TOKEN, "");

                // A new, non-empty token replaces the stored one before sending. commit writes
                // synchronously, so the stored value matches what is posted.
                if (task.isSuccessful()){
                    String inst_id = task.getResult();
                    if (inst_id != null && !"".equals(inst_id)) {
                        if (fcm_token.equals(inst_id) == false) {
                            sharedPreference.edit().putString(SharedPreferenceManager.SHAERED_KEY_FCM_TOKEN, inst_id).commit();
                            fcm_token = inst_id;
                        }
                    }
                }

                boolean needRequest = false;

                String auth_key = sharedPreference.getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "");

                // In auth-token mode an empty stored auth key means there is no saved session: the
                // server form is shown, the spinner hidden and nothing is sent. With a key, the
                // splash replaces the form while the request runs.
                if (LoginActivity.this.isAuthTokenRequestMode) {
                    if ("".equals(auth_key)) {
                        needRequest = false;
                        showLoginForm(true);
                        showProgress(needRequest);
                        return;
                    }

                    showLoginForm(false);
                    showProgress(true);
                }else{
                    showProgress(true);
                }


                boolean isHttps = AppManager.get().isHttps();
                String url = redirectUrl;

                // A redirect URL from the error listener takes priority. Otherwise token mode uses
                // the app-auth URL and the post-web-login mode uses the login-update URL, both
                // with the current https flag.
                if (url == null) {
                    if (LoginActivity.this.isAuthTokenRequestMode) {
                        url = LMSRequestUtil.getLmsAppAuthUrl(isHttps);
                    } else {
                        url = LMSRequestUtil.getLmsLoginUpdateUrl(isHttps);
                    }
                }

                // Only the model and the FCM token are posted; the token's parameter name is the
                // value of the preference key constant.
                Map<String, String> params = new HashMap<>();
                params.put("model", os_version);
                params.put(SharedPreferenceManager.SHAERED_KEY_FCM_TOKEN, fcm_token);

                // A 10000 ms timeout, one retry and backoff 1.0: DefaultRetryPolicy grows the
                // timeout by timeout times multiplier, so the retry waits up to 10000 + 10000 *
                // 1.0 = 20000 ms.
                DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                        10000,
                        1,
                        1.0f
                );

                LMSRequestUtil.addRequest(logTag, url, responseListner, responseErrorListener, params, retryPolicy);
            }
        });
    }

    /**
     * Handles the login reply. Null shows the form. Success fills AppManager and navigates away,
     * then returns. A server-reported error or unparsable JSON resets login state, and both end by
     * showing the form and hiding the spinner.
     */
    private void processLoginResult(String response) {

        Log.i(logTag, "processLoginResult >>> " + response);

        if (response == null) {
            showLoginForm(true);
            showProgress(false);
            return;
        }

        try {
            JSONObject resData = new JSONObject(response);

            // isError is required. A missing key throws JSONException and takes the parse-failure
            // path, and so do missing "auth" and, on the error path, "message".
            boolean isError = resData.getBoolean("isError");

            if (!isError) {

                String userDiv = resData.getString("auth");
                AppManager.get().setUserDiv(userDiv);

                // Optional keys have defaults: isEtcTab falls back to false. When etcUrl is
                // present, each missing system URL is set to an empty string; when etcUrl is
                // absent, those AppManager URLs keep their previous values.
                boolean isEtcTab = false;
                if (resData.has("isEtcTab")){
                    isEtcTab = resData.getBoolean("isEtcTab");
                }
                AppManager.get().setIsEtcTab(isEtcTab);

                JSONObject etcUrl = null;
                if (resData.has("etcUrl")){
                    etcUrl = resData.getJSONObject("etcUrl");
                }

                if (etcUrl != null){

                    String talp_url = "";
                    if (etcUrl.has(AppManager.SYSTEM_ID_TALP)){
                        talp_url = etcUrl.getString(AppManager.SYSTEM_ID_TALP);
                    }

                    AppManager.get().setTALPUrl(talp_url);

                    String cs_url = "";
                    if (etcUrl.has(AppManager.SYSTEM_ID_CS)){
                        cs_url = etcUrl.getString(AppManager.SYSTEM_ID_CS);
                    }
                    AppManager.get().setCSUrl(cs_url);

                    String help_url = "";
                    if (etcUrl.has(AppManager.SYSTEM_ID_HELP)){
                        help_url = etcUrl.getString(AppManager.SYSTEM_ID_HELP);
                    }
                    AppManager.get().setHelpUrl(help_url);
                }

                // main_url is built from the current https flag but is not passed on by the code
                // below.
                String main_url = LMSRequestUtil.getLmsMainUrl(AppManager.get().isHttps());

                // The college id saved at selection reloads the ServerInfo from the database and
                // saves it again. If the row is gone, null is what gets passed to setServerInfo.
                SharedPreferences preferences = SharedPreferenceManager.getSharedPreferences(context);
                String college_id = preferences.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "");

                DBHelper dbHelper = DBHelper.getInstance(context);

                ServerInfo serverInfo = dbHelper.getServerInfo(college_id);

                SharedPreferenceManager.setServerInfo(context, serverInfo);

                String commandStr = null;
                // The command is read only when the launch intent has extras; otherwise it stays
                // null.
                if (requestedIntent != null){
                    if (requestedIntent.getExtras() != null){
                        commandStr = requestedIntent.getStringExtra("command");
                    }
                }

                // 보안접속 판단
                boolean isNeedDeviceAuth = false;
                if (resData.has("isNeedDeviceAuth")) {
                    isNeedDeviceAuth = resData.getBoolean("isNeedDeviceAuth");
                }

                // Saved in AppManager even when the submit form is opened, because
                // openSecondaryAuthSubmitActivity forwards this flag as isNeedDeviceAuth.
                AppManager.get().setIsNeedDeviceAuth(isNeedDeviceAuth);

                // Routing is checked in order. The three exact "...auth2" commands open the submit
                // form whatever the device-auth flag says. Otherwise, device auth that is
                // required, not skipped this session, with no command, an empty command or logout,
                // opens the device-auth web form. Everything else goes to MainActivity.
                // String.valueOf turns a null command into "null", which matches none of the
                // three.
                if ("app_secondary_auth2".equals(String.valueOf(commandStr)) || "app_device_auth2".equals(String.valueOf(commandStr)) || "app_alternate_login_auth2".equals(String.valueOf(commandStr))) {
                    openSecondaryAuthSubmitActivity();

                }else if (resData.has("isNeedDeviceAuth") && isNeedDeviceAuth && AppManager.get().isSkipDeviceAuth() == false && (commandStr == null || "".equals(commandStr) || "logout".equals(commandStr)) ){

                    // 디바이스 접속 확인 화면
                    openLoginWebViewActivity(college_id, ACTIVITY_LOGIN_WEBVIEW_FORM_DEVICE_AUTH);

                }else{
                    moveToMainActivity();
                }

                // Success returns here, so the form-and-spinner reset at the end runs only on
                // error paths.
                return;
            } else {

                // In token mode a server-reported error just clears local state. After a web login
                // the server logout is sent and the local reset is also posted 300 ms later;
                // requestLogout's own callbacks reset again once the server answers.
                if (isAuthTokenRequestMode) {
                    resetLoginInfo(false);
                }else{
                    requestLogout();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resetLoginInfo(false);
                        }
                    }, 300);
                }

                showToast(resData.getString("message"));
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
            Log.e(logTag, exception.toString());
            Log.e(logTag, response);

            // A parse failure in token mode shows the retry dialog. Otherwise the user gets a
            // toast, the server logout is sent and the local reset follows 300 ms later, as on the
            // server-error path.
            if (isAuthTokenRequestMode) {
                showLoginErrorDialog(getString(R.string.error_invalid_response_plz_retry));
            }else{
                if (response.indexOf("<title>500 에러 발생</title>") > 0){
                    showToast(getString(R.string.error_invalid_response_plz_retry));
                }else{
                    showToast(getString(R.string.error_invalid_response_plz_retry));
                }

                requestLogout();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetLoginInfo(false);
                    }
                }, 300);
            }
        }

        showLoginForm(true);
        showProgress(false);
    }

    /**
     * Forwards the launch extras, marks the caller as LoginActivity, starts MainActivity and
     * finishes this activity so back does not return to the login screen.
     */
    private void moveToMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        if (requestedIntent != null) {
            if (requestedIntent.getExtras() != null) {
                intent.putExtras(requestedIntent.getExtras());
            }
        }else{
            // With no launch intent, empty command and seq are sent; onActivityResult nulls
            // requestedIntent after a successful secondary auth to take this branch.
            intent.putExtra("command", "");
            intent.putExtra("seq", "");
        }

        intent.putExtra("name", "LoginActivity");

        startActivity(intent);

        finish();
    }

    /**
     * Shows or hides the spinner overlay, fading it where the animator API exists.
     */
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set right away and again when the fade ends, because animate() changes
            // only alpha. Hiding keeps the view gone even if another fade was running.
            mProgressForm.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressForm.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressForm.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the toast only while AppManager reports the app in the foreground, and cancels the
     * previous toast so quick messages replace each other instead of queueing. The log level picks
     * Log.i, Log.e or Log.d; any other level, such as LOG_DIV_NO_LOGGING, logs nothing.
     */
    public void showToast(Context context, String msg, int logLevel) {
        if (AppManager.get().isBackground() == false) {
            if (mToast == null) {
                mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            } else {
                mToast.cancel();
                mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }
            mToast.show();
        }

        if (logLevel == MainActivity.LOG_DIV_INFO) {
            Log.i(logTag, msg);
        } else if (logLevel == MainActivity.LOG_DIV_ERROR) {
            Log.e(logTag, msg);
        } else if (logLevel == MainActivity.LOG_DIV_DEBUG) {
            Log.d(logTag, msg);
        }
    }

    /**
     * Uses the application context, so the toast does not hold this activity.
     */
    public void showToast(String msg, int logLevel) {
        showToast(getApplicationContext(), msg, logLevel);
    }

    /**
     * Uses the activity context and skips logging.
     */
    public void showToast(String msg) {
        showToast(context, msg, MainActivity.LOG_DIV_NO_LOGGING);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Falls back to casting the Application to AppManager when AppManager.get() returns null. If
     * initUUID reports failure, a toast is shown and closeApp ends the process.
     */
    private void checkUUID(Context context) {
        AppManager appManager = AppManager.get();
        if (appManager == null) {
            appManager = (AppManager) getApplication();
        }

        boolean isEnableUUID = appManager.initUUID();

        if (isEnableUUID == false) {
            showToast("앱 초기화에 실패하였습니다.", MainActivity.LOG_DIV_INFO);
            closeApp();
        }
    }

    // PermissionCheck
    private void checkPermissions() {
        // Below API 23, permissions are granted at install, so the command is processed at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            processCommand(requestedIntent);
            return;
        }

        int cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With both camera and storage granted, processing continues. Otherwise the explanation
        // dialog appears only until the permission prompt has been answered once, a flag stored in
        // onRequestPermissionsResult; after that, processing continues without asking.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            processCommand(requestedIntent);

        } else {

            Log.i(logTag, "permission check : " + SharedPreferenceManager.getSharedPreferences(LoginActivity.this).getBoolean(SharedPreferenceManager.SHAERED_KEY_PERMISSION_CHECK, false));

            if (SharedPreferenceManager.getSharedPreferences(LoginActivity.this).getBoolean(SharedPreferenceManager.SHAERED_KEY_PERMISSION_CHECK, false) == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.permission_notice_title));
                builder.setMessage(getString(R.string.permission_notice_desc));
                builder.setPositiveButton(context.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int requestCode = 0;

                        // A device without a camera asks only for storage, under the second
                        // request code, so the result handler can skip the camera check.
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            requestCode = PERMISSION_REQUEST_CODE_CAMERA_AVAILABLE;
                            permissions = new String[] {
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                        } else {
                            requestCode = PERMISSION_REQUEST_CODE_CAMERA_UNAVAILABLE;
                            permissions = new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                        }

                        // The chosen code comes back in onRequestPermissionsResult, which
                        // continues with processCommand whatever the user answers.
                        ActivityCompat.requestPermissions(LoginActivity.this, permissions, requestCode);

                        dialog.dismiss();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        processCommand(requestedIntent);
                    }
                });

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

                AlertDialog permission_alert = builder.create();
                // The dialog cannot be dismissed by back or outside touch, so the OK button, which
                // starts the permission request, is the way forward.
                permission_alert.setCancelable(false);
                permission_alert.setCanceledOnTouchOutside(false);
                // Skipped while finishing, to avoid showing a window on a closing activity.
                if (isFinishing() == false) {
                    permission_alert.show();
                }
            } else {
                processCommand(requestedIntent);
            }
        }
    }

    /**
     * Logs the requested permissions, toasts about any refusal, records that the prompt has been
     * answered and always continues to processCommand. An empty grantResults array, as from an
     * interrupted request, counts as not granted but not as rejected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean isRejected = false;

        for (int i = 0; i < permissions.length; i++) {
            Log.i("permissions", permissions[i]);
        }

        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA_AVAILABLE) {

            boolean isCheck = false;

            if (grantResults.length > 0) {
                // Index 0 is the camera and index 1 is storage, in the order the array was built
                // for this request code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    isCheck = true;
                } else {
                    isRejected = true;
                }
            }

            if (isCheck == false) {
                showToast(getString(R.string.cannot_grants_camera_permission));
            }

        } else if (requestCode == PERMISSION_REQUEST_CODE_CAMERA_UNAVAILABLE) {

            // Without a camera, a notice about camera uploads is shown every time, before storage
            // is checked.
            showToast(getString(R.string.cannot_use_camera_uplaod));

            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    isRejected = true;
                }
            }
        }

        if (isRejected) {
            showToast(getString(R.string.permission_rejected_msg));
        }

        // Stored whatever the outcome, so checkPermissions will not show the explanation dialog
        // again.
        SharedPreferenceManager.getSharedPreferences(LoginActivity.this).edit().putBoolean(SharedPreferenceManager.SHAERED_KEY_PERMISSION_CHECK, true).commit();

        processCommand(requestedIntent);
    }

    // 앱 종료
    private void closeApp(){
        // Finishes every activity in this task affinity, then runs pending finalizers and exits
        // the process with status 0.
        if (Build.VERSION.SDK_INT >= 16) {
            finishAffinity();
        } else {
            ActivityCompat.finishAffinity(LoginActivity.this);
        }
        System.runFinalization();
        System.exit(0);
    }

    /**
     * A new intent replaces requestedIntent and runs the permission and command flow again, so its
     * command reaches processCommand and later MainActivity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(logTag, "onNewIntent() >>> " + intent);
        requestedIntent = intent;

        checkPermissions();

        super.onNewIntent(intent);
    }

    /**
     * Decides what to do at startup: reopen the web login to end a session, open the store, clear
     * stale login data, or log in again with the saved token.
     */
    private void processCommand(Intent intent) {
        //앱 초기 접속 처리(토큰 업데이트, PUSH 처리)
        if (intent != null) {
            AppManager appManager = AppManager.get();
            String name = intent.getStringExtra("name");
            String command = intent.getStringExtra("command");
            // A logout coming from MainActivity reopens the web login for the saved college so the
            // web session ends there. An empty saved id makes openLoginWebViewActivity return
            // without doing anything.
            if ("MainActivity".equals(name) && "logout".equals(command)) {
                //세션 종료를 위해 login 처리하기 위함.
                SharedPreferences preferences = SharedPreferenceManager.getSharedPreferences(context);
                String college_id = preferences.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "");
                openLoginWebViewActivity(college_id, ACTIVITY_LOGIN_WEBVIEW_FORM);
            } else {
                // The store command opens the app's store page and closes this activity without
                // logging in.
                if ("openAppStore".equals(command)) {
                    openAppStore();
                    finish();
                } else {
                    boolean isLogoutRequest = false;
                    boolean isLogoutAlert = false;

                    // 로그인 이력 체크
                    SharedPreferences preferences = SharedPreferenceManager.getSharedPreferences(context);
                    String college_id = preferences.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "");

                    // No saved college only clears local data and shows the server form. A saved
                    // college missing from the database also loads the web logout page, shows the
                    // form and an auto-logout toast. Otherwise a token login runs.
                    if (college_id.length() == 0) {
                        isLogoutRequest = true;
                    } else {
                        DBHelper dbHelper = DBHelper.getInstance(context);

                        ServerInfo serverInfo = dbHelper.getServerInfo(college_id);

                        if (serverInfo == null) {
                            isLogoutRequest = true;
                            isLogoutAlert = true;
                        }
                    }

                    // 기존 로그인 정보를 초기화
                    if (isLogoutRequest) {
                        if (isLogoutAlert) {
                            requestLogoutWebView();
                            showLoginForm(true);
                            showProgress(false);

                            showToast(getResources().getString(R.string.alert_auto_logout));
                        }

                        resetLoginInfo(false);
                    } else {
                        // Mode true uses the saved auth key; an empty key only shows the form, as
                        // requestLogin's callback checks.
                        requestLogin(true);
                    }
                }
            }
        } else {
            // A null intent skips all login work and shows the server form.
            showLoginForm(true);
            showProgress(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the logo's margins change. setMargins takes pixels: 0 on every side in landscape,
        // 10 top and 85 bottom in portrait.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mLoginLogo.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            param.setMargins(0,0,0,0);
            mLoginLogo.setLayoutParams(param);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            param.setMargins(0,10,0,85);
            mLoginLogo.setLayoutParams(param);
        }
    }

    /**
     * Tries the market: scheme first; when no app can handle it, ActivityNotFoundException falls
     * back to the web details page. Both use this app's package name.
     */
    private void openAppStore(){
        final String package_name = getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));

        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
        }
    }

    /**
     * Asks the version-check endpoint for the minimum Android version. A blocked version shows the
     * update dialog, whose dismissal finishes the activity; every other outcome, including errors
     * and bad JSON, continues with checkPermissions.
     */
    private void checkAppVersion_backup(){
        final Map<String, String> params = new HashMap<>();
        final Response.Listener<String> responseListner = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                boolean isError = false;

                try {
                    JSONObject resData = new JSONObject(response);

                    isError = resData.getBoolean("isError");

                    Log.i(logTag, "response >>> " + response);

                    if (isError == false){
                        String minVerAndroid = resData.getString("APP_VERSION_ANDROID");

                        String app_version = "";
                        try {
                            // If the package lookup fails, app_version stays an empty string for
                            // the comparison.
                            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        int compare_result = AppManager.get().compareVersionNames(app_version, minVerAndroid);

                        // Only a result of -1 blocks; any other result continues to the permission
                        // flow.
                        if (compare_result != -1){
                            checkPermissions();

                        }else {
                            AlertDialog.Builder ad = new AlertDialog.Builder(context);

                            ad.setTitle(context.getString(R.string.alert_update));
                            ad.setMessage(context.getString(R.string.alert_update_desc));

                            ad.setPositiveButton(getString(R.string.confirm_y), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppStore();
                                    dialog.dismiss();
                                    finish();
                                }
                            });

                            ad.setNegativeButton(getString(R.string.confirm_n), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            // This dismiss listener finishes the activity after either button,
                            // including "no".
                            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });

                            if (isFinishing() == false) {
                                ad.create().show();
                            }
                        }

                    }else{
                        checkPermissions();
                    }

                } catch (JSONException exception) {
                    exception.printStackTrace();
                    checkPermissions();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                int statusCode = 0;

                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null) {
                    statusCode = networkResponse.statusCode;
                }

                Log.i(logTag, "onErrorResponse >>> " + error.getMessage() + " // " + String.valueOf(error.getClass()));

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    showToast(getString(R.string.error_network_timeout) + "" + "[" + statusCode + "]");
                    Log.e(logTag, getString(R.string.error_network_timeout) + "" + "[" + statusCode + "]");

                } else if (error instanceof ServerError) {

                    if(networkResponse.headers.get("Location") != null){
                        // The redirect is sent again with this same error listener, so further
                        // Location redirects are followed in the same way.
                        LMSRequestUtil.addRequest(logTag, networkResponse.headers.get("Location"), responseListner, this, params, new DefaultRetryPolicy(10000, 1, 1f));
                        return;

                    }else{
                        showToast(getString(R.string.error_server_page) + "" + "[" + statusCode + "]");
                        Log.e(logTag, getString(R.string.error_server_page) + "[" + statusCode + "]");
                    }

                } else {
                    showToast(getString(R.string.error_network) + "[" + statusCode + "]");
                    Log.e(logTag, getString(R.string.error_network) + "[" + statusCode + "]");
                }

                checkPermissions();
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        );

        LMSRequestUtil.addRequest(logTag, LMSRequestUtil.getAppVersionCheckUrl(), responseListner, errorListener, params, retryPolicy);
    }

    /**
     * Reads the minimum version saved with the current college and delegates.
     */
    private void checkAppVersion(int menu_style){
        String minVerAndroid = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MIN_OS_VER, "");
        checkAppVersion(menu_style, minVerAndroid);
    }

    /**
     * Returns whether login may go on. Style 0 is the startup path: it continues to
     * checkPermissions when not blocked, and dismissing the update dialog finishes the activity.
     * Style 1 is server selection: no permission flow, and "no" keeps the activity. For example,
     * an installed version of 1.2.0 against a minimum of 1.3.0 compares as -1, so the dialog is
     * shown and false is returned.
     */
    private boolean checkAppVersion(int menu_style, String minVerAndroid){
        if (minVerAndroid != null && !"".equals(minVerAndroid)){
            String app_version = "";
            try {
                // If the package lookup fails, an empty version string is compared.
                app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            int compare_result = AppManager.get().compareVersionNames(app_version, minVerAndroid);
            if (compare_result == -1){
                AlertDialog.Builder ad = new AlertDialog.Builder(context);

                // Not cancelable, so only the two buttons close it.
                ad.setCancelable(false);

                ad.setTitle(context.getString(R.string.alert_update));
                ad.setMessage(context.getString(R.string.alert_update_desc));

                ad.setPositiveButton(getString(R.string.confirm_y), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppStore();
                        dialog.dismiss();
                        finish();
                    }
                });

                ad.setNegativeButton(getString(R.string.confirm_n), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                if (menu_style == 0) {
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }

                if (isFinishing() == false) {
                    ad.create().show();
                }

                return false;
            }

            if (menu_style == 0){
                checkPermissions();
            }

            return true;
        }

        // With no minimum configured, the startup path still continues to the permission flow.
        if (menu_style == 0){
            checkPermissions();
            return true;
        }

        return false;
    }

    /**
     * Fetches the server list and rebuilds the local table from it, then shows the list from the
     * database. Both the reply and error paths end by calling checkAppVersion(0), except the
     * failed-reply case without a saved college, and that call starts permissions and login.
     */
    private void requestServerList() {
        final Map<String, String> params = new HashMap<>();
        Response.Listener<String> responseListner = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                boolean isFirstServerList = false;

                ArrayList<ServerInfo> serverList = new ArrayList();
                ServerInfo lastItem = null;
                // The saved college id is used to find its fresh entry, so the saved server info
                // can pick up a changed domain or protocol.
                String college_id = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "");

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("list")) {

                        JSONArray arr = jsonObject.getJSONArray("list");

                        if (arr.length() > 0) {

                            for (int i = 0; i < arr.length(); i++) {

                                JSONObject data = arr.getJSONObject(i);

                                String id = "";
                                String name = "";
                                String college = "";
                                String protocol = "";
                                String domain = "";
                                String menu_color = "";
                                String menu_list = "";
                                String min_ver_ios = "";
                                String min_ver_android = "";

                                JSONArray menuList = null;

                                // Each missing field defaults to an empty string, and an absent
                                // menu list stays null.
                                if (data.has("id")) {
                                    id = data.getString("id");
                                }
                                if (data.has("name")) {
                                    name = data.getString("name");
                                }
                                if (data.has("college")) {
                                    college = data.getString("college");
                                }
                                if (data.has("protocol")) {
                                    protocol = data.getString("protocol");
                                }
                                if (data.has("domain")) {
                                    domain = data.getString("domain");
                                }
                                if (data.has("menu_color")) {
                                    menu_color = data.getString("menu_color");
                                }
                                if (data.has("menu_list")) {
                                    menuList = data.getJSONArray("menu_list");
                                }
                                // Menu entries are joined with commas and the leading comma is
                                // cut; for example, ["a","b","c"] builds ",a,b,c" and then
                                // "a,b,c". An empty array leaves "".
                                if (menuList != null) {
                                    for (int z = 0; z < menuList.length(); z++) {
                                        menu_list += "," + menuList.getString(z);
                                    }

                                    if (menu_list.length() > 0) {
                                        menu_list = menu_list.substring(1);
                                    }
                                }

                                if (data.has("min_ver_ios")) {
                                    min_ver_ios = data.getString("min_ver_ios");
                                }
                                if (data.has("min_ver_android")) {
                                    min_ver_android = data.getString("min_ver_android");
                                }

                                serverList.add(new ServerInfo(id, name, college, protocol, domain, menu_color, menu_list, min_ver_ios, min_ver_android));

                                if (college_id.length() > 0 && college_id.equals(id)){
                                    // If several entries share the saved id, the last one wins.
                                    lastItem = new ServerInfo(id, name, college, protocol, domain, menu_color, menu_list, min_ver_ios, min_ver_android);
                                }
                            }

                            // Set only after the whole loop runs, so a JSON error partway through
                            // leaves it false and none of the parsed entries reach the database.
                            isFirstServerList = true;
                        }
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                Log.i(logTag, "serverList >>> " + serverList.size());

                DBHelper dbHelper = DBHelper.getInstance(context);

                // On failure the list comes from the database's earlier copy. The startup flow
                // continues only if a college was saved before, so with no saved college the user
                // just picks from the cached list.
                if (isFirstServerList == false || serverList.size() <= 0){
                    showToast("서버 목록 동기화에 실패했습니다.");

                    refreshServerList();

                    if (college_id.length() > 0) {
                        checkAppVersion(0);
                    }

                }else{
                    if (college_id.length() > 0){
                        if (lastItem != null){
                            // The saved server info is refreshed before the table is replaced,
                            // using the entry just parsed.
                            SharedPreferenceManager.setServerInfo(context, lastItem);
                        }
                    }
                    // The database is replaced with the new list. Whether or not that succeeds,
                    // checkAppVersion(0) continues the startup flow; only the toast differs.
                    boolean isRefresh = dbHelper.refreshServerList(serverList);

                    if (isRefresh) {
                        checkAppVersion(0);

                    }else{
                        showToast("서버 목록 처리에 오류가 발생하였습니다.");

                        checkAppVersion(0);
                    }

                    ArrayList<RecyclerItem> recyclerItems = new ArrayList<>();
                    for (int i=0; i < serverList.size(); i++){
                        ServerInfo item = serverList.get(i);
                        recyclerItems.add(new RecyclerItem(item.getName(), item.getDomain(), item.getId(), item.getProtocol(), item.getMinVerAndroid()));
                    }

                    // RecyclerList
                    refreshServerList();
                }
            }
        };

        // Same error handling as the login listener. A Location redirect is sent again with this
        // listener; any other error shows the cached list and continues startup with
        // checkAppVersion(0), even when no college is saved.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                int statusCode = 0;

                NetworkResponse networkResponse = error.networkResponse;

                if (networkResponse != null) {
                    statusCode = networkResponse.statusCode;
                }

                Log.i(logTag, "onErrorResponse >>> " + error.getMessage() + " // " + String.valueOf(error.getClass()));

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    showToast(getString(R.string.error_network_timeout) + "" + "[" + statusCode + "]");
                    Log.e(logTag, getString(R.string.error_network_timeout) + "" + "[" + statusCode + "]");

                } else if (error instanceof ServerError) {

                    if(networkResponse.headers.get("Location") != null){
                        LMSRequestUtil.addRequest(logTag, networkResponse.headers.get("Location"), responseListner, this, params, new DefaultRetryPolicy(10000, 1, 1f));
                        return;

                    }else{
                        showToast(getString(R.string.error_server_page) + "" + "[" + statusCode + "]");
                        Log.e(logTag, getString(R.string.error_server_page) + "[" + statusCode + "]");
                    }

                } else {
                    showToast(getString(R.string.error_network) + "[" + statusCode + "]");
                    Log.e(logTag, getString(R.string.error_network) + "[" + statusCode + "]");
                }

                refreshServerList();

                checkAppVersion(0);
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        );

        // Sent through the addRequest overload that takes an extra trailing argument, unlike the
        // login and logout requests.
        LMSRequestUtil.addRequest(logTag, LMSRequestUtil.getAppServerListUrl(), responseListner, errorListener, params, retryPolicy, 0);

    }

    /**
     * Loads all servers from the database into the adapter and reapplies the current search text.
     * A null or empty result shows a notice whose button or dismissal finishes the activity.
     */
    private void refreshServerList(){

        DBHelper dbHelper = DBHelper.getInstance(context);

        Cursor cursor = dbHelper.getServerListAll();

        if (cursor != null){
            if (cursor.getCount() == 0){
                AlertDialog.Builder ad = new AlertDialog.Builder(context);

                ad.setTitle("이용 안내");
                ad.setMessage("현재 선택 가능한 서버가 없습니다. 잠시 후 다시 시도해 주세요.");
                ad.setCancelable(false);

                ad.setPositiveButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                if (isFinishing() == false) {
                    ad.create().show();
                }

                // The cursor is closed on the empty path too, before returning.
                cursor.close();
                return;
            }

            ArrayList<RecyclerItem> list = new ArrayList<>();
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                // Columns are looked up by name: name, domain, id, protocol and min_ver_android,
                // in RecyclerItem's constructor order.
                int index_name = cursor.getColumnIndex("name");
                int index_domain = cursor.getColumnIndex("domain");
                int index_id = cursor.getColumnIndex("id");
                int index_protocol = cursor.getColumnIndex("protocol");
                int index_min_ver_android = cursor.getColumnIndex("min_ver_android");

                list.add(new RecyclerItem(cursor.getString(index_name), cursor.getString(index_domain), cursor.getString(index_id),
                                            cursor.getString(index_protocol), cursor.getString(index_min_ver_android)));
            }
            cursor.close();

            // Reapplying the filter keeps a half-typed search in effect after a refresh and
            // updates the not-found view.
            serverListRecyclerAdapter.setListItems(list);

            // 대소문자 구별없이 검색
            filterSearchList(inputSearch.getText().toString().toLowerCase(Locale.getDefault()).trim());
        }else{
            AlertDialog.Builder ad = new AlertDialog.Builder(context);

            ad.setTitle("이용 안내");
            ad.setMessage("현재 선택 가능한 서버가 없습니다. 잠시 후 다시 시도해 주세요.");
            ad.setCancelable(false);

            ad.setPositiveButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

            if (isFinishing() == false) {
                ad.create().show();
            }

            return;
        }
    }

    /**
     * Calls the native logout endpoint with the current scheme. Apart from logging, the reply's
     * content is not used: success, a parse error and a network error all end in
     * resetLoginInfo(false).
     */
    private void requestLogout(){
        HashMap<String, String> params = new HashMap<String, String>();

        Response.Listener<String> responseListener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                boolean isError = false;

                try {
                    JSONObject resData = new JSONObject(response);

                    isError = resData.getBoolean("isError");

                    Log.i(logTag, "response >>> " + response);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }

                resetLoginInfo(false);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                resetLoginInfo(false);
            }
        };

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        );

        LMSRequestUtil.addRequest(logTag, LMSRequestUtil.getLmsNativeLogoutUrl(AppManager.get().isHttps()), responseListener, errorListener, params, retryPolicy);
    }

    /**
     * Clears stored login data, the badge count, the saved server, web cookies and this session's
     * device-auth skip, shows the server form and blanks the WebView. Every call in this class
     * passes false, so the list is not fetched again here.
     */
    public void resetLoginInfo(boolean isRefreshSeverList) {
        SharedPreferenceManager.resetLoginInfo(context);

        SharedPreferenceManager.resetBadgeCount(context);

        SharedPreferenceManager.resetServerInfo(context);

        AppManager.get().resetWebViewCookie(true);

        AppManager.get().setSkipDeviceAuth(false);

        showLoginForm(true);
        showProgress(false);

        // Also hides the spinner, because loadWebViewHome calls showProgress(false).
        loadWebViewHome();

        if (isRefreshSeverList){
            requestServerList();
        }
    }

    /**
     * The first back press shows a toast and arms exit for 2000 ms; a second press within that
     * window finishes. For example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s
     * only re-arm.
     */
    private void confirmExit() {
        if (isExitReady) {
            handler.removeCallbacks(exitTask);
            finish();

        } else {
            isExitReady = true;

            if (mToast != null) {
                // The last general toast is cancelled so the exit notice shows at once.
                mToast.cancel();
            }

            if (exitToast == null) {
                exitToast = Toast.makeText(context, getString(R.string.alert_app_finish_on_touch), Toast.LENGTH_SHORT);
            }
            exitToast.show();

            if (exitTask == null) {
                exitTask = new Runnable() {
                    @Override
                    public void run() {
                        isExitReady = false;
                    }
                };
            }
            handler.postDelayed(exitTask, 2000);
        }
    }

    /**
     * Showing the search form clears stored login info first. Hiding it empties the search text,
     * which refilters the full list, and closes the soft keyboard using the focused view's window
     * token.
     */
    private void showSearchForm(boolean isShow){
        if (isShow){
            resetLoginInfo(false);

            mLoginFormInputWrap.setVisibility(View.VISIBLE);
            mLoginFormView.setVisibility(View.GONE);

            isSearchMode = true;
        }else{
            mLoginFormInputWrap.setVisibility(View.GONE);
            mLoginFormView.setVisibility(View.VISIBLE);
            inputSearch.setText("");

            isSearchMode = false;

            InputMethodManager imm = (InputMethodManager)context.getSystemService(INPUT_METHOD_SERVICE);
            View view = this.getCurrentFocus();
            if (view == null) {
                view = new View(this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and routed to the double-press exit, so it never goes to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                confirmExit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The exit toast and an open error dialog are closed before destruction, so neither
        // outlives the activity's window.
        if (exitToast != null){
            exitToast.cancel();
        }

        if (loginErrorDialog != null && loginErrorDialog.isShowing()){
            loginErrorDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Handles the three forms. A successful web login shows the spinner and sends the login update
     * 500 ms later. Any other web-login result logs out and returns to search. The device-auth
     * form always moves on to MainActivity.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_LOGIN_WEBVIEW_FORM) {
            if (resultCode == RESULT_OK){
                showProgress(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestLogin(false);
                    }
                }, 500);
            }else{
                // The server logout runs asynchronously and resets again on its reply; the
                // immediate reset clears local state without waiting for it.
                requestLogout();
                resetLoginInfo(false);

                if (inputSearch != null){
                    inputSearch.requestFocus();
                }

                showLoginForm(true);
                showProgress(false);
                // Also calls resetLoginInfo again and switches to the search input.
                showSearchForm(true);
            }

        } else if (requestCode == ACTIVITY_LOGIN_WEBVIEW_FORM_DEVICE_AUTH) {
            if (resultCode == RESULT_OK) {
                // The skip flag is checked in processLoginResult, so this session will not show
                // the device-auth form again after it succeeds.
                AppManager.get().setSkipDeviceAuth(true);

            }else{
                AppManager.get().setSkipDeviceAuth(false);
            }

            moveToMainActivity();

        } else if (requestCode == ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM) {
            // Result 1 differs from RESULT_OK (-1). Clearing requestedIntent makes MainActivity
            // receive empty command and seq instead of the push that led here; RESULT_OK and the
            // rest just finish.
            if (resultCode == 1){
                requestedIntent = null;
                moveToMainActivity();

            }else if (resultCode == RESULT_OK){
                finish();

            }else{
                finish();
            }
        }
    }

    //### WebView 초기 세팅
    private void initWeb() {
        // The clients are created once and shared through the interface getters; the true flag
        // passed to MainWebViewClient is kept as given.
        if (mainWebViewClient == null) {
            mainWebViewClient = new MainWebViewClient(context, LoginActivity.this, true);
        }

        if (mainWebChromeClient == null) {
            mainWebChromeClient = new MainWebChromeClient(context, LoginActivity.this);
        }

        // The WebView is hidden in the layout; it must be found after setContentView, before
        // loadWebViewHome runs at the end of this method.
        webView = (WebView) findViewById(R.id.login_hidden_webview);
        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);

        WebViewFactory.initWebViewSetting(context, webView, LoginActivity.this, 1);

        loadWebViewHome();
    }

    private void requestLogoutWebView(){
        // Loads the web logout page so the server's web session ends as well, using the current
        // https flag.
        webView.loadUrl(LMSRequestUtil.getLmsLogoutUrl(AppManager.get().isHttps()));
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void loadWebViewHome() {
        // Before initWeb has run, this does nothing. The blank page is posted to the view's queue,
        // while the spinner is hidden at once.
        if (webView != null){
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // 웹뷰 초기화
                    webView.loadUrl("about:blank");
                }
            });

            showProgress(false);
        }
    }

    @Override
    public Activity getParentActivity() {
        return this;
    }

    /**
     * Always returns null for the swipe layout.
     */
    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        return null;
    }

    @Override
    public void restoreWebView() {
        // A null or empty saved state loads the blank page; otherwise the state saved by
        // storeWebView is restored.
        if (webViewBundle == null){
            loadWebViewHome();
            return;
        }

        if (!webViewBundle.isEmpty()) {
            webView.restoreState(webViewBundle);
        }else{
            loadWebViewHome();
        }
    }

    @Override
    public void storeWebView() {
        if (webView != null){
            // A fresh Bundle replaces any earlier saved state; with no WebView, the saved state is
            // cleared to null.
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        }else{
            webViewBundle = null;
        }
    }

    public void showLoginForm(boolean isShow){
        // Exactly one of splash and form is visible after each call.
        if (isShow){
            mLoginSplash.setVisibility(View.GONE);
            mLoginForm.setVisibility(View.VISIBLE);
        }else{
            mLoginSplash.setVisibility(View.VISIBLE);
            mLoginForm.setVisibility(View.GONE);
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
     * This and the interface callbacks below have empty bodies, so requests made through them are
     * dropped on this screen.
     */
    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {

    }

    @Override
    public void onPageStarted() {

    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallbackLollipop) {

    }

    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallbackNormal) {

    }

    @Override
    public void setCapturedImageURI(Uri uri) {

    }

    @Override
    public void setLastWebViewUrl(String lastWebViewUrl) {

    }
}
