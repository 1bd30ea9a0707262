package com.landaria.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system creates a service of the manifest that is bound and hands its binder to the caller;
 * Robolectric hands a null binder unless told. This shadow (robolectric.properties) creates the
 * service and hands on its binder, as the system would (Firebase Sessions binds its service).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceBinding extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // the system binds on the main thread, whichever thread asked
            new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
            // True before the bind happens; the posted bind runs when the main looper next runs
            // its tasks.
            return true;
        }
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        try {
            // Only explicit intents for this app's own package; others go straight to
            // Robolectric's default.
            if (component != null && app.getPackageName().equals(component.getPackageName())) {
                // Throws NameNotFoundException for a class the manifest does not declare, so
                // nothing is built.
                app.getPackageManager().getServiceInfo(component, 0);
                Service service = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
                // Every bind builds a new service. The binder registered here is the one
                // super.bindService hands to the connection.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // not a service of the manifest: bound as Robolectric binds it
        }
        return super.bindService(intent, connection, flags);
    }
}
