// Stand-in for React Native's SimpleViewManager: the host creates, updates, recycles and drops views through it.
package com.facebook.react.uimanager

import android.view.View

/**
 * React Native's createView also takes tag, props and state and applies them; this one just
 * creates the view.
 */
abstract class SimpleViewManager<T : View> {
  private var recycling = false

  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  /** What the host calls to create a view for a themed context. */
  fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)

  open fun onDropViewInstance(view: T) {}

  protected fun setupViewRecycling() {
    recycling = true
  }

  /** Returns the view to keep for reuse, or null when this manager does not recycle views. */
  open fun prepareToRecycleView(reactContext: ThemedReactContext, view: T): T? = if (recycling) view else null

  /** Returns the state to hand on to the view, none here. */
  open fun updateState(view: T, props: ReactStylesDiffMap, stateWrapper: StateWrapper): Any? = null
}
