/*
 * Exercises the login screens end to end under Robolectric, each test starting from the fresh
 * server, database and Firebase that HostTest sets up. Tests drive the screens through LoginFlow
 * helpers, then check views, dialogs, toasts, stored preferences and the requests lms recorded.
 * Several stop lms to make the network unreachable, and saveLogin stages an earlier run's login
 * before a process restart so the next launch takes the saved-login path. Work that answers
 * asynchronously is waited for with idleUntil before asserting.
 */
package kr.co.tordetor.hellolms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.db.DBHelper;
import kr.co.tordetor.hellolms.loginView.LoginServerListActivity;
import kr.co.tordetor.hellolms.loginView.LoginWebViewActivity;
import kr.co.tordetor.hellolms.loginView.recyclerview.RecyclerAdapter;

public class LoginJobsTest extends HostTest {

    /**
     * The same store the app reads and writes through SharedPreferenceManager, so the tests see
     * exactly what it saved.
     */
    private static SharedPreferences prefs() {
        return SharedPreferenceManager.getSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Casts, so it assumes the college list is backed by RecyclerAdapter.
     */
    private static RecyclerAdapter colleges(LoginActivity login) {
        return (RecyclerAdapter) ((RecyclerView) login.findViewById(R.id.login_list_college)).getAdapter();
    }

    /**
     * Title of the newest dialog; it throws if no dialog was shown or it has no title view.
     */
    private static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Checks that the list is fetched and stored in SQLite, and that a later launch without
     * network still lists the stored colleges.
     */
    @Test
    public void collegeListIsFetchedStoredAndListedByName() {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility()); // starts and shows its form
        assertEquals(3, colleges(login).getItemCount());
        assertNotNull(colleges(login).getItem("한빛대학교"));
        assertNotNull(colleges(login).getItem("Mirae Tech University"));
        assertEquals(3, DBHelper.getInstance(login).getServerListAll().getCount());
        assertTrue(lms.requests.contains("CONNECT info.app-directory.example:443")); // the list comes over TLS
        // Setting a two-item list checks that setListItems replaces the shown items instead of
        // appending to them.
        colleges(login).setListItems(new java.util.ArrayList<>(java.util.Arrays.asList(colleges(login).getItem(0), colleges(login).getItem(1))));
        assertEquals(2, colleges(login).getItemCount()); // a list set again replaces the one shown

        lms.stop(); // the directory unreachable: the toast, and the list from SQLite
        LoginActivity again = LoginFlow.launch();
        // The failure comes back asynchronously, so the test waits for the toast before reading
        // it.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // startsWith, because the toast text may carry more after the timeout message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.error_network_timeout)));
        assertEquals(3, colleges(again).getItemCount());
    }

    /**
     * With no network and nothing stored, the launch has no list to show and raises a notice whose
     * positive button closes the app.
     */
    @Test
    public void directoryDownWithEmptyStoreShowsNoServerDialog() {
        grantPermissions();
        lms.stop();
        LoginActivity login = LoginFlow.launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("이용 안내", dialogTitle());
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    /**
     * Searching is case-insensitive: "MIRAE" matches one entry; a miss swaps the list for the
     * not-found view, the delete button restores all three, and back hides the input.
     */
    @Test
    public void searchFiltersIgnoringCaseAndClears() {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        login.findViewById(R.id.login_btn_show_search_form).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_input_wrap).getVisibility());

        EditText input = login.findViewById(R.id.login_input_search);
        // The counts are asserted right after setText with no idle, so the filtering must take
        // effect synchronously.
        input.setText("MIRAE");
        assertEquals(1, colleges(login).getItemCount());
        assertEquals("Mirae Tech University", colleges(login).getItem(0).getName());

