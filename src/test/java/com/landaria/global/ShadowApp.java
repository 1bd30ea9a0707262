package com.landaria.global;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.klaviyo.analytics.Klaviyo;
import com.landaria.helpers.HDeviceInfo;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.webview.SlideWebviewClient;
import com.landaria.webview.cookies.WebkitCookieManagerProxy;
import com.landaria.ws.utils.UFile;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The system creates the manifest's content providers, by their initOrder, before
 * Application.onCreate; Robolectric does not. This shadow (robolectric.properties) does it as the
 * system would, then runs App.onCreate itself: Firebase, Facebook and androidx.startup initialize
 * from those providers. Robolectric runs the tests in one JVM: the app's statics that would be
 * new in a new process are set back first.
 */
@Implements(App.class)
public class ShadowApp extends ShadowApplication {

    @RealObject
    private App app;

    /**
     * Replaces App.onCreate for each test's application; the real one runs at the end through the
     * reflector.
     */
    @Implementation
    public void onCreate() {
        try {
            // A new process: nothing of an earlier test's app in this JVM is left over.
            UFile.WORKING_DIR = null;
            LauncherActivity.remoteUrlOverride = null;
            // the in-memory login state
            HUser.instance().setMlPluginIdentifier(app, null);
            HUser.instance().tmpUserId = null;
            HLoginState.setLastKnownStateOfLogin(false);
            SlideWebviewClient.setLastLoginState(false);
            // a new install: the push SDK has no profile, and the pages' device info is not built yet
            Klaviyo.INSTANCE.resetProfile();
            // A null receiver sets the static field. A renamed field throws NoSuchFieldException,
            // which fails the test below.
            Field deviceInfo = HDeviceInfo.DeviceInfo.class.getDeclaredField("deviceInfo");
            deviceInfo.setAccessible(true);
            deviceInfo.set(null, null);
            Field proxy = WebkitCookieManagerProxy.class.getDeclaredField("mInstance");
            proxy.setAccessible(true);
            proxy.set(null, null);
            // the factory that builds AndroidViewModels keeps the first Application in a static
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
            factory.setAccessible(true);
            factory.set(null, null);

            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // Highest initOrder first, as the system creates them: orders 100, 0 and -5 are
            // created in that order. The sort is stable, so equal orders keep the order
            // getPackageInfo gives.
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
            for (ProviderInfo provider : providers) {
                // Each provider needs a no-argument constructor; create attaches the ProviderInfo
                // and calls the provider's onCreate.
                ContentProviderController.of(Class.forName(provider.name).asSubclass(ContentProvider.class)
                        .getDeclaredConstructor().newInstance()).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Direct calls App's own onCreate, not this shadow's again, after every provider exists.
        reflector(AppReflector.class, app).onCreate();
    }

    @ForType(App.class)
    interface AppReflector {
        @Direct
        void onCreate();
    }
}
