/*
 * Robolectric tests for choosing, resetting and applying app configurations. Each test starts a
 * local ConfigServer whose document root is a temporary folder. It serves the demo configuration
 * under api/config/abc123, and serve() adds further JSON files such as app.json. The app is
 * launched through AppRun with a config URL, and each step is checked by reading the activity
 * intent the app started through started(), then consuming it so the next check sees the following
 * start. The stored choice lives in UPersistent under "overridden_remote_url", and the cached
 * config file is removed after each test.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.test.core.app.ApplicationProvider;

import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.shake.ShakeDetector;
import com.landaria.shake.ShakerListener;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.ws.utils.UPersistent;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J3 (configuration selection and reset) and J4 (demo configuration by shake dialog or JS). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Format template: %s is spliced into General right after Main_Page_URL, so its argument must
     * be empty or begin with a comma, as in ", \"Demo_Prompt\": true". Tab item 1 is the alerts
     * tab, whose settings menu holds the "Change configuration" entry that the first test finds by
     * its exact text.
     */
    private static final String TABS = "{\"General\": {\"Main_Page_URL\": \"https://www.example.com/\"%s}, \"Styling\": {},"
            + " \"Tab_Menu\": {\"Tab_Items\": [{\"Type\": \"webview\", \"URL\": \"https://www.example.com/\"}, {\"Type\": \"alerts\"}]},"
            + " \"Settings_Menu\": {\"Links\": [{\"Label\": \"Change configuration\", \"Type\": \"reset_multiconfig\"}]}}";

    /**
     * An empty rule starts no activity. It is used only to wait for the Compose UI the app shows
     * itself and to find nodes in it.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * The folder is the server's document root, so files written here become URLs through
     * server.url.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, and every URL is then taken from server.url rather than built by hand.
        server = new ConfigServer(folder.getRoot().toPath(), 0);
        // The demo configuration has no Tab_Menu. Once the id abc123 is applied, its Main_Page_URL
        // ending in /demo is what LinkActivity receives as its "url" extra.
        serve("api/config/abc123", "{\"General\": {\"Main_Page_URL\": \"https://www.example.com/demo\"}, \"Styling\": {}}");
    }

    @After
    public void stopServer() {
        server.close();
        // the cached config outlives the test (UFile keeps its storage dir in a static): leave none
        MConfigSingletonBase.removeCachedFile(app);
    }

    /**
     * Writes json at the path name relative to the root, creating parent directories such as
     * api/config, and returns its URL. Writing the same name again overwrites it, so app.json can
     * be re-served with different General fields.
     */
    private String serve(String name, String json) throws Exception {
        Path file = folder.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return server.url(name);
    }

    /** The next activity the app started, checked to be of this type. */
    private Intent started(Class<?> type) {
        // A one-element array lets the lambda hand out the peeked intent, since captured locals
        // must be effectively final. Peeking leaves the intent queued; callers consume it with
        // getNextStartedActivity when they need the one after it.
        Intent[] next = new Intent[1];
        // Fails unless runUntil reports that an intent was started.
        assertTrue(AppRun.runUntil(() -> (next[0] = shadowOf(app).peekNextStartedActivity()) != null));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Launches with TABS completed by general and expects MainActivity, because that config has a
     * Tab_Menu. This assertion holds even while an override is stored, so the launcher's explicit
     * URL extra is what gets used here.
     */
    private MainActivity startMain(String general) throws Exception {
        AppRun.launch(serve("app.json", String.format(TABS, general)));
        started(MainActivity.class);
        return AppRun.<MainActivity>follow().get();
    }

    /** The launcher restarted; the next start of the app (a new process: no launcher extra) shows the demo config. */
    private void assertRestartedIntoDemo(MainActivity main) {
        // The restart intent for the launcher is consumed first. Then launch(null) passes no
        // config URL, so only the stored override can lead to the demo page.
        assertTrue(main.isFinishing());
        shadowOf(app).getNextStartedActivity();
        AppRun.launch(null);
        assertEquals("https://www.example.com/demo", started(LinkActivity.class).getStringExtra("url"));
    }

    @Test
    public void selectedConfigurationIsStoredAndRestartsTheLauncherUntilResetFromSettings() throws Exception {
        // a build whose bundled assets/appConfig.json has Multi_Configuration_URL: an asset path laid over the build's
        File apk = folder.newFile("bundle.apk");
        // Builds a zip holding a single asset entry; added as an asset path below, it supplies
        // assets/appConfig.json.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/appConfig.json"));
            zip.write(("{\"General\": {\"Main_Page_URL\": \"https://www.example.com/\","
                    + " \"Multi_Configuration_URL\": \"https://www.example.com/configurations\"}}").getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager.addAssetPath is invoked by reflection on the app's own AssetManager, so
        // asset reads through app.getAssets() see the zip's entry.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());

        // With Multi_Configuration_URL present in the assets, the launcher shows its selection
        // screen instead of starting a tab activity.
        LauncherActivity launcher = AppRun.launch(serve("app.json", String.format(TABS, ""))).get();
        View screen = launcher.findViewById(R.id.f_configuration_selection_screen_container);
        assertTrue(AppRun.runUntil(() -> screen.getVisibility() == View.VISIBLE));
        WebView page = screen.findViewById(R.id.webview);
        // The selection page URL comes from the asset's Multi_Configuration_URL, not from the
        // served app.json.
        assertEquals("https://www.example.com/configurations", shadowOf(page).getLastLoadedUrl());

        // the page's button: selectConfigurationButton.performClick(id)
        Object button = shadowOf(page).getJavascriptInterface("selectConfigurationButton");
        // Looking the method up on the runtime class and calling setAccessible lets the call
        // succeed even if that class is not public.
        Method performClick = button.getClass().getMethod("performClick", String.class);
        performClick.setAccessible(true);
        performClick.invoke(button, "abc123");
        // Runs the work the click posted to the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.getVisibility());
        // The chosen id becomes api/config/abc123 on this same server with the query
        // key=YOUR_API_KEY. The shake dialog stores YOUR_CONFIG_KEY instead.
        assertEquals(server.url("api/config/abc123?key=YOUR_API_KEY"), UPersistent.getString(app, "overridden_remote_url", null));
        started(LauncherActivity.class);
        shadowOf(app).getNextStartedActivity();
        // the next start of the app (a new process: no launcher extra) opens the chosen configuration
        AppRun.launch(null);
        assertEquals("https://www.example.com/demo", started(LinkActivity.class).getStringExtra("url"));
        shadowOf(app).getNextStartedActivity();
        MainActivity main = startMain("");

        // settings: the reset entry clears the choice and restarts the launcher, which asks again
        main.getHTabs().mTabs[1].tab_item.performClick();
        compose.waitForIdle();
        // The three false arguments are substring, ignoreCase and useUnmergedTree, so the match is
        // exact, case-sensitive and made on the merged tree.
        ActionsKt.performClick(FindersKt.onNodeWithText(compose, "Change configuration", false, false, false));
        assertNull(UPersistent.getString(app, "overridden_remote_url", null));
        assertTrue(main.isFinishing());
        started(LauncherActivity.class);
        // The assets still name a Multi_Configuration_URL and the override is gone, so the
        // restarted launcher shows the selection screen again.
        View asked = AppRun.<LauncherActivity>follow().get().findViewById(R.id.f_configuration_selection_screen_container);
        assertTrue(AppRun.runUntil(() -> asked.getVisibility() == View.VISIBLE));
    }

    /** The demo dialog with this text entered and its button pressed; then a shake, which shows it again. */
    private void enter(String text, String toast) {
        // Takes the newest dialog, which is the demo prompt shown at start or by the previous
        // call's shake.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.demo_config_input_edittext)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A jump from 0 to 30 on z between two consecutive readings is the shake that brings the
        // dialog back for the next call.
        for (float z : new float[]{0, 30}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, z}).build());
        }
    }

    @Test
    public void shakeDialogChecksTheIdThenDownloadsAppliesAndRestarts() throws Exception {
        // Registers an accelerometer so that getDefaultSensor finds one for the shake detector to
        // listen to.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = startMain(", \"Demo_Prompt\": true");
        // shown at once the first time
        enter("", main.getString(R.string.demo_popup_error_config_empty));
        enter("ab-12", main.getString(R.string.demo_popup_error_config_invalid));
        enter("zzz999", main.getString(R.string.demo_popup_error_downloading_config));
        enter("abc123", main.getString(R.string.demo_popup_successfully_applied_new_config));
        Intent restart = started(LauncherActivity.class);
        // Masking with FLAG_ACTIVITY_CLEAR_TASK checks that this one flag is set while allowing
        // others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(server.url("api/config/abc123?key=YOUR_CONFIG_KEY"), UPersistent.getString(app, "overridden_remote_url", null));
        assertRestartedIntoDemo(main);
    }

    /** J4: one shake, which the accelerometer reports over several readings, shows the dialog once. */
    @Test
    public void oneShakeIsDetectedOnce() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A one-element array so the lambda can increment the count.
        int[] shakes = {0};
        ShakerListener counter = () -> shakes[0]++;
        ShakeDetector.INSTANCE.startListening();
        // Forty resting readings, with gravity on z, are fed before the counter is attached, so
        // nothing from this phase can be counted.
        for (int i = 0; i < 40; i++) { // the device at rest
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.8f}).build());
        }
        // A real-time pause that separates the resting readings from the shake, whose readings
        // below are also spaced by real sleeps.
        Thread.sleep(1000);
        ShakeDetector.INSTANCE.addCallback(counter);
        // The readings 40, 0 and 40 make two large swings, yet the test expects them to count as a
        // single shake.
        for (float z : new float[]{40, 0, 40}) { // then shaken: readings 200 ms apart, the normal sensor rate
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, z}).build());
            Thread.sleep(200);
        }
        // ShakeDetector.INSTANCE is shared across tests, so the counter is detached and listening
        // stopped before the count is checked.
        ShakeDetector.INSTANCE.removeCallbackAndStopListening(counter);
        assertEquals(1, shakes[0]);
    }

    @Test
    public void jsLoadConfigStoresTheIdAndRestarts() throws Exception {
        MainActivity main = startMain("");
        // The first tab's web view carries the "nativeFunctions" bridge through which the page can
        // ask for a configuration by id.
        WebView home = main.getTab(0).getView().findViewById(R.id.webview);
        ((NativeFunctionsJsBridge) shadowOf(home).getJavascriptInterface("nativeFunctions")).loadConfig("abc123");
        started(LauncherActivity.class);
        assertRestartedIntoDemo(main);
    }
}
