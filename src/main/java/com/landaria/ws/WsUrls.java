/*
 * Holds a notifications-list URL template; callers must replace its double-brace placeholders.
 */
package com.landaria.ws;

public class WsUrls {
    public static final String ONE_SIGNAL_NOTIFICATIONS_LIST = "https://onesignal.com/api/v1/notifications?app_id={{app_id}}&limit={{limit}}&offset={{offset}}";
}
