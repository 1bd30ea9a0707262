/*
 * Shows a configuration-selection web page as a modal fragment inside the activity's container
 * view, and hides it once a choice is made. initialize is the entry point: for a null context or a
 * false flag it returns one shared no-op object, and otherwise it returns an instance whose
 * constructor installs the fragment at once. showModal loads the page and reveals the container.
 * hideModal hides it and records the choice through MConfigurationSelectionScreen. isShowing reads
 * the container's visibility, and onBackPressed relies on it.
 */
package com.landaria.configuration_selection_screen;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.landaria.R;
import com.landaria.global.App;
import com.landaria.ui.fragments.FConfigurationSelectionScreen;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;

public class HConfigurationSelectionScreen implements IConfigurationSelectionScreen {

    private static final String TAG = UString.makeTag(HConfigurationSelectionScreen.class);

    private FConfigurationSelectionScreen mFrag;
    private Context mCtx;

    private FrameLayout frag_container;

    private static IConfigurationSelectionScreen mDummyCallback = new IConfigurationSelectionScreen() {

        @Override
        public void showModal(String configurationSelectionUrl) {
        }

        @Override
        public void hideModal() {
        }

        @Override
        public boolean onBackPressed(AppCompatActivity activity) {
            return false;
        }

        @Override
        public boolean isShowing() {
            return false;
        }
    };

    private HConfigurationSelectionScreen(){}

    private HConfigurationSelectionScreen(Context context) {
        mCtx = context;
        init();
    }

    public static IConfigurationSelectionScreen initialize(Context context, boolean showForCurrentBuild) {
        if(context == null || !showForCurrentBuild){
            return mDummyCallback;
        }

        return new HConfigurationSelectionScreen(context);
    }

    private void init() {
        // The context must be an AppCompatActivity whose layout holds this container. findViewById
        // may return null, which is why the later methods check frag_container before using it.
        frag_container = ((AppCompatActivity) mCtx).findViewById(R.id.f_configuration_selection_screen_container);
        mFrag = new FConfigurationSelectionScreen();
        // A failed commit is only logged, for example one made after the activity has saved its
        // state.
        try{
            ((AppCompatActivity) mCtx).getSupportFragmentManager().beginTransaction().replace(R.id.f_configuration_selection_screen_container, mFrag, TAG).commit();
        }
        catch(RuntimeException e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void showModal(String configurationSelectionUrl) {
        mFrag.loadUrlInThisModal(configurationSelectionUrl);
        if (frag_container != null) {
            frag_container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideModal() {
        // The selected flag is stored persistently, so the modal counts as done on later launches
        // until resetIsSelected clears it.
        UViews.makeGone(frag_container);
        MConfigurationSelectionScreen.instance();
        MConfigurationSelectionScreen.configurationSelected(App.get());
    }

    @Override
    public boolean onBackPressed(AppCompatActivity activity) {
        // Back first walks the page's own history. When no history is left and the modal is
        // visible, the app is sent to the background instead of the modal closing. Only when the
        // modal is hidden is false returned, so the caller handles back.
        if (mFrag.canGoBack()) {
            mFrag.goBack();
            return true;
        }
        else if(isShowing()){
            activity.moveTaskToBack(true);
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean isShowing(){
        return frag_container != null && frag_container.getVisibility() == View.VISIBLE;
    }
}
