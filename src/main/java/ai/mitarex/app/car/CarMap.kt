/*
 * Renders a Mapbox map onto a car-host Surface, with the route line, a position marker, a bitmap
 * HUD and a camera that follows the vehicle. onSurfaceAvailable builds a MapSurface and loads the
 * style. The style callback adds the route and position sources, layers and images, sets ready,
 * and calls draw(). draw() is the central refresh: it reacts to a peer change, sets the day/night
 * preset, rewrites the route only when its coordinates change, moves the marker, eases the camera
 * through CarCameraUpdates, and repaints the HUD. Scroll and scale gestures pause following for
 * five seconds. destroySurface clears every per-surface cache so the next surface redraws
 * everything, and close() makes the instance permanently inert.
 */
package ai.mitarex.app.car

import ai.mitarex.app.core.CarCameraUpdates
import ai.mitarex.app.core.NavPoint
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Surface
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import com.mapbox.bindgen.Value
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.ContextMode
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapSurface
import com.mapbox.maps.MapboxExperimental
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.animation.moveBy
import com.mapbox.maps.plugin.animation.scaleBy
import com.mapbox.maps.renderer.widget.BitmapWidget
import com.mapbox.maps.renderer.widget.WidgetPosition
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * When cluster is true, scroll and scale gestures are ignored and no HUD widget is drawn;
 * everything else behaves the same.
 */
