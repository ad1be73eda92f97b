/*
 * Compound app bar inflated from main_app_bar, holding a title, an image button on the left and a
 * text button on the right. Every constructor starts it with the app name as title and both
 * buttons hidden. Callers then change the title, button visibility and background colour through
 * the setters, or reach the child views through the getters to attach listeners.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kr.co.tordetor.hellolms.R;

public class CustomMainAppBar extends ConstraintLayout {

    ConstraintLayout appBarWrap;
    TextView appBarTitle;
    ImageView appBarLeftBtn;
    TextView appBarRightBtn;

    public CustomMainAppBar(Context context) {
        super(context);
        this.initView(context.getString(R.string.app_name), false, false);
    }

    public CustomMainAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context.getString(R.string.app_name), false, false);
    }

    public CustomMainAppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(context.getString(R.string.app_name), false, false);
    }


    /**
     * The title and visibility are applied only after the child views are found, because the
     * setters dereference them.
     */
    private void initView(String title, boolean isShowLeftBtn, boolean isShowRightBtn){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.main_app_bar, this, false);
        addView(view);

        appBarWrap = (ConstraintLayout)findViewById(R.id.appBarWrap);
        appBarTitle = (TextView)findViewById(R.id.appBarTitle);
        appBarLeftBtn = (ImageView)findViewById(R.id.appBarLeftBtn);
        appBarRightBtn = (TextView)findViewById(R.id.appBarRightBtn);

        setAppBarTitle(title);
        showLeftBtn(isShowLeftBtn);
        showRightBtn(isShowRightBtn);
    }

    public ConstraintLayout getAppBarWrap(){
        return this.appBarWrap;
    }

    public TextView getAppBarTitle(){
        return this.appBarTitle;
    }

    public ImageView getAppBarLeftBtn(){
        return this.appBarLeftBtn;
    }

    public TextView getAppBarRightBtn(){
        return this.appBarRightBtn;
    }

    public void setAppBarTitle(String title){
        appBarTitle.setText(title);
    }

    /**
     * GONE, not INVISIBLE, so a hidden button takes no space in the layout.
     */
    public void showLeftBtn(boolean isShow){
        if(isShow){
            appBarLeftBtn.setVisibility(VISIBLE);
        }else{
            appBarLeftBtn.setVisibility(GONE);
        }
    }

    public void showRightBtn(boolean isShow){
        if(isShow){
            appBarRightBtn.setVisibility(VISIBLE);
        }else{
            appBarRightBtn.setVisibility(GONE);
        }
    }

    /**
     * A string that Color.parseColor rejects is logged at info level and replaced by
     * defaultThemeColor, so the bar's background is set either way.
     */
    public void setAppBarColor(String colorCode){
        try{
            this.appBarWrap.setBackgroundColor(Color.parseColor(colorCode));
        }catch (Exception ex){
            Log.i("CustomMainAppBar", "Invalid colorCode >>> " + colorCode);

            int defaultThemeColor = getResources().getColor(R.color.defaultThemeColor);
            this.appBarWrap.setBackgroundColor(defaultThemeColor);
        }
    }

}
