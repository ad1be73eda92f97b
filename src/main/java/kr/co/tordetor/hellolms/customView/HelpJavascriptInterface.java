package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

/**
 * JavaScript bridge for the help page; a lost session and the close button finish the parent
 * activity, and logout logs the app out as the main page's bridge does.
 */
public class HelpJavascriptInterface {
    private Context context;
    private FragmentWebViewInterface fragmentWebViewInterface;

    public HelpJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface) {
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }


    @JavascriptInterface
    public void showToast(String msg) {
        MainActivity.showToast(context, msg, MainActivity.LOG_DIV_NO_LOGGING);
    }

    // 세션이 끊긴 경우 메세지 알림과 함께 화면 종료 처리
    @JavascriptInterface
    public void nosession(String msg) {
        MainActivity.showToast(context, msg, MainActivity.LOG_DIV_INFO);
        fragmentWebViewInterface.getParentActivity().finish();
    }

    //    로그아웃
    @JavascriptInterface
    public void logoutApp() {
        MainActivity.logoutApp(context, fragmentWebViewInterface.getParentActivity());
    }

    @JavascriptInterface
    public void closeEtcView() {
        fragmentWebViewInterface.getParentActivity().finish();
    }
}
