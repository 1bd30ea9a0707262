/*
 * Shows and hides a loading spinner for a fragment, either in the top bar or as a styled circular
 * spinner in the fragment's layout, as the app configuration chooses. displayLoading records each
 * show in a static timestamp, and hideLoading reads it. When a hide asks to wait out a redirection
 * and the spinner appeared under ten seconds ago, the hide is retried after half a second, and it
 * goes ahead only if no newer show happened meanwhile. showAndHideLoading pairs a forced in-layout
 * show with a timed hide. The calls touch views, so they belong on the main thread.
 */
package com.landaria.helpers;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.ui.topbar.TopBar;
import com.landaria.utils.UDebug;
import com.landaria.utils.UScreen;

public class LoadingIndicator {

    private static final long DELAY_BETWEEN_HIDING_TO_AVOID_REDIRECTION_MILLISECONDS = 500;
    /**
     * Shared by all fragments. A differing value in the delayed retry means displayLoading ran
     * again after the hide was requested.
     */
    private static long lastTimeShownTimestamp = 0;
    /**
     * A spinner shown more than this long ago is hidden at once, even when a redirection delay is
     * requested.
     */
    private static final int SURE_THAT_IS_NOT_REDIRECTION_MILLISECONDS = 10000;

    /**
     * Dp values scaled by screen density. For example 40 dp at density 2.0 gives an 80 px spinner.
     */
    private static final int CIRCLE_DIAMETER = 40;
    private static final int CIRCLE_BG_LIGHT = 0xfffafafa;
    private static final int SHADOW_ELEVATION = 4;

