// Stand-in for React Native's props map, handed to a view manager with each state update.
package com.facebook.react.uimanager

/**
 * Holds no props; React Native's wraps a ReadableMap.
 */
class ReactStylesDiffMap
