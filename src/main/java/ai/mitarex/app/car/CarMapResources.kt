/*
 * Sets the Mapbox access token from a string resource, doing the work only on the first successful
 * call in the process.
 */
package ai.mitarex.app.car

import ai.mitarex.app.R
import android.content.Context
import com.mapbox.common.MapboxOptions

/** Installs the Mapbox public access token once per process. */
object CarMapResources {
  private var installed = false

  /**
   * Synchronized, so concurrent callers check and set the flag as one step.
   */
  @Synchronized
  fun install(context: Context) {
    if (installed) return
    val token = context.getString(R.string.mapbox_access_token)
    // Throws before the flag is set, so a rejected token leaves installed false and a later call
    // tries again.
    require(token.startsWith("pk.")) { "Native Mapbox public token is missing" }
    MapboxOptions.accessToken = token
    installed = true
  }
}
