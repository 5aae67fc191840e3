// Stand-in for React Native's UIManagerModule: the native module owning the UI thread's work;
// UI blocks run in order on the main looper.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final NativeViewHierarchyManager nativeViewHierarchyManager = new NativeViewHierarchyManager();

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    public void addUIBlock(UIBlock block) {
        uiHandler.post(() -> block.execute(nativeViewHierarchyManager));
    }
}
