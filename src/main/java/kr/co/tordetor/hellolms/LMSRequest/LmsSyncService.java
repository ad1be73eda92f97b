package kr.co.tordetor.hellolms.LMSRequest;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LmsSyncService extends Service {

    private static String logTag = "LmsSyncService";

    /**
     * Created in onCreate and returned by onBind; it is checked as alive before the callback is
     * used.
     */
    private IBinder lmsSyncServiceBinder;
    /**
     * Set only through registerCallback and null until a bound client registers; while it is null,
     * addBadgeCnt updates the badge through MainActivity instead.
     */
    private LmsSyncServiceCallback lmsSyncServiceCallback;
    private SharedPreferences sharedPreference;
    /**
     * Built in onCreate from the application context and stopped in onDestroy; syncBadgeCnt skips
     * the request when it is null.
     */
    private RequestQueue requestQueue;

    /**
     * Built once by initRequestListner and reused for every later sync request.
     */
    private Response.Listener<String> responseListner;
    private Response.ErrorListener responseErrorListener;

    /**
     * Seeded in onCreate from the stored counts, with 0 for any key never written.
     */
    int alarmCnt;
    int talkCnt;
    int absenceCnt;
    int todoCnt;


    /**
     * Implemented by the bound client to redraw its menu badges from the counts just committed to
     * preferences.
     */
    public interface LmsSyncServiceCallback {
        public void refreshMenuBadge();
    }

    /**
     * Local binder that hands the bound client this service instance, so the client can call
     * registerCallback and the public methods directly.
     */
    public class LmsSyncServiceBinder extends Binder{
        public LmsSyncService getService(){
            return LmsSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.lmsSyncServiceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent == null){
            return Service.START_STICKY;
        }else {
            processCommand(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // Preferences are loaded first because every later step reads or writes through
        // sharedPreference.
        sharedPreference = SharedPreferenceManager.getSharedPreferences(getApplicationContext());
        this.lmsSyncServiceBinder = new LmsSyncServiceBinder();

        alarmCnt = sharedPreference.getInt(SharedPreferenceManager.SHAERED_KEY_ALARM_CNT, 0);
        talkCnt = sharedPreference.getInt(SharedPreferenceManager.SHAERED_KEY_TALK_CNT, 0);
        absenceCnt = sharedPreference.getInt(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_CNT, 0);
        todoCnt = sharedPreference.getInt(SharedPreferenceManager.SHAERED_KEY_TODO_CNT, 0);

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops the queue's dispatcher threads before the service goes away.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Posts to the alarm-sync URL, choosing https or http from AppManager. Volley handles the
     * result asynchronously in responseListner, so this returns before any stored count changes.
     */
    public void syncBadgeCnt(){

        // The listeners must exist before the request is built, because the request captures them.
        initRequestListner();

        String syncUrl = LMSRequestUtil.getLmsAlarmSyncUrl(AppManager.get().isHttps());
        if(requestQueue != null){
            StringRequest req = new StringRequest(Request.Method.POST, syncUrl,
                    responseListner, responseErrorListener){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // An empty map means the POST carries no form fields.
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };
            // Caching is off so each sync reaches the server rather than reusing a stored
            // response.
            req.setShouldCache(false);
            requestQueue.add(req);
        }

    }

    private void processCommand(Intent intent){

        String command = intent.getStringExtra("command");
        // Only requestCode chooses the action; a missing extra reads as 0, matches neither branch,
        // and the intent is ignored.
        int cmdCode = intent.getIntExtra("requestCode" , 0);
        String name = intent.getStringExtra("name");

        // 3: sync badge counts with the server, 5: increase the badge count
        if(cmdCode == 3){
            syncBadgeCnt();
        }else if(cmdCode == 5){
            addBadgeCnt();
        }

    }

    private void initRequestListner(){

        // The null checks mean repeated syncs share one listener pair.
        if(responseListner == null){
            responseListner = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    processRequestResult(response);
                }
            };
        }

        if(responseErrorListener == null){
            responseErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Falls back to 500 when the error has no network response, as with timeouts
                    // or lost connections.
                    int statusCode = 500;
                    if(error.networkResponse != null){
                        statusCode = error.networkResponse.statusCode;
                    }

                    // Timeouts and missing connections log the timeout message, and any other
                    // failure logs the general network message; either way the stored counts stay
                    // as they were.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        String errMsg = getString(R.string.error_network_timeout);
                        Log.i(logTag, errMsg);
                        Log.e(logTag, getString(R.string.error_network_timeout));
                    }else {
                        Log.i(logTag, getString(R.string.error_network));
                        Log.e(logTag, getString(R.string.error_network));
                    }
                }
            };
        }
    }

    private void processRequestResult(String reqResult){
        if(reqResult == null){ return ; }

        try{

            JSONObject lmsRequestResult = new JSONObject(reqResult);
            if(!lmsRequestResult.getBoolean("isError")){
                int noticeCnt = 0;
                int talkCnt = 0;
                int absenceCnt = 0;
                int todoCnt = 0;
                if(lmsRequestResult.has("noticeCnt")){
                    noticeCnt = lmsRequestResult.getInt("noticeCnt");
                }if(lmsRequestResult.has("talkCnt")){
                    talkCnt = lmsRequestResult.getInt("talkCnt");
                }if(lmsRequestResult.has("absenceCnt")){
                    absenceCnt = lmsRequestResult.getInt("absenceCnt");
                }if(lmsRequestResult.has("todoCnt")){
                    todoCnt = lmsRequestResult.getInt("todoCnt");
                }

                SharedPreferences.Editor editor = sharedPreference.edit();
                // A successful sync resets the locally incremented badge count, so later
                // addBadgeCnt calls count up from 0.
                editor.putInt(SharedPreferenceManager.SHAERED_KEY_BADGE_CNT, 0);
                editor.putInt(SharedPreferenceManager.SHAERED_KEY_ALARM_CNT, noticeCnt);
                editor.putInt(SharedPreferenceManager.SHAERED_KEY_TALK_CNT, talkCnt);
                editor.putInt(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_CNT, absenceCnt);
                editor.putInt(SharedPreferenceManager.SHAERED_KEY_TODO_CNT, todoCnt);
                // commit writes synchronously, so the callback below reads the new values.
                editor.commit();

                if(lmsSyncServiceBinder != null && lmsSyncServiceBinder.isBinderAlive()){
                    if(lmsSyncServiceCallback != null) {
                        lmsSyncServiceCallback.refreshMenuBadge();
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.toString());
        }
    }


    /**
     * Reads, increments and commits the stored badge count, so a stored 4 becomes 5. With no
     * registered callback, the new total is passed to MainActivity.updateBadge; with one, nothing
     * more happens here.
     */
    public void addBadgeCnt(){

        int currentBadgeCnt = sharedPreference.getInt(SharedPreferenceManager.SHAERED_KEY_BADGE_CNT, 0);
        currentBadgeCnt += 1;

        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putInt(SharedPreferenceManager.SHAERED_KEY_BADGE_CNT, currentBadgeCnt);
        editor.commit();

        boolean isBinderAlive = false;
        if(lmsSyncServiceBinder != null && lmsSyncServiceBinder.isBinderAlive()){
            if(lmsSyncServiceCallback != null) { isBinderAlive = true; }
        }
        if(!isBinderAlive){
            MainActivity.updateBadge(getApplicationContext(), currentBadgeCnt);
        }

    }



    /**
     * Replaces any earlier callback; passing null makes addBadgeCnt update through MainActivity
     * again.
     */
    public void registerCallback(LmsSyncServiceCallback lmsSyncServiceCallback){
        this.lmsSyncServiceCallback = lmsSyncServiceCallback;
    }



}
