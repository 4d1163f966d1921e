/*
 * Returns a transition duration only when the key changes outside an active transition: 0 before
 * initialization, 1000 ms for the first key (blocking changes meanwhile), otherwise 850 ms.
 */
package ai.mitarex.app.core

class CarCameraUpdates {
  private var key = ""
  private var transitionUntil = 0L
  fun invalidate() { key = "" }
  fun reset() { key = ""; transitionUntil = 0L }
  fun next(nextKey: String, now: Long, initialized: Boolean): Long? {
    if (nextKey == key || now < transitionUntil) return null
    val initial = key.isEmpty()
    key = nextKey
    val duration = if (!initialized) 0L else if (initial) 1_000L else 850L
    if (initial) transitionUntil = now + duration
    return duration
  }
}
