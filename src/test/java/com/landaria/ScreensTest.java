/*
 * Runs the app against configs written into a temporary folder and served by ConfigServer,
 * launching it again on each open() call to test three screens. The rater tests rely on state that
 * survives between launches within one test, such as the last prompt time in default
 * SharedPreferences, and push that time back a day instead of moving the clock. The welcome test
 * reports the main page's finish by hand, then clicks the welcome page's confirm button through
 * its JavaScript interface and relaunches to check it stays hidden. The push details test builds
 * PushDetailsActivity straight from an intent and waits for its image to load from the local
 * server.
 */
package com.landaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.PushDetailsActivity;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

/** J21 app rater, J22 welcome screen, J25 push details screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final String MAIN = "https://www.example.com/";
    /**
     * A single webview tab; write() turns the single quotes into double quotes.
     */
    private static final String TABS = "'Tab_Menu':{'Tab_Items':[{'Type':'webview','Label':{'en':'Home'},'URL':'" + MAIN + "'}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;

    @Before
    public void startServer() throws IOException {
        // Serves whatever the test writes into the temporary folder, on a free port.
        server = new ConfigServer(folder.getRoot().toPath(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void write(String name, String json) throws IOException {
        // Every single quote becomes a double quote, so configs are written without escaping; a
        // value holding a real apostrophe would be corrupted.
        Files.write(folder.getRoot().toPath().resolve(name), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** The app launched with this config, followed into the screen it opens. */
    private <T extends FragmentActivity> T open(String name) {
        // getNextStartedActivity removes one entry per call, so this drains the queue and follow()
        // only sees activities from this launch.
        while (shadowOf(app).getNextStartedActivity() != null) { } // what earlier screens asked for
        AppRun.launch(server.url(name));
        T activity = AppRun.<T>follow().get();
        // An always-true condition still runs pending looper work once, letting dialogs and page
        // loads posted during launch settle.
        AppRun.runUntil(() -> true);
        return activity;
    }

    /** The rater dialog shown by the app's next launch, or null. */
    private MaterialDialog raterOnLaunch() {
        // Identity of the latest dialog before and after the launch is compared, so a dialog left
        // from an earlier launch isn't taken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        open("rater.json");
        Dialog after = ShadowDialog.getLatestDialog();
        return after != before && after instanceof MaterialDialog ? (MaterialDialog) after : null;
    }

    /** A day goes by for the rater: the wall clock can't be moved here, so its last prompt moves a day back. */
    private void dayPasses() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Subtracting a day from the stored time (0 if there is none) adds a day to the time since
        // the last prompt; commit writes at once, so the next launch reads it.
        prefs.edit().putLong("time_of_last_prompt", prefs.getLong("time_of_last_prompt", 0) - Duration.ofDays(1).toMillis()).commit();
    }

    private void choose(MaterialDialog dialog, int option) {
        // Calls the list callback directly as a tap on the item at option would, passing a new
        // View as the tapped row.
        dialog.onItemSelected(dialog, new View(app), option, dialog.getItems().get(option), false);
    }

    @Test
    public void appRaterAsksAfterEnoughLaunchesAndDaysAndKeepsTheChoice() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        write("rater.json", "{'General':{'Main_Page_URL':'" + MAIN + "'}," + TABS + ",'App_Rater':{'Enable_App_Rater':true,"
                + "'Minimum_Launches_Until_Next_Prompt':2,'Minimum_Days_Until_Next_Prompt':1,'Feedback_Email_Address':'team@example.com'}}");

        // Trace with two launches and one day needed: launch 1 gives nothing, launch 2 prompts
        // with four items; after "later", launches 3 and 4 make two launches but less than a day,
        // so nothing until a day is added.
        assertNull(raterOnLaunch());
        MaterialDialog dialog = raterOnLaunch();
        assertEquals(4, dialog.getItems().size());
        choose(dialog, 2); // later
        assertNull(raterOnLaunch());
        assertNull(raterOnLaunch()); // two launches, but not a day yet
        dayPasses();
        // Feedback starts an ACTION_SENDTO intent addressed to the configured
        // Feedback_Email_Address.
        choose(raterOnLaunch(), 1); // feedback
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"team@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        dayPasses();
        // After feedback, with a day added, the first launch still shows nothing and the second
        // prompts, so the launch count starts again.
        assertNull(raterOnLaunch());
        choose(raterOnLaunch(), 0); // rate
        // Rate opens the store page for this app's own package; afterwards neither of the next two
        // launches prompts, even a day later.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        dayPasses();
        assertNull(raterOnLaunch());
        assertNull(raterOnLaunch());
    }

    @Test
    public void appRaterNeverAsksAgainAfterNever() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // This config has no App_Rater section, yet the first launch already shows the rater.
        write("rater.json", "{'General':{'Main_Page_URL':'" + MAIN + "'}," + TABS + "}");

        choose(raterOnLaunch(), 3); // never
        // Choosing never starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(raterOnLaunch());
    }

    private static WebView webView(FragmentActivity activity, int containerId) {
        // Each container holds a fragment whose view has an R.id.webview; the container id chooses
        // which page is returned.
        return activity.getSupportFragmentManager().findFragmentById(containerId).requireView().findViewById(R.id.webview);
    }

    /** The main page finished loading, as the WebView reports it. */
    private static View welcomeAfterMainPage(LinkActivity activity) {
        WebView main = webView(activity, R.id.a_link_fragment_container);
        // The welcome screen is checked only once the main page reports it has finished, so this
        // call drives it.
        shadowOf(main).getWebViewClient().onPageFinished(main, MAIN);
        AppRun.runUntil(() -> true);
        return activity.findViewById(R.id.f_welcome_screen_container);
    }

    @Test
    public void welcomeScreenShowsOnceAndHidesOnConfirm() throws Exception {
        write("welcome.json", "{'General':{'Main_Page_URL':'" + MAIN + "','Welcome_Screen_URL':'" + MAIN + "hello'}}");
        LinkActivity activity = open("welcome.json");
        View welcome = welcomeAfterMainPage(activity);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        WebView page = webView(activity, R.id.f_welcome_screen_container);
        assertEquals(MAIN + "hello", shadowOf(page).getLastLoadedUrl());

        // The page's confirm button: mlConfirmButton.performClick()
        Object confirm = shadowOf(page).getJavascriptInterface("mlConfirmButton");
        // The interface object's class isn't visible here, so performClick is found by reflection;
        // setAccessible lets invoke reach it.
        Method performClick = confirm.getClass().getMethod("performClick");
        performClick.setAccessible(true);
        performClick.invoke(confirm);
        // The click's effect is posted, so this waits until the container is gone before
        // asserting.
        AppRun.runUntil(() -> welcome.getVisibility() == View.GONE);
        assertEquals(View.GONE, welcome.getVisibility());

        // Second launch in the same test; the confirmation stored by the first one is what keeps
        // the screen hidden.
        activity = open("welcome.json");
        assertEquals(View.GONE, welcomeAfterMainPage(activity).getVisibility());
        // No loaded URL shows the welcome page isn't loaded at all, not merely hidden.
        assertNull(shadowOf(webView(activity, R.id.f_welcome_screen_container)).getLastLoadedUrl());
    }

    @Test
    public void pushDetailsShowTitleImageDescriptionAndDateUnderTheTopBar() throws Exception {
        write("push.json", "{'General':{'Main_Page_URL':'" + MAIN + "'},'Navigation':{'Android_Back_Button_Bar':true}}");
        // Launching once puts this config in place before PushDetailsActivity is built on its own
        // below.
        open("push.json");
        // The image bytes are written into the served folder so the activity can fetch them from
        // server.url.
        Files.write(folder.getRoot().toPath().resolve("photo.png"), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        Intent intent = new Intent(app, PushDetailsActivity.class)
                .putExtra("push_details_title", "Sale today")
                .putExtra("push_details_image_url", server.url("photo.png"))
                .putExtra("push_details_description", "Half price on everything")
                .putExtra("push_details_DATE", "2024-05-01");
        // setup() takes the activity through create, start and resume, with the extras above in
        // its intent.
        PushDetailsActivity activity = Robolectric.buildActivity(PushDetailsActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.topbar).getVisibility());
        assertEquals("Sale today", ((TextView) activity.findViewById(R.id.a_push_details_title)).getText().toString());
        assertEquals("Half price on everything", ((TextView) activity.findViewById(R.id.a_push_details_description)).getText().toString());
        assertEquals("2024-05-01", ((TextView) activity.findViewById(R.id.a_push_details_date)).getText().toString());
        ImageView image = activity.findViewById(R.id.a_push_details_image);
        // The image loads asynchronously; waiting on the width as well as non-null keeps an
        // earlier drawable from passing.
        AppRun.runUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 1);
        Drawable shown = image.getDrawable();
        assertEquals(1, shown.getIntrinsicWidth());
    }
}
