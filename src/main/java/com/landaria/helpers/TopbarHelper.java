/*
 * Applies the configured top-bar styling: it loads the logo from the configured URL, sets the
 * bar's background colour, toggles its visibility and resolves theme drawables. The fragment and
 * activity overloads do the same work against different view roots. The banner and colour methods
 * print and swallow any Exception, so a missing view or bad colour leaves the bar as it was. The
 * logo is first fetched with Picasso and bound only on success, so a failed download leaves the
 * view unchanged.
 */
package com.landaria.helpers;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UDebug;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class TopbarHelper {


    /**
     * Static, so once any fragment shows the banner, later fragments and recreated views set it
     * without the fade.
     */
    static boolean isBannerLoaded = false;

    public static void setBanner(Fragment f) {
        try {
            String bannerUrl = AppConfig.instance().styling.topbarLogoUrl;
            // An empty URL skips loading entirely.
            if (!bannerUrl.isEmpty()) {

                ImageView bannerImageView = f.getView().findViewById(R.id.topbar_logo);

                // fetch only downloads into Picasso's cache, and the load inside onSuccess then
                // binds the cached image to the view.
                Picasso.with(f.getActivity()).load(bannerUrl).fetch(new Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        // The fragment may have left its activity while the banner loaded.
                        if (f.getActivity() == null) return;
                        if (!isBannerLoaded) {
                            bannerImageView.setAlpha(0f);
                            Picasso.with(f.getActivity()).load(bannerUrl).into(bannerImageView);
                            // Fades in over 300 ms from the alpha of 0 set above.
                            bannerImageView.animate().setDuration(300).alpha(1f).start();
                            isBannerLoaded = true;
                        } else {
                            Picasso.with(f.getActivity()).load(bannerUrl).into(bannerImageView);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }


    public static void setBanner(AppCompatActivity activity) {
        try {
            String bannerUrl = AppConfig.instance().styling.topbarLogoUrl;
            if (!bannerUrl.isEmpty()) {

                ImageView bannerImageView = activity.findViewById(R.id.topbar_logo);

                // Unlike the fragment overload, this fades in on every successful load.
                Picasso.with(activity).load(bannerUrl).fetch(new Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        bannerImageView.setAlpha(0f);
                        Picasso.with(activity).load(bannerUrl).into(bannerImageView);
                        bannerImageView.animate().setDuration(300).alpha(1f).start();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }


    public static void hideBanner(Fragment f) {
        try {
            ImageView bannerImageView = f.getView().findViewById(R.id.topbar_logo);
            bannerImageView.setImageDrawable(null);
        } catch (Exception e) {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }


    public static void setBackgroundColor(Fragment f) {
        try {
            Toolbar topbar = f.getView().findViewById(R.id.topbar);
            // parseColor throws IllegalArgumentException for an unrecognised string. It is caught,
            // and the previous background stays.
            topbar.setBackground(new ColorDrawable(Color.parseColor(AppConfig.instance().styling.topbarBackgroundColor)));
        } catch (Exception e) {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }

    public static void setBackgroundColor(AppCompatActivity activity) {
        try {
            Toolbar topbar = activity.findViewById(R.id.topbar);
            topbar.setBackground(new ColorDrawable(Color.parseColor(AppConfig.instance().styling.topbarBackgroundColor)));
        } catch (Exception e) {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }


    /**
     * Returns true once the bar has been made visible.
     */
    public static boolean showToolbar(Fragment f) {
        try {
            Toolbar topbar = f.getView().findViewById(R.id.topbar);
            topbar.setVisibility(View.VISIBLE);
            return true;
        } catch (Error e) {
            return false;
        }
    }


    /**
     * GONE removes the bar from the layout, so content takes its space rather than leaving a gap
     * as INVISIBLE would.
     */
    public static boolean hideToolbar(Fragment f) {
        try {
            Toolbar topbar = f.getView().findViewById(R.id.topbar);
            topbar.setVisibility(View.GONE);
            return true;
        } catch (Error e) {
            return false;
        }
    }

    /**
     * Resolves the attribute against R.style.AppTheme, not the activity's current theme. A
     * missing attribute gives a resource id of 0.
     */
    public static Drawable getDrawableFromAttribute(AppCompatActivity activity, int attribute) {
        Resources.Theme theme = activity.getTheme();
        TypedArray ta = theme.obtainStyledAttributes(R.style.AppTheme, new int[]{attribute});
        // The id is read before recycle, which releases the TypedArray. An id of 0 makes
        // getDrawable throw Resources.NotFoundException.
        int resId = ta.getResourceId(0, 0);
        ta.recycle();
        return activity.getDrawable(resId);
    }

}
