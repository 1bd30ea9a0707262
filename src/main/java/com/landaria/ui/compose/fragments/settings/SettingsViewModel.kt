package com.landaria.ui.compose.fragments.settings

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.klaviyo.analytics.Klaviyo
import com.onesignal.OneSignal
import com.landaria.config.entities.AppConfig
import com.landaria.config.entities.ConfSettingsMenu
import com.landaria.config.entities.ConfSettingsMenuItem
import com.landaria.config.entities.SettingsMenuType
import com.landaria.loginregister.HUser
import com.landaria.loginregister.ILoginStateChanged
import com.landaria.loginregister.MLogin
import com.landaria.push.PushProvider
import com.landaria.ui.activities.BaseActivity
import com.landaria.webview.bridges.NativeFunctionsJsBridge
import com.landaria.ws.utils.UPersistent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the settings toggles and the configured settings menu. Each toggle's id is the
 * preference key it is persisted under, the same keys the push and reminder code read
 * (true when never saved).
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * These ids are preference keys; renaming one loses saved choices and breaks the code that
         * reads them.
         */
        const val TOGGLE_ALL_NOTIFICATIONS = "switchForAllNotifications"
        const val TOGGLE_LOCAL_NOTIFICATIONS = "switchForLocalNotifications"
        /**
         * Fixed text, unlike the sequence toggle label, which the config supplies.
         */
        private const val ALL_NOTIFICATIONS_LABEL = "All notifications"
    }

    /**
     * Read from preferences once; later changes arrive only through onSwitchChanged.
     */
    private val _uiState = MutableStateFlow(
        SettingUiState(isTogglesEnabled = UPersistent.getBoolean(application, TOGGLE_ALL_NOTIFICATIONS, true))
    )

    /**
     * isTogglesEnabled follows the all-notifications toggle: while it is off, only that toggle
     * can be changed.
     */
    val uiState: StateFlow<SettingUiState> = _uiState.asStateFlow()

    /**
     * The all-notifications toggle always comes first; the notification sequence toggle follows
     * only when Notification_Sequence enables it, with the label the config gives.
     */
    val switchState: SnapshotStateList<ToggleItem> = mutableStateListOf<ToggleItem>().apply {
        add(ToggleItem(TOGGLE_ALL_NOTIFICATIONS, ALL_NOTIFICATIONS_LABEL,
            UPersistent.getBoolean(application, TOGGLE_ALL_NOTIFICATIONS, true)))
        // Read once when the view model is built, so a config loaded later does not add or remove
        // the toggle.
        val notificationSequence = AppConfig.instance().notificationSequence
        if (notificationSequence.notificationSequenceToggle) {
            add(ToggleItem(TOGGLE_LOCAL_NOTIFICATIONS, notificationSequence.notificationSequenceToggleLabel,
                UPersistent.getBoolean(application, TOGGLE_LOCAL_NOTIFICATIONS, true)))
        }
    }

    /**
     * Null when the config has no Settings_Menu section; the screen then shows no menu.
     */
    val settingsMenuConfig: ConfSettingsMenu? = AppConfig.instance().settingsMenu

    /**
     * Persists the toggle under its id, then switches push and the notification sequence to
     * match. The preference is written first, because the scheduling code reads it back.
     */
    fun onSwitchChanged(context: Context, isChecked: Boolean, id: String) {
        UPersistent.setBoolean(context, isChecked, id)

        // A new item replaces the old one so the list change recomposes its row.
        val index = switchState.indexOfFirst { it.id == id }
        // An id missing from the list is still persisted and still switches push or the sequence
        // below.
        if (index >= 0) {
            switchState[index] = switchState[index].copy(isChecked = isChecked)
        }

        when (id) {
            TOGGLE_ALL_NOTIFICATIONS -> {
                // Turning all notifications off keeps the local toggle's saved value; that toggle
                // is only disabled in the UI.
                _uiState.value = _uiState.value.copy(isTogglesEnabled = isChecked)
                switchPush(context, isChecked)
                switchNotificationSequence(context, isChecked)
            }
            TOGGLE_LOCAL_NOTIFICATIONS -> switchNotificationSequence(context, isChecked)
        }
    }

    /**
     * The logout entry logs out through the login state listener, the reset entry resets the
     * chosen configuration through the caller's handler; any other entry opens its URL
     * through the caller's handler, which reports whether it handled it.
     */
    fun onSettingsMenuItemClicked(
        context: Context,
        item: ConfSettingsMenuItem,
        loginStateChangedCallback: ILoginStateChanged?,
        openLink: ((url: String) -> Boolean)?,
        resetMulticonfig: (() -> Unit)?
    ) {
        // A null type, missing or unknown in JSON, falls through to the link branch.
        if (item.type == SettingsMenuType.LOGOUT) {
            MLogin.performOverrideLogout(context, loginStateChangedCallback)
        } else if (item.type == SettingsMenuType.RESET_MULTICONFIG) {
            // Without a handler nothing happens.
            resetMulticonfig?.invoke()
        } else {
            // The Boolean result is not used, and an empty URL is passed on as it is.
            openLink?.invoke(item.url)
        }
    }

    /**
     * OneSignal opts the push subscription in or out. Klaviyo drops incoming pushes while the
     * preference is off, so switching on hands the stored token back to it.
     */
    private fun switchPush(context: Context, isOn: Boolean) {
        // Any other provider, or none, leaves push untouched; only the saved preference records
        // the choice.
        when (PushProvider.getPushProvider()) {
            PushProvider.OneSignal -> {
                if (isOn) {
                    OneSignal.User.pushSubscription.optIn()
                } else {
                    OneSignal.User.pushSubscription.optOut()
                }
            }
            PushProvider.Klaviyo -> {
                if (isOn) {
                    val pushToken = UPersistent.getString(context, HUser.SHARED_PREF_TOKEN_KLAVIYO)
                    // Without a stored token nothing is sent to Klaviyo.
                    if (pushToken != null) {
                        Klaviyo.setPushToken(pushToken)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Scheduling needs the activity the web bridge works on, and a sequence the config enables;
     * it checks both toggles itself, so it schedules nothing while either toggle is off.
     */
    private fun switchNotificationSequence(context: Context, isOn: Boolean) {
        if (isOn) {
            // From a context that is not a BaseActivity, switching on schedules nothing, but
            // switching off still cancels.
            if (context is BaseActivity && AppConfig.instance().notificationSequence.enableNotificationSequence) {
                NativeFunctionsJsBridge(null, context).scheduleNotifications()
            }
        } else {
            // Cancelling needs only a context and runs whether or not the config enables the
            // sequence.
            NativeFunctionsJsBridge.cancelNotifications(context)
        }
    }
}
