/*
 * Bridge object exposing native actions to the main web pages' JavaScript. Its calls fall into
 * three groups: session handling through MainActivity's toast and logout, counters saved in shared
 * preferences with the menu badge refreshed, and navigation. Navigation either asks MainActivity
 * to move its own view or starts another activity for result through the fragment interface, with
 * one request code per screen. Several methods cast the host activity to MainActivity or
 * ApprovedAbsenceViewActivity, so they depend on that host.
 */
package kr.co.tordetor.hellolms.customView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.MainActivity;
import kr.co.tordetor.hellolms.SharedPreferenceManager;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceImageViewActivity;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceUpdateActivity;
import kr.co.tordetor.hellolms.mainView.ApprovedAbsence.ApprovedAbsenceViewActivity;
import kr.co.tordetor.hellolms.mainView.ClassChat.ClassChatViewActivity;
import kr.co.tordetor.hellolms.mainView.Etc.TALPViewActivity;
import kr.co.tordetor.hellolms.mainView.FragmentWebViewInterface;

/** 웹뷰에서 사용할 Javascript 인터페이스 */
public class MainJavascriptInterface {
    private Context context;
    private FragmentWebViewInterface fragmentWebViewInterface;

    public MainJavascriptInterface(Context context, FragmentWebViewInterface fragmentWebViewInterface) {
        this.context = context;
        this.fragmentWebViewInterface = fragmentWebViewInterface;
    }


    @JavascriptInterface
    public void showToast(String msg) {
        MainActivity.showToast(context, msg, MainActivity.LOG_DIV_NO_LOGGING);
    }

    // 세션이 끊겨진 경우 메세지 알림과 함께 로그아웃 처리
    @JavascriptInterface
    public void nosession(String msg) {
        MainActivity.showToast(context, msg, MainActivity.LOG_DIV_INFO);
        // Unlike the help-page bridge, a lost session here logs the app out instead of only
        // closing the activity.
        MainActivity.logoutApp(context, fragmentWebViewInterface.getParentActivity());
    }

    @JavascriptInterface
    public void logoutApp() {
        // A fixed logged-out message is shown here instead of page-supplied text as in nosession.
        MainActivity.showToast(context, "로그아웃 되었습니다.", MainActivity.LOG_DIV_INFO);
        MainActivity.logoutApp(context, fragmentWebViewInterface.getParentActivity());
    }

    @JavascriptInterface
    public void goMessagePop(String MessageSeq) {
        // The host must be MainActivity; any other activity makes this cast throw.
        MainActivity mainActivity = (MainActivity) fragmentWebViewInterface.getParentActivity();
        // String.valueOf on a String returns it unchanged, except that null becomes the text
        // "null".
        mainActivity.moveToMessageViewByNotification(String.valueOf(MessageSeq));
    }

    @JavascriptInterface
    public void goLmsViewPage(String lmsSeq) {
        MainActivity mainActivity = (MainActivity) fragmentWebViewInterface.getParentActivity();
        mainActivity.moveToLmsViewByNotification(String.valueOf(lmsSeq));
    }

    @JavascriptInterface
    public void goLmsViewPageByTodo(String lmsSeq, String courseClassSeq, String todoAuth) {
        MainActivity mainActivity = (MainActivity) fragmentWebViewInterface.getParentActivity();
        // Each argument passes through String.valueOf, so a missing value reaches MainActivity as
        // the text "null".
        mainActivity.moveToLmsViewByTodo(String.valueOf(lmsSeq), String.valueOf(courseClassSeq), String.valueOf(todoAuth));
    }

    // 웹페이지에서 요청하면 결석신고 페이지로 이동
    @JavascriptInterface
    public void goAbsencePage(String seq) {
        MainActivity mainActivity = (MainActivity) fragmentWebViewInterface.getParentActivity();
        // seq reaches MainActivity as text, with null arriving as "null".
        mainActivity.moveToAbsenceViewByNotification(String.valueOf(seq));

    }

