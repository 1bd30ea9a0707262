package com.landaria.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.landaria.R;

/**
 * Static helpers that hand an action over to another app through an intent.
 */
public class UIntents {

    private static final String TAG = UString.makeTag(UIntents.class);

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * True when the package is installed on the device.
     */
    public static boolean isPackageExisted(Context context, String packageName) {
        // A null context or an empty name gives false without asking the package manager.
        if (context == null || !UString.stringExists(packageName)) {
            return false;
        }
        try {
            // Flags 0 asks only whether the package exists. An uninstalled package throws
            // NameNotFoundException, which is the false answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageExisted(context, PLAY_STORE_PACKAGE);
    }

    /**
     * Opens the app's page in the Play Store app, or on the Play Store web site without it.
     */
    public static void openAppInGoogleStore(Context context, String packageName) {
        try {
            // The market: scheme opens in the Play Store app. Without an app for it,
            // ActivityNotFoundException falls back to the https page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openLinkInBrowser(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    /**
     * Opens an email app with the fields filled in; empty fields are left out.
     *
     * @return false when no app can send email
     */
    public static boolean openEmail(Context context, String to, String subject, String body, String cc) {
        // SENDTO with a bare "mailto:" offers only apps that handle mailto. Recipients, subject
        // and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (UString.stringExists(to)) {
            // EXTRA_EMAIL and EXTRA_CC take arrays of addresses, so the single address is wrapped.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        if (UString.stringExists(cc)) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        if (UString.stringExists(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (UString.stringExists(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return startActivity(context, intent);
    }

    /**
     * Opens the dialer with the number; "tel:123" and "123" are both accepted.
     *
     * @return false when no app can dial
     */
    public static boolean openDialer(Context context, String phoneNumber) {
        // The prefix is added only when missing, so "tel:123" does not become "tel:tel:123".
        String tel = phoneNumber != null && phoneNumber.startsWith("tel:") ? phoneNumber : "tel:" + phoneNumber;
        return startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
    }

    public static void openLinkInBrowser(Context context, Uri uri) {
        // The toast shows only when no app handles the URI.
        if (!startActivity(context, new Intent(Intent.ACTION_VIEW, uri))) {
            Toast.makeText(context, context.getString(R.string.toast_no_application_found_for_action), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares the link as plain text through the system chooser.
     */
    public static void shareLink(Context context, String url) {
        shareText(context, url);
    }

    /**
     * Shares the text followed by the link, or the link alone when there is no text.
     */
    public static void shareLinkWithText(Context context, String url, String text) {
        shareText(context, UString.stringExists(text) ? text + " " + url : url);
    }

    private static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the system ask each time instead of using a default app. A null title
        // leaves the system's own.
        startActivity(context, Intent.createChooser(shareIntent, null));
    }

    /**
     * Only ActivityNotFoundException is caught and turned into false. Any other exception reaches
     * the caller.
     */
    private static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No application found for " + intent + " :: " + e.getMessage());
            return false;
        }
    }
}
