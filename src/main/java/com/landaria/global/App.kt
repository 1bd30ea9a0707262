/*
 * Application subclass that, at process start, stores itself in a static field, clears
 * MainPageOpened state, then initializes Realm, OneSignal and Klaviyo before turning on
 * Crashlytics collection, marking steps on a shared TimingLogger. It also moves the cache
 * directory under UFile's storage path.
 */
package com.landaria.global

import android.app.Application
import android.util.TimingLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.landaria.helpers.HLibrariesWithPrivateData
import com.landaria.push.MainPageOpened
import com.landaria.ws.utils.UFile
import io.realm.Realm
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        timings.addSplit("firstMethod")
        instance = this
        MainPageOpened.clear(applicationContext)

        Realm.init(this)
        timings.addSplit("Realm.init()")


        HLibrariesWithPrivateData.configureOneSignal(this)
        timings.addSplit("OneSignal: initialization, disable authorize and notification tags asynchronously ")

        HLibrariesWithPrivateData.configureKlaviyo(this)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    override fun getCacheDir(): File {
        var cacheDir = File(UFile.getStorage(applicationContext).toString() + File.separator + "webviewCacheGLOBAL")
        // If the folder is missing and mkdirs fails, the platform's default cache is returned
        // instead, so a directory path comes back either way.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                cacheDir = super.getCacheDir()
            }
        }
        return cacheDir
    }

    companion object {
        /**
         * Shared with HLibrariesWithPrivateData.initLibraries, which adds further splits and dumps
         * them to the log.
         */
        @JvmField
        var timings: TimingLogger = TimingLogger("TIMING", "TIMING")
        private var instance: App? = null

        @JvmStatic
        fun get(): App? {
            return instance
        }
    }
}
