/*
 * Exposes native actions to JavaScript in the TALP page. The page can show a toast without
 * logging, end the screen on session loss after showing a message, log out through
 * MainActivity.logoutApp, or close the screen. nosession and closeEtcView only finish the parent
 * activity, and neither logs out.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class TALPJavascriptInterface {
    private FragmentWebViewInterface fragmentWebViewInterface;
    private Context context;

    public TALPJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface){
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }

    @JavascriptInterface
    public void showToast(String message) {
        // LOG_DIV_NO_LOGGING is used here, unlike the nosession toast, which uses LOG_DIV_INFO.
        MainActivity.showToast(context, message, MainActivity.LOG_DIV_NO_LOGGING);
    }

    @JavascriptInterface
    public void nosession(String message) {
        MainActivity.showToast(context, message, MainActivity.LOG_DIV_INFO);
        fragmentWebViewInterface.getParentActivity().finish();
    }

    @JavascriptInterface
    public void logoutApp() {
        MainActivity.logoutApp(context, fragmentWebViewInterface.getParentActivity());
    }

    @JavascriptInterface
    public void closeEtcView() {
        fragmentWebViewInterface.getParentActivity().finish();
    }
}
