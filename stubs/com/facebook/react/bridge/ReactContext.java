// Stand-in for React Native's ReactContext: the Android context shared by a React Native app's
// modules and views, with its current activity, its registered native modules, and calls to
// JavaScript modules. Without a JavaScript engine here, every JavaScript module call (such as an
// event sent through the device event emitter) goes to the listener set by whoever plays the
// JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReactContext extends ContextWrapper {

    /** Receives each call made to a JavaScript module, on the calling thread. */
    public interface JavaScriptListener {
        void onCall(Class<? extends JavaScriptModule> module, String method, Object[] args);
    }

    /** What the contexts of one app share (the bridge instance in React Native). */
    static final class Instance {
        final List<NativeModule> nativeModules = new ArrayList<>();
        volatile Activity currentActivity;
        volatile JavaScriptListener javaScriptListener;
    }

    final Instance instance;

    public ReactContext(Context base) {
        this(base, new Instance());
    }

    ReactContext(Context base, Instance instance) {
        super(base);
        this.instance = instance;
    }

    public void setJavaScriptListener(JavaScriptListener listener) {
        instance.javaScriptListener = listener;
    }

    /** The host's activity came to the foreground. */
    public void onHostResume(Activity activity) {
        instance.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return instance.currentActivity;
    }

    /** Registers the modules and initializes each, as the bridge does when it starts. */
    public void registerNativeModules(Collection<? extends NativeModule> modules) {
        for (NativeModule module : modules) {
            instance.nativeModules.add(module);
            module.initialize();
        }
    }

    /** Null when no module of that class is registered. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : instance.nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
            (self, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self)
                        : jsInterface.getSimpleName();
                }
                JavaScriptListener listener = instance.javaScriptListener;
                if (listener != null) {
                    listener.onCall(jsInterface, method.getName(), args == null ? new Object[0] : Arrays.copyOf(args, args.length));
                }
                return null;
            });
        return jsInterface.cast(proxy);
    }

    /** Ends the bridge: each registered module hears onCatalystInstanceDestroy. */
    public void destroy() {
        for (NativeModule module : instance.nativeModules) {
            module.onCatalystInstanceDestroy();
        }
        instance.nativeModules.clear();
    }
}
