/*
 * Drives the secondary screens that the logged-in main screen opens: absence forms, class chat,
 * the etc page and notification settings. Each test logs in through LoginFlow and triggers a
 * screen from the page's JavaScript bridge or an app-bar button. It then builds the started
 * activity from the intent the launcher recorded and checks the URL loaded into its web view.
 * Bridge methods are called directly from Java, and idle() flushes posted main-looper work. The
 * javascript: calls each screen loads back into its web view are read as the shadow's last loaded
 * URL.
 */
package kr.co.tordetor.hellolms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.co.tordetor.hellolms.customView.ClassChatJavascriptInterface;
import kr.co.tordetor.hellolms.customView.MainJavascriptInterface;
import kr.co.tordetor.hellolms.customView.TALPJavascriptInterface;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceAddActivity;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceImageViewActivity;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceUpdateActivity;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceViewActivity;
import kr.co.tordetor.hellolms.mainView.ClassChat.ClassChatViewActivity;
import kr.co.tordetor.hellolms.mainView.Etc.TALPViewActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;
import kr.co.tordetor.hellolms.mainView.setting.NotificationSettingActivity;

public class OtherScreensTest extends HostTest {

    /**
     * Casts the currently shown tab fragment to the interface through which the helpers below
     * reach its web view.
     */
    private static FragmentWebViewInterface tab(MainActivity main) {
        return (FragmentWebViewInterface) LoginFlow.currentTab(main);
    }

    private static MainJavascriptInterface page(MainActivity main) {
        // Fetches the MainJavascriptInterface registered on the current tab's web view, so tests
        // can call the page's bridge methods as the page would.
        return LoginFlow.bridge(tab(main).getWebView(), MainJavascriptInterface.class);
    }

    /**
     * Takes the intent that main started for result for the given class, and builds that activity
     * from it fully set up. The test therefore sees the screen the real launch would create.
     */
    private static <T extends Activity> T open(MainActivity main, Class<T> type) {
        return Robolectric.buildActivity(type, LoginFlow.nextStartedForResult(main, type)).setup().get();
    }

    /**
     * This is the last URL passed to loadUrl. It includes javascript: calls, which is how the
     * tests observe what a screen asked its page to run.
     */
    private static String url(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void absenceFormsOpenTheirRecordAndReturnToTheList() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", "st2024001", "pass1234");
        // Menu button 3 selects the tab whose app-bar right button opens the absence add form.
        LoginFlow.menuButton(main, 3).performClick();
        // Idling lets the tab switch finish before the test looks up the tab's view.
        idle();
        ((View) LoginFlow.currentTab(main).getView().findViewById(R.id.appBarRightBtn)).performClick(); // "+"
        ApprovedAbsenceAddActivity add = open(main, ApprovedAbsenceAddActivity.class);
        assertEquals("http://lms.hanbit.example/ilos/app/st/absence_insert_form.acl", url(add.getWebView()));
        add.findViewById(R.id.appBarLeftBtn).performClick();
        // The left app-bar button leaves the add form with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());

        page(main).showAbsenceViewPop("5001");
        // The controller is kept so that a new intent can be delivered to this same view activity
        // later.
        ActivityController<ApprovedAbsenceViewActivity> viewScreen = Robolectric.buildActivity(ApprovedAbsenceViewActivity.class,
                LoginFlow.nextStartedForResult(main, ApprovedAbsenceViewActivity.class)).setup();
        ApprovedAbsenceViewActivity view = viewScreen.get();
        assertTrue(url(view.getWebView()).contains("/ilos/app/st/absence_view_form.acl") && url(view.getWebView()).contains("5001"));
        assertEquals(main.getString(R.string.approved_absence_view), ((TextView) view.findViewById(R.id.appBarTitle)).getText().toString());
        // No new activity is built here. The URL check shows that the open view reloads its page
        // for the seq in the new intent.
        viewScreen.newIntent(new Intent().putExtra("seq", "5002")); // another record for the open view
        assertTrue(url(view.getWebView()).contains("5002"));
        MainJavascriptInterface viewPage = LoginFlow.bridge(view.getWebView(), MainJavascriptInterface.class);
        viewPage.viewEtcPage("talp"); // the etc page from a page outside the main screen
        // Both viewEtcPage and openExtPop on this screen's bridge start the etc page for result,
        // carrying the alias as an extra.
        assertEquals("talp", LoginFlow.nextStartedForResult(view, TALPViewActivity.class).getStringExtra("alias"));
        viewPage.openExtPop("talp");
        assertEquals("talp", LoginFlow.nextStartedForResult(view, TALPViewActivity.class).getStringExtra("alias"));

        page(main).showAbsenceImageViewPop("5001");
        ApprovedAbsenceImageViewActivity image = open(main, ApprovedAbsenceImageViewActivity.class);
        assertTrue(url(image.getWebView()).contains("5001"));

        page(main).showAbsenceUpdateForm("5001");
        ApprovedAbsenceUpdateActivity update = open(main, ApprovedAbsenceUpdateActivity.class);
        assertTrue(url(update.getWebView()).contains("/ilos/app/st/absence_update_form.acl") && url(update.getWebView()).contains("5001"));

        // the form's page is done: back to the list, which reloads
        LoginFlow.mainController.pause();
        // The page's done call finishes the update form with RESULT_OK.
        LoginFlow.bridge(update.getWebView(), MainJavascriptInterface.class).goBackAbsenceListForm(0);
        assertTrue(update.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // The count is taken while main is paused. Exactly one more reload after resume shows that
        // the list reloads when main resumes.
        int reloads = shadowOf(tab(main).getWebView()).getReloadInvocations();
        LoginFlow.mainController.resume();
        assertEquals(reloads + 1, shadowOf(tab(main).getWebView()).getReloadInvocations());
    }

    @Test
    public void classChatSendsMessagesAndFollowsThePage() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", "st2024001", "pass1234");
        page(main).openClassChat("KJ01", "st");
        Intent intent = LoginFlow.nextStartedForResult(main, ClassChatViewActivity.class);
        // The chat is told it was opened from the main screen, and that decides which side the
        // close button sits on.
        assertEquals("main", intent.getStringExtra("from"));
        ActivityController<ClassChatViewActivity> controller = Robolectric.buildActivity(ClassChatViewActivity.class, intent).setup();
        ClassChatViewActivity chat = controller.get();
        WebView webView = chat.getWebView();
        // The chat list URL carries the class key and auth division passed to openClassChat.
        assertTrue(url(webView).contains("/ilos/app/st/chatting_list_form.acl") && url(webView).contains("KJ01"));
        ConstraintLayout.LayoutParams close = (ConstraintLayout.LayoutParams) chat.findViewById(R.id.appBarLeftBtn).getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, close.endToEnd); // opened from main: the buttons swap sides

