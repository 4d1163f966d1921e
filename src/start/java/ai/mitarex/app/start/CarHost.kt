package ai.mitarex.app.start

import ai.mitarex.app.car.CarMap
import ai.mitarex.app.car.MitarexCarAppService
import android.content.Intent
import android.graphics.SurfaceTexture
import android.location.Location
import android.view.Surface
import androidx.car.app.IAppHost
import androidx.car.app.ISurfaceCallback
import androidx.car.app.Screen
import androidx.car.app.SessionInfo
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Alert
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Trip
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.FakeHost
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.lifecycle.Lifecycle
import com.mapbox.maps.MapSurface
import java.util.Locale
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Alerts as the host shows and dismisses them; everything else goes to app-testing's fake host. */
class HostAlerts(private val host: IAppHost) : IAppHost.Stub() {
  var showing: Alert? = null
    private set

  override fun invalidate() = host.invalidate()
  override fun showToast(text: CharSequence, duration: Int) = host.showToast(text, duration)
  override fun setSurfaceCallback(callback: ISurfaceCallback?) = host.setSurfaceCallback(callback)
  override fun sendLocation(location: Location) = host.sendLocation(location)
  override fun showAlert(alert: Bundleable) { showing = alert.get() as Alert }
  override fun dismissAlert(id: Int) { if (showing?.id == id) showing = null }
  override fun openMicrophone(request: Bundleable): Bundleable? = host.openMicrophone(request)
}

/**
 * The Android Auto host's part, done with androidx.car.app:app-testing: it creates the real
 * MitarexCarAppService and its host validator, a session (main screen or cluster) with the launch
 * intent, gives the map a surface and reads what the host would draw.
 */
class CarHost(cluster: Boolean = false, intent: Intent = Intent()) {
  val service: MitarexCarAppService = Robolectric.buildService(MitarexCarAppService::class.java).create().get()
  val validator = service.createHostValidator()
  val context: TestCarContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
  val alerts: HostAlerts
  val session = service.onCreateSession(SessionInfo(if (cluster) SessionInfo.DISPLAY_TYPE_CLUSTER else SessionInfo.DISPLAY_TYPE_MAIN, "car"))
  private val controller = SessionController(session, context, intent)

  init {
    val field = FakeHost::class.java.getDeclaredField("mAppHost").apply { isAccessible = true }
    alerts = HostAlerts(field.get(context.fakeHost) as IAppHost)
    field.set(context.fakeHost, alerts)
  }

  val screens: TestScreenManager get() = context.getCarService(TestScreenManager::class.java)
  val navigation: TestNavigationManager get() = context.getCarService(TestNavigationManager::class.java)
  val app: TestAppManager get() = context.getCarService(TestAppManager::class.java)
  val top: Screen get() = screens.top

  fun start(): CarHost {
    controller.moveToState(Lifecycle.State.RESUMED)
    app.surfaceCallback?.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(false)), 1280, 720, 320))
    return this
  }

  fun end() { controller.moveToState(Lifecycle.State.DESTROYED) }

  /** The renderer CarMap draws on (the Mapbox stand-in), read out of CarMap; null without a surface. */
  val map: MapSurface?
    get() = (app.surfaceCallback as? CarMap)?.let { CarMap::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(it) as MapSurface? }

  /** The template the host would draw for the top screen now. */
  fun template(): Template = top.onGetTemplate()

  companion object {
    /** What a driver would see of a template: its type, title, rows, actions, routing info and trip. */
    fun describe(template: Template): String {
      val parts = mutableListOf(template.javaClass.simpleName)
      when (template) {
        is MessageTemplate -> parts += "message=${template.message}"
        is NavigationTemplate -> {
          parts += "actions=" + (template.actionStrip?.actions?.map { it.title ?: "icon" } ?: emptyList<Any>())
          when (val info = template.navigationInfo) {
            is RoutingInfo -> parts += if (info.isLoading) "routing=loading" else "routing=${info.currentStep?.cue} in ${info.currentDistance}"
            is MessageInfo -> parts += "message=${info.title}"
          }
          template.destinationTravelEstimate?.let { parts += "estimate=${it.remainingDistance} ${it.remainingTimeSeconds}s" }
        }
        is ListTemplate -> {
          parts += "title=${template.header?.title}"
          if (template.isLoading) parts += "loading"
          template.singleList?.items?.forEachIndexed { index, item ->
            (item as? Row)?.let { row -> parts += "row $index: ${row.title} | ${row.texts.joinToString(" | ")}" + (row.toggle?.let { if (it.isChecked) " [on]" else " [off]" } ?: "") }
          }
        }
        is SearchTemplate -> {
          parts += "search=${template.initialSearchText}"
          if (template.isLoading) parts += "loading"
          template.itemList?.items?.forEachIndexed { index, item -> (item as? Row)?.let { parts += "row $index: ${it.title} | ${it.texts.joinToString(" | ")}" } }
        }
        is MapWithContentTemplate -> parts += describe(template.contentTemplate)
      }
      return parts.joinToString("; ")
    }

    /**
     * What a driver would see of the map: the route line's point count and last point, the position
     * marker's point, heading and staleness, the camera, the light preset and whether the HUD is there.
     */
    fun describe(map: MapSurface?): String {
      val style = map?.mapboxMap?.style ?: return "no map"
      fun point(longitude: Double, latitude: Double) = "%.5f,%.5f".format(Locale.ROOT, longitude, latitude)
      fun point(coordinates: JSONArray) = point(coordinates.getDouble(0), coordinates.getDouble(1))
      val route = style.sources["mitarex-route"]?.optJSONObject("data")?.optJSONObject("geometry")?.getJSONArray("coordinates")
      val marker = style.sources["mitarex-position"]?.optJSONObject("data")?.takeIf { it.has("geometry") }
      val camera = map.mapboxMap.camera
      return listOf(
        "route " + (route?.let { "${it.length()} points to ${point(it.getJSONArray(it.length() - 1))}" } ?: "none"),
        "position " + (marker?.let {
          val properties = it.getJSONObject("properties")
          "${point(it.getJSONObject("geometry").getJSONArray("coordinates"))} heading %.1f".format(Locale.ROOT, properties.getDouble("heading")) +
            if (properties.getBoolean("stale")) " stale" else ""
        } ?: "none"),
        "camera " + (camera.center?.let { point(it.longitude(), it.latitude()) } ?: "none") +
          " zoom %.2f bearing %.1f pitch %.1f".format(Locale.ROOT, camera.zoom, camera.bearing, camera.pitch),
        "lightPreset ${style.importConfig["basemap/lightPreset"]}",
        "hud " + if (map.widgets.isEmpty()) "none" else "shown",
      ).joinToString("; ")
    }

    fun describe(trip: Trip) = "trip: " + trip.steps.joinToString { "${it.cue} (${it.maneuver?.type})" } +
      trip.stepTravelEstimates.joinToString(prefix = " ") { "${it.remainingDistance} ${it.remainingTimeSeconds}s" } + if (trip.isLoading) " loading" else ""
  }
}
