/*
 * Passes results sent through Android's ResultReceiver to whichever Receiver was last set, and
 * drops results that arrive while none is set. With a non-null Handler, delivery runs on that
 * handler's thread.
 */
package kr.co.tordetor.hellolms.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * 백그라운드 작업 결과 Receiver
 */
public class BackgroundResultReceiver extends ResultReceiver{

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = -1;

    private Receiver mReceiver;

    public BackgroundResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Replacing or clearing the receiver takes effect from the next delivered result.
     */
    public void setReceiver(Receiver receiver){
        this.mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if(this.mReceiver != null){
            this.mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver{
        void onReceiveResult(int resultCode, Bundle resultData);
    }



}
