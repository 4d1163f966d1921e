// Stand-in for the Mapbox Maps SDK (not served by any registry here). A renderer is not rebuilt:
// it draws nothing, but keeps what the app gives it (style sources, layers, images, import config,
// camera, widgets and lifecycle calls) so a run can read what the map would show.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import com.mapbox.maps.renderer.widget.BitmapWidget
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan
import org.json.JSONObject

enum class ContextMode { UNIQUE, SHARED }

data class MapOptions(val contextMode: ContextMode, val pixelRatio: Float) {
  fun toBuilder() = Builder(contextMode, pixelRatio)

  class Builder(private var contextMode: ContextMode, private var pixelRatio: Float) {
    fun contextMode(value: ContextMode) = apply { contextMode = value }
    fun pixelRatio(value: Float) = apply { pixelRatio = value }
    fun build() = MapOptions(contextMode, pixelRatio)
  }
}

class MapInitOptions(
  val context: Context,
  val mapOptions: MapOptions,
  val cameraOptions: CameraOptions? = null,
  val styleUri: String? = null,
) {
  companion object {
    fun getDefaultMapOptions(context: Context) = MapOptions(ContextMode.UNIQUE, context.resources.displayMetrics.density)
  }
}

class LayerPosition(val above: String?, val below: String?, val at: Int?)

class Style(val uri: String) {
  /** Source id to its properties; "data" holds the current GeoJSON. */
  val sources = linkedMapOf<String, JSONObject>()
  val layers = mutableListOf<JSONObject>()
  val images = linkedMapOf<String, Bitmap>()
  /** "importId/property" to its value. */
  val importConfig = linkedMapOf<String, Any?>()

  fun setStyleImportConfigProperty(importId: String, config: String, value: Value) {
    importConfig["$importId/$config"] = value.contents
  }

  fun addStyleSource(id: String, properties: Value) {
    require(id !in sources) { "Source $id already exists" }
    sources[id] = JSONObject(properties.contents.toString())
  }

  fun addStyleLayer(properties: Value, position: LayerPosition?) {
    val layer = JSONObject(properties.contents.toString())
    require(layers.none { it.getString("id") == layer.getString("id") }) { "Layer already exists" }
    layers += layer
  }

  fun addImage(id: String, image: Bitmap) {
    images[id] = image
  }

  fun setStyleSourceProperty(id: String, property: String, value: Value) {
    (sources[id] ?: error("Source $id is not in style")).put(property, value.contents)
  }
}

class MapboxMap internal constructor(camera: CameraOptions?) {
  var style: Style? = null
    private set
  var camera: CameraOptions = camera ?: CameraOptions.Builder().zoom(0.0).bearing(0.0).pitch(0.0).build()
    private set
  internal var width = 0
  internal var height = 0

  fun loadStyle(uri: String, loaded: (Style) -> Unit) {
    loaded(Style(uri).also { style = it })
  }

  fun setStyleSourceProperty(id: String, property: String, value: Value) =
    (style ?: error("Style is not loaded")).setStyleSourceProperty(id, property, value)

  fun setStyleImportConfigProperty(importId: String, config: String, value: Value) =
    (style ?: error("Style is not loaded")).setStyleImportConfigProperty(importId, config, value)

  /** Keeps the values the options set and leaves the others as they are. */
  fun setCamera(options: CameraOptions) {
    camera = CameraOptions(
      options.center ?: camera.center, options.zoom ?: camera.zoom, options.bearing ?: camera.bearing,
      options.pitch ?: camera.pitch, options.padding ?: camera.padding,
    )
  }

  // Web Mercator: a 512-unit world at zoom 0, doubling per zoom level.
  private fun world(point: Point, zoom: Double): Pair<Double, Double> {
    val size = 512.0 * 2.0.pow(zoom)
    val y = ln(tan(PI / 4 + Math.toRadians(point.latitude()) / 2))
    return (point.longitude() + 180) / 360 * size to (0.5 - y / (2 * PI)) * size
  }

  private fun point(x: Double, y: Double, zoom: Double): Point {
    val size = 512.0 * 2.0.pow(zoom)
    val latitude = Math.toDegrees(2 * atan(exp((0.5 - y / size) * 2 * PI)) - PI / 2)
    return Point.fromLngLat(x / size * 360 - 180, latitude)
  }

  /** Moves the centre by a screen offset, as a drag by that many pixels does. */
  fun moveBy(offset: ScreenCoordinate) {
    val center = camera.center ?: return
    val zoom = camera.zoom ?: 0.0
    val (x, y) = world(center, zoom)
    setCamera(CameraOptions.Builder().center(point(x - offset.x, y - offset.y, zoom)).build())
  }

  /** Zooms by a factor about a screen point, which stays where it is. */
  fun scaleBy(factor: Double, focus: ScreenCoordinate?) {
    val center = camera.center ?: return
    val zoom = camera.zoom ?: 0.0
    val next = (zoom + log2(factor)).coerceIn(0.0, 22.0)
    val (x, y) = world(center, zoom)
    val fx = (focus?.x ?: (width / 2.0)) - width / 2.0
    val fy = (focus?.y ?: (height / 2.0)) - height / 2.0
    val scale = 2.0.pow(next - zoom)
    setCamera(CameraOptions.Builder().zoom(next).center(point((x + fx) * scale - fx, (y + fy) * scale - fy, next)).build())
  }

  /** A camera centred on the points' bounds, at the highest zoom (up to maxZoom) that shows them all. */
  fun cameraForCoordinates(
    coordinates: List<Point>,
    camera: CameraOptions,
    padding: EdgeInsets?,
    maxZoom: Double?,
    offset: ScreenCoordinate?,
  ): CameraOptions {
    require(coordinates.isNotEmpty())
    val (west, east) = coordinates.minOf { it.longitude() } to coordinates.maxOf { it.longitude() }
    val (south, north) = coordinates.minOf { it.latitude() } to coordinates.maxOf { it.latitude() }
    val (left, top) = world(Point.fromLngLat(west, north), 0.0)
    val (right, bottom) = world(Point.fromLngLat(east, south), 0.0)
    val (centerX, centerY) = (left + right) / 2 to (top + bottom) / 2
    val usableWidth = (width - (padding?.left ?: 0.0) - (padding?.right ?: 0.0)).coerceAtLeast(1.0)
    val usableHeight = (height - (padding?.top ?: 0.0) - (padding?.bottom ?: 0.0)).coerceAtLeast(1.0)
    val fit = min(log2(usableWidth / (right - left).coerceAtLeast(1e-9)), log2(usableHeight / (bottom - top).coerceAtLeast(1e-9)))
    return camera.toBuilder().center(point(centerX, centerY, 0.0)).zoom(fit.coerceAtMost(maxZoom ?: 22.0)).padding(padding).build()
  }
}

class MapSurface(val context: Context, val surface: Surface, val options: MapInitOptions) {
  val mapboxMap = MapboxMap(options.cameraOptions)
  val widgets = mutableListOf<BitmapWidget>()
  /** The lifecycle calls in the order they came. */
  val calls = mutableListOf<String>()

  fun surfaceCreated() { calls += "surfaceCreated" }

  fun surfaceChanged(width: Int, height: Int) {
    calls += "surfaceChanged"
    mapboxMap.width = width
    mapboxMap.height = height
  }

  fun onStart() { calls += "onStart" }

  fun onStop() { calls += "onStop" }

  fun surfaceDestroyed() { calls += "surfaceDestroyed" }

  fun onDestroy() { calls += "onDestroy" }

  fun addWidget(widget: BitmapWidget) { widgets += widget }
}