        ClassChatJavascriptInterface bridge = LoginFlow.bridge(webView, ClassChatJavascriptInterface.class);
        // Connecting shows the input box once posted UI work runs. Disconnecting below swaps it
        // for the failure status.
        bridge.connectChatServer();
        idle();
        EditText input = chat.findViewById(R.id.classchat_chat_input);
        assertTrue(input.isShown());
        // The Java literal holds it's a \ test, with one apostrophe and one backslash, so the
        // escaping into a single-quoted script argument can be checked.
        input.setText("it's a \\ test");
        // Releasing Enter in the input sends the message just like the send button.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        // Each apostrophe becomes \' and each backslash becomes \\, so it's a \ test is sent as
        // 'it\'s a \\ test'. After sending, the input is cleared.
        assertEquals("javascript:chatSendMessage('it\\'s a \\\\ test');", url(webView));
        assertEquals("", input.getText().toString());
        input.setText("Hi Kim");
        chat.findViewById(R.id.classchat_chat_send_btn).performClick();
        idle();
        assertEquals("javascript:chatSendMessage('Hi Kim');", url(webView));

        bridge.disconnectChatServer();
        idle();
        assertTrue(chat.findViewById(R.id.classchat_chat_status_connect_fail).isShown());
        assertFalse(input.isShown());

