/*
 * Welcome screen contract: show or hide the modal, handle back presses, report visibility.
 */
package com.landaria.welcome_screen;

import androidx.appcompat.app.AppCompatActivity;

public interface IWelcomeScreen {
    void showModal(int urlType, String url);
    void showModal();
    void hideModal();
    boolean onBackPressed(AppCompatActivity act);
    boolean isShowing();
}
