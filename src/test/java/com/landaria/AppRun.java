package com.landaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.LauncherActivity;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app as its host does: the launcher intent, then each activity the app starts. */
public final class AppRun {

    /**
     * Static helpers only, with no instances.
     */
    private AppRun() {
    }

    /**
     * LauncherActivity started by the launcher intent, with the config URL the app reads from its
     * extra; without one (null), as in a new process, no override from an earlier launch is left.
     */
    public static ActivityController<LauncherActivity> launch(String configUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ApplicationProvider.getApplicationContext(), LauncherActivity.class);
        // remoteUrlOverride is static and outlives a test in the same JVM, so a launch without a
        // URL clears it.
        if (configUrl != null) {
            intent.putExtra("Remote_Configuration_URL", configUrl);
        } else {
            LauncherActivity.remoteUrlOverride = null;
        }
        // setup drives the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    /** Runs the main looper, with the app's background threads, as time passes, until the condition holds (at most 10 s). */
    public static boolean runUntil(BooleanSupplier condition) {
        return runUntil(condition, 10_000);
    }

    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time because the app's background threads run in real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // the looper's clock moves on with the real one, as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The sleep lets background threads progress between looper turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * The next activity of the app that it started, created and shown as the system would; what
     * the system shows over it meanwhile (the permission dialog) is passed over.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow() {
        // A one-element array, because the lambda can capture only effectively final locals.
        Intent[] started = new Intent[1];
        runUntil(() -> {
            Intent intent;
            // Drains the started intents. Implicit ones without a component, like the permission
            // dialog, are dropped.
            while ((intent = shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        Intent next = started[0];
        // Nothing started within the runUntil timeout.
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        try {
            // The class comes from the intent's component. The unchecked cast relies on the
            // caller's T matching it.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A link tapped in the page: the web view asks its client whether to load it itself (false) or not (true). */
    public static boolean tapLink(WebView webView, String url) {
        // The request looks like a user's tap in the main frame: GET, with a gesture and no
        // redirect. A WebViewClient must be set.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** The little of a page's DOM that the app's injected scripts use; `inputs` are the page's fields by id. */
    private static final String PAGE = "var window = this, console = {log: function () {}}, submitListeners = [], inputs = {};"
            + "var document = {head: {children: [], appendChild: function (e) { this.children.push(e); }}, body: {style: {}},"
            + " createElement: function (tag) { return {tagName: tag, setAttribute: function (name, value) { this[name] = value; }}; },"
            + " getElementsByTagName: function (tag) { var head = this.head; return {item: function () { return head; }}; },"
            + " addEventListener: function (type, listener) { if (type == 'submit') submitListeners.push(listener); },"
            + " getElementById: function (id) { return inputs[id] || null; }};"
            + "function atob(text) { return String(new java.lang.String(java.util.Base64.getDecoder().decode(text), 'ISO-8859-1')); }";

    /**
     * The scripts run, in order, in that page by a JavaScript engine as the WebView's would, with the
     * app's JS interfaces under their names; the last one's value, as text.
     */
    public static String runInPage(Map<String, Object> interfaces, String... scripts) {
        Context js = Context.enter();
        try {
            // Level -1 runs the scripts interpreted, without compiling them to classes.
            js.setOptimizationLevel(-1);
            Scriptable page = js.initStandardObjects();
            // The interfaces exist before any script runs, so scripts can call them by name.
            interfaces.forEach((name, bridge) -> ScriptableObject.putProperty(page, name, Context.javaToJS(bridge, page)));
            // PAGE runs first, so the scripts find window, document and atob.
            Object value = js.evaluateString(page, PAGE, "page", 1, null);
            for (String script : scripts) {
                value = js.evaluateString(page, script, "script", 1, null);
            }
            // Without scripts, this is PAGE's value.
            return Context.toString(value);
        } finally {
            // Exit pairs with enter on every path; otherwise the context stays bound to the
            // thread.
            Context.exit();
        }
    }

    /** Robolectric's WebView loads nothing: the page it was last asked for loads, as a WebView's would. */
    public static void loadPage(WebView webView) {
        // Fires started, progress 100 and finished in that order, for the last URL loaded.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
