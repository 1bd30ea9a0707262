/*
 * Injects configured code into an ISlideWebView through one lazily created instance.
 * injectCodeForURL walks the code-injection config. An item holding code but no code URL runs only
 * when its regex is found in the page URL, via js_injectLocalHTML, which strips the outer tag. An
 * item with a code URL adds a stylesheet link or script element pointing at it, whatever the URL.
 * checkURL repeats just the local regex test.
 */
package com.landaria.injecting;

import android.util.Base64;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfCodeInjecting;
import com.landaria.config.entities.ConfCodeInjectingItem;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.webview.interfaces.ISlideWebView;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HCodeInjecting {

    /**** The tag is needed for our logger to work *****/
    private static final String TAG = UString.makeTag(HCodeInjecting.class);

    private static HCodeInjecting mInstance;
    /**
     * Creates the instance on the first call and returns that one afterwards.
     */
    public static HCodeInjecting instance() {
        if (mInstance == null) {
            mInstance = new HCodeInjecting();
        }

        return (mInstance);
    }

    private HCodeInjecting() {
    }

    /**
     * True when at least one item was injected; false for a null view, a disabled config or no
     * items.
     */
    public final boolean injectCodeForURL(ISlideWebView myWebview, String site) {
        if (myWebview == null) {
            return false;
        }

        final ConfCodeInjecting conf = AppConfig.instance().codeInjecting;
        if (!conf.isEnabled) {
            return (false);
        }

        if (conf.items.size() == 0) {
            return (false);
        }

        boolean ranACode = false;
        for (ConfCodeInjectingItem item : conf.items) {
            // Local means a null or empty code URL and non-null code; an item with both is tested
            // for the remote branch instead.
            if (item != null && (item.codeUrl == null || item.codeUrl.isEmpty()) && item.code != null) {
                // Local code
                final Pattern rx = Pattern.compile(item.regex);
                final Matcher m = rx.matcher(site);

                // find() accepts a match anywhere, so the regex shop matches a URL ending in
                // /shop/cart.
                if (m.find()) {
                    ranACode = true;
                    js_injectLocalHTML(myWebview, item.code);
                }
            } else if (item != null && UString.stringExists(item.codeUrl)){
                // Types other than CSS and JS are skipped without changing the result.
                if (ConfCodeInjectingItem.TCodeInject.CSS.isType(item.type)) {
                    // CSS
                    ranACode = true;
                    injectCSS(myWebview, item.codeUrl);
                } else if (ConfCodeInjectingItem.TCodeInject.JS.isType(item.type)) {
                    // Javascript
                    ranACode = true;
                    injectJS(myWebview, item.codeUrl);
                }
            }
        }

        return (ranACode);
    }

    /**
     * Same filter and regex search as the local branch of injectCodeForURL, so it tells whether
     * that call would run local code for this URL; remote items don't count.
     */
    public boolean checkURL(String url) {

        final ConfCodeInjecting conf = AppConfig.instance().codeInjecting;
        if (!conf.isEnabled) {
            return (false);
        }

        if (conf.items.size() == 0) {
            return (false);
        }

        boolean hasMatchingLocalCode = false;
        for (ConfCodeInjectingItem item : conf.items) {
            if (item != null && (item.codeUrl == null || item.codeUrl.isEmpty()) && item.code != null) {
                // Local code
                final Pattern rx = Pattern.compile(item.regex);
                final Matcher m = rx.matcher(url);

                if (m.find()) {
                    hasMatchingLocalCode = true;
                }
            }
        }

        return (hasMatchingLocalCode);
    }

    // CSS injection /////////////////////////////////////////////////////////////////////////////////////////////

    public void injectRawJS(ISlideWebView myWebview, String script) {
        if (!UString.stringExists(script)) {
            return;
        }

        // The wrapping function keeps var declarations local: var a=1; becomes (function() { var
        // a=1;})();.
        myWebview.runJavascript("(function() { " + script + "})();");
    }

    public void injectRawCSS(ISlideWebView myWebview, String CSS) {
        if (!UString.stringExists(CSS)) {
            return;
        }

        try{
            // Base64 with NO_WRAP gives a single-line literal, so quotes and newlines in the CSS
            // cannot end the JS string; atob decodes it in the page, and the UTF-8 bytes it gives
            // are decoded back to text.
            CSS = Base64.encodeToString(CSS.getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
            myWebview.runJavascript("(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = decodeURIComponent(escape(window.atob('" + CSS + "')));" +
                    "parent.appendChild(style)" +
                    "})()");

        }catch (Exception e){
            // Exceptions are logged and not rethrown, so no style is added.
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }

    private void injectCSS(ISlideWebView myWebView, String codeURL) {
        myWebView.runJavascript("(function() { var script=document.createElement('link');" +
                "script.setAttribute('type','text/css');" +
                "script.setAttribute('rel','stylesheet');" +
                "script.setAttribute('href', '" + codeURL + "');" +
                "document.head.appendChild(script);" +
                "})();");
    }

    /**
     * A script added this way loads asynchronously, so its code may not have run when this
     * returns.
     */
    private void injectJS(ISlideWebView myWebView, String codeURL) {
        myWebView.runJavascript("(function() { var script=document.createElement('script');" +
                "script.setAttribute('type','text/javascript');" +
                "script.setAttribute('src', '" + codeURL + "');" +
                "document.head.appendChild(script);" +
                "})();");
    }

    /**
     * A style body becomes the innerHTML of a new style element in the head, so
     * <style>p{color:red}</style> adds p{color:red}; a script body, or text with neither tag, runs
     * as JavaScript unchanged.
     */
    public void js_injectLocalHTML(final ISlideWebView view, final String HTML) {
        Element element = determineHTMLElement(HTML);

        String javaScript;
        javaScript = extractJavaScriptBody(HTML);

        if (javaScript == null) {
            return;
        }

        // The CSS text goes into a quoted JS string literal, so quotes and newlines in it are
        // escaped.
        if (element == Element.STYLE) {
            javaScript = "var style = document.createElement('style');" +
                    "style.innerHTML = " + JSONObject.quote(javaScript) + ";" +
                    "document.head.appendChild(style);";
        } else if (element == Element.SCRIPT) {
            // Nothing for now
        }

        view.runJavascript(javaScript);
    }

    /**
     * Decided by the tag, checked in this order, so a script that sets a style property stays a
     * SCRIPT.
     */
    public Element determineHTMLElement(String HTML) {
        // contains() is case-sensitive, so <STYLE> or <SCRIPT> alone yields null.
        if (HTML.contains("<style")) {
            return(Element.STYLE);
        } else if (HTML.contains("<script")) {
            return(Element.SCRIPT);
        }

        return(null);
    }

    public String extractJavaScriptBody(String HTML) {

        // For <script>alert(1)</script>, > is at 7, fromIndex is 8 and </ is at 16, giving
        // alert(1). With no >, fromIndex is 0 and the input returns whole.
        int fromIndex  = HTML.indexOf(">")+1;

        if (fromIndex == 0) {
            return(HTML);
        }

        // When > is the last character, fromIndex equals the length and the input, such as
        // <style>, comes back unchanged.
        if (fromIndex < HTML.length()) {
            int toIndex = HTML.indexOf("</", fromIndex);

            // With no closing </ the input returns whole, opening tag included.
            if (toIndex == -1) {
                return(HTML);
            }

            HTML = HTML.substring(fromIndex, toIndex);
        }

        return(HTML);
    }

    public enum Element {
        STYLE, SCRIPT
    }

}
