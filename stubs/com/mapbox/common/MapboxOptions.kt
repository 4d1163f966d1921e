// Stand-in for the Mapbox Maps SDK (not served by any registry here): keeps the access token.
package com.mapbox.common

object MapboxOptions {
  var accessToken: String = ""
}
