/*
 * Keeps a rotatable, zoomable map camera in Web Mercator pixel space, with a 512-unit world at
 * zoom 0 doubling per zoom level. `pan` and `scale` project the centre into world pixels, rotate
 * the screen-space gesture by the bearing, and project back. Both do nothing until `center` is
 * set.
 */
package ai.mitarex.app.core

import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

class CarMapViewport {
    var center: NavPoint? = null
    var bearing = 0.0
    /**
     * Changed only through `scale`, which clamps it to 3..18.
     */
    var zoom = 14.0
        private set

    fun world(point: NavPoint): Pair<Double, Double> {
        val scale = 512.0 * 2.0.pow(zoom)
        // Latitude is clamped to ±85° because the Mercator y tends to infinity at the poles.
        val lat = Math.sin(
            Math.toRadians(point.latitude.coerceIn(-85.0, 85.0))
        )
        return ((point.longitude + 180) / 360.0 * scale) to
            ((0.5 - ln((1 + lat) / (1 - lat)) / (4 * Math.PI)) * scale)
    }

    private fun coordinate(x: Double, y: Double): NavPoint {
        val scale = 512.0 * 2.0.pow(zoom)
        return NavPoint(
            Math.toDegrees(
                atan(sinh(Math.PI * (1 - 2 * y / scale)))
            ).coerceIn(-85.0, 85.0),
            ((x / scale * 360.0 % 360.0) + 360.0) % 360.0 - 180.0
        )
    }

    private fun unrotate(
        x: Double,
        y: Double
    ): Pair<Double, Double> {
        // Rotates the screen delta by -bearing to express it along world axes.
        val radians = Math.toRadians(-bearing)
        return (x * cos(radians) - y * sin(radians)) to
            (x * sin(radians) + y * cos(radians))
    }

    fun pan(distanceX: Double, distanceY: Double) {
        if (
            !distanceX.isFinite() ||
            !distanceY.isFinite()
        ) return
        val target = center ?: return
        val (cx, cy) = world(target)
        val (dx, dy) = unrotate(distanceX, distanceY)
        center = coordinate(cx + dx, cy + dy)
    }

    fun scale(focusX: Double, focusY: Double, factor: Double) {
        if (
            !factor.isFinite() ||
            factor <= 0 ||
            !focusX.isFinite() ||
            !focusY.isFinite()
        ) return
        val target = center ?: return
        val (cx, cy) = world(target)
        val (rotatedFocusX, rotatedFocusY) =
            unrotate(focusX, focusY)
        val oldZoom = zoom
        val newZoom =
            (zoom + log2(factor)).coerceIn(3.0, 18.0)
        // The centre is rescaled about the focus offset so the point under the focus stays put.
        // With factor 2, zoom rises by 1 and the scale is 2. At a zoom limit the scale is 1, so
        // the centre does not move.
        val scale = 2.0.pow(newZoom - oldZoom)
        zoom = newZoom
        center = coordinate(
            (cx + rotatedFocusX) * scale - rotatedFocusX,
            (cy + rotatedFocusY) * scale - rotatedFocusY
        )
    }
}
