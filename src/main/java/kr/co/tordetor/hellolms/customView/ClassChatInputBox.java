/*
 * Compound view for the class chat input row, inflated from classchat_chat_input. It exposes its
 * text field and send button and switches between three states. showConnectStatus shows exactly
 * one of the connecting indicator, the failure indicator or the input area, and setSendBtnColor
 * tints the send icon. All three constructors run the same inflation, so the child references are
 * set however the view is created.
 */
package kr.co.tordetor.hellolms.customView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kr.co.tordetor.hellolms.R;

public class ClassChatInputBox extends ConstraintLayout {

    /**
     * Codes for showConnectStatus; any value other than -1 or 0, such as 1 or 7, shows the input
     * area.
     */
    public static final int CHAT_STATUS_CONNECT_FAIL = -1;
    public static final int CHAT_STATUS_CONNECT_ING = 0;
    public static final int CHAT_STATUS_CONNECT_DONE = 1;


    EditText chatInput;
    ImageView chatSendBtn;
    View connectStatusFail;
    View connectStatusIng;
    View chatInputWrap;


    public ClassChatInputBox(Context context) {
        super(context);
        this.initView();
    }

    public ClassChatInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public ClassChatInputBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }


    private void initView(){

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added, so the layout root becomes a child of this
        // ConstraintLayout and findViewById below can reach its views.
        View view = inflater.inflate(R.layout.classchat_chat_input, this, false);
        addView(view);

        this.chatInput = findViewById(R.id.classchat_chat_input);
        this.chatSendBtn = findViewById(R.id.classchat_chat_send_btn);
        this.connectStatusFail = findViewById(R.id.classchat_chat_status_connect_fail);
        this.connectStatusIng = findViewById(R.id.classchat_chat_status_connect_ing);
        this.chatInputWrap = findViewById(R.id.classchat_chat_input_wrap);

    }



    public EditText getChatInput(){
        return this.chatInput;
    }

    public ImageView getChatSendBtn(){
        return this.chatSendBtn;
    }


    /**
     * Each branch sets all three views, so no earlier state is left showing.
     */
    public void showConnectStatus(int status){

        if(status == CHAT_STATUS_CONNECT_ING){
            this.connectStatusIng.setVisibility(VISIBLE);
            this.connectStatusFail.setVisibility(GONE);
            this.chatInputWrap.setVisibility(GONE);
        }else if(status == CHAT_STATUS_CONNECT_FAIL){
            this.connectStatusIng.setVisibility(GONE);
            this.connectStatusFail.setVisibility(VISIBLE);
            this.chatInputWrap.setVisibility(GONE);
        }else{
            this.connectStatusIng.setVisibility(GONE);
            this.connectStatusFail.setVisibility(GONE);
            this.chatInputWrap.setVisibility(VISIBLE);
        }

    }


    /**
     * SRC_IN keeps the icon's shape and replaces its colour. A string that Color.parseColor
     * rejects is logged and replaced by uiDarkRed, so the icon is tinted either way.
     */
    public void setSendBtnColor(String colorCode){

        try{
            this.chatSendBtn.getDrawable().setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.SRC_IN);
        }catch (Exception ex){
            Log.e("ClassChatInputBox", "Invalid colorCode >>> " + colorCode);

            int defaultThemeColor = getContext().getResources().getColor(R.color.uiDarkRed);
            this.chatSendBtn.getDrawable().setColorFilter(defaultThemeColor, PorterDuff.Mode.SRC_IN);
        }

    }


}
