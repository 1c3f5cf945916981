// Stand-in for React Native's Java bridge: a JS object built in Java, keeping what is put in it.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        return (String) mValues.get(key);
    }

    /**
     * A missing key throws NullPointerException here, not NoSuchKeyException.
     */
    public int getInt(String key) {
        return (Integer) mValues.get(key);
    }

    public WritableArray getArray(String key) {
        return (WritableArray) mValues.get(key);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
