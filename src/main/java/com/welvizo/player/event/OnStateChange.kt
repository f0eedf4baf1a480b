/*
 * A React Native UI event carrying a prebuilt map of player state for one view; coalescing is off,
 * so every state change is delivered.
 */
package com.welvizo.player.event

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

class OnStateChange(surfaceId: Int, viewId: Int, private val mEventData: WritableMap) : Event<OnStateChange>(surfaceId, viewId) {

  override fun getEventData(): WritableMap = mEventData
  override fun canCoalesce(): Boolean = false

  override fun getCoalescingKey(): Short = 0

  override fun getEventName(): String = EVENT_NAME

  companion object {
    const val EVENT_NAME = "onStateChange"
  }
}
