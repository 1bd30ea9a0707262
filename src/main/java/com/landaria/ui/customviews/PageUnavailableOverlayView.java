/*
 * Overlay layout shown when a web page or the remote app configuration cannot be loaded, with a
 * try-again card and a send-email card. After inflation, init finds the child views, wires both
 * cards to click listeners that forward to the callbacks given through the setters, and styles
 * captions and card backgrounds from stored values and the styling config. show logs a page
 * failure and displays a page message; showConfigUnavailable picks the message and email-card
 * visibility per config error type and switches to config-failure colours. hide posts a delayed
 * hide through a Handler, and both show methods cancel any pending one first.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.helpers.HAnalytics;
import com.landaria.ui.customviews.interfaces.IThemeSpecific;
import com.landaria.ui.customviews.interfaces.SendEmailButtonListener;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.TUrlNavigation;
import com.landaria.ws.utils.UPersistent;

import java.util.Locale;

public class PageUnavailableOverlayView extends LinearLayout implements IThemeSpecific {

    //**********************************************************************************************
    //------------------------------------Constants and Static Fields-------------------------------
    //**********************************************************************************************

    private static final String TAG = UString.makeTag(PageUnavailableOverlayView.class);

    /**
     * Delay in milliseconds between a hide() call and the view becoming GONE.
     */
    private static final int HIDE_DELAY_MS = 5000;

    /**
     * Built only to be handed to HAnalytics.safeLogException for severe failures; it is not thrown
     * in this class.
     */
    private class UnavailablePageException extends RuntimeException {
        UnavailablePageException(String errorMessage) {
            super(errorMessage);
        }
    }

    //**********************************************************************************************
    //------------------------------------------Fields---------------------------------------------
    //**********************************************************************************************

    private TextView label;
    /* touch UI fields */
    private CardView tryAgainCard;
    /**
     * Its visibility is set per config error type in showConfigUnavailable; show() leaves it as it
     * was.
     */
    private CardView sendEmailCard;
    private TextView tryAgainBtn;
    private TextView sendEmailBtn;

    /**
     * Either callback may be null, in which case a click on its card does nothing.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshCallback;
    private SendEmailButtonListener mSendEmailButtonListener;

    /* handlers for implementing a hiding delay. */
    private final Handler mHideDelayHandler = new Handler();
    /**
     * Posted by hide() and removed by show() and showConfigUnavailable, so a show within the delay
     * keeps the overlay up.
     */
    private final Runnable mHideDelayRunnable = () -> setVisibility(View.GONE);

    /**
     * Reads mRefreshCallback at click time, so a listener set after init still takes effect.
     */
    private final OnClickListener mRefreshClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mRefreshCallback != null)
                mRefreshCallback.onRefresh();
        }
    };

    /**
     * Same late binding for the send-email callback.
     */
    private final OnClickListener mSendEmailClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSendEmailButtonListener != null)
                mSendEmailButtonListener.onSendEmailButtonClicked();
        }
    };

    //**********************************************************************************************
    //----------------------------------Lifecycle Callbacks Methods--------------------------------
    //**********************************************************************************************

    public PageUnavailableOverlayView(Context context) {
        super(context);
    }

    public PageUnavailableOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageUnavailableOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //**********************************************************************************************
    //--------------------------------------Interface Methods--------------------------------------
    //**********************************************************************************************

    @Override
    public void setLightTheme() {
        // The null checks cover layouts without these buttons and calls made before init has found
        // them.
        if (tryAgainBtn != null)
            tryAgainBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_light));
        if (sendEmailBtn != null)
            sendEmailBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_light));
    }

    @Override
    public void setDarkTheme() {
        if (tryAgainBtn != null)
            tryAgainBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_dark));
        if (sendEmailBtn != null)
            sendEmailBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_dark));
    }

    //**********************************************************************************************
    //-----------------------------------Inheritance Methods----------------------------------------
    //**********************************************************************************************

    @Override
    protected void onFinishInflate() {
        // Runs after super so the child views exist when init looks them up.
        super.onFinishInflate();
        init();
    }
    //*********************************************************************************************
    //-----------------------------------------Setters/Getters--------------------------------------
    //**********************************************************************************************

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        // Replaces any earlier callback; passing null makes the try-again card do nothing.
        mRefreshCallback = onRefreshListener;
    }

    public void setSendEmailButtonListener(SendEmailButtonListener sendEmailButtonListener) {
        mSendEmailButtonListener = sendEmailButtonListener;
    }

    //**********************************************************************************************
    //-------------------------------------Public Methods-------------------------------------------
    //**********************************************************************************************

    public void show(Context context, String errorDescription,
                     IUrlNavigation.AvailabilityStatus availabilityStatus, TUrlNavigation urlType) {

        /*
        In case this view is expected to be hidden after a short period of time, the 'hiding'
        delay has to be interrupted.
         */
        mHideDelayHandler.removeCallbacks(mHideDelayRunnable);

        // Locale.ROOT keeps the %d error code in ASCII digits whatever the device locale, so
        // logged messages look the same everywhere.
        String errorMsg = String.format(Locale.ROOT, "Page error occurred(%s, %d, %s, %s)",
                availabilityStatus.toString(),
                availabilityStatus.getErrorCode(), availabilityStatus.getDescription(),
                availabilityStatus.getFailingUrl());
        Log.e(TAG, errorMsg);

        /* Log a synthetic exception, to allow tracking error pages. */
        if (availabilityStatus.isSevere())
            HAnalytics.instance().safeLogException(new UnavailablePageException(errorMsg));

        /*
        Page is unavailable: set the message (a stored one, or the default) and propose the
        user to try reloading the page.
        */
        if (context != null && label != null) {
            // INTERNAL and EXTERNAL use the same default label string. Any other urlType value
            // leaves the previous label text but still shows the overlay. A stored
            // "UnableToStartMessage" overrides the formatted default.
            if (urlType == TUrlNavigation.INTERNAL) {
                // String.format fills the app name into the resource template; it runs even when a
                // stored message exists, because its result is the fallback argument.
                label.setText(UPersistent.getString(context,"UnableToStartMessage",
                        String.format(getContext().getString(R.string.page_unavailable_overlay_label_internal),
                                getContext().getString(R.string.app_name))));
            } else if (urlType == TUrlNavigation.EXTERNAL){
                label.setText(UPersistent.getString(context,"UnableToStartMessage",
                        String.format(getContext().getString(R.string.page_unavailable_overlay_label_internal),
                        getContext().getString(R.string.app_name))));
            }

            // Visibility and z-order change only when both context and label are non-null; the
            // logging above happens regardless.
            setVisibility(View.VISIBLE);
            // Raises the overlay above its siblings; showConfigUnavailable only changes
            // visibility.
            bringToFront();
        }
    }

    /**
     * Unlike show(), nothing is logged when the context or label is missing, because the method
     * returns before doing any work.
     */
    public void showConfigUnavailable(Context upperContext, MConfigSingletonBase.ConfigErrorType configErrorType) {
        if (upperContext == null || label == null)
            return;

        // As in show(), a pending delayed hide must not close this overlay.
        mHideDelayHandler.removeCallbacks(mHideDelayRunnable);

        // Example: WRONG_APP_KEY gives "WRONG_APP_KEY config error occurred".
        String configErrorMsg = configErrorType.name() + " config error occurred";
        Log.e(TAG, configErrorMsg);

        // Every type is logged, but only severe types go to analytics.
        if (configErrorType.isSevere())
            HAnalytics.instance().safeLogException(new UnavailablePageException(configErrorMsg));

        /* update title message, according to error type */
        int labelEndResId;
        // Chooses the label ending and whether the send-email card shows: visible for parsing
        // errors, a wrong app key and undefined or any other type; INVISIBLE, which still takes
        // space, for connection and server problems.
        switch (configErrorType) {
            case CONFIG_PARSING_ERROR:
                labelEndResId = R.string.config_unavailable_label_error_end_corrupted_config;
                sendEmailCard.setVisibility(View.VISIBLE);
                break;
            case WRONG_APP_KEY:
                labelEndResId = R.string.config_unavailable_label_error_end_wrong_app_key;
                sendEmailCard.setVisibility(View.VISIBLE);
                break;
            case NO_INTERNET_CONNECTION:
                labelEndResId = R.string.config_unavailable_label_error_end_check_connection;
                sendEmailCard.setVisibility(View.INVISIBLE);
                break;
            case SERVER_UNAVAILABLE:
                labelEndResId = R.string.config_server_unavailable;
                sendEmailCard.setVisibility(View.INVISIBLE);
                // For server unavailability this string alone is the whole label, which is why the
                // composite label below is skipped for this type.
                label.setText(R.string.config_server_unavailable);
                break;
            case UNDEFINED:
            default:
                labelEndResId = R.string.config_unavailable_label_error_end_undefined;
                sendEmailCard.setVisibility(View.VISIBLE);
                break;
        }
        // Other types build the label from a start template filled with the app name and the
        // chosen ending; for example, NO_INTERNET_CONNECTION appends the check-connection string.
        if (configErrorType != MConfigSingletonBase.ConfigErrorType.SERVER_UNAVAILABLE) {
            label.setText(String.format(getContext().getString(R.string.config_unavailable_label_error_start),
                    upperContext.getResources().getString(R.string.app_name),
                    upperContext.getResources().getString(labelEndResId)));
        }
        /* update customized styling */
        if (label != null)
            label.setTextColor(UViews.getColor(getContext(), R.color.config_fail_overlay_text_color));

        // These config-failure colours replace the theme colours set in init and stay until a
        // theme setter runs again.
        if (tryAgainBtn != null)
            tryAgainBtn.setTextColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_text_color));

        if (sendEmailBtn != null)
            sendEmailBtn.setTextColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_text_color));

        // A failure while setting the background is logged and the card keeps its previous colour.
        if (tryAgainCard != null)
            try {
                tryAgainCard.setBackgroundColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_background_color));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }

        if (sendEmailCard != null)
            try {
                // Same resource-colour handling for the send-email card.
                sendEmailCard.setBackgroundColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_background_color));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }

        /* show this overlay view */
        setVisibility(View.VISIBLE);
    }

    /**
     * Each call posts another runnable; show() and showConfigUnavailable remove all pending ones,
     * so a show within 5000 ms keeps the overlay visible.
     */
    public void hide() {
        /* hide this view after a delay. */
        mHideDelayHandler.postDelayed(mHideDelayRunnable, HIDE_DELAY_MS);
    }

    /* immediately hide this view */
    public void hideImmediately() {
        // Does not cancel a pending delayed hide, which would only set GONE again.
        setVisibility(View.GONE);
    }

    /**
     * INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    //**********************************************************************************************
    //-----------------------------------Private Methods--------------------------------------------
    //**********************************************************************************************

    private void init() {
        // Each lookup returns null if the inflated layout lacks that id, hence the null checks
        // that follow.
        label = findViewById(R.id.page_unavailable_overlay_label);
        tryAgainCard = findViewById(R.id.page_unavailable_overlay_try_again_card);
        sendEmailCard = findViewById(R.id.page_unavailable_overlay_try_send_email_card);
        tryAgainBtn = findViewById(R.id.page_unavailable_overlay_try_again_btn);
        sendEmailBtn = findViewById(R.id.page_unavailable_overlay_send_email_btn);
        if (tryAgainCard != null)
            tryAgainCard.setOnClickListener(mRefreshClickListener);
        if (sendEmailCard != null)
            sendEmailCard.setOnClickListener(mSendEmailClickListener);
        if (tryAgainBtn != null) {
            // A stored "UnableToStartButton" caption replaces the layout text; an empty or absent
            // value keeps the caption from the layout.
            String tryAgainCaption = UPersistent.getString(getContext(),"UnableToStartButton", "");
            if(!tryAgainCaption.isEmpty())
                tryAgainBtn.setText(tryAgainCaption);
        }
        /* update styling, according to current app configuration. */
        ConfStyling conf = AppConfig.instance().styling;

        /* Set appropriate text color, according to the general theme (dark/light). */
        if (ConfStyling.TAndroidTheme.LIGHT.isOfType(AppConfig.instance().styling.androidTheme))
            setLightTheme();
        else
            setDarkTheme();

        /* set customized colors. */
        if (tryAgainCard != null)
            try {
                // webPageUnavailableBtnColor comes from the styling config; a string
                // Color.parseColor rejects throws IllegalArgumentException, which is logged and
                // leaves the default background.
                tryAgainCard.setBackgroundColor(Color.parseColor(conf.webPageUnavailableBtnColor));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }

        if (sendEmailCard != null)
            try {
                // The send-email card takes the same configured colour, with the same failure
                // handling.
                sendEmailCard.setBackgroundColor(Color.parseColor(conf.webPageUnavailableBtnColor));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }


    }
}
