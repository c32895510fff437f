// Stand-in for React Native's package interface: the host asks each module's package for its view managers.
package com.facebook.react

import android.content.Context
import android.view.View
import com.facebook.react.uimanager.SimpleViewManager

/**
 * Lacks createNativeModules and takes any Context, unlike React Native's ReactPackage.
 */
interface ReactPackage {
  fun createViewManagers(context: Context): List<SimpleViewManager<out View>>
}
