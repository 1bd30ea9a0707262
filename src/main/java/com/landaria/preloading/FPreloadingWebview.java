package com.landaria.preloading;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.landaria.R;
import com.landaria.caching.checklist.Checklist;
import com.landaria.caching.checklist.TChecklistState;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTab;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.fragments.FWebViewAbstract;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Loads the configured pages one at a time in a hidden web view and reports the cumulative
 * progress to the splash screen through the shared checklist under PRELOADING_KEY.
 */
public class FPreloadingWebview extends FWebViewAbstract {
    private static final String TAG = UString.makeTag(FPreloadingWebview.class);
    private static SplashscreenFragment splashscreenFragment;

    public final static String PRELOADING_KEY = "Preloading";
    private Stack<String> items = new Stack<>();
    private int mLoadingStep;
    private int mLoadingProgress = 0;
    /**
     * Static so that initialSetup can hand the checklist and splash screen to the instance that
     * the fragment manager creates later.
     */
    private static Checklist sChecklist;
    /**
     * Static, so the login page is queued only on the first init in this process, even if the
     * fragment is recreated.
     */
    private static boolean isFirstPreloading = true;

    public FPreloadingWebview(TabItemType tabItemType, ConfTabItem confTabItem) {
        super(tabItemType, confTabItem);
    }

    public FPreloadingWebview() {

    }

    private ConfTabItem mCurrentlyLoadingUrl;

    /**
     * Try create a new loading preloading fragment. But only if there are
     * urls to be loaded.
     */
    public static boolean initialSetup(FragmentManager fragmentManager, ViewStub preloadingFragContainer, Checklist checklist, SplashscreenFragment splashscreenFragment) {
        ConfTab confTab = AppConfig.instance().tab;
        sChecklist = checklist;
        FPreloadingWebview.splashscreenFragment = splashscreenFragment;
        // if there are no urls to preload and the app's main page does not
        // load first, just quit here
        if (confTab.items.size() == 0 && AppConfig.instance().general.preloadMainPageUrl.equals("")){
            //do not show connect but also do not load page
            splashscreenFragment.setProgress(checklist.set(PRELOADING_KEY, TChecklistState.DONE_FAIL, 100));
            // Returning false tells the caller that no fragment was added; the checklist has
            // already been marked DONE_FAIL at 100.
            return false;
        }

        // inflate the view stub
        if(preloadingFragContainer!= null) {
            View preloadingFragContainerInflated = preloadingFragContainer.inflate();

            FPreloadingWebview fragment = new FPreloadingWebview();
            try {
                // commit() throws IllegalStateException if the host state has already been saved;
                // in that case no fragment is added and false is returned.
                fragmentManager.beginTransaction().add(R.id.preloading_frag_container, fragment).commit();
            } catch (IllegalStateException e){
                Log.e(TAG, e.getMessage());
                UDebug.log("PRELOADING :: failed because of:");
                UDebug.printExceptionStackTrace(e);
                return false;
            }
            // The container stays invisible, so pages load without being shown to the user.
            preloadingFragContainerInflated.setVisibility(View.INVISIBLE);
        } else {
            // Without a container no fragment is added: preloading ends as for no urls.
            splashscreenFragment.setProgress(checklist.set(PRELOADING_KEY, TChecklistState.DONE_FAIL, 100));
            return false;
        }
        UDebug.log("PRELOADING :: fragment inflated");
        return true;
    }

    /*
    inflate our webview fragment layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_preloading_webview, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The splash screen, its views and activity are not kept past this fragment.
        splashscreenFragment = null;
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation type, Fragment callerFragment) {
        System.out.println("PRELOADING :: canLoadUrl :: url = [" + url + "], type = [" + type + "]");

        return true;
    }

    @Override
    public void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment callerFragment) {
        super.onReceivedError(view, errorCode, description, failingUrl, callerFragment);
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView view, String url, Fragment callerFragment){
        System.out.println("PRELOADING :: onPageFinishedLoading :: url = [" + url + "]");
        // The progress grows by a whole step per finished page. With 3 items the step is 33,
        // giving 33, 66 and 99, and the final 100 is set by loadNextPage once the stack is empty.
        mLoadingProgress += mLoadingStep;
        splashscreenFragment.setProgress(sChecklist.set(PRELOADING_KEY, TChecklistState.DONE_SUCCESS, mLoadingProgress));
        super.onPageFinishedLoading(view,url,callerFragment);
        loadNextPage(url);
    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed (String url){
        return false;
    }

    @Override
    public void onWebViewPageProgressChanged(int progress) {
        //do not load progressBar for preloading Webview
    }

    @Override
    protected void init(View view){
        super.init(view);
        // The login page is pushed first, so it sits at the bottom of the stack and loads after
        // any tab pages pushed below.
        if (AppConfig.instance().login.showLoginOnStart
                && isFirstPreloading) {
            items.push(AppConfig.instance().login.loginUrl);
            isFirstPreloading = false;
            // Without a back button only the login page is loaded, and mLoadingStep stays 0, so
            // progress stays at 0 until loadNextPage reports 100.
            if (!AppConfig.instance().login.showConnectScreenBackBtn) {
                //if there is no back button for connect screen, just load connect screen
                loadNextPage(null);
                return;
            }
        }
        ArrayList <ConfTabItem> confTabItems = AppConfig.instance().tab.items;
        if (confTabItems.size() > 0) {
            // The tab items are pushed in reverse, so that popping from the top loads them in
            // configuration order.
            for (int i = confTabItems.size()-1; i >= 0; i--) {
                if (confTabItems.get(i).preload) {
                    items.push(confTabItems.get(i).url);
                }
            }
        }
        // The main page is queued only when preloadMainPageUrl is set and nothing else is queued,
        // but the URL pushed is mainPageURL.
        if (!AppConfig.instance().general.preloadMainPageUrl.equals("")
                && items.size() == 0) {
            //add mainPageURL to items list when nothing else is queued
            items.push(AppConfig.instance().general.mainPageURL);
        }

        if (items.size() == 0) {
            //if there is no preload url, just mark as done
            //and do not show anything
            //change preloading state to done
            splashscreenFragment.setProgress(sChecklist.set(PRELOADING_KEY, TChecklistState.DONE_SUCCESS, 100));
            return;
        }
        // Integer division: with 3 items the step is 33, so the intermediate progress never
        // reaches 100 by itself.
        mLoadingStep = 100 / items.size();
        loadNextPage(null);
    }

    private void loadNextPage(String lastLoadedUrl) {
        System.out.println("PRELOADING :: loadNextPage :: " + lastLoadedUrl);
        if (items!= null && items.size() > 0) {
            // This peeks at the top of the stack, which is the next page in load order.
            String item = items.get(items.size()-1);

            System.out.println("PRELOADING :: loadNextPage :: item=" + item);

            if (item != null && UString.stringExists(item)) {
                items.pop();
                // Stops any load still in progress before starting the next URL.
                web_view.stopLoading();
                web_view.loadUrl(item);
            } else {
                // skip the empty entry
                items.pop();
                // Null or blank entries are popped and skipped recursively, so an empty entry
                // costs no page load. It also adds no progress step.
                loadNextPage(item);
            }
        } else {
            //update the 100% progresss
            splashscreenFragment.setProgress(sChecklist.set(PRELOADING_KEY, TChecklistState.DONE_SUCCESS, 100));
        }
    }
}
