package com.landaria.ws.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Saves and retrieves simple data for the application. Data that are saved here are private for the application via
 * {@link PreferenceManager#getDefaultSharedPreferences(Context)}.
 * <p>
 * It is possible to get values in both Activities-Services based on the arg. context supplied via(e.g. via an
 * Activity's .this context parameter).
 */
public class UPersistent {

    /**
     * Create or retrieve a {@link SharedPreferences} object
     *
     * @param context of the object
     * @return a {@link SharedPreferences} object
     */
    private static SharedPreferences obtainSharedPreferences(final Context context) {
        // All methods use the app's default preferences file, shared with any other code that uses
        // it.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes a key-value pair from the shared preferences.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return true if successful, else false
     */
    public static boolean removeKeyValuePair(final Context context, final String key) {
        // commit writes to disk on the calling thread and blocks it; apply would not block.
        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(context).edit();

        edits.remove(key);

        // Removing a missing key still commits and normally returns true.
        return edits.commit();
    }

    /**
     * Save a {@link String} value to the persitent memory
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param string  the String value
     * @param key     the key
     */
    public static boolean setString(final Context context, final String string, final String key) {


        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Storing null has the same effect as removing the key.
        edits.putString(key, string);
        return edits.commit();

    }

    /**
     * Save a {@link Boolean} value to the persitent memory
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param b       the Boolean value
     * @param key     the key
     */
    public static boolean setBoolean(final Context context, final boolean b, final String key) {


        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edits.putBoolean(key, b);

        return edits.commit();

    }

    /**
     * Save a {@link Integer} value to the persitent memory
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param integer the Integer value
     * @param key     the key
     */
    public static boolean setInt(final Context context, final int integer, final String key) {


        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edits.putInt(key, integer);
        return edits.commit();

    }


    /**
     * Save a {@link Long} value to the persitent memory
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param longVal the Long value
     * @param key     the key
     */
    public static boolean setLong(final Context context, final long longVal, final String key) {


        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edits.putLong(key, longVal);

        return edits.commit();

    }

    /**
     * Save a {@link Float} value to the persitent memory
     *
     * @param context  the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param flVal the Float value
     * @param key      the key
     */
    public static boolean setFloat(final Context context, final float flVal, final String key) {

        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edits.putFloat(key, flVal);
        return edits.commit();

    }

    /**
     * Get a {@link Boolean} value from the persitent memory. If the key doesn't exist then {@code false} will be returned.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return the boolean value
     */
    public static boolean getBoolean(final Context context, final String key) {

        // Reading a key stored under another type throws ClassCastException in every getter.
        return obtainSharedPreferences(context).getBoolean(key, false);

    }

    /**
     * Get a {@link Boolean} value from the persitent memory. If the key doesn't exist then {@code defaultValue} will be returned.
     *
     * @param context      the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key          the key
     * @param defaultValue the default value to be returned incase the key doesn't exist.
     * @return the boolean value
     */
    public static boolean getBoolean(final Context context, final String key, final boolean defaultValue) {

        return obtainSharedPreferences(context).getBoolean(key, defaultValue);

    }

    /**
     * Get a {@link Integer} value from the persitent memory. If the key doesn't exist then <b>-1</b> will be returned.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return the int value
     */
    public static int getInt(final Context context, final String key) {


        // -1 cannot be told apart from a stored -1; use contains or the defaultValue overload.
        return obtainSharedPreferences(context).getInt(key, -1);

    }


    /**
     * Get a {@link Integer} value from the persitent memory. If the key doesn't exist then <b>defaultValue</b> will be returned.
     *
     * @param context      the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key          the key
     * @param defaultValue the default value
     * @return the int value
     */
    public static int getInt(final Context context, final String key, final int defaultValue) {


        return obtainSharedPreferences(context).getInt(key, defaultValue);

    }

    /**
     * Get a {@link Float} value from the persitent memory. If the key doesn't exist then <b>-1</b> will be returned.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return the float value
     */
    public static float getFloat(final Context context, final String key) {


        // Same -1 ambiguity as getInt.
        return obtainSharedPreferences(context).getFloat(key, -1f);

    }

    /**
     * Get a {@link Float} value from the persitent memory. If the key doesn't exist then <b>defaultValue</b> will be returned.
     *
     * @param context      the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key          the key
     * @param defaultValue the default value
     * @return the float value
     */
    public static float getFloat(final Context context, final String key, final float defaultValue) {


        return obtainSharedPreferences(context).getFloat(key, defaultValue);

    }

    /**
     * Get a {@link Long} value from the persitent memory. If the key doesn't exist then <b>-1</b> will be returned.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return the long value
     */
    public static long getLong(final Context context, final String key) {


        // Same -1 ambiguity as getInt.
        return obtainSharedPreferences(context).getLong(key, -1L);

    }

    /**
     * Get a {@link Long} value from the persitent memory. If the key doesn't exist then <b>defaultValue</b> will be returned.
     *
     * @param context      the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key          the key
     * @param defaultValue the default value
     * @return the long value
     */
    public static long getLong(final Context context, final String key, final long defaultValue) {


        return obtainSharedPreferences(context).getLong(key, defaultValue);

    }

    /**
     * Get a {@link String} value from the persitent memory. If the key doesn't exist then the value will be <b>null</b>.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return the String value
     */
    public static String getString(final Context context, final String key) {


        // null means the key is missing or was stored as null.
        return obtainSharedPreferences(context).getString(key, null);

    }

    /**
     * Get a {@link String} value from the persitent memory. If the key doesn't exist then the defaultValue will be returned.
     *
     * @param context      the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key          the key
     * @param defaultValue the default value
     * @return the String value
     */
    public static String getString(final Context context, final String key, final String defaultValue) {


        return obtainSharedPreferences(context).getString(key, defaultValue);

    }

    /**
     * Checks if there is a value in the persitent memory for the specific key.
     *
     * @param context the context(e.g. Activity .this, Service .this, Application .this, etc)
     * @param key     the key
     * @return a boolean value, depending if there is a value in the persitent memory for the given key.
     */
    public static boolean contains(final Context context, final String key) {

        // True even when the stored value has a different type than the one the getter expects.
        return obtainSharedPreferences(context).contains(key);

    }

}
