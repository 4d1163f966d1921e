// Stand-in for the Mapbox Maps SDK (not served by any registry here): camera values.
package com.mapbox.maps

import com.mapbox.geojson.Point

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

/**
 * Unlike the Mapbox SDK's CameraOptions, this stub has no anchor, either as a field or in its
 * Builder.
 */
data class CameraOptions(
  val center: Point?,
  val zoom: Double?,
  val bearing: Double?,
  val pitch: Double?,
  val padding: EdgeInsets?,
) {
  fun toBuilder() = Builder().also { it.center = center; it.zoom = zoom; it.bearing = bearing; it.pitch = pitch; it.padding = padding }

  class Builder {
    internal var center: Point? = null
    internal var zoom: Double? = null
    internal var bearing: Double? = null
    internal var pitch: Double? = null
    internal var padding: EdgeInsets? = null
    fun center(value: Point?) = apply { center = value }
    fun zoom(value: Double?) = apply { zoom = value }
    fun bearing(value: Double?) = apply { bearing = value }
    fun pitch(value: Double?) = apply { pitch = value }
    fun padding(value: EdgeInsets?) = apply { padding = value }
    fun build() = CameraOptions(center, zoom, bearing, pitch, padding)
  }
}

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class MapboxExperimental
