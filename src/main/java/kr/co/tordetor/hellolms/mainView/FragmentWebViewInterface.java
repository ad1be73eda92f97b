/*
 * Contract used by the web clients and host activity: it exposes a fragment's WebView, clients,
 * host activity and refresh layout, saves and restores page state, takes the file-chooser
 * callbacks and camera target Uri, starts activities for a result and receives page start and
 * finish notices.
 */
package kr.co.tordetor.hellolms.mainView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;

public interface FragmentWebViewInterface
{
    void restoreWebView();
    void storeWebView();

    void loadWebViewHome();
    void setLastWebViewUrl(String url);

    WebView getWebView();

    void setFilePathCallbackNormal(ValueCallback<Uri> valueCallback);
    void setFilePathCallbackLollipop(ValueCallback<Uri[]> valueCallback);
    void setCapturedImageURI(Uri uri);
    void startInterfaceActivityForResult(Intent intent, int requestCode);

    MainWebViewClient getMainWebViewClient();
    MainWebChromeClient getMainWebChromeClient();

    Activity getParentActivity();
    SwipeRefreshLayout getSwifeRefreshLayout();

    void onPageStarted();
    void onPageFinished();
}
