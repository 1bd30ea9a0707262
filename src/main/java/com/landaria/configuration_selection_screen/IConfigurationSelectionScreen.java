/*
 * Contract for the configuration-selection modal: show it with a URL, hide it, route back presses
 * to it and report whether it is visible.
 */
package com.landaria.configuration_selection_screen;

import androidx.appcompat.app.AppCompatActivity;

public interface IConfigurationSelectionScreen {

    void showModal(String configurationSelectionUrl);

    void hideModal();

    boolean onBackPressed(AppCompatActivity activity);

    boolean isShowing();
}