        // The right button's label and action follow the page's view mode. In the previous view it
        // shows today and calls showCurrentView. In search it shows close and calls
        // closeSearchView. In the current view it shows history and calls selectPrevChat.
        TextView right = chat.findViewById(R.id.appBarRightBtn);
        bridge.showPrevView();
        idle();
        assertEquals(chat.getString(R.string.classchat_today), right.getText().toString());
        // The input box is gone while earlier chat is shown and visible again in the current view.
        assertEquals(View.GONE, chat.findViewById(R.id.classchat_chat_input_box).getVisibility());
        right.performClick();
        idle();
        assertEquals("javascript:showCurrentView();", url(webView));
        bridge.showSearchView();
        idle();
        assertEquals(chat.getString(R.string.classchat_close), right.getText().toString());
        right.performClick();
        idle();
        assertEquals("javascript:closeSearchView();", url(webView));
        bridge.showCurrentView();
        idle();
        assertEquals(chat.getString(R.string.classchat_history), right.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.classchat_chat_input_box).getVisibility());
        right.performClick();
        idle();
        assertEquals("javascript:selectPrevChat();", url(webView));

        bridge.setNavTitle("자료구조 01반");
        idle();
        assertEquals("자료구조 01반", ((TextView) chat.findViewById(R.id.appBarTitle)).getText().toString());

        // Pausing tells the page to close the chat. Resuming reopens it, and the one-second idle
        // gives the open call time to run.
        controller.pause();
        idle();
        assertEquals("javascript:classChatClose();", url(webView));
        controller.resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("javascript:classChatOpen();", url(webView));

        // A new intent with another class key reloads the same web view with that class's chat
        // list.
        controller.newIntent(new Intent().putExtra("kjkey", "KJ02").putExtra("authDiv", "st")); // another class's chat
        assertTrue(url(webView).contains("/ilos/app/st/chatting_list_form.acl") && url(webView).contains("KJ02"));

        chat.findViewById(R.id.appBarLeftBtn).performClick();
        assertTrue(chat.isFinishing());
        // The chat's result code goes to the current tab under request code 11. The tab answers by
        // telling its page to close the chat popup.
        LoginFlow.currentTab(main).onActivityResult(11, shadowOf(chat).getResultCode(), null); // tab 0 opened it
        idle();
        assertEquals("javascript:classChatClosePop();", url(tab(main).getWebView()));
    }

    @Test
    public void etcPageOpensTalpOrRejectsTheAlias() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", "st2024001", "pass1234");
        page(main).viewEtcPage("talp");
        TALPViewActivity talp = open(main, TALPViewActivity.class);
        // The etc page starts at the SSO login URL with the alias as a query parameter.
        assertEquals("http://lms.hanbit.example/ilos/sso/imax_sso_login.acl?alias=talp", url(talp.getWebView()));
        // The two college hosts stay in the web view, because the method returns false for them.
        // The outside URL returns true and is handed to a started activity as its data.
        assertFalse(talp.getMainWebViewClient().shouldOverrideUrlLoading(talp.getWebView(), "http://talp.hanbit.example/app/main.acl"));
        assertFalse(talp.getMainWebViewClient().shouldOverrideUrlLoading(talp.getWebView(), "http://lms.hanbit.example/ilos/m/main/course.acl"));
        assertTrue(talp.getMainWebViewClient().shouldOverrideUrlLoading(talp.getWebView(), "https://www.example.org/page"));
        assertEquals("https://www.example.org/page", shadowOf(talp).getNextStartedActivityForResult().intent.getDataString()); // outside

        // Back goes back in the web view while it can. Once it cannot, the activity finishes.
        shadowOf(talp.getWebView()).setCanGoBack(true);
        talp.onBackPressed();
        assertEquals(1, shadowOf(talp.getWebView()).getGoBackInvocations());
        shadowOf(talp.getWebView()).setCanGoBack(false);
        talp.onBackPressed();
        assertTrue(talp.isFinishing());

        page(main).openExtPop("talp");
        TALPViewActivity ext = open(main, TALPViewActivity.class);
        // The page has three ways to end the etc screen: closeEtcView, nosession and logoutApp.
        // Each one finishes the activity, and logout also starts the login screen with the logout
        // command.
        LoginFlow.bridge(ext.getWebView(), TALPJavascriptInterface.class).closeEtcView();
        assertTrue(ext.isFinishing());
        page(main).openExtPop("talp");
        TALPViewActivity expired = open(main, TALPViewActivity.class);
        LoginFlow.bridge(expired.getWebView(), TALPJavascriptInterface.class).nosession("세션이 종료되었습니다.");
        assertTrue(expired.isFinishing());
        page(main).openExtPop("talp");
        TALPViewActivity out = open(main, TALPViewActivity.class);
        LoginFlow.bridge(out.getWebView(), TALPJavascriptInterface.class).logoutApp();
        assertTrue(out.isFinishing());
        assertEquals("logout", LoginFlow.nextStarted(out, LoginActivity.class).getStringExtra("command"));

        // An empty alias, the literal text undefined and an unknown alias all give the same toast
        // and start nothing.
        for (String alias : new String[]{"", "undefined", "cs"}) {
            // The toast is reset on each pass, so the check reads the toast from this alias.
            ShadowToast.reset();
            page(main).viewEtcPage(alias);
            assertEquals("유효하지 않은 구분값입니다.", ShadowToast.getTextOfLatestToast());
            assertNull(LoginFlow.nextStartedForResult(main, TALPViewActivity.class));
        }
    }

    @Test
    public void notificationSettingsShowTheSwitchAndOpenAppDetails() throws Exception {
        MainActivity main = LoginFlow.logIn("한빛대학교", "st2024001", "pass1234");
        // Menu button 1 selects the tab whose right button starts the notification settings
        // screen, started plainly rather than for result.
        LoginFlow.menuButton(main, 1).performClick();
        idle();
        ((View) LoginFlow.currentTab(main).getView().findViewById(R.id.appBarRightBtn)).performClick();
        Intent intent = LoginFlow.nextStarted(main, NotificationSettingActivity.class);
        NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();
        ImageView status = settings.findViewById(R.id.iv_push_notification_status);
        // With notifications enabled, the status image has this color as its background.
        assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) status.getBackground()).getColor());

        shadowOf((android.app.NotificationManager) settings.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // A second activity is built after notifications are turned off, because the status color
        // is read when the screen is set up.
        NotificationSettingActivity off = Robolectric.buildActivity(NotificationSettingActivity.class, intent).setup().get();
        ImageView offStatus = off.findViewById(R.id.iv_push_notification_status);
        assertEquals(settings.getColor(R.color.uiMenuDefaultGray), ((ColorDrawable) offStatus.getBackground()).getColor());

        // Tapping the status opens the system app details screen for this package, where
        // notifications can be changed.
        offStatus.performClick();
        Intent details = shadowOf(off).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:kr.co.tordetor.hellolms", details.getDataString());

        off.findViewById(R.id.appBarLeftBtn).performClick();
        assertTrue(off.isFinishing());
    }
}