    @JavascriptInterface
    public void updateNotifierCnt(int cnt) {
        // commit writes synchronously, so the count is stored before refreshBadge runs below.
        SharedPreferenceManager.getSharedPreferences(context)
                .edit().putInt(SharedPreferenceManager.SHAERED_KEY_ALARM_CNT, cnt).commit();

        // Other host activities still store the count but get no badge refresh.
        if (fragmentWebViewInterface.getParentActivity() instanceof MainActivity) {
            ((MainActivity) fragmentWebViewInterface.getParentActivity()).refreshBadge();
        }
    }

    @JavascriptInterface
    public void updateAbsenceCnt(int cnt) {
        SharedPreferenceManager.getSharedPreferences(context)
                .edit().putInt(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_CNT, cnt).commit();
    }

    // 결석 승인 리스트의 탭 인덱스 저장
    @JavascriptInterface
    public void updateAbsenceListTab(int tabIdx) {
        // The tab index is stored as text, for example 2 as "2", unlike the integer counters
        // above.
        SharedPreferenceManager.getSharedPreferences(context)
                .edit().putString(SharedPreferenceManager.SHAERED_KEY_APPROVED_ABSENCE_TAB, String.valueOf(tabIdx)).commit();
    }

    // 할일 개수 저장 후 배지 갱신
    @JavascriptInterface
    public void updateTodoCnt(int cnt) {
        SharedPreferenceManager.getSharedPreferences(context)
                .edit().putInt(SharedPreferenceManager.SHAERED_KEY_TODO_CNT, cnt).commit();

        if (fragmentWebViewInterface.getParentActivity() instanceof MainActivity) {
            ((MainActivity) fragmentWebViewInterface.getParentActivity()).refreshBadge();
        }
    }

    @JavascriptInterface
    public void goBackAbsenceListForm(int formType) {
        // formType 1 requires the host to be ApprovedAbsenceViewActivity, or the cast throws; any
        // other value closes whatever host there is. Both paths return RESULT_OK to the caller.
        if (formType == 1) {
            ApprovedAbsenceViewActivity approvedAbsenceViewActivity = (ApprovedAbsenceViewActivity) fragmentWebViewInterface.getParentActivity();
            approvedAbsenceViewActivity.setResult(Activity.RESULT_OK);
            approvedAbsenceViewActivity.finish();
        } else {
            fragmentWebViewInterface.getParentActivity().setResult(Activity.RESULT_OK);
            fragmentWebViewInterface.getParentActivity().finish();
        }
    }

