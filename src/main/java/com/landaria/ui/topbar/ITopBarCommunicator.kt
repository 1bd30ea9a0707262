/*
 * Lets a host screen tell the top bar about back navigation and receive back-arrow clicks.
 */
package com.landaria.ui.topbar

import android.view.View

interface ITopBarCommunicator {
    fun shouldShowBackButton(): Boolean
    fun onTopBarBackButtonClicked(view: View)
}
