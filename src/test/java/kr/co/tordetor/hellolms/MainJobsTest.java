/*
 * Robolectric tests of the main screen after a login: the tab bar and its switching, badge counts,
 * commands carried as intent extras, calls the page makes through its JavaScript bridge, the back
 * key, screen modes, the WebView client's navigation rules, the file chooser and downloads. Almost
 * every test logs in through the LoginFlow helpers. It then drives the app by clicking views or by
 * calling the bridge, the WebView client or activity callbacks directly. It runs the main looper
 * with the inherited idle or idleUntil before reading the WebView shadow's last loaded URL, the
 * latest toast, started intents, or the request URLs recorded by the inherited lms server helper.
 * Shared preferences, the AppManager singleton and LoginFlow.mainController carry state between
 * the steps of a test.
 */
package kr.co.tordetor.hellolms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.customView.CSJavascriptInterface;
import kr.co.tordetor.hellolms.customView.CustomMainMenuButton;
import kr.co.tordetor.hellolms.customView.HelpJavascriptInterface;
import kr.co.tordetor.hellolms.customView.MainJavascriptInterface;
import kr.co.tordetor.hellolms.mainView.Etc.TALPViewActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceViewActivity;
import kr.co.tordetor.hellolms.mainView.SecondaryAuth.SecondaryAuthSubmitActivity;

public class MainJobsTest extends HostTest {
    /**
     * User id for the student logins; the professor test passes its own id and password.
     */
    private static final String STUDENT = "st2024001";

    /**
     * Casts the tab fragment LoginFlow reports as current, so a current tab that is not a
     * FragmentWebViewInterface fails the test with a ClassCastException.
     */
    private static FragmentWebViewInterface tab(MainActivity main) {
        return (FragmentWebViewInterface) LoginFlow.currentTab(main);
    }

    /**
     * The shadow records whatever string was last passed to loadUrl, javascript: URLs included, so
     * tests can assert on script calls as well as page loads.
     */
    private static String lastUrl(MainActivity main) {
        return shadowOf(tab(main).getWebView()).getLastLoadedUrl();
    }

