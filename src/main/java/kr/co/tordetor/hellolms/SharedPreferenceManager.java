/*
 * Gives the app one SharedPreferences file, named after the package and opened with
 * MODE_MULTI_PROCESS, along with the key names stored in it and helpers that write or clear groups
 * of values. Each helper makes all of its edits through a single Editor and calls commit(), which
 * writes synchronously on the calling thread. Clearing writes empty strings or zeros instead of
 * removing keys.
 */
package kr.co.tordetor.hellolms;

import android.content.Context;
import android.content.SharedPreferences;

import kr.co.tordetor.hellolms.beans.ServerInfo;

public class SharedPreferenceManager {
    /**
     * Looks up the preferences by package name, so every caller in the same package shares one
     * file and one key space.
     */
    public static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(context.getPackageName(), context.MODE_MULTI_PROCESS);
    }

    //공유 데이터 key정의
    public static String SHAERED_KEY_USER_DIV = "user_div";//구분값

    /**
     * The key fields are public static and not final, so assigning to one changes the key that
     * every helper here reads or writes.
     */
    public static String SHAERED_KEY_FCM_TOKEN = "fk";//FCM Token key
    public static String SHAERED_KEY_AUTH_KEY = "ak";//로그인 시 받는 auth key
    public static String SHAERED_KEY_UUID = "ud";//단말 별 고유 아이디
    public static String SHAERED_KEY_PERMISSION_CHECK = "permission_check";

    /**
     * These eight college keys are written together by setServerInfo and blanked together by
     * resetServerInfo.
     */
    public static String SHAERED_KEY_COLLEGE_ID = "college_id";
    public static String SHAERED_KEY_COLLEGE_NAME = "college_name";
    public static String SHAERED_KEY_COLLEGE_NAME2 = "college_name2";
    public static String SHAERED_KEY_COLLEGE_PROTOCOL = "college_protocol";
    public static String SHAERED_KEY_COLLEGE_DOMAIN = "college_domain";
    public static String SHAERED_KEY_COLLEGE_MENU_COLOR = "college_menu_color";
    public static String SHAERED_KEY_COLLEGE_MENU_LIST = "college_menu_list";
    public static String SHAERED_KEY_COLLEGE_MIN_OS_VER = "college_min_os_ver";

    /**
     * The counter keys hold ints and are zeroed by resetBadgeCount; absence_tab is a String in the
     * same group.
     */
    public static String SHAERED_KEY_BADGE_CNT = "badge_cnt";
    public static String SHAERED_KEY_ALARM_CNT = "alarm_cnt";
    public static String SHAERED_KEY_APPROVED_ABSENCE_CNT = "approved_absence_cnt";
    public static String SHAERED_KEY_TALK_CNT = "talk_cnt";
    public static String SHAERED_KEY_APPROVED_ABSENCE_TAB = "absence_tab";
    public static String SHAERED_KEY_TODO_CNT = "todo_cnt";

    //지문에 대한 사용여부를 저장
    public static String SHAERED_KEY_BIOMETRIC_ENABLE_YN = "biometric_enable_yn";


    public static String SHAERED_KEY_LOGIN_USER_DIV_POS = "login_user_div_pos";//로그인 탭의 선택된 값





    /**
     * 접속정보 공유메모리에 저장
     * @param info 접속정보
     */
    public static void setServerInfo(Context context, ServerInfo info){
        // A null info writes nothing and leaves any earlier server info in place. A null from one
        // of the getters removes that key, because putString treats null as a removal.
        if(null != info){
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();

            editor.putString(SHAERED_KEY_COLLEGE_ID, info.getId());
            editor.putString(SHAERED_KEY_COLLEGE_NAME, info.getName());
            editor.putString(SHAERED_KEY_COLLEGE_NAME2, info.getCollege());
            editor.putString(SHAERED_KEY_COLLEGE_PROTOCOL, info.getProtocol());
            editor.putString(SHAERED_KEY_COLLEGE_DOMAIN, info.getDomain());
            editor.putString(SHAERED_KEY_COLLEGE_MENU_COLOR, info.getMenuColor());
            editor.putString(SHAERED_KEY_COLLEGE_MENU_LIST, info.getMenuList());
            // getCollege() is stored under college_name2 and getMinVerAndroid() under
            // college_min_os_ver.
            editor.putString(SHAERED_KEY_COLLEGE_MIN_OS_VER, info.getMinVerAndroid());

            editor.commit();
        }
    }

    /**
     * 기존 공유메모리에 접속정보 초기화
     */
    public static void resetServerInfo(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        // Keys are set to "" rather than removed, so later getString calls return "" and not the
        // caller's default value.
        editor.putString(SHAERED_KEY_COLLEGE_ID, "");
        editor.putString(SHAERED_KEY_COLLEGE_NAME, "");
        editor.putString(SHAERED_KEY_COLLEGE_NAME2, "");
        editor.putString(SHAERED_KEY_COLLEGE_PROTOCOL, "");
        editor.putString(SHAERED_KEY_COLLEGE_DOMAIN, "");
        editor.putString(SHAERED_KEY_COLLEGE_MENU_COLOR, "");
        editor.putString(SHAERED_KEY_COLLEGE_MENU_LIST, "");
        editor.putString(SHAERED_KEY_COLLEGE_MIN_OS_VER, "");
        editor.commit();
    }

    /**
     * badge count값을 공유메모리에서 초기화
     * (!!! 사용하기에 따라 사용이 달라질 수 있음 주의 !!!)
     */
    public static void resetBadgeCount(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        // The total badge count and the per-category counters are zeroed in the same edit.
        editor.putInt(SHAERED_KEY_BADGE_CNT,0);//전체 갯수
        editor.putInt(SHAERED_KEY_ALARM_CNT,0);
        editor.putInt(SHAERED_KEY_APPROVED_ABSENCE_CNT,0);
        editor.putInt(SHAERED_KEY_TALK_CNT,0);

        editor.putString(SHAERED_KEY_APPROVED_ABSENCE_TAB,"");

        editor.putInt(SHAERED_KEY_TODO_CNT,0);

        // The commit finishes before MainActivity.updateBadge is called with 0.
        editor.commit();

        //뱃지 업데이트(reset은 0으로 설정)
        MainActivity.updateBadge(context,0);
    }

    /**
     * 기존 공유메모리에 로그인 정보 초기화
     */
    public static void resetLoginInfo(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();

        // Only the auth key, FCM token and user division are cleared; the UUID, permission check,
        // biometric flag and login tab position keep their values.
        editor.putString(SHAERED_KEY_AUTH_KEY, "");
        editor.putString(SHAERED_KEY_FCM_TOKEN, "");
        editor.putString(SHAERED_KEY_USER_DIV, "");

        editor.commit();
    }
}
