/*
 * Shows a push notification's details. Title, image URL, description and date come from intent
 * extras under the BUNDLE_* keys, and each is shown only when non-empty. A top bar styled from the
 * app configuration offers a back button that returns to the previous screen. The login, welcome
 * and configuration selection modals of the base activity are all turned off here.
 */
package com.landaria.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.helpers.TopbarHelper;
import com.landaria.ui.topbar.ITopBarCommunicator;
import com.landaria.ui.topbar.TopBar;
import com.landaria.utils.UString;
import com.squareup.picasso.Picasso;

public class PushDetailsActivity extends BaseActivity implements ITopBarCommunicator {


    /**
     * Senders must use these keys; a missing extra leaves the matching view as the layout defines
     * it.
     */
    public static final String BUNDLE_TITLE_STR = "push_details_title";
    public static final String BUNDLE_IMAGE_URL_STR = "push_details_image_url" ;
    public static final String BUNDLE_DESCRIPTION_STR = "push_details_description";
    public static final String BUNDLE_DATE = "push_details_DATE";

    // views
    protected ImageView large_image;
    protected TextView title;
    protected TextView description;
    protected TextView date;

    protected String mTitle, mImageUrl , mDescription , mDate;

    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before init looks up views, and the extras are read before init fills
        // those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_push_details);
        getIntentExtras();
        init();
    }

    private void init() {
        title = findViewById(R.id.a_push_details_title);
        large_image = findViewById(R.id.a_push_details_image);
        description = findViewById(R.id.a_push_details_description);
        date = findViewById(R.id.a_push_details_date);

        topBar = findViewById(R.id.topbar);

        setSupportActionBar(topBar);
        topBar.update("", "", this, false, false);

        populateViews();
        configureTopbar();
    }

    protected void configureTopbar() {
        // (appearance)
        TopbarHelper.setBackgroundColor(this);
        // The banner is set only when a top bar logo URL is configured.
        if (!AppConfig.instance().styling.topbarLogoUrl.isEmpty())
            TopbarHelper.setBanner(this);
        topBar.setNavigationOnClickListener(mTopbarBackClickListener);
    }

    private void getIntentExtras() {
        Intent i = getIntent();
        mTitle =  i.getStringExtra(BUNDLE_TITLE_STR);
        mImageUrl =  i.getStringExtra(BUNDLE_IMAGE_URL_STR);
        mDescription =  i.getStringExtra(BUNDLE_DESCRIPTION_STR);
        mDate =  i.getStringExtra(BUNDLE_DATE);
    }

    private void populateViews(){
        if (UString.stringExists(mTitle))
            title.setText(mTitle);
        // Picasso loads the image asynchronously into the view.
        if (UString.stringExists(mImageUrl))
            Picasso.with(this).load(mImageUrl).into(large_image);
        if (UString.stringExists(mDescription))
            description.setText(mDescription);
        if (UString.stringExists(mDate))
            date.setText(mDate);
    }

    /**
     * The top bar navigation click and onTopBarBackButtonClicked both route to onBackPressed.
     */
    private final View.OnClickListener mTopbarBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };



    @Override
    public void onTopBarBackButtonClicked(View view) {
        onBackPressed();
    }

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected boolean supportsLoginModal() {
        return false;
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal() {
        return false;
    }

    @Override
    protected boolean supportsWelcomeScreenModal() {
        return false;
    }
}
