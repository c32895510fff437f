// Stand-in for React Native's StateWrapper: the state that the host hands to a view manager with each update.
package com.facebook.react.uimanager

/**
 * Has no members; React Native's StateWrapper reads and updates state.
 */
interface StateWrapper
