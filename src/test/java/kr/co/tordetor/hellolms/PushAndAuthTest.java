/*
 * Covers push handling and second-factor authentication. deliver() runs the app's Firebase
 * messaging service on a built RemoteMessage, reads the one notification it posts, and returns the
 * intent behind a tap on it, so tests can map each command to the screen it opens. Later tests
 * build the second-factor view and submit activities straight from intents and drive the submit
 * page through its JavaScript bridge, using the device package's keystore provider and fingerprint
 * sensor. They check loaded URLs, result codes and signed values. The login tests use LoginFlow
 * and the base class's server to check token upload and the hand-off from login to the submit
 * form.
 */
package kr.co.tordetor.hellolms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.AndroidKeyStoreProvider;
import device.FingerprintSensor;
import kr.co.tordetor.hellolms.LMSRequest.LmsSyncService;
import kr.co.tordetor.hellolms.customView.SecondaryAuthSubmitJavascriptInterface;
import kr.co.tordetor.hellolms.fcm.MyFirebaseInstanceIDResetIntentService;
import kr.co.tordetor.hellolms.fcm.MyFirebaseMessagingService;
import kr.co.tordetor.hellolms.loginView.LoginWebViewActivity;
import kr.co.tordetor.hellolms.mainView.SecondaryAuth.SecondaryAuthSubmitActivity;
import kr.co.tordetor.hellolms.util.EtcUtils;

