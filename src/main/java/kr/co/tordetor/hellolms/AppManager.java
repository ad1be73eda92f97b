/*
 * Application subclass that holds process-wide state behind the static get() accessor. That state
 * includes shared preferences, a Volley request queue, a java.net cookie store installed as the
 * default CookieHandler, LMS-related URLs and flags, and a background/foreground flag. onCreate
 * must run first: it sets the instance, ensures a persistent app UUID, creates the cookie
 * machinery and the queue, and starts foreground tracking. The cookie methods move cookies between
 * the java.net store used by HttpURLConnection-based requests and the WebView cookie manager, then
 * flush the WebView side with short pauses. Persistent values such as the UUID, auth key and user
 * division live in shared preferences rather than in fields.
 */
package kr.co.tordetor.hellolms;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.common.BackgroundResultReceiver;
import kr.co.tordetor.hellolms.fcm.MyFirebaseInstanceIDResetIntentService;

public class AppManager extends Application {
    private String logTag = "AppManager";

    /**
     * Set in onCreate; get() returns null until the Application's onCreate has run.
     */
    private static AppManager _instance;
    private RequestQueue _requestQueue;
    private SharedPreferences _preferences;
    private boolean isHttps = false;
    private boolean isEtcTab;
    private String talpUrl;
    private String csUrl;
    private String helpUrl;
    private boolean isSkipDeviceAuth = false;
    private boolean isNeedDeviceAuth = false;
    private boolean isLoginLaunch = false;
    /**
     * Package-visible so the anonymous receiver and lifecycle callback below can change it. It
     * becomes true after screen-off or TRIM_MEMORY_UI_HIDDEN, and false again when any activity
     * resumes.
     */
    boolean isBackground = false;

    public static AppManager get() {
        return _instance;
    }

    public static final boolean isDebugMode = false;

    public static final String USER_DIV_PF = "pf";
    public static final String USER_DIV_ST = "st";

    public static final int PERMISSION_REQUEST_CODE_STORAGE = 101;
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 102;

    public static String SYSTEM_ID_ILOS = "ilos";
    public static String SYSTEM_ID_CS = "cs";
    public static String SYSTEM_ID_TALP = "talp";
    public static String SYSTEM_ID_HELP = "help";

    /**
     * The java.net cookie manager for HTTP requests, not the android.webkit CookieManager that
     * several methods obtain as a local of the same name.
     */
    private CookieManager cookieManager;
    private CookieStore cookieStore;
    private static final String COOKIE_KEY = "Cookie";
    private static final String SET_COOKIE_KEY = "Set-Cookie";
    private static final String SET_COOKIE_KEY2 = "Set-Cookie2";
    private static final String SESSION_COOKIE = "JSESSIONID";
    /**
     * Cookie name matched by parseWebViewCookieString and searched for as "ak=" in
     * checkSessionCookie.
     */
    private static final String AUTHKEY_COOKIE = "ak";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else because the next calls go through get(), which would
        // otherwise return null.
        _instance = this;
        // Must be loaded before initUUID, which reads and writes it.
        _preferences = SharedPreferenceManager.getSharedPreferences(this);

        if(!get().initUUID()){
            Log.e(logTag, "앱 초기화에 실패하였습니다.");
        }

