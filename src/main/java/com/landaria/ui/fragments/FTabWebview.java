/*
 * Web-view fragment for a tab-bar tab. Deep-link (LINKING) tabs get their own rules. The config
 * decides whether the top bar is forced on or forced off for them. Back steps through page history
 * and then leaves for the activity's back handling or the previous tab. Refresh reloads the tab's
 * configured url with history cleared.
 */
package com.landaria.ui.fragments;

import android.view.View;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.helpers.HPush;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;

public class FTabWebview extends FWebViewAbstract {

    public FTabWebview() {
    }

    public FTabWebview(TabItemType tabItemAnchor, ConfTabItem tabItem) {
        super(tabItemAnchor, tabItem);
        // For a deep link with the top bar enabled, this gives show true and hide false, and the
        // reverse when disabled. For other tabs both stay false.
        this.overrideTopbarShowing = tabItemAnchor == TabItemType.LINKING && AppConfig.instance().navigation.isTopbarEnabledForDeepLinks;
        this.overrideTopbarHide = tabItemAnchor == TabItemType.LINKING && !AppConfig.instance().navigation.isTopbarEnabledForDeepLinks;
    }

    private final View.OnClickListener onBackLinkingListener = view -> {
        // A blank previous entry is not treated as a page, so back leaves the tab instead of
        // showing it.
        if (web_view.canGoBack() && !web_view.isPreviousPageBlank()) {
            web_view.goBack();
        } else {
            ((MainActivity) getActivity()).navigateToPreviousTab();
        }
    };

    @Override public void onTopBarBackButtonClicked(View view) {
        if (tabItemAnchor != TabItemType.LINKING) {
            super.onTopBarBackButtonClicked(view);
        } else {
            // Deep-link back order: page history first, then the activity's back handling while it
            // still holds web-view fragments, then reset and leave the tab.
            if (web_view.canGoBack() && !web_view.isPreviousPageBlank()) {
                web_view.goBack();
            } else if (getActivity() instanceof MainActivity && !((MainActivity) getActivity()).webViewFragments.isEmpty()) {
                ((MainActivity) getActivity()).onBackPressed();
            } else {
                if (web_view != null) {
                    web_view.clearHistory();
                    web_view.onPause();
                }
                // The intent no longer asks for a back button once the deep link is left.
                getActivity().getIntent().putExtra(HPush.SHOULD_SHOW_BACK_BUTTON, false);
                if(tabItemAnchor == TabItemType.LINKING){
                    ((MainActivity) getActivity()).navigateToPreviousTab();
                } else{
                    ((MainActivity) getActivity()).navigateToFirstTab();
                }
            }
        }
    }

    @Override
    public boolean onBackPress() {
        if (tabItemAnchor == TabItemType.LINKING) {
            // Deep-link tabs always consume the back press. Other tabs use the default handling.
            onTopBarBackButtonClicked(null);
            return true;
        }

        return super.onBackPress();
    }

    @Override
    public void markAsFirst() {
        super.markAsFirst();
        // The web view may not exist yet if the view has not been created.
        if (web_view != null) {
            web_view.bringToForeground();
        }
    }

    @Override
    protected void reloadWebView() {
        // Refresh loads the tab's configured url, not the page currently shown.
        UDebug.log("REFRESHING PAGE :: FTabWebview :: Original url :: " + super.getUrlForTab());
        // History is cleared, and again once the tab's page has loaded, so back cannot return to
        // pages before the refresh.
        web_view.clearHistory();
        // Reset so the next completed load counts as the first site again.
        atLeastOneSiteLoaded = false;
        web_view.loadUrlCleaningHistory(super.getUrlForTab());
    }
}