public class PushAndAuthTest extends HostTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The platform delivers a push to the app's messaging service; returns the tap's intent. */
    private static Intent deliver(RemoteMessage message) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes get(0) below the notification from this delivery alone.
        manager.cancelAll();
        // setupService runs the service's onCreate before the message is handed over.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.default_notification_channel_id), posted.getChannelId());
        // The PendingIntent is unwrapped to the intent it would fire, so callers can read its
        // target class and extras.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    /**
     * Builds a data-only message whose seq is always 7. A null argument leaves its key out, so
     * missing fields can be tested.
     */
    private static RemoteMessage push(String command, String title, String body) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("seq", "7");
        if (command != null) builder.addData("command", command);
        if (title != null) builder.addData("title", title);
        if (body != null) builder.addData("body", body);
        return builder.build();
    }

    @Test
    public void pushBecomesANotificationThatOpensTheRightScreen() {
        // The app_connect command opens the login screen and passes the command on as an extra.
        // The notification's title and text come from the data keys.
        Intent tap = deliver(push("app_connect", "새 공지", "과제가 등록되었습니다."));
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("app_connect", tap.getStringExtra("command"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("새 공지", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("과제가 등록되었습니다.", posted.extras.getString(Notification.EXTRA_TEXT));

        // The app_secondary_auth command opens the second-factor view, and the
        // app_alternate_login_auth2 command opens the submit form.
        assertEquals(SecondaryAuthViewActivity.class.getName(),
                deliver(push("app_secondary_auth", "[123456] 인증번호", "본인 확인")).getComponent().getClassName());
        assertEquals(SecondaryAuthSubmitActivity.class.getName(),
                deliver(push("app_alternate_login_auth2", "인증 요청", "승인해 주세요")).getComponent().getClassName());

        // creating the service bumps the app's badge through LmsSyncService (request code 5)
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The sync service must be the first service the messaging service started, sent with
        // request code 5.
        assertEquals(LmsSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(5, sync.getIntExtra("requestCode", 0));
        LmsSyncService service = Robolectric.setupService(LmsSyncService.class);
        // Running the start command with flags 0 and start id 1 stores a badge count of 1. It also
        // broadcasts the badge update, and reduce keeps the last matching broadcast.
        service.onStartCommand(sync, 0, 1);
        assertEquals(1, SharedPreferenceManager.getSharedPreferences(app()).getInt(SharedPreferenceManager.SHAERED_KEY_BADGE_CNT, 0));
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(1, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void notificationPartGivesTitleAndBody() {
        // The gcm.n keys carry a notification payload inside the message. There are no title or
        // body data keys, so the posted title and text must come from that payload.
        RemoteMessage message = new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("command", "app_message").addData("seq", "901")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "쪽지").addData("gcm.n.body", "새 쪽지가 도착했습니다.").build();
        deliver(message);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("쪽지", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 쪽지가 도착했습니다.", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsPostedAtTheNextLogin() throws Exception {
        grantPermissions();
        LoginActivity login = LoginFlow.launch();
        // The token arrives before any login. The check below shows it is stored and later sent,
        // ending up as the server user's lastToken.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-from-the-platform");
        LoginWebViewActivity page = LoginFlow.openCollegePage(login, "한빛대학교");
        LoginFlow.submitLoginPage(page, "st2024001", "pass1234");
        LoginFlow.returnResult(login, page);
        // Waits until the login screen has started main, by which time the login request holding
        // the token has run.
        idleUntil(() -> LoginFlow.startedMain(login));
        assertEquals("token-from-the-platform", lms.user("hanbit", "st2024001").getString("lastToken"));
    }

    @Test
    public void resetAuthReportsTheFailedDeleteAndShowsTheDialogAgain() throws Exception {
        grantPermissions();
        LoginActivity first = LoginFlow.launch();
        // Stores server info and an auth key, so the launch after the restart takes the
        // stored-auth path.
        SharedPreferenceManager.setServerInfo(first, kr.co.tordetor.hellolms.db.DBHelper.getInstance(first).getServerInfo("hanbit"));
        SharedPreferenceManager.getSharedPreferences(first).edit().putString(SharedPreferenceManager.SHAERED_KEY_AUTH_KEY, "k").commit();
        restartProcess();
        // The server is stopped before the relaunch. That launch then shows a dialog, and its
        // neutral button starts the reset.
        lms.stop();
        LoginActivity login = LoginFlow.launch();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LoginFlow.tapDialogButton(DialogInterface.BUTTON_NEUTRAL); // reset auth

        Intent reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyFirebaseInstanceIDResetIntentService.class.getName(), reset.getComponent().getClassName());
        // handleIntent runs the reset service's work at once on the test thread. It fails with a
        // toast, and the login dialog stays up with the login screen still open.
        Robolectric.buildIntentService(MyFirebaseInstanceIDResetIntentService.class, reset).create().handleIntent();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("FirebaseToken reset getToken failed"));
        assertTrue(dialog.isShowing());
        assertFalse(login.isFinishing());
    }

    /**
     * Builds a second-factor view intent whose seq is always 7. A null argument leaves its extra
     * out, and foreground adds call_by_foreground Y.
     */
    private static Intent secondAuthView(String command, String title, String body, boolean foreground) {
        Intent intent = new Intent(app(), SecondaryAuthViewActivity.class).putExtra("seq", "7");
        if (command != null) intent.putExtra("command", command);
        if (title != null) intent.putExtra("title", title);
        if (body != null) intent.putExtra("body", body);
        if (foreground) intent.putExtra("call_by_foreground", "Y");
        return intent;
    }

    @Test
    public void secondFactorViewShowsTheCodeOrTheMessage() {
        SecondaryAuthViewActivity code = Robolectric.buildActivity(SecondaryAuthViewActivity.class,
                deliver(push("app_secondary_auth", "[123456] 인증번호 안내", "본인 확인"))).setup().get();
        // The code is taken from the brackets at the start of the title, so [123456] followed by
        // text shows 123456.
        assertEquals("123456", ((TextView) code.findViewById(R.id.secondauth_authcode_value)).getText().toString());
        assertEquals(code.getString(R.string.secondary_auth), ((TextView) code.findViewById(R.id.secondauth_view_title)).getText().toString());
        code.findViewById(R.id.secondauth_btn_close_view).performClick(); // received in the foreground: close
        assertTrue(code.isFinishing());

        SecondaryAuthViewActivity plain = Robolectric.buildActivity(SecondaryAuthViewActivity.class,
                secondAuthView("app_device_auth", "새 기기 접속", "다른 기기에서 접속했습니다.", false)).setup().get();
        // A device-auth command shows the second content block with the push title and uses the
        // device-auth heading.
        assertEquals(View.VISIBLE, plain.findViewById(R.id.secondauth_content_inner_wrap2).getVisibility());
        assertEquals("새 기기 접속", ((TextView) plain.findViewById(R.id.secondauth_push_title)).getText().toString());
        assertEquals(plain.getString(R.string.device_auth), ((TextView) plain.findViewById(R.id.secondauth_view_title)).getText().toString());
        // Without the foreground flag, tapping the logo opens the login screen and finishes this
        // view.
        plain.findViewById(R.id.secondauth_splash_logo).performClick(); // opened later: back to the login screen
        assertNotNull(LoginFlow.nextStarted(plain, LoginActivity.class));
        assertTrue(plain.isFinishing());

        SecondaryAuthViewActivity missing = Robolectric.buildActivity(SecondaryAuthViewActivity.class,
                secondAuthView("app_secondary_auth", null, "본문", false)).setup().get();
        // A missing title, or no extras at all, sends the view straight to the login screen and
        // finishes it.
        assertNotNull(LoginFlow.nextStarted(missing, LoginActivity.class));
        assertTrue(missing.isFinishing());

        SecondaryAuthViewActivity bare = Robolectric.buildActivity(SecondaryAuthViewActivity.class,
                new Intent(app(), SecondaryAuthViewActivity.class)).setup().get(); // no extras at all
        assertNotNull(LoginFlow.nextStarted(bare, LoginActivity.class));
        assertTrue(bare.isFinishing());

        LoginActivity forwarding = Robolectric.buildActivity(LoginActivity.class,
                secondAuthView("app_secondary_auth", "[654321] 인증", "본문", false)).setup().get();
        // The login screen forwards a second-factor command to the view activity and finishes
        // itself.
        assertNotNull(LoginFlow.nextStarted(forwarding, SecondaryAuthViewActivity.class));
        assertTrue(forwarding.isFinishing());
    }

    /**
     * Logs in first, then opens the submit form with seq 88 for command app_secondary_auth2. It
     * adds the foreground flag when asked.
     */
    private SecondaryAuthSubmitActivity submitForm(boolean foreground) throws Exception {
        LoginFlow.logIn("한빛대학교", "st2024001", "pass1234");
        Intent intent = new Intent(app(), SecondaryAuthSubmitActivity.class).putExtra("command", "app_secondary_auth2").putExtra("seq", "88");
        if (foreground) intent.putExtra("call_by_foreground", "Y");
        return Robolectric.buildActivity(SecondaryAuthSubmitActivity.class, intent).setup().get();
    }

    @Test
    public void submitFormWithBiometricSignsTheRequest() throws Exception {
        // The keystore provider and an enrolled fingerprint are set up before the form is built.
        // The form's URL then reports biometrics as available.
        AndroidKeyStoreProvider.install();
        FingerprintSensor.enroll(app(), true);
        SecondaryAuthSubmitActivity form = submitForm(false);
        String url = shadowOf(form.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/ilos/app/secondauth/secondary_auth_submit_form.acl") && url.contains("AUTH_SEQ=88") && url.contains("BIOMETRIC_YN=Y"));

        LoginFlow.bridge(form.getWebView(), SecondaryAuthSubmitJavascriptInterface.class).startBiometricForSecondaryAuth();
        // The 200 ms idles let the biometric prompt start before the touch, and let its success
        // callback run after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FingerprintSensor.touch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Group 1 is the signature and group 2 a run of digits. The signature must be the HMAC of
        // the stored UUID over the digits followed by the seq, so digits 42 sign the message 4288.
        Matcher submitted = Pattern.compile("javascript:submitSecondaryAuth\\('(.+)', '(\\d+)'\\);")
                .matcher(shadowOf(form.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf(form.getWebView()).getLastLoadedUrl(), submitted.matches());
        String uuid = SharedPreferenceManager.getSharedPreferences(app()).getString(SharedPreferenceManager.SHAERED_KEY_UUID, "");
        assertEquals(EtcUtils.getHmacShaSignature(uuid, submitted.group(2) + "88", true), submitted.group(1));
        assertFalse(EtcUtils.getHmacShaSignature(uuid, "88", false).contains("\n")); // the plain encoding, unwrapped
        // A successful biometric submit stores the biometric-enabled flag as Y.
        assertEquals("Y", SharedPreferenceManager.getSharedPreferences(app()).getString(SharedPreferenceManager.SHAERED_KEY_BIOMETRIC_ENABLE_YN, ""));
    }

    @Test
    public void submitFormWithoutEnrolledBiometricOffersEnrolment() throws Exception {
        AndroidKeyStoreProvider.install();
        FingerprintSensor.enroll(app(), false);
        SecondaryAuthSubmitActivity form = submitForm(false);
        LoginFlow.bridge(form.getWebView(), SecondaryAuthSubmitJavascriptInterface.class).startBiometricForSecondaryAuth();
        // With no fingerprint enrolled, the form shows a framework AlertDialog rather than the
        // appcompat one. Its positive button opens the system's biometric enrolment.
        android.app.AlertDialog enrol = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(enrol.isShowing());
        enrol.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(form).getNextStartedActivity().getAction());
    }

    @Test
    public void submitFormWithoutSeqCancels() throws Exception {
        ActivityController<SecondaryAuthSubmitActivity> controller = Robolectric.buildActivity(SecondaryAuthSubmitActivity.class,
                new Intent(app(), SecondaryAuthSubmitActivity.class).putExtra("command", "app_secondary_auth2")).setup();
        SecondaryAuthSubmitActivity form = controller.get();
        // Without a seq, the form shows a toast and finishes with RESULT_CANCELED. Destroying it
        // afterwards still completes.
        assertEquals("접속 정보가 전달되지 않았습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        controller.destroy();
        assertTrue(form.isDestroyed());
    }

    @Test
    public void submitFormClosesWithItsResultAndOpensDeviceAuth() throws Exception {
        AndroidKeyStoreProvider.install();
        SecondaryAuthSubmitActivity form = submitForm(false);
        SecondaryAuthSubmitJavascriptInterface page = LoginFlow.bridge(form.getWebView(), SecondaryAuthSubmitJavascriptInterface.class);
        page.startDeviceAuthForm();
        Intent deviceAuth = LoginFlow.nextStartedForResult(form, LoginWebViewActivity.class);
        // The device-auth login page is started for result with request code 2 in its extras.
        assertEquals(2, deviceAuth.getIntExtra("requestCode", 0));

        page.closeSecondaryAuthSubmitForm(true);
        // Closing runs after a delay, hence the 600 ms idle. Without the foreground flag, the form
        // finishes with result code 1, which differs from RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(form.isFinishing());
        assertEquals(1, shadowOf(form).getResultCode());

        SecondaryAuthSubmitActivity pushed = Robolectric.buildActivity(SecondaryAuthSubmitActivity.class,
                new Intent(app(), SecondaryAuthSubmitActivity.class).putExtra("seq", "89").putExtra("call_by_foreground", "Y")).setup().get();
        LoginFlow.bridge(pushed.getWebView(), SecondaryAuthSubmitJavascriptInterface.class).closeSecondaryAuthSubmitForm(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Opened with the foreground flag, the same close returns RESULT_OK instead.
        assertEquals(Activity.RESULT_OK, shadowOf(pushed).getResultCode());

        SecondaryAuthSubmitActivity forDevice = Robolectric.buildActivity(SecondaryAuthSubmitActivity.class,
                new Intent(app(), SecondaryAuthSubmitActivity.class).putExtra("seq", "90").putExtra("requestCode", 2)).setup().get();
        // A form opened with request code 2 still loads the submit page for its own seq.
        assertTrue(shadowOf(forDevice.getWebView()).getLastLoadedUrl().contains("AUTH_SEQ=90"));
    }

    @Test
    public void loginGoesOnToMainAfterTheSubmitForm() throws Exception {
        grantPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("command", "app_secondary_auth2").putExtra("seq", "88")).setup().get();
        // Waits until the college list has items, so the college page can be picked from it.
        idleUntil(() -> ((androidx.recyclerview.widget.RecyclerView) login.findViewById(R.id.login_list_college)).getAdapter().getItemCount() > 0);
        LoginWebViewActivity page = LoginFlow.openCollegePage(login, "한빛대학교");
        LoginFlow.submitLoginPage(page, "st2024001", "pass1234");
        LoginFlow.returnResult(login, page);
        Intent[] form = new Intent[1];
        // The assignment inside the condition keeps the intent once the login screen starts the
        // submit form for result.
        idleUntil(() -> (form[0] = LoginFlow.nextStartedForResult(login, SecondaryAuthSubmitActivity.class)) != null);
        assertEquals("88", form[0].getStringExtra("seq"));
        // Result code 1 is the code the submit form returns when closed with true outside the
        // foreground. Receiving it lets the login go on to main.
        shadowOf(login).receiveResult(form[0], 1, null);
        assertTrue(LoginFlow.startedMain(login));
    }
}
