// Stand-in for React Native's NativeModule: a module JavaScript reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    /** Called by the context once the module is registered (the bridge has started). */
    void initialize();

    /** Called by the context when it is destroyed (the bridge ends). */
    void onCatalystInstanceDestroy();
}
