// Stand-in for React Native's themed context: the Context in which the host creates views.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper

/**
 * Wraps a plain Context; React Native's extends ReactContext.
 */
class ThemedReactContext(base: Context) : ContextWrapper(base)
