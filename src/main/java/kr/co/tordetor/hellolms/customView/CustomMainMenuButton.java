/*
 * Builds a menu button by inflating main_menu_button into this LinearLayout and keeping its image
 * and badge views. The XML constructors read styled attributes only after inflation, so
 * setTypeArray can already reach those views. Callers then show a badge count, swap the image,
 * switch its background on with a color resource or color string or off to gray, and store an
 * index for their own use.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import kr.co.tordetor.hellolms.R;

public class CustomMainMenuButton extends LinearLayout {

    /**
     * Plain value kept for callers; nothing in this class reads it.
     */
    private int menuIdx;

    private LinearLayout menuButtonWrap;
    private ImageView menuImg;
    private TextView alarmCnt;

    private TextView menuTitle;


    public CustomMainMenuButton(Context context) {
        super(context);
        initView();
    }

    public CustomMainMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        // Must follow initView: setTypeArray writes to menuImg and alarmCnt, which stay null until
        // the layout is inflated.
        getAttrs(attrs);
    }

    public CustomMainMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        getAttrs(attrs, defStyle);
    }

    private void initView() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
        // attachToRoot is false, so the inflated root is returned and added explicitly; the
        // findViewById calls below then search the attached tree.
        View v = li.inflate(R.layout.main_menu_button, this, false);
        addView(v);

        menuButtonWrap = findViewById(R.id.menuButtonWrap);
        menuImg = findViewById(R.id.menuImg);
        alarmCnt = findViewById(R.id.alarmCnt);
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MainMenuButton);
        setTypeArray(typedArray);
        // The TypedArray is recycled only after setTypeArray has read both of its values.
        typedArray.recycle();
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MainMenuButton, defStyle, 0);
        setTypeArray(typedArray);
        typedArray.recycle();
    }

    private void setTypeArray(TypedArray typedArray) {
        // Index 2 of the MainMenuButton styleable gives the image and defaults to a platform
        // drawable; index 0 gives the badge count and defaults to 0, which hides the badge.
        setButtonImage(typedArray.getResourceId(2, android.R.drawable.editbox_dropdown_light_frame));
        setMenuBadgeCnt(typedArray.getInt(0, 0));
    }

    public void setMenuIdx(int menuIdx) {
        this.menuIdx = menuIdx;
    }

    public int getMenuIdx() {
        return this.menuIdx;
    }

    public void setMenuBadgeCnt(int cnt) {
        // For example, 3 shows "3"; 0 or a negative count hides the badge with INVISIBLE, so its
        // space in the layout is kept.
        if (cnt > 0) {
            alarmCnt.setVisibility(VISIBLE);
            alarmCnt.setText(String.valueOf(cnt));
        } else {
            alarmCnt.setVisibility(INVISIBLE);
            alarmCnt.setText("");
        }
    }

    public void setButtonImage(int resId) {
        menuImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null));
    }

    public void setButtonOff() {
        menuImg.setBackgroundColor(getResources().getColor(R.color.uiMenuDefaultGray));
    }

    public void setButtonOn(int colorId) {
        menuImg.setBackgroundColor(getResources().getColor(colorId));
    }

    public void setButtonOn(String colorCode) {
        // A malformed code such as "#12" makes parseColor throw, and the background falls back to
        // defaultThemeColor.
        try {
            menuImg.setBackgroundColor(Color.parseColor(colorCode));
        } catch(Exception e) {
            Log.i("CustomMainMenuButton", "Invalid colorCode >>> " + colorCode);
            menuImg.setBackgroundColor(getResources().getColor(R.color.defaultThemeColor));
        }
    }


}
