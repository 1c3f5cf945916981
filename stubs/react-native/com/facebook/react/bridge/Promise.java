// Stand-in for React Native's Java bridge: the JS promise a @ReactMethod settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
