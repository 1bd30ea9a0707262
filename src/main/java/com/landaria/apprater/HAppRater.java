/*
 * Decides when to show a rate-the-app dialog and acts on the option the user picks. onFreshLaunch
 * bumps persisted launch counters, and showDialogIfPossible checks the don't-show flag, the remote
 * config, launches and days since the last prompt before showing the dialog at once or after a
 * delay. mDelayedTimestamp marks a pending delayed display and is shared with onResume, onPause
 * and onDestroy, which cancel or reschedule the posted runnable to follow the host screen.
 */
package com.landaria.apprater;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfAppRater;
import com.landaria.utils.UIntents;
import com.landaria.ws.utils.UPersistent;

public class HAppRater {
    private final String SHARED_PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private final String SHARED_PREF_TOTAL_LAUNCH_COUNT = "total_launch_count";
    private final String SHARED_PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH = "time_to_absolute_first_launch";
    private final String SHARED_PREF_LAUNCHES_SINCE_LAST_PROMPT = "launches_since_last_prompt";
    private final String SHARED_PREF_TIME_OF_LAST_PROMPT = "time_of_last_prompt";
    private final int DIALOG_OPTION_POS_RATE = 0;
    private final int DIALOG_OPTION_POS_FEEDBACK = 1;
    private final int DIALOG_OPTION_POS_REMIND_LATER = 2;
    private final int DIALOG_OPTION_POS_NO_THANKS = 3;
    private Context mCtx;
    /**
     * Wall-clock time when a delayed display was scheduled; zero means none is pending.
     */
    private long mDelayedTimestamp = 0;
    /**
     * Kept only in memory, so "remind later" blocks prompts for the life of this instance and is
     * not persisted.
     */
    private boolean mRemindMeLater = false;
    private Handler mDelayedDisplayHandler = new Handler();