        // Below API 21 the CookieSyncManager singleton must exist before syncCookie,
        // startSyncCookie or stopSyncCookie call getInstance.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
        }

        // A null store argument makes CookieManager use its default in-memory store, and
        // ACCEPT_ALL takes cookies from any host. Installing it as the default CookieHandler lets
        // HttpURLConnection send and save cookies automatically.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        cookieStore = cookieManager.getCookieStore();

        // Domain and host both come from the same preference; before a college domain is saved,
        // both are set to the empty string.
        LMSRequestUtil.setDefaultLmsDomain(_preferences.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_DOMAIN, ""));
        LMSRequestUtil.setDefaultLmsHost(_preferences.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_DOMAIN, ""));

        // Only an exact "https" gives true; an empty or missing protocol falls back to http.
        if("https".equals(_preferences.getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_PROTOCOL, ""))){
            get().setIsHttps(true);
        }else {
            get().setIsHttps(false);
        }

        // Volley Queue
        _requestQueue = Volley.newRequestQueue(this, new HurlStack(null, getTrustAllSSLSocketFactory()) {
            // Returns the response from the parent stack unchanged.
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
                HttpResponse response = super.executeRequest(request, additionalHeaders);

                return response;
            }

            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection httpConnection = super.createConnection(url);
                // Redirects are followed on every connection this stack opens.
                httpConnection.setInstanceFollowRedirects(true);
                return httpConnection;
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // After initUUID this value is non-empty, so analytics receives the app UUID as its user
        // id.
        String uuid = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
        if(!"".equals(uuid)) mFirebaseAnalytics.setUserId(uuid);

        // Starts background tracking; each call registers one more receiver and callback set, so
        // it is called once here.
        initForegroundCheck();
    }

    /**
     * Random UUID string in the 36-character hyphenated form.
     */
    private String createAppUUID() { return UUID.randomUUID().toString(); }

    /**
     * Reuses the stored app UUID or generates and stores one. A generated UUID is never empty, so
     * the result is true on both paths.
     */
    public boolean initUUID() {
        // 앱 전용 UUID가 있다면 사용, 없다면 생성해서 사용
        String uuid = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");

        if("".equals(uuid)){
            uuid = createAppUUID();

            SharedPreferences.Editor editor = _preferences.edit();
            editor.putString(SharedPreferenceManager.SHAERED_KEY_UUID, uuid);
            // commit writes synchronously, so the UUID is persisted before onCreate continues.
            editor.commit();
        }

        return (!"".equals(uuid));
    }

    /**
     * Rebuilds cookies after a reset. It optionally wipes WebView cookies, always empties the
     * java.net store, and reseeds it with the stored UUID and auth key. Only when everything was
     * wiped does it write those two cookies back into the WebView. The 200 ms sleeps block the
     * calling thread.
     */
    public void resetWebViewCookie(boolean isDeleteAllCookie){
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // cookie 삭제
        if(isDeleteAllCookie) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Passing null means no completion callback is delivered.
                cookieManager.removeAllCookies(null);
            } else {
                cookieManager.removeAllCookie();
            }
        }

        // Cleared on every call, even when WebView cookies are kept.
        if(cookieStore != null) cookieStore.removeAll();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // HTTP 쿠키 스토어에 uuid 기록
        if(cookieStore != null){
            try {
                // The UUID and auth-key cookies are added for the URI from
                // getLmsDefaultPath(false) here, then repeated for getLmsDefaultPath(true) in the
                // next block. A bad URI in one block is only logged and does not stop the other.
                URI uri = new URI(LMSRequestUtil.getLmsDefaultPath(false));
                String uuid = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
                if(uuid.length() > 0) {
                    // For example, UUID u and host h give "<uuid key>=u; path=/ilos; HttpOnly;
                    // Domain=h;", which HttpCookie.parse turns into one cookie scoped to /ilos on
                    // h.
                    String cookie = SharedPreferenceManager.SHAERED_KEY_UUID + "=" + uuid + "; path=/ilos; HttpOnly; Domain="+uri.getHost()+";";
                    List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
                    for (HttpCookie httpCookie : httpCookies) {
                        cookieStore.add(uri, httpCookie);
                    }
                }

                String ak = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "");
                // An empty stored auth key adds no cookie.
                if(ak.length() > 0) {
                    String cookie = SharedPreferenceManager.SHAERED_KEY_AUTH_KEY + "=" + ak + "; path=/ilos; HttpOnly; Domain="+uri.getHost()+";";
                    List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
                    for (HttpCookie httpCookie : httpCookies) {
                        cookieStore.add(uri, httpCookie);
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            try {
                URI uri = new URI(LMSRequestUtil.getLmsDefaultPath(true));
                String uuid = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
                if(uuid.length() > 0) {
                    String cookie = SharedPreferenceManager.SHAERED_KEY_UUID + "=" + uuid + "; path=/ilos; HttpOnly; Domain="+uri.getHost()+";";
                    List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
                    for (HttpCookie httpCookie : httpCookies) {
                        cookieStore.add(uri, httpCookie);
                    }
                }

                String ak = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "");
                if(ak.length() > 0) {
                    String cookie = SharedPreferenceManager.SHAERED_KEY_AUTH_KEY + "=" + ak + "; path=/ilos; HttpOnly; Domain="+uri.getHost()+";";
                    List<HttpCookie> httpCookies = HttpCookie.parse(cookie);
                    for (HttpCookie httpCookie : httpCookies) {
                        cookieStore.add(uri, httpCookie);
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        // WebView cookies are rewritten only after a full wipe; otherwise existing WebView cookies
        // stay and only expired ones are dropped.
        if(isDeleteAllCookie) {
            // WebView에 저장할 uuid
            try {
                URI uri = new URI(LMSRequestUtil.getLmsDefaultPath(false));

                String ak = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "");
                if(!"".equals(ak)) {
                    // No Domain attribute here; setWebViewCookie builds the target URL itself from
                    // the default LMS host.
                    String cookie = SharedPreferenceManager.SHAERED_KEY_AUTH_KEY + "=" + ak + "; path=/ilos; HttpOnly";
                    setWebViewCookie(uri, cookie);
                }

                String uuid = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
                if(!"".equals(uuid)) {
                    String cookie = SharedPreferenceManager.SHAERED_KEY_UUID + "=" + uuid + "; path=/ilos; HttpOnly;";
                    setWebViewCookie(uri, cookie);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // WebView에 저장할 uuid
            try {
                URI uri = new URI(LMSRequestUtil.getLmsDefaultPath(true));

                String ak = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "");
                if(!"".equals(ak)) {
                    String cookie = SharedPreferenceManager.SHAERED_KEY_AUTH_KEY + "=" + ak + "; path=/ilos; HttpOnly";
                    setWebViewCookie(uri, cookie);
                }

                String uuid = _preferences.getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
                if(!"".equals(uuid)) {
                    String cookie = SharedPreferenceManager.SHAERED_KEY_UUID + "=" + uuid + "; path=/ilos; HttpOnly;";
                    setWebViewCookie(uri, cookie);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }else{
            // cookieManager here is the android.webkit local, not the field.
            cookieManager.removeExpiredCookie();
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Flushes WebView cookies so the rewritten set is persisted.
        syncCookie();
    }

    public boolean isHttps() {
        return isHttps;
    }

    public void setIsHttps(boolean isHttps) {
        this.isHttps = isHttps;
    }

    public boolean isEtcTab() {
        return isEtcTab;
    }

    public void setIsEtcTab(boolean etcTab) {
        isEtcTab = etcTab;
    }

    public String getTALPUrl() {
        return talpUrl;
    }

    public void setTALPUrl(String talpUrl) {
        this.talpUrl = talpUrl;
    }

    public String getCSUrl() {
        return csUrl;
    }

    public void setCSUrl(String csUrl) {
        this.csUrl = csUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    /**
     * Splits a WebView cookie string such as "a=1; ak=XYZ" on ';', trims each pair and adds it to
     * the java.net store for the URL's host with path / and HttpOnly. An "ak" cookie whose value
     * is longer than 80 characters also replaces the stored auth key; a 40-character ak is stored
     * as a cookie but not saved. Null input does nothing; a malformed URL is logged and nothing is
     * added.
     */
    public void parseWebViewCookieString(String url, String string) {
        if(string != null) {
            StringTokenizer tokenizer = new StringTokenizer(string, ";");

            try {
                URI uri = new URI(url);
                while (tokenizer.hasMoreTokens()) {
                    String cookie = tokenizer.nextToken();
                    cookie = cookie.trim();
                    if(cookie != null && !cookie.isEmpty()) {
                        // For example, token "a=1" and host h become "a=1; path=/; HttpOnly;
                        // Domain=h".
                        String cookieSpec = cookie + "; path=/; HttpOnly; Domain="+uri.getHost();
                        List<HttpCookie> httpCookies = HttpCookie.parse(cookieSpec);
                        for (HttpCookie httpCookie : httpCookies) {
                            if(AUTHKEY_COOKIE.equals(httpCookie.getName()) && httpCookie.getValue().length() > 80){
                                // 받은 authkey로 저장값 갱신
                                SharedPreferences.Editor editor = _preferences.edit();
                                editor.putString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, httpCookie.getValue());
                                editor.commit();
                            }
                            cookieStore.add(uri, httpCookie);
                        }
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
                Log.e("AppManger", "storeCookie URISyntaxException\n" + e);
            }
        }
    }

    /**
     * Same parsing, followed by a WebView flush and its 200 ms pause.
     */
    public void storeCookie(String url, String string) {
        parseWebViewCookieString(url, string);
        syncCookie();
    }

    public void setWebViewCookie(URI uri, String string) {
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();

        String url = ((get().isHttps()) ? "https" : "http") + "://" + LMSRequestUtil.getDefaultLmsHost();

        cookieManager.setCookie(url, string);
    }

    /**
     * Joins the java.net store's cookies for the URL into a request header value. Cookies a=1 and
     * b=2 produce "; a=1; b=2", and removing the first two characters leaves "a=1; b=2". No
     * cookies give ""; a malformed URL is logged and also gives "".
     */
    public String getCookieString(String url) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            URI uri = new URI(url);
            List<HttpCookie> httpCookies = cookieStore.get(uri);
            for (int i = 0; i < httpCookies.size(); i++) {
                HttpCookie httpCookie = httpCookies.get(i);

                stringBuilder.append("; ");
                stringBuilder.append(httpCookie.getName());
                stringBuilder.append("=");
                stringBuilder.append(httpCookie.getValue());
            }

            if (stringBuilder.length() > 0)
                stringBuilder.replace(0, 2, "");
        }catch (URISyntaxException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    /**
     * Scans response headers for Set-Cookie or Set-Cookie2, using exact, case-sensitive names. A
     * header whose quote-stripped value contains "JSESSIONID=" or "ak=" is copied whole into the
     * WebView cookie manager; other cookie headers are ignored. The flush runs once after the
     * loop, and only when the list is non-empty. Any exception is printed and swallowed.
     */
    public final void checkSessionCookie(String url, List<Header> headers) {
        try {
            URI uri = new URI(url);

            if (headers != null && headers.size() > 0) {
                for(int i=0; i<headers.size(); i++) {
                    Header header = headers.get(i);
                    if (SET_COOKIE_KEY.equals(header.getName()) || SET_COOKIE_KEY2.equals(header.getName())) {
                        // Double quotes are removed before the value is searched and handed to the
                        // WebView.
                        String cookiesConcatenatedString = header.getValue().replace("\"", "");
                        if (cookiesConcatenatedString.indexOf(SESSION_COOKIE + "=") > -1) {
                            setWebViewCookie(uri, cookiesConcatenatedString);
                        } else if (cookiesConcatenatedString.indexOf(AUTHKEY_COOKIE + "=") > -1) {
                            setWebViewCookie(uri, cookiesConcatenatedString);
                        }
                    }
                }

                get().syncCookie();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Pushes WebView cookies to storage, then blocks the caller for 200 ms. API 21+ uses flush;
     * below that it uses CookieSyncManager.sync, which relies on createInstance having run in
     * onCreate.
     */
    public void syncCookie() {
        if (Build.VERSION.SDK_INT >= 21) {
            android.webkit.CookieManager.getInstance().flush();
        }else {
            CookieSyncManager.getInstance().sync();
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op on API 21+, where CookieSyncManager is not used; pairs with stopSyncCookie.
     */
    public void startSyncCookie() {
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    public void stopSyncCookie() {
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    private String userDiv;
    /**
     * Null or empty maps to "st". The value is committed to preferences, which getUserDiv reads,
     * and is also kept in the userDiv field.
     */
    public void setUserDiv(String div) {
        if(div == null || "".equals(div)) div = USER_DIV_ST;

        SharedPreferences preferences = _preferences;
        preferences.edit().putString(SharedPreferenceManager.SHAERED_KEY_USER_DIV, div).commit();

        userDiv = div;
    }

    public String getUserDiv() {
        // Reads preferences, not the field, and defaults to "st" when nothing was saved.
        return _preferences.getString(SharedPreferenceManager.SHAERED_KEY_USER_DIV, USER_DIV_ST);
    }

    /**
     * Trust manager that delegates every check to the first trust manager of the platform's
     * default TrustManagerFactory, initialised with the given keystore. With null, JSSE uses the
     * system default trust store, so certificates are validated as the platform normally does.
     */
    class EasyX509TrustManager implements X509TrustManager {
        private X509TrustManager standardTrustManager = null;

        public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
            super();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keystore);
            TrustManager[] trustmanagers = factory.getTrustManagers();
            // A factory that returns no trust managers is reported as NoSuchAlgorithmException.
            if (trustmanagers.length == 0) {
                throw new NoSuchAlgorithmException("no trust manager found");
            }
            this.standardTrustManager = (X509TrustManager)trustmanagers[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509certificates, String s)
                throws CertificateException {
            standardTrustManager.checkClientTrusted(x509certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509certificates, String s)
                throws CertificateException {
            standardTrustManager.checkServerTrusted(x509certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.standardTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Builds a TLS SSLContext around EasyX509TrustManager and returns its socket factory for the
     * Volley HurlStack. As a side effect, the same factory becomes the process-wide default for
     * HttpsURLConnection.
     */
    private SSLSocketFactory getTrustAllSSLSocketFactory() {
        TrustManager tm = null;
        try {
            tm = new EasyX509TrustManager(null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        SSLContext sslContext = null;
        TrustManager[] trustManager = new TrustManager[]{tm};
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManager, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext.getSocketFactory();
    }

    /**
     * Compares dotted numeric versions part by part and returns -1, 0 or 1. For "1.2.10" vs "1.3",
     * 1 equals 1 and then 2 < 3, so the result is -1. "1.10" vs "1.9" gives 1 because parts
     * compare as integers. A non-numeric part throws NumberFormatException.
     */
    public int compareVersionNames(String oldVersionName, String newVersionName) {
        int res = 0;

        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");

        // To avoid IndexOutOfBounds
        int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

        for (int i=0; i<maxIndex; i++) {
            int oldVersionPart = Integer.valueOf(oldNumbers[i]);
            int newVersionPart = Integer.valueOf(newNumbers[i]);

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        // If versions are the same so far, but they have different length...
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            // When the shared prefix is equal, the longer name wins: "1.2" vs "1.2.0" gives -1.
            res = (oldNumbers.length > newNumbers.length)?1:-1;
        }

        return res;
    }

    public void resetFirebaseInstanceID(Context context) {
        resetFirebaseInstanceID(context, null);
    }

    /**
     * Starts the Firebase instance ID reset service from the application. The optional receiver
     * travels as the "receiver" extra, and context only supplies the package for the intent.
     */
    public void resetFirebaseInstanceID(Context context, BackgroundResultReceiver receiver) {
        Intent intent = new Intent(context, MyFirebaseInstanceIDResetIntentService.class);
        if(receiver != null) intent.putExtra("receiver", receiver);
        startService(intent);
    }

    public boolean isSkipDeviceAuth() {
        return isSkipDeviceAuth;
    }

    public void setSkipDeviceAuth(boolean skipDeviceAuth) {
        isSkipDeviceAuth = skipDeviceAuth;
    }

    public boolean isNeedDeviceAuth() {
        return isNeedDeviceAuth;
    }

    public void setIsNeedDeviceAuth(boolean needDeviceAuth) {
        isNeedDeviceAuth = needDeviceAuth;
    }

    public boolean isLoginLaunch() {
        return isLoginLaunch;
    }

    public void setLoginLaunch(boolean loginLaunch) {
        isLoginLaunch = loginLaunch;
    }

    public boolean isBackground() {
        return isBackground;
    }

    /**
     * Only the exact TRIM_MEMORY_UI_HIDDEN level marks the app as backgrounded; other levels leave
     * the flag alone.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            isBackground = true;
        }
    }

    /**
     * Marks the app backgrounded when the screen turns off and foregrounded when any activity
     * resumes; together with onTrimMemory this drives isBackground.
     */
    public void initForegroundCheck() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(!isBackground) {
                    isBackground = true;
                }
            }
        };

        // Registered on the application itself rather than on an activity, so delivery does not
        // depend on any activity being alive.
        registerReceiver(mReceiver, filter);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {
                // Any resumed activity clears the flag, whichever activity it is.
                if(isBackground) {
                    isBackground = false;
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public final void addSessionCookie(List<Header> headers) {}
}
