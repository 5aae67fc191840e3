/*
 * Keeps one shared slot for an optional ViewAndStreaming in a BehaviorSubject, reached through
 * shared. Passing null clears the slot, and getViewAndStreaming returns the latest value, or null
 * when nothing is set.
 */
package com.reactlibrary

import com.galvovia.utils.OptionalWrapper
import com.galvovia.utils.wrapOptional

import io.reactivex.subjects.BehaviorSubject

class ViewAndStreamingManager private constructor() {
  private val _viewAndStreaming: BehaviorSubject<OptionalWrapper<ViewAndStreaming>> =
    BehaviorSubject.createDefault(wrapOptional(null as ViewAndStreaming?))

  fun setViewAndStreaming(viewAndStreaming: ViewAndStreaming?) {
    _viewAndStreaming.onNext(wrapOptional(viewAndStreaming))
  }

  fun getViewAndStreaming() = _viewAndStreaming.value?.value
  fun removeViewAndStreaming() {
    setViewAndStreaming(null)
  }


  companion object {
    val shared: ViewAndStreamingManager = ViewAndStreamingManager()
  }
}
