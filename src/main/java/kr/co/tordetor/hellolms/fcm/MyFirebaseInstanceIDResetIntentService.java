/*
 * Deletes the current FCM token and then requests a new one. It saves the new token in shared
 * preferences and reports the outcome to an optional ResultReceiver: code 1 with an empty message
 * on success, or -1 with an error message if either step fails. The new token is requested only
 * after the deletion succeeds. onHandleIntent returns as soon as the first listener is registered.
 * Listeners registered without an executor run on the main thread after that.
 */
package kr.co.tordetor.hellolms.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import kr.co.tordetor.hellolms.SharedPreferenceManager;

public class MyFirebaseInstanceIDResetIntentService extends IntentService {

    /**
     * Static because the constructor passes it to super(), and instance fields cannot be read
     * before the superclass constructor runs.
     */
    private static String logTag = "MyFirebaseResetService";

    public MyFirebaseInstanceIDResetIntentService() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Optional: when the starting intent has no "receiver" extra, results are only logged.
        final ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");

        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i(logTag, "resetFirebaseInstanceID 리셋쪽 deleteToken addOnCompleteListener");
                // If the deletion fails, no new token is requested, and the receiver gets -1.
                if (!task.isSuccessful()) {
                    String message = "FirebaseToken reset getToken failed >>> " + task.getException();
                    Log.i(logTag, "resetFirebaseInstanceID >>> false // " + task.getException());

                    if (receiver != null) {
                        Bundle b = new Bundle();
                        b.putString("message", message);
                        receiver.send(-1, b);
                    }

                } else {

                    // Runs only after a successful deletion, so the token returned here is a newly
                    // issued one.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            Log.i(logTag, "resetFirebaseInstanceID 리셋쪽 getToken addOnCompleteListener");
                            if (!task.isSuccessful()) {
                                String message = "FirebaseToken reset getToken failed >>> " + task.getException();
                                Log.i(logTag, "resetFirebaseInstanceID >>> false // " + task.getException());

                                if (receiver != null) {
                                    Bundle b = new Bundle();
                                    b.putString("message", message);
                                    receiver.send(-1, b);
                                }
                            } else {
                                // Get new FCM token
                                String token = task.getResult();

                                // commit() writes synchronously, so the token is stored before the
                                // receiver is told of success. It uses the same key that
                                // MyFirebaseMessagingService.onNewToken writes.
                                SharedPreferences.Editor editor = SharedPreferenceManager.getSharedPreferences(getApplicationContext()).edit();
                                editor.putString(SharedPreferenceManager.SHAERED_KEY_FCM_TOKEN, token);
                                editor.commit();

                                Log.i(logTag, "resetFirebaseInstanceID >>> " + true);

                                if (receiver != null) {
                                    Bundle b = new Bundle();
                                    b.putString("message", "");
                                    receiver.send(1, b);
                                }
                            }
                        }
                    });
                }
            }
        });
    }
}
