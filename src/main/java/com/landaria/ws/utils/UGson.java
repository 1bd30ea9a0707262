package com.landaria.ws.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.realm.RealmObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

/**
 * JSON parser
 */
public class UGson {

    private static UGson instance;

    private Gson gson = null;

    private UGson() {

        // One shared Gson built lazily; the unsynchronized null checks may build it twice at
        // first, which is harmless.
        gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                // Skips fields declared by RealmObject itself so Realm internals are neither read
                // nor written; subclass fields are kept.
                return fieldAttributes.getDeclaringClass().equals(RealmObject.class);
            }

            @Override
            public boolean shouldSkipClass(Class<?> aClass) {
                return false;
            }
        }).create();
    }

    public static <T> T fromJson(String json, Type type) {
        if (instance == null) {
            instance = new UGson();
        }

        // Type may be generic, e.g. from a TypeToken; the Class overloads below lose type
        // arguments.
        return instance.gson.fromJson(json, type);
    }

    /**
     * From an inputstream read some json and make an linked object to the specified one
     *
     * @param json to deserialize
     * @param type Linked type of the deserialized object
     * @param <T>  type of object returned
     * @return deserialized object
     * @throws Exception
     */
    public static <T> T fromJson(InputStream json, Class<T> type) throws Exception {

        if (instance == null) {
            instance = new UGson();
        }

        // Uses the platform default charset and does not close the stream; the caller owns it.
        return instance.gson.fromJson(new InputStreamReader(json), type);
    }

    /**
     * From a filepath read some json and make an linked object to the specified one
     *
     * @param json to deserialize
     * @param type Linked type of the deserialized object
     * @param <T>  type of object returned
     * @return deserialized object
     * @throws Exception
     */
    public static <T> T fromJson(File json, Class<T> type) throws Exception {

        if (instance == null) {
            instance = new UGson();
        }

        // The file is closed once read, whether or not it parses.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(json))) {
            return instance.gson.fromJson(reader, type);
        }
    }

    /**
     * From some JSON bytes read data and make an linked object to the specified one
     *
     * @param json        bytes
     * @param type        Linked type of the deserialized object
     * @param charsetName The charset name to be used(e.g. UTF-8, ASCII)
     * @param <T>         type of object returned
     * @return deserialized object
     * @throws Exception
     */
    public static <T> T fromJson(byte[] json, Class<T> type, String charsetName) throws Exception {

        if (instance == null) {
            instance = new UGson();
        }

        // An unknown charsetName throws UnsupportedEncodingException.
        return instance.gson.fromJson(new InputStreamReader(new ByteArrayInputStream(json), charsetName), type);
    }

    /**
     * From an object with a specific class type read data and make try to make a json String out of it.
     *
     * @param object that must be converted into json.
     * @param type   Linked type of the object.
     * @param <T>    type of clazz parameter
     * @return serialized json String
     * @throws Exception
     */
    public static <T> String objectToJson(Object object, Class<T> type) throws Exception {

        if (instance == null) {
            instance = new UGson();
        }

        // Serializes with the given declared type, not the runtime class of object.
        return instance.gson.toJson(object, type);
    }

    /**
     * From an object read data and make try to make a json String out of it.
     *
     * @param object that must be converted into json.
     * @param <T>    unused type parameter
     * @return serialized json String
     * @throws Exception
     */
    public static <T> String objectToJson(Object object) throws Exception {

        if (instance == null) {
            instance = new UGson();
        }

        // Uses the runtime class, so generic type arguments of collections are not preserved.
        return instance.gson.toJson(object);
    }

}
