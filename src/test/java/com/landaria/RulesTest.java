/*
 * Pins down helper rules with direct calls and no app launch: how UUrl compares URLs and parses
 * query strings, which URLs count as exceptions, how the cookie proxy bridges java.net cookie
 * handling and the WebView CookieManager, and how AppConfig reads its sections from JSON. The
 * config test installs a parsed AppConfig as the shared instance and reads it back through
 * AppConfig.instance(). The cookie test works on the shared proxy singleton and the WebView's
 * global cookie store.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.utils.UUrl;
import com.landaria.webview.cookies.WebkitCookieManagerProxy;
import com.landaria.ws.utils.UGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on: URL matching, query parameters, the cookie proxy and the config sections. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void urlsMatchOnHostPathAndQueryAndStrictlyOnSchemeAndFragmentToo() {
        // In the two-argument form host case, a trailing slash, the scheme and the fragment are
        // all ignored; here https vs http and "#top" still match.
        assertTrue(UUrl.urlsMatchOnPathAndQuery("https://Example.com/a/?q=1", "http://example.com/a?q=1#top"));
        // Differing query values are enough for a mismatch.
        assertFalse(UUrl.urlsMatchOnPathAndQuery("https://example.com/a?q=1", "https://example.com/a?q=2"));
        assertFalse(UUrl.urlsMatchOnPathAndQuery("https://example.com/a", "https://example.org/a"));
        // Passing true makes the comparison strict, so a differing scheme now fails.
        assertFalse(UUrl.urlsMatchOnPathAndQuery("https://example.com/a", "http://example.com/a", true));
        // Strict mode also compares fragments, yet the next line shows it still ignores a trailing
        // slash.
        assertFalse(UUrl.urlsMatchOnPathAndQuery("https://example.com/a#x", "https://example.com/a#y", true));
        assertTrue(UUrl.urlsMatchOnPathAndQuery("https://example.com/a/", "https://example.com/a", true));
        // A null URL gives false rather than an exception.
        assertFalse(UUrl.urlsMatchOnPathAndQuery(null, "https://example.com/"));
        // Opaque URLs such as mailto with different addresses don't match.
        assertFalse(UUrl.urlsMatchOnPathAndQuery("mailto:a@example.com", "mailto:b@example.com"));
    }

    @Test
    public void queryParamsAreDecodedInOrderAndTheExceptionListHoldsBlankPages() {
        // Tracing this URL: "#end" is dropped, "Hi%20there" decodes to "Hi there", the repeated cc
        // key collects both values and the bare key flag maps to a single empty string.
        Map<String, List<String>> params = UUrl.getQueryParams("mailto:a@example.com?subject=Hi%20there&cc=x&cc=y&flag#end");
        // Keys come back in the order they first appear in the query.
        assertEquals(Arrays.asList("subject", "cc", "flag"), Arrays.asList(params.keySet().toArray()));
        assertEquals(Collections.singletonList("Hi there"), params.get("subject"));
        assertEquals(Arrays.asList("x", "y"), params.get("cc"));
        assertEquals(Collections.singletonList(""), params.get("flag"));
        // A URL without a query gives an empty map, not null.
        assertTrue(UUrl.getQueryParams("https://example.com/").isEmpty());
        // One malformed percent escape makes the whole parse return null, so callers must handle
        // null apart from empty.
        assertNull(UUrl.getQueryParams("https://example.com/?a=%zz"));

        assertTrue(UUrl.isUrlInExceptionList("about:blank"));
        // A null URL also counts as being in the exception list.
        assertTrue(UUrl.isUrlInExceptionList(null));
        assertFalse(UUrl.isUrlInExceptionList("https://example.com/"));
    }

    @Test
    public void cookieProxyHandsCookiesBothWaysWithTheWebView() throws Exception {
        URI uri = URI.create("https://www.example.com/account");
        // instance() is shared, so what this test stores stays in the same store the WebView
        // reads.
        WebkitCookieManagerProxy proxy = WebkitCookieManagerProxy.instance();
        // put takes response headers; the Set-Cookie value lands in the WebView CookieManager, and
        // getCookie returns only name=value without the Path attribute.
        proxy.put(uri, Collections.singletonMap("Set-Cookie", Collections.singletonList("session=abc; Path=/")));
        assertEquals("session=abc", android.webkit.CookieManager.getInstance().getCookie(uri.toString()));
        // The proxy's own java.net CookieStore also holds exactly one cookie after the put.
        assertEquals(1, proxy.getCookieStore().getCookies().size());

        android.webkit.CookieManager.getInstance().setCookie(uri.toString(), "theme=dark");
        // get builds the Cookie request header from the WebView store, so a cookie set straight on
        // CookieManager appears next to the one from put.
        String header = proxy.get(uri, Collections.emptyMap()).get("Cookie").get(0);
        // Cookie order in the header isn't checked; both just have to appear.
        assertTrue(header, header.contains("session=abc") && header.contains("theme=dark"));
        // For a host with no cookies the returned map has no Cookie entry at all, not an empty
        // one.
        assertTrue(proxy.get(URI.create("https://other.example.org/"), Collections.emptyMap()).isEmpty());
    }

    @Test
    public void configSectionsAreReadAndMissingOrBadOnesFallBackToDefaults() {
        // "\\\\." in Java source becomes "\\." in the JSON and "\." in the regex, so the patterns
        // match a literal dot.
        AppConfig.setInstance(UGson.fromJson("{"
                + "\"General\": {\"Main_Page_URL\": \"https://www.example.com/\"},"
                + "\"Tab_Menu\": {\"Tab_Items\": ["
                + "  {\"Type\": \"webview\", \"Label\": {\"en\": \"Home\"}, \"URL\": \"https://www.example.com/\", \"URL_Regex\": \"^https://www\\\\.example\\\\.com/.*\"},"
                + "  {\"Type\": \"alerts\", \"Label\": {\"en\": \"Alerts\"}}]},"
                + "\"Regex_Internal_External\": {\"Rules\": [{\"Regex\": \".*example\\\\.com.*\", \"Internal\": true}]},"
                + "\"Styling\": {\"Status_Bar_Color\": \"not a colour\", \"Tab_Bar_Background_Color\": \"ff0000\"}"
                + "}", AppConfig.class));
        AppConfig config = AppConfig.instance();

        ConfTabItem home = config.tab.items.get(0);
        // Tab types are checked through isType on the raw tabType value rather than by comparing
        // enum values.
        assertTrue(ConfTabItem.JsonTabItemType.WEBVIEW.isType(home.tabType));
        assertTrue(ConfTabItem.JsonTabItemType.ALERTS.isType(config.tab.items.get(1).tabType));
        // getLocalizedLabel picks the "en" entry from the label map here.
        assertEquals("Home", home.label.getLocalizedLabel());
        // URL_Regex is compiled into urlRegexPattern when the config is parsed.
        assertTrue(home.urlRegexPattern.matcher("https://www.example.com/shop").matches());
        // True even though the JSON sets no such flag.
        assertTrue(config.tab.showTabMenu);
        assertTrue(config.regexIE.rules.get(0).regexPattern.matcher("https://www.example.com/a").matches());
        assertTrue(config.regexIE.rules.get(0).isInternal);

        // A colour that can't be parsed falls back to the build-time default.
        assertEquals(BuildConfig.status_bar_background_color, config.styling.statusBarColor);
        // Six hex digits without '#' get the prefix added.
        assertEquals("#ff0000", config.styling.tabBarBckgndColor);
        // Sections absent from the JSON come back empty rather than null, so callers can iterate
        // them directly.
        assertTrue(config.regexSocialLogin.rules.isEmpty());
        assertTrue(config.deepLinkSchemes.isEmpty());
        // These rules are an array, unlike the lists above, hence length.
        assertEquals(0, config.regexTopBarVisibility.rules.length);
    }
}
