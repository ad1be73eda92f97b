/*
 * Pager adapter that holds the eight main-menu fragments in a fixed order and maps menu id strings
 * to their page positions. The index constants, the order in initFragment and the titles in
 * getPageTitle all line up, so position n shows FragmentMainMenuView(n+1) titled
 * menu_button_(n+1). A per-position use flag map is kept alongside, all false at start and changed
 * through setIsMenuUse.
 */
package kr.co.tordetor.hellolms.mainView;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.tordetor.hellolms.R;

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Page positions; initFragment adds fragments in this same order, so index 6 is
     * FragmentMainMenuView7 and 7 is FragmentMainMenuView8.
     */
    public static final int FRAGMENT_IDX_LMS = 0;
    public static final int FRAGMENT_IDX_NOTIFICATION = 1;
    public static final int FRAGMENT_IDX_TALK = 2;
    public static final int FRAGMENT_IDX_ABSENCE = 3;
    public static final int FRAGMENT_IDX_SETTING = 4;
    public static final int FRAGMENT_IDX_ATTEND = 5;
    public static final int FRAGMENT_IDX_TODO = 6;
    public static final int FRAGMENT_IDX_ETC = 7;


    public static final String FRAGMENT_MENU_ID_LMS = "home";
    public static final String FRAGMENT_MENU_ID_NOTIFICATION = "notification";
    public static final String FRAGMENT_MENU_ID_TALK = "talk";
    public static final String FRAGMENT_MENU_ID_ABSENCE = "absence";
    public static final String FRAGMENT_MENU_ID_SETTING = "setting";
    public static final String FRAGMENT_MENU_ID_ATTEND = "attend";
    public static final String FRAGMENT_MENU_ID_TODO = "todo";
    public static final String FRAGMENT_MENU_ID_ETC = "etc";



    private Context context;

    /**
     * Keys 0 to 7, all false after initFragment; getIsMenuUse can only read keys present here.
     */
    private HashMap<Integer, Boolean> mapMenuViewFragmentIsUse;
    private ArrayList<Fragment> menuViewFragmentList;


    /**
     * The fragments are created before context is stored; only getPageTitle reads context, so
     * construction does not depend on it.
     */
    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        initFragment();
        this.context = context;
    }

    public static int getMenuIdx(String strMenuID) {
        if (strMenuID == null || strMenuID.length() == 0)
            return -1;

        strMenuID = strMenuID.toLowerCase();

        if (FRAGMENT_MENU_ID_LMS.equals(strMenuID)) {
            return FRAGMENT_IDX_LMS;
        }

        if (FRAGMENT_MENU_ID_NOTIFICATION.equals(strMenuID)) {
            return FRAGMENT_IDX_NOTIFICATION;
        }

        if (FRAGMENT_MENU_ID_ABSENCE.equals(strMenuID)) {
            return FRAGMENT_IDX_ABSENCE;
        }

        if (FRAGMENT_MENU_ID_TALK.equals(strMenuID)) {
            return FRAGMENT_IDX_TALK;
        }

        if (FRAGMENT_MENU_ID_SETTING.equals(strMenuID)) {
            return FRAGMENT_IDX_SETTING;
        }

        if (FRAGMENT_MENU_ID_ATTEND.equals(strMenuID)) {
            return FRAGMENT_IDX_ATTEND;
        }

        if (FRAGMENT_MENU_ID_TODO.equals(strMenuID)) {
            return FRAGMENT_IDX_TODO;
        }

        if (FRAGMENT_MENU_ID_ETC.equals(strMenuID)) {
            return FRAGMENT_IDX_ETC;
        }

        return -1;
    }

    private void initFragment() {
        menuViewFragmentList = new ArrayList<>();

        menuViewFragmentList.add(new FragmentMainMenuView1());
        menuViewFragmentList.add(new FragmentMainMenuView2());
        menuViewFragmentList.add(new FragmentMainMenuView3());
        menuViewFragmentList.add(new FragmentMainMenuView4());
        menuViewFragmentList.add(new FragmentMainMenuView5());
        menuViewFragmentList.add(new FragmentMainMenuView6());
        menuViewFragmentList.add(new FragmentMainMenuView7());
        menuViewFragmentList.add(new FragmentMainMenuView8());

        mapMenuViewFragmentIsUse = new HashMap<>();

        // One false flag per fragment, keys 0 to 7.
        for (int nCnt = 0; nCnt < menuViewFragmentList.size(); nCnt++) {
            mapMenuViewFragmentIsUse.put(new Integer(nCnt), new Boolean(false));
        }
    }

    public void setIsMenuUse(int nIdx, boolean bIsUse) {
        mapMenuViewFragmentIsUse.put(new Integer(nIdx), new Boolean(bIsUse));
    }

    public boolean getIsMenuUse(int nIdx) {
        // An index never put in the map returns null here and the unboxing throws
        // NullPointerException, so nIdx must be 0 to 7 or one already set.
        return mapMenuViewFragmentIsUse.get(new Integer(nIdx)).booleanValue();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance made in initFragment, so each position always maps to the same
        // fragment object.
        return menuViewFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return menuViewFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 to 7 map to menu_button_1 to menu_button_8; any other position gets an empty
        // title.
        if (position == 0)
            return context.getText(R.string.menu_button_1);
        if (position == 1)
            return context.getText(R.string.menu_button_2);
        if (position == 2)
            return context.getText(R.string.menu_button_3);
        if (position == 3)
            return context.getText(R.string.menu_button_4);
        if (position == 4)
            return context.getText(R.string.menu_button_5);
        if (position == 5)
            return context.getText(R.string.menu_button_6);
        if (position == 6)
            return context.getText(R.string.menu_button_7);
        if (position == 7)
            return context.getText(R.string.menu_button_8);

        return "";
    }

    public static boolean isWebViewFragment(int nIdx) {
        // True for every page except 4, the setting page, and false for any index outside 0 to 7.
        return (nIdx == 0 || nIdx == 1 || nIdx == 3 || nIdx == 2 || nIdx == 5 || nIdx == 6 || nIdx == 7) ? true : false;
    }
}
