// Stand-in for React Native's Java bridge: makes the maps and arrays that are sent to JS.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