    /**
     * 겯석계 수정 요청
     **/
    @JavascriptInterface
    public void showAbsenceUpdateForm(String seq) {
        // 기존 다른 액비티비티에서 열린 폼이 있으면 닫고 다시 열기
        Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), ApprovedAbsenceUpdateActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task, closing the activities
        // above it and delivering the new seq through onNewIntent instead of creating a second
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("seq", seq);
        // The request code lets the fragment tell this screen's result apart from the other
        // screens opened here.
        fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_APPROVED_ABSENCE_UPDATE);

    }

    /**
     * 결석계 스캔파일 확대보기 요청
     **/
    @JavascriptInterface
    public void showAbsenceImageViewPop(String seq) {
        Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), ApprovedAbsenceImageViewActivity.class);
        // NO_HISTORY drops the image viewer from the back stack as soon as the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("seq", seq);
        // The image viewer has its own request code, separate from the view and update forms.
        fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_APPROVED_ABSENCE_IMAGE_VIEW);

    }

    /**
     * 결석계 보기 요청 : 이름, uid 함께 전달
     **/
    @JavascriptInterface
    public void showAbsenceViewPop(String seq, String listName, String listUid) {
        // 기존 다른 액비티비티에서 열린 폼이 있으면 닫고 다시 열기
        Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), ApprovedAbsenceViewActivity.class);
        // The name and uid travel as extras next to seq; the one-argument overload below sends
        // only seq to the same screen with the same request code.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("seq", seq);
        intent.putExtra("name", listName);
        intent.putExtra("uid", listUid);
        fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_APPROVED_ABSENCE_VIEW);

    }

    /**
     * 결석계 보기 요청.
     **/
    @JavascriptInterface
    public void showAbsenceViewPop(String seq) {
        // 기존 다른 액비티비티에서 열린 폼이 있으면 닫고 다시 열기
        Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), ApprovedAbsenceViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("seq", seq);
        fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_APPROVED_ABSENCE_VIEW);

    }

    @JavascriptInterface
    public void goAttendPage(String lmsSeq, String courseClassSeq) {
        MainActivity mainActivity = (MainActivity) fragmentWebViewInterface.getParentActivity();
        // Unlike the notification paths, the sequence values are passed on as received, without
        // String.valueOf.
        mainActivity.moveToLmsViewByAttendLink(lmsSeq, courseClassSeq);

    }

    @JavascriptInterface
    public void goChattingRoom(String kjkey, String authDiv) {
        // 기존 다른 액비티비티에서 열린 폼이 있으면 닫고 다시 열기
        Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), ClassChatViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("kjkey", kjkey);
        intent.putExtra("authDiv", authDiv);
        // Only the from extra differs from openClassChat: "talk" here and "main" there; both use
        // the same request code.
        intent.putExtra("from", "talk");
        fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_CLASSCHAT_VIEW);
    }

    @JavascriptInterface
    public void openClassChat(String kjkey, String authDiv) {
        // 기존 다른 액비티비티에서 열린 폼이 있으면 닫고 다시 열기
        Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), ClassChatViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("kjkey", kjkey);
        intent.putExtra("authDiv", authDiv);
        intent.putExtra("from", "main");
        fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_CLASSCHAT_VIEW);
    }

    // 전체화면 화면 모드로변경
    @JavascriptInterface
    public void setFullScreenMode() {
        Activity activity = fragmentWebViewInterface.getParentActivity();
        // Calls are ignored unless the host is MainActivity.
        if ((activity != null) && (activity instanceof MainActivity)) {
            ((MainActivity) activity).setScreenMode(MainActivity.MENU_SCREENMODE_FULL);
        }
    }

    // 기본 화면 모드로
    @JavascriptInterface
    public void setDefaultScreenMode() {
        Activity activity = fragmentWebViewInterface.getParentActivity();
        if ((activity != null) && (activity instanceof MainActivity)) {
            ((MainActivity) activity).setScreenMode(MainActivity.MENU_SCREENMODE_DEFAULT);
        }
    }

    @JavascriptInterface
    public void viewEtcPage(String authAlias) {

        // A null alias skips this branch but still ends at the toast below, because
        // SYSTEM_ID_TALP.equals(null) is false; "" and "undefined" are rejected here.
        if ((authAlias != null) && ("".equals(authAlias) || "undefined".equals(authAlias))) {
            MainActivity.showToast(context, "유효하지 않은 구분값입니다.", MainActivity.LOG_DIV_NO_LOGGING);
        } else {


            // Only the TALP alias is recognized; it opens TALPViewActivity with that alias as an
            // extra.
            if (AppManager.SYSTEM_ID_TALP.equals(authAlias)) {
                Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), TALPViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("alias", AppManager.SYSTEM_ID_TALP);
                // ACTIVITY_REQUEST_TALP_VIEW is shared with openExtPop, so results from both look
                // the same to the fragment.
                fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_TALP_VIEW);
            } else {
                MainActivity.showToast(context, "유효하지 않은 구분값입니다.", MainActivity.LOG_DIV_NO_LOGGING);
            }
        }

    }

    // 외부 팝업 화면 열기
    @JavascriptInterface
    public void openExtPop(String authAlias) {

        // Same checks as viewEtcPage: "undefined" toasts here, a null or unknown alias toasts
        // below, and only the TALP alias opens TALPViewActivity.
        if ((authAlias != null) && ("".equals(authAlias) || "undefined".equals(authAlias))) {
            MainActivity.showToast(context, "유효하지 않은 구분값입니다.", MainActivity.LOG_DIV_NO_LOGGING);
        } else {
            if (AppManager.SYSTEM_ID_TALP.equals(authAlias)) {
                Intent intent = new Intent(fragmentWebViewInterface.getParentActivity(), TALPViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("alias", AppManager.SYSTEM_ID_TALP);
                fragmentWebViewInterface.startInterfaceActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_TALP_VIEW);
            } else {
                MainActivity.showToast(context, "유효하지 않은 구분값입니다.", MainActivity.LOG_DIV_NO_LOGGING);
            }
        }
    }

}
