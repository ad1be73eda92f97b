package kr.co.tordetor.hellolms.LMSRequest;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.StringRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kr.co.tordetor.hellolms.AppManager;
import kr.co.tordetor.hellolms.customView.WebViewFactory;

public class LMSRequestUtil {
    /**
     * Constant value of the HelloLMS servers list.
     */
    public static final String APP_SERVER_LIST_PATH = "https://info.app-directory.example/app_server_list.json";

    /**
     * Constant value of the HelloLMS application version path.
     */
    public static final String APP_VERSION_CHECK_PATH = "http://192.168.1.90:8012/ilos/app/co/app_version.acl";

    /**
     * Constant value of the default HelloLMS domain.
     */
    private static String DEFAULT_LMS_DOMAIN = "lms.campus.example";

    /**
     * Constant value of the default LMS host.
     */
    private static String DEFAULT_LMS_HOST = "lms.campus.example";

    /**
     * Constant value of the default LMS path
     */
    public static final String DEFAULT_LMS_PATH = "/ilos";

    /**
     * Constant value of the LMS server Charset.
     */
    public static final String LMS_SERVER_CHARSET = "UTF-8";

    /**
     * Constant value of the default LMS path
     */
    public static final String DEFAULT_LMS_CONTEXT_PATH = DEFAULT_LMS_DOMAIN + DEFAULT_LMS_PATH;


    public static final String LMS_PARAMETER_RETURN_DATA = "returnData";

    /**
     * Value of the HTTP protocol string.
     */
    public static final String PROTOCOL_HTTP = "http";

    /**
     * Value of the HTTPS protocol string.
     */
    public static final String PROTOCOL_HTTPS = "https";

    private static Context context;

    public LMSRequestUtil(Context context) {
        LMSRequestUtil.context = context;
    }

    public static String getDefaultLmsHost() {
        return DEFAULT_LMS_HOST;
    }

    public static void setDefaultLmsHost(String defaultLmsHost) {
        DEFAULT_LMS_HOST = defaultLmsHost;
    }

    public static String getDefaultLmsDomain() {
        return DEFAULT_LMS_DOMAIN;
    }

    public static void setDefaultLmsDomain(String defaultLmsDomain) {
        DEFAULT_LMS_DOMAIN = defaultLmsDomain;
    }

    /**
     * [공통][이미지보기]
     * LMS endpoints - 이미지 보기.
     */
    private static final String LMS_ENDPOINT_IMAGE_VIEW = "/ilos/app/co/image_view.acl";
    public static final String LMS_ENDPOINT_BADGE_CNT = "/ilos/app/co/badge_count.acl";

    /**
     * [공통][이미지보기] Parameter 명.
     */
    public static final String PARAMETER_NOTIFIER_SEQ = "NOTIFIER_SEQ";

    /**
     * [공통][이미지보기] 이미지 보기 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 이미지 보기 호출 URL
     */
    public static String getLmsImageViewUrl(boolean isSSL) {
        return getLmsImageViewUrl(isSSL, null, -1);
    }

    /**
     * [공통][이미지보기] 이미지 보기 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param fileSeq 이미지파일번호
     * @return 이미지 보기 호출 URL
     */
    public static String getLmsImageViewUrl(boolean isSSL, String fileSeq) {
        return getLmsImageViewUrl(isSSL, fileSeq, -1);
    }

    /**
     * [공통][이미지보기] Parameter 명.
     */
    public static final String LMS_PARAMETER_FILE_SEQ = "FILE_SEQ";

    /**
     * [공통][이미지보기] 이미지 보기 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param fileSeq 이미지파일번호
     * @param size 이미지 사이즈
     * @return 이미지 보기 호출 URL
     */
    public static String getLmsImageViewUrl(boolean isSSL, String fileSeq, int size) {
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);
        sb.append(LMS_ENDPOINT_IMAGE_VIEW);
        if (fileSeq != null && !"".equals(fileSeq)) {
            sb.append("?");
            sb.append(LMS_PARAMETER_FILE_SEQ
            ).append("=").append(fileSeq);

            if (size > -1) {
                sb.append("&size=").append(size);
            }
        }

