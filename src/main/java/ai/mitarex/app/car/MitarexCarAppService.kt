/*
 * Provides the car host validator and creates a MitarexCarSession for each session. When the host
 * reports a cluster display, the session is constructed with true, otherwise with false; the
 * overload that has no SessionInfo uses the no-argument constructor.
 */
package ai.mitarex.app.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.SessionInfo
import androidx.car.app.validation.HostValidator

/**
 * Android Auto entry point.
 *
 * Debuggable builds accept any host; other builds accept only the allowlisted hosts.
 */
class MitarexCarAppService : CarAppService() {
  /**
   * Tests the debuggable bit in the application's flags.
   */
  override fun createHostValidator(): HostValidator =
    if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
    } else {
      // The allowlist array comes from androidx.car.app.R, the car library's resources, not from
      // this app's R.
      HostValidator.Builder(this)
        .addAllowedHosts(R.array.hosts_allowlist_sample)
        .build()
    }

  override fun onCreateSession(): Session = MitarexCarSession()

  override fun onCreateSession(sessionInfo: SessionInfo): Session =
    MitarexCarSession(sessionInfo.displayType == SessionInfo.DISPLAY_TYPE_CLUSTER)
}
