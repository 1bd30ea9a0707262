/*
 * Styles a toolbar from the app configuration once, at construction, and then decides on each
 * update call whether the bar, its back arrow, or a floating back button owned by the hosting
 * activity is visible. Construction inflates the layout, caches the logo and spinner views,
 * applies logo, background and spinner colors, and may then hide the bar for good. The update
 * method combines the caller's URL and referrer, the configured visibility rules and the
 * communicator's back-stack answer. The floating button path requires the context to be an
 * AppCompatActivity. The loading methods toggle the three spinner views together.
 */
package com.landaria.ui.topbar

import android.content.Context
import android.content.res.Configuration
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.landaria.R
import com.landaria.config.entities.AppConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class TopBar(context: Context, attrs: AttributeSet) : Toolbar(context, attrs) {
    /**
     * Bound once in init from the inflated topbar layout, and every later method assumes those
     * lookups found the views.
     */
    private var logo: ImageView
    private var loadingContainer: FrameLayout
    private var progressOverlay: FrameLayout
    private var progressBackground: ImageView

    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as not showing.
     */
    val isTopbarShowing: Boolean
        get() = this.getVisibility() == View.VISIBLE

    companion object {
        /**
         * Both flags are re-read from the configuration singleton on each access rather than
         * cached.
         */
        val topbarEnabled: Boolean
            get() = AppConfig.instance().navigation.isTopbarEnabled
        val topbarFixed: Boolean
            get() = AppConfig.instance().styling.isTopbarFixed

        private const val defaultTopBarColor = "#FFFFFF"
        private const val defaultTopBarBackButtonColor = "#000000"

        /**
         * Returns true unless the configured hidden-visibility rules match the URL or referrer,
         * and null values are passed straight to the matcher.
         */
        fun shouldShowTopBar(url: String?, referrer: String?): Boolean {
            return !AppConfig.instance().regexTopBarVisibility.matchesAnyHidden(url, referrer)
        }
    }

    init {
        // Attaches the layout as children of this toolbar, which must happen before the
        // findViewById calls below can find anything.
        LayoutInflater.from(context).inflate(R.layout.topbar, this, true)
        logo = findViewById(R.id.topbar_logo)
        loadingContainer = findViewById(R.id.topbar_loading_container)
        progressOverlay = findViewById(R.id.topbar_progress_overlay)
        progressBackground = findViewById(R.id.progress_background)
        // All three setup steps need the views found above, and the spinner overlay color falls
        // back to the background color setting.
        this.setupLogoImage()
        this.setupBackgroundColors()
        this.setupLoadingColors()
        // If topbar isn't enabled, we'll permanently hide it
        if (!topbarEnabled) {
            // After this, update can show the bar again only through overrideShow, because every
            // other show path requires topbarEnabled.
            this.setVisibility(View.GONE)
        }
    }

    /**
     * The container, overlay and spinner image are toggled as a group, and hideLoading undoes
     * exactly these three.
     */
    fun showLoading() {
        loadingContainer.setVisibility(View.VISIBLE)
        progressOverlay.setVisibility(View.VISIBLE)
        progressBackground.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loadingContainer.setVisibility(View.GONE)
        progressOverlay.setVisibility(View.GONE)
        progressBackground.setVisibility(View.GONE)
    }

    /**
     * Example: with overrideShow false, the bar enabled, no hidden rule matching, the bar not
     * fixed and no back stack, shouldShow is false, so with the floating button disabled the bar
     * ends GONE and the arrow is removed. overrideHide beats overrideShow for the bar itself but
     * not for the floating button.
     */
    fun update(
        url: String?,
        referrer: String?,
        communicator: ITopBarCommunicator,
        overrideShow: Boolean = false,
        overrideHide: Boolean = false
    ) {
        // If overrideShow is set, we'll always show the topbar.
        var shouldShow =
            overrideShow || (topbarEnabled && shouldShowTopBar(url, referrer)
                    // if topbar is fixed, it should always be visible unless overrideHide is set.
                    // if topbar isn't fixed, it should only be visible when the back button should also be visible.
                    && (topbarFixed || communicator.shouldShowBackButton()))

        // If overrideHide is set, we'll hide the topbar.
        if (overrideHide) shouldShow = false

        // Unlike the bar, the floating button ignores topbarEnabled and topbarFixed and depends on
        // its own enabled flag, the visibility rules and the back stack.
        var shouldShowFloatingButton: Boolean

        // A forced bar also forces the floating button whenever that feature is enabled, skipping
        // the visibility rules and the back-stack check.
        if (overrideShow) {
            shouldShowFloatingButton = AppConfig.instance().floatingBackButton.isEnabledOnAndroid
        } else {
            shouldShowFloatingButton =
                AppConfig.instance().floatingBackButton.isEnabledOnAndroid && shouldShowTopBar(url, referrer) && communicator.shouldShowBackButton()
        }

        // If the url is null, hide both the topbar and the floating button.
        if (url == null) {
            // A null URL overrides everything above, including both override flags, so the
            // floating branch is skipped and the bar ends hidden.
            shouldShowFloatingButton = false
            shouldShow = false
        }

        // SHOW FLOATING BACK BUTTON
        if (shouldShowFloatingButton) {
            // The button lives in the activity's layout, not in this view, so the cast throws
            // ClassCastException for any other kind of context, and a missing button is skipped
            // silently.
            val floatingBackButton: Button? = (getContext() as AppCompatActivity).findViewById(R.id.backButton)
            if (floatingBackButton != null) {
                // The show animation runs only on a GONE-to-VISIBLE transition, so repeated
                // updates while the button is already shown do not replay it.
                if (AppConfig.instance().floatingBackButton.showButtonWithAnimation && floatingBackButton.getVisibility() == View.GONE) {
                    floatingBackButton.setVisibility(View.VISIBLE)
                    val showFloatingBackButtonAnimation: Animation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.anim_show_button)
                    floatingBackButton.startAnimation(showFloatingBackButtonAnimation)
                }
                // if we shouldn't show button with animation, we can simply show it without
                floatingBackButton.setVisibility(View.VISIBLE)
            }

            // Hide the rest
            this.setVisibility(View.GONE)
            // The floating button and the bar are exclusive, so when the button shows, the bar and
            // its navigation arrow are both removed.
            this.hideBackButton()
            return
        }

        // KEEP FLOATING BACK BUTTON HIDDEN
        if (AppConfig.instance().floatingBackButton.isEnabledOnAndroid) {
            // Ensure button is hidden
            val floatingBackButton: Button? = (getContext() as AppCompatActivity).findViewById(R.id.backButton)
            if (floatingBackButton != null) {
                // This mirrors the show case, and the hide animation runs only when the button was
                // actually visible.
                if (AppConfig.instance().floatingBackButton.showButtonWithAnimation && floatingBackButton.getVisibility() == View.VISIBLE) {
                    floatingBackButton.setVisibility(View.GONE)
                    val hideFloatingBackButtonAnimation: Animation =
                        AnimationUtils.loadAnimation(getContext(), R.anim.anim_hide_button)
                    floatingBackButton.startAnimation(hideFloatingBackButtonAnimation)
                }
                // if we shouldn't show button with animation, we can simply keep it hidden
                floatingBackButton.setVisibility(View.GONE)
            }

            // Whenever the floating feature is enabled, this path returns with the bar hidden, so
            // shouldShow is consulted below only when the feature is disabled.
            this.setVisibility(View.GONE)
            this.hideBackButton()
            return
        }

        if (shouldShow) {
            this.setVisibility(View.VISIBLE)
        } else {
            // Hide the topbar
            this.setVisibility(View.GONE)
        }

        // The back arrow is offered only where there is a way back, or where the bar is forced
        // on a screen opened above another.
        if (communicator.shouldShowBackButton() || overrideShow) {
            this.showBackButton(onClickListener = { v ->
                communicator.onTopBarBackButtonClicked(v)
            })
        } else {
            this.hideBackButton()
        }
    }

    /**
     * Runs only at construction, so later configuration changes take effect only in a newly
     * created TopBar.
     */
    private fun setupLoadingColors() {
        // If the project has setup a spinner overlay, we should apply it with a custom color or the topbar background color
        // If neither is set, we'll use white
        if (AppConfig.instance().styling.spinnerOverlayState) {
            // An empty opacity means fully opaque, and otherwise the string is parsed, e.g. "0.6"
            // gives alpha 0.6, while a non-numeric value throws NumberFormatException during
            // construction.
            val alpha: Float =
                if (AppConfig.instance().styling.spinnerOverlayOpacity.isEmpty()
                ) 1f
                else AppConfig.instance().styling.spinnerOverlayOpacity.toFloat()
            progressOverlay.setAlpha(alpha)
            // The fallback chain is overlay color, then topbar background color, then white, so
            // the overlay matches the bar when no overlay color is set.
            var spinnerOverlayColor = AppConfig.instance().styling.spinnerOverlayColor
            if (spinnerOverlayColor.isEmpty()) {
                spinnerOverlayColor = AppConfig.instance().styling.topbarBackgroundColor
                if (spinnerOverlayColor.isEmpty()) {
                    spinnerOverlayColor = defaultTopBarColor
                }
            }
            // parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on anything it cannot read, which aborts construction.
            progressOverlay.setBackgroundColor(Color.parseColor(spinnerOverlayColor))
        }

        // Topbar loading color styling
        val progressDrawable = CircularProgressDrawable(getContext())
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT)
        // The spinner color falls back to the back button color and then to black, so by default
        // the spinner shares the arrow's tint.
        var mainColor = AppConfig.instance().styling.topbarLoadingSpinnerColor
        if (mainColor.isEmpty()) {
            mainColor =
                if (AppConfig.instance().styling.topbarBackButtonColor.isEmpty()) defaultTopBarBackButtonColor
                else AppConfig.instance().styling.topbarBackButtonColor
        }
        progressDrawable.setColorSchemeColors(Color.parseColor(mainColor))
        progressBackground.setImageDrawable(progressDrawable)
        // Started once here, and showLoading and hideLoading only change visibility, never
        // stopping or restarting it.
        progressDrawable.start()
    }

    private fun setupBackgroundColors() {
        // Background styling
        var topbarBackgroundColor = AppConfig.instance().styling.topbarBackgroundColor
        if (topbarBackgroundColor.isEmpty()) {
            topbarBackgroundColor = defaultTopBarColor
        }
        // Replaces any background from the layout or theme with a flat color.
        setBackground(ColorDrawable(Color.parseColor(topbarBackgroundColor)))
    }

    private fun setupLogoImage() {
        val logoUrl: String? = AppConfig.instance().styling.topbarLogoUrl
        // A null or empty URL leaves the logo view in whatever state the layout gives it.
        if (logoUrl != null && logoUrl.length > 0) {
            // fetch downloads into Picasso's cache without a target, so the view is only touched
            // once the image is known to load.
            Picasso.with(getContext()).load(logoUrl).fetch(object : Callback {
                override fun onSuccess() {
                    // Load image only if fetch is successful
                    logo.setAlpha(0f)
                    // This second load is expected to be served from the cache just filled, and
                    // the logo then fades in from alpha 0 over 300 ms.
                    Picasso.with(getContext()).load(logoUrl).into(logo)
                    logo.setVisibility(View.VISIBLE)
                    logo.animate().setDuration(300).alpha(1f).start()
                }

                // On failure the logo is removed from the layout entirely.
                override fun onError() {
                    // Hide the logo element if the image fails to load
                    logo.setVisibility(View.GONE)
                }
            })
        }
    }

    private fun hideBackButton() {
        // Clearing both the icon and the listener removes the arrow and the click target left by
        // an earlier showBackButton call.
        setNavigationIcon(null)
        setNavigationOnClickListener(null)
    }

    private fun showBackButton(onClickListener: View.OnClickListener) {
        // The indicator comes from AppTheme, and the tint falls back to black when no back button
        // color is configured.
        val upArrow = getDrawableFromAttribute(R.attr.homeAsUpIndicator)
        var topbarBackButtonColor = AppConfig.instance().styling.topbarBackButtonColor
        // back button styling
        if (topbarBackButtonColor.isEmpty()) {
            topbarBackButtonColor = defaultTopBarBackButtonColor
        }

        // API 29 added BlendModeColorFilter, and older releases use the PorterDuff overload, where
        // SRC_ATOP recolors the arrow's opaque pixels and keeps its shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (upArrow != null) {
                upArrow.setColorFilter(
                    BlendModeColorFilter(
                        Color.parseColor(topbarBackButtonColor),
                        BlendMode.SRC_ATOP
                    )
                )
            }
        } else {
            if (upArrow != null) {
                upArrow.setColorFilter(Color.parseColor(topbarBackButtonColor), PorterDuff.Mode.SRC_ATOP)
            }
        }
        setNavigationIcon(upArrow)
        setNavigationOnClickListener(onClickListener)
    }

    private fun getDrawableFromAttribute(attribute: Int): Drawable? {
        // Resolves the attribute from the AppTheme style resource, not from the context's current
        // theme, so a different activity theme does not change the arrow.
        val attributes = getContext().getTheme().obtainStyledAttributes(
            R.style.AppTheme,
            intArrayOf(attribute)
        )
        val attributeResourceId = attributes.getResourceId(0, 0)
        // The TypedArray must be recycled after reading, so the resource id is copied out first.
        attributes.recycle()
        return AppCompatResources.getDrawable(getContext(), attributeResourceId)
    }

    /**
     * Maps the night bits of uiMode to a boolean, and an undefined night mode counts as not dark.
     */
    private val isDeviceInDarkMode: Boolean
        get() {
            val nightModeFlags = getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
            when (nightModeFlags) {
                Configuration.UI_MODE_NIGHT_YES -> return true
                Configuration.UI_MODE_NIGHT_NO -> return false
            }
            return false
        }
}