        input.setText("없는학교");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_list_college_notfound).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_list_college).getVisibility());

        login.findViewById(R.id.login_btn_del_text).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(3, colleges(login).getItemCount());

        login.findViewById(R.id.login_btn_back_to_view).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.login_form_input_wrap).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_view).getVisibility());
    }

    /**
     * A college that needs a newer app shows the update dialog instead of its login page;
     * declining keeps the app open, accepting opens the store and finishes.
     */
    @Test
    public void collegeNeedingNewerAppShowsUpdateDialog() {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        LoginFlow.tapCollege(login, "Mirae Tech University");
        assertEquals(login.getString(R.string.alert_update), dialogTitle());
        // Nothing was started for a result, so the login page never opened.
        assertNull(shadowOf(login).peekNextStartedActivityForResult());

        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(update.isShowing());
        assertFalse(login.isFinishing());

        // Tapped again because declining closed the first dialog.
        LoginFlow.tapCollege(login, "Mirae Tech University");
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=kr.co.tordetor.hellolms", store.getDataString());
        assertTrue(login.isFinishing());
    }

    /**
     * A successful web login finishes the page, starts MainActivity, and leaves the user's
     * division, college and tab settings stored.
     */
    @Test
    public void webLoginOpensMainWithUserSettings() throws Exception {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        LoginWebViewActivity page = LoginFlow.openCollegePage(login, "한빛대학교");
        assertEquals("http://lms.hanbit.example/ilos/index.acl", shadowOf(page.getWebView()).getLastLoadedUrl());

        assertTrue(LoginFlow.submitLoginPage(page, "st2024001", "pass1234"));
        assertTrue(page.isFinishing());
        LoginFlow.returnResult(login, page);
        idleUntil(() -> LoginFlow.startedMain(login));
        // These are read only after MainActivity has started, so they had been saved by then.
        assertEquals("st", prefs().getString(SharedPreferenceManager.SHAERED_KEY_USER_DIV, ""));
        assertEquals("hanbit", prefs().getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, ""));
        assertTrue(AppManager.get().isEtcTab());
        assertEquals("http://talp.hanbit.example", AppManager.get().getTALPUrl());
        assertEquals("http://cs.hanbit.example", AppManager.get().getCSUrl());
        assertEquals("http://help.hanbit.example", AppManager.get().getHelpUrl());
    }

    /**
     * A wrong password brings no cookies, so the app shows the no-session toast, calls logout and
     * returns to the form without starting MainActivity.
     */
    @Test
    public void wrongPasswordGetsNoSessionAndTheLoginFormAgain() throws Exception {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        LoginWebViewActivity page = LoginFlow.openCollegePage(login, "한빛대학교");

        assertFalse(LoginFlow.submitLoginPage(page, "st2024001", "wrong"));
        LoginFlow.returnResult(login, page);
        // The toast, the logout request and the form appear asynchronously, so each is awaited in
        // turn.
        idleUntil(() -> "로그인 세션이 없습니다. 다시 로그인해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        idleUntil(() -> lms.requests.stream().anyMatch(r -> r.contains("/ilos/app/lo/logout.acl")));
        idleUntil(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertFalse(LoginFlow.startedMain(login));
    }

    /**
     * The change-college button finishes the page, and its returned result reopens the search
     * form.
     */
    @Test
    public void changeCollegeButtonReturnsToSearchForm() {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        LoginWebViewActivity page = LoginFlow.openCollegePage(login, "한빛대학교");
        page.findViewById(R.id.login_webview_change_college_btn).performClick();
        assertTrue(page.isFinishing());
        LoginFlow.returnResult(login, page);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form_input_wrap).getVisibility());
    }

    /**
     * For a college whose login also requires a device check, the app opens a second page on the
     * device form; once that page reports login, MainActivity starts.
     */
    @Test
    public void deviceCheckAtLoginOpensDeviceAuthFormThenMain() throws Exception {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        LoginWebViewActivity page = LoginFlow.openCollegePage(login, "새벽전문대학");
        LoginFlow.submitLoginPage(page, "st7", "dawn777");
        LoginFlow.returnResult(login, page);
        // peek leaves the start in place so openStarted can still consume it.
        idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);

        LoginWebViewActivity deviceAuth = LoginFlow.openStarted(login, LoginWebViewActivity.class);
        assertEquals("http://lms.saebyeok.example/ilos/app/secondauth/device_auth_form.acl",
                shadowOf(deviceAuth.getWebView()).getLastLoadedUrl());
        LoginFlow.bridge(deviceAuth.getWebView(), kr.co.tordetor.hellolms.customView.LoginJavascriptInterface.class).loginUpdate();
        LoginFlow.returnResult(login, deviceAuth);
        assertTrue(LoginFlow.startedMain(login));
    }

    /**
     * After a full login the auth key is stored; a later launch after a restart logs in on its own
     * through the immediate-login request.
     */
    @Test
    public void laterLaunchLogsInWithTheSavedKey() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", "st2024001", "pass1234");
        // tab 0's page starts: the WebView's cookies, the auth key among them, reach the app
        main.getSupportFragmentManager().executePendingTransactions();
        // Casts the first fragment, assuming tab 0 is a web tab implementing
        // FragmentWebViewInterface.
        kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface home =
                (kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface) main.getSupportFragmentManager().getFragments().get(0);
        // Simulating the start of the main page is what lets the app copy the WebView's cookies,
        // the auth key among them.
        home.getMainWebViewClient().onPageStarted(home.getWebView(), LMSRequestUtil.getLmsMainUrl(false), null);
        // Only checks that a long key was stored, not its value.
        assertTrue(prefs().getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "").length() > 80);
        main.finish();

        restartProcess();
        LoginActivity login = LoginFlow.launch();
        idleUntil(() -> LoginFlow.startedMain(login));
        assertTrue(lms.requests.stream().anyMatch(r -> r.contains("/ilos/app/lo/login_immediate.acl")));
    }

    /**
     * Launches once to fill SQLite, stores college info and an auth key as a past login would,
     * then restarts the process so the next launch reads them anew; commit writes synchronously
     * before that restart.
     */
    private static void saveLogin(String collegeId, String authKey) throws Exception {
        LoginActivity first = LoginFlow.launch(); // fills SQLite from the directory
        SharedPreferenceManager.setServerInfo(first, DBHelper.getInstance(first).getServerInfo(collegeId));
        prefs().edit().putString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, authKey).commit();
        restartProcess();
    }

    /**
     * A saved key the server does not know expires the login: a toast, the form, and key and
     * college id reset.
     */
    @Test
    public void unknownKeyResetsLoginAndShowsForm() throws Exception {
        grantPermissions();
        saveLogin("hanbit", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef");
        LoginActivity login = LoginFlow.launch();
        idleUntil(() -> "인증 정보가 만료되었습니다. 다시 로그인해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        // The default "x" makes the test tell an emptied value from a removed one: it passes only
        // if an empty string was stored.
        assertEquals("", prefs().getString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "x"));
        assertEquals("", prefs().getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "x"));
    }

    /**
     * A saved college id missing from the fetched list logs the user out with a toast and shows
     * the form.
     */
    @Test
    public void savedCollegeNoLongerListedLogsOut() throws Exception {
        grantPermissions();
        saveLogin("hanbit", "k");
        prefs().edit().putString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_ID, "closed").commit();
        LoginActivity login = LoginFlow.launch();
        idleUntil(() -> login.getString(R.string.alert_auto_logout).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }

    /**
     * A saved login with the server down shows an error dialog offering quit, retry and auth
     * reset; quit finishes the activity.
     */
    @Test
    public void standInDownShowsErrorDialogWithItsChoices() throws Exception {
        grantPermissions();
        saveLogin("hanbit", "k");
        lms.stop();
        LoginActivity login = LoginFlow.launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error_network), dialogTitle());
        assertEquals(login.getString(R.string.confirm_quit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(login.getString(R.string.confirm_retry), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(login.getString(R.string.confirm_reset_auth), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    /**
     * Without a prior grant the first launch shows the permission notice; accepting requests the
     * camera first, a denial reports a toast and leaves the form, and the next launch asks
     * nothing.
     */
    @Test
    public void permissionNoticeAsksOnceAndReportsTheResults() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        LoginActivity login = LoginFlow.launch();
        assertEquals(login.getString(R.string.permission_notice_title), dialogTitle());
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // The activity's own request code is passed back so it matches the request; the camera is
        // denied, the second permission granted.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(login.getString(R.string.permission_rejected_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        // Cleared so that a null afterwards proves the second launch showed no dialog.
        ShadowDialog.reset();
        LoginFlow.launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The first back press only warns with a toast; the second comes with no clock advance, so it
     * falls within the window and closes.
     */
    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(login.getString(R.string.alert_app_finish_on_touch), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
    }

    /**
     * The deep link hands off to LoginActivity and finishes itself; the server list screen opens
     * and stays open.
     */
    @Test
    public void deepLinkOpensLoginAndServerListShows() {
        DeeplinkActivity link = Robolectric.buildActivity(DeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("hellolms://open"))).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());
        assertTrue(link.isFinishing());

        LoginServerListActivity list = Robolectric.buildActivity(LoginServerListActivity.class).setup().get();
        assertFalse(list.isFinishing());
    }
}
