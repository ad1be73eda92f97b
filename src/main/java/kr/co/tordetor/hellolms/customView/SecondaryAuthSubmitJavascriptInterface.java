/*
 * Exposes native actions to JavaScript in the secondary-authentication page. Session loss and
 * logout both show a toast and call MainActivity.logoutApp. The device-auth result sets or clears
 * AppManager's need-device-auth flag. The form-closing, biometric, device-auth and allow-biometric
 * calls are forwarded to the parent activity, which must be a SecondaryAuthSubmitActivity or the
 * cast fails. WebView calls these methods on its own background thread, not the UI thread.
 */
package kr.co.tordetor.hellolms.customView;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;
import kr.co.tordetor.hellolms.mainView.SecondaryAuth.SecondaryAuthSubmitActivity;

public class SecondaryAuthSubmitJavascriptInterface {
    private FragmentWebViewInterface fragmentWebViewInterface;
    private Context context;

    public SecondaryAuthSubmitJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface){
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }

    @JavascriptInterface
    public void nosession(String message) {
        MainActivity.showToast(context, message, MainActivity.LOG_DIV_INFO);
        MainActivity.logoutApp(context, fragmentWebViewInterface.getParentActivity());
    }

    @JavascriptInterface
    public void logoutApp() {
        MainActivity.showToast(context, "로그아웃 되었습니다.", MainActivity.LOG_DIV_INFO);
        MainActivity.logoutApp(context, fragmentWebViewInterface.getParentActivity());
    }

    @JavascriptInterface
    public void deviceAuthResultUpdate(boolean result){
        // A successful device authentication clears the need-device-auth flag, and a failed one
        // sets it.
        if(result){
            AppManager.get().setIsNeedDeviceAuth(false);
        }else{
            AppManager.get().setIsNeedDeviceAuth(true);
        }
    }

    @JavascriptInterface
    public void closeSecondaryAuthSubmitForm(boolean isSuccess){
        Activity activity = fragmentWebViewInterface.getParentActivity();
        // A missing parent activity is only logged, so the page call has no effect.
        if(activity != null){
            ((SecondaryAuthSubmitActivity) activity).closeSecondaryAuthSubmitForm(isSuccess);
        }else{
            Log.e("SecondaryAuthSubmit", "closeSecondaryAuthSubmitForm >>> activity is null");
        }
    }

    @JavascriptInterface
    public void startBiometricForSecondaryAuth(){
        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((SecondaryAuthSubmitActivity) activity).startBiometricForSecondaryAuth();
        }else{
            Log.e("SecondaryAuthSubmit", "startBiometricForSecondaryAuth >>> activity is null");
        }
    }

    @JavascriptInterface
    public void startDeviceAuthForm(){
        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((SecondaryAuthSubmitActivity) activity).startDeviceAuthForm();
        }else{
            Log.e("SecondaryAuthSubmit", "startDeviceAuthForm >>> activity is null");
        }
    }

    @JavascriptInterface
    public void initIsAllowBiometric(){
        Activity activity = fragmentWebViewInterface.getParentActivity();
        if(activity != null){
            ((SecondaryAuthSubmitActivity) activity).initIsAllowBiometric();
        }else{
            Log.e("SecondaryAuthSubmit", "initIsAllowBiometric >>> activity is null");
        }
    }
}
