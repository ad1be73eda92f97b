/*
 * Methods that scripts in a WebView page may call, each tagged @JavascriptInterface. They show
 * toasts, log out, or finish the host activity obtained from the FragmentWebViewInterface at call
 * time.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class CSJavascriptInterface {


    private Context context;
    private FragmentWebViewInterface fragmentWebViewInterface;


    public CSJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface){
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
        fragmentWebViewInterface.getParentActivity().finish();
    }

    @JavascriptInterface
    public void logoutApp(){
        MainActivity.logoutApp(this.context, fragmentWebViewInterface.getParentActivity());
    }


    @JavascriptInterface
    public void closeEtcView(){
        fragmentWebViewInterface.getParentActivity().finish();
    }



}
