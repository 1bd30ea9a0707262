/*
 * Builds and drives a bottom tab bar from AppConfig. setupTabs inflates the bar from a ViewStub
 * and fills up to five slots of mTabs with TabItemHolders in config order. It also creates a
 * separate LINKING holder and selects the configured default tab. Holders report clicks back
 * through onTabItemClicked, which swaps selection, remembers the previous non-LINKING tab and
 * forwards the choice to the ITabBarListener. Web content scrolling moves the bar by changing its
 * top margin, clamped between a measured resting position and one bar height lower, and the
 * resulting state goes to the listener. setupTabs must run before the scroll, fullscreen and
 * selection helpers, since they use the container and heights it sets up.
 */
package com.landaria.ui.tabbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.entities.ConfTab;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.config.entities.LocalizableLabel;
import com.landaria.interfaces.IOnBackPressed;
import com.landaria.redirect.TRedirect;
import com.landaria.ui.activities.MainActivity;
import com.landaria.utils.Dimensions;
import com.landaria.utils.UDebug;
import com.landaria.utils.UMisc;
import com.landaria.utils.UScreen;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.utils.UViews;
import com.landaria.webview.UrlNavigation;

import java.util.ArrayList;

import static com.landaria.config.entities.ConfTabItem.JsonTabItemType.WEBVIEW;
import static com.landaria.ui.tabbar.TabItemType.ALERTS;
import static com.landaria.ui.tabbar.TabItemType.FIFTH;
import static com.landaria.ui.tabbar.TabItemType.FIRST;
import static com.landaria.ui.tabbar.TabItemType.FOURTH;
import static com.landaria.ui.tabbar.TabItemType.LINKING;
import static com.landaria.ui.tabbar.TabItemType.SECOND;
import static com.landaria.ui.tabbar.TabItemType.THIRD;

/**
 * Implements ITabItemsClickListener so each TabItemHolder it builds can call back with clicks and
 * content requests. onBackPress always returns false, so back presses are never consumed here.
 */
public class HTabs implements ITabItemsClickListener, IOnBackPressed {

    private static final String TAG = UString.makeTag(HTabs.class);

    /**
     * Size of mTabs. getNextEmptyGenericTab hands out at most this many slots (FIRST through
     * FIFTH), and further WEBVIEW or ALERTS config items are skipped.
     */
    public static final int MAX_TAB_ITEMS_COUNT = 5;

    /**
     * Values passed as scrollingState to onTabBarStateChanged: SNAPPED_TOP when the bar sits at
     * its resting margin, SNAPPED_BOTTOM when pushed one full bar height down, SCROLLING anywhere
     * in between.
     */
    public static final int STATE_SCROLLING = 0;
    public static final int STATE_SNAPPED_TOP = 1;
    public static final int STATE_SNAPPED_BOTTOM = 2;

    private Context mCtx;

    /**
     * Indexed by TabItemType.position. Slots the config did not fill stay null; the loops here
     * check for null, while the direct-index lookups expect the slot to be filled.
     */
    public final TabItemHolder[] mTabs = new TabItemHolder[MAX_TAB_ITEMS_COUNT];

    private ITabBarListener mCallback;
    /**
     * May be LINKING, whose holder is mLinkingTab rather than an mTabs slot. prevTabSelected is
     * only ever assigned non-LINKING types, so jumpToPreviousTab returns to a real slot.
     */
    private TabItemType mCurTabSelected = FIRST;
    private TabItemType prevTabSelected = FIRST;
    /**
     * Holder for links opened outside the configured tabs, built in setupTabs from
     * createLinkingTabItem and never stored in mTabs.
     */
    private TabItemHolder mLinkingTab;

    /**
     * mTabBarH is the measured container height including the shadow; getTabBarH subtracts
     * mTabBarShadowH. mTabBarInitialTopMargin is the resting top computed on pre-draw, and
     * mTmpTopMargin is the last clamped top applied while scrolling.
     */
    private int mTabBarH = 0;
    private Dimensions mScrollDimensions;
    private int mTabBarInitialTopMargin = 0;
    private int mTmpTopMargin = 0;

    private int mStatusBarH = 0;
    private int mBottomNavBarH = 0;
    private int mScreenH = 0;
    /**
     * One list shared by every holder, so all tabs use the same unselected and selected colors.
     */
    private ColorStateList mTabItemsColorStateList;
    private int mTabBarShadowH = 0;

