/*
 * Hosts one main-menu page as a WebView inside a pull-to-refresh layout, with an app bar titled
 * from menu_button_7 and a home page built from the LMS to-do list form URL. onCreateView sets up
 * the bar, creates the web clients once, attaches them through initWeb, then registers the
 * fragment and its WebView with MainActivity. Page state is saved into webViewBundle in onStop and
 * restored when the view is rebuilt, falling back to the home URL when nothing was saved. File
 * uploads use the chooser callbacks, which onActivityResult answers and clears, and a flag it sets
 * stops the next onResume from reloading.
 */
package kr.co.tordetor.hellolms.mainView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.LMSRequest.LMSRequestUtil;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.R;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.customView.CustomMainAppBar;
import kr.co.tordetor.hellolms.customView.MainWebChromeClient;
import kr.co.tordetor.hellolms.customView.MainWebViewClient;
import kr.co.tordetor.hellolms.customView.WebViewFactory;

public class FragmentMainMenuView7 extends Fragment
        implements FragmentWebViewInterface
{
    private CustomMainAppBar customMainAppBar;

    private Context context;
    private SharedPreferences sharedPreferences;
    private WebView webView;
    /**
     * Saved WebView state; null until onStop first runs, in which case restoreWebView loads the
     * home page instead.
     */
    private Bundle webViewBundle;
    private MainWebViewClient mainWebViewClient;

    private MainWebChromeClient mainWebChromeClient;
    private String lastWebViewUrl;

    /**
     * Pending chooser callbacks, single-Uri and Uri-array forms, set through the setters;
     * onActivityResult answers each once and then sets it to null so a later result cannot reach
     * it.
     */
    private ValueCallback<Uri> filePathCallbackNormal;
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * Set by onActivityResult for either chooser request code and consumed by the next onResume,
     * which always resets it to false.
     */
    private boolean isReturnFromFileChooser;
    /**
     * Camera capture target, returned as the only result when the array chooser comes back OK
     * without an intent.
     */
    private Uri mCapturedImageURI;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    private MainActivity parentActivity;

    private View loadingSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_main_menu_view7, container, false);

        context = view.getContext();
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS);


        customMainAppBar = view.findViewById(R.id.fragment_main_menu_view7_appbar);
        Log.i("appbar", String.valueOf(customMainAppBar));

        customMainAppBar.setAppBarTitle(getString(R.string.menu_button_7));
        customMainAppBar.showLeftBtn(false);
        customMainAppBar.showRightBtn(false);

        // The stored college colour is passed on as is; with nothing stored the bar receives an
        // empty string.
        String color = SharedPreferenceManager.getSharedPreferences(context).getString(SharedPreferenceManager.SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        customMainAppBar.setAppBarColor(color);

        // The clients are only created when missing, so they outlive a rebuilt view and keep
        // referring to this fragment instance.
        if (mainWebViewClient == null)
            mainWebViewClient = new MainWebViewClient(context, this);

        if (mainWebChromeClient == null)
            mainWebChromeClient = new MainWebChromeClient(context, this);

        // Must run before the activity receives the WebView below, because initWeb is what assigns
        // the webView field passed to setWebView.
        initWeb(view.findViewById(R.id.fragment_main_menu_view7_webview));

        // The cast throws ClassCastException if the host activity is not MainActivity.
        parentActivity = (MainActivity)getActivity();
        parentActivity.setFragmentWebViewInterface(this);
        parentActivity.setWebView(webView);

        swipeRefreshLayout = view.findViewById(R.id.fragment_main_menu_view7_form);

        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The no-argument Handler posts to the current thread's looper; after 500 ms the
                // indicator is hidden before the page is reloaded.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefreshLayout.setRefreshing(false);

                        // Reload the topmost child WebView (e.g. an opened popup) if there is one
                        if (webView.getChildCount() > 0)
                        {
                            if (webView.getChildAt(webView.getChildCount() - 1) instanceof WebView)
                            {
                                WebView secondWebView = (WebView) webView.getChildAt(webView.getChildCount() - 1);
                                secondWebView.reload();
                            }
                            else
                                webView.reload();
                        }
                        else
                            webView.reload();
                    }

                }, 500);
            }
        };

        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);


        loadingSpinner = view.findViewById(R.id.fragment_main_menu_view7_loading);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        // Back from the file chooser the page keeps the picked file, so it is not reloaded.
        if (webView != null && !isReturnFromFileChooser)
            webView.reload();
        isReturnFromFileChooser = false;

        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Saving here lets the next onCreateView, through initWeb and restoreWebView, bring back
        // the same page rather than the home URL.
        storeWebView();

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);

        super.onDestroyView();
    }

    /**
     * The passed view must be a WebView; the clients created in onCreateView must already exist,
     * since they are attached before the shared settings are applied and the saved state or home
     * page is loaded.
     */
    public void initWeb(View view)
    {
        webView = (WebView) view;
        webView.setWebViewClient(mainWebViewClient);
        webView.setWebChromeClient(mainWebChromeClient);
        WebViewFactory.initWebViewSetting(context, webView, this);

        restoreWebView();
    }

    @Override
    public void loadWebViewHome()
    {
        // The https flag from AppManager is handed to the URL builder, so the scheme follows the
        // app setting.
        loadWebViewUrl(LMSRequestUtil.getLmsTodoListFormUrl(AppManager.get().isHttps()));
    }

    public void loadWebViewUrl(String url)
    {
        webView.loadUrl(url);
    }

    @Override
    public void setLastWebViewUrl(String url)
    {
        lastWebViewUrl = url;
    }

    @Override
    public WebView getWebView()
    {
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The flag is set for both chooser codes even when no callback is pending, and cleared for
        // every other request code.
        isReturnFromFileChooser = requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL || requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP;
        if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_NORMAL)
        {
            if (filePathCallbackNormal == null)
                return;

            // A cancelled chooser or one with no intent gives the callback null.
            Uri result = (data == null || resultCode != Activity.RESULT_OK ? null : data.getData());

            filePathCallbackNormal.onReceiveValue(result);
            filePathCallbackNormal = null;
        }
        else if (requestCode == MainActivity.ACTIVITY_REQUEST_FILECHOOSER_LOLLIPOP)
        {
            if (filePathCallbackLollipop == null)
                return;

            // Starts empty so a cancelled chooser still answers the callback, with no files.
            Uri[] result = new Uri[]{};

            // FileChooserParams.parseResult exists only from API 21, so the array callback is
            // answered only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // No intent returned means the camera capture was used
                    if (data == null)
                        result = new Uri[]{mCapturedImageURI};
                    else
                        result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }

                // For example RESULT_OK with an intent holding one picked Uri delivers a
                // one-element array; the field then stays null until setFilePathCallbackLollipop
                // is called again.
                filePathCallbackLollipop.onReceiveValue(result);
                filePathCallbackLollipop = null;
            }
        }
    }

    @Override
    public void setFilePathCallbackNormal(ValueCallback<Uri> valueCallback)
    {
        filePathCallbackNormal = valueCallback;
    }

    @Override
    public void setFilePathCallbackLollipop(ValueCallback<Uri[]> valueCallback)
    {
        filePathCallbackLollipop = valueCallback;
    }

    @Override
    public void setCapturedImageURI(Uri uri)
    {
        mCapturedImageURI = uri;
    }

    @Override
    public void startInterfaceActivityForResult(Intent intent, int requestCode)
    {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity getParentActivity()
    {
        return parentActivity;
    }

    @Override
    public void onPageStarted()
    {
        // Spinner visibility follows page loads: shown here, and set to GONE in onPageFinished so
        // it takes no layout space.
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished()
    {
        loadingSpinner.setVisibility(View.GONE);
    }

    @Override
    public SwipeRefreshLayout getSwifeRefreshLayout()
    {
        return swipeRefreshLayout;
    }

    @Override
    public void restoreWebView()
    {
        // A missing bundle (no save yet) or an empty one both fall back to the home page;
        // otherwise the saved back-forward state is restored.
        if (webViewBundle == null)
            loadWebViewHome();
        else
        {
            if (!webViewBundle.isEmpty())
                webView.restoreState(webViewBundle);
            else
                loadWebViewHome();

        }

    }

    @Override
    public void storeWebView()
    {
        if (webView != null)
        {
            // A fresh Bundle on each save keeps keys from an earlier save out of this one; with no
            // WebView the old state is dropped.
            webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
        }
        else
            webViewBundle = null;

    }

    @Override
    public MainWebChromeClient getMainWebChromeClient()
    {
        return mainWebChromeClient;
    }

    @Override
    public MainWebViewClient getMainWebViewClient()
    {
        return mainWebViewClient;
    }

    @Override
    public void onConfigurationChanged(Configuration sConfig)
    {
        super.onConfigurationChanged(sConfig);
    }
}
