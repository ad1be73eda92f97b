/*
 * Shows the activity_login_server_list layout when created, and nothing else happens in this
 * activity.
 */
package kr.co.tordetor.hellolms.loginView;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.tordetor.hellolms.R;

public class LoginServerListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_server_list);

    }
}
