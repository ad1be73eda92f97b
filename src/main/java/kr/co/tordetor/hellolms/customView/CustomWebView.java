/*
 * Wraps a WebView in a pull-to-refresh layout inflated from customview_swipewebview and exposes
 * both inner views to callers. A pull reloads the page after a 500 ms delay, and a scroll listener
 * allows pulling only while the page sits at its top. The reload does not clear the spinner;
 * callers drive it through showRefreshing, which posts the change to the UI thread.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kr.co.tordetor.hellolms.R;

public class CustomWebView extends SwipeRefreshLayout {

    private WebView webView;

    private SwipeRefreshLayout swipeRefreshLayout;

    public CustomWebView(Context context) {
        super(context);
        initView();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    public void initView() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
        View v = li.inflate(R.layout.customview_swipewebview, this, false);
        addView(v);

        // webView and swipeRefreshLayout are the views inside the inflated layout; the two getters
        // below return these same instances.
        webView = findViewById(R.id.customview_swipewebview_webview);

        swipeRefreshLayout = findViewById(R.id.customview_swipewebview_swipe_layout);
        swipeRefreshLayout.setOnRefreshListener (new OnRefreshListener() {
            @Override
            public void onRefresh() {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reloading does not stop the spinner; it keeps spinning until
                        // showRefreshing(false) or setRefreshing(false) is called.
                        webView.reload();
                    }
                }, 500);
            }
        });

        // 웹뷰가 최상단일 때만 당겨서 새로고침 허용
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // At scrollY 0 pulling is allowed; at, say, scrollY 120 the layout is disabled, so
                // a downward drag scrolls the page instead of starting a refresh.
                if (CustomWebView.this.webView.getScrollY() == 0) {
                    swipeRefreshLayout.setNestedScrollingEnabled(true);
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setNestedScrollingEnabled(false);
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });


    }

    public WebView getWebView() {
        return this.webView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return this.swipeRefreshLayout;
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MainMenuButton);
        setTypeArray(typedArray);
        typedArray.recycle();
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MainMenuButton, defStyle, 0);
        setTypeArray(typedArray);
        typedArray.recycle();
    }

    private void setTypeArray(TypedArray typedArray) {}

    public void showRefreshing(boolean isShow) {
        if (swipeRefreshLayout != null) {
            if (isShow) {
                // Posting runs the change from the view's message queue on the UI thread, so this
                // method can be called from any thread.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            } else {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Turning the spinner off is skipped while the layout is not shown, for
                        // example when it or a parent is hidden.
                        if (swipeRefreshLayout.isShown()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        }
    }


}
