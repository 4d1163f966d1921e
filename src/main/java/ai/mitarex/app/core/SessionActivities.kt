package ai.mitarex.app.core

/** Tracks the activities that use the phone session, one owner object per activity instance. */
class SessionActivities {
  private val started = mutableSetOf<Any>()
  private val live = mutableSetOf<Any>()

  fun start(owner: Any) {
    started += owner
    live += owner
  }

  // A stop for a configuration change (rotation) is no stop of the session.
  fun stop(owner: Any, changingConfiguration: Boolean): Boolean =
    started.remove(owner) && !changingConfiguration && started.isEmpty()

  fun destroy(owner: Any, finishing: Boolean): Boolean =
    live.remove(owner) && finishing && live.isEmpty()
}
