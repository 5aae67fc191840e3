// Stand-in for React Native's NativeViewHierarchyManager: handed to UI blocks; nothing here reads it.
package com.facebook.react.uimanager;

public class NativeViewHierarchyManager {
}
