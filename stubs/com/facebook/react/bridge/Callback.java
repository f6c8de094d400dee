// Stand-in for React Native's com.facebook.react.bridge.Callback (not served here): the
// JavaScript function that a native module method answers once.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
