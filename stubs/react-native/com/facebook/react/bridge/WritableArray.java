// Stand-in for React Native's Java bridge: a JS array built in Java, keeping what is pushed to it.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    public void pushDouble(double value) {
        mValues.add(value);
    }

    public void pushMap(WritableMap value) {
        mValues.add(value);
    }

    public int size() {
        return mValues.size();
    }

    public double getDouble(int index) {
        return (Double) mValues.get(index);
    }

    public WritableMap getMap(int index) {
        return (WritableMap) mValues.get(index);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
