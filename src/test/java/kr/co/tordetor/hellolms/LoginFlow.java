package kr.co.tordetor.hellolms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.LMSRequest.LmsSyncService;
import kr.co.tordetor.hellolms.customView.LoginJavascriptInterface;
import kr.co.tordetor.hellolms.loginView.LoginWebViewActivity;
import kr.co.tordetor.hellolms.loginView.recyclerview.RecyclerAdapter;

/** What the user, the login page and the system do around the app's login screens. */
final class LoginFlow {
    private LoginFlow() {
    }

    /** Launches LoginActivity as the launcher does and idles until its first screen settles. */
    static LoginActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RecyclerView list = login.findViewById(R.id.login_list_college);
        HostTest.idleUntil(() -> list.getAdapter().getItemCount() > 0 || ShadowDialog.getLatestDialog() != null
                || login.isFinishing());
        return login;
    }

    static void tapCollege(LoginActivity login, String name) {
        RecyclerView list = login.findViewById(R.id.login_list_college);
        RecyclerAdapter adapter = (RecyclerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getName().equals(name)) {
                list.scrollToPosition(i);
                HostTest.idle();
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        fail("no college " + name);
    }

    /** The user picks the college: its login page opens. */
    static LoginWebViewActivity openCollegePage(LoginActivity login, String name) {
        tapCollege(login, name);
        return openStarted(login, LoginWebViewActivity.class);
    }

    /** Creates the activity that from started for a result, as the system would. */
    static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity started) {
        Intent startedIntent = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(startedIntent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /**
     * What the college's login page does when the user submits it: it posts the form, the WebView
     * keeps the answer's cookies, the next page starts and the page calls the bridge's loginUpdate.
     * Returns whether the LMS gave a session.
     */
    static boolean submitLoginPage(LoginWebViewActivity page, String userId, String password) throws Exception {
        String url = LMSRequestUtil.getLmsLoginUrl(false);
        boolean session = false;
        CookieHandler appCookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null); // the WebView has its own cookie store
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("usr_id=" + URLEncoder.encode(userId, "UTF-8") + "&usr_pwd="
                        + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String cookie : cookies) {
                    CookieManager.getInstance().setCookie(url, cookie);
                    session = true;
                }
            }
        } finally {
            CookieHandler.setDefault(appCookies);
        }
        String next = LMSRequestUtil.getLmsMainUrl(false);
        page.getMainWebViewClient().onPageStarted(page.getWebView(), next, null);
        page.getMainWebViewClient().onPageFinished(page.getWebView(), next);
        bridge(page.getWebView(), LoginJavascriptInterface.class).loginUpdate();
        return session;
    }

    /** The next activity of that type started since the last look (the app's starts are read in order). */
    static Intent nextStarted(Activity any, Class<? extends Activity> type) {
        for (Intent next; (next = shadowOf(any).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The same for the list of starts for a result. */
    static Intent nextStartedForResult(Activity any, Class<? extends Activity> type) {
        for (ShadowActivity.IntentForResult next; (next = shadowOf(any).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) {
                return next.intent;
            }
        }
        return null;
    }

    /** Whether MainActivity has been started. */
    static boolean startedMain(Activity from) {
        lastMainIntent = nextStarted(from, MainActivity.class);
        return lastMainIntent != null;
    }

    static Intent lastMainIntent;

    /** The user taps a button of the dialog on screen. */
    static void tapDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        HostTest.idle();
    }

    /** The tab MainActivity shows now. */
    static androidx.fragment.app.Fragment currentTab(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    static kr.co.tordetor.hellolms.customView.CustomMainMenuButton menuButton(MainActivity main, int menuIdx) {
        android.view.ViewGroup bar = main.findViewById(R.id.main_menu_button_wrap);
        for (int i = 0; i < bar.getChildCount(); i++) {
            kr.co.tordetor.hellolms.customView.CustomMainMenuButton button =
                    (kr.co.tordetor.hellolms.customView.CustomMainMenuButton) bar.getChildAt(i);
            if (button.getMenuIdx() == menuIdx) {
                return button;
            }
        }
        return null;
    }

    static <T> T bridge(android.webkit.WebView webView, Class<T> type) {
        return type.cast(shadowOf(webView).getJavascriptInterface("Android"));
    }

    /** Starts MainActivity from the intent LoginActivity started, with the sync service bound. */
    static MainActivity startMain(Intent intent) {
        LmsSyncService service = Robolectric.setupService(LmsSyncService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LmsSyncService.class), service.onBind(null));
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainController.get();
    }

    static org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    /** A full first login: launch, pick the college, log in on its page, reach MainActivity. */
    static MainActivity logIn(String collegeName, String userId, String password) throws Exception {
        HostTest.grantPermissions();
        LoginActivity login = launch();
        LoginWebViewActivity page = openCollegePage(login, collegeName);
        submitLoginPage(page, userId, password);
        returnResult(login, page);
        HostTest.idleUntil(() -> startedMain(login));
        return startMain(lastMainIntent);
    }
}
