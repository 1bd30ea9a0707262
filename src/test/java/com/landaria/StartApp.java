/*
 * Launches the app against a local config server and follows it to whichever screen it reaches.
 * The run keeps a fixed order: wait for the launcher's outcome, follow any started activity, let
 * the screen settle, finish its web pages, settle again, and only then print the visible texts and
 * page URLs of the screen and of any showing dialog and save a picture of the screen. Two
 * recursive helpers walk the view tree depth first, one to complete page loads and one to print.
 */
package com.landaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app as its host does and prints what the screen shows (README). Not a test
 * that CI counts. The config served is -Dstart.config (tabs.json by default); -Dstart.url gives
 * any other config URL, e.g. an unreachable one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        try (ConfigServer server = new ConfigServer(ConfigServer.configs(), 0)) {
            // A given start.url wins over start.config; the server's URL is still built first, as
            // the default argument.
            String url = System.getProperty("start.url", server.url(System.getProperty("start.config", "tabs.json")));
            System.out.println("Config: " + url);
            Activity screen = AppRun.launch(url).get();
            View overlay = screen.findViewById(R.id.page_unavailable_overlay_content_view);
            // The launcher ends in one of two ways: it starts the next activity, or it shows its
            // page-unavailable overlay and itself stays the screen.
            AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null || overlay.isShown());
            if (shadowOf(app).peekNextStartedActivity() != null) {
                screen = AppRun.follow().get();
            }
            // The condition never holds, so this always runs for the whole 2000 bound, letting the
            // new screen finish its setup before its web views are searched.
            AppRun.runUntil(() -> false, 2000);
            finishLoading(screen.getWindow().getDecorView());
            AppRun.runUntil(() -> false, 2000);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            View root = screen.getWindow().getDecorView();
            // The decor view must already be laid out: a zero width or height makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("start.png", "target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png);
        }
    }

    /** Each page the screen's web views were asked for finishes loading. */
    private static void finishLoading(View view) {
        // Web views never given a URL are skipped, so only requested pages are completed; a web
        // view is also a view group, so its children are walked too.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            AppRun.loadPage((WebView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishLoading(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The shown texts and web pages, in the order of the view tree. */
    private static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree. Every depth prints with the same
        // indent, so the output is a flat list.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
