/*
 * Hosts a class chat web page in a WebView and wraps it in a native app bar, a status bar tint and
 * a chat input box. onCreate runs initView, which reads the intent extras, wires the buttons and
 * then runs initWebView, which loads the chat list page or restores a saved WebView state. Native
 * actions such as sending text, switching history and today, and opening or closing the chat reach
 * the page as javascript: URLs posted through one Handler. The page's state changes come back
 * through setClassChatViewState and the connect methods, which set the right button's mode and the
 * input box. onResume schedules the open call one second ahead, and onPause and onDestroy cancel
 * that pending open and post a close.
 */
package kr.co.tordetor.hellolms.mainView.ClassChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Locale;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.customView.ClassChatInputBox;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class ClassChatViewActivity extends AppCompatActivity implements  FragmentWebViewInterface {
    private String logTag = "ClassChatViewActivity";
    /**
     * Right-button modes, as also passed to setClassChatViewState: 0 shows the history label, 1
     * the today label and 2 the close label.
     */
    public static final int CLASSCHAT_RIGHT_BTN_STATE_HISTORY = 0;
    // Token of the delayed open, which a close removes so it can't run after the close.
    private static final Object CLASSCHAT_OPEN_TOKEN = new Object();
    public static final int CLASSCHAT_RIGHT_BTN_STATE_TODAY = 1;
    public static final int CLASSCHAT_RIGHT_BTN_STATE_CLOSE = 2;

    /**
     * Read by the right button's click listener to pick the page function to call, and written
     * only by setClassChatViewState, so the page decides what the next tap does.
     */
    private int curr_right_btn_state = CLASSCHAT_RIGHT_BTN_STATE_HISTORY;

    Context context;
    CustomMainAppBar customMainAppBar;
    private String title, authDiv, kjkey;
    private String from;
    WebView webView;
    private ClassChatInputBox chatInputBox;
    /**
     * Created in initView from onCreate, so it is bound to the UI thread's looper. Every post
     * below therefore runs WebView and view work on that thread, whichever thread the caller is
     * on.
     */
    private Handler handler = null;

    //WebView
    private View loadingSpinner;

    /**
     * Set through setLastWebViewUrl by the web clients.
     */
    String lastWebViewUrl;

    /**
     * Null until storeWebView runs. restoreWebView treats both null and empty as having nothing to
     * restore.
     */
    private Bundle webViewBundle;

    /**
     * Pending file chooser callbacks, kept until onActivityResult hands them a result and then
     * clears them.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * The camera photo's Uri. It is reported when a camera result comes back with an OK code and
     * no intent data.
     */
    private Uri mCapturedImageURI;

    MainWebViewClient mainWebViewClient;
    MainWebChromeClient mainWebChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_classchat_view);

        context = this;

        initView();
    }

    public void initView() {

        // setStatusBarColor needs API 21 and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR needs API 23, so
        // older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            String colorStr = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
            // Only a stored value that starts with '#' is parsed, and it must be in a form
            // Color.parseColor accepts, such as #RRGGBB. An empty or missing preference falls
            // through to the default color.
            if(colorStr.length() > 0 && colorStr.startsWith("#")) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                Color.parseColor(colorStr);
                window.setStatusBarColor(Color.parseColor(colorStr));
                // Flags 0 clears the light-status-bar flag, so the icons stay light over the
                // college color. The default branch sets the flag, which gives dark icons on
                // R.color.statusBar.
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        handler = new Handler();

        customMainAppBar = (CustomMainAppBar) findViewById(R.id.classchat_view_appbar);
        Intent intent = getIntent();
        // "from" only decides the button layout below. kjkey and authDiv build the chat list URL
        // in loadWebViewHome.
        if (intent != null) {
            title = intent.getStringExtra("title");
            customMainAppBar.setAppBarTitle(title);
            authDiv = intent.getStringExtra("authDiv");
            kjkey = intent.getStringExtra("kjkey");
            from = intent.getStringExtra("from");

        } else {
            MainActivity.showToast(context, "에러 : 요청값이 없습니다.", MainActivity.LOG_DIV_ERROR);
            cancel();
        }

        customMainAppBar.showRightBtn(true);
        customMainAppBar.showLeftBtn(true);

        final TextView btnRight = customMainAppBar.getAppBarRightBtn();
        btnRight.setText(R.string.classchat_history);
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values other than 0, 1 and 2 do nothing here.
                if(curr_right_btn_state == CLASSCHAT_RIGHT_BTN_STATE_HISTORY) {
                    selectPrevChat();
                } else if(curr_right_btn_state == CLASSCHAT_RIGHT_BTN_STATE_TODAY) {
                    showCurrentView();
                } else if(curr_right_btn_state == CLASSCHAT_RIGHT_BTN_STATE_CLOSE) {
                    closeSearchView();
                }
            }
        });

        final ImageView btnClose = customMainAppBar.getAppBarLeftBtn();
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // For "main" the app bar is mirrored: each button's start and end constraint anchors are
        // swapped, so a button pinned to one edge is pinned to the other, and the margin on the
        // old side is copied to the new side.
        if("main".equals(from)){

            MainActivity.showToast(context, "!!! 메인 !!!", MainActivity.LOG_DIV_INFO);

            ConstraintLayout.LayoutParams paramsbtnClose = (ConstraintLayout.LayoutParams) btnClose.getLayoutParams();
            final  int tempBtnClose = paramsbtnClose.startToStart;
            paramsbtnClose.startToStart = paramsbtnClose.endToEnd;
            paramsbtnClose.endToEnd = tempBtnClose;
            paramsbtnClose.rightMargin = paramsbtnClose.leftMargin;
            btnClose.setLayoutParams(paramsbtnClose);

            btnClose.setImageDrawable(getResources().getDrawable(R.drawable.close_btn1));

            // The right button takes its new end anchor from startToEnd and its new start anchor
            // from the old endToEnd, then copies its right margin to the left.
            ConstraintLayout.LayoutParams paramsbtnRight = (ConstraintLayout.LayoutParams) btnRight.getLayoutParams();
            final  int tempBtnRight = paramsbtnRight.endToEnd;
            paramsbtnRight.endToEnd = paramsbtnRight.startToEnd;
            paramsbtnRight.startToStart = tempBtnRight;
            paramsbtnRight.leftMargin = paramsbtnRight.rightMargin;
            btnRight.setLayoutParams(paramsbtnRight);
        }

        // Uses the same preference as the status bar tint. An empty string is passed unchanged to
        // the app bar and the send button.
        String color = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(color);

        chatInputBox = findViewById(R.id.classchat_chat_input_box);
        // Starts the input box in status 0. connectChatServer later switches it to 1 and
        // disconnectChatServer to -1.
        chatInputBox.showConnectStatus(0);

        final EditText chatInput = chatInputBox.getChatInput();
        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The check is on ACTION_UP so one Enter press sends once, not on both the down
                // and the up event. Returning true stops the Enter key from also adding a line
                // break.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                        // The text is trimmed before sending, and the field is cleared right after
                        // the send is posted. An all-space input is sent as an empty string.
                        String message = chatInput.getText().toString().trim();
                        chatSendMessage(message);
                        chatInput.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        final ImageView chatSendBtn = chatInputBox.getChatSendBtn();
        chatInputBox.setSendBtnColor(color);
        chatSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = chatInput.getText().toString().trim();
                chatSendMessage(message);
                chatInput.setText("");
            }
        });

        loadingSpinner = findViewById(R.id.classchat_view_loading);
        webView = (WebView) findViewById(R.id.classchat_view_webview);
        // Must run after webView is found, because initWebView attaches clients to it and loads
        // the first page.
        initWebView();
    }

    public void initWebView(){
        // The clients are created only once per instance, so calling initWebView again reattaches
        // the same objects and keeps their state.
        if (mainWebViewClient == null) {
            mainWebViewClient = new MainWebViewClient(context, this);
            mainWebViewClient.setWebviewMode(2);
        }

        if (mainWebChromeClient == null) {
            mainWebChromeClient = new MainWebChromeClient(context, this);
            mainWebChromeClient.setWebviewMode(2);
        }

        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);

        // Mode 2 is the same value given to both clients above, so all three are set the same way.
        WebViewFactory.initWebViewSetting(context, webView, this, 2);

        // On a fresh instance webViewBundle is null, so this loads the chat list home page.
        restoreWebView();
    }

    /**
     * 닫기 버튼 클릭
     */
    public void cancel() {

        Intent intent = new Intent();
        String result = "test";
        intent.putExtra("result", result);

        // Both cancel and success attach the same "result" extra and differ only in the result
        // code the caller receives.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * 완료 처리
     */
    public void success() {

        Intent intent = new Intent();
        String result = "test";
        intent.putExtra("result", result);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * WebView 첫 화면 loading
     */
    @Override
    public void loadWebViewHome() {
        // The URL depends on the https setting in AppManager and on kjkey and authDiv from the
        // intent. If the extras are absent, those values are null.
        String url = LMSRequestUtil.getLmsClassChatListFormUrl(AppManager.get().isHttps(), kjkey, authDiv);
        loadWebViewUrl(url);
    }
    public void loadWebViewUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setLastWebViewUrl(String url) {
        lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    //파일 Choose
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Two request codes are used: the single-Uri callback is for the legacy chooser and the
        // Uri array callback is for the FileChooserParams chooser.
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL) {
            if (null == this.filePathCallbackNormal) return;

            // A cancel, or an OK result with no intent, reports null to the page.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            this.filePathCallbackNormal.onReceiveValue(result);
            // The callback is cleared so a later result for the same code is ignored by the null
            // check above.
            this.filePathCallbackNormal = null;
        } else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP){
            if (null == this.filePathCallbackLollipop) return;

            // Starts as an empty array, so a cancelled chooser reports zero files instead of null.
            Uri[] results = new Uri[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ((resultCode == RESULT_OK)) {

                    // An OK result with no intent is taken as a camera capture, reported as the
                    // one Uri stored by setCapturedImageURI.
                    if (intent == null) {
                        //카메라로 촬영한 사진
                        results = new Uri[]{this.mCapturedImageURI};
                    } else {
                        // parseResult reads the picked Uris from the intent's data or clip data.
                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    }
                }

                this.filePathCallbackLollipop.onReceiveValue(results);
                this.filePathCallbackLollipop = null;
            }
        }
    }

    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> filePathCallbackNormal) {
        this.filePathCallbackNormal = filePathCallbackNormal;
    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> filePathCallbackLollipop) {
        this.filePathCallbackLollipop = filePathCallbackLollipop;
    }

    @Override
    public void setCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }

    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only the kjkey and authDiv extras change which page loads. title is stored, but the app bar
     * is not updated here and "from" keeps its value from creation.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        title = intent.getStringExtra("title");
        kjkey = intent.getStringExtra("kjkey");
        authDiv = intent.getStringExtra("authDiv");

        final WebView webView = this.webView;
        if (webView != null)
            loadWebViewHome();

        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The open call runs one second after resume, through the token-tagged post in
        // classChatOpen.
        classChatOpen();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing on pause also drops an open that is still waiting, so a pause within a second of
        // resume sends only the close.
        classChatClose();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // onPause has already posted a close by this point, so the page receives classChatClose
        // again.
        classChatClose();
        super.onDestroy();
    }

    @Override
    public void onPageStarted() {
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished() {
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public void restoreWebView() {
        if (webViewBundle == null)
        {
            loadWebViewHome();
        }
        else if (!webViewBundle.isEmpty())
        {
            // Restores the page history and state saved by storeWebView instead of reloading the
            // home URL.
            webView.restoreState(webViewBundle);
        }
        else
        {
            loadWebViewHome();
        }
    }

    @Override
    public void storeWebView() {
        if(webView != null) {
            //Bundle 초기화
            webViewBundle = new Bundle();
            // A fresh Bundle is used each time, so an earlier snapshot never mixes with the new
            // one.
            webView.saveState(webViewBundle);
        } else {
            // With no WebView the snapshot is dropped, and the next restoreWebView loads the home
            // page.
            webViewBundle = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission names are logged for each request code, including codes this method does not
        // handle.
        for (int i=0; i<permissions.length; i++) {
            Log.i("permissions", permissions[i]);
        }

        boolean isFailed = false;

        if (requestCode == 101) //갤러리
        {
            // An empty grantResults array counts as a failure, as happens when the request is
            // interrupted. Only the first permission's result is checked.
            if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                isFailed = true;
            if(isFailed)
                MainActivity.showToast(context, getString(R.string.cannot_grants_storage_permission), MainActivity.LOG_DIV_INFO);
        }
        else if (requestCode == 102) //카메라
        {
            if(grantResults.length == 0 ||  grantResults[0] != PackageManager.PERMISSION_GRANTED)
                isFailed = true;
            if(isFailed)
                MainActivity.showToast(context, getString(R.string.cannot_grants_camera_permission), MainActivity.LOG_DIV_INFO);
        }

        // isFailed is set only for codes 101 and 102, so any other request code also shows the
        // granted message.
        if(!isFailed){
            MainActivity.showToast(context, getString(R.string.permission_granted_msg), MainActivity.LOG_DIV_INFO);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Activity getParentActivity() {
        return this;
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout() {
        // No pull-to-refresh layout exists on this screen.
        return null;
    }

    @Override
    public MainWebChromeClient getMainWebChromeClient() {
        return mainWebChromeClient;
    }

    @Override
    public MainWebViewClient getMainWebViewClient() {
        return mainWebViewClient;
    }

    public void alarmClassChat() {
        // 이 화면에서는 처리하지 않음.
    }
    public void goCurrentView() {
        // 이 화면에서는 처리하지 않음.
    }

    public void selectPrevChat() {
        if(webView != null) {
            // This and the two methods below it each call one page function with no arguments.
            // Each does nothing before the WebView exists.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:selectPrevChat();");
                }
            });
        }
    }

    public void closeSearchView() {
        if(webView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:closeSearchView();");
                }
            });
        }
    }

    public void showCurrentView() {
        if(webView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:showCurrentView();");
                }
            });
        }
    }

    public void classChatClose() {
        if(webView != null) {
            // The token removes only a pending classChatOpen, not other posts on this handler such
            // as a queued message send.
            handler.removeCallbacksAndMessages(CLASSCHAT_OPEN_TOKEN);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:classChatClose();");
                }
            });
        }
    }

    public void classChatOpen() {
        if(webView != null) {
            // postAtTime with the token is used so classChatClose can cancel the delayed open by
            // token. Example: resume at uptime 5000 ms schedules the open at 6000 ms.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:classChatOpen();");
                }
            }, CLASSCHAT_OPEN_TOKEN, SystemClock.uptimeMillis() + 1000);
        }
    }

    public void chatSendMessage(String _msg) {
        if(webView != null) {
            // Backslashes are escaped before quotes so the backslash added in front of a quote is
            // not doubled. Example: It's a\b becomes It\'s a\\b, which the single-quoted
            // JavaScript literal reads back as It's a\b.
            final String msg = _msg.replace("\\", "\\\\").replace("'", "\\'");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The message goes in as a JavaScript string literal inside the javascript:
                    // URL that the WebView runs.
                    webView.loadUrl("javascript:chatSendMessage('" + msg + "');");
                }
            });
        }
    }

    public void setNavTitle(final String title) {
        // The title change is posted to the handler so the app bar view is touched on the UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                customMainAppBar.setAppBarTitle(title);
            }
        });
    }

    public void connectChatServer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 1 is the connected status. disconnectChatServer uses -1, and initView sets 0 at
                // start.
                chatInputBox.showConnectStatus(1);
            }
        });
    }

    public void disconnectChatServer() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                chatInputBox.showConnectStatus(-1);
            }
        });
    }

    //0: 이전 대화 버튼, 1: 오늘 버튼, 2: 닫기 버튼
    public void setClassChatViewState(final int _curr_right_btn_state) {
        // The mode field is set at once, so the next tap acts on it even before the posted label
        // and input box change has run. Values outside 0, 1 and 2 change nothing.
        if(_curr_right_btn_state == CLASSCHAT_RIGHT_BTN_STATE_HISTORY) {
            curr_right_btn_state = _curr_right_btn_state;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The input box is shown only in history mode. The today and close modes hide
                    // it with GONE, so it takes no layout space.
                    customMainAppBar.getAppBarRightBtn().setText(getString(R.string.classchat_history));
                    chatInputBox.setVisibility(View.VISIBLE);
                }
            });
        } else if(_curr_right_btn_state == CLASSCHAT_RIGHT_BTN_STATE_TODAY) {
            curr_right_btn_state = _curr_right_btn_state;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customMainAppBar.getAppBarRightBtn().setText(getString(R.string.classchat_today));
                    chatInputBox.setVisibility(View.GONE);
                }
            });
        } else if(_curr_right_btn_state == CLASSCHAT_RIGHT_BTN_STATE_CLOSE) {
            curr_right_btn_state = _curr_right_btn_state;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    customMainAppBar.getAppBarRightBtn().setText(getString(R.string.classchat_close));
                    chatInputBox.setVisibility(View.GONE);
                }
            });
        }
    }
}
