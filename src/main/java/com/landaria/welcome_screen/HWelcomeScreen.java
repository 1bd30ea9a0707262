/*
 * Shows the welcome web page as a fragment in the activity's welcome container and records when
 * the user confirms it. initialize returns a real instance only when the context is non-null and
 * showing is enabled; otherwise it returns a shared no-op implementation. The constructor finds
 * the container and commits the fragment at once, so the context must be an AppCompatActivity
 * whose layout already holds that container. hideModal hides the container, starts the other
 * libraries and saves the confirmation through MWelcomeScreen.
 */
package com.landaria.welcome_screen;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.global.App;
import com.landaria.helpers.HLibrariesWithPrivateData;
import com.landaria.ui.fragments.FWelcomeScreen;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;

public class HWelcomeScreen implements IWelcomeScreen {

    private static final String TAG = UString.makeTag(HWelcomeScreen.class);
    private Context mCtx;
    private FWelcomeScreen mFrag;
    private FrameLayout frag_container;

    /**
     * Last URL type loaded into the fragment. -1 means none yet, so the first call with any real
     * type loads its URL.
     */
    private int mCurUrlTypeLoaded = -1;


    public static IWelcomeScreen initialize(Context ctx, boolean showWelcomeScreen) {
        if (ctx != null && showWelcomeScreen) {
            return new HWelcomeScreen(ctx);
        } else {
            // Returning the no-op implementation spares callers a null check when the screen is
            // disabled.
            return mDummyCallback;
        }
    }

    private HWelcomeScreen() {
    }

    private HWelcomeScreen(Context ctx) {
        mCtx = ctx;
        init();
    }

    private static IWelcomeScreen mDummyCallback = new IWelcomeScreen() {
        @Override
        public void showModal(int type, String url) {
        }

        @Override
        public void showModal() {
        }

        @Override
        public void hideModal() {
        }

        @Override
        public boolean onBackPressed(AppCompatActivity act) {
            return false;
        }

        @Override
        public boolean isShowing() {
            return false;
        }
    };

    @Override
    public void showModal(int urlType, String url) {
        // Example: showModal(2, url) loads url and stores 2. A later showModal(2, other) only
        // shows the container again without reloading. showModal() passes -1 and just shows the
        // container.
        if (urlType != -1 && UString.stringExists(url) && mCurUrlTypeLoaded != urlType) {
            mCurUrlTypeLoaded = urlType;
            mFrag.loadUrlInThisModal(url);
        }
        if (frag_container != null) {
            frag_container.setVisibility(View.VISIBLE);
            // bringToFront keeps the modal above its sibling views in the parent.
            frag_container.bringToFront();
        }
    }

    @Override
    public void showModal() {
        showModal(-1, "");
    }

    @Override
    public void hideModal() {
        // The container is hidden first, so isShowing returns false from here on. Only then are
        // the libraries started and the confirmation stored.
        UViews.makeGone(frag_container);
        HLibrariesWithPrivateData.initLibraries(App.get());
        App.timings.addSplit("when welcome screen is pressed - init and enable other libraries ");
        //notify that confirmation is pressed
        MWelcomeScreen.instance().confirmPressed(App.get());
    }

    /**
     * @param ctx Used to move the task to the back if showing
     * @return returns true if consumed, false if not consumed.<br />
     * Back button should consume if showing - the task is moved to the back.
     */
    @Override
    public boolean onBackPressed(AppCompatActivity ctx) {
        // Steps back through history inside the welcome page before sending the app to the
        // background. It relies on init having created mFrag.
        if (mFrag.canGoBack()) {
            mFrag.goBack();
            return true;
        } else if (isShowing()) {
            ctx.moveTaskToBack(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isShowing() {
        return frag_container != null && frag_container.getVisibility() == View.VISIBLE;
    }

    private void init() {
        // The cast requires an AppCompatActivity. Any other Context throws ClassCastException
        // here.
        frag_container = ((AppCompatActivity) mCtx).findViewById(R.id.f_welcome_screen_container);

        Bundle bundle = new Bundle();
        bundle.putString("url", AppConfig.instance().general.welcomeScreenURL);
        mFrag = new FWelcomeScreen();
        mFrag.setArguments(bundle);

        // commit can throw, for example IllegalStateException after the activity has saved its
        // state. The error is only logged, and the fragment stays unattached.
        try {
            ((AppCompatActivity) mCtx).getSupportFragmentManager().beginTransaction().replace(R.id.f_welcome_screen_container, mFrag, TAG).commit();
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