    /**
     * preventTopbarUsage forces the in-layout spinner even when "top_right" is configured. Any
     * exception, such as a missing view or an unparseable colour, is printed and swallowed.
     */
    public static void displayLoading(Fragment frag, boolean preventTopbarUsage) {
        try {
            TopBar topbar = frag.getActivity().findViewById(R.id.topbar);
            // The top-bar spinner needs all four conditions. If any one fails, for example the top
            // bar is disabled in config, the in-layout spinner is used instead.
            boolean useTopbarSpinner = (topbar != null) && (AppConfig.instance().navigation.isTopbarEnabled) && AppConfig.instance().styling.spinnerPosition.equals("top_right") && !preventTopbarUsage;

            if (useTopbarSpinner) {
                topbar.showLoading();
                lastTimeShownTimestamp = System.currentTimeMillis();
            } else {
                View linkContainer = frag.getView().findViewById(R.id.loading_link_container);

                if (AppConfig.instance().styling.spinnerShowingState) {
                    // A visible container means a spinner is already running. The drawable and
                    // layout are not rebuilt, and the timestamp is not refreshed.
                    if (linkContainer.getVisibility() == View.GONE) {
                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(frag.getActivity());
                        //border width
                        circularProgressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
                        //color
                        circularProgressDrawable.setColorSchemeColors(Color.parseColor(AppConfig.instance().styling.spinnerColor));

                        ImageView spinnerImageView = linkContainer.findViewById(R.id.progress_background);

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        switch (AppConfig.instance().styling.spinnerPosition) {
                            case "bottom":
                                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                lp.setMargins(0, 0, 0, (int) UScreen.convertDpToPixel(25, linkContainer.getContext()));
                                break;
                            case "top":
                                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                lp.setMargins(0, (int) UScreen.convertDpToPixel(25, linkContainer.getContext()), 0, 0);
                                break;
                            default:
                                lp.gravity = Gravity.CENTER;
                                break;
                        }

                        spinnerImageView.setLayoutParams(lp);

                        spinnerImageView.setImageDrawable(circularProgressDrawable);
                        circularProgressDrawable.start();

                        DisplayMetrics metrics = frag.getResources().getDisplayMetrics();
                        int diameter = (int) (CIRCLE_DIAMETER * metrics.density);
                        // Shifts the view down by one diameter, in pixels.
                        ViewCompat.offsetTopAndBottom(spinnerImageView, diameter);

                        // The params just set are reused and resized to a square. For example 40
                        // dp at density 3.0 makes a 120 px square.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) spinnerImageView.getLayoutParams();
                        // measure wrap content view
                        layoutParams.width = diameter;
                        layoutParams.height = diameter;
                        spinnerImageView.setLayoutParams(layoutParams);

                        // The oval background and shadow are skipped only for the plain
                        // "top_right" fallback, such as when the top bar view is missing or
                        // disabled.
                        if (preventTopbarUsage || !AppConfig.instance().styling.spinnerPosition.equals("top_right")) {
                            addSpinnerShadowAndBackgroundColor(spinnerImageView, metrics);
                        }

                        if (AppConfig.instance().styling.spinnerOverlayState) {
                            FrameLayout progressOverlayView = frag.getView().findViewById(R.id.progress_overlay);
                            // Opacity is stored as text. A non-numeric value throws here, the
                            // outer catch swallows it, and the container stays hidden.
                            progressOverlayView.setAlpha(Float.parseFloat(AppConfig.instance().styling.spinnerOverlayOpacity));
                            progressOverlayView.setBackgroundColor(Color.parseColor(AppConfig.instance().styling.spinnerOverlayColor));
                            progressOverlayView.setVisibility(View.VISIBLE);
                        }

                        linkContainer.setVisibility(View.VISIBLE);
                        lastTimeShownTimestamp = System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }

    }

    /**
     * Does nothing once the fragment has no view.
     */
    public static void hideLoading(Fragment frag, boolean shouldDelayDueToRedirection) {

        if (frag.getView() != null) {

            final long rememberedLastTimeShownTimestamp = lastTimeShownTimestamp;
            final long currentTimestamp = System.currentTimeMillis();
            final long millisecondsSinceLastTimeShown = currentTimestamp - rememberedLastTimeShownTimestamp;

            final boolean isRecentlyShown = millisecondsSinceLastTimeShown < SURE_THAT_IS_NOT_REDIRECTION_MILLISECONDS;

            // For example, a spinner shown 3 s ago with a delay requested gives 3000 < 10000, so
            // the hide waits 500 ms. The retry then passes false, so it hides without further
            // delay.
            final boolean avoidRedirectionLoadingIndicatorDisappearing = isRecentlyShown && shouldDelayDueToRedirection;

            if (!avoidRedirectionLoadingIndicatorDisappearing) {

                    TopBar topBar = frag.getActivity().findViewById(R.id.topbar);

                    // Both indicators are hidden, since either may be showing.
                    if (topBar != null) topBar.hideLoading();
                    frag.getView().findViewById(R.id.loading_link_container).setVisibility(View.GONE);
            } else {

                // Retry after a short delay unless the indicator was shown again meanwhile
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rememberedLastTimeShownTimestamp == lastTimeShownTimestamp) {
                            hideLoading(frag, false);
                        }
                    }
                }, DELAY_BETWEEN_HIDING_TO_AVOID_REDIRECTION_MILLISECONDS);
            }
        }
    }

    /**
     * Always uses the in-layout spinner. The hide is posted to the main looper after timeMilli and
     * skips the redirection delay.
     */
    public static void showAndHideLoading(Fragment f, int timeMilli) {

        displayLoading(f, true);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> hideLoading(f, false), timeMilli);
    }

    /**
     * The oval drawable gives the circular backdrop, and the elevation, 4 dp scaled by density,
     * casts its shadow.
     */
    private static void addSpinnerShadowAndBackgroundColor(ImageView spinnerImageView, DisplayMetrics metrics) {
        float density = metrics.density;
        final ShapeDrawable background = new ShapeDrawable(new OvalShape());
        ViewCompat.setElevation(spinnerImageView, SHADOW_ELEVATION * density);
        ViewCompat.setBackground(spinnerImageView, background);
        background.getPaint().setColor(CIRCLE_BG_LIGHT);
    }

}