@OptIn(MapboxExperimental::class)
class CarMap(
    private val controller: CarController,
    private val context: CarContext,
    private val cluster: Boolean = false,
) : SurfaceCallback {
    private var renderer: MapSurface? = null
    private var surface: Surface? = null
    /**
     * True only between a completed style load and the next destroySurface; draw and
     * updatePosition do nothing while it is false.
     */
    private var ready = false
    /**
     * Set by close() and never cleared, so a released instance ignores new surfaces and stale
     * style callbacks.
     */
    private var released = false
    private var width = 0
    private var height = 0
    private var density = 1f
    private var visible = Rect()
    private var following = true
    /**
     * The target position draw last chose, which may be a remembered or last-known point rather
     * than a live fix.
     */
    private var lastPosition: NavPoint? = null
    /**
     * What the marker currently shows, including intermediate points while positionAnimation runs.
     */
    private var displayedPosition: NavPoint? = null
    private var positionAnimation: ValueAnimator? = null
    /**
     * Compared with controller.peer on each draw; a difference wipes the remembered positions and
     * the marker.
     */
    private var lastPeer = ""
    /**
     * Coordinates joined into one string so the route source is rewritten only when the route
     * actually changes.
     */
    private var routeKey = ""
    /**
     * False until the first camera is applied, so that first camera jumps with setCamera instead
     * of easing from the default view.
     */
    private var cameraInitialized = false
    private val cameraUpdates = CarCameraUpdates()
    private var followTask: Job? = null
    private var hud: BitmapWidget? = null
    /**
     * Encodes every HUD input; an equal key skips re-rendering the full-screen bitmap.
     */
    private var hudKey = ""
    /**
     * Null forces the light preset to be re-applied on the next draw, for example after a new
     * surface.
     */
    private var night: Boolean? = null
    /**
     * Shared by every bitmap drawing routine, so each routine sets the style, colour, size and
     * typeface it relies on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        if (released) return
        // Tears down any previous renderer first, so a repeated callback never leaves two
        // MapSurfaces on one Surface.
        destroySurface()
        surface = container.surface
        // Density converts dpi to a scale factor relative to 160 dpi; for example, 240 dpi gives
        // 1.5. These values are stored even if the surface turns out to be invalid below.
        width = container.width; height = container.height; density = container.dpi / 160f
        val carSurface = surface?.takeIf(Surface::isValid) ?: return

        CarMapResources.install(context)
        val options = MapInitOptions.getDefaultMapOptions(context).toBuilder()
            .contextMode(ContextMode.SHARED).pixelRatio(density).build()
        // The starting camera prefers a live fix, then the remembered position (but only if it
        // belongs to the same peer), then the controller's last-known position.
        val initial = controller.state.position
            ?: lastPosition?.takeIf { lastPeer == controller.peer } ?: controller.state.lastKnownPosition
        val camera = CameraOptions.Builder()
            .zoom(if (initial == null) 1.0 else 16.8)
            .pitch(if (initial == null) 0.0 else 50.0)
            .apply { initial?.let {
                center(Point.fromLngLat(it.longitude, it.latitude)); bearing(it.heading ?: 0.0)
            } }
            .build()
        val surfaceOptions = MapInitOptions(context, options, cameraOptions = camera, styleUri = null)
        val mapSurface = MapSurface(context, carSurface, surfaceOptions)
        renderer = mapSurface
        mapSurface.surfaceCreated()
        mapSurface.surfaceChanged(width, height)
        mapSurface.onStart()

        // The callback can arrive after this surface has been replaced or closed, so it checks
        // identity and released before touching the style.
        mapSurface.mapboxMap.loadStyle("mapbox://styles/mapbox/standard") { style ->
            if (renderer !== mapSurface || released) return@loadStyle
            style.setStyleImportConfigProperty("basemap", "showPointOfInterestLabels", Value(false))
            style.setStyleImportConfigProperty("basemap", "showTransitLabels", Value(false))
            style.setStyleImportConfigProperty("basemap", "show3dFacades", Value(true))
            // Starts as an empty FeatureCollection so that later setStyleSourceProperty calls in
            // draw always have a source to write to.
            style.addStyleSource("mitarex-route", value("""{"type":"geojson","data":{"type":"FeatureCollection","features":[]}}"""))
            style.addStyleLayer(value("""{"id":"asius-route-halo","type":"line","source":"mitarex-route","slot":"middle","layout":{"line-cap":"round","line-join":"round"},"paint":{"line-color":"#eef7ff","line-width":10,"line-emissive-strength":1}}"""), null)
            style.addStyleLayer(value("""{"id":"asius-route-line","type":"line","source":"mitarex-route","slot":"middle","layout":{"line-cap":"round","line-join":"round"},"paint":{"line-color":"#3084ff","line-width":6,"line-emissive-strength":1}}"""), null)
            style.addImage("mitarex-arrow", arrowBitmap())
            style.addImage("mitarex-last-position", lastPositionBitmap())
            style.addStyleSource("mitarex-position", value("""{"type":"geojson","data":{"type":"FeatureCollection","features":[]}}"""))
            // The stale property chooses between the grey dot and the arrow. The heading property
            // rotates the icon, and map rotation alignment keeps that rotation relative to north.
            style.addStyleLayer(value("""{"id":"asius-position","type":"symbol","source":"mitarex-position","layout":{"icon-image":["case",["get","stale"],"mitarex-last-position","mitarex-arrow"],"icon-size":0.65,"icon-allow-overlap":true,"icon-ignore-placement":true,"icon-rotation-alignment":"map","icon-pitch-alignment":"viewport","icon-rotate":["get","heading"]},"paint":{"icon-emissive-strength":1}}"""), null)
            ready = true
            draw()
        }
    }

    override fun onSurfaceDestroyed(container: SurfaceContainer) = destroySurface()

    /**
     * Stores a copy of the area and invalidates camera throttling so the next draw recomputes
     * padding for the new area.
     */
    override fun onVisibleAreaChanged(area: Rect) {
        visible = Rect(area)
        cameraUpdates.invalidate()
        draw()
    }

    /**
     * Handled the same way as a visible-area change.
     */
    override fun onStableAreaChanged(area: Rect) {
        visible = Rect(area)
        cameraUpdates.invalidate()
        draw()
    }

    /**
     * Each gesture cancels the pending resume and starts a new one, so following resumes five
     * seconds after the last gesture.
     */
    private fun pauseFollowing() {
        following = false
        followTask?.cancel()
        cameraUpdates.reset()
        followTask = controller.scope.launch {
            delay(5_000)
            follow()
        }
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        if (cluster) return
        pauseFollowing()
        val map = renderer?.mapboxMap ?: return
        // The distances are negated before moveBy, and a zero duration makes the map track the
        // gesture without animating.
        map.moveBy(
            ScreenCoordinate(-distanceX.toDouble(), -distanceY.toDouble()),
            MapAnimationOptions.mapAnimationOptions { duration(0L) },
        )
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        // A non-finite, zero or negative scale factor is dropped. A negative focus coordinate
        // falls back to the surface centre on that axis.
        if (cluster || !scaleFactor.isFinite() || scaleFactor <= 0f) return
        pauseFollowing()
        val map = renderer?.mapboxMap ?: return
        map.scaleBy(
            scaleFactor.toDouble(),
            ScreenCoordinate(
                (if (focusX < 0f) width / 2f else focusX).toDouble(),
                (if (focusY < 0f) height / 2f else focusY).toDouble(),
            ),
            MapAnimationOptions.mapAnimationOptions { duration(0L) },
        )
    }

    /**
     * Resetting cameraUpdates lets the following draw apply the follow camera immediately, without
     * waiting for throttling.
     */
    fun follow() {
        followTask?.cancel()
        following = true
        cameraUpdates.reset()
        draw()
    }

    fun draw() {
        val map = renderer?.mapboxMap ?: return
        if (!ready || released) return
        // On a peer switch, the old device's marker and positions are cleared, any pending resume
        // is cancelled and following is re-enabled, so nothing from the previous peer is shown.
        if (lastPeer != controller.peer) {
            lastPeer = controller.peer
            lastPosition = null; displayedPosition = null
            map.setStyleSourceProperty("mitarex-position", "data", value("""{"type":"FeatureCollection","features":[]}"""))
            positionAnimation?.cancel()
            followTask?.cancel()
            following = true; cameraUpdates.reset()
        }
        // The preset is only written when the dark-mode value differs from the last one applied.
        if (night != context.isDarkMode) {
            night = context.isDarkMode
            map.setStyleImportConfigProperty("basemap", "lightPreset", Value(if (night == true) "night" else "day"))
        }
        val position = controller.state.position
        val previous = lastPosition
        // With no live fix, the marker stays on the previously chosen point, or falls back to the
        // controller's last-known position.
        val livePosition = position ?: previous ?: controller.state.lastKnownPosition
        lastPosition = livePosition
        val routePoints = controller.route
        val key = routePoints.joinToString(";") { "${it.longitude},${it.latitude}" }
        if (key != routeKey) {
            routeKey = key
            // A line needs at least two points, so shorter routes clear the source instead of
            // writing a degenerate LineString.
            val data = if (routePoints.size < 2) 
                """{"type":"FeatureCollection","features":[]}""" 
            else JSONObject()
                .put("type", "Feature").put("properties", JSONObject())
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates",
                    JSONArray(routePoints.map { JSONArray(listOf(it.longitude, it.latitude)) })))
                .toString()
            map.setStyleSourceProperty("mitarex-route", "data", value(data))
        }
        // Without a live fix, the marker jumps straight to the fallback point with no animation
        // and is drawn as stale.
        if (position == null && livePosition != null) {
            positionAnimation?.cancel()
            displayedPosition = livePosition
            updatePosition(livePosition)
        } else if (livePosition != null && (livePosition != previous || displayedPosition == null)) {
            // Animates only when the target moved or nothing is displayed yet. Otherwise the
            // displayed point is rewritten, which refreshes its stale flag.
            animatePosition(livePosition)
        } else displayedPosition?.let(::updatePosition)
        if (following && livePosition != null) {
            // An empty visible area, as before the host reports one, falls back to the whole
            // surface.
            val area = if (visible.isEmpty) Rect(0, 0, width, height) else visible
            val hasGuidance = controller.state.instruction != null
            val routePreview = controller.state.destination != null
                && !controller.state.started && routePoints.size > 1
            // The route key is part of the camera key only in preview, so route changes re-frame
            // the preview but do not disturb the follow camera.
            val cameraKey = "$livePosition:$area:$hasGuidance:$routePreview:" +
                if (routePreview) routeKey else ""
            // A null duration means this key needs no camera change now, and the camera is left
            // alone.
            val duration = cameraUpdates.next(
                cameraKey, SystemClock.uptimeMillis(), cameraInitialized
            )
            if (duration != null) {
                // EdgeInsets is ordered top, left, bottom, right. With guidance, the top inset
                // also takes 28% of the area height; for example, an area from 0 to 600 px gives a
                // top inset of 168 px, which pushes the vehicle lower on screen.
                val padding = EdgeInsets(
                    area.top + if (hasGuidance) area.height() * 0.28 else 0.0,
                    area.left.toDouble(),
                    (height - area.bottom).toDouble(),
                    (width - area.right).toDouble(),
                )
                val camera = if (routePreview) {
                    // Preview fits the whole route north-up and flat, with 64 px margins and zoom
                    // capped at 16.5.
                    map.cameraForCoordinates(
                        routePoints.map { Point.fromLngLat(it.longitude, it.latitude) },
                        CameraOptions.Builder().bearing(0.0).pitch(0.0).build(),
                        EdgeInsets(64.0, 64.0, 64.0, 64.0), 16.5, null,
                    )
                } else CameraOptions.Builder()
                    .center(Point.fromLngLat(livePosition.longitude, livePosition.latitude))
                    .bearing(livePosition.heading ?: 0.0)
                    .zoom(if (hasGuidance) 16.8 else 16.2)
                    .pitch(if (hasGuidance) 50.0 else 40.0)
                    .padding(padding).build()
                if (!cameraInitialized) {
                    map.setCamera(camera)
                    cameraInitialized = true
                }
                else map.easeTo(camera, MapAnimationOptions.Builder().duration(duration).build())
            }
        }
        // The HUD is marked stale whenever the live fix is missing, even if the marker still shows
        // a remembered point.
        if (!cluster) updateHud(position == null)
    }

    /**
     * Displacement is the sum of absolute latitude and longitude differences in degrees. Anything
     * above 0.01 jumps instead of animating; for example, 0.005 + 0.003 = 0.008 still animates.
     */
    private fun animatePosition(target: NavPoint) {
        positionAnimation?.cancel()
        val from = displayedPosition
        val displacement = from?.let { a ->
            kotlin.math.abs(a.latitude - target.latitude) + kotlin.math.abs(a.longitude - target.longitude)
        }
        if (from == null || displacement == null || displacement > 0.01) {
            displayedPosition = target
            updatePosition(target)
            return
        }
        // Example: from 350° to 10°, delta = (10 − 350 + 540) % 360 − 180 = 20, a 20° clockwise
        // turn rather than 340° back the other way.
        val startHeading = from.heading ?: target.heading ?: 0.0
        // Shortest signed turn in degrees, within [-180, 180)
        val delta = ((target.heading ?: startHeading) - startHeading + 540) % 360 - 180
        // Over 850 ms, latitude, longitude and heading are interpolated linearly. The heading may
        // pass beyond 360 during the animation, for example 350 + 20 = 370.
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 850
            addUpdateListener {
                val progress = (it.animatedValue as Float).toDouble()
                NavPoint(
                    from.latitude + (target.latitude - from.latitude) * progress,
                    from.longitude + (target.longitude - from.longitude) * progress,
                    startHeading + delta * progress,
                ).also {
                    displayedPosition = it
                    updatePosition(it)
                }
            }
        }
        animator.start()
        positionAnimation = animator
    }

    /**
     * The stale flag is read from the controller's live state at write time, not derived from the
     * point passed in.
     */
    private fun updatePosition(position: NavPoint) {
        if (!ready) return
        val feature = JSONObject()
            .put("type", "Feature")
            .put("properties", JSONObject()
                .put("heading", position.heading ?: 0.0)
                .put("stale", controller.state.position == null))
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray(listOf(position.longitude, position.latitude))))
        renderer?.mapboxMap?.setStyleSourceProperty("mitarex-position", "data", value(feature.toString()))
    }

    /**
     * The key covers speed, cruise, units, busy state, staleness, position presence and geometry;
     * when all are unchanged, the bitmap is not redrawn.
     */
    private fun updateHud(stale: Boolean) {
        val key = "${controller.device.speed}:${controller.device.cruise}:${controller.device.metric}:" +
            "${controller.busy}:$stale:${lastPosition != null}:$width:$height:$density:$visible"
        if (key == hudKey) return
        hudKey = key
        // The bitmap matches the full surface size, and the widget is pinned to the top-left, so
        // canvas coordinates are surface pixels.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawControls(canvas)
        // Drawn in dp after scaling by density, with the label centred horizontally on the visible
        // area and 112 dp below its top.
        if (stale) {
            canvas.save()
            canvas.scale(density, density)
            val area = if (visible.isEmpty) Rect(0, 0, width, height) else visible
            val text = if (lastPosition == null) "Waiting for GPS" else "Last device position"
            val centerX = area.exactCenterX() / density
            val centerY = area.top / density + 112f
            paint.textSize = 18f
            paint.textAlign = Paint.Align.CENTER
            paint.color = Color.rgb(28, 30, 34)
            // The pill extends 12 dp past each side of the text and runs from 25 dp above to 9 dp
            // below the baseline.
            val backgroundWidth = paint.measureText(text) + 24f
            canvas.drawRoundRect(
                RectF(centerX - backgroundWidth / 2, centerY - 25f,
                    centerX + backgroundWidth / 2, centerY + 9f),
                12f,
                12f,
                paint,
            )
            paint.color = Color.WHITE
            canvas.drawText(text, centerX, centerY, paint)
            canvas.restore()
        }
        val current = hud
        // An existing widget only has its bitmap swapped, so only one HUD widget is added per
        // renderer.
        if (current != null) {
            current.updateBitmap(bitmap)
            return
        }
        val widget = BitmapWidget(bitmap, WidgetPosition.Builder()
            .setHorizontalAlignment(WidgetPosition.Horizontal.LEFT)
            .setVerticalAlignment(WidgetPosition.Vertical.TOP).build())
        hud = widget
        renderer?.addWidget(widget)
    }

    /**
     * An 80 px icon: a white disc of radius 19 with a grey disc of radius 15 on top, leaving a
     * white ring.
     */
    private fun lastPositionBitmap() = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawCircle(40f, 40f, 19f, paint)
        paint.color = Color.rgb(142, 142, 147)
        canvas.drawCircle(40f, 40f, 15f, paint)
    }

    /**
     * The arrow path is stroked in white first and then filled in blue, so half of the 7 px stroke
     * remains visible as an outline.
     */
    private fun arrowBitmap() = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap)
        val path = Path().apply {
            moveTo(40f, 7f); lineTo(65f, 67f); lineTo(40f, 54f); lineTo(15f, 67f); close()
        }
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = 7f
        paint.color = Color.WHITE
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(48, 132, 255)
        canvas.drawPath(path, paint)
    }

    /**
     * Parses a JSON string into a Mapbox Value. The parsed value is null when parsing fails, and
     * the !! then throws.
     */
    private fun value(json: String): Value = Value.fromJson(json).value!!

    /**
     * The speed circle is centred 48 dp in from the right and bottom edges, computed in dp units
     * before the canvas is scaled by density.
     */
    private fun drawControls(canvas: Canvas) {
        val centerX = width / density - 48f
        val centerY = height / density - 48f
        canvas.save(); canvas.scale(density, density)
        drawSpeed(canvas, centerX, centerY)
        canvas.restore()
    }

    /**
     * With no speed, nothing is drawn at all, not even cruise. A null metric flag is treated as
     * km/h.
     */
    private fun drawSpeed(canvas: Canvas, x: Float, y: Float) {
        val speed = controller.device.speed ?: return
        paint.color = Color.rgb(28, 30, 34)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(x, y, 32f, paint)
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.color = Color.WHITE; paint.textSize = 28f
        canvas.drawText(speed.toString(), x, y + 5, paint)
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 11f; paint.color = Color.LTGRAY
        canvas.drawText(if (controller.device.metric != false) "km/h" else "mph", x, y + 20, paint)

        // The cruise badge sits 30 dp left of and 34 dp above the speed circle's centre, drawn as
        // a dark disc with a 3 dp blue ring.
        val cruise = controller.device.cruise ?: return
        val cx = x - 30f; val cy = y - 34f
        paint.color = Color.rgb(28, 30, 34)
        canvas.drawCircle(cx, cy, 22f, paint)
        paint.color = Color.rgb(100, 179, 255)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
        canvas.drawCircle(cx, cy, 20.5f, paint)
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = 20f
        canvas.drawText(cruise.toString(), cx, cy + 7, paint)
        paint.typeface = Typeface.DEFAULT
    }

    /**
     * Clears the route key, HUD, preset and camera state so that the next surface redraws all of
     * them. The released flag is left untouched.
     */
    private fun destroySurface() {
        ready = false
        positionAnimation?.cancel()
        renderer?.apply { onStop(); surfaceDestroyed(); onDestroy() }
        renderer = null; surface?.release(); surface = null
        hud = null; hudKey = ""; routeKey = ""
        cameraUpdates.reset(); cameraInitialized = false
        night = null
    }

    /**
     * Terminal: after this call, onSurfaceAvailable returns immediately and no pending follow
     * resume can fire.
     */
    fun close() {
        released = true
        followTask?.cancel()
        destroySurface()
    }
}
