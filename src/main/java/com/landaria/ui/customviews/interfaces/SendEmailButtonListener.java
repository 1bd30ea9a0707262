/*
 * Callback for when the send-email button is clicked.
 */
package com.landaria.ui.customviews.interfaces;

public interface SendEmailButtonListener {
    public void onSendEmailButtonClicked();
}
