// Stand-in for the Mapbox Maps SDK (not served by any registry here): a bitmap drawn over the map.
package com.mapbox.maps.renderer.widget

import android.graphics.Bitmap

class WidgetPosition(val horizontal: Horizontal, val vertical: Vertical) {
  enum class Horizontal { LEFT, CENTER, RIGHT }
  enum class Vertical { TOP, CENTER, BOTTOM }

  class Builder {
    private var horizontal = Horizontal.LEFT
    private var vertical = Vertical.TOP
    fun setHorizontalAlignment(value: Horizontal) = apply { horizontal = value }
    fun setVerticalAlignment(value: Vertical) = apply { vertical = value }
    fun build() = WidgetPosition(horizontal, vertical)
  }
}

class BitmapWidget(bitmap: Bitmap, val position: WidgetPosition) {
  var bitmap: Bitmap = bitmap
    private set

  fun updateBitmap(value: Bitmap) {
    bitmap = value
  }
}
