package com.landaria.configuration_selection_screen;

import androidx.appcompat.app.AppCompatActivity;

public interface IConfigurationSelectionScreen {

    void showModal(String deepLinkUrl);

    void hideModal();

    boolean onBackPressed(AppCompatActivity activity);

    boolean isShowing();
}
