/*
 * Banner that starts hidden and is shown with a no-network message, taken from the stored
 * "NoConnectionMessage" value or from a string resource. A tap anywhere on the banner hides it
 * while mHideOnClick is true. After inflation, init binds the text view and applies background and
 * text colours from the styling config when those strings are set; a colour that fails to parse is
 * logged and the default is kept. The setText overloads return the banner for chaining and need
 * init to have run first.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UPersistent;

public class SlidingMessageBanner extends RelativeLayout {

    //**********************************************************************************************
    //------------------------------------Constants and Static Fields-------------------------------
    //**********************************************************************************************

    private static final String TAG = UString.makeTag(SlidingMessageBanner.class);

    //**********************************************************************************************
    //------------------------------------------Fields---------------------------------------------
    //**********************************************************************************************

    private TextView banner_text;
    /**
     * Starts true and is not changed in this class, so every tap on the container hides the
     * banner.
     */
    private boolean mHideOnClick = true;

    /**
     * Attached to the whole layout in init, so a tap on any area without its own click handler
     * reaches it.
     */
    private OnClickListener mContainerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mHideOnClick)
                hide();
        }
    };

    //**********************************************************************************************
    //----------------------------------Lifecycle Callbacks Methods--------------------------------
    //**********************************************************************************************

    public SlidingMessageBanner(Context context) {
        super(context);
    }

    public SlidingMessageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingMessageBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //**********************************************************************************************
    //-----------------------------------Inheritance Methods----------------------------------------
    //**********************************************************************************************

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }
    //*********************************************************************************************
    //-----------------------------------------Setters/Getters--------------------------------------
    //**********************************************************************************************

    public SlidingMessageBanner setText(String message){
        // banner_text stays null until onFinishInflate has run init, so calling this earlier
        // throws NullPointerException.
        banner_text.setText(message);
        return this;
    }

    public SlidingMessageBanner setText(int resText){
        // Resolves the resource to a string and delegates, returning this for chaining.
        setText(getResources().getString(resText));
        return this;
    }

    //**********************************************************************************************
    //-------------------------------------Public Methods-------------------------------------------
    //**********************************************************************************************

    public void showNoNetworkMessage() {
        String defValue = getContext().getString(R.string.no_network_msg_banner);
        // A stored message overrides the resource default.
        setText(UPersistent.getString(getContext(),"NoConnectionMessage", defValue));
        show();
    }

    public void hide(){
        setVisibility(GONE);
    }

    //**********************************************************************************************
    //-----------------------------------Private Methods--------------------------------------------
    //**********************************************************************************************

    private void show(){
        // Raised above its sibling views first so the banner draws on top of them.
        bringToFront();
        setVisibility(VISIBLE);
    }

    private void init(){
        banner_text = findViewById(R.id.message_banner_text);
        setOnClickListener(mContainerClickListener);
        // Hidden from the start; the private show(), called by showNoNetworkMessage, reveals it.
        setVisibility(GONE);
        /* According to current app configuration, enable possibility to modify banner design. */
        ConfStyling conf = AppConfig.instance().styling;
        // A colour is applied only when its config string exists; a malformed value throws from
        // Color.parseColor and is logged, leaving the layout's colour.
        if (UString.stringExists(conf.msgBannerNoNetworkBckgndColor))
            try {
                setBackgroundColor(Color.parseColor(conf.msgBannerNoNetworkBckgndColor));
            } catch (IllegalArgumentException|StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }

        if (UString.stringExists(conf.msgBannerNoNetworkTextColor))
            try {
                // The text colour gets the same parse-and-log handling.
                banner_text.setTextColor(Color.parseColor(conf.msgBannerNoNetworkTextColor));
            } catch (IllegalArgumentException|StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }
    }
}
