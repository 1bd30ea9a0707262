/*
 * Loads the app's AppConfig from one of three sources and publishes it through
 * AppConfig.setInstance and an IConfigSingletonSetupListener: a cached copy of a downloaded config
 * in app storage, a download from a remote URL, or the bundled appConfig.json asset.
 * setupConfigSingleton makes the choice on a thread-pool AsyncTask. With a usable cache and no
 * forced refresh, it publishes the cache and then refreshes it from the network in the background;
 * otherwise it starts the download and may also load the assets. A download that has general and
 * styling sections overwrites the cache, and the assets path with a listener stores the remote
 * URL, contact email and flags that later runs read back from UPersistent. Success and
 * asset-failure callbacks are posted to the UI thread through the context, while other failure
 * callbacks run on the background thread, so setListener belongs before setup.
 */
package com.landaria.config.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.MalformedJsonException;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.landaria.config.entities.AppConfig;
import com.landaria.configuration_selection_screen.MConfigurationSelectionScreen;
import com.landaria.global.App;
import com.landaria.helpers.HAnalytics;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.ws.WsBuilder;
import com.landaria.ws.interfaces.ResponseListener;
import com.landaria.ws.utils.UFile;
import com.landaria.ws.utils.UGson;
import com.landaria.ws.utils.UPersistent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public abstract class MConfigSingletonBase {

    private static final String TAG = UString.makeTag(MConfigSingletonBase.class);

    public static String isConfigSucceed = "succeed_config";

    // Shared Preferences
    private final boolean USE_LOCAL_JSON_FILE = true;
    /**
     * Keys for values kept through UPersistent; several are written from a downloaded or bundled
     * config and read on a later launch.
     */
    private final String SHARED_PREF_REMOTE_URL_STRING = "remote_url";
    private final String SHARED_PREF_DEVELOPMENT_ALWAYS_DOWNLOAD_NEW_CONFIG_BOOL =
            "dev_always_download_new_config";
    /**
     * When a value is stored under this key, getAssetsFile uses it instead of the bundled
     * remoteConfigURL.
     */
    public static final String SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING = "overridden_remote_url";
    /**
     * Set to true after the first successful cache write and never cleared in this class.
     */
    public static final String SHARED_PREF_LOADED_REMOTE_AT_LEAST_ONCE = "loaded_remote_at_least_once";
    /**
     * The same name serves for the bundled asset and for the cached file in app storage.
     */
    private static final String CACHED_REMOTE_FILE_NAME_AND_EXTENSION = "appConfig.json";
    /**
     * While this flag is stored, setup skips the cached file and goes to the network; each
     * successful cache write removes it.
     */
    private static final String BYPASS_CACHED_REMOTE_FILE_BOOL = "bupass_cached_remote_file_bool";
    private static final String SHARED_PREF_POWERED_BY_MOBILOUD = "powered_by_mobiloud";
    private static final String SHARED_PREF_CONTACT_EMAIL_STRING = "contact_email";
    /**
     * Written during assets setup and read back by shouldWaitForContent.
     */
    private static final String SHARED_PREF_WAIT_FOR_CONTENT = "should_wait_for_content";

    /**
     * The paths that post to the UI thread cast this to AppCompatActivity, so it must be one
     * there.
     */
    protected Context mCtx;

    /**
     * Volatile because the setup methods assign it on the caller's thread and doInBackground reads
     * it on a pool thread.
     */
    private volatile AsyncTask<Void, Void, Void> mMainLogicAsyncTask;
    private volatile AsyncTask<Void, Void, Void> mRemoteFileAsyncTask;
    /**
     * release sets this to null at any time, so every use checks it first.
     */
    private IConfigSingletonSetupListener mCallback;

    /**
     * When true, setup ignores the cache and a finished download is published directly instead of
     * only being cached.
     */
    private boolean mWaitForRemoteToLoad = false;
    /**
     * A snapshot of the persisted bypass flag, taken on the caller's thread when setup starts.
     */
    private boolean mBypassCachedRemoteFile = false;

    public MConfigSingletonBase(Context ctx) {
        mCtx = ctx;
    }

    /**
     * File.length() returns 0 for a file that does not exist, so a missing, empty or unreachable
     * cache all count as empty.
     */
    public static boolean isEmpty() {
        File f = getCachedFilePath(App.get());
        return f == null || f.length() == 0;
    }

    /**
     * Reads the bundled asset rather than the cached copy; I/O and parse errors propagate to the
     * caller.
     */
    public static AppConfig getLocalConfig(Context context) throws Exception {
        InputStream inputStream = context.getAssets().open(CACHED_REMOTE_FILE_NAME_AND_EXTENSION);
        return UGson.fromJson(inputStream, AppConfig.class);
    }

    /**
     * Write/override the cached data file
     */
    protected synchronized static void cacheRemoteFileData(final Context ctx,
            final AppConfig appConfig) {
        // Synchronized on the class, so writers from different instances never interleave their
        // writes to the one cache file.
        try {
            String json = UGson.objectToJson(appConfig);
            // An empty serialization leaves the existing cache, the bypass flag and the
            // loaded-once flag unchanged.
            if (!UString.stringsExist(json)) return;

            File fileForCaching = getCachedFilePath(ctx);
            UFile.writeToFile(new FileOutputStream(fileForCaching), json);
            // A fresh cache makes the next setup trust the cached file again.
            bypassCachedRemoteFile(ctx, false);
            UPersistent.setBoolean(ctx, true, SHARED_PREF_LOADED_REMOTE_AT_LEAST_ONCE);
            Log.d("MConfigSingleton", "AppConfig - Successfully cached the remote data");
        } catch (IOException exception) {
            Log.e(TAG, "Failed to cache the remote data to local storage (2) :: " + exception
                    .getMessage());
            UDebug.printExceptionStackTrace(exception);
        } catch (Exception exception) {
            exception.printStackTrace();
            UDebug.printExceptionStackTrace(exception);
        }
    }

    /**
     * Builds the path under UFile.getStorage without checking that the file exists; the result is
     * null only when ctx is null.
     */
    private static File getCachedFilePath(final Context ctx) {
        if (ctx == null) return null;

        String pathToCachedFile = UFile.getStorage(ctx)
                + File.separator + CACHED_REMOTE_FILE_NAME_AND_EXTENSION;
        return new File(pathToCachedFile);
    }

    public static void removeCachedFile(final Context ctx) {
        if (ctx == null) return;
        File cachedFilePath = getCachedFilePath(ctx);
        if (cachedFilePath != null) {
            UFile.deleteFile(cachedFilePath);
        }
    }

    /**
     * false removes the key instead of storing false, so later reads fall back to their default of
     * false.
     */
    public static void bypassCachedRemoteFile(final Context ctx, final boolean value) {
        System.out.println(
                "MConfigSingleton.bypassCachedRemoteFile :: ctx = [" + ctx + "]" + "value = [" +
                        value + "]");
        if (ctx == null) return;
        if (value) {
            UPersistent.setBoolean(ctx, true, BYPASS_CACHED_REMOTE_FILE_BOOL);
        } else {
            UPersistent.removeKeyValuePair(ctx, BYPASS_CACHED_REMOTE_FILE_BOOL);
        }
    }

    /**
     * Returns "" when ctx is null or nothing has been stored yet.
     */
    public String getRemoteUrlFromPersist(Context ctx) {
        String remoteFileURL = "";
        if (ctx != null) {
            remoteFileURL = UPersistent.getString(ctx, SHARED_PREF_REMOTE_URL_STRING, "");
        }
        return remoteFileURL;
    }

    /**
     * bypassLocalConfigValue is returned when ctx is null and is passed as the default when the
     * key is missing; the key is set from a downloaded general.bypassLocalConfigs.
     */
    public boolean getBypassLocalConfigValueFromPersist(Context ctx,
            Boolean bypassLocalConfigValue) {
        return ctx != null ? UPersistent.getBoolean(ctx,
                SHARED_PREF_DEVELOPMENT_ALWAYS_DOWNLOAD_NEW_CONFIG_BOOL,
                bypassLocalConfigValue) : bypassLocalConfigValue;
    }

    public boolean haveLoadedRemoteAtLeastOnce(Context ctx) {
        return ctx != null ? UPersistent.getBoolean(ctx,
                SHARED_PREF_LOADED_REMOTE_AT_LEAST_ONCE,
                false) : false;
    }

    public static boolean isPoweredByMobiloudFromPersist(Context ctx) {
        return ctx != null ? UPersistent.getBoolean(ctx, SHARED_PREF_POWERED_BY_MOBILOUD, false)
                : false;
    }

    /**
     * Falls back to a fixed built-in string when ctx is null or no email has been stored.
     */
    public static String getContactEmail(Context ctx) {
        return ctx != null ? UPersistent.getString(ctx, SHARED_PREF_CONTACT_EMAIL_STRING,
                "support@app-support.example") : "support@app-support.example";
    }

    public static boolean shouldWaitForContent(Context ctx) {
        return ctx != null && UPersistent.getBoolean(ctx, SHARED_PREF_WAIT_FOR_CONTENT, false);
    }

    public void setListener(IConfigSingletonSetupListener callback) {
        mCallback = callback;
    }

    /**
     * The callback is cleared first, so runnables already queued on the UI thread find it null and
     * stay silent. A download that getRemoteFile has already started keeps running and can still
     * rewrite the cache.
     */
    public void release() {
        mCallback = null;
        if (mMainLogicAsyncTask != null) {
            mMainLogicAsyncTask.cancel(true);
        }
    }

    public void setupConfigSingleton(final boolean waitForRemoteToLoad) {

        mWaitForRemoteToLoad = waitForRemoteToLoad;

        if (mCtx != null) {
            // Read here, before the task starts, so one whole setup run sees a single value.
            mBypassCachedRemoteFile = UPersistent.getBoolean(mCtx, BYPASS_CACHED_REMOTE_FILE_BOOL,
                    false);
            UDebug.log("MConfigSingleton.setupConfigSingleton :: Bypass remote cached file =[" +
                    mBypassCachedRemoteFile + "]");
        }

        mMainLogicAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 1");
                try {
                    HAnalytics.instance()
                            .safeLog("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The task reads its own cancelled state through the field, so a release() before
                // this point stops all loading; past this check cancellation is not looked at
                // again.
                if (mMainLogicAsyncTask != null) {
                    UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 4");
                    try {
                        HAnalytics.instance()
                                .safeLog("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 4");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!mMainLogicAsyncTask.isCancelled()) {
                        UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 5");
                        try {
                            HAnalytics.instance()
                                    .safeLog(
                                            "MConfigSingleton.setupConfigSingleton :: ASYNC TASK " +
                                                    "5");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File fileForCaching = getCachedFilePath(mCtx);
                        // Example: bypass false, wait false and the cache exists, so the cache is
                        // published and a refresh download follows. That download only rewrites
                        // the cache, because mWaitForRemoteToLoad is false in onSuccess.
                        if (!mBypassCachedRemoteFile && !mWaitForRemoteToLoad &&
                                fileForCaching != null && fileForCaching.exists()) {
                            UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 6");
                            try {
                                HAnalytics.instance().safeLog(
                                        "MConfigSingleton.setupConfigSingleton :: ASYNC TASK 6");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // On a parse failure getCachedRemoteFile deletes the cache, reports an
                            // error and starts the download itself, so the refresh runs here only
                            // on success.
                            boolean success = getCachedRemoteFile(fileForCaching, null);
                            App.timings.addSplit("get cached config (not blocking) ");
                            if (success) {
                                getRemoteFile();
                            }
                        } else {
                            UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 7");
                            try {
                                HAnalytics.instance()
                                        .safeLog("MConfigSingleton.setupConfigSingleton :: ASYNC " +
                                                "TASK 7");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Example: wait true with a stored URL starts only the download, and
                            // its onSuccess publishes. Wait true with no stored URL also loads the
                            // assets, because this check reads the stored URL and not
                            // LauncherActivity.remoteUrlOverride.
                            getRemoteFile();
                            if (!mWaitForRemoteToLoad ||
                                    !UString.stringExists(
                                            UPersistent.getString(mCtx, SHARED_PREF_REMOTE_URL_STRING, ""))) {
                                UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 8");
                                try {
                                    HAnalytics.instance().safeLog(
                                            "MConfigSingleton.setupConfigSingleton :: ASYNC TASK " +
                                                    "8");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // With null arguments this ends in getAssetsFile(null, null),
                                // which publishes the bundled config when its mainPageURL is
                                // non-empty.
                                getHardcodedData(null);
                            }
                        }
                    }
                } else {
                    // This branch only records diagnostics: no config is loaded and no listener
                    // call is made.
                    UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 2");
                    UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 2 :: mCtx=" +
                            mCtx);
                    UDebug.log(
                            "MConfigSingleton.setupConfigSingleton :: ASYNC TASK 2 :: mCallback=" +
                                    mCallback);
                    try {
                        HAnalytics.instance()
                                .safeLog("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 2");
                        HAnalytics.instance()
                                .safeLog(
                                        "MConfigSingleton.setupConfigSingleton :: ASYNC TASK 2 " +
                                                ":: mCtx=" + mCtx);
                        HAnalytics.instance()
                                .safeLog(
                                        "MConfigSingleton.setupConfigSingleton :: ASYNC TASK 2 " +
                                                ":: mCallback=" + mCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        UDebug.generateException(
                                "NOT AN EXCEPTION - USED FOR TESTING PURPOSES " + "context exists=["
                                        + (mCtx == null) + "]");
                    } catch (MalformedJsonException e) {
                        Log.e(TAG, e.getMessage());
                        HAnalytics.instance().safeLogException(e);
                    }
                    UDebug.log("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 3");
                    try {
                        HAnalytics.instance()
                                .safeLog("MConfigSingleton.setupConfigSingleton :: ASYNC TASK 3");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        };
        mMainLogicAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the listener mode of the assets loader in the background. It replaces
     * mMainLogicAsyncTask, so release() then cancels this task.
     */
    public void getAssetsFile(IConfigSingletonSetupListener listener) {
        mMainLogicAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                getAssetsFile(null, listener);
                return null;
            }
        };
        mMainLogicAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts downloading the remote configuration file on a background task, if a remote URL is known.
     */
    private void getRemoteFile() {
        // LauncherActivity.remoteUrlOverride takes precedence over the stored URL; with neither,
        // nothing is started and no callback fires.
        if (mCtx == null) return;

        String remoteFileURL = LauncherActivity.remoteUrlOverride;
        if (!UString.stringExists(remoteFileURL)) {
            remoteFileURL = UPersistent.getString(mCtx, SHARED_PREF_REMOTE_URL_STRING, "");
        }

        final String finalRemoteFileUrl = remoteFileURL;

        // The download task is created and started from the activity's UI thread.
        if (UString.stringExists(remoteFileURL)) {
            ((AppCompatActivity) mCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each call overwrites this field, so only the most recent download task stays
                    // referenced.
                    mRemoteFileAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            getRemoteFileAsync(finalRemoteFileUrl);
                            return null;
                        }
                    };
                    mRemoteFileAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    private void getRemoteFileAsync(String remoteFileUrl) {
        if (mCtx == null) return;
        WsBuilder.build(mCtx).getRemoteConfigFile(
                new ResponseListener<AppConfig>() {
                    @Override
                    public void onSuccess(AppConfig appConfig) {
                        Log.d(TAG, "AppConfig - Finished downloading REMOTE FILE");

                        // SAVE CACHE ONLY IF FILE IS MINIMALLY VALID
                        if (appConfig.general != null && appConfig.styling != null) {
                            cacheRemoteFileData(mCtx, appConfig);
                        }

                        //Store in SharedPreferences that in next launch of the app it will be
                        // better to always download new config
                        if (appConfig.general == null
                                || appConfig.general.bypassLocalConfigs == null) {
                            UPersistent.removeKeyValuePair(mCtx,
                                    SHARED_PREF_DEVELOPMENT_ALWAYS_DOWNLOAD_NEW_CONFIG_BOOL);
                        } else {
                            UPersistent.setBoolean(mCtx, appConfig.general.bypassLocalConfigs,
                                    SHARED_PREF_DEVELOPMENT_ALWAYS_DOWNLOAD_NEW_CONFIG_BOOL);
                        }

                        // Without waiting, a config was already published from the cache or the
                        // assets, and this download only refreshes the cache for the next launch.
                        if (mWaitForRemoteToLoad) {
                            App.timings.addSplit("get remote config and cache it ");
                            onJsonParsedSuccessfully(appConfig);
                        }
                    }

                    @Override
                    public void onFail(VolleyError error) {
                        Log.e(TAG,
                                "OUPS :: error while obtaining remote url :: " + error.getMessage
                                        ());

                        File fileForCaching = getCachedFilePath(mCtx);

                        if (fileForCaching != null && fileForCaching.exists()) {
                            // On the non-waiting path the cache was already published, so the
                            // listener may get a second success here.
                            getCachedRemoteFile(fileForCaching, null);
                        } else {
                            if (mCallback != null) {
                                mCallback.onConfigSingletonSetupFailed(ConfigErrorType.SERVER_UNAVAILABLE);
                            }
						}
					}
				}, remoteFileUrl);
    }

    /**
     * The appConfig argument is only passed to the failure handler. Any exception, from reading or
     * from parsing, returns false after that handler has run.
     */
    private boolean getCachedRemoteFile(File fileForCaching, AppConfig appConfig) {

        try {
            onJsonParsedSuccessfully(UGson.fromJson(fileForCaching, AppConfig.class));
            Log.d(TAG, "AppConfig loaded from CACHED REMOTE FILE");
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            UDebug.printExceptionStackTrace(exception);
            onGetFromCachedPathFailed(appConfig);
            return false;
        }
    }

    /**
     * With a callback, it stores settings from the bundled config and reports to that callback
     * without publishing the config. Without a callback, it publishes the bundled config or
     * reports failure through mCallback.
     */
    private void getAssetsFile(AppConfig appConfig, IConfigSingletonSetupListener callback) {
        if (mCtx == null) return;

        // Every caller shown here passes null, so the bundled asset is always read in practice.
        if (appConfig != null) {
            onJsonParsedSuccessfully(appConfig);
            return;
        }

        try {
            AppConfig localConfig = getLocalConfig(mCtx);
            if (localConfig == null) {
                if (callback != null) {
                    HAnalytics.instance().safeLogException(new Exception("getAssetsFile()"));
                    callback.onConfigSingletonSetupFailed(
                            ConfigErrorType.LOCAL_CONFIG_LOADING_ERROR);
                } else {
                    onGetFromAssetsFileFailed(appConfig);
                }
                return;
            }

            if (callback != null) {
                String configurationSelectionUrl = localConfig.general.configurationSelectionURL;
                // Multi-configuration applies only when a selection URL is present and the
                // selection modal is enabled; the settings below are then left untouched.
                boolean isMultiConfig =
                        (UString.stringExists(configurationSelectionUrl))
                                && MConfigurationSelectionScreen.instance().isModalEnabled(mCtx);

                if (isMultiConfig) {
                    callback.onMultiConfiguration(configurationSelectionUrl);
                } else {
                    // A stored override wins; otherwise the bundled remoteConfigURL or "" is
                    // stored, and setup and getRemoteFile read that key later.
                    String configUrl = UPersistent.getString(mCtx, SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);
                    if(configUrl == null) {
                        configUrl = localConfig.general.remoteConfigURL == null ? "" : localConfig.general.remoteConfigURL;
                    }
                    UPersistent.setString(mCtx, configUrl, SHARED_PREF_REMOTE_URL_STRING);
                    UPersistent.setString(mCtx, localConfig.general.contactEmail != null ? localConfig.general.contactEmail : "", SHARED_PREF_CONTACT_EMAIL_STRING);
                    UPersistent.setBoolean(mCtx, localConfig.general.poweredByMobiLoud != null ? localConfig.general.poweredByMobiLoud : false, SHARED_PREF_POWERED_BY_MOBILOUD);

                    // The wait-for-content flag comes from the currently published
                    // AppConfig.instance(), not from the bundled localConfig read above.
                    AppConfig appcfg = AppConfig.instance();
                    UPersistent.setBoolean(
                            mCtx,
                            appcfg.navigation != null
                                    && appcfg.navigation.waitForContentToBeLoaded != null
                                    && appcfg.navigation.waitForContentToBeLoaded,
                            SHARED_PREF_WAIT_FOR_CONTENT);
                    // Called directly on the background thread, and without AppConfig.setInstance.
                    callback.onConfigSingletonSetupSuccess();
                }
            } else if (!localConfig.general.mainPageURL.isEmpty()) {
                onJsonParsedSuccessfully(localConfig);
                Log.d(TAG, "AppConfig loaded from ASSETS FILE");
            } else {
                // A config without a main page can't be shown: the failure is reported.
                onGetFromAssetsFileFailed(appConfig);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            UDebug.printExceptionStackTrace(exception);
            if (callback != null) {
                HAnalytics.instance().safeLogException(exception);
                callback.onConfigSingletonSetupFailed(ConfigErrorType.LOCAL_CONFIG_LOADING_ERROR);
            } else {
                onGetFromAssetsFileFailed(appConfig);
            }
        }
    }

    @Deprecated
    private void getResourcesData(AppConfig appConfig) {
        if (mCtx == null) return;

        if (appConfig != null) {
            onJsonParsedSuccessfully(appConfig);
        } else {
            appConfig = new AppConfig();
            appConfig.validateFields();
            onJsonParsedSuccessfully(appConfig);
            Log.d(TAG, "AppConfig loaded from RESOURCES");
        }
    }

    /**
     * Delegates to the assets loader without a callback, so the bundled config is published
     * instead of only being recorded.
     */
    private void getHardcodedData(AppConfig appConfig) {
        getAssetsFile(appConfig, null);
    }

    @Deprecated
    private void onGetFromRemoteUrlFailed(AppConfig appConfig) {
        if (appConfig != null) {
            getHardcodedData(appConfig);
        } else {
            File fileForCaching = getCachedFilePath(mCtx);

            if (fileForCaching != null && fileForCaching.exists()) {
                getCachedRemoteFile(fileForCaching, appConfig);
            } else {
                if (mCallback != null) {
                    mCallback.onConfigSingletonSetupFailed(ConfigErrorType.UNDEFINED);
                }
            }
        }
    }

    private void onGetFromCachedPathFailed(AppConfig appConfig) {
        // Deleting the bad file first keeps the retry below from parsing it again. The listener
        // gets this failure before the retried download can succeed.
        removeCachedFile(mCtx);

        if (mCallback != null) {
            mCallback.onConfigSingletonSetupFailed(ConfigErrorType.CACHED_CONFIG_LOADING_ERROR);
        }
        getRemoteFile();
    }

    /**
     * The failure goes to the listener on the UI thread, and analytics are logged only when a
     * listener is set.
     */
    private void onGetFromAssetsFileFailed(AppConfig appConfig) {
        if (mCtx != null) {
            ((AppCompatActivity) mCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        HAnalytics.instance()
                                .safeLogException(new Exception("onGetFromAssetsFileFailed()"));
                        mCallback.onConfigSingletonSetupFailed(
                                ConfigErrorType.LOCAL_CONFIG_LOADING_ERROR);
                    }
                }
            });
        }
    }

    private void onJsonParsedSuccessfully(AppConfig appConfig) {
        // The global instance is set at once on the calling thread; the listener hears of it later
        // on the UI thread, or never when mCtx is null.
        AppConfig.setInstance(appConfig);

        if (mCtx != null) {
            ((AppCompatActivity) mCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onConfigSingletonSetupSuccess();
                    }
                }
            });
        }
    }

    /**
     * Each constant carries one or more exception classes: the first is used to create an
     * exception, and all of them are used for reverse lookup.
     */
    public enum ConfigErrorType {
        WRONG_APP_KEY(IllegalArgumentException.class, RuntimeException.class,
                JSONException.class), CONFIG_PARSING_ERROR(JsonSyntaxException.class),
        LOCAL_CONFIG_LOADING_ERROR(RuntimeException.class),
        CACHED_CONFIG_LOADING_ERROR(RuntimeException.class),
        NO_INTERNET_CONNECTION(UnknownHostException.class), SERVER_UNAVAILABLE(
        RuntimeException.class), UNDEFINED(VolleyError.class);


        private Class<? extends Throwable>[] associatedExceptionClass;

        /**
         * Rejects an empty list, so createAssociatedException can always read index 0.
         */
        ConfigErrorType(Class<? extends Throwable>... associatedExceptionClass) {

            if (associatedExceptionClass.length == 0) {
                throw new IllegalArgumentException("Must not be empty");
            }
            this.associatedExceptionClass = associatedExceptionClass;
        }

        /**
         * Uses exact class equality, and the first constant in declaration order wins.
         * RuntimeException.class therefore maps to WRONG_APP_KEY, and a subclass that is not
         * listed maps to UNDEFINED.
         */
        public static ConfigErrorType getAssociatedConfigErrorType(Class<?
                extends Throwable> throwable) {
            for (ConfigErrorType type : values()) {
                if (Arrays.asList(type.getAssociatedExceptionClasses()).contains(throwable)) {
                    return type;
                }
            }
            return UNDEFINED;
        }

        /**
         * Every type except LOCAL_CONFIG_LOADING_ERROR and NO_INTERNET_CONNECTION is severe: five
         * of the seven.
         */
        public boolean isSevere() {
            return getSevereExceptions().contains(this);
        }

        /**
         * Returns the array the constant holds, not a copy.
         */
        public Class<? extends Throwable>[] getAssociatedExceptionClasses() {
            return associatedExceptionClass;
        }

        /**
         * Calls the public (String) constructor of the first class; for example, WRONG_APP_KEY
         * yields an IllegalArgumentException. It returns null when that constructor is missing,
         * inaccessible or throws.
         */
        public Throwable createAssociatedException(String message) {
            Constructor<? extends Throwable> constructor;
            try {
                constructor = associatedExceptionClass[0].getConstructor(String.class);
                return constructor.newInstance(message);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Builds a new list on every call from values() minus the two non-severe types.
         */
        private List<ConfigErrorType> getSevereExceptions() {
            List<ConfigErrorType> types = new ArrayList<>(Arrays.asList(values()));
            types.removeAll(Arrays.asList(LOCAL_CONFIG_LOADING_ERROR, NO_INTERNET_CONNECTION));
            return types;
        }
    }

    /**
     * Receives the setup result: success, failure with its type, or the selection URL when several
     * configurations are offered.
     */
    public interface IConfigSingletonSetupListener {
        void onConfigSingletonSetupSuccess();

        void onConfigSingletonSetupFailed(ConfigErrorType errorType);

        void onMultiConfiguration(String configurationSelectionURL);
    }
}
