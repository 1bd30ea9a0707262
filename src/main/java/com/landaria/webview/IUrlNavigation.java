/*
 * Defines the contract for handling web view navigation. Implementations decide whether a URL may
 * be loaded or opened in an external browser, receive page lifecycle callbacks (start, commit,
 * finish, error, HTML obtained) together with the fragment involved, track sharing and foreground
 * state, and are told which AvailabilityStatus placeholder is shown. The nested enum carries both
 * the status and the details of the last error.
 */
package com.landaria.webview;

import androidx.fragment.app.Fragment;

import com.landaria.webview.interfaces.ISlideWebView;

public interface IUrlNavigation {

    // Used to define applicable event status values.
    enum AvailabilityStatus {
        AVAILABLE,
        UNAVAILABLE_ERROR_PATTERN_RECOGNIZED,
        UNAVAILABLE_NO_CONNECTION;

        // Details of the error
        private int errorCode;
        private String description;
        private String failingUrl;

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * Enum constants are single shared instances, so these setters change the error details
         * seen by every holder of that constant. Details set for one failure stay in place until
         * they are overwritten.
         */
        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getFailingUrl() {
            return failingUrl;
        }

        public void setFailingUrl(String failingUrl) {
            this.failingUrl = failingUrl;
        }

        public boolean isSevere() {
            // Only a recognised error pattern counts as severe; a missing connection is
            // unavailable but not severe.
            return this == UNAVAILABLE_ERROR_PATTERN_RECOGNIZED;
        }

        public boolean isAvailable() {
            return this == AVAILABLE;
        }
    }

    /**
     * Indicates whether external browser url opening is allowed.
     */
    boolean isExternalBrowserUrlOpeningAllowed(String url);

    /**
     * Indicates whether the url can be loaded.
     */
    boolean canLoadUrl(String url, final TUrlNavigation tUrlNavigation, final Fragment fragment);

    /**
     * Indicates whether the url is open in another tab.
     */
    boolean isUrlInAnotherTab(String url);

    boolean isLoginModalShowing();

    boolean loadingUrl( String url, final TUrlNavigation tUrlNavigation, final Fragment fragment );

    void onPageStartedLoading( ISlideWebView slideWebView, String url, final Fragment fragment );

    void onPageFinishedLoading( ISlideWebView slideWebView, String url, final Fragment fragment );

    void onReceivedError( ISlideWebView slideWebView, int errorCode, String description, String failingUrl, final Fragment fragment );

    void onPageCommitVisible( ISlideWebView slideWebView, String url, final Fragment fragment );

    void onShareStarted( String url );

    void onShareFinished( boolean completed );

    boolean isShareUndergoing();

    void sendToBackground();

    void bringToForeground();

    /**
     * The status passed in may carry error details left over from an earlier setter call on the
     * same constant.
     */
    void pageUnavailablePlaceholderDisplayed( AvailabilityStatus availabilityStatus );

    void onHTMLObtained( ISlideWebView slideWebView, String html, final Fragment fragment );
}