        return sb.toString();
    }

    /**
     * [공통][알림][목록]
     * LMS endpoints - 알림 목록 form.
     */
    private static final String LMS_ENDPOINT_NOTIFICATION_LIST_FORM = "/ilos/app/mp/notification_list_form.acl";

    /**
     * [공통][알림][목록] 알림 목록 form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 알림 목록 form 호출 URL
     */
    public static String getLmsNotificationListFormUrl(boolean isSSL) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_NOTIFICATION_LIST_FORM;
    }

    /**
     * [공통][알림][연결]
     * LMS endpoints - 알림 연결.
     */
    private static final String LMS_ENDPOINT_NOTIFICATION_CONNECT = "/ilos/app/mp/notification_connect.acl";
    private static final String ENDPOINT_NOTIFICATION_CONNECT = "/app/mp/notification_connect.acl";

    /**
     * [공통][알림][연결] 알림 연결 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param seq NOTIFIER_SEQ
     * @return 알림 연결 호출 URL
     */
    public static String getLmsNotificationConnectUrl(boolean isSSL, String seq) {
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);
        sb.append(LMS_ENDPOINT_NOTIFICATION_CONNECT);
        if (seq != null && !"".equals(seq)) {
            sb.append("?");
            sb.append(LMS_PARAMETER_NOTIFIER_SEQ).append("=").append(seq);
        }

        return sb.toString();
    }

    /**
     * [공통][할 일][목록]
     * LMS endpoints - 할 일 목록 form.
     */
    private static final String LMS_ENDPOINT_TODO_LIST_FORM = "/ilos/app/mp/todo_list_form.acl";

    /**
     * [공통][할 일][목록] 할 일 목록 form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 할 일 목록 form 호출 URL
     */
    public static String getLmsTodoListFormUrl(boolean isSSL) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_TODO_LIST_FORM;
    }

    /**
     * [공통][할 일][연결]
     * LMS endpoints - 할 일 연결.
     */
    private static final String LMS_ENDPOINT_TODO_CONNECT = "/ilos/app/mp/todo_list_connect.acl";

    /**
     * LMS Request parameters - 할 일 연결 KJKEY.
     */
    public static final String LMS_PARAMETER_KJKEY = "KJKEY";

    /**
     * LMS Request parameters - 할 일 연결 SEQ.
     */
    public static final String LMS_PARAMETER_SEQ = "SEQ";

    /**
     * LMS Request parameters - 할 일 연결 구분.
     */
    public static final String LMS_TODO_PARAMETER_GUBUN = "gubun";

    /**
     * [공통][할 일][연결] 할 일 연결 호출 URL을 반환한다.
     *
     * @param isSSL   ssl 사용 여부
     * @param kjKey   KJKEY
     * @param seq     SEQ
     * @param gubun   구분
     * @return 할 일 연결 호출 URL
     */
    public static String getLmsTodoConnectUrl(boolean isSSL, String kjKey, String seq, String gubun) {
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);
        sb.append(LMS_ENDPOINT_TODO_CONNECT);
        if (seq != null && !"".equals(seq)) {
            sb.append("?");
            sb.append(LMS_PARAMETER_KJKEY).append("=").append(kjKey).append("&");
            sb.append(LMS_PARAMETER_SEQ).append("=").append(seq).append("&");
            sb.append(LMS_TODO_PARAMETER_GUBUN).append("=").append(gubun);
        }

        return sb.toString();
    }

    /**
     * [공통][기타]
     * LMS endpoints - 기타 목록 form.
     */
    private static final String LMS_ENDPOINT_ETC_LIST_FORM = "/ilos/app/mp/etc_list_form.acl";

    /**
     * [공통][기타] 기타 form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 기타 호출 URL
     */
    public static String getLmsEtcListFormUrl(boolean isSSL) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_ETC_LIST_FORM;
    }

    /**
     * [공통][기타][목록]
     * LMS endpoints - 승인결석 목록 form.
     * LMS endpoints - 승인결석 목록 form (ST - 수강생 전용).
     */
    private static final String LMS_ENDPOINT_PF_APPROVED_ABSENCE_LIST_FORM = "/ilos/app/pf/absence_list_form.acl";
    private static final String LMS_ENDPOINT_ST_APPROVED_ABSENCE_LIST_FORM = "/ilos/app/st/absence_list_form.acl";

    /**
     * [공통][기타][목록] Parameter 명.
     */
    public static final String LMS_PARAMETER_ALIAS = "alias";

    /**
     * [공통][기타][목록] 승인결석목록 form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param t 승인과목과 비승인과목의 구분자
     * @return 승인결석목록 form 호출 URL
     */
    public static String getLmsAbsenceListFormUrl(boolean isSSL, String t) {
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);

        // 교수와 학생 경로가 다르므로
        if("st".equals(AppManager.get().getUserDiv())) {
            sb.append(LMS_ENDPOINT_ST_APPROVED_ABSENCE_LIST_FORM);
        } else {
            sb.append(LMS_ENDPOINT_PF_APPROVED_ABSENCE_LIST_FORM);
        }

        if (t != null && !"".equals(t)) {
            sb.append("?");
            sb.append("t").append("=").append(t);
        }

        return sb.toString();
    }

    /**
     * [공통][기타][상세]
     * LMS endpoints - 승인결석 view form.
     * LMS endpoints - 승인결석 view form (ST - 수강생 전용).
     */
    private static final String LMS_ENDPOINT_PF_APPROVED_ABSENCE_VIEW_FORM = "/ilos/app/pf/absence_view_form.acl";
    private static final String LMS_ENDPOINT_ST_APPROVED_ABSENCE_VIEW_FORM = "/ilos/app/st/absence_view_form.acl";

    /**
     * [공통][기타][상세] Parameter 명.
     */
    public static final String LMS_PARAMETER_ABSENCE_SEQ = "ABS_SEQ";

    /**
     * [공통][기타][상세] 승인결석 view form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param absSeq 승인결석번호
     * @return 승인결석 view form 호출 URL
     */
    public static String getLmsAbsenceViewFormUrl(boolean isSSL, String absSeq) {
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);

        // 교수와 학생 경로가 다르므로
        if("st".equals(AppManager.get().getUserDiv())) {
            sb.append(LMS_ENDPOINT_ST_APPROVED_ABSENCE_VIEW_FORM);
        } else {
            sb.append(LMS_ENDPOINT_PF_APPROVED_ABSENCE_VIEW_FORM);
        }

        if (absSeq != null && !"".equals(absSeq)) {
            sb.append("?");
            sb.append(LMS_PARAMETER_ABSENCE_SEQ).append("=").append(absSeq);
        }

        return sb.toString();
    }

    /**
     * [공통][기타][상세]
     * LMS endpoints - 승인결석 view data (PF - 교수 전용).
     */
    private static final String LMS_ENDPOINT_PF_APPROVED_ABSENCE_VIEW_DATA = "/ilos/app/pf/absence_view_data.acl";

    /**
     * [공통][기타][상세] 승인결석 view data 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param absSeq 승인결석번호
     * @return 승인결석 view data 호출 URL
     */
    public static String getLmsPFAbsenceViewDataUrl(boolean isSSL, String absSeq) {
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);
        sb.append(LMS_ENDPOINT_PF_APPROVED_ABSENCE_VIEW_DATA);
        if (absSeq != null && !"".equals(absSeq)) {
            sb.append("?");
            sb.append(LMS_PARAMETER_ABSENCE_SEQ).append("=").append(absSeq);
        }

        return sb.toString();
    }

    /**
     * [공통][기타][추가]
     * LMS endpoints - 승인결석 insert form (ST - 수강생 전용).
     */
    private static final String LMS_ENDPOINT_ST_APPROVED_ABSENCE_INSERT_FORM = "/ilos/app/st/absence_insert_form.acl";

    /**
     * [공통][기타][추가] 승인결석 insert form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 승인결석 insert form 호출 URL
     */
    public static String getLmsSTAbsenceInsertFormUrl(boolean isSSL) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_ST_APPROVED_ABSENCE_INSERT_FORM;
    }

    /**
     * [공통][기타][수정]
     * LMS endpoints - 승인결석 update form (ST - 수강생 전용).
     */
    private static final String LMS_ENDPOINT_ST_APPROVED_ABSENCE_UPDATE_FORM = "/ilos/app/st/absence_update_form.acl";

    /**
     * [공통][기타][삭제]
     * LMS endpoints - 승인결석 삭제 (ST - 수강생 전용).
     */
    private static final String LMS_ENDPOINT_ST_APPROVED_ABSENCE_DELETE = "/ilos/app/st/absence_delete.acl";

    /**
     * [공통][기타][수정] 승인결석 update form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param absSeq 결석번호
     * @return 승인결석 update form 호출 URL
     */
    public static String getLmsSTAbsenceUpdateFormUrl(boolean isSSL, String absSeq) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_ST_APPROVED_ABSENCE_UPDATE_FORM + "?" +
                LMS_PARAMETER_ABSENCE_SEQ + "=" + absSeq;
    }

    /**
     * [와이파이][출석체크][HelloLMS WiFi 출석 과목 목록]
     * LMS endpoints - 수강생 출석 과목 목록 form.
     */
    private static final String LMS_ENDPOINT_ATTEND_COURSE_LIST_FORM = "/ilos/app/mp/attendance_list_form.acl";

    /**
     * [와이파이][출석체크][HelloLMS WiFi 출석 과목 목록] 과목 더보기 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 과목 더보기 URL
     */
    public static String getLmsAttendCourseListFormUrl(boolean isSSL) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_ATTEND_COURSE_LIST_FORM;
    }

    /**
     * [와이파이][출석체크][HelloLMS WiFi 출석 과목]
     * LMS endpoints - 수강생 출석 과목 및 세션번호 가져오기.
     */
    private static final String LMS_ENDPOINT_ATTEND_COURSE_CONNECT = "/ilos/app/mp/attendance_connect.acl";

    /**
     * [와이파이][출석체크][HelloLMS WiFi 출석 과목] Parameter 명.
     */
    public static final String LMS_PARAMETER_KJ_USER_DIV = "KJ_USER_DIV";

    /**
     * [와이파이][출석체크][공통][HelloLMS WiFi 출석 과목] 과목 더보기 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @param kjKey KJKEY
     * @param kjUserDiv KJ_USER_DIV
     * @return 과목 더보기 URL
     */
    public static String getLmsAttendCourseConnectUrl(boolean isSSL, String kjKey, String kjUserDiv) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN
                + LMS_ENDPOINT_ATTEND_COURSE_CONNECT + "?" + LMS_PARAMETER_KJKEY + "=" + kjKey
                + "&" + LMS_PARAMETER_KJ_USER_DIV + "=" + kjUserDiv;
    }

    /**
     * [공통][2차 인증]
     * LMS endpoints - 이 기기 인증 form.
     */
    private static final String LMS_ENDPOINT_DEVICE_AUTH_FORM = "/ilos/app/secondauth/device_auth_form.acl";

    /**
     * [공통][2차 인증] 이 기기 인증 form 호출 URL을 반환한다.
     *
     * @param isSSL ssl 사용 여부
     * @return 이 기기 인증 form 호출 URL
     */
    public static String getLmsDeviceAuthFormUrl(boolean isSSL) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_DEVICE_AUTH_FORM;
    }

    /**
     * [공통][2차 인증]
     * LMS endpoints - 2차 인증 submit form.
     */
    private static final String LMS_ENDPOINT_SECONDARY_AUTH_SUBMIT_FORM = "/ilos/app/secondauth/secondary_auth_submit_form.acl";

    /**
     * [공통][2차 인증] Parameter 명.
     */
    public static final String LMS_PARAMETER_AUTH_SEQ = "AUTH_SEQ";

    /**
     * [공통][2차 인증] Parameter 명.
     */
    public static final String LMS_PARAMETER_BIOMETRIC_YN = "BIOMETRIC_YN";

    /**
     * [공통][2차 인증] 2차 인증 submit form 호출 URL을 반환한다.
     *
     * @param isSSL     ssl 사용 여부
     * @param authSeq   인증번호 AUTH_SEQ
     * @param biometric 생체인증 사용 가능 여부
     * @return 2차 인증 submit form 호출 URL
     */
    public static String getLmsSecondaryAuthSubmitFormUrl(boolean isSSL, String authSeq, boolean biometric) {
        return (isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN
                + LMS_ENDPOINT_SECONDARY_AUTH_SUBMIT_FORM
                + "?" + LMS_PARAMETER_AUTH_SEQ + "=" + authSeq
                + "&" + LMS_PARAMETER_BIOMETRIC_YN + "=" + (biometric ? "Y" : "N");
    }

    /**
     * Returns the LMS base url.
     */
    public static String getLmsDefault(boolean isSSL) {
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN;
    }

    /**
     * Returns an url to LMS context path .
     *
     * @param isSSL ssl use
     * @return LMS context path url
     */
    public static String getLmsDefaultPath(boolean isSSL) {
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + DEFAULT_LMS_PATH
                : PROTOCOL_HTTP +"://" + DEFAULT_LMS_DOMAIN + DEFAULT_LMS_PATH ;
    }

    /** [공통] LMS 아이디로 로그인 */
    public static final int LMS_REQUEST_CODE_ID_LOGIN = 1;
    /** [공통] LMS 토큰으로 로그인 */
    public static final int LMS_REQUEST_CODE_TOKEN_LOGIN = 2;
    /** [공통] LMS 로그인 후 알람 카운트 동기화 */
    public static final int LMS_REQUEST_CODE_SYNC_ALARM_CNT = 3;
    /** [교수, 수강생][기타] LMS 승인 결석 삭제 요청 */
    public static final int LMS_REQUEST_CODE_APPROVED_ABSENCE_DELETE = 4;
    /** [교수, 수강생][기타] LMS 알람 카운트 요청 */
    public static final int LMS_REQUEST_CODE_ADD_ALARM_CNT = 5;

    /** [공통][로그인] 로그인 URL */
    public static final String LMS_ENDPOINT_LOGIN = "/ilos/app/lo/login.acl";
    /** [공통][로그인] 로그인 form1 URL */
    public static final String LMS_ENDPOINT_LOGIN_FORM_1 = "/ilos/m/main/login_form.acl";
    /** [공통][로그인] 로그인 form2 URL */
    public static final String LMS_ENDPOINT_LOGIN_FORM_2 = "/ilos/m/main/login_form2.acl";
    /** [공통][로그인] 로그인 form URL */
    public static final String LMS_ENDPOINT_LOGIN_FORM_3 = "/ilos/m/lo/login_form.acl";
    /** [공통][로그인] 로그인 form2 URL */
    public static final String LMS_ENDPOINT_LOGIN_FORM_4 = "/ilos/m/lo/login_form2.acl";

    /**
     * Returns an URL to redirect to LMS login.
     *
     * @param isSSL ssl use
     * @return LMS login redirect url
     */
    public static String getLmsLoginUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_LOGIN
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_LOGIN;
    }

    /** [공통][로그아웃] 모바일 웹 로그아웃 URL */
    public static final String LMS_ENDPOINT_LOGOUT = "/ilos/m/lo/logout.acl";

    /**
     * Returns an URL to the mobile web LMS logout.
     *
     * @param isSSL ssl use
     * @return LMS logout url
     */
    public static String getLmsLogoutUrl(boolean isSSL) {
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_LOGOUT
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_LOGOUT;
    }

    /** [공통][로그아웃] 'HelloLMS'에서 로그아웃 URL */
    public static final String LMS_ENDPOINT_NATIVE_LOGOUT = "/ilos/app/lo/logout.acl";

    /**
     * Returns an URL to LMS logout that is called on 'HelloLMS'.
     *
     * @param isSSL ssl use
     * @return LMS logout url
     */
    public static String getLmsNativeLogoutUrl( boolean isSSL) {
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_NATIVE_LOGOUT
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_NATIVE_LOGOUT;
    }

    /** [공통][로그아웃][로그인] 'HelloLMS' 로그인 URL */
    public static final String LMS_ENDPOINT_APP_AUTH = "/ilos/app/lo/login_immediate.acl";

    /**
     * Returns an URL to LMS login that is called on 'HelloLMS'.
     *
     * @param isSSL ssl use
     * @return LMS login url
     */
    public static String getLmsAppAuthUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APP_AUTH
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APP_AUTH;
    }

    /** [공통][로그아웃][로그인] 'HelloLMS' 로그인 정보 업데이트 URL */
    public static final String LMS_ENDPOINT_APP_LOGIN_UPDATE = "/ilos/app/lo/login_update.acl";

    /**
     * Returns an URL to LMS login information update that is called on 'HelloLMS'.
     *
     * @param isSSL ssl use
     * @return LMS login information update url
     */
    public static String getLmsLoginUpdateUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APP_LOGIN_UPDATE
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APP_LOGIN_UPDATE;
    }

    /** [공통][로그인] 메인 URL */
    public static final String LMS_ENDPOINT_MAIN = "/ilos/m/main/main_form.acl";

    /**
     * Returns an URL to LMS main that is called on 'HelloLMS'.
     *
     * @param isSSL ssl use
     * @return LMS main url
     */
    public static String getLmsMainUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_MAIN
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_MAIN;
    }

    /** [교수, 수강생][기타][추가] LMS 승인 결석 추가 */
    public static final String LMS_ENDPOINT_APPROVED_ABSENCE_ADD_FORM = "/ilos/app/{0}/absence_insert_form.acl";
    /** [교수, 수강생][기타][삭제] LMS 승인 결석 삭제 */
    public static final String LMS_ENDPOINT_APPROVED_ABSENCE_DELETE = "/ilos/app/{0}/absence_delete_form.acl";
    /** [교수, 수강생][기타][목록] LMS 승인 결석 목록 */
    public static final String LMS_ENDPOINT_APPROVED_ABSENCE_LIST_FORM = "/ilos/app/{0}/absence_list_form.acl";
    /** [교수, 수강생][기타][상세] LMS 승인 결석 상세 */
    public static final String LMS_ENDPOINT_APPROVED_ABSENCE_VIEW_FORM = "/ilos/app/{0}/absence_view_form.acl";

    /**
     * Returns an URL to LMS approved absence add
     *
     * @param isSSL ssl use
     * @return LMS approved absence add form url
     */
    public static String getLmsApprovedAbsenceAddFormUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APPROVED_ABSENCE_ADD_FORM
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APPROVED_ABSENCE_ADD_FORM;
    }

    /**
     * [교수, 수강생][공통] LMS 알림 수 동기화 요청
     *
     * @param isSSL ssl use
     * @return LMS alarm sync url
     */
    public static String getLmsAlarmSyncUrl( boolean isSSL ) {
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_BADGE_CNT
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_BADGE_CNT;
    }

    /** [교수, 수강생][기타][수정] LMS 승인 결석 수정 요청 */
    public static final String LMS_ENDPOINT_APPROVED_ABSENCE_UPDATE_FORM = "/ilos/app/{0}/absence_update_form.acl";

    /**
     * Returns an URL to LMS approved absence update
     *
     * @param isSSL ssl use
     * @return LMS approved absence update url
     */
    public static String getLmsApprovedAbsenceUpdateFormUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APPROVED_ABSENCE_UPDATE_FORM
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_APPROVED_ABSENCE_UPDATE_FORM;
    }

    /**
     * [공통][과목채팅] URL
     */
    private static final String LMS_ENDPOINT_PF_CLASSCHAT_LIST_FORM = "/ilos/app/pf/chatting_list_form.acl";
    private static final String LMS_ENDPOINT_ST_CLASSCHAT_LIST_FORM = "/ilos/app/st/chatting_list_form.acl";

    /**
     * Returns an URL to LMS classchat list
     *
     * @param isSSL ssl use
     * @return LMS classchat list form url
     */
    public static String getLmsClassChatListFormUrl( boolean isSSL, String kjKey, String userDiv ){
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);
        if ("P".equals(userDiv)) {
            sb.append(LMS_ENDPOINT_PF_CLASSCHAT_LIST_FORM);
        }
        else{
            sb.append(LMS_ENDPOINT_ST_CLASSCHAT_LIST_FORM);
        }
        sb.append("?").append(LMS_PARAMETER_KJKEY).append("=").append(kjKey);

        return sb.toString();
    }

    /** [공통][과목채팅]'강의실 바로가기' LMS endpoints URL */
    private static final String LMS_ENDPOINT_CLASSCHAT_LECTURE_LIST_FORM = "/ilos/app/mp/chatting_lecture_list_form.acl";

    /**
     * Returns an URL to LMS mp list
     *
     * @param isSSL ssl use
     * @return LMS mp list form url
     */
    public static String getLmsClassChatListFormUrl( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_CLASSCHAT_LECTURE_LIST_FORM
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN + LMS_ENDPOINT_CLASSCHAT_LECTURE_LIST_FORM;
    }

    /**
     * [공통][로그인][ALIAS 로그인]
     * LMS endpoints - IMAX SSO 로그인.
     */
    private static final String LMS_ENDPOINT_IMAX_SSO_LOGIN = "/ilos/sso/imax_sso_login.acl";

    /**
     * Code values of NOTIFIER_TYPE
     */
    public static final String LMS_NOTIFICATION_PARAMETER_COMMAND = "command";
    public static final String LMS_NOTIFICATION_PARAMETER_SEQ = "seq";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_CONNECT = "app_connect";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_MESSAGE = "app_message";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_ABSENCE = "app_absence";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_HELP_CONNECT = "app_help_connect";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_CS_CONNECT = "app_cs_connect";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_TALP_CONNECT = "app_talp_connect";

    public static final String LMS_NOTIFICATION_COMMAND_VALUE_DEVICE_AUTH = "app_device_auth";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_SECONDARY_AUTH = "app_secondary_auth";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_DEVICE_AUTH2 = "app_device_auth2";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_SECONDARY_AUTH2 = "app_secondary_auth2";
    public static final String LMS_NOTIFICATION_COMMAND_VALUE_ALTERNATE_LOGIN_AUTH2 = "app_alternate_login_auth2";

    /**
     * [공통][알림][연결] 알림 연결 호출 URL을 반환한다.
     *
     * @param seq notifier_seq
     * @return 알림 연결 호출 URL
     */
    public static String getTALPNotificationConnectUrl(String seq) {
        StringBuilder sb = new StringBuilder();

        sb.append(AppManager.get().getTALPUrl());
        sb.append(ENDPOINT_NOTIFICATION_CONNECT);
        if (seq != null && !"".equals(seq)) {
            sb.append("?");
            sb.append(PARAMETER_NOTIFIER_SEQ).append("=").append(seq);
        }

        return sb.toString();
    }

    /**
     * [공통][알림][연결] 알림 연결 호출 URL을 반환한다.
     *
     * @param seq notifier_seq
     * @return 알림 연결 호출 URL
     */
    public static String getCSNotificationConnectUrl(String seq) {
        StringBuilder sb = new StringBuilder();

        sb.append(AppManager.get().getCSUrl());
        sb.append(ENDPOINT_NOTIFICATION_CONNECT);
        if (seq != null && !"".equals(seq)) {
            sb.append("?");
            sb.append(PARAMETER_NOTIFIER_SEQ).append("=").append(seq);
        }

        return sb.toString();
    }

    /**
     * [공통][알림][연결] 알림 연결 호출 URL을 반환한다.
     *
     * @param seq notifier_seq
     * @return 알림 연결 호출 URL
     */
    public static String getHelpNotificationConnectUrl(String seq) {
        StringBuilder sb = new StringBuilder();

        sb.append(AppManager.get().getHelpUrl());
        sb.append(ENDPOINT_NOTIFICATION_CONNECT);
        if (seq != null && !"".equals(seq)) {
            sb.append("?");
            sb.append(PARAMETER_NOTIFIER_SEQ).append("=").append(seq);
        }

        return sb.toString();
    }

    /**
     * [공통][알림][연결] Parameter 명.
     */
    public static final String LMS_PARAMETER_NOTIFIER_SEQ = "NOTIFIER_SEQ";

    /**
     * [공통][로그인][아이디 로그인]
     * LMS endpoints - IMAX SSO 로그인.
     *
     * @param isSSL ssl use
     * @param alias ALIAS 값
     * @return IMAX SSO 로그인 form URL
     */
    public static String getLmsIMAXSSOLoginUrl( boolean isSSL, String alias ){
        StringBuilder sb = new StringBuilder();

        sb.append((isSSL ? PROTOCOL_HTTPS : PROTOCOL_HTTP) + "://" + DEFAULT_LMS_DOMAIN);
        sb.append(LMS_ENDPOINT_IMAX_SSO_LOGIN);
        if (alias != null && !"".equals(alias)) {
            sb.append("?");
            sb.append(LMS_PARAMETER_ALIAS).append("=").append(alias);
        }

        return sb.toString();
    }

    /**
     * 앱 서버 목록 URL
     * */
    public static String getAppServerListUrl() {
        return APP_SERVER_LIST_PATH;
    }

    /**
     * 현재 앱 버전 체크 URL
     * */
    public static String getAppVersionCheckUrl(){
        return APP_VERSION_CHECK_PATH;
    }

    public static void addRequest(
            final String logTag,
            final String url,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener,
            final Map<String, String> params,
            RetryPolicy retryPolicy,
            int requestType) {

        // GET, POST 이외의 값은 POST로 처리
        if(Request.Method.POST != requestType && Request.Method.GET != requestType) {
            requestType = Request.Method.POST;
        }

        RequestQueue requestQueue = AppManager.get().getRequestQueue();

        if (requestQueue == null) {
            Log.e(logTag, "RequestQueue is null >>> " + requestQueue);
            return ;
        }

        StringRequest request = new StringRequest(requestType, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                boolean isAddNew = false;
                if( headers == null || headers.equals(Collections.emptyMap())){
                    headers = new HashMap<String, String>();
                    isAddNew = true;
                }

                if( isAddNew ) {
                    String os = System.getProperty("http.agent");
                    headers.put("User-agent", os + " " + WebViewFactory.getAppAgentString());
                }
                else{
                    for( String key : headers.keySet() ){
                        if( "user-agent".equalsIgnoreCase(key)){
                            headers.put(key, headers.get(key) + " " + WebViewFactory.getAppAgentString());
                        }
                    }
                }

                return headers;
            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params == null ? super.getParams() : params;
            }
            @Override
            protected void deliverResponse(String response) {
                super.deliverResponse(response);
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                AppManager.get().checkSessionCookie(url, response.allHeaders);
                return super.parseNetworkResponse(response);
            }
        };

        request.setShouldCache(false);
        if(retryPolicy != null){
            request.setRetryPolicy(retryPolicy);
        }

        requestQueue.add(request);
    }

    public static void addRequest(
            final String logTag,
            final String url,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener,
            final Map<String, String> params,
            RetryPolicy retryPolicy) {
        addRequest(logTag, url, listener, errorListener, params, retryPolicy, Request.Method.POST);
    }

    public String getLMSDomain( boolean isSSL ){
        return isSSL ? PROTOCOL_HTTPS +"://"+DEFAULT_LMS_DOMAIN
                : PROTOCOL_HTTP +"://"+DEFAULT_LMS_DOMAIN;
    }

    public static String getRequest( String requestMethod, String strURL, String params ){
        Log.i("HelloLMS", "request > " + strURL);
        String response = "";

        HttpsURLConnection con = null;
        try{
            con = (HttpsURLConnection) new URL(strURL).openConnection();
            con.setDoInput(true);
            con.setRequestMethod(requestMethod);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if( params == null ){
                con.connect();
            }
            else {
                con.setDoOutput(true);
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "utf-8"));
                out.write(params);
                out.flush();
            }

            Log.i("HelloLMS", "response status -> " + con.getResponseCode() + " : " + con.getResponseMessage());

            if( con.getResponseCode() == HttpsURLConnection.HTTP_OK ) {
                response = getResponse(con.getInputStream());
            }
            else{
                response = "error >>> " + con.getResponseCode() + " : " + con.getResponseMessage();
            }

        }
        catch( IOException e ){
            e.printStackTrace();
            response = "";
        }
        finally{
            if( con != null )
                con.disconnect();
        }

        return response;
    }

    public static String getResponse( InputStream is ) throws IOException {
        String result = "";
        BufferedReader rd = null;
        try{
            rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while ((line = rd.readLine()) != null) {
                result += line;
            }
        }
        catch( Exception e ){
            e.printStackTrace();
        }
        finally{
            if( rd != null )
                rd.close();
        }
        return result;
    }

    /**
     * url을 비교하여 로그인 폼 url이면 return true;
     * 로그인 폼 url이 아니면 return false;
     * @return true : 로그인 폼 , false : 로그인 폼이 아니면
     */
    public static boolean checkUrlIsLoginForm(String url){

        boolean result = false;
        if( url == null || url.length() == 0 )
            return result;

        URI targetURI = null;
        try {
            targetURI = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if( targetURI == null )
            return result;

        /* target url의 path 와 비교 */
        if( targetURI.getPath() == null || targetURI.getPath().length() == 0)
            return result;

        String[] loginFormUrls = new String[] {
                LMS_ENDPOINT_LOGIN_FORM_1, LMS_ENDPOINT_LOGIN_FORM_2, LMS_ENDPOINT_LOGIN_FORM_3, LMS_ENDPOINT_LOGIN_FORM_4
        };

        for( int i = 0; i < loginFormUrls.length; i++ ){
            if( loginFormUrls[i].equals(targetURI.getPath()) ) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void test(){

    }
}
