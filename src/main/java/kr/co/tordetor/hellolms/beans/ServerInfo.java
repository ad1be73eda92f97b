/*
 * Describes one server entry as strings: id, name, college, protocol, domain, menu colour, menu
 * list, and the minimum iOS and Android app versions. The PARAM_ constants give a key name for
 * each field, for use where entries are read or written by key. The constructor takes every field
 * in declaration order, and each field has a getter and a setter. getMenuListArray turns the
 * comma-separated menu list into a list.
 */
package kr.co.tordetor.hellolms.beans;

import java.util.ArrayList;

public class ServerInfo {

    /**
     * Key names, one per field below, spelled the same as the fields.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_COLLEGE = "college";
    public static final String PARAM_PROTOCOL = "protocol";
    public static final String PARAM_DOMAIN = "domain";
    public static final String PARAM_MENU_COLOR = "menu_color";
    public static final String PARAM_MENU_LIST = "menu_list";
    public static final String PARAM_MIN_VER_IOS = "min_ver_ios";
    public static final String PARAM_MIN_VER_ANDROID = "min_ver_android";

    private String id;
    private String name;
    private String college;
    private String protocol;
    private String domain;
    private String menu_color;
    private String menu_list;
    private String min_ver_ios;
    private String min_ver_android;


    /**
     * Arguments map onto fields in declaration order and are not checked, so nulls are stored as
     * given.
     */
    public ServerInfo(String id, String name, String college, String protocol, String domain, String menu_color, String menu_list, String min_ver_ios, String min_ver_android){
        this.id = id;
        this.name = name;
        this.college = college;
        this.protocol = protocol;
        this.domain = domain;
        this.menu_color = menu_color;
        this.menu_list = menu_list;
        this.min_ver_ios = min_ver_ios;
        this.min_ver_android = min_ver_android;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCollege() {
        return college;
    }

    public void setCollege(String college) {
        this.college = college;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMenuColor() {
        return menu_color;
    }

    public void setMenuColor(String menu_color) {
        this.menu_color = menu_color;
    }

    public String getMenuList() {
        return menu_list;
    }

    public void setMenuList(String menu_list) {
        this.menu_list = menu_list;
    }

    public String getMinVerIOS() {
        return min_ver_ios;
    }

    public void setMinVerIOS(String min_ver_ios) {
        this.min_ver_ios = min_ver_ios;
    }

    public String getMinVerAndroid() {
        return min_ver_android;
    }

    public void setMinVerAndroid(String min_ver_android) {
        this.min_ver_android = min_ver_android;
    }



    /**
     * Returns null, not an empty list, when no menu list is set. Otherwise it splits on commas
     * without trimming, and String.split drops trailing empty parts: "a, b," yields "a" and " b".
     */
    public ArrayList<String> getMenuListArray(){

        ArrayList<String> menuList = new ArrayList<String>();
        if(menu_list == null){ return null; }

        String[] sArray = menu_list.split(",");
        for(int i = 0; i < sArray.length; i++){
            menuList.add(sArray[i]);
        }

        return menuList;
    }

}
