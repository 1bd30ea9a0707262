/*
 * Callback that receives a redirect kind together with its string parameters.
 */
package com.landaria.redirect;

import java.util.Map;

public interface IRedirect {
    void onRedirectRequired(TRedirect type, Map<String, String> params);
}
