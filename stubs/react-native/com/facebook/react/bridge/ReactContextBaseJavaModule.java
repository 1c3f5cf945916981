// Stand-in for React Native's Java bridge: the base of a native module made with its context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Context is discarded.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
