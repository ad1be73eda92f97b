/*
 * Passes pull-to-refresh control back and forth with a parent SwipeRefreshLayout. A finger-down
 * disables the layout so the page scrolls on its own. A finger-up, or an over-scroll clamped at an
 * edge, enables it again. A parent of any other type is left alone.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeWebView extends WebView {
    public SwipeWebView(Context context) {
        super(context);
    }
    public SwipeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SwipeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected  void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY){
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        // A clamped value means the content has reached an edge, so a pull can now reach the
        // refresh layout.
        if (clampedX || clampedY)   {
            ViewParent viewParent = this.getParent();
            if(viewParent instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout parentView = (SwipeRefreshLayout) viewParent;
                parentView.setEnabled(true);
                parentView.setNestedScrollingEnabled(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView handles the event before the parent is toggled, and true is returned for
        // every event.
        super.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN){ // Down
            ViewParent viewParent = this.getParent();
            if(viewParent instanceof SwipeRefreshLayout){
                SwipeRefreshLayout parentView = (SwipeRefreshLayout) viewParent;
                parentView.setEnabled(false);
                parentView.setNestedScrollingEnabled(false);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP){ // Up
            ViewParent viewParent = this.getParent();
            if(viewParent instanceof SwipeRefreshLayout) {
                SwipeRefreshLayout parentView = (SwipeRefreshLayout) viewParent;
                parentView.setEnabled(true);
                parentView.setNestedScrollingEnabled(true);
            }
        }

        return true;
    }
}
