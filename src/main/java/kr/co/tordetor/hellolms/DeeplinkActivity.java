/*
 * Deep-link entry activity that logs the incoming intent's extras, or that the intent is null,
 * then starts LoginActivity and finishes itself.
 */
package kr.co.tordetor.hellolms;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class DeeplinkActivity extends AppCompatActivity {
    private String logTag = "DeeplinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplink);

        Intent intent = getIntent();
        if(intent != null) {
            if(intent.getExtras() != null) Log.i(logTag, "deeplink >>> " + intent.getExtras().toString());
        }else{
            Log.i(logTag, "deeplink >>> intent is null");
        }

        // The new intent carries none of the incoming extras or data, and finish() closes this
        // activity so Back does not return to it.
        Intent iActivity = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(iActivity);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
