/*
 * Bridge object for a login page's JavaScript: it sends the web view back to its home page, closes
 * the host activity with RESULT_OK after login, and records in AppManager whether device
 * authentication is still needed.
 */
package kr.co.tordetor.hellolms.customView;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

public class LoginJavascriptInterface {
    private Context context;
    private FragmentWebViewInterface fragmentWebViewInterface;

    public LoginJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface) {
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }

    @JavascriptInterface
    public void logoutApp() {
        Log.i("MainJavascriptInterface", "logoutApp");
        // Bridge methods run off the UI thread, so the page load is posted to the web view's
        // thread.
        fragmentWebViewInterface.getWebView().post(new Runnable() {
            @Override
            public void run() {
                fragmentWebViewInterface.loadWebViewHome();
            }
        });
    }

    @JavascriptInterface
    public void loginUpdate() {
        fragmentWebViewInterface.getParentActivity().setResult(Activity.RESULT_OK);
        fragmentWebViewInterface.getParentActivity().finish();
    }

    @JavascriptInterface
    public void deviceAuthResultUpdate(boolean isUpdate) {
        // true clears the device-auth flag and false sets it, so the stored flag is always the
        // inverse of isUpdate.
        if (isUpdate) {
            AppManager.get().setIsNeedDeviceAuth(false);
        } else {
            AppManager.get().setIsNeedDeviceAuth(true);
        }

    }

}
