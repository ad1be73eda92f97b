/*
 * Shows a push message that asks for secondary or device authentication, built from the launching
 * intent's "command", "title" and "body" extras. onCreate and onResume render the screen the same
 * way: a bracketed number in the title becomes a large auth code, and otherwise the raw title and
 * body are shown. Only onCreate wires the logo and close buttons. When any of the three extras is
 * missing, empty or not a String, the activity opens LoginActivity with clear-top, new-task and
 * single-top flags and finishes. The three view fields are set in onCreate and reused by
 * onConfigurationChanged to restyle the layout for each orientation.
 */
package kr.co.tordetor.hellolms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecondaryAuthViewActivity extends AppCompatActivity {
    private static String logTag = "SecondAuthViewActivity";

    /**
     * Only a value whose String.valueOf form is exactly "Y" turns on the foreground button
     * handling; absence or any other value, such as "y" or Boolean true, takes the default path.
     */
    public static final String KEY_CALL_BY_FOREGROUND = "call_by_foreground";//FCM 정보(콜) - Activity가 active 상태일때 받은경우

    /**
     * Logo, title and auth code description views are looked up once in onCreate;
     * onConfigurationChanged dereferences them, so it relies on onCreate having run first.
     */
    private View mSplashLogo;
    private View mViewTitle;
    private View mAuthCodeDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are logged before super.onCreate and before the layout exists; String.valueOf
        // prints "null" when the intent has no extras.
        Log.i(logTag,"onCreate");
        Log.i(logTag,String.valueOf(getIntent().getExtras()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_auth_view);

        mSplashLogo = findViewById(R.id.secondauth_splash_logo);
        mViewTitle = findViewById(R.id.secondauth_view_title);
        mAuthCodeDesc = findViewById(R.id.secondauth_authcode_desc);

        Intent requestIntent = getIntent();
        if(null != requestIntent){
            Log.i(logTag,"!!! SecondaryAuthViewActivity requestIntent !!!");
            // Missing extras are replaced with an empty Bundle, so the lookups below return null,
            // which getBundleString turns into "".
            Bundle bundle = null != requestIntent.getExtras() ? requestIntent.getExtras() : new Bundle();
            String command = getBundleString(bundle.get("command"));
            String title = getBundleString(bundle.get("title"));
            String body = getBundleString(bundle.get("body"));

            Log.i(logTag,"command : "+command+"\r\ntitle : "+title+"\r\nbody : "+body);

            boolean isContentSet = false;

            // All three extras must be non-empty Strings; otherwise isContentSet stays false and
            // the login redirect at the end of this method runs.
            if(!"".equals(title) && !"".equals(body) && !"".equals(command)){
                LinearLayout wrap1 = findViewById(R.id.secondauth_content_inner_wrap1);
                LinearLayout wrap2 = findViewById(R.id.secondauth_content_inner_wrap2);

                //인증번호 정보 체크
                Pattern pat = Pattern.compile("\\[(([0-9]+))\\]");
                // The pattern finds the first run of digits in square brackets, so a title such as
                // "Login [483920] request" yields "483920". It has two nested capture groups
                // holding the same digits, so groupCount() is 2 whenever find() succeeds.
                Matcher mat = pat.matcher(title);
                if(mat.find() && mat.groupCount() > 1){
                    String authCode = mat.group(1);
                    ((TextView)findViewById(R.id.secondauth_authcode_value)).setText(authCode);
                    // wrap1 holds the auth code view and wrap2 the plain title and body view;
                    // exactly one of them is shown.
                    wrap1.setVisibility(View.VISIBLE);
                    wrap2.setVisibility(View.GONE);
                    isContentSet = true;
                }

                //인증번호 정보를 읽지 못한경우
                if(false==isContentSet){
                    // Fallback for titles without a bracketed number. This branch always sets
                    // isContentSet, so any message with all three extras is displayed one way or
                    // the other.
                    wrap1.setVisibility(View.GONE);
                    wrap2.setVisibility(View.VISIBLE);

                    //표시 설정
                    ((TextView)findViewById(R.id.secondauth_push_title)).setText(title);
                    ((TextView)findViewById(R.id.secondauth_push_body)).setText(body);

                    //버튼의 Margin 조정
                    LinearLayout wrap = (LinearLayout)findViewById(R.id.secondauth_btn_wrap);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wrap.getLayoutParams();
                    // setMargins takes pixels, so this 40 top margin is not scaled by screen
                    // density.
                    params.setMargins(0, 40, 0, 0);
                    wrap.setLayoutParams(params);

                    isContentSet = true;
                }


                // Always true here, because one of the two branches above has set it.
                if(isContentSet){
                    String viewTitle = getString(R.string.secondary_auth);
                    //command case
                    if("app_device_auth".equals(String.valueOf(command))){
                        viewTitle = getString(R.string.device_auth);
                    }

                    ((TextView)findViewById(R.id.secondauth_view_title)).setText(viewTitle);


                    /**
                     * 이미 실행중에 FCM을 받은경우에만 화면 종료를 지원함
                     */
                    boolean isCallFromForegroundFcm = false;
                    Object callForegroundObj = bundle.get(KEY_CALL_BY_FOREGROUND);//FCM 정보(콜) - Activity가 active 상태일때 받은경우
                    if(null != callForegroundObj && "Y".equals(String.valueOf(callForegroundObj))){
                        isCallFromForegroundFcm = true;
                    }

                    View logoBtn = findViewById(R.id.secondauth_splash_logo);
                    View closeBtn = findViewById(R.id.secondauth_btn_close_view);

                    // Captured so the anonymous listeners can finish this activity; inside them,
                    // this would refer to the listener.
                    final Activity currentActivity = this;

                    if(isCallFromForegroundFcm){
                        //명시적으로 이전 화면 종료를 지원
                        if(AppManager.get().isLoginLaunch()) {//이전에 로그인한 경우
                            // When AppManager reports an earlier login launch, the logo only
                            // finishes this screen and starts nothing.
                            logoBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    currentActivity.finish();
                                }
                            });
                        }//로그인창이 없는경우
                        else{
                            // Otherwise the logo opens LoginActivity with the same flags as the
                            // redirect below, then finishes this screen.
                            logoBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    loginIntent.setFlags( //이전에 떠 있는 모든 액티비티를 종료시킬때
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_SINGLE_TOP //이전에 떠있던 액티비티를 다시 추가하지 않음(onNewIntent 사용하여 처리)
                                    );
                                    startActivity(loginIntent);
                                    currentActivity.finish();
                                }
                            });
                        }


                        //닫기 버튼 추가
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            // In the foreground case close just finishes this activity.
                            @Override
                            public void onClick(View v) {
                                currentActivity.finish();
                            }
                        });
                    }
                    else{
                        //로그인 뷰를 다시 표시하도록 처리
                        logoBtn.setOnClickListener(new View.OnClickListener() {
                            // In the default case the logo always opens LoginActivity, whatever
                            // AppManager reports about login.
                            @Override
                            public void onClick(View v) {
                                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                loginIntent.setFlags( //이전에 떠 있는 모든 액티비티를 종료시킬때
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP //이전에 떠있던 액티비티를 다시 추가하지 않음(onNewIntent 사용하여 처리)
                                );
                                startActivity(loginIntent);
                                currentActivity.finish();
                            }
                        });

                        //닫기 버튼은 뒤로가기로 처리
                        closeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Close is routed through onBackPressed, so any back-key handling
                                // this activity has also applies to the close button.
                                onBackPressed();
                            }
                        });
                    }

                }


            }



            /**********************************************************
             * debug process(intento data display)
             **********************************************************/
            String keyData = "";
            // Writes every extra as a "key : value" line into R.id.textView, including the
            // foreground flag and extras not read above. This runs whether or not the content was
            // valid.
            for(String key : bundle.keySet()){
                keyData += key + " : " + bundle.get(key);
                keyData += "\r\n";
            }
            ((TextView)findViewById(R.id.textView)).setText(keyData);

            /**********************************************************
             * 이상흐름의 경우 로그인 뷰로 이동
             **********************************************************/
            if(!isContentSet){
                // Reached when command, title or body was missing, empty or not a String. Calling
                // finish() inside onCreate means onStart and onResume do not run for this
                // instance.
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                loginIntent.setFlags( //이전에 떠 있는 모든 액티비티를 종료시킬때
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP //이전에 떠있던 액티비티를 다시 추가하지 않음(onNewIntent 사용하여 처리)
                );
                startActivity(loginIntent);
                finish();
            }
        }
        /**********************************************************
         * 이상흐름의 경우 로그인 뷰로 이동
         **********************************************************/
        else{
            // Uses the activity itself as the context, while the other redirects use the
            // application context; the flags are the same.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags( //이전에 떠 있는 모든 액티비티를 종료시킬때
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP //이전에 떠있던 액티비티를 다시 추가하지 않음(onNewIntent 사용하여 처리)
            );
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Returns the value only when it is a String. Null and any other type, such as an Integer,
     * give "", so a non-String title, body or command counts as missing and leads to the login
     * redirect.
     */
    private static String getBundleString(Object obj){
        if(null==obj) return "";

        if(obj instanceof String){
            return String.valueOf(obj);
        }

        return "";
    }

    /**
     * Runs after onCreate and on every return to the foreground, repeating onCreate's rendering
     * from getIntent(): auth code or title and body, heading, debug dump and login redirect. It
     * sets no click listeners, so the ones from onCreate stay in place.
     */
    @Override
    protected void onResume() {
        Log.i(logTag,"onResume");
        Log.i(logTag,String.valueOf(getIntent().getExtras()));
        super.onResume();

        Intent requestIntent = getIntent();
        if(null != requestIntent){
            Log.i(logTag,"!!! SecondaryAuthViewActivity requestIntent !!!");
            Bundle bundle = null != requestIntent.getExtras() ? requestIntent.getExtras() : new Bundle();
            String command = getBundleString(bundle.get("command"));
            String title = getBundleString(bundle.get("title"));
            String body = getBundleString(bundle.get("body"));

            Log.i(logTag,"command : "+command+"\r\ntitle : "+title+"\r\nbody : "+body);

            boolean isContentSet = false;

            if(!"".equals(title) && !"".equals(body) && !"".equals(command)){
                LinearLayout wrap1 = findViewById(R.id.secondauth_content_inner_wrap1);
                LinearLayout wrap2 = findViewById(R.id.secondauth_content_inner_wrap2);

                //인증번호 정보 체크
                Pattern pat = Pattern.compile("\\[(([0-9]+))\\]");
                Matcher mat = pat.matcher(title);
                // Same bracketed-number extraction as in onCreate; a change to the pattern or the
                // layout rules has to be made in both methods to keep the two renderings alike.
                if(mat.find() && mat.groupCount() > 1){
                    String authCode = mat.group(1);
                    ((TextView)findViewById(R.id.secondauth_authcode_value)).setText(authCode);
                    wrap1.setVisibility(View.VISIBLE);
                    wrap2.setVisibility(View.GONE);
                    isContentSet = true;
                }

                //인증번호 정보를 읽지 못한경우
                if(false==isContentSet){
                    wrap1.setVisibility(View.GONE);
                    wrap2.setVisibility(View.VISIBLE);

                    //표시 설정
                    ((TextView)findViewById(R.id.secondauth_push_title)).setText(title);
                    ((TextView)findViewById(R.id.secondauth_push_body)).setText(body);

                    //버튼의 Margin 조정
                    LinearLayout wrap = (LinearLayout)findViewById(R.id.secondauth_btn_wrap);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wrap.getLayoutParams();
                    // The margin is set, not added, so repeated resumes leave it at 40 pixels.
                    params.setMargins(0, 40, 0, 0);
                    wrap.setLayoutParams(params);

                    isContentSet = true;
                }


                if(isContentSet){
                    String viewTitle = getString(R.string.secondary_auth);
                    //command case
                    if("app_device_auth".equals(String.valueOf(command))){
                        viewTitle = getString(R.string.device_auth);
                    }

                    ((TextView)findViewById(R.id.secondauth_view_title)).setText(viewTitle);

                    boolean isCallFromForegroundFcm = false;
                    Object callForegroundObj = bundle.get(KEY_CALL_BY_FOREGROUND);//FCM 정보(콜) - Activity가 active 상태일때 받은경우
                    if(null != callForegroundObj && "Y".equals(String.valueOf(callForegroundObj))){
                        isCallFromForegroundFcm = true;
                    }
                }


            }



            /**********************************************************
             * debug process(intento data display)
             **********************************************************/
            String keyData = "";
            for(String key : bundle.keySet()){
                keyData += key + " : " + bundle.get(key);
                keyData += "\r\n";
            }
            ((TextView)findViewById(R.id.textView)).setText(keyData);

            /**********************************************************
             * 이상흐름의 경우 로그인 뷰로 이동
             **********************************************************/
            if(!isContentSet){
                // If the intent lacks content, every resume of this instance repeats the redirect.
                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                loginIntent.setFlags( //이전에 떠 있는 모든 액티비티를 종료시킬때
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP //이전에 떠있던 액티비티를 다시 추가하지 않음(onNewIntent 사용하여 처리)
                );
                startActivity(loginIntent);
                finish();
            }
        }
        /**********************************************************
         * 이상흐름의 경우 로그인 뷰로 이동
         **********************************************************/
        else{
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags( //이전에 떠 있는 모든 액티비티를 종료시킬때
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP //이전에 떠있던 액티비티를 다시 추가하지 않음(onNewIntent 사용하여 처리)
            );
            startActivity(loginIntent);
            finish();
        }

    }

    /**
     * onRestart and onStart only log the lifecycle step and the current extras before calling the
     * superclass.
     */
    @Override
    protected void onRestart() {
        Log.i(logTag,"onRestart");
        Log.i(logTag,String.valueOf(getIntent().getExtras()));
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.i(logTag,"onStart");
        Log.i(logTag,String.valueOf(getIntent().getExtras()));
        super.onStart();
    }


    /**
     * 디바이스의 화면 방향이 변경되는 경우 불림
     * @param newConfig 신규 설정값의 객체
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait are handled; an undefined orientation leaves the margins and
        // the description visibility as they were. All margins are in pixels.
        super.onConfigurationChanged(newConfig);

        // The casts require the logo and title to sit directly inside a LinearLayout; any other
        // parent would throw ClassCastException here.
        LinearLayout.LayoutParams paramsLogoView = (LinearLayout.LayoutParams)mSplashLogo.getLayoutParams();
        LinearLayout.LayoutParams paramsTitleView = (LinearLayout.LayoutParams)mViewTitle.getLayoutParams();

        //가로 방향으로 변경된경우
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape reduces the logo's bottom margin from 40 to 20, removes the title's bottom
            // margin and hides the auth code description.
            paramsLogoView.setMargins(0, 40, 0, 20);

            mSplashLogo.setLayoutParams(paramsLogoView);

            paramsTitleView.setMargins(0, 0, 0, 0);

            mViewTitle.setLayoutParams(paramsTitleView);



            mAuthCodeDesc.setVisibility(View.GONE);
        }
        //세로 방향으로 변경된 경우
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Portrait restores the 40 top and bottom logo margins and the 20 bottom margin under
            // the title, and shows the description again.
            paramsLogoView.setMargins(0, 40, 0, 40);

            mSplashLogo.setLayoutParams(paramsLogoView);

            paramsTitleView.setMargins(0, 0, 0, 20);

            mViewTitle.setLayoutParams(paramsTitleView);



            mAuthCodeDesc.setVisibility(View.VISIBLE);
        }
    }
}