    private Runnable mDelayedDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before showing so showDialogIfPossible stops treating a display as pending.
            mDelayedTimestamp = 0;
            showDialog();
        }
    };

    /**
     * which is the row index in R.array.app_rater_dialog_options, so that array's order must match
     * the DIALOG_OPTION_POS constants.
     */
    private MaterialDialog.ListCallback mDialogSingleChoiceCallback = new MaterialDialog.ListCallback() {
        @Override
        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            switch (which) {
                case DIALOG_OPTION_POS_RATE:
                    onRateAppClicked();
                    break;

                case DIALOG_OPTION_POS_FEEDBACK:
                    onSendFeedbackClicked();
                    break;

                case DIALOG_OPTION_POS_REMIND_LATER:
                    onRemindLaterClicked();
                    break;

                case DIALOG_OPTION_POS_NO_THANKS:
                    onNoThanksClicked();
                    break;

                default:
                    break;
            }
        }
    };


    public HAppRater(Context ctx) {
        this.mCtx = ctx;
    }


    public void onResume() {
        ConfAppRater conf = AppConfig.instance().appRater;
        // Only acts when a delayed display was scheduled; elapsed includes time spent paused.
        if (conf.isEnabled && mDelayedTimestamp > 0) {
            // Math.abs keeps elapsed non-negative if the system clock moved backwards.
            long elapsed = Math.abs(System.currentTimeMillis() - mDelayedTimestamp);
            // triggerDelay is in seconds: with 5, an elapsed 7000 ms shows the dialog now, while
            // 2000 ms reposts for the remaining 3000 ms.
            if (conf.triggerDelay > 0 && elapsed >= conf.triggerDelay * 1000) {
                mDelayedTimestamp = 0;
                mDelayedDisplayHandler.removeCallbacks(mDelayedDisplayRunnable);
                showDialog();
            } else {
                // Removing first keeps at most one runnable queued.
                mDelayedDisplayHandler.removeCallbacks(mDelayedDisplayRunnable);
                mDelayedDisplayHandler.postDelayed(mDelayedDisplayRunnable, Math.abs((conf.triggerDelay * 1000) - elapsed));
            }
        }
    }

    public void onPause() {
        // Keeps mDelayedTimestamp so onResume can reschedule the remaining delay.
        mDelayedDisplayHandler.removeCallbacks(mDelayedDisplayRunnable);
    }

    public void onDestroy() {
        // Clearing the timestamp drops the pending display entirely, unlike onPause.
        mDelayedTimestamp = 0;
        mDelayedDisplayHandler.removeCallbacks(mDelayedDisplayRunnable);
    }

    /**
     * Expected once per cold start; it does nothing when the context is null.
     */
    public void onFreshLaunch() {
        if (mCtx != null) {
            int totalLaunches = UPersistent.getInt(mCtx, SHARED_PREF_TOTAL_LAUNCH_COUNT, 0) + 1;
            UPersistent.setInt(mCtx, totalLaunches, SHARED_PREF_TOTAL_LAUNCH_COUNT);

            int launchesSincePrompt = UPersistent.getInt(mCtx, SHARED_PREF_LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
            UPersistent.setInt(mCtx, launchesSincePrompt, SHARED_PREF_LAUNCHES_SINCE_LAST_PROMPT);
        }
    }

    public boolean showDialogIfPossible() {

        if (mCtx != null) {
            if (UPersistent.getBoolean(mCtx, SHARED_PREF_DONT_SHOW_AGAIN, false)) {
                return false;
            }


            ConfAppRater conf = AppConfig.instance().appRater;
            if (!conf.isEnabled) {
                return false;
            }


            // A pending delayed display counts as shown, without posting again.
            if (mDelayedTimestamp > 0) {
                return true;
            }

            if (mRemindMeLater) {
                return false;
            }

            int totalLaunches = UPersistent.getInt(mCtx, SHARED_PREF_TOTAL_LAUNCH_COUNT, 0);
            long now = System.currentTimeMillis();

            // Written once on the first check; this class never reads it back.
            if (UPersistent.getLong(mCtx, SHARED_PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0) == 0) {
                UPersistent.setLong(mCtx, now, SHARED_PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH);
            }

            // With the default 0 the gap is the whole epoch time, so the first prompt waits only
            // on the launch count; nextMinDays 3 needs 259,200,000 ms.
            long lastPromptTime = UPersistent.getLong(mCtx, SHARED_PREF_TIME_OF_LAST_PROMPT, 0);

            int launchesPromptCount = UPersistent.getInt(mCtx, SHARED_PREF_LAUNCHES_SINCE_LAST_PROMPT, 0);

            // If not enough app launches since last prompt, do not allow dialog
            if (launchesPromptCount < conf.nextMinLaunches)
                return false;

            // If not enough time since last prompt, do not allow dialog
            if ((now - lastPromptTime) < conf.nextMinDays * 24L * 60 * 60 * 1000)
                return false;

            // Set persistent vars
            UPersistent.setLong(mCtx, now, SHARED_PREF_TIME_OF_LAST_PROMPT);
            // Both markers reset before the dialog appears, so the prompt counts even if the
            // delayed display is later dropped.
            UPersistent.setInt(mCtx, 0, SHARED_PREF_LAUNCHES_SINCE_LAST_PROMPT);

            // Show the dialog after the set delay
            if (conf.triggerDelay > 0) {
                mDelayedTimestamp = System.currentTimeMillis();
                // Seconds converted to milliseconds for the handler.
                mDelayedDisplayHandler.postDelayed(mDelayedDisplayRunnable, conf.triggerDelay * 1000);
            } else {
                showDialog();
            }

            return true;
        }

        return false;
    }


    public void forceShow() {
        showDialog();
    }

    private void showDialog() {
        if (null == mCtx) {
            return;
        }

        // Without the Play Store nothing is shown, though the prompt markers were already reset.
        if (UIntents.isPlayStoreInstalled(mCtx)) {
            // Not cancelable, so the dialog only closes through one of the four options; the app
            // name is formatted into the title and content strings.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mCtx)
                    .title(String.format(mCtx.getString(R.string.app_rater_title), mCtx.getResources().getString(R.string.app_name)))
                    .items(R.array.app_rater_dialog_options)
                    .content(String.format(mCtx.getString(R.string.app_rater_content), mCtx.getResources().getString(R.string.app_name)))
                    .itemsCallback(mDialogSingleChoiceCallback)
                    .titleColor(Color.BLACK)
                    .contentColor(Color.GRAY)
                    .itemsColor(Color.BLACK)
                    .cancelable(false);

            builder.show();
        }
    }

    private void onRateAppClicked() {
        if (null != mCtx) {
            UIntents.openAppInGoogleStore(mCtx, mCtx.getPackageName());
            // Rating sets the permanent flag that showDialogIfPossible checks first.
            UPersistent.setBoolean(mCtx, true, SHARED_PREF_DONT_SHOW_AGAIN);
        }
    }

    private void onSendFeedbackClicked() {
        // Feedback changes no state, so the prompt can return once the launch and day thresholds
        // are met again.
        UIntents.openEmail(
                mCtx,
                AppConfig.instance().appRater.feedbackEmail,
                String.format(mCtx.getString(R.string.app_rater_feedback_subject), mCtx.getResources().getString(R.string.app_name)),
                "",
                ""
        );
    }

    private void onRemindLaterClicked() {
        mRemindMeLater = true;
    }

    private void onNoThanksClicked() {
        if (null != mCtx) {
            // Permanent opt-out, checked before any other condition.
            UPersistent.setBoolean(mCtx, true, SHARED_PREF_DONT_SHOW_AGAIN);
        }
    }
}
