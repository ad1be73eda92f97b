/*
 * Handles FCM events for the app. On creation it starts LmsSyncService with request code 5. For
 * each incoming message it merges the data payload and the message's own intent extras into one
 * intent and reads command, seq, title and body from it. It lets the notification payload override
 * title and body, picks a target activity by command, and passes the result to
 * MainActivity.sendNotification. New tokens are saved under the same preference key that the reset
 * service writes.
 */
package kr.co.tordetor.hellolms.fcm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.co.tordetor.hellolms.LMSRequest.LmsSyncService;
import kr.co.tordetor.hellolms.LoginActivity;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.SecondaryAuthViewActivity;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.mainView.SecondaryAuth.SecondaryAuthSubmitActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static String logTag = "MyFirebaseMessagingService";

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            // Runs each time the service is created. Failures are only logged, so service creation
            // still completes.
            Intent serviceLms = new Intent(getApplicationContext(), LmsSyncService.class);
            serviceLms.putExtra("requestCode", 5);
            serviceLms.putExtra("name", logTag);
            startService(serviceLms);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        // Default target. CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity instead of
        // stacking a new one.
        Intent piDataIntent = new Intent(getApplicationContext(), LoginActivity.class);

        piDataIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (data != null) {
            for (String dataKey : data.keySet()) {
                piDataIntent.putExtra(dataKey, data.get(dataKey));
            }
        }

        if (remoteMessage != null) {
            // These extras are added after the data entries, so any key present in both ends up
            // with the value from this intent.
            Intent messageIntent = remoteMessage.toIntent();
            if (messageIntent != null) {
                piDataIntent.putExtras(messageIntent.getExtras());
            }
        }

        String command, title, body, seq;

        command = piDataIntent.getStringExtra("command");
        seq = piDataIntent.getStringExtra("seq");
        title = piDataIntent.getStringExtra("title");
        body = piDataIntent.getStringExtra("body");

        Log.i(logTag, "before >>> " + command + " // " + seq + " // " + title + " // " + body);

        // When a notification payload exists, its title and body replace the values read from the
        // extras.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        Log.i(logTag, "after >>> " + command + " // " + seq + " // " + title + " // " + body);

        // String.valueOf turns a missing command into the text "null", which matches no case. Such
        // a message falls through to the LoginActivity branch without a null check.
        if ("app_device_auth".equals(String.valueOf(command)) || "app_secondary_auth".equals(String.valueOf(command))) {

            // Device and secondary auth commands open the view screen with all gathered extras
            // plus call_by_foreground "Y". NEW_TASK with CLEAR_TASK starts it as the only activity
            // in its task.
            Intent piDataIntentNew = new Intent(getApplicationContext(), SecondaryAuthViewActivity.class);
            piDataIntentNew.putExtras(piDataIntent);
            piDataIntentNew.putExtra("call_by_foreground", "Y");

            piDataIntentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            MainActivity.sendNotification(getApplicationContext(), body, title, piDataIntentNew);

        } else if ("app_device_auth2".equals(String.valueOf(command)) || "app_secondary_auth2".equals(String.valueOf(command)) || "app_alternate_login_auth2".equals(String.valueOf(command))) {


            // The "2" variants, including alternate login, open the submit screen instead, with
            // the same extras and flags.
            Intent piDataIntentNew = new Intent(getApplicationContext(), SecondaryAuthSubmitActivity.class);
            piDataIntentNew.putExtras(piDataIntent);
            piDataIntentNew.putExtra("call_by_foreground", "Y");

            piDataIntentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            MainActivity.sendNotification(getApplicationContext(), body, title, piDataIntentNew);

        } else {

            MainActivity.sendNotification(getApplicationContext(), body, title, piDataIntent);
        }

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        SharedPreferences sp = SharedPreferenceManager.getSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SharedPreferenceManager.SHAERED_KEY_FCM_TOKEN, s);
        // Stores the token synchronously under the key the reset service also writes, so both
        // paths keep one shared token value.
        editor.commit();

        sp = SharedPreferenceManager.getSharedPreferences(getApplicationContext());

        sendRegistrationToServer(s);
    }

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onMessageSent(String msgId) {
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void sendRegistrationToServer(String token) {

    }
}
