/*
 * Turns share urls (Facebook, Twitter, WhatsApp, mailto, tel) into native share actions.
 * parseUrlAndPerformNativeShare classifies the url with TShare and parses its query into a
 * multi-valued map. It then sends the url to one helper per kind. Each helper takes the first
 * value of the keys it needs and starts the matching dialog or intent. It then reports the result
 * to the optional IShare listener through notifyParentOfShareFinish.
 */
package com.landaria.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.landaria.R;
import com.landaria.utils.UIntents;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HShare {

    //region VARS

    private static final String TAG = UString.makeTag(HShare.class);

    public static final int SHARE_OVERLAY_DISPLAY_TIMEOUT_MS = 3500;

    //endregion

    //region PUBLIC

    public static void shareLink(Context ctx, String urlToShare) {
        UIntents.shareLink(ctx, urlToShare);
    }

    // Checks if the given url is from one of the certain types.
    public static boolean canShareLink(String url) {
        // True only for urls that TShare recognizes; Facebook urls count only once the Facebook
        // SDK has been initialized.
        return TShare.getType(url) != null;
    }

    // Fire intent for the proper native share app
    public static void parseUrlAndPerformNativeShare(Context context, String url, IShare shareParent) {
        if (!UString.stringExists(url)) {
            return;
        }

        // Unrecognized urls return without calling the listener.
        TShare shareType = TShare.getType(url);
        if (shareType == null) {
            return;
        }

        // If the query can't be parsed, the method returns and no success or failure callback
        // fires.
        Map<String, List<String>> params = UUrl.getQueryParams(url);
        if (params == null) {
            return;
        }

        // A mailto address sits before the query, not in it, so it is copied into "to" unless the
        // query already has one.
        if (shareType == TShare.EMAIL && !params.containsKey("to")) {
            List<String> to = new ArrayList<>();
            to.add(url.substring("mailto:".length()).split("\\?")[0]);
            params.put("to", to);
        }

        switch (shareType) {
            case FB:
                shareFb(context, params, shareParent);
                break;
            case TWITTER:
                shareTwitter(context, params, shareParent);
                break;
            case WHATSAPP:
                shareWhatsapp(context, params, shareParent);
                break;
            case EMAIL:
                shareEmail(context, params, shareParent);
                break;
            case PHONE:
                // The phone case gets the raw url, not the parsed map, so the dialer receives the
                // whole tel: value.
                sharePhone(context, url, shareParent);
                break;
        }
    }

    //endregion

    //region HELPER

    // Facebook
    /*
    * https://www.facebook.com/dialog/share?app_id=YOUR_APP_ID&display=popup&href=https%3A%2F%2Fdevelopers.facebook.com%2Fdocs%2F
    */
    private static void shareFb(Context context, Map<String, List<String>> params, IShare shareParent) {
        String href = "";
        String linkFb = "";
        String urlFB = "";
        List<String> hrefList = params.get("href");
        if (hrefList != null && hrefList.size() != 0) {
            href = hrefList.get(0);
        }

        List<String> linkFbList = params.get("link");
        if (linkFbList != null && linkFbList.size() != 0) {
            linkFb = linkFbList.get(0);
        }

        List<String> urlFbList = params.get("u");
        if (urlFbList != null && urlFbList.size() != 0) {
            urlFB = urlFbList.get(0);
        }

        // Precedence is "link", then a non-empty "href", then "u". For example href=x and u=y with
        // no link gives x, and with none of them the uri is empty.
        String uri;
        if (UString.stringExists(linkFb)) {
            uri = linkFb;
        }else if (!UString.stringExists(href)) {
            uri = urlFB;
        }else {
            uri = href;
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(uri))
                .build();
        // The context must be an AppCompatActivity, or the cast throws.
        ShareDialog shareDialog = new ShareDialog((AppCompatActivity)context);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        // Success is reported as soon as the dialog is shown, not when the user finishes posting.
        notifyParentOfShareFinish(shareParent, TShare.FB, true);
    }

    // Twitter
    /*
    * https://twitter.com/intent/tweet?text=That just made my day&url=https://www.example.com/
    */
    private static void shareTwitter(Context context, Map<String, List<String>> params, IShare shareParent) {
        // A missing key leaves an empty value, so the parameter is still sent, e.g. "text=&url=".
        String text = "";
        String url = "";
        List<String> textList = params.get("text");
        if (textList != null && textList.size() != 0) {
            text = textList.get(0);
        }

        List<String> urlList = params.get("url");
        if (urlList != null && urlList.size() != 0) {
            url = urlList.get(0);
        }

        String twitterUrl = "https://twitter.com/intent/tweet?";
        // Values are URL-encoded, so spaces, '&', '#' or '?' in them stay inside their parameter.
        twitterUrl += "text=" + Uri.encode(text);
        twitterUrl += "&url=" + Uri.encode(url);
        Uri uri = Uri.parse(twitterUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
        notifyParentOfShareFinish(shareParent, TShare.TWITTER, true);
    }

    // Whatsapp
    /*
    * whatsapp://send?text=text
    */
    private static void shareWhatsapp(Context context, Map<String, List<String>> params, IShare shareParent) {
        String whatsApp = "com.whatsapp";
        // The app must be installed before any intent is built. If it is missing, the user gets a
        // toast and the listener gets a failure.
        boolean whatsAppIsForCurrentDevice = UIntents.isPackageExisted(context, whatsApp);
        if (!whatsAppIsForCurrentDevice) {
            Toast.makeText(context, context.getString(R.string.toast_no_application_found_for_action), Toast.LENGTH_LONG).show();
            notifyParentOfShareFinish(shareParent, TShare.WHATSAPP, false);
            return;
        }

        String text = "";
        List<String> textList = params.get("text");
        if (textList != null && textList.size() > 0) {
            text = textList.get(0);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Setting the package limits the share to WhatsApp instead of any text handler.
        shareIntent.setPackage(whatsApp);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The share text also serves as the chooser title.
            Intent chooserIntent = Intent.createChooser(shareIntent, text);
            context.startActivity(chooserIntent);
            notifyParentOfShareFinish(shareParent, TShare.WHATSAPP, true);
        }catch (ActivityNotFoundException e){
            Log.e(TAG, e.getMessage());
            Toast.makeText(context, context.getString(R.string.toast_no_application_found_for_action), Toast.LENGTH_LONG).show();
            notifyParentOfShareFinish(shareParent, TShare.WHATSAPP, false);
        }
    }

    // mail
    /*
    * mailto:name@yourcompany.com?subject=Subject&body=body%20goes%20here&cc=someone@somewhere.com
    */
    private static void shareEmail(Context context, Map<String, List<String>> params, IShare shareParent) {
        String to = "";
        List<String> toList = params.get("to");
        if (toList != null && toList.size() != 0) {
            to = toList.get(0);
        }

        String subject = "";
        List<String> subjectList = params.get("subject");
        if (subjectList != null && subjectList.size() != 0) {
            subject = subjectList.get(0);
        }

        String body = "";
        List<String> bodyList = params.get("body");
        if (bodyList != null && bodyList.size() != 0) {
            body = bodyList.get(0);
        }

        // no attachment
        boolean success = UIntents.openEmail(context, to, subject, body, "");
        notifyParentOfShareFinish(shareParent, TShare.EMAIL, success);
    }

    // contacts
    /*
    * tel:123123
    */
    private static void sharePhone(Context context, String url, IShare shareParent) {
        boolean success = UIntents.openDialer(context, url);
        notifyParentOfShareFinish(shareParent, TShare.PHONE, success);
    }

    /**
     * A null listener makes every share fire-and-forget.
     */
    private static void notifyParentOfShareFinish(IShare shareParent, TShare type, boolean success) {
        if (shareParent != null) {
            if (success) {
                shareParent.shareSuccess(type);
            }else {
                shareParent.shareFailed(type);
            }
        }
    }

    //endregion
}
