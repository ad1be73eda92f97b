/*
 * Bridge that scripts in the class chat WebView can call. Besides toasts and logout, it forwards
 * title changes, view-state switches, and chat-server connect, disconnect and alarm requests to
 * the hosting ClassChatViewActivity. Each forwarding method fetches the activity from the
 * FragmentWebViewInterface at call time and casts it, so the host must be a ClassChatViewActivity;
 * when the activity is null, the method only logs. The view-state codes are fixed: 0 for the
 * current view, 1 for the previous view, 2 for the search view.
 */
package kr.co.tordetor.hellolms.customView;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.mainView.ClassChat.ClassChatViewActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class ClassChatJavascriptInterface {


    private Context context;
    private FragmentWebViewInterface fragmentWebViewInterface;


    public ClassChatJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface){
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }


    @JavascriptInterface
    public void showToast(String msg){
        MainActivity.showToast(this.context, msg, MainActivity.LOG_DIV_NO_LOGGING);
    }


    @JavascriptInterface
    public void nosession(String msg){
        MainActivity.showToast(this.context, msg, MainActivity.LOG_DIV_INFO);
        MainActivity.logoutApp(this.context, this.fragmentWebViewInterface.getParentActivity());
    }


    @JavascriptInterface
    public void logoutApp(){
        // Shows a fixed logout notice with info-level logging before handing off to
        // MainActivity.logoutApp.
        MainActivity.showToast(this.context, "로그아웃 되었습니다.", MainActivity.LOG_DIV_INFO);
        MainActivity.logoutApp(this.context, this.fragmentWebViewInterface.getParentActivity());

    }


    /**
     * WebView calls bridge methods on its own background thread, not the UI thread, so the
     * forwarded activity methods run there unless they switch threads themselves.
     */
    @JavascriptInterface
    public void setNavTitle(String title){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).setNavTitle(title);
        }else{
            Log.e("ClassChatJavascript", "setNavTitle activity is null");
        }
    }


    @JavascriptInterface
    public void showPrevView(){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).setClassChatViewState(1);
        }else{
            Log.e("ClassChatJavascript", "showPrevView activity is null");
        }
    }


    @JavascriptInterface
    public void showSearchView(){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).setClassChatViewState(2);
        }else{
            Log.e("ClassChatJavascript", "showSearchView activity is null");
        }
    }


    @JavascriptInterface
    public void showCurrentView(){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).setClassChatViewState(0);
        }else{
            Log.e("ClassChatJavascript", "showCurrentView activity is null");
        }
    }


    @JavascriptInterface
    public void connectChatServer(){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).connectChatServer();
        }else{
            Log.e("ClassChatJavascript", "connectChatServer activity is null");
        }
    }


    @JavascriptInterface
    public void disconnectChatServer(){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).disconnectChatServer();
        }else{
            Log.e("ClassChatJavascript", "disconnectChatServer activity is null");
        }
    }


    @JavascriptInterface
    public void alarmClassChat(){

        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((ClassChatViewActivity)activity).alarmClassChat();
        }else{
            Log.e("ClassChatJavascript", "alarmClassChat activity is null");
        }
    }


}
