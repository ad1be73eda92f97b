/*
 * Runs the app's main tabbed screen. It builds a row of menu buttons from a comma-separated menu
 * list kept in shared preferences, and swaps fragments inside a frame layout when a button is
 * tapped. Launch and new intents carry a "command" extra. processCommand maps it to a Message, and
 * handleMessage acts on it on the main thread through a handler that holds the activity weakly.
 * The action may set a fragment URL, make a request first, or start another activity. A bound
 * LmsSyncService calls back to redraw badge counts stored in preferences. The back key unwinds
 * nested WebViews, then history, then asks for a second press to exit, and a global layout
 * listener tracks the soft keyboard and pending full-screen mode changes.
 */
package kr.co.tordetor.hellolms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.LMSRequest.LmsSyncService;
import kr.co.tordetor.hellolms.customView.CustomMainMenuButton;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.mainView.Etc.TALPViewActivity;
import kr.co.tordetor.hellolms.mainView.FragmentMainMenuView1;
import kr.co.tordetor.hellolms.mainView.FragmentMainMenuView4;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;
import kr.co.tordetor.hellolms.mainView.MainPagerAdapter;
import kr.co.tordetor.hellolms.mainView.OnKeyboardVisibilityListener;
import kr.co.tordetor.hellolms.mainView.SecondaryAuth.SecondaryAuthSubmitActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnKeyboardVisibilityListener{



  /**
   * Used as the log tag everywhere and also passed as the request tag to
   * LMSRequestUtil.addRequest.
   */
  public static final String logTag = "HelloLMS";
  /**
   * Set to the most recently created instance in onCreate; the static showToast overloads without
   * a Context and mainViewInit read it, so they need an instance to have been created first.
   */
  private static Context context;

  /**
   * Log levels for showToast: LOG_DIV_NO_LOGGING matches no branch of its switch, so the toast is
   * shown without logging, while the others choose Log.i, Log.e or Log.d.
   */
  public static final int LOG_DIV_NO_LOGGING = 0;
  public static final int LOG_DIV_INFO = 1;
  public static final int LOG_DIV_ERROR = 2;
  public static final int LOG_DIV_DEBUG = 3;

  /**
   * Request codes for startActivityForResult; this class itself uses
   * ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM when opening the secondary-auth form.
   */
  public static final int ACTIVITY_REQUEST_APPROVED_ABSENCE_ADD = 1;
  public static final int ACTIVITY_REQUEST_APPROVED_ABSENCE_UPDATE = 2;
  public static final int ACTIVITY_REQUEST_APPROVED_ABSENCE_VIEW = 3;
  public static final int ACTIVITY_REQUEST_APPROVED_ABSENCE_IMAGE_VIEW = 4;
  public static final int ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM = 5;
  public static final int ACTIVITY_REQUEST_CLASSCHAT_VIEW = 11;
  public static final int ACTIVITY_REQUEST_TALP_VIEW = 21;
  public static final int ACTIVITY_REQUEST_CS_VIEW = 22;

  public static final int ACTIVITY_RESULT_SUCCESS = 1;
  public static final int ACTIVITY_RESULT_CANCEL = 0;

  public static final int ACTIVITY_REQUEST_FILECHOOSER_NORMAL = 91;
  public static final int ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP = 92;

  /**
   * Message.what codes that handleMessage switches on; the moveTo... methods below each queue one
   * of them with their arguments in the message bundle.
   */
  public static final int MAIN_HANDLER_REFRESH_BADGE = 1;
  public static final int MAIN_HANDLER_LMS_NOTIFICATION_CONNECT = 2;
  public static final int MAIN_HANDLER_LMS_NOTIFICATION_ABSENCE = 3;
  public static final int MAIN_HANDLER_LMS_NOTIFICATION_MESSAGE = 4;
  public static final int MAIN_HANDLER_LMS_ATTEND_COURSE_CONNECT = 5;
  public static final int MAIN_HANDLER_LMS_TODO_CONNECT = 6;
  public static final int MAIN_HANDLER_TALP_NOTIFICATION_CONNECT = 31;
  public static final int MAIN_HANDLER_CS_NOTIFICATION_CONNECT = 41;
  public static final int MAIN_HANDLER_HELP_NOTIFICATION_CONNECT = 51;


  /**
   * Keyed by menu index as used by MainPagerAdapter, not by button position, and filled only for
   * menus present in the stored list; lookups for absent menus return null, which is why callers
   * check getIsMenuUse first.
   */
  private static HashMap<Integer, CustomMainMenuButton> customMainMenuButtonList;

  /**
   * One shared toast, cancelled before each new one so rapid messages replace each other instead
   * of queueing.
   */
  private static Toast mToast;

  private LinearLayout mainWrap;
  private LinearLayout mainMenuBtnWrap;
  private MainPagerAdapter mainFragmentPagerAdapter;
  private SharedPreferences sharedPreferences;
  private int menuCnt = 4;
  /**
   * -1 means no tab has been shown yet, so the first changeMenuView never takes the re-tap branch.
   */
  private int curMenuPos = -1;
  private Fragment curFragment;
  private Intent requestedIntent;
  /**
   * WebView of the current tab when it is a web tab, otherwise null; onBackPressed decides between
   * history navigation and exit from this.
   */
  private WebView webView;
  private FragmentWebViewInterface fragmentWebViewInterface;

  private Response.ErrorListener responseErrorListener;

  /**
   * Created during field initialisation, which happens on the main thread, so messages and
   * runnables posted here run on the UI thread.
   */
  private final MainHandler mainHandler = new MainHandler(this);

  /**
   * Armed by the first back press at the root and cleared by exitTask 2000 ms later; see
   * confirmExit.
   */
  boolean isExitReady = false;
  Runnable exitTask = null;
  Toast exitToast = null;

  /**
   * Holds the activity only through a WeakReference so queued messages do not keep a destroyed
   * activity alive; a message arriving after the activity is collected is silently dropped.
   */
  private static class MainHandler extends Handler {
    private final WeakReference<MainActivity> mActivity;

    public MainHandler(MainActivity activity) {
      this.mActivity = new WeakReference<MainActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      MainActivity activity = mActivity.get();
      if (activity != null) {
        activity.handleMessage(msg);
      }
    }
  };

  /**
   * Dispatches queued commands on the main thread. Most cases either set an initial URL on a
   * fragment and then switch tabs, or first make a request whose response decides the switch. seq
   * is read for every case and is null for messages sent without it, such as the badge refresh.
   */
  public void handleMessage(Message msg) {
    Response.Listener responseListener;
    HashMap<String, String> param;
    final String seq = msg.getData().getString("seq");
    switch (msg.what) {
      case MAIN_HANDLER_REFRESH_BADGE:
        int alarmCnt = sharedPreferences.getInt(SharedPreferenceManager.SHAERED_KEY_ALARM_CNT, 0);
        int talkCnt = sharedPreferences.getInt(SharedPreferenceManager.SHAERED_KEY_TALK_CNT, 0);
        int apprdabCnt = sharedPreferences.getInt(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_CNT, 0);
        int todoCnt = sharedPreferences.getInt(SharedPreferenceManager.SHAERED_KEY_TODO_CNT, 0);

        if(mainFragmentPagerAdapter.getIsMenuUse(1)){
          customMainMenuButtonList.get(new Integer(1)).setMenuBadgeCnt(alarmCnt);
        }
        if(mainFragmentPagerAdapter.getIsMenuUse(2)) {
          customMainMenuButtonList.get(new Integer(2)).setMenuBadgeCnt(talkCnt);
        }
        if(mainFragmentPagerAdapter.getIsMenuUse(3)) {
          customMainMenuButtonList.get(new Integer(3)).setMenuBadgeCnt(apprdabCnt);
        }

        if(mainFragmentPagerAdapter.getIsMenuUse(6)) {
          customMainMenuButtonList.get(new Integer(6)).setMenuBadgeCnt(todoCnt);
        }


        // The launcher icon badge is always reset to 0 here, whatever the per-tab counts are.
        updateBadge(getApplicationContext(), 0);
        break;

      case MAIN_HANDLER_LMS_NOTIFICATION_CONNECT:
        ((FragmentMainMenuView1)mainFragmentPagerAdapter.getItem(0)).setInitWebUrl(LMSRequestUtil.getLmsNotificationConnectUrl(AppManager.get().isHttps(),seq));
        changeMenuView(0,true);
        break;

      case MAIN_HANDLER_LMS_NOTIFICATION_MESSAGE:
        // Only a successful response whose MESSAGE_ID is MAIN_MSG_NEW and uriDiv is "0" opens tab
        // 0 with the received SEQ and ARTL_NUM. Any other successful response does nothing, an
        // isError response shows a toast, and a JSONException is only printed.
        responseListener = new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            try {
              JSONObject jsonObj = new JSONObject(response);
              if (!jsonObj.getBoolean("isError")) {
                String msgId = jsonObj.getString("MESSAGE_ID");
                String uriDiv = jsonObj.getString("uriDiv");

                if("MAIN_MSG_NEW".equals(msgId) && "0".equals(uriDiv)) {
                  String rcvSeq = jsonObj.getString("SEQ");
                  String rcvArtlNum = jsonObj.getString("ARTL_NUM");
                  ((FragmentMainMenuView1)mainFragmentPagerAdapter.getItem(0)).setMsgParam(rcvSeq,rcvArtlNum);
                  changeMenuView(0);
                }
              }else{
                showToast("정보 요청에 실패햇습니다.");
              }

            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        };
        // Form parameters for the request: ask for a JSON reply and pass the notifier seq.
        param = new HashMap<>();
        param.put("returnData", "json");
        param.put("NOTIFIER_SEQ",seq);

        // Volley calls retry after each failed attempt. retryCnt goes 0→1 … 4→5 on the first five
        // failures, and the sixth failure finds 5 and rethrows. The result is at most six
        // attempts, each with a fixed 15000 ms timeout and no backoff, before
        // responseErrorListener receives the error.
        LMSRequestUtil.addRequest(logTag, LMSRequestUtil.getLmsNotificationConnectUrl(AppManager.get().isHttps(),seq), responseListener, responseErrorListener, param,new RetryPolicy(){
          private int retryCnt = 0;
          @Override
          public int getCurrentRetryCount() {
            return retryCnt;
          }

          @Override
          public void retry(VolleyError error) throws VolleyError {
            Log.i(logTag,"RetryPolicy retry >>> "+error.toString());
            if(null!=error){
              if(null!=error.networkResponse){
                // Logs the status and any Location header of the failed response, which shows when
                // a redirect reached the retry path.
                Log.i(logTag,error.networkResponse.statusCode+"");
                Log.i(logTag,error.networkResponse.headers.get("Location")+"");
              }
            }
            if(getCurrentRetryCount() >= 5){
              throw error;
            }
            retryCnt += 1;
          }

          @Override
          public int getCurrentTimeout() {
            return 15000;
          }
        });
        break;

      case MAIN_HANDLER_LMS_NOTIFICATION_ABSENCE:
        // Does nothing when the absence menu (index 3) is not in this user's menu list.
        if(!mainFragmentPagerAdapter.getIsMenuUse(3)){
          break;
        }
        final FragmentMainMenuView4 fragmentMainMenuView4 = ((FragmentMainMenuView4) mainFragmentPagerAdapter.getItem(3));

        // For user division "pf" the viewer's userId and userName are fetched before tab 3 opens.
        // Tab 3 opens on an isError reply as well, with a toast, but not on a JSON parse failure.
        // Other divisions open it at once with empty strings.
        if("pf".equals(AppManager.get().getUserDiv())) {
          responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              try {
                JSONObject jsonObj = new JSONObject(response);
                if (!jsonObj.getBoolean("isError")) {
                  String userId = jsonObj.getString("userId");
                  String userName = jsonObj.getString("userName");
                  fragmentMainMenuView4.setInitViewParam(seq, userName, userId);
                  changeMenuView(3);
                } else {
                  changeMenuView(3);
                  showToast("정보 요청에 실패햇습니다.");
                }

              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          };

          param = new HashMap<>();
          param.put("ABS_SEQ", seq);

          // The URL builder gets null as its second argument; the absence sequence travels as the
          // ABS_SEQ form parameter instead.
          LMSRequestUtil.addRequest(logTag, LMSRequestUtil.getLmsPFAbsenceViewDataUrl(AppManager.get().isHttps(),null), responseListener, responseErrorListener, param,new RetryPolicy(){
            private int retryCnt = 0;
            @Override
            public int getCurrentRetryCount() {
              return retryCnt;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
              Log.i(logTag,"RetryPolicy retry >>> "+error.toString());
              if(null!=error){
                if(null!=error.networkResponse){
                  Log.i(logTag,error.networkResponse.statusCode+"");
                  Log.i(logTag,error.networkResponse.headers.get("Location")+"");
                }
              }
              if(getCurrentRetryCount() >= 5){
                throw error;
              }
              retryCnt += 1;
            }

            @Override
            public int getCurrentTimeout() {
              return 15000;
            }
          });
        }else{
          fragmentMainMenuView4.setInitViewParam(seq,"","");
          changeMenuView(3);
        }
        break;
      case MAIN_HANDLER_TALP_NOTIFICATION_CONNECT:
        // Opens TALPViewActivity as a new task carrying seq, then asks for menu 7; changeMenuView
        // ignores the position if it is out of the adapter's range or unused.
        Intent talpintent = new Intent(getApplicationContext(), TALPViewActivity.class);
        talpintent.putExtra("seq",seq);
        talpintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(talpintent);
        changeMenuView(7,true);
        break;
      case MAIN_HANDLER_CS_NOTIFICATION_CONNECT:
      case MAIN_HANDLER_HELP_NOTIFICATION_CONNECT:
        // The etc screen as for TALP, naming the system whose notification page it opens.
        Intent etcIntent = new Intent(getApplicationContext(), TALPViewActivity.class);
        etcIntent.putExtra("seq",seq);
        etcIntent.putExtra("system", msg.what == MAIN_HANDLER_CS_NOTIFICATION_CONNECT ? AppManager.SYSTEM_ID_CS : AppManager.SYSTEM_ID_HELP);
        etcIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(etcIntent);
        changeMenuView(7,true);
        break;
      case MAIN_HANDLER_LMS_ATTEND_COURSE_CONNECT:
        // Uses the uppercase bundle keys written by moveToLmsViewByAttendLink.
        String kjkey = msg.getData().getString("KJKEY");
        String kjUserDiv = msg.getData().getString("KJ_USER_DIV");
        ((FragmentMainMenuView1)mainFragmentPagerAdapter.getItem(0)).setInitWebUrl(LMSRequestUtil.getLmsAttendCourseConnectUrl(AppManager.get().isHttps(),kjkey,kjUserDiv));
        changeMenuView(0,true);
        break;
      case MAIN_HANDLER_LMS_TODO_CONNECT:
        if("st".equals(AppManager.get().getUserDiv())) {
          kjkey = msg.getData().getString("kjkey");
          String gubun = msg.getData().getString("gubun");

          ((FragmentMainMenuView1) mainFragmentPagerAdapter.getItem(0)).setInitWebUrl(LMSRequestUtil.getLmsTodoConnectUrl(AppManager.get().isHttps(), kjkey, seq, gubun));
          changeMenuView(0,true);
        }
        break;

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    context = this;
    sharedPreferences = SharedPreferenceManager.getSharedPreferences(this);
    // Keeps the display on while this activity is in front.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    AppManager.get().syncCookie();

    // The error listener and the menu and adapter state must exist before processCommand runs
    // below, because routing reads getIsMenuUse and may start requests.
    initRequestLinstner();
    mainViewInit();

    frameLayout = findViewById(R.id.main_frame_layout);


    // The service invokes refreshMenuBadge from its own code. refreshBadge only queues a message,
    // so the redraw always happens on the UI thread.
    lmsSyncServiceCallback = new LmsSyncService.LmsSyncServiceCallback() {
      @Override
      public void refreshMenuBadge() {
        refreshBadge();
      }
    };

    // On connect it keeps the service, registers the badge callback, marks the binding and asks
    // the service to sync counts. On disconnect it clears the flag and redraws from the counts
    // already stored, since syncBadgeCnt then falls back to refreshBadge.
    lmsSyncServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(logTag,"onServiceConnected >>> "+name);
        LmsSyncService.LmsSyncServiceBinder lmsSyncServiceBinder = (LmsSyncService.LmsSyncServiceBinder)service;
        lmsSyncService = lmsSyncServiceBinder.getService();
        lmsSyncService.registerCallback(lmsSyncServiceCallback);
        isLmsSyncServiceBound = true;
        syncBadgeCnt();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.i(logTag,"onServiceDisconnected >>> "+name);
        isLmsSyncServiceBound = false;
        refreshBadge();
      }
    };

    // BIND_AUTO_CREATE starts the service if needed; the matching unbindService is in onDestroy.
    bindService(new Intent(MainActivity.this,LmsSyncService.class),lmsSyncServiceConnection,BIND_AUTO_CREATE);

    // The launch intent is kept so openSecondaryAuthSubmitActivity can forward its extras, then
    // routed like any later intent.
    processCommand(requestedIntent = getIntent());

  }

  /**
   * Built once and shared by every request made from this activity. It maps the Volley error class
   * to a toast message, with the HTTP status appended in brackets.
   */
  public void initRequestLinstner(){
    if(null==responseErrorListener) {
      responseErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // Stays 0 when there is no network response, so a timeout shows as "[0]".
          int statusCode = 0;

          NetworkResponse networkResponse = error.networkResponse;
          if(networkResponse!=null){
            statusCode = networkResponse.statusCode;
          }
          Log.e(logTag,error.getMessage() +" // "+error.getClass());
          // Timeouts and missing connectivity share the timeout message.
          if(error instanceof TimeoutError || error instanceof NoConnectionError){
            showToast(getString(R.string.error_network_timeout)+"["+statusCode+"]");
            Log.e(logTag,getString(R.string.error_network_timeout)+"["+statusCode+"]");
          }else if(error instanceof ServerError){
            // A server error that carries a Location header ends here without a toast.
            if(null!=networkResponse.headers.get("Location")){
              // redirect 응답은 별도로 처리하지 않음
              return;
            }
            showToast(getString(R.string.error_server_page)+"["+statusCode+"]");
            Log.e(logTag,getString(R.string.error_server_page)+"["+statusCode+"]");
          }else {
            showToast(getString(R.string.error_network)+"["+statusCode+"]");
            Log.e(logTag,getString(R.string.error_network)+"["+statusCode+"]");
          }
        }
      };
    }
  }

  /**
   * Creates one button per recognised menu key, in the order they appear in the stored list. With
   * the etc tab enabled, a list "a,b" becomes "a,b,etc"; an empty list is left untouched. Keys for
   * which MainPagerAdapter.getMenuIdx returns a negative value get no button and stay unused.
   */
  private void mainViewInit() {
    mainWrap = (LinearLayout) findViewById(R.id.main_wrap);
    mainMenuBtnWrap = (LinearLayout) findViewById(R.id.main_menu_button_wrap);
    mainFragmentPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getApplicationContext());
    customMainMenuButtonList = new HashMap<>();

    String menuList = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_LIST, "");
    if(menuList.length()>0&&AppManager.get().isEtcTab()) {
      menuList += ",etc";
    }

    String[] menu = menuList.split(",");
    for(int i=0; i<menu.length; i++) {
      int menuIdx = MainPagerAdapter.getMenuIdx(menu[i]);
      if(menuIdx >= 0) {
        CustomMainMenuButton customMainMenuButton = new CustomMainMenuButton(context);
        customMainMenuButton.setVisibility(View.VISIBLE);
        customMainMenuButton.setWeightSum(1);
        customMainMenuButton.setMenuIdx(menuIdx);
        customMainMenuButton.setGravity(Gravity.CENTER);
        if(Build.VERSION.SDK_INT>=17) {
          customMainMenuButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        float dpi = context.getResources().getDisplayMetrics().density;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          // In both orientations the buttons wrap their content with weight 1, so leftover bar
          // space is shared equally; onConfigurationChanged later turns the bar itself.
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          param.weight = 1;
          param.gravity = Gravity.CENTER;
          customMainMenuButton.setLayoutParams(param);

        } else {
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          param.weight = 1;
          param.gravity = Gravity.CENTER;
          customMainMenuButton.setLayoutParams(param);
        }

        // The icon is picked by index, so menuIdx 0 uses drawable "main_menu_1"; getIdentifier
        // returns 0 when no such drawable exists.
        String imgResName = "main_menu_" + (menuIdx + 1);
        customMainMenuButton.setButtonImage(getResources().getIdentifier(imgResName,"drawable", getPackageName()));
        customMainMenuButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            changeMenuView(menuIdx);
          }
        });

        customMainMenuButton.setMenuBadgeCnt(0);
        customMainMenuButtonList.put(new Integer(menuIdx), customMainMenuButton);

        // This flag is what changeMenuView, handleMessage and processCommand check before touching
        // a tab.
        mainFragmentPagerAdapter.setIsMenuUse(menuIdx, true);
        mainMenuBtnWrap.addView(customMainMenuButton);
      }
    }

    // This activity is itself the OnKeyboardVisibilityListener that receives the changes.
    initOnGlobalLayoutListener(this);
  }

  private FrameLayout frameLayout;

  /**
   * A plain switch does not restore a stored WebView state; only the notification paths pass true.
   */
  private void changeMenuView(int position) {
    changeMenuView(position,false);
  }

  /**
   * Shows the fragment at position. Out-of-range and unused positions are ignored. Re-tapping the
   * current web tab sends it back to its home page; a command for it (isRestore) loads the page it
   * was given. Otherwise the outgoing WebView state is
   * stored, the fragment transaction runs, the status bar is recoloured and webView and
   * fragmentWebViewInterface are repointed for back-key handling.
   */
  private void changeMenuView(int position, boolean isRestore) {
    String menuColor = "";
    if (position >= mainFragmentPagerAdapter.getCount() || position < 0) {
      // invalid  position.
      return;
    }

    if (this.curMenuPos == position) {
      // Child WebViews, such as opened popups, are stopped and removed from the last one to the
      // first, so each removal never shifts an index still to be visited; then the tab reloads its
      // home page, or for a command (isRestore) the page it has been given.
      if(MainPagerAdapter.isWebViewFragment(position)){
        fragmentWebViewInterface = (FragmentWebViewInterface)this.curFragment;
        WebView webView = fragmentWebViewInterface.getWebView();
        if(null!=webView && webView.getChildCount()>0){
          int webViewChildCount = webView.getChildCount();
          for(int i=webViewChildCount; i>0; i--){
            View v = webView.getChildAt(i-1);
            if(v instanceof WebView){
              WebView wv = (WebView)v;
              wv.setVisibility(View.GONE);
              wv.stopLoading();
              webView.removeView(wv);
            }
          }
        }
        if (isRestore) {
          fragmentWebViewInterface.restoreWebView();
        } else {
          fragmentWebViewInterface.loadWebViewHome();
        }
      }
      return;
    }

    if (!mainFragmentPagerAdapter.getIsMenuUse(position)) {
      return;
    }

    Fragment targetFragment = mainFragmentPagerAdapter.getItem(position);
    setButtonToggle(position);

    if (targetFragment != null) {
      // fragmentWebViewInterface still refers to the outgoing tab here, so its state is saved
      // before the pointer moves.
      if(MainPagerAdapter.isWebViewFragment(this.curMenuPos)){
        if(null!=this.webView){
          fragmentWebViewInterface.storeWebView();
        }
      }
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

      // Fragments are hidden rather than removed so each tab keeps its view and state; a fragment
      // is added only on its first visit.
      if (this.curFragment != null && this.curFragment.isAdded()) {
        ft.hide(this.curFragment);
      }

      boolean isNewFragment = false;
      if (!targetFragment.isAdded()) {
        isNewFragment = true;
        ft.add(R.id.main_frame_layout, targetFragment);
      }
      ft.show(targetFragment);
      // commitAllowingStateLoss does not throw when this runs after onSaveInstanceState, as can
      // happen for queued notification messages, but the transaction may then be lost on restore.
      ft.commitAllowingStateLoss();

      this.curFragment = targetFragment;
      this.curMenuPos = position;

      // Status Bar 색상 변경
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Window window = this.getWindow();

        // Tab 0 uses the theme status-bar colour with dark icons. Other tabs use the stored
        // college colour and clear the light-status-bar flag, falling back to the theme colour
        // when no "#" value is stored.
        if(position==0) {
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
          getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else {
          menuColor = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
          if(menuColor.length()>0 && menuColor.startsWith("#")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // The stored value must be a colour string Color.parseColor accepts, for example
            // "#RRGGBB"; otherwise it throws IllegalArgumentException.
            int color = Color.parseColor(menuColor);
            window.setStatusBarColor(Color.parseColor(menuColor));
            getWindow().getDecorView().setSystemUiVisibility(0);

          } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
          }
        }
      }

      // Setting webview for back button.
      if(MainPagerAdapter.isWebViewFragment(position)){
        fragmentWebViewInterface = (FragmentWebViewInterface)targetFragment;
        this.webView = fragmentWebViewInterface.getWebView();

        // Only revisited fragments are refreshed here. Tab 1 returns home only when unread alarms
        // exist, tabs 3 and 6 reload, and tab 2 is left as is. Any other web tab restores its
        // stored state only when isRestore is true.
        if(!isNewFragment){
          if(position==1){
            int alarmCnt = sharedPreferences.getInt(SharedPreferenceManager.SHAERED_KEY_ALARM_CNT, 0);

            if(alarmCnt>0) {
              fragmentWebViewInterface.loadWebViewHome();
            }
          }else if(position == 3){
            webView.reload();
          }else if(position != 2) {
            if(position == 6) {
              webView.reload();
            }else {
              if(isRestore) {
                fragmentWebViewInterface.restoreWebView();
              }
            }
          }

          fragmentWebViewInterface.onPageFinished();
        }
      }else{
        // With no web tab current, the back key goes straight to exit confirmation.
        fragmentWebViewInterface = null;
        this.webView = null;
      }
    }
  }

  /**
   * Highlights the button whose menuIdx equals position with the stored college colour, which is
   * an empty string if none is saved, and turns every other button off.
   */
  private void setButtonToggle(int position){
    if (position >= mainFragmentPagerAdapter.getCount() || position < 0) {
      // invalid  position.
      return;
    }

    CustomMainMenuButton cmb;
    String menuColor = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
    for(Integer idx : customMainMenuButtonList.keySet()) {
      cmb = customMainMenuButtonList.get(idx);
      if(cmb.getMenuIdx() == position) {
        cmb.setButtonOn(menuColor);

      } else {
        cmb.setButtonOff();
      }
    }


  }

  /**
   * The toast is skipped while the app is in the background, but the log line is still written
   * according to logDiv.
   */
  public static void showToast(Context context, String msg, int logDiv){

    if(!AppManager.get().isBackground()) {
      if (null == mToast) {
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
      } else {
        mToast.cancel();
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
      }
      mToast.show();
    }
    switch(logDiv){
      case LOG_DIV_INFO:
        Log.i(logTag, msg);
        break;
      case LOG_DIV_ERROR:
        Log.e(logTag, msg);
        break;
      case LOG_DIV_DEBUG:
        Log.d(logTag, msg);
        break;
    }
  }

  public static void showToast(String msg, int logDiv){
    showToast(context,msg,logDiv);
  }

  public static void showToast(String msg){
    showToast(context,msg,LOG_DIV_NO_LOGGING);
  }

  /**
   * Consuming the back key on key down makes the action happen only once, on key up.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if( keyCode == KeyEvent.KEYCODE_BACK ) {
      return true;
    }
    return super.onKeyDown(keyCode,event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if( keyCode == KeyEvent.KEYCODE_BACK ) {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode,event);
  }

  /**
   * Order of back handling: leave full-screen video first, then the topmost child view of the
   * current WebView (go back in it, or remove it when it has no history), then the main WebView's
   * history, and only then exit confirmation.
   */
  @Override
  public void onBackPressed() {

    if(null!=this.webView && null!=this.fragmentWebViewInterface) {
      MainWebChromeClient mainWebChromeClient = this.fragmentWebViewInterface.getMainWebChromeClient();
      if(null!=mainWebChromeClient){
        if(mainWebChromeClient.isFullScreenMode()){
          //WebView_fullscreen 종료
          mainWebChromeClient.onHideCustomView();
          return;
        }
      }
    }

    if(null!=this.webView){
      if(0<this.webView.getChildCount()){
        View v = this.webView.getChildAt(webView.getChildCount()-1);
        if(v instanceof WebView){
          WebView wv = (WebView)v;
          if(wv.canGoBack()){
            wv.goBack();
          }else{
            this.webView.removeView(v);
          }
        }else{
          this.webView.removeView(v);
        }
      }else if(this.webView.canGoBack()){
        this.webView.goBack();
      }else {
        confirmExit();
      }
    }else {
      confirmExit();
    }

  }

  public static void sendNotification(Context context, String msg, String title) {
    sendNotification(context,msg,title,null);
  }

  /**
   * Posts a notification with sound and vibration. The same random id is used as the notification
   * id and as the PendingIntent request code, so separate notifications carry separate pending
   * intents. A repeated id, one in a billion per pair, replaces the earlier notification.
   */
  public static void sendNotification(Context context, String msg, String title, Intent notificationIntent) {

    String channelId = context.getString(R.string.default_notification_channel_id);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.logo_notification)
        .setColor(context.getResources().getColor(R.color.defaultThemeColor))
        .setContentTitle(title)
        .setContentText(msg)
        .setAutoCancel(true)
        .setOngoing(false)
        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);

    // Big-text style lets long messages expand instead of being cut to one line.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
      bigTextStyle.bigText(msg);
      notificationBuilder.setStyle(bigTextStyle);
    }
    
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Channels are required from Android O; calling createNotificationChannel for an id that
    // already exists does not create a second channel.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

      NotificationChannel notificationChannel = new NotificationChannel(channelId, "HelloLMS", NotificationManager.IMPORTANCE_DEFAULT);

      notificationManager.createNotificationChannel(notificationChannel);

    }
    Notification notification = notificationBuilder.build();
    int notificationId = new Random().nextInt(1000000000);

    // Without an intent, tapping only dismisses the notification. With one, the intent is wrapped
    // as immutable and one-shot, so it can fire only once.
    if(null==notificationIntent) {
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }else{

      PendingIntent notificationPIntent = PendingIntent.getActivity(
          context,
          notificationId,
          notificationIntent,
          PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT);

      notification.contentIntent = notificationPIntent;

    }

    notificationManager.notify(notificationId, notification);

  }

  /**
   * Sends the launcher badge-count broadcast that some launchers listen for; launchers without a
   * receiver simply ignore it. The class name may be null when no launcher activity matches.
   */
  public static void updateBadge(Context context, int cnt){
    String pkgName = context.getPackageName();
    String launcherClassName = getLauncherClassName(context);


    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
    intent.putExtra("badge_count_package_name", pkgName);
    intent.putExtra("badge_count_class_name", launcherClassName);
    intent.putExtra("badge_count", cnt);
    // Also delivers to receivers in packages that are in the stopped state.
    if(Build.VERSION.SDK_INT>9) {
      intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    context.sendBroadcast(intent);

  }

  /**
   * Asks the package manager for all MAIN/LAUNCHER activities and returns the first whose package
   * equals this app's package, comparing without case; returns null if none matches.
   */
  public static String getLauncherClassName(Context context){
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);

    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

    for(ResolveInfo resolveInfo : resolveInfos){
      String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
      if(pkgName.equalsIgnoreCase(context.getPackageName())){
        String className = resolveInfo.activityInfo.name;
        return className;
      }
    }

    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Lets a fragment repoint back-key handling at itself without going through changeMenuView.
   */
  public void setFragmentWebViewInterface(FragmentWebViewInterface fragmentWebViewInterface) {
    this.fragmentWebViewInterface = fragmentWebViewInterface;
  }

  public void setWebView(WebView webView) {
    this.webView = webView;
  }

  /**
   * Routes commands that arrive while the activity already exists; requestedIntent takes the new
   * intent, so openSecondaryAuthSubmitActivity forwards that command's extras.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    processCommand(requestedIntent = intent);
    super.onNewIntent(intent);
  }

  /**
   * Queues the attend-course link on the main-thread handler so the tab switch happens on the UI
   * thread after the caller returns.
   */
  public void moveToLmsViewByAttendLink(String kjkey, String kjUserDiv) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_LMS_ATTEND_COURSE_CONNECT;
    Bundle data = new Bundle();
    data.putString("KJKEY", kjkey);
    data.putString("KJ_USER_DIV", kjUserDiv);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Queues a notification link that tab 0 opens directly from its URL.
   */
  public void moveToLmsViewByNotification(String seq) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_LMS_NOTIFICATION_CONNECT;
    Bundle data = new Bundle();
    data.putString("seq", seq);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  public void  moveToLmsViewByTodo(String kjkey, String seq, String gubun) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_LMS_TODO_CONNECT;
    Bundle data = new Bundle();
    data.putString("kjkey", kjkey);
    data.putString("seq", seq);
    data.putString("gubun", gubun);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Queues an absence notification; handleMessage may fetch viewer data before opening tab 3.
   */
  public void moveToAbsenceViewByNotification(String seq) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_LMS_NOTIFICATION_ABSENCE;
    Bundle data = new Bundle();
    data.putString("seq", seq);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Queues a message notification that is resolved through a request before any tab switch.
   */
  public void moveToMessageViewByNotification(String seq) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_LMS_NOTIFICATION_MESSAGE;
    Bundle data = new Bundle();
    data.putString("seq", seq);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Queues the TALP notification, which opens TALPViewActivity.
   */
  public void moveToTALPViewByNotification(String seq) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_TALP_NOTIFICATION_CONNECT;
    Bundle data = new Bundle();
    data.putString("seq", seq);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Queues a MAIN_HANDLER_CS_NOTIFICATION_CONNECT message carrying seq.
   */
  public void moveToCSViewByNotification(String seq) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_CS_NOTIFICATION_CONNECT;
    Bundle data = new Bundle();
    data.putString("seq", seq);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Queues a MAIN_HANDLER_HELP_NOTIFICATION_CONNECT message carrying seq.
   */
  public void moveToHelpViewByNotification(String seq) {
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_HELP_NOTIFICATION_CONNECT;
    Bundle data = new Bundle();
    data.putString("seq", seq);
    msg.setData(data);
    mainHandler.sendMessage(msg);
    return;
  }

  /**
   * Copies every extra of the launch intent, including command and seq, into the form's intent, or
   * blank command and seq when no launch intent is kept. It then adds the caller name and the
   * device-auth flag.
   */
  private void openSecondaryAuthSubmitActivity(){
    Log.d(logTag, "openSecondaryAuthSubmitActivity");
    Intent intent = new Intent(context, SecondaryAuthSubmitActivity.class);
    if(null!=requestedIntent){
      if(null!=requestedIntent.getExtras()){
        intent.putExtras(requestedIntent.getExtras());
      }
    }else{
      intent.putExtra("command","");
      intent.putExtra("seq","");
    }
    intent.putExtra("name","MainActivity");
    intent.putExtra("isNeedDeviceAuth",AppManager.get().isNeedDeviceAuth());
    startActivityForResult(intent, MainActivity.ACTIVITY_SECONDARY_AUTH_SUBMIT_FORM);
  }

  /**
   * Maps the intent's "command" extra to an action, each guarded by whether its tab is in use:
   * connect and message need tab 0, absence needs tab 3, and the three TALP/CS/help commands need
   * menu 7. A command whose tab is unused falls through to the default of showing tab 0. A null
   * intent does nothing.
   */
  private void processCommand(Intent intent){

    if(null != intent) {
      String command = intent.getStringExtra("command");
      String from = intent.getStringExtra("name");
      String seq = intent.getStringExtra("seq");
      if ("app_connect".equals(command)&&mainFragmentPagerAdapter.getIsMenuUse(0)) {
        moveToLmsViewByNotification(seq);
      }else if("app_message".equals(command)&&mainFragmentPagerAdapter.getIsMenuUse(0)){
        moveToMessageViewByNotification(seq);
      }else if("app_absence".equals(command)&&mainFragmentPagerAdapter.getIsMenuUse(3)){
        moveToAbsenceViewByNotification(seq);
      }else if("app_talp_connect".equals(command)&&mainFragmentPagerAdapter.getIsMenuUse(7)){
        moveToTALPViewByNotification(seq);

      }else if("app_cs_connect".equals(command)&&mainFragmentPagerAdapter.getIsMenuUse(7)){
        moveToCSViewByNotification(seq);
      }else if("app_help_connect".equals(command)&&mainFragmentPagerAdapter.getIsMenuUse(7)){
        moveToHelpViewByNotification(seq);
      }else if("app_secondary_auth2".equals(command) || "app_alternate_login_auth2".equals(command)) {
        if(mainFragmentPagerAdapter.getIsMenuUse(0)) {
          openSecondaryAuthSubmitActivity();
        } else {
          changeMenuView(0);
        }
      } else {
        changeMenuView(0);
      }
    }
  }


  private LmsSyncService lmsSyncService;
  private LmsSyncService.LmsSyncServiceCallback lmsSyncServiceCallback;
  /**
   * True only between onServiceConnected and onServiceDisconnected.
   */
  private boolean isLmsSyncServiceBound;
  private ServiceConnection lmsSyncServiceConnection;

  /**
   * With a bound service the service refreshes the counts, presumably calling back through
   * refreshMenuBadge; otherwise the badges are redrawn at once from the stored counts.
   */
  public void syncBadgeCnt(){
    if(null!=lmsSyncService&&isLmsSyncServiceBound){
      lmsSyncService.syncBadgeCnt();
    }else{
      Log.i(logTag,"lmsSyncService is unavailable >>> "+lmsSyncService+" // "+isLmsSyncServiceBound);
      refreshBadge();
    }
  }

  /**
   * Safe to call from any thread, since it only queues MAIN_HANDLER_REFRESH_BADGE for the UI
   * thread.
   */
  public void refreshBadge(){
    Message msg = mainHandler.obtainMessage();
    msg.what = MAIN_HANDLER_REFRESH_BADGE;
    mainHandler.sendMessage(msg);
  }

  /**
   * In landscape the content and menu bar sit side by side and the bar becomes a vertical column
   * footer_height_land wide. In portrait it goes back to a horizontal strip footer_height tall
   * across the bottom. Button params are reset to wrap content both ways.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
      mainWrap.setOrientation(LinearLayout.HORIZONTAL);
      mainMenuBtnWrap.setOrientation(LinearLayout.VERTICAL);
      mainMenuBtnWrap.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_menu_bar_wrap_land));
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainMenuBtnWrap.getLayoutParams();
      int height = Math.round(getResources().getDimension(R.dimen.footer_height_land));
      layoutParams.width = height;
      layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
      mainMenuBtnWrap.setLayoutParams(layoutParams);

      for(Integer idx : customMainMenuButtonList.keySet()) {
        CustomMainMenuButton cmb = customMainMenuButtonList.get(idx);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cmb.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        cmb.setLayoutParams(lp);
      }

    }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
      mainWrap.setOrientation(LinearLayout.VERTICAL);
      mainMenuBtnWrap.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mainMenuBtnWrap.getLayoutParams();
      int height = Math.round(getResources().getDimension(R.dimen.footer_height));
      layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
      layoutParams.height = height;
      mainMenuBtnWrap.setLayoutParams(layoutParams);

      mainMenuBtnWrap.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.main_menu_bar_wrap));

      for(Integer idx : customMainMenuButtonList.keySet()) {
        CustomMainMenuButton cmb = customMainMenuButtonList.get(idx);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cmb.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        cmb.setLayoutParams(lp);
      }
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    // Cookie syncing runs only between onResume and onStop, and badges are refreshed every time
    // the screen comes back.
    AppManager.get().startSyncCookie();
    syncBadgeCnt();
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    AppManager.get().stopSyncCookie();
    super.onStop();
  }

  @Override
  protected void onDestroy() {

    // Matches the bindService in onCreate.
    unbindService(lmsSyncServiceConnection);

    if(null!=exitToast) {
      exitToast.cancel();
    }
    super.onDestroy();
  }

  /**
   * Clears the messaging instance id, saved login, badge counts, WebView cookies and the
   * skip-device-auth flag. It then starts LoginActivity on a cleared task with command "logout"
   * and finishes the calling activity.
   */
  public static void logoutApp(Context context, Activity activity){

    AppManager.get().resetFirebaseInstanceID(context);

    SharedPreferenceManager.resetLoginInfo(context);
    SharedPreferenceManager.resetBadgeCount(context);
    AppManager.get().resetWebViewCookie(true);
    AppManager.get().setSkipDeviceAuth(false);

    Intent intent = new Intent(activity,LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("name","MainActivity");
    intent.putExtra("command","logout");
    context.startActivity(intent);
    activity.finish();
  }


  /**
   * A first back press at the root shows a hint toast and arms the exit for 2000 ms. Example:
   * presses at 0 s and 1.5 s finish the activity. A second press at 2.5 s finds the flag already
   * reset by exitTask and starts the countdown again.
   */
  private void confirmExit() {
    if(isExitReady) {
      // Removing the pending reset stops it from running on the handler after finish.
      mainHandler.removeCallbacks(exitTask);

      finish();
    } else {
      isExitReady = true;
      if(null!= mToast) {
        mToast.cancel();
      }

      if(null==exitToast) {
        exitToast = Toast.makeText(context, getString(R.string.alert_app_finish_on_touch), Toast.LENGTH_SHORT);
      }
      exitToast.show();

      if(null==exitTask) {
        exitTask = new Runnable(){
          @Override
          public void run() {
            isExitReady = false;
          }
        };
      }
      mainHandler.postDelayed(exitTask, 2000);

    }
  }

  /**
   * Request code 101 warns about storage and 102 about camera, each only when the first result is
   * denied. Every other case, including other codes and an empty result array, shows the granted
   * message.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean isWarning = false;
    for(int i=0; i<permissions.length;i++){
      Log.i("permissions",permissions[i]);
    }
    if(requestCode == 101){
      isWarning = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
      if(isWarning){
        showToast(getString(R.string.cannot_grants_storage_permission));
      }
    }else if(requestCode == 102){
      isWarning = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
      if(isWarning){
        showToast(getString(R.string.cannot_grants_camera_permission));
      }
    }
    if(!isWarning){
      showToast(getString(R.string.permission_granted_msg));
    }

  }


  ///////////////////////////////////////////////////////////////////////////
  // 가상 키보드 Listener
  ///////////////////////////////////////////////////////////////////////////

  private void initOnGlobalLayoutListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
    // Estimates keyboard visibility from how much of the root view the visible window frame leaves
    // out. The threshold is 100 dp plus 48 on Lollipop and later, so 148 dp, which is 444 px at
    // density 3.0. A height difference at or above it counts as the keyboard being open.
    final int MAGIC_NUMBER = 100; /* 대략적인 가상키보드 높이 DP */
    final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

    final int EstimatedKeyboardDP = MAGIC_NUMBER + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0); //대략 마지막 줄 DP
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      private final Rect rect = new Rect();

      private boolean alreadyOpen;

      @Override
      public void onGlobalLayout() {
        // A pending screen-mode change takes one layout pass for itself and skips keyboard
        // detection in that pass.
        if (isNeedScreenModeCheck) {
          if (CURRENT_SCREEN_MODE == MENU_SCREENMODE_FULL) {
            showMainMenuTabBar(false);
            hideSystemUI();
          }
          else {
            showMainMenuTabBar(true);
            showSystemUI();
          }

          isNeedScreenModeCheck = false;
          return;
        }

        final int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, activityRootView.getResources().getDisplayMetrics());
        activityRootView.getWindowVisibleDisplayFrame(rect);
        final int heightDiff = activityRootView.getRootView().getHeight() - (rect.bottom - rect.top);
        final boolean isShown = heightDiff >= estimatedKeyboardHeight;

        // The listener is told only about changes, not about every layout pass.
        if (isShown == alreadyOpen) {
          return;
        }
        alreadyOpen = isShown;
        onKeyboardVisibilityListener.onVisibilityChanged(isShown);

      }
    });
  }

  /**
   * The bottom menu bar is hidden while the keyboard is open and shown again when it closes.
   */
  @Override
  public void onVisibilityChanged(boolean visible) {
    // 하단 메뉴 UI 의 표시 여부를 설정한다.
    showMainMenuTabBar(!visible);
  }

  public void showMainMenuTabBar(boolean isShow) {
    // Posted to the handler so the visibility change happens after the current layout pass instead
    // of inside it.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        mainMenuBtnWrap.setVisibility(isShow ? View.VISIBLE : View.GONE);
      }
    });
  }

  /**
   * ORs the immersive-sticky, hide-navigation, full-screen and stable-layout flags into the
   * current flags, so unrelated flags such as the light status bar stay as they are.
   */
  public void hideSystemUI() {
    Log.i(logTag, "hideSystemUI!!");

    int visibility = getWindow().getDecorView().getSystemUiVisibility();

    if ((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0) {
      visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0) {
      visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
      visibility = visibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
      visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      visibility = visibility | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) == 0) {
      visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }


    getWindow().getDecorView().setSystemUiVisibility(visibility);
  }

  /**
   * Clears exactly the six flags hideSystemUI sets and leaves every other flag untouched.
   */
  public void showSystemUI() {

    int visibility = getWindow().getDecorView().getSystemUiVisibility();

    if ((visibility & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) > 0) {
      visibility = visibility & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) > 0) {
      visibility = visibility & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) > 0) {
      visibility = visibility & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) > 0) {
      visibility = visibility & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) > 0) {
      visibility = visibility & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) > 0) {
      visibility = visibility & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }

    getWindow().getDecorView().setSystemUiVisibility(visibility);

  }

  ///////////////////////////////////////////////////////////////////////////
  // 화면 표시 모드
  ///////////////////////////////////////////////////////////////////////////

  public static final int MENU_SCREENMODE_DEFAULT = 0x0;
  public static final int MENU_SCREENMODE_FULL = 0x1;

  /**
   * Static, so the mode is shared by all instances in the process and outlives a recreated
   * activity.
   */
  public static int CURRENT_SCREEN_MODE = MENU_SCREENMODE_DEFAULT;

  boolean isNeedScreenModeCheck = false;

  /**
   * Acts only on a real change. It records the mode, sets the flag the global layout listener
   * checks and sets the requested orientation: sensor in full mode, user otherwise. The next
   * layout pass then hides or shows the menu bar and system UI.
   */
  public void setScreenMode(int screenMode) {
    if(screenMode!= CURRENT_SCREEN_MODE) {
      isNeedScreenModeCheck = true;
      CURRENT_SCREEN_MODE = screenMode;
      if (screenMode == MENU_SCREENMODE_FULL) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
      else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      }
    }
  }

}
