/*
 * Drives one fragment's WebView by tracking each page load with a progress bar and a delayed
 * timeout check, and by deciding which navigations stay in the WebView and which go to other apps.
 * onPageStarted resets the load flags, stores the page's cookie and posts the timeout check.
 * onPageFinished cancels that check once progress reaches 100. Both shouldOverrideUrlLoading
 * overloads send login-form URLs back to LoginActivity and pass every other URL to
 * checkIsExternalWebViewUrl, which compares the URL's host with a base URL chosen by webviewMode.
 * SSL errors are reported in a dialog, and every dialog path cancels the load.
 */
package kr.co.tordetor.hellolms.customView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.net.URI;
import java.net.URISyntaxException;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.LoginActivity;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class MainWebViewClient extends WebViewClient {

    private String logTag;
    private Context context;
    /**
     * Bound to the looper of the thread that builds this client, and used to post and remove the
     * timeout check.
     */
    private Handler mHandler;
    /**
     * One Runnable is reused for every load, so removeCallbacks in the page callbacks matches the
     * instance that was posted.
     */
    private Runnable timeoutCallback;
    /**
     * Set when the timeout check finds the page incomplete or an error reports ERROR_TIMEOUT, and
     * cleared at each onPageStarted.
     */
    private boolean timeout;
    /**
     * Counts timeout reloads since the last completed page, and is reset to 0 in onPageFinished.
     */
    private int retryCnt;
    private FragmentWebViewInterface fragmentWebViewInterface;
    private ProgressBar progressBar;
    private boolean isFinished;

    private String lastWebViewUrl;

    public static final String INTENT_URI_START = "intent:";
    public static final String INTENT_FALLBACK_URL = "browser_fallback_url";
    public static final String URI_SCHEME_MARKET = "market://details?id=";

    /**
     * When true, both shouldOverrideUrlLoading overloads return false at once, so every URL, login
     * forms included, loads inside the WebView.
     */
    private boolean isAllowExternalUrl = false;
    private boolean isError;

    /**
     * Values 11, 12 and 13 select the TALP, CS and Help base URLs in checkIsExternalWebViewUrl,
     * and any other value selects the LMS main URL.
     */
    private int webviewMode;

    /**
     * A null literal cannot match the boolean overload, so this builds a client with no progress
     * bar and with external URLs opened outside.
     */
    public MainWebViewClient(Context context, FragmentWebViewInterface fragmentWebViewInterface){
        this(context, fragmentWebViewInterface, null);
    }

    public MainWebViewClient(Context context, FragmentWebViewInterface fragmentWebViewInterface, boolean isAllowExternalUrl){
        this(context, fragmentWebViewInterface, isAllowExternalUrl, null);
    }

    public MainWebViewClient(Context context, FragmentWebViewInterface fragmentWebViewInterface, ProgressBar progressBar){
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
        this.progressBar = progressBar;
        if(this.progressBar != null){
            // The stored college menu color is used only when it is non-empty and starts with "#",
            // and the default theme color is used otherwise.
            String collegeMenuColor = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
            if(collegeMenuColor.length() > 0 && collegeMenuColor.startsWith("#")){
                this.progressBar.getProgressDrawable().setColorFilter(Color.parseColor(collegeMenuColor), android.graphics.PorterDuff.Mode.OVERLAY);
            }else{
                this.progressBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.defaultThemeColor), android.graphics.PorterDuff.Mode.OVERLAY);
            }
        }
        this.logTag = "HelloLMS";
        this.mHandler = new Handler(Looper.myLooper());
        timeoutCallback = getTimeoutCallback();
        webviewMode = 0;
    }

    /**
     * The progress-bar constructor runs first, so only this constructor changes the flag from its
     * default of false.
     */
    public MainWebViewClient(Context context, FragmentWebViewInterface fragmentWebViewInterface, boolean isAllowExternalUrl, ProgressBar progressBar){
        this(context, fragmentWebViewInterface, progressBar);
        this.isAllowExternalUrl = isAllowExternalUrl;
    }

    /**
     * Creates the check lazily and then returns the same instance. It does nothing while the app
     * is in the background. A page at progress 100 only clears the flag, and a slower page is
     * reloaded. The reload starts a new load, and that load's onPageStarted posts the check again.
     */
    public Runnable getTimeoutCallback() {
        if(this.timeoutCallback == null){
            timeoutCallback = new Runnable() {
                public void run() {
                    if(!AppManager.get().isBackground()){
                        if(fragmentWebViewInterface.getWebView().getProgress() >= 100){
                            timeout = false;
                        }else{
                            timeout = true;

                            retryCnt++;
                            // A toast appears on every third consecutive retry, for example at
                            // retryCnt 3, 6 and 9 but not at 1, 2, 4 or 5.
                            if(retryCnt >= 3 && retryCnt % 3 == 0){
                                Activity parentActivity = fragmentWebViewInterface.getParentActivity();
                                if(parentActivity != null){
                                    // Posts the toast to the activity's UI thread, whatever looper
                                    // runs this check.
                                    parentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.showToast(context, context.getString(R.string.error_webview_network_timeout), MainActivity.LOG_DIV_INFO);
                                        }
                                    });
                                }
                            }

                            fragmentWebViewInterface.getWebView().reload();
                        }
                    }
                }
            };
        }
        return timeoutCallback;
    }

    public void setFragmentWebViewInterface(FragmentWebViewInterface fragmentWebViewInterface){
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }

    /**
     * Builds a message from the primary SSL error code, logs it and shows it in a dialog. The
     * handler is cancelled on either button and on cancel, so the page is never shown.
     */
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        StringBuilder description = new StringBuilder();
        switch(error.getPrimaryError()){
            case SslError.SSL_NOTYETVALID:
                description.append("SSL_NOTYETVALID : 이 사이트의 보안 인증서는 신뢰할 수 없습니다.\nError Code : " + SslError.SSL_NOTYETVALID);
                break;
            case SslError.SSL_EXPIRED:
                description.append("SSL_EXPIRED : 이 사이트의 보안 인증서는 신뢰할 수 없습니다.\nError Code : " + SslError.SSL_EXPIRED);
                break;
            case SslError.SSL_IDMISMATCH:
                description.append("SSL_IDMISMATCH : 이 사이트의 보안 인증서는 신뢰할 수 없습니다.\nError Code : " + SslError.SSL_IDMISMATCH);
                break;
            case SslError.SSL_UNTRUSTED:
                description.append("SSL_UNTRUSTED : 이 사이트의 보안 인증서는 신뢰할 수 없습니다.\nError Code : " + SslError.SSL_UNTRUSTED);
                break;
            default:
                description.append("보안 인증서에 오류가 있습니다.\nError Code : " + error.getPrimaryError());
        }
        description.append("\n\n");
        description.append("이 페이지는 표시하지 않습니다.");

        Log.e(logTag, description.toString());

        // AlertDialog needs a context that can host a window, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("인증서 안내");
        builder.setMessage(description.toString());
        builder.setPositiveButton(context.getString(R.string.confirm_y), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.confirm_n), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
                dialog.cancel();
            }
        });
        // dialog.cancel() from the negative button also fires this listener, so its toast appears
        // there but not after the positive button's dismiss().
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
                MainActivity.showToast(context, "해당 페이지를 표시할 수 없습니다.", MainActivity.LOG_DIV_INFO);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean doFallback(WebView view, Intent intent) {
        if (intent == null) {
            return false;
        }

        final String fallbackUrl = intent.getStringExtra(INTENT_FALLBACK_URL);
        if (fallbackUrl != null) {
            view.loadUrl(fallbackUrl);
            return true;
        }

        final String clientId = intent.getPackage();
        if (clientId != null &&  fragmentWebViewInterface != null) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URI_SCHEME_MARKET + clientId));
            fragmentWebViewInterface.startInterfaceActivityForResult(marketIntent, 999);
            return true;
        }
        return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Updates the progress bar each time a resource loads, so the bar moves during the load
        // and not only at start and finish.
        setProgress(view.getProgress());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= 21) {
            String url = request.getUrl().toString();

            if(isAllowExternalUrl){
                return false;
            }

            // A login-form URL means the session has expired. Cookies are reset, LoginActivity
            // starts with NEW_TASK and CLEAR_TOP, and the parent activity finishes. Returning true
            // keeps the WebView from loading the form.
            if(LMSRequestUtil.checkUrlIsLoginForm(url)){
                AppManager.get().resetWebViewCookie(true);
                MainActivity.showToast(context, context.getString(R.string.error_invalid_session), MainActivity.LOG_DIV_ERROR);

                Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                fragmentWebViewInterface.getParentActivity().finish();
                return true;
            }

            // True means the URL was handled outside the WebView, and false lets the WebView load
            // it.
            return this.checkIsExternalWebViewUrl(view, url);
        } else {
            return false;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        timeout = false;
        isFinished = false;
        isError = false;

        // Removes any check still pending from the last load before a new one is posted, so at
        // most one check waits per load.
        if(mHandler != null){
            if(this.timeoutCallback != null){
                mHandler.removeCallbacks(this.timeoutCallback);
            }
        }

        showProgressBar();
        setProgress(0);

        // Copies the WebView's current cookie for this URL into AppManager at the start of each
        // load.
        String cookie = CookieManager.getInstance().getCookie(url);
        AppManager.get().storeCookie(url, cookie);

        // about:blank loads get no timeout check.
        if(url != null && !url.startsWith("about:blank")){
            if(mHandler == null){
                mHandler = new Handler(Looper.myLooper());
            }
            timeoutCallback = getTimeoutCallback();
            mHandler.postDelayed(timeoutCallback, WebViewFactory.REQUEST_TIMEOUT_MILLS);
        }

        if(fragmentWebViewInterface != null){
            fragmentWebViewInterface.onPageStarted();
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Hides the bar for every finish, including partial ones that leave the check pending.
        hideProgressBar();

        if(url != null && !url.startsWith("about:blank")){
            // A real page that finishes below 100 keeps its check pending, and that check reloads
            // the page if it is still incomplete when it fires. A null URL or about:blank is
            // always treated as finished.
            if(fragmentWebViewInterface.getWebView().getProgress() >= 100){
                isFinished = true;
                retryCnt = 0;
                if(mHandler != null){
                    if(this.timeoutCallback != null){
                        mHandler.removeCallbacks(this.timeoutCallback);
                    }
                }
            }
        }else{
            isFinished = true;
            retryCnt = 0;
            if(mHandler != null){
                if(this.timeoutCallback != null){
                    mHandler.removeCallbacks(this.timeoutCallback);
                }
            }
        }

        if(fragmentWebViewInterface != null){
            fragmentWebViewInterface.onPageFinished();
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Negative codes are the WebViewClient ERROR_ constants. ERROR_UNKNOWN (-1) gets no toast,
        // and a host lookup failure (-2) shows a toast ending in "[-2]".
        if(errorCode == ERROR_TIMEOUT){
            timeout = true;
        }

        if(errorCode < 0 && errorCode != ERROR_UNKNOWN){
            MainActivity.showToast(context, context.getString(R.string.error_network) + " [" + errorCode + "]", MainActivity.LOG_DIV_ERROR);
        }

        isError = true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req,
                                WebResourceError rerr) {
        super.onReceivedError(view, req, rerr);
        // getErrorCode needs API 23, so older devices only set isError. On newer devices this
        // callback also fires for failed subresources, so their codes can raise toasts too.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            int errorCode = rerr.getErrorCode();
            if(errorCode == ERROR_TIMEOUT){
                timeout = true;
            }

            if(errorCode < 0 && errorCode != ERROR_UNKNOWN){
                MainActivity.showToast(context, context.getString(R.string.error_network) + " [" + errorCode + "]", MainActivity.LOG_DIV_ERROR);
            }
        }

        isError = true;
    }

    /**
     * Follows the same rules as the WebResourceRequest overload, for callers that pass only the
     * URL string.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(isAllowExternalUrl){
            return false;
        }

        if(LMSRequestUtil.checkUrlIsLoginForm(url)){
            AppManager.get().resetWebViewCookie(true);
            MainActivity.showToast(context, context.getString(R.string.error_invalid_session), MainActivity.LOG_DIV_ERROR);

            Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            fragmentWebViewInterface.getParentActivity().finish();
            return true;
        }

        return this.checkIsExternalWebViewUrl(view, url);
    }

    /**
     * Returns true when the URL was sent to another app or rejected with a toast, and false when
     * the WebView should load it. With no fragment interface it always returns false.
     */
    protected boolean checkIsExternalWebViewUrl(WebView view, String url){
        if(fragmentWebViewInterface != null){
            try {
                boolean isExtrernalUrl = false;

                // Any scheme other than http, such as intent:, tel: or mailto:, is always
                // external.
                if (url.startsWith("http") || url.startsWith("www")) {
                    URI uriCallUrl = new URI(url);

                    String webviewUrl = "";
                    String webviewSSOLoginUrl = "";
                    if(webviewMode == 12){
                        webviewUrl = AppManager.get().getCSUrl();
                        webviewSSOLoginUrl = LMSRequestUtil.getLmsIMAXSSOLoginUrl(AppManager.get().isHttps(), AppManager.SYSTEM_ID_CS);
                    }else if(webviewMode == 11){
                        webviewUrl = AppManager.get().getTALPUrl();
                        webviewSSOLoginUrl = LMSRequestUtil.getLmsIMAXSSOLoginUrl(AppManager.get().isHttps(), AppManager.SYSTEM_ID_TALP);
                    }else if(webviewMode == 13){
                        webviewUrl = AppManager.get().getHelpUrl();
                        webviewSSOLoginUrl = LMSRequestUtil.getLmsIMAXSSOLoginUrl(AppManager.get().isHttps(), AppManager.SYSTEM_ID_HELP);
                    }else{
                        webviewUrl = LMSRequestUtil.getLmsMainUrl(AppManager.get().isHttps());
                    }
                    URI baseURI = new URI(webviewUrl);
                    // A different host is external, except in modes 11, 12 and 13, where the SSO
                    // login page's host also counts as internal.
                    if(!uriCallUrl.getHost().equals(baseURI.getHost())){
                        if(webviewSSOLoginUrl.length() <= 0){
                            isExtrernalUrl = true;
                        }else{
                            URI ssoLoginUrl = new URI(webviewSSOLoginUrl);
                            URI lmsMainUrl = new URI(LMSRequestUtil.getLmsMainUrl(AppManager.get().isHttps()));
                            if(!uriCallUrl.getHost().equals(ssoLoginUrl.getHost())) isExtrernalUrl = true;
                        }
                    }
                } else {
                    isExtrernalUrl = true;
                }

                if (isExtrernalUrl) {
                    WebView mainView = fragmentWebViewInterface.getWebView();
                    // The last child of the main WebView is taken to be a popup WebView. It is
                    // removed so that it does not stay open after its link goes outside.
                    View subView = mainView.getChildAt(mainView.getChildCount() - 1);
                    if (subView instanceof WebView) {
                        WebView subWebView = (WebView) subView;
                        subWebView.setVisibility(View.GONE);
                        subWebView.stopLoading();
                        mainView.removeView(subWebView);
                    }

                    Intent intent;
                    // The intent: URI is parsed into an Intent. BROWSABLE is added and the
                    // component and selector are cleared, so only activities that accept browsable
                    // links can resolve it.
                    if(url.toLowerCase().startsWith(INTENT_URI_START)) {
                        intent = Intent.parseUri(url, 0);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }else{
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    // NEW_TASK is added to both kinds of intent before launch.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        fragmentWebViewInterface.startInterfaceActivityForResult(intent, 999);
                    } catch (ActivityNotFoundException e) {
                        // nothing can open it: the intent's fallback URL, or its app's store page
                        if (!doFallback(view, intent)) throw e;
                    }
                    return true;
                }else{
                    // The URL is recorded as the fragment's last URL, and the method falls through
                    // to return false so the WebView loads it.
                    this.fragmentWebViewInterface.setLastWebViewUrl(url);
                }
            }catch (URISyntaxException e){
                e.printStackTrace();
                Log.i(logTag, e.getMessage());
                MainActivity.showToast(context, context.getString(R.string.error_invalid_url), MainActivity.LOG_DIV_ERROR);
                return true;
            }catch(ActivityNotFoundException e){
                e.printStackTrace();
                Log.i(logTag, e.getMessage());
                MainActivity.showToast(context, context.getString(R.string.error_invalid_intent_url), MainActivity.LOG_DIV_ERROR);
                return true;
            }
        }
        return false;
    }

    /**
     * True only after a finish at progress 100 or a finish for about:blank.
     */
    public boolean getIsFinished(){
        return isFinished;
    }

    public void showProgressBar(){
        if(this.progressBar != null) this.progressBar.setVisibility(View.VISIBLE);
    }
    public void hideProgressBar(){
        if(this.progressBar != null) this.progressBar.setVisibility(View.GONE);
    }
    public void setProgress(int progress){
        if(this.progressBar != null) this.progressBar.setProgress(progress);
    }

    /**
     * This must be set before navigation starts, because checkIsExternalWebViewUrl reads it on
     * every link.
     */
    public void setWebviewMode(int webviewMode){
        this.webviewMode = webviewMode;
    }

    public int getWebviewMode(){
        return this.webviewMode;
    }
}
