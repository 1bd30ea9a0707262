package com.landaria.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.landaria.config.entities.AppConfig;

import java.util.List;

/**
 * This class handle intent links (like twitter and soundcloud links).
 */
public class HIntentLink {

    private static final int UNKNOWN_INTENT = 0;
    private static final int TWITTER = 1;
    private static final int SOUNDCLOUD = 2;
    private static final int CANT_HANDLE = -1;

    public static boolean handleDeepLink(Context ctx, String url) {
        if (AppConfig.instance().deepLinkSchemes != null) {
            for (int i = 0; i < AppConfig.instance().deepLinkSchemes.size(); i++) {
                if (url.startsWith(AppConfig.instance().deepLinkSchemes.get(i).scheme + "://")) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean handle(Context ctx, String url) {
        boolean handled;

        int type = getIntentType(url);
        if(type == CANT_HANDLE){
            handled = false;
        }
        else {
            // unknown intents are reported as handled without opening anything
            if (type != UNKNOWN_INTENT) {
                String packageName = "";
                switch (type) {
                    case TWITTER:
                        packageName = "com.twitter.android";
                        break;
                    case SOUNDCLOUD:
                        packageName = "com.soundcloud.android";
                        url = getSoundCloudURL(url);
                    default:
                        break;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Any matching activity is looked up before anything is started, because
                // startActivity with no matching activity would throw.
                List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);

                if (list != null && list.size() > 0) {
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ctx.startActivity(openUrlIntent);
                } else {
                    // No application can handle this intent
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    ctx.startActivity(storeIntent);
                }
            }

            handled = true;
        }

        return handled;
    }

    private static int getIntentType(String url){
        if(url.startsWith("twitter://"))
            return TWITTER;
        else if(url.startsWith("intent://")){
            //At the moment only soundcloud is supported

            if(url.contains("scheme=soundcloud")){
                return SOUNDCLOUD;
            }
            else{
                return UNKNOWN_INTENT;
            }
        }
        else{
            return CANT_HANDLE;
        }
    }

    private static String getSoundCloudURL(String url){
        int contentStart = "intent://tracks:".length(); // 16
        int contentEnd = url.indexOf("#", contentStart);

        return "soundcloud://tracks:" + url.substring(contentStart, contentEnd);
    }
}