    /**
     * Both views stay null until setupTabs inflates the bar, which the scroll handlers check
     * before moving anything.
     */
    private View tab_bar_container;
    private View top_separator;

    public HTabs(Context context, ITabBarListener listener) {
        mCtx = context;
        mCallback = listener;
    }

    /**
     * Finds the configured holder whose url matches tabPath on path and query and passes false to
     * selectTab, where the jump methods pass true. The LINKING tab is never matched, as it is not
     * in mTabs.
     */
    public void changeTabState(Boolean selected, String tabPath) {
        TabItemHolder tabHolder = getTabHolderByUrl(tabPath);
        if (tabHolder != null) {
            if (selected) {
                tabHolder.selectTab(false);
            } else {
                tabHolder.deselectTab();
            }
        }
    }

    /**
     * True as soon as any slot holds a holder; false before setupTabs or when the config produced
     * no WEBVIEW or ALERTS items.
     */
    public boolean isInitialized() {
        boolean initialized = false;
        for(TabItemHolder holder : mTabs) {
            if(holder != null) {
                initialized = true;
            }
        }
        return initialized;
    }

    @Override
    public void onTabItemClicked(TabItemHolder holder) {
        System.out.println("TAB ITEM CLICKED :: " + holder.getTabType() + "|" + holder.getTabInfo().label);
        // Judged from the tab shown before this click. LINKING always counts as internal;
        // otherwise the current slot's url is tested. The result, through isOpenLinkInNewScreen,
        // picks between the two same-tab branches below.
        boolean isInternalLink = (mCurTabSelected == LINKING) || UrlNavigation.isInternalUri(Uri.parse(mTabs[mCurTabSelected.position].getTabInfo().url));

        // New holder is marked selected before the old one is deselected; selecting also re-shows
        // the bar and brings it to the front.
        if(holder.getTabType() != mCurTabSelected) {
            // Tab selected was one of the generics
            setTabItemSelectionType(mTabs[holder.getTabType().position], true);
            setTabItemSelectionType(getCurrentSelectedHolder(), false);

            // LINKING is never stored as the previous tab, so jumpToPreviousTab can return from
            // the linking screen to a configured slot.
            if(mCurTabSelected != LINKING)
                prevTabSelected = mCurTabSelected;

            mCurTabSelected = holder.getTabType();
            mCallback.onTabSelected(mCurTabSelected);

            // A tab-specific status bar color wins; otherwise the app-wide styling color is used.
            if (UString.stringExists(holder.getTabInfo().statusBarColor))
                mCallback.setStatusBarColorForTab(holder.getTabInfo().statusBarColor);
            else
                mCallback.setStatusBarColorForTab(AppConfig.instance().styling.statusBarColor);

        } else if(holder.getTabType() == mCurTabSelected && AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternalLink)) {
            // Clicked the one currently showed, then we consume it
            mCallback.onCurrentTabSelected();

        } else if(!AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternalLink)){
            // Re-clicking the current tab when links do not open in a new screen re-sends
            // onTabSelected for the same type instead of onCurrentTabSelected.
            mCallback.onTabSelected(mCurTabSelected);
        }
    }

    @Override
    public void setTabContentForTabType(TabItemType type, ConfTabItem tabInfo) {
        if(mCallback != null) {
            // The third argument is true only when type is the tab currently selected.
            mCallback.setTabContentForTabType(type, tabInfo, mCurTabSelected != null && mCurTabSelected == type);
        }
    }

    /**
     * Set up the tab bar and its tabs
     */
    public void setupTabs(FragmentActivity activity) {
        // With no activity nothing is inflated and tab_bar_container stays null.
        if (activity == null) return;
        final ConfTab config = AppConfig.instance().tab;

        // Screen, status bar and navigation bar heights are read once here and later combined into
        // the bar's resting top margin.
        mScreenH = UScreen.getScreenHeight(mCtx);
        mStatusBarH = UScreen.getStatusBarHeight(mCtx);
        mBottomNavBarH = UScreen.getNavBarHeight(mCtx);

        // Inflating replaces the stub in the view hierarchy, so a second call would no longer find
        // it; setupTabs runs once per activity.
        tab_bar_container = ((ViewStub) activity.findViewById(R.id.tabbar_viewstub)).inflate();
        top_separator = tab_bar_container.findViewById(R.id.tab_bar_top_separator);
        ConfStyling styling = AppConfig.instance().styling;

        // For right-to-left layouts the inner container's children are collected, removed and
        // re-added in reverse; for example A, B, C become C, B, A.
        if(AppConfig.instance().general.isRTLEnabled) {
            LinearLayout layout = tab_bar_container.findViewById(R.id.tab_bar_inner_container);
            ArrayList<View> views = new ArrayList<>();
            for (int i = 0; i < layout.getChildCount(); i++) {
                views.add(layout.getChildAt(i));
            }
            layout.removeAllViews();
            for (int i = views.size() - 1; i >= 0; i--) {
                layout.addView(views.get(i));
            }
        }

        // Setting tab background color here. TabHolder can handle it from there.
        if (UString.stringExists(styling.tabBarBckgndColor)) {

            // Color.parseColor throws IllegalArgumentException on an unknown color string; the
            // catch then gives the separator the dark border color.
            try {
                int bckColor = Color.parseColor(styling.tabBarBckgndColor);
                tab_bar_container.findViewById(R.id.tab_bar_inner_container).setBackgroundColor(bckColor);
                ((MainActivity) mCtx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ((MainActivity) mCtx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // Runs only after the background color parsed, because the separator derives its
                // fallback shade from that same color.
                setupTopSeparator(styling, top_separator);

            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, "Unable to set tab background color. " + e.getMessage());
                UDebug.printExceptionStackTrace(e);
                top_separator.setBackgroundColor(UViews.getColor(mCtx, R.color.tab_bar_top_border_dark));
            }
        }

        // Set tab colors states
        if (UString.stringsExist(styling.tabBarBtnDefaultColor, styling.tabBarBtnSelectedColor)) {
            try {
                // Both colors must parse. If either fails, the list stays null and the
                // grey/magenta default below is used.
                mTabItemsColorStateList = getColorStateList(
                        Color.parseColor(styling.tabBarBtnDefaultColor),
                        Color.parseColor(styling.tabBarBtnSelectedColor));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, "Unable to set the parse the selector colors for the tab items :: " + e.getMessage());
                UDebug.printExceptionStackTrace(e);
            }
        }

        if (mTabItemsColorStateList == null)
            mTabItemsColorStateList = getDefaultTabColorStateList();

        // Set up the Tab Holders
        {
            // With no config items, no holders, LINKING tab or default selection are created, but
            // the bar is still measured below.
            if(config.items.size() > 0) {


                for(ConfTabItem tabInfo : config.items) {
                    if (tabInfo != null) {

                        // WEBVIEW items take the next free slot in FIRST to FIFTH order; once all
                        // five are taken the item is dropped.
                        if (WEBVIEW.isType(tabInfo.tabType)) {

                            TabItemType type = getNextEmptyGenericTab();
                            if(type == null) continue;

                            mTabs[type.position] = new TabItemHolder(
                                    mCtx, this,
                                    tab_bar_container.findViewById(type.tabItemViewStubResId),
                                    activity.findViewById(type.tabContentViewStubResId),
                                    tabInfo, mTabItemsColorStateList,
                                    type
                            );
                        } else if(ConfTabItem.JsonTabItemType.ALERTS.isType(tabInfo.tabType)) {

                            // An ALERTS item also reserves the next free slot.
                            // getTabItemFromPosition maps that position back to its TabItemType
                            // (ALERTS if none matches), which is handed to ALERTS.setNewValues
                            // before ALERTS.position indexes mTabs.
                            TabItemType type = getNextEmptyGenericTab();
                            if(type == null) continue;
                            ALERTS.setNewValues(getTabItemFromPosition(type.position, ALERTS));
                            mTabs[ALERTS.position] = new TabItemHolder(
                                    mCtx,
                                    this,
                                    tab_bar_container.findViewById(ALERTS.tabItemViewStubResId),
                                    activity.findViewById(ALERTS.tabContentViewStubResId),
                                    tabInfo,
                                    mTabItemsColorStateList,
                                    ALERTS
                            );
                        }
                    }
                }

                // Built after the loop with its own view stubs; it never enters mTabs.
                mLinkingTab = new TabItemHolder(
                        mCtx,
                        this,
                        tab_bar_container.findViewById(LINKING.tabItemViewStubResId),
                        activity.findViewById(LINKING.tabContentViewStubResId),
                        createLinkingTabItem(),
                        mTabItemsColorStateList,
                        LINKING
                );

                try {
                    // defaultShowingTab is 1-based, so 2 selects mTabs[1]. An out-of-range value
                    // or empty slot throws here and is only printed.
                    mTabs[AppConfig.instance().general.defaultShowingTab - 1].selectTab(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // When the first slot holds an alerts tab, the slot at index items.size() - 1
                    // is selected too; for example three items select mTabs[2]. Failures are only
                    // printed.
                    if (ConfTabItem.JsonTabItemType.ALERTS.isType(mTabs[0].getTabInfo().tabType))
                        mTabs[config.items.size() - 1].selectTab(true);
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        }

        // Read before measuring so getTabBarH can subtract the shadow once the height is known.
        mTabBarShadowH = mCtx.getResources().getDimensionPixelSize(R.dimen.tab_bar_shadow_height);
        mScrollDimensions = new Dimensions();
        // Measurement happens on the next pre-draw; until then mTabBarH and the resting margin are
        // still zero.
        contentViewChanged();

        // The bar is still inflated and measured when hidden, but the pre-draw and scroll handlers
        // return early while showTabMenu is false.
        if(!config.showTabMenu)
            tab_bar_container.setVisibility(View.GONE);
    }

    /**
     * Gives the linking holder a blank WEBVIEW item, url about:blank with an empty English label,
     * run through validateFields.
     */
    private ConfTabItem createLinkingTabItem() {
        ConfTabItem linkingTabItem = new ConfTabItem();
        linkingTabItem.url = "about:blank";
        linkingTabItem.label = new LocalizableLabel();
        linkingTabItem.label.put("en", "");
        linkingTabItem.tabType = ConfTabItem.JsonTabItemType.WEBVIEW.name();
        linkingTabItem.validateFields();
        return linkingTabItem;
    }

    /**
     * Re-applies selection to the current holder, which also shows the bar, and sends that tab's
     * own status bar color without the styling fallback used in onTabItemClicked.
     */
    public void onInitialLoadingFinished() {
        TabItemHolder holder = getCurrentSelectedHolder();
        if(holder != null) {
            setTabItemSelectionType(holder, true);
            if(mCallback != null)
                mCallback.setStatusBarColorForTab(holder.getTabInfo().statusBarColor);
        }
    }

    public void contentViewChanged(final boolean forceShowTabBarOnNewDimensions) {

        // Deferred to pre-draw, when view.getHeight() reflects the laid-out bar.
        UViews.waitForOnPreDraw(tab_bar_container, new UViews.IOnPreDrawListener() {
            @Override
            public void onPreDraw(View view) {
                if(!AppConfig.instance().tab.showTabMenu)
                    return;
                mTabBarH = view.getHeight();
                if(AppConfig.instance().tab.autoHideTabMenu) {
                    // Only with auto-hide is the listener told the height, and it receives
                    // getTabBarH, so the shadow is excluded.
                    mCallback.onTabBarHeightChanged(getTabBarH());
                }

                // Resting top: screen height minus bar, navigation bar and status bar heights. For
                // example 2000 - 150 - 100 - 60 = 1690.
                mTabBarInitialTopMargin = mScreenH - mTabBarH - mBottomNavBarH - mStatusBarH;

                setupContentAboveOrUnderTabBar(mTabBarH);

                // Lets a caller snap the bar fully into view once the new dimensions apply.
                if(forceShowTabBarOnNewDimensions) {
                    fullyShowTabBarOnScroll(false);
                }
            }
        });
    }

    public void contentViewChanged() {
        contentViewChanged(false);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimen by name. getIdentifier returns 0 when it
        // is missing, which leaves the result at 0.
        int resourceId = mCtx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = mCtx.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    public void onWebViewVerticalScrolled(int diffY) {
        // Non-user scrolls move the bar only when auto-hide applies to the current tab.
        onWebViewVerticalScrolled(diffY, false);
    }

    /**
     * Called when the web view content is scrolled vertically
     */
    public void onWebViewVerticalScrolled(int diffY, boolean fromUser) {
        if(!AppConfig.instance().tab.showTabMenu)
            return;
        // fromUser bypasses the auto-hide check, which is how fullscreen toggling moves the bar
        // even with auto-hide off.
        if (!(fromUser || autoHideOnScrollForCurrentTab()) || tab_bar_container == null || mScrollDimensions == null)
            return;

        // diffY is relative to the bar's current top; positive values move it down, off the
        // screen.
        mTmpTopMargin = tab_bar_container.getTop() + diffY;

        // With resting top 1690 and bar height 150 the top is clamped to 1690..1840. The ±10000
        // used by the show and hide helpers always lands on one end.
        if (mTmpTopMargin < mTabBarInitialTopMargin) // Top margin is moving up, out of the screen
            mTmpTopMargin = mTabBarInitialTopMargin;
        else if (mTmpTopMargin > (mTabBarInitialTopMargin + mTabBarH)) // Top margin is moving down, back to initial position
            mTmpTopMargin = mTabBarInitialTopMargin + mTabBarH;

        // The clamped margin is written into the reused mScrollDimensions and applied to the
        // container.
        UViews.setDimensions(tab_bar_container, mScrollDimensions.topMargin(mTmpTopMargin));

        if (mCallback != null) {
            // State comes from the clamped margin: 1840 in the example reports SNAPPED_BOTTOM,
            // 1690 SNAPPED_TOP, anything else SCROLLING. mTabBarH, shadow included, is passed as
            // the height, and fromUser goes last.
            mCallback.onTabBarStateChanged(
                    mTmpTopMargin == (mTabBarInitialTopMargin + mTabBarH) ? STATE_SNAPPED_BOTTOM :
                            (mTmpTopMargin == mTabBarInitialTopMargin ? STATE_SNAPPED_TOP : STATE_SCROLLING),
                    mTmpTopMargin, mTabBarH, mTabBarShadowH, fromUser
            );
        }
    }

    /**
     * Called when the web view page is no longer scrolling. Should reset
     * tab position or at least it should try to fully show or hide the tab bar.
     */
    public void onWebViewStoppedScrolling() {
        if(!AppConfig.instance().tab.showTabMenu)
            return;
        if (!autoHideOnScrollForCurrentTab() || tab_bar_container == null)
            return;

        // Snaps to the nearer end. With resting top 1690 and bar 150 the midpoint is 1765, so a
        // top of 1750 shows the bar fully and 1780 hides it.
        mTmpTopMargin = tab_bar_container.getTop();

        if (mTmpTopMargin < (int) (mTabBarInitialTopMargin + (mTabBarH / 2f)))
            fullyShowTabBarOnScroll(true);
        else
            fullyHideTabBarOnScroll(true);
    }

    public String getUrlForTabType(TabItemType type) {
        // LINKING has no slot in mTabs, so it is answered with a fixed URL instead of indexing.
        if(type == LINKING)
            return "https://google.com";
        return mTabs[type.position].getTabInfo().url;
    }

    public TabItemType getCurrentSelectedTab() {
        return mCurTabSelected;
    }

    /**
     * The holder of the selected tab; the LINKING tab lives outside mTabs.
     */
    private TabItemHolder getCurrentSelectedHolder() {
        return mCurTabSelected == LINKING ? mLinkingTab : mTabs[mCurTabSelected.position];
    }

    public void setTabBarVisibility(boolean visible) {
        // Does nothing before setupTabs has inflated the container.
        if(tab_bar_container != null)
            tab_bar_container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Select the first tab item programmatically. Callbacks will be notified also.
     */
    public void jumpToFirstTab() {
        // Expects FIRST's slot to have been filled by setupTabs.
        mTabs[FIRST.position].selectTab(true);
    }

    public void jumpToAlertsTab() {
        try {
            // A missing alerts holder surfaces as a NullPointerException that is caught and
            // printed.
            mTabs[ALERTS.position].selectTab(true);
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    public Boolean hasAlertTab() {
        // Scans only filled slots, so a config without an ALERTS item yields false.
        for(TabItemHolder holder : mTabs) {
            if(holder != null) {
                if(holder.getTabType() == ALERTS)
                    return true;
            }
        }
        return false;
    }

    public void jumpToPreviousTab() {
        if(mCurTabSelected != null) {
            // Falls back to slot 0 when the stored position lies beyond the array.
            if(prevTabSelected.position < mTabs.length) {
                mTabs[prevTabSelected.position].selectTab(true);
            } else {
                mTabs[0].selectTab(true);
            }
        }
    }

    /**
     * Select the Linking tab programmatically. No url will be set, for this use {@link #setTabContentForTabType(TabItemType, ConfTabItem)}.
     * Callbacks will be notified also.
     */
    public void jumpToLinkingTab() {
        if(mLinkingTab == null) return;

        // Order matters: the linking holder is selected first, then the old holder deselected, and
        // the old type remembered before mCurTabSelected is overwritten.
        setTabItemSelectionType(mLinkingTab, true);
        if(getCurrentSelectedTab() != LINKING)
            setTabItemSelectionType(mTabs[mCurTabSelected.position], false);
        if(mCurTabSelected != LINKING)
            prevTabSelected = mCurTabSelected;
        // Taken from the holder, which was built with LINKING.
        mCurTabSelected = mLinkingTab.getTabType();
        mCallback.onTabSelected(mCurTabSelected);
    }

    public String getCurSelectedTabLabel() {
        // Indexes mTabs directly, so it expects a non-LINKING selection.
        return mTabs[mCurTabSelected.position].getTabInfo().label.getLocalizedLabel();
    }

    public String getFirstTabLabel() {
        // mTabs is final with five entries, so the check always passes and slot 0 is read
        // directly.
        return mTabs != null && mTabs.length > 0 ? mTabs[0].getTabInfo().label.getLocalizedLabel() : "";
    }

    /**
     * Entering fullscreen hides the container and pushes the bar fully down with fromUser true, so
     * the move applies even without auto-hide. Leaving it reverses both steps.
     */
    public void onFullscreenToggled(boolean enable) {
        if(mTabs != null) {
            if(enable) {
                tab_bar_container.setVisibility(View.GONE);
                fullyHideTabBarOnScroll(false, true);
                if(!AppConfig.instance().tab.autoHideTabMenu) {
                    // Without auto-hide, the current holder receives mTabBarH with false on
                    // entering fullscreen and true on leaving.
                    getCurrentSelectedHolder().setContentHeight(mTabBarH, false);
                }
            } else {
                tab_bar_container.setVisibility(View.VISIBLE);
                fullyShowTabBarOnScroll(false, true);
                if(!AppConfig.instance().tab.autoHideTabMenu) {
                    getCurrentSelectedHolder().setContentHeight(mTabBarH, true);
                }
            }
        }
    }

    public boolean switchToTabWithUrl(String url) {
        // Only configured slots are searched and ALERTS holders are excluded. Returns whether a
        // tab was selected.
        if (UString.stringExists(url)) {
            TabItemHolder curHolder = getTabHolderByUrl(url);
            if(curHolder != null && curHolder.getTabType() != ALERTS) {
                System.out.println("TAB ITEM CLICKED :: switchToTabWithUrl :: " + url);
                curHolder.selectTab(true);
                return true;
            }
        }
        return false;
    }

    public void showAlertTabs(TRedirect redirect) {
        // The alerts holder is in the slot setupTabs gave ALERTS (with no alerts tab there may be
        // none); the LINKING tab lives outside mTabs.
        TabItemHolder holder = mTabs[ALERTS.position];
        if (holder == null) return;
        // Same selection sequence as onTabItemClicked, but prevTabSelected is not updated here.
        setTabItemSelectionType(mTabs[holder.getTabType().position], true);
        setTabItemSelectionType(getCurrentSelectedHolder(), false);
        mCurTabSelected = holder.getTabType();
        mCallback.onTabSelected(mCurTabSelected);
        if (UString.stringExists(holder.getTabInfo().statusBarColor))
            mCallback.setStatusBarColorForTab(holder.getTabInfo().statusBarColor);
        else
            mCallback.setStatusBarColorForTab(AppConfig.instance().styling.statusBarColor);
    }

    /* ************* PRIVATE METHODS ******************* */

    private ColorStateList getDefaultTabColorStateList() {
        return getColorStateList(
                UViews.getColor(mCtx, R.color.app_grey),
                UViews.getColor(mCtx, R.color.app_magenta));
    }

    private ColorStateList getColorStateList(int defaultColor, int selectedColor) {
        // -state_activated matches views that are not activated. The first matching row wins, so
        // not-selected comes before selected.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_activated}, // not selected
                new int[]{android.R.attr.state_activated}  // selected
        };

        int[] colors = new int[]{
                defaultColor,
                selectedColor
        };

        return new ColorStateList(states, colors);
    }

    private TabItemType getNextEmptyGenericTab() {
        // Slots are filled strictly in FIRST to FIFTH order; null means all five are taken.
        if(mTabs[FIRST.position] == null) return FIRST;
        if(mTabs[SECOND.position] == null) return SECOND;
        if(mTabs[THIRD.position] == null) return THIRD;
        if(mTabs[FOURTH.position] == null) return FOURTH;
        if(mTabs[FIFTH.position] == null) return FIFTH;
        return null;
    }

    private void fullyHideTabBarOnScroll(boolean animate, boolean fromUser) {
        // Hiding is a scroll by +10000, clamped in onWebViewVerticalScrolled to the lowest margin;
        // both branches make the same call.
        if(animate)
            onWebViewVerticalScrolled(10000, fromUser); // a large enough value
        else
            onWebViewVerticalScrolled(10000, fromUser); // a large enough value
    }

    private void fullyHideTabBarOnScroll(boolean animate) {
        fullyHideTabBarOnScroll(animate, false);
    }

    public void fullyShowTabBarOnScroll(boolean animate, boolean fromUser) {
        // Showing is a scroll by -10000, clamped to the resting margin; both branches make the
        // same call.
        if(animate)
            onWebViewVerticalScrolled(-10000, fromUser); // a large enough value
        else
            onWebViewVerticalScrolled(-10000, fromUser); // a large enough value
    }

    public void fullyShowTabBarOnScroll(boolean animate) {
        fullyShowTabBarOnScroll(animate, false);
    }

    /**
     * Selecting also forces the bar fully visible and on top of its sibling views; deselecting
     * touches only the holder.
     */
    private void setTabItemSelectionType(TabItemHolder holder, boolean selected) {
        if(holder != null) {
            holder.setSelection(selected);
            if(selected) {
                fullyShowTabBarOnScroll(false);
                tab_bar_container.bringToFront();
            }
        }
    }

    /**
     * Used to determine if we should fully hide or show the bottom bar. It depends if the bottom bars
     * have a tab item currently selected or if we are on the linking tab
     */
    private boolean autoHideOnScrollForCurrentTab() {
        // LINKING always auto-hides; other tabs do only when their slot is filled and
        // autoHideTabMenu is set.
        return mCurTabSelected == LINKING ||
                mTabs != null &&
                        mTabs[mCurTabSelected.position] != null &&
                        AppConfig.instance().tab.autoHideTabMenu;
    }

    private void setupContentAboveOrUnderTabBar(int tabBarH) {
        if(mTabs != null) {
            for(TabItemHolder holder : mTabs) {
                if(holder != null) {
                    // Passes the full measured height including the shadow; the tabBarH argument
                    // is ignored.
                    holder.onTabBarHeightMeasured(mTabBarH);
                }
            }
        }
    }

    /**
     * Returns the first filled slot whose url matches on path and query, or null; LINKING is not
     * searched.
     */
    private TabItemHolder getTabHolderByUrl(String path) {
        if(mTabs != null) {
            for(TabItemHolder holder : mTabs) {
                if(holder != null) {
                    if(UUrl.urlsMatchOnPathAndQuery(holder.getTabInfo().url, path))
                        return holder;
                }
            }
        }
        return null;
    }

    /**
     * Uses the configured border color when non-empty, otherwise a dark border over a light
     * background and a light one over a dark background. Hiding for isTabBarBorderEnabled happens
     * after coloring, and parse errors propagate to the catch in setupTabs.
     */
    private void setupTopSeparator(ConfStyling styling, View separator) {
        int bckColor = Color.parseColor(styling.tabBarBckgndColor);
        if (!styling.tabBarBorderColor.isEmpty())
            separator.setBackground(new ColorDrawable(Color.parseColor(styling.tabBarBorderColor)));
        else
            separator.setBackgroundColor(UViews.getColor(mCtx, UMisc.isColorLight(bckColor) ? R.color.tab_bar_top_border_dark : R.color.tab_bar_top_border_light));
        if (!styling.isTabBarBorderEnabled) {
            separator.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan of TabItemType.values() for a matching position, returning defaultType when none
     * matches.
     */
    private TabItemType getTabItemFromPosition(int position, TabItemType defaultType) {
        TabItemType[] tabTypes = TabItemType.values();
        for(TabItemType type : tabTypes) {
            if(type.position == position)
                return type;
        }
        return defaultType;
    }

    public int getTabBarH() {
        // Height without the shadow; this is the value sent to onTabBarHeightChanged.
        return mTabBarH - mTabBarShadowH;
    }

    @Override
    public boolean onBackPress() {
        return false;
    }
}
