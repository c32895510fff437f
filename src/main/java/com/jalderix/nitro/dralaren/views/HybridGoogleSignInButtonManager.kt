/*
 * Connects React Native's view manager lifecycle to a HybridGoogleSignInButton, registered under
 * the name GoogleSignInButton. Each created view carries a tagged holder that pairs the hybrid
 * object with the last StateWrapper applied to it. updateState finds that holder and wraps the
 * native props update in beforeUpdate and afterUpdate. It then stores the new state, so the next
 * update receives it as oldState. Dropping or recycling a view clears the stored state.
 */
package com.jalderix.nitro.dralaren.views

import app.res.IdRes
import com.jalderix.nitro.views.RecyclableView
import android.view.View
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.StateWrapper
import com.facebook.react.uimanager.ThemedReactContext
import com.dralaren.HybridGoogleSignInButton

class HybridGoogleSignInButtonManager : SimpleViewManager<View>() {
  init {
    // Enable view recycling only if the view type supports it
    if (RecyclableView::class.java.isAssignableFrom(HybridGoogleSignInButton::class.java)) {
      super.setupViewRecycling()
    }
  }

  private fun getHybridViewHolder(view: View): HybridViewHolder? {
    // Views not built by createViewInstance carry no holder under this key, so they yield null.
    val holder = view.getTag(IdRes.lowA)
    if (holder is HybridViewHolder) {
      return holder
    } else {
      return null
    }
  }

  private class HybridViewHolder(val hybridView: HybridGoogleSignInButton, var lastState: StateWrapper? = null)

  override fun createViewInstance(reactContext: ThemedReactContext): View {
    val hybridView = HybridGoogleSignInButton(reactContext)
    val view = hybridView.view

    view.setTag(IdRes.lowA, HybridViewHolder(hybridView))
    return view
  }

  override fun getName(): String {
    return "GoogleSignInButton"
  }

  override fun onDropViewInstance(view: View) {
    val holder = getHybridViewHolder(view)
    // A view without a holder skips both steps and goes straight to the base drop.
    holder?.lastState = null
    holder?.hybridView?.onDropView()
    super.onDropViewInstance(view)
  }

  override fun prepareToRecycleView(reactContext: ThemedReactContext, view: View): View? {
    val preparedView = super.prepareToRecycleView(reactContext, view) ?: return null
    val holder = getHybridViewHolder(preparedView) ?: return null
    // Clearing the state makes the first update after reuse see a null oldState.
    holder.lastState = null
    return preparedView
  }

  override fun updateState(view: View, props: ReactStylesDiffMap, stateWrapper: StateWrapper): Any? {
    val holder = getHybridViewHolder(view) ?: throw Error("Couldn't find view $view in local views table!")

    val hybridView = holder.hybridView
    val oldState = holder.lastState
    hybridView.beforeUpdate()

    // oldState is null on the first update, and after a drop or recycle.
    HybridGoogleSignInButtonStateUpdater.updateViewProps(hybridView, stateWrapper, oldState)

    hybridView.afterUpdate()

    holder.lastState = stateWrapper

    return super.updateState(view, props, stateWrapper)
  }
}
