// Stand-in for the Mapbox Maps SDK (not served by any registry here): camera animations, which
// the stand-in applies at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate

class MapAnimationOptions(val duration: Long?) {
  class Builder {
    private var duration: Long? = null
    fun duration(value: Long) = apply { duration = value }
    fun build() = MapAnimationOptions(duration)
  }

  companion object {
    fun mapAnimationOptions(block: Builder.() -> Unit) = Builder().apply(block).build()
  }
}

fun MapboxMap.easeTo(camera: CameraOptions, options: MapAnimationOptions? = null) = setCamera(camera)

fun MapboxMap.moveBy(offset: ScreenCoordinate, options: MapAnimationOptions? = null) = moveBy(offset)

fun MapboxMap.scaleBy(factor: Double, focus: ScreenCoordinate?, options: MapAnimationOptions? = null) = scaleBy(factor, focus)