    /** The current tab's page finishes loading: the WebView tells its client. */
    private static void pageFinished(MainActivity main) {
        // Robolectric's WebView never really loads a page, so code that the app runs on page
        // finish only runs when a test calls the client like this.
        WebView webView = tab(main).getWebView();
        tab(main).getMainWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    private static void tap(MainActivity main, int menuIdx) {
        // The click alone is not enough to assert on; idling lets the tab switch and the tab's
        // first load run before the caller reads lastUrl.
        LoginFlow.menuButton(main, menuIdx).performClick();
        idle();
    }

    /** MainActivity as a push or the page's bridge would route to it, after a login. */
    private MainActivity mainWithCommand(String userId, String password, String command, String seq) throws Exception {
        // Logs in first so the session and credentials are in place before the screen that
        // receives the command starts.
        MainActivity first = LoginFlow.logIn("한빛대학교", userId, password);
        idle();
        // The command and seq extras are what a push or the bridge would carry; the first screen
        // is finished so that a newly created MainActivity handles them in its start path rather
        // than through onNewIntent.
        Intent intent = new Intent(first, MainActivity.class).putExtra("command", command).putExtra("seq", seq);
        first.finish();
        return LoginFlow.startMain(intent);
    }

    @Test
    public void tabsFollowTheMenuListAndSwitch() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        ViewGroup bar = main.findViewById(R.id.main_menu_button_wrap);
        // Entry i is the menu index expected on bar button i, so with eight buttons menu 4 sits in
        // seventh place and menu 7 last.
        int[] order = {0, 1, 2, 3, 5, 6, 4, 7}; // the college's list, then etc
        assertEquals(order.length, bar.getChildCount());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((CustomMainMenuButton) bar.getChildAt(i)).getMenuIdx());
        }
        // A fresh login opens on the home tab's main URL.
        assertEquals(LMSRequestUtil.getLmsMainUrl(false), lastUrl(main));

        // Indexed by menu index; entries 0 and 4 are null because the loop below never taps those
        // tabs.
        String[] homes = {null, "/ilos/app/mp/notification_list_form.acl", "/ilos/app/mp/chatting_lecture_list_form.acl",
                "/ilos/app/st/absence_list_form.acl", null, "/ilos/app/mp/attendance_list_form.acl",
                "/ilos/app/mp/todo_list_form.acl", "/ilos/app/mp/etc_list_form.acl"};
        // Each tap on a different tab must load that tab's list form under the college host;
        // startsWith leaves room for a query string after the path.
        for (int idx : new int[]{1, 2, 3, 5, 6, 7}) {
            tap(main, idx);
            assertTrue(lastUrl(main), lastUrl(main).startsWith("http://lms.hanbit.example" + homes[idx]));
        }

        {
            // After the loop the last tap was on menu 7, so its icon and the tab's app bar take
            // the college colour while every other button keeps the default gray.
            android.widget.ImageView selected = LoginFlow.menuButton(main, 7).findViewById(R.id.menuImg);
            android.widget.ImageView other = LoginFlow.menuButton(main, 1).findViewById(R.id.menuImg);
            assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) selected.getBackground()).getColor());
            assertEquals(main.getColor(R.color.uiMenuDefaultGray), ((ColorDrawable) other.getBackground()).getColor());
            View appBar = LoginFlow.currentTab(main).getView().findViewById(R.id.appBarWrap);
            assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) appBar.getBackground()).getColor());
        }

        // Moves tab 7 off its home page first, so that the repeated tap can be seen to load the
        // list form again instead of doing nothing.
        tab(main).getWebView().loadUrl("http://lms.hanbit.example/ilos/app/mp/etc_view.acl");
        tap(main, 7); // tapping the current tab again: home
        assertTrue(lastUrl(main).endsWith("/ilos/app/mp/etc_list_form.acl"));

        SwipeRefreshLayout swipe = tab(main).getSwifeRefreshLayout();
        // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so the
        // test can fire it as a pull-down would; this depends on the androidx field name
        // mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Counts reloads before the pull, so the wait below is for one more reload rather than an
        // absolute number.
        int reloads = shadowOf(tab(main).getWebView()).getReloadInvocations();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh(); // the user pulls down
        idleUntil(() -> shadowOf(tab(main).getWebView()).getReloadInvocations() > reloads);

        // an unknown key gets no button
        SharedPreferenceManager.getSharedPreferences(main).edit()
                .putString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_LIST, "home,library,setting").commit();
        // Clears the etc tab flag on the shared AppManager before the new screen reads it; with
        // that flag off and the unknown key skipped, only home and setting get buttons, hence two.
        AppManager.get().setIsEtcTab(false);
        MainActivity other = LoginFlow.startMain(new Intent(main, MainActivity.class));
        assertEquals(2, ((ViewGroup) other.findViewById(R.id.main_menu_button_wrap)).getChildCount());
    }

    @Test
    public void badgesShowTheStandInCounts() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // Badge counts arrive through a request to badge_count.acl, so the test first waits for
        // the server helper to record it and then for the first count to reach its badge.
        idleUntil(() -> lms.requests.stream().anyMatch(r -> r.contains("/ilos/app/co/badge_count.acl")));
        // The counts come from the server's answer: 3 on menu 1, 1 on menu 3 and 5 on menu 6,
        // while menu 2 gets no count and its badge stays invisible.
        idleUntil(() -> "3".equals(badge(main, 1).getText().toString()));
        assertEquals("1", badge(main, 3).getText().toString());
        assertEquals("5", badge(main, 6).getText().toString());
        assertEquals(View.INVISIBLE, badge(main, 2).getVisibility());

        MainJavascriptInterface page = LoginFlow.bridge(tab(main).getWebView(), MainJavascriptInterface.class);
        // A count of zero hides the badge instead of showing "0".
        page.updateNotifierCnt(0);
        page.updateTodoCnt(9);
        page.updateAbsenceCnt(4);
        idle();
        assertEquals(View.INVISIBLE, badge(main, 1).getVisibility());
        assertEquals("9", badge(main, 6).getText().toString());
        // The absence count is also stored in shared preferences; the default 0 in the read keeps
        // an unstored value from passing.
        assertEquals(4, SharedPreferenceManager.getSharedPreferences(main).getInt(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_CNT, 0));
    }

    private static TextView badge(MainActivity main, int menuIdx) {
        // Each menu button holds its own alarmCnt text view.
        return LoginFlow.menuButton(main, menuIdx).findViewById(R.id.alarmCnt);
    }

    @Test
    public void connectCommandOpensTheNotificationOnTabZero() throws Exception {
        MainActivity main = mainWithCommand(STUDENT, "pass1234", "app_connect", "901");
        // Tab zero loads after the new screen starts, so the wait guards against a null URL before
        // checking for the notification page.
        idleUntil(() -> lastUrl(main) != null && lastUrl(main).contains("notification_connect.acl"));
        assertTrue(lastUrl(main).contains("NOTIFIER_SEQ=901"));
    }

    @Test
    public void connectCommandOnTheHomeTabOpensTheNotificationAndATapGoesHome() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // Here the command reaches the already running screen through onNewIntent, not a new
        // activity.
        main.onNewIntent(new Intent().putExtra("command", "app_connect").putExtra("seq", "4411"));
        idleUntil(() -> lastUrl(main).contains("notification_connect.acl"));
        assertTrue(lastUrl(main).endsWith("NOTIFIER_SEQ=4411"));

        // Tapping the home tab while it shows the notification brings it back to the main URL.
        tap(main, 0);
        assertEquals(LMSRequestUtil.getLmsMainUrl(false), lastUrl(main));
    }

    @Test
    public void messageCommandOpensTheMessageFormOrToasts() throws Exception {
        MainActivity main = mainWithCommand(STUDENT, "pass1234", "app_message", "901");
        // The message command waits for the tab to exist and for its page to finish, and only then
        // runs viewMessageForm as a javascript: URL with seq 901 and a second value of 77.
        idleUntil(() -> LoginFlow.currentTab(main) != null);
        pageFinished(main);
        assertEquals("javascript:viewMessageForm('901', '77');", lastUrl(main));

        // For seq 404 the lookup fails and the failure toast is shown instead of the form.
        main.moveToMessageViewByNotification("404");
        idleUntil(() -> "정보 요청에 실패햇습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void absenceCommandForProfessorTitlesTheViewWithNameAndId() throws Exception {
        MainActivity main = mainWithCommand("pf1001", "teach5678", "app_absence", "5001");
        // A professor's absence command opens FragmentMainMenuView4 on the pf absence path, where
        // a student's tab 3 uses the st path.
        idleUntil(() -> LoginFlow.currentTab(main) instanceof kr.co.tordetor.hellolms.mainView.FragmentMainMenuView4);
        assertTrue(lastUrl(main).contains("/ilos/app/pf/absence_list_form.acl"));
        // The viewer activity is only started for result once the absence page reports it has
        // finished loading.
        pageFinished(main);

        Intent view = LoginFlow.nextStartedForResult(main, ApprovedAbsenceViewActivity.class);
        ApprovedAbsenceViewActivity viewer = Robolectric.buildActivity(ApprovedAbsenceViewActivity.class, view).setup().get();
        TextView title = viewer.findViewById(R.id.appBarTitle);
        // The viewer's title joins the student's name and id in the form name(id).
        assertEquals("김학생(st2024001)", title.getText().toString());
    }

    /** A command arrives at the running main screen; the etc screen it starts is created. */
    private static TALPViewActivity etcScreenFor(MainActivity main, String command, String seq) {
        // Sends the command to the running main screen, idles so it can start the etc screen, then
        // builds that screen from the started intent.
        main.onNewIntent(new Intent().putExtra("command", command).putExtra("seq", seq));
        idle();
        return Robolectric.buildActivity(TALPViewActivity.class, LoginFlow.nextStarted(main, TALPViewActivity.class)).setup().get();
    }

    @Test
    public void talpCsAndHelpCommandsOpenTheEtcScreen() throws Exception {
        MainActivity main = mainWithCommand(STUDENT, "pass1234", "app_talp_connect", "31");
        idle();
        // The talp command starts TALPViewActivity rather than switching a tab; the host of the
        // notification URL it loads depends on the system.
        Intent talp = LoginFlow.nextStarted(main, TALPViewActivity.class);
        ActivityController<TALPViewActivity> talpScreen = Robolectric.buildActivity(TALPViewActivity.class, talp).setup();
        TALPViewActivity talpView = talpScreen.get();
        assertEquals("http://talp.hanbit.example/app/mp/notification_connect.acl?NOTIFIER_SEQ=31",
                shadowOf(talpView.getWebView()).getLastLoadedUrl());
        // A new intent carrying only seq reloads the open screen with the new NOTIFIER_SEQ while
        // keeping the talp host.
        talpScreen.newIntent(new Intent().putExtra("seq", "32")); // another notification for the open screen
        assertEquals("http://talp.hanbit.example/app/mp/notification_connect.acl?NOTIFIER_SEQ=32",
                shadowOf(talpView.getWebView()).getLastLoadedUrl());

        TALPViewActivity cs = etcScreenFor(main, "app_cs_connect", "41");
        assertEquals("http://cs.hanbit.example/app/mp/notification_connect.acl?NOTIFIER_SEQ=41",
                shadowOf(cs.getWebView()).getLastLoadedUrl());
        // The CS screen registers CSJavascriptInterface under the name "Android" and sets its
        // client to mode 12; the help screen below uses HelpJavascriptInterface and mode 13.
        assertTrue(shadowOf(cs.getWebView()).getJavascriptInterface("Android") instanceof CSJavascriptInterface);
        assertEquals(12, cs.getMainWebViewClient().getWebviewMode());
        // Built directly with the system extra and no command; the later intent carries only seq
        // yet still loads from the CS host, so the system chosen by the first intent stays in
        // force.
        ActivityController<TALPViewActivity> csScreen = Robolectric.buildActivity(TALPViewActivity.class,
                new Intent().putExtra("seq", "44").putExtra("system", AppManager.SYSTEM_ID_CS)).setup();
        csScreen.newIntent(new Intent().putExtra("seq", "45"));
        assertEquals("http://cs.hanbit.example/app/mp/notification_connect.acl?NOTIFIER_SEQ=45",
                shadowOf(csScreen.get().getWebView()).getLastLoadedUrl());

        TALPViewActivity help = etcScreenFor(main, "app_help_connect", "51");
        assertEquals("http://help.hanbit.example/app/mp/notification_connect.acl?NOTIFIER_SEQ=51",
                shadowOf(help.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(help.getWebView()).getJavascriptInterface("Android") instanceof HelpJavascriptInterface);
        assertEquals(13, help.getMainWebViewClient().getWebviewMode());
    }

    @Test
    public void csAndHelpPagesCloseTheirScreenOrLogOut() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        TALPViewActivity cs = etcScreenFor(main, "app_cs_connect", "41");
        // Each of the three bridge calls finishes the etc screen, so a new screen is opened for
        // every call.
        LoginFlow.bridge(cs.getWebView(), CSJavascriptInterface.class).closeEtcView();
        assertTrue(cs.isFinishing());
        cs = etcScreenFor(main, "app_cs_connect", "42");
        LoginFlow.bridge(cs.getWebView(), CSJavascriptInterface.class).nosession("세션이 종료되었습니다.");
        assertTrue(cs.isFinishing());
        cs = etcScreenFor(main, "app_cs_connect", "43");
        // logoutApp also starts LoginActivity with the logout command.
        LoginFlow.bridge(cs.getWebView(), CSJavascriptInterface.class).logoutApp();
        assertTrue(cs.isFinishing());
        assertEquals("logout", LoginFlow.nextStarted(cs, LoginActivity.class).getStringExtra("command"));

        TALPViewActivity help = etcScreenFor(main, "app_help_connect", "51");
        LoginFlow.bridge(help.getWebView(), HelpJavascriptInterface.class).closeEtcView();
        assertTrue(help.isFinishing());
        help = etcScreenFor(main, "app_help_connect", "52");
        LoginFlow.bridge(help.getWebView(), HelpJavascriptInterface.class).nosession("세션이 종료되었습니다.");
        assertTrue(help.isFinishing());
        help = etcScreenFor(main, "app_help_connect", "53");
        LoginFlow.bridge(help.getWebView(), HelpJavascriptInterface.class).logoutApp();
        assertTrue(help.isFinishing());
        assertEquals("logout", LoginFlow.nextStarted(help, LoginActivity.class).getStringExtra("command"));
    }

    @Test
    public void pageBridgeRoutesLikeTheCommands() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        tap(main, 1); // the notification list
        // Each bridge call below is made on the tab a user would be on and lands where the
        // matching command would.
        page(main).goLmsViewPage("902");
        idle();
        assertTrue(lastUrl(main).endsWith("/ilos/app/mp/notification_connect.acl?NOTIFIER_SEQ=902"));

        tap(main, 5); // the attendance list
        page(main).goAttendPage("KJ01", "st");
        idle();
        // The attendance link carries the KJ01 key in its query string.
        assertTrue(lastUrl(main), lastUrl(main).contains("/ilos/app/mp/attendance_connect.acl") && lastUrl(main).contains("KJ01"));

        tap(main, 6); // the to-do list
        page(main).goLmsViewPageByTodo("KJ02", "15", "report");
        idle();
        assertTrue(lastUrl(main), lastUrl(main).endsWith("/ilos/app/mp/todo_list_connect.acl?KJKEY=KJ02&SEQ=15&gubun=report"));

        tap(main, 1);
        page(main).goAbsencePage("5001");
        idle();
        // goAbsencePage switches to the absence tab rather than loading a page in the current one.
        assertTrue(LoginFlow.currentTab(main) instanceof kr.co.tordetor.hellolms.mainView.FragmentMainMenuView4);

        tap(main, 1);
        page(main).goMessagePop("901");
        // The message bridge call switches to FragmentMainMenuView1, and that switch is waited for
        // rather than asserted after a single idle.
        idleUntil(() -> LoginFlow.currentTab(main) instanceof kr.co.tordetor.hellolms.mainView.FragmentMainMenuView1);
    }

    private static MainJavascriptInterface page(MainActivity main) {
        return LoginFlow.bridge(tab(main).getWebView(), MainJavascriptInterface.class);
    }

    @Test
    public void secondaryAuthCommandOpensTheSubmitForm() throws Exception {
        // The secondary auth command starts the submit form for result and passes seq on
        // unchanged.
        MainActivity main = mainWithCommand(STUDENT, "pass1234", "app_secondary_auth2", "77");
        Intent form = LoginFlow.nextStartedForResult(main, SecondaryAuthSubmitActivity.class);
        assertEquals("77", form.getStringExtra("seq"));
        // A second command sent to the running screen through the controller starts another form
        // carrying the new seq.
        LoginFlow.mainController.newIntent(new Intent().putExtra("command", "app_secondary_auth2").putExtra("seq", "78"));
        assertEquals("78", LoginFlow.nextStartedForResult(main, SecondaryAuthSubmitActivity.class).getStringExtra("seq"));
    }

    @Test
    public void commandForAnUnusedTabShowsTabZero() throws Exception {
        MainActivity first = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // Leaves only home and setting in the menu list, so the absence tab that the command asks
        // for does not exist.
        SharedPreferenceManager.getSharedPreferences(first).edit()
                .putString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_LIST, "home,setting").commit();
        MainActivity main = LoginFlow.startMain(new Intent(first, MainActivity.class).putExtra("command", "app_absence").putExtra("seq", "1"));
        idle();
        // With its target tab missing, the command falls back to tab zero's main URL.
        assertEquals(LMSRequestUtil.getLmsMainUrl(false), lastUrl(main));
    }

    @Test
    public void logoutFromSettingsReturnsToTheCollegeLoginPage() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // Menu 4 is the settings tab holding the logout button, whose confirmation dialog is
        // answered with its positive button.
        tap(main, 4);
        LoginFlow.currentTab(main).getView().findViewById(R.id.fragment_main_menu_view5_logout).performClick();
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> main.isFinishing());
        assertTrue(lms.requests.stream().anyMatch(r -> r.contains("/ilos/m/lo/logout.acl")));
        // Logout sends logout.acl to the server and empties the stored auth key; the default "x"
        // tells an empty value apart from a missing one.
        assertEquals("", SharedPreferenceManager.getSharedPreferences(main).getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "x"));

        Intent back = LoginFlow.nextStarted(main, LoginActivity.class);
        assertEquals("logout", back.getStringExtra("command"));
        // LoginActivity started with the logout command goes straight to the college's login web
        // page, passing its domain in the intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // One-element array so the lambda below can hand the started intent back to the test.
        Intent[] page = new Intent[1];
        idleUntil(() -> (page[0] = LoginFlow.nextStartedForResult(login, kr.co.tordetor.hellolms.loginView.LoginWebViewActivity.class)) != null);
        assertEquals("lms.hanbit.example", page[0].getStringExtra("collegeDomain"));
    }

    @Test
    public void pageNoSessionLogsOut() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // A bridge report that the session has ended finishes the main screen and starts
        // LoginActivity.
        LoginFlow.bridge(tab(main).getWebView(), MainJavascriptInterface.class).nosession("세션이 종료되었습니다.");
        assertTrue(main.isFinishing());
        assertNotNull(LoginFlow.nextStarted(main, LoginActivity.class));
    }

    @Test
    public void backClosesPopupThenHistoryThenAsksToExit() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        WebView webView = tab(main).getWebView();
        // A child view added to the WebView plays the part of a popup window, which the first back
        // press removes.
        webView.addView(new WebView(main)); // a popup window
        main.onBackPressed();
        assertEquals(0, webView.getChildCount());

        // Back then goes back in the WebView's history when it can.
        shadowOf(webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // With no popup and no history, the first back press only shows a toast and the second one
        // finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.alert_app_finish_on_touch), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void screenModesHideAndShowTheMenuBar() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        View bar = main.findViewById(R.id.main_menu_button_wrap);
        MainJavascriptInterface page = LoginFlow.bridge(tab(main).getWebView(), MainJavascriptInterface.class);

        page.setFullScreenMode();
        // The bridge's mode change takes effect on the decor view's global layout pass, so the
        // test dispatches one and then idles.
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        // Full screen mode hides the menu bar and sets the full screen flag; default mode below
        // restores both.
        assertTrue((main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        page.setDefaultScreenMode();
        main.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // An opening soft keyboard also hides the menu bar.
        main.onVisibilityChanged(true); // the soft keyboard opens
        idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageNavigationRules() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        FragmentWebViewInterface home = tab(main);
        WebView webView = home.getWebView();

        // A URL on the college host returns false, so the WebView loads it itself.
        assertFalse(home.getMainWebViewClient().shouldOverrideUrlLoading(webView, "http://lms.hanbit.example/ilos/m/main/course.acl"));
        // Drains the activities started so far, so the next read returns the one started by the
        // call below.
        LoginFlow.nextStarted(main, LoginActivity.class); // read the starts so far
        // A URL on another host is handed to an ACTION_VIEW intent, and true keeps it out of the
        // WebView.
        assertTrue(home.getMainWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/page"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/page", outside.getDataString());

        // an intent: URL that nothing on the phone can open: its fallback inside
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(home.getMainWebViewClient().shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;"
                + "package=com.example.scanner;S.browser_fallback_url=http%3A%2F%2Flms.hanbit.example%2Filos%2Fhelp.acl;end"));
        assertEquals("http://lms.hanbit.example/ilos/help.acl", shadowOf(webView).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // a page that does not finish in 15 s reloads
        int reloads = shadowOf(webView).getReloadInvocations();
        // A page start arms a timer; with no onPageFinished call, idling past 15 seconds causes
        // exactly one reload.
        home.getMainWebViewClient().onPageStarted(webView, "http://lms.hanbit.example/ilos/m/main/slow.acl", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());

        // an SSL error stops the page, whichever way its notice is closed
        int[] proceededAndCancelled = new int[2];
        // Counts proceed calls in slot 0 and cancel calls in slot 1.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceededAndCancelled[0]++;
            }

            @Override
            public void cancel() {
                proceededAndCancelled[1]++;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://lms.hanbit.example/");
        home.getMainWebViewClient().onReceivedSslError(webView, handler, error);
        // Pressing the notice's positive button cancels the load and never proceeds.
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, proceededAndCancelled[0]);
        assertEquals(1, proceededAndCancelled[1]);
        home.getMainWebViewClient().onReceivedSslError(webView, handler, error);
        // Dismissing the notice with the back key cancels too, bringing the cancel count to two
        // with still no proceed.
        ShadowDialog.getLatestDialog().cancel(); // the back key
        idle();
        assertEquals(2, proceededAndCancelled[1]);

        // a login-form URL: the session is over
        assertTrue(home.getMainWebViewClient().shouldOverrideUrlLoading(webView, "http://lms.hanbit.example/ilos/m/lo/login_form.acl"));
        assertEquals(main.getString(R.string.error_invalid_session), ShadowToast.getTextOfLatestToast());
        assertNotNull(LoginFlow.nextStarted(main, LoginActivity.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileChooserAnswersThePageWhichKeepsItsChoice() throws Exception {
        installWebViewFileChooserStatics();
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // Starts as Uri.EMPTY so that a null afterwards proves the callback ran.
        android.net.Uri[] legacy = {android.net.Uri.EMPTY};
        tab(main).setFilePathCallbackNormal(value -> legacy[0] = value);
        // A cancelled pick sent to the fragment answers the page's callback with null.
        LoginFlow.currentTab(main).onActivityResult(MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL, android.app.Activity.RESULT_CANCELED, null);
        assertNull(legacy[0]); // a cancelled pick answers the page with nothing

        tap(main, 6); // the to-do list
        WebView webView = tab(main).getWebView();
        int reloads = shadowOf(webView).getReloadInvocations();
        // Pausing before the chooser opens makes the later resume look like a return from the
        // picker.
        LoginFlow.mainController.pause();
        tab(main).getMainWebChromeClient().onShowFileChooser(webView, value -> { }, null);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser;
        // Skips any other started activities until it reaches the chooser intent, whose result is
        // then delivered as a content Uri.
        while (!Intent.ACTION_CHOOSER.equals((chooser = shadowOf(main).getNextStartedActivityForResult()).intent.getAction())) { }
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
        LoginFlow.mainController.resume();
        // Coming back from the picker does not reload the page, so the chosen file survives; a
        // plain pause and resume afterwards does reload.
        assertEquals(reloads, shadowOf(webView).getReloadInvocations());
        LoginFlow.mainController.pause().resume(); // back from anywhere else: the page reloads
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void downloadSavesIntoDownloadsUnderANewNameAndNotifies() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        WebView webView = tab(main).getWebView();
        String url = "http://lms.hanbit.example/ilos/co/efile_download.acl?name=syllabus.pdf";
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // the phone's public Download folder lies in its external storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        downloads.mkdirs();
        // A file named syllabus.pdf already exists, so the download must be saved under the next
        // free name, syllabus (1).pdf.
        Files.write(new File(downloads, "syllabus.pdf").toPath(), new byte[]{1});

        // The content disposition supplies the file name; the saved file must hold the server's
        // response body.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"syllabus.pdf\"", "application/pdf", 40);
        idleUntil(() -> main.getString(R.string.file_downloaded).equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(downloads, "syllabus (1).pdf");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("강의계획서"));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification opens the saved file through a Uri from the app's FileProvider
        // authority.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("kr.co.tordetor.hellolms.fileprovider", open.getData().getAuthority());

        // A name the server cannot serve leads to the cannot-save toast instead of a file.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "http://lms.hanbit.example/ilos/co/efile_download.acl?name=missing.pdf", "agent", "", "application/pdf", 1);
        idleUntil(() -> main.getString(R.string.error_cannot_save_downloaded_file).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForIt() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", STUDENT, "pass1234");
        // With storage permission denied, the download asks for it with request code 101 and sends
        // no download request to the server.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(tab(main).getWebView()).getDownloadListener().onDownloadStart(
                "http://lms.hanbit.example/ilos/co/efile_download.acl?name=syllabus.pdf", "agent", "", "application/pdf", 40);
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(lms.requests.stream().anyMatch(r -> r.contains("efile_download.acl")));
    }
}
